/*
 * Shows the current user's phone, email and six third-party account bindings, and lets the user
 * bind or unbind each one. initViews wires each row so that a click reads the inherited
 * currentUser and opens either a bind flow or an unbind confirmation. refreshBindStatus repaints
 * every hint from currentUser. A phone is bound only after a separate verification screen whose
 * result comes back through onActivityResult; an email goes straight to BindContactTask, and
 * third-party accounts go through ThirdLoginDialog. Network calls run as AsyncTasks on
 * NetTask.executor, and their onPostExecute updates currentUser or SessionManager before
 * repainting.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.UserLoginContent;
import com.jalvenix.custom.ThirdLoginDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

/**
 * Relies on GroupsBaseActivity for currentUser, handleEvent and the static lastActivity. Click
 * handlers and task callbacks run on the UI thread and read currentUser when they fire, not when
 * they were created, so they always act on the latest state.
 */
public class CompleteContactActivity extends GroupsBaseActivity {

	/**
	 * Contact type values passed to GroupApi.addContact and deleteContact. BindContactTask and
	 * DeleteContactTask compare contactType against EMAIL_TYPE with ==, which matches only when
	 * the caller passed this same constant, so callers must pass these constants rather than equal
	 * strings.
	 */
	private static final String PHONE_TYPE = "phone";
	private static final String EMAIL_TYPE = "email";

	private LinearLayout titleLeftButton;
	private TextView titleText;

	/**
	 * Each of these task fields is non-null only while its task runs. The code that starts the
	 * task skips when the field is set, and onPostExecute sets it back to null, so a double tap
	 * does not send a second identical request.
	 */
	private CompleteContactActivity.DeleteContactTask deleteContactTask = null;
	private CompleteContactActivity.BindContactTask bindContactTask = null;
	private RefreshUserInfoTask refreshUserInfoTask = null;
	private RelativeLayout bindPhoneRoot = null;
	private TextView bindPhoneHint = null;
	private RelativeLayout bindEmailRoot = null;
	private TextView bindEmailHint = null;
	private RelativeLayout bindQqRoot = null;
	private TextView bindQqHint = null;
	private RelativeLayout bindSinaRoot = null;
	private TextView bindSinaHint = null;
	private RelativeLayout bindTencentWeiboRoot = null;
	private TextView bindTencentWeiboHint = null;
	private RelativeLayout bindBaiduRoot = null;
	private TextView bindBaiduHint = null;
	private RelativeLayout bindGoogleRoot = null;
	private TextView bindGoogleHint = null;
	private RelativeLayout bindWechatRoot = null;
	private TextView bindWechatHint = null;

	/**
	 * Kept as a field because WeChat and Weibo answers arrive later through handleEvent and
	 * onActivityResult, which forward them to the most recent dialog. It is replaced on every
	 * third-party bind attempt.
	 */
	private ThirdLoginDialog thirdPartyLogin = null;
	/**
	 * Read once from the launching intent in onCreate. When true, finish also opens the screen
	 * started by ActivityLauncher.openSmartCoverTabTop.
	 */
	private boolean chooseOrganization = false;

	/**
	 * Called when the current user changes. Repaints every hint and, if the first email is still
	 * unverified, asks the server whether it has been verified since.
	 */
	@Override
	public void onCurrentUserChanged(boolean refreshView) {
		refreshBindStatus();
		refreshEmailStatusIfNeeded();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_complete_contact);

		// Defaults to false when the launcher did not set the extra, so finish then behaves like a
		// plain activity finish.
		chooseOrganization = this.getIntent().getBooleanExtra("INTENT_CHOOSE_ORGANIZATION_KEY",
			false);
		// Must run after setContentView because it looks up views by id. The hints are filled only
		// by refreshBindStatus, which initViews does not call.
		initViews();
	}

	@Override
	public void handleEvent(int what, Object extra) {
		super.handleEvent(what, extra);
		// 7: WeChat auth response
		if (what == 7) {
			// Only a dialog created by startThirdPartyBind can take the response. The 28 passed
			// with it is the same code the WeChat row uses for binding and unbinding.
			if (thirdPartyLogin != null) {
				thirdPartyLogin.onWechatResponse((SendAuth.Resp) extra, 28);
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The follow-up screen opens after super.finish, so any way of closing this screen,
		// including the title-bar back button, leads there when chooseOrganization is set.
		if (chooseOrganization) {
			ActivityLauncher.openSmartCoverTabTop(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a request code 13 with RESULT_OK and non-null data is treated as a verified phone,
		// read from the REGISTER_VERIFY_PHONE extra. Any other result, including a cancelled
		// verification, goes to the Weibo SSO handler when a dialog with one exists.
		if (requestCode == 13 && resultCode == Activity.RESULT_OK && data != null) {
			String phone = data.getStringExtra("REGISTER_VERIFY_PHONE");
			// No format check is made here; showBindPhoneDialog validated the number before the
			// verification screen was opened.
			startBindContact(phone, PHONE_TYPE);
		} else {
			if (thirdPartyLogin != null && thirdPartyLogin.ssoHandler != null) {
				// Forward the result to the Weibo SSO handler
				thirdPartyLogin.ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Attaches listeners to the title bar and the eight binding rows. Each row decides at click
	 * time, from currentUser, whether to bind or unbind, so the listeners never need
	 * re-registering after the state changes.
	 */
	private void initViews() {
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("绑定账号");

		bindPhoneRoot = (RelativeLayout) findViewById(R.id.bind_phone_root);
		bindPhoneRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or empty phone list means no phone is bound. Otherwise only the first
				// entry is treated as the bound phone.
				if (currentUser.getPhones() == null || currentUser.getPhones().isEmpty()) {
					showBindPhoneDialog();
				} else {
					confirmUnbindPhone();
				}
			}
		});
		bindPhoneHint = (TextView) findViewById(R.id.bind_phone_hint);

		bindEmailRoot = (RelativeLayout) findViewById(R.id.bind_email_root);
		bindEmailRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Email has three states. With no entry, the bind dialog opens. If the first entry
				// has checked "0" (unverified), a menu offers resend or unbind. Any other checked
				// value goes straight to the unbind confirmation.
				if (currentUser.getEmails_check() == null || currentUser.getEmails_check().isEmpty()) {
					showBindEmailDialog();
				} else {
					String checked = currentUser.getEmails_check().get(0).getChecked();
					if (checked.equals("0")) {
						showEmailOptionsDialog();
					} else {
						confirmUnbindEmail();
					}
				}
			}
		});
		bindEmailHint = (TextView) findViewById(R.id.bind_email_hint);

		bindQqRoot = (RelativeLayout) findViewById(R.id.bind_qq_root);
		bindQqRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each third-party row treats a valid flag of "1" as bound; any other value starts
				// a new bind. The numeric type must match the mappings in confirmUnbindThirdParty
				// and startThirdPartyBind.
				if (currentUser.getQq_valid().equals("1")) {
					confirmUnbindThirdParty(3);
				} else {
					startThirdPartyBind(3);
				}
			}
		});
		bindQqHint = (TextView) findViewById(R.id.bind_qq_hint);

		bindSinaRoot = (RelativeLayout) findViewById(R.id.bind_sina_root);
		bindSinaRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentUser.getSina_weibo_valid().equals("1")) {
					confirmUnbindThirdParty(2);
				} else {
					startThirdPartyBind(2);
				}
			}
		});
		bindSinaHint = (TextView) findViewById(R.id.bind_sina_hint);

		bindTencentWeiboRoot = (RelativeLayout) findViewById(R.id.bind_tencent_weibo_root);
		bindTencentWeiboRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentUser.getTencent_weibo_valid().equals("1")) {
					confirmUnbindThirdParty(1);
				} else {
					startThirdPartyBind(1);
				}
			}
		});
		bindTencentWeiboHint = (TextView) findViewById(R.id.bind_tencent_weibo_hint);

		bindBaiduRoot = (RelativeLayout) findViewById(R.id.bind_baidu_root);
		bindBaiduRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentUser.getBaidu_valid().equals("1")) {
					confirmUnbindThirdParty(7);
				} else {
					startThirdPartyBind(7);
				}
			}
		});
		bindBaiduHint = (TextView) findViewById(R.id.bind_baidu_hint);

		bindGoogleRoot = (RelativeLayout) findViewById(R.id.bind_google_root);
		bindGoogleRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentUser.getGoogle_valid().equals("1")) {
					confirmUnbindThirdParty(5);
				} else {
					startThirdPartyBind(5);
				}
			}
		});
		bindGoogleHint = (TextView) findViewById(R.id.bind_google_hint);

		bindWechatRoot = (RelativeLayout) findViewById(R.id.bind_wechat_root);
		bindWechatRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentUser.getWeixin_valid().equals("1")) {
					confirmUnbindThirdParty(28);
				} else {
					startThirdPartyBind(28);
				}
			}
		});
		bindWechatHint = (TextView) findViewById(R.id.bind_wechat_hint);
	}

	/**
	 * Checks the trimmed input with ValidationUtils.isEmail before binding; an invalid address
	 * shows an alert that names the input. Cancel only hides the keyboard, and the dialog then
	 * closes as usual.
	 */
	private void showBindEmailDialog() {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(CompleteContactActivity.this, "绑定邮箱");
		View text_entry = DialogHelper.createTextEntryView(this);
		builder.setView(text_entry);
		final EditText input = (EditText) text_entry.findViewById(R.id.dialog_edit);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String email = input.getText().toString().trim();
				if (!ValidationUtils.isEmail(email)) {
					GroupsHelper.showAlert(CompleteContactActivity.this, email + "不是一个有效的邮箱，请重新输入");
				} else {
					startBindContact(email, EMAIL_TYPE);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				GroupsHelper.hideKeyboard(CompleteContactActivity.this, input);
			}
		});
		builder.show();
		// Runs after show, once the dialog holding the input is on screen.
		GroupsHelper.focusAndShowKeyboard(this, input);
	}

	/**
	 * Unlike email, a valid phone is not bound here. It goes to the verification screen, and the
	 * binding happens in onActivityResult when that screen returns the verified number.
	 */
	private void showBindPhoneDialog() {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(CompleteContactActivity.this, "绑定手机");
		View text_entry = DialogHelper.createTextEntryView(this);
		builder.setView(text_entry);
		final EditText input = (EditText) text_entry.findViewById(R.id.dialog_edit);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String phone = input.getText().toString().trim();
				if (!ValidationUtils.isValidFormat(phone)) {
					GroupsHelper.showAlert(CompleteContactActivity.this, phone + "不是一个有效的手机号码，请重新输入");
				} else {
					ActivityLauncher.openVerifyPhone(CompleteContactActivity.this, phone);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				GroupsHelper.hideKeyboard(CompleteContactActivity.this, input);
			}
		});
		builder.show();
		GroupsHelper.focusAndShowKeyboard(this, input);
	}

	/**
	 * Offered only for an unverified email. The chosen item is matched by its text, so the labels
	 * added to options and those compared in the click handler must stay identical.
	 */
	private void showEmailOptionsDialog() {
		ArrayList<CharSequence> options = new ArrayList<CharSequence>();

		options.add("重发验证邮件");
		options.add("解除绑定");
		options.add("取消");

		final CharSequence[] items =
			options.toArray(new CharSequence[options.size()]);
		AlertDialog.Builder dialog = DialogHelper.createTitledDialog(CompleteContactActivity.this, "");

		dialog.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence selected = items[item];
				if (selected.equals("重发验证邮件")) {
					// This task has no guard field, so each choice of resend starts a new request.
					new ResendVerifyEmailTask().executeOnExecutor(NetTask.executor);
				} else if (selected.equals("解除绑定")) {
					confirmUnbindEmail();
				}
			}
		}).setTitle("请选择").create().show();
	}

	/**
	 * Unbinds the first email in emails_check. UnbindAccountTask gets an empty type and an empty
	 * phone, so its onPostExecute takes the email branch and clears emails_check.
	 */
	private void confirmUnbindEmail() {
		AlertDialog dialog =
			DialogHelper.createTitledDialog(CompleteContactActivity.this, "确定解除绑定邮箱?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String email = currentUser.getEmails_check().get(0).getEmail();
						new UnbindAccountTask("", "", email).executeOnExecutor(NetTask.executor);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dialog.show();
	}

	/**
	 * Unbinds the first stored phone. Only the phone argument is filled, and UnbindAccountTask
	 * checks the phone branch first, so on success it clears the whole phone list.
	 */
	private void confirmUnbindPhone() {
		AlertDialog dialog =
			DialogHelper.createTitledDialog(CompleteContactActivity.this, "确定解除绑定手机?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String phone = currentUser.getPhones().get(0);
						new UnbindAccountTask("", phone, "").executeOnExecutor(NetTask.executor);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dialog.show();
	}

	/**
	 * Maps a row's numeric type to the account-type string sent to GroupApi.unbindAccount and
	 * matched again in UnbindAccountTask.onPostExecute. An unmapped type sends an empty string,
	 * which matches none of those branches, so on success the user is saved unchanged and still
	 * shows a success toast.
	 */
	private void confirmUnbindThirdParty(final int type) {
		AlertDialog dialog =
			DialogHelper.createTitledDialog(CompleteContactActivity.this, "确定解除绑定?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String accountType = "";
						if (type == 3) {
							accountType = "qq";
						} else if (type == 2) {
							accountType = "sina_weibo";
						} else if (type == 1) {
							accountType = "tencent_weibo";
						} else if (type == 7) {
							accountType = "baidu";
						} else if (type == 5) {
							accountType = "google";
						} else if (type == 28) {
							accountType = "weixin";
						}
						new UnbindAccountTask(accountType, "", "").executeOnExecutor(NetTask.executor);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dialog.show();
	}

	/**
	 * Repaints every hint from currentUser alone, with no network call. Bound rows show the
	 * nickname, phone or email in dark gray 0xFF333333; unbound rows show a placeholder in light
	 * gray 0xFF999999. Call it after any change to currentUser.
	 */
	private void refreshBindStatus() {
		if (currentUser.getQq_valid().equals("1")) {
			bindQqHint.setText(currentUser.getQq_nickname());
			bindQqHint.setTextColor(0xFF333333);
		} else {
			bindQqHint.setText("未绑定");
			bindQqHint.setTextColor(0xFF999999);
		}

		if (currentUser.getSina_weibo_valid().equals("1")) {
			bindSinaHint.setText(currentUser.getSina_nickname());
			bindSinaHint.setTextColor(0xFF333333);
		} else {
			bindSinaHint.setText("未绑定");
			bindSinaHint.setTextColor(0xFF999999);
		}

		if (currentUser.getTencent_weibo_valid().equals("1")) {
			bindTencentWeiboHint.setText(currentUser.getTencent_nickname());
			bindTencentWeiboHint.setTextColor(0xFF333333);
		} else {
			bindTencentWeiboHint.setText("未绑定");
			bindTencentWeiboHint.setTextColor(0xFF999999);
		}

		if (currentUser.getBaidu_valid().equals("1")) {
			bindBaiduHint.setText(currentUser.getBaidu_nickname());
			bindBaiduHint.setTextColor(0xFF333333);
		} else {
			bindBaiduHint.setText("未绑定");
			bindBaiduHint.setTextColor(0xFF999999);
		}

		if (currentUser.getGoogle_valid().equals("1")) {
			bindGoogleHint.setText(currentUser.getGoogle_nickname());
			bindGoogleHint.setTextColor(0xFF333333);
		} else {
			bindGoogleHint.setText("未绑定");
			bindGoogleHint.setTextColor(0xFF999999);
		}

		if (currentUser.getWeixin_valid().equals("1")) {
			bindWechatHint.setText(currentUser.getWeixin_nickname());
			bindWechatHint.setTextColor(0xFF333333);
		} else {
			bindWechatHint.setText("未绑定");
			bindWechatHint.setTextColor(0xFF999999);
		}

		if (currentUser.getEmails_check() == null || currentUser.getEmails_check().isEmpty()) {
			bindEmailHint.setText("推荐绑定,可用来找回密码");
			bindEmailHint.setTextColor(0xFF999999);
		} else {
			String email = currentUser.getEmails_check().get(0).getEmail();
			if (currentUser.getEmails_check().get(0).getChecked().equals("0")) {
				bindEmailHint.setText(email + " (未验证)");
			} else {
				bindEmailHint.setText(email);
			}
			bindEmailHint.setTextColor(0xFF333333);
		}

		if (currentUser.getPhones() == null || currentUser.getPhones().isEmpty()) {
			bindPhoneHint.setText("推荐绑定,可用来找回密码");
			bindPhoneHint.setTextColor(0xFF999999);
		} else {
			// Only the first phone is shown, even if several are stored.
			bindPhoneHint.setText(currentUser.getPhones().get(0));
			bindPhoneHint.setTextColor(0xFF333333);
		}
	}

	// type: 3 QQ, 2 Sina Weibo, 1 Tencent Weibo, 7 Baidu, 5 Google, 28 WeChat
	private void startThirdPartyBind(int type) {
		// A new dialog replaces any earlier one. Its callback runs after a successful bind and
		// only shows a toast and repaints, using whatever ThirdLoginDialog stored in currentUser.
		thirdPartyLogin = new ThirdLoginDialog(CompleteContactActivity.this, new ThirdLoginDialog.OrganizationCallback() {
			@Override
			public void onOrganizationsLoaded(ArrayList<OrganizationInfoContent> o) {
				GroupsHelper.showToast("绑定成功", 10);
				refreshBindStatus();
			}
		}, false);
		if (type == 3) {
			thirdPartyLogin.loginQq();
		} else if (type == 2) {
			thirdPartyLogin.loginSina();
		} else if (type == 1) {
			thirdPartyLogin.loginTencent();
		} else if (type == 7) {
			thirdPartyLogin.openBaiduDialog();
		} else if (type == 5) {
			thirdPartyLogin.openGoogleDialog();
		} else if (type == 28) {
			GroupsBaseActivity.lastActivity = CompleteContactActivity.this;
			IWXAPI wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
			thirdPartyLogin.loginWechat(wxapi);
		}
	}

	/**
	 * Allows only one bind at a time. While a bind is running, a second call is silently ignored,
	 * so that contact is dropped rather than queued.
	 */
	private void startBindContact(String contact, String type) {
		if (bindContactTask == null) {
			bindContactTask = new BindContactTask(contact, type);
			bindContactTask.executeOnExecutor(NetTask.executor);
		}
	}

	/**
	 * Accepts a string that passes either the email check or the phone-format check. If it passes
	 * neither, shows an alert naming the input and returns false.
	 */
	private boolean checkContactValid(String contact) {
		boolean validFormate = true;
		boolean isEmail = ValidationUtils.isEmail(contact);
		boolean isPhone = ValidationUtils.isValidFormat(contact);

		if (!isEmail && !isPhone) {
			GroupsHelper.showAlert(CompleteContactActivity.this, contact + "不是一个有效的手机号码或者邮箱，请重新输入");

			validFormate = false;
		}
		return validFormate;
	}

	/**
	 * Queries the server only when the first email is still unverified, to pick up a verification
	 * made since the last load. The refreshUserInfoTask guard keeps it to one refresh at a time.
	 */
	public void refreshEmailStatusIfNeeded() {
		if (currentUser.getEmails_check() != null && !currentUser.getEmails_check().isEmpty()
			&& currentUser.getEmails_check().get(0).getChecked().equals("0")) {
			if (refreshUserInfoTask == null) {
				refreshUserInfoTask = new RefreshUserInfoTask();
				refreshUserInfoTask.executeOnExecutor(NetTask.executor);
			}
		}
	}

	/**
	 * Adds a phone or email to the account on the server. The progress dialog cannot be cancelled,
	 * so the screen stays blocked until the response is handled.
	 */
	private class BindContactTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result;
		private ProgressDialog progressDialog;
		private String contact;
		private String contactType;

		BindContactTask(String contact, String contactType) {
			this.contact = contact;
			this.contactType = contactType;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reads currentUser's id and token on the worker thread when the task runs.
			result = GroupApi.addContact(currentUser.getId(), currentUser.getToken(), contact, contactType);
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialogs.createTitledProgressDialog(CompleteContactActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.cancel();
			}

			if (GroupsHelper.checkResponse(this.result, CompleteContactActivity.this, true)) {
				// On success, an email is recorded through SessionManager as unverified and a
				// notice about the verification mail is shown. A phone is recorded directly
				// because it was already verified. refreshBindStatus then repaints.
				if (contactType == EMAIL_TYPE) {
					SessionManager.setEmailCheck(contact, false);
					showVerifyEmailSent(contact);
				} else {
					SessionManager.setPhone(contact);
					GroupsHelper.showToast("绑定手机成功", 10);
				}

				refreshBindStatus();
			}

			// Reset whatever the outcome, so a failed bind can be tried again.
			bindContactTask = null;
			super.onPostExecute(result);
		}

	}

	/**
	 * Fetches the user's login info but copies only emails_check into currentUser, then saves the
	 * user and repaints. Other fields of the response are ignored.
	 */
	private class RefreshUserInfoTask extends AsyncTask<Void, Void, Void> {
		UserLoginContent userInfo;

		@Override
		protected Void doInBackground(Void... params) {
			userInfo = GroupApi.getUserLoginInfo(currentUser.getId(), currentUser.getToken());
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before the response check, so a failed refresh does not block later
			// refreshes.
			refreshUserInfoTask = null;
			if (!GroupsHelper.checkResponse(userInfo, CompleteContactActivity.this, false)) {
				return;
			}
			currentUser.setEmails_check(userInfo.getData().getEmails_check());
			SessionManager.saveCurrentUser(CompleteContactActivity.this);
			refreshBindStatus();
		}
	}

	/**
	 * Resends the verification mail for the first email in emails_check. The address is read on
	 * the worker thread, so that entry must still exist when the task runs.
	 */
	private class ResendVerifyEmailTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private BaseContent result;

		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.resendVerifyEmail((currentUser.getEmails_check().get(0).getEmail()));
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Unlike the bind and unbind tasks, this progress dialog is left cancelable.
			if (progressDialog == null) {
				progressDialog = ProgressDialogs.createTitledProgressDialog(CompleteContactActivity.this, "提交中...");

				progressDialog.show();
			}

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Either result ends in a toast, and no local state changes here. A verified flag is
			// picked up later by refreshEmailStatusIfNeeded.
			boolean success = GroupsHelper.checkResponse(this.result, CompleteContactActivity.this, false);

			if (success) {
				GroupsHelper.showToast("发送验证邮件成功", 10);
			} else {
				GroupsHelper.showToast("发送验证邮件失败,请重试", 10);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Removes a phone or email through GroupApi.deleteContact and, on success, drops it from
	 * SessionManager. It does not call refreshBindStatus, so the hints keep the old contact until
	 * something else repaints.
	 */
	private class DeleteContactTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result;
		private ProgressDialog progressDialog;
		private String contact;
		private String contactType;

		DeleteContactTask(String contact, String contactType) {
			this.contact = contact;
			this.contactType = contactType;
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.deleteContact(currentUser.getId(), currentUser.getToken(), contact, contactType);
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialogs.createTitledProgressDialog(CompleteContactActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			boolean success = GroupsHelper.checkResponse(this.result, CompleteContactActivity.this, false);

			if (success) {
				if (contactType == EMAIL_TYPE) {
					SessionManager.removeEmailCheck(contact);
				} else {
					SessionManager.removePhone(contact);
				}
			}

			// Reset even on failure, so the delete can be tried again.
			deleteContactTask = null;
			super.onPostExecute(result);
		}

	}

	/**
	 * Not cancelable, so the notice closes only when the button is pressed.
	 */
	public void showVerifyEmailSent(String email) {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(CompleteContactActivity.this, "绑定邮箱成功");

		builder.setMessage("请在邮箱\"" + email + "\"中查收来自晨光助手的通知邮件，点击其中的链接以完成验证。" + "(若找不到，有可能被放进了垃圾邮件)");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	/**
	 * Asks for confirmation before deleting. A confirm while a delete is running is ignored
	 * through the deleteContactTask guard.
	 */
	public void showDeleteContactDialog(final String contact, final String contactType) {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(CompleteContactActivity.this, "晨光助手提示");

		builder.setMessage("删除该联系方式？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (deleteContactTask == null) {
					deleteContactTask = new DeleteContactTask(contact, contactType);
					deleteContactTask.executeOnExecutor(NetTask.executor);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();
	}

	/**
	 * Performs one unbind, chosen by which argument is non-empty: phone first, then email, then
	 * account type. On success it updates currentUser to match, saves it and repaints.
	 */
	public class UnbindAccountTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private String accountType = "";
		private String phone = "";
		private String email = "";
		private BaseContent result = null;

		UnbindAccountTask(String type, String phone, String email) {
			this.accountType = type;
			this.phone = phone;
			this.email = email;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The argument order differs from the constructor: GroupApi.unbindAccount takes the
			// type, then the email, then the phone.
			result = GroupApi.unbindAccount(currentUser.getId(), currentUser.getToken(), accountType, email, phone);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialogs.createTitledProgressDialog(CompleteContactActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cancelled before the response check, so the blocking dialog closes whether the
			// unbind succeeded or failed.
			progressDialog.cancel();
			if (GroupsHelper.checkResponse(this.result, CompleteContactActivity.this, false)) {
				if (!phone.equals("")) {
					currentUser.setPhones(null);
					// If the remembered last account has phone format, it is replaced with
					// getTuishiben_id(). The check is on format only, not on equality with the
					// removed phone.
					if (ValidationUtils.isValidFormat(AppSettingsStore.getLastAccount())) {
						AppSettingsStore.setLastAccount(currentUser.getTuishiben_id());
					}
				} else if (!email.equals("")) {
					currentUser.setEmails_check(null);
					// Same rule for email: any remembered last account in email format is replaced
					// with getTuishiben_id().
					if (ValidationUtils.isEmail(AppSettingsStore.getLastAccount())) {
						AppSettingsStore.setLastAccount(currentUser.getTuishiben_id());
					}
				} else if (accountType.equals("qq")) {
					currentUser.setQq_valid("0");
					currentUser.setQq_nickname("");
				} else if (accountType.equals("sina_weibo")) {
					currentUser.setSina_weibo_valid("0");
					currentUser.setSina_nickname("");
				} else if (accountType.equals("tencent_weibo")) {
					currentUser.setTencent_weibo_valid("0");
					currentUser.setTencent_nickname("");
				} else if (accountType.equals("baidu")) {
					currentUser.setBaidu_valid("0");
					currentUser.setBaidu_nickname("");
				} else if (accountType.equals("google")) {
					currentUser.setGoogle_valid("0");
					currentUser.setGoogle_nickname("");
				} else if (accountType.equals("weixin")) {
					currentUser.setWeixin_valid("0");
					currentUser.setWeixin_nickname("");
				}
				// Saving before repainting keeps the stored user in step with the screen. Both
				// happen only on success, and a failure leaves currentUser untouched.
				SessionManager.saveCurrentUser(CompleteContactActivity.this);
				refreshBindStatus();
				GroupsHelper.showToast("解除绑定成功", 10);
			} else {
				GroupsHelper.showToast("解除绑定失败", 10);
			}
		}
	}
}
