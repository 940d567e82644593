/*
 * Lets the user add members to a selected group, either directly or through invite flows. Several
 * pieces of state are shared across the class: the selected groupId, the cached inviteUrl and the
 * company's noDepartmentId. onCreate fills them from the intent and GroupDataService,
 * onActivityResult updates them, and refreshView redraws the group label and option visibility
 * from them. The share options go through shareInvite, which first runs InviteUrlTask to fetch a
 * URL when none is cached. The task then calls shareInvite again with the same mode, and that call
 * hands the URL to the link page, QQ or WeChat. Every option except the department chooser and the
 * tuishiben option first checks GroupsHelper.isCompanyPaid, and shows the member-limit dialog
 * instead when it returns true.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupMemberAdder;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.QqShareHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.WeChatShare;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.InviteUrlContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;

public class AddContactOrMemberActivity extends GroupsBaseActivity {

	/**
	 * Share modes that pick the branch shareInvite takes once an invite URL is available;
	 * InviteUrlTask keeps the mode across the fetch.
	 */
	private static final int MODE_WEIXIN = 0;
	private static final int MODE_QQ = 1;
	private static final int MODE_LINK = 2;
	private static final int MODE_PHONE = 3;

	private TextView titleText;
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private TextView titleRightText;
	private TextView titleLeftText;
	private LinearLayout optionRoot;
	/**
	 * The empty string means no department is selected. The code tests this with equals(""), so
	 * onCreate turns a missing intent extra into "".
	 */
	private String groupId = "";

	private String accountId;

	private RelativeLayout chooseGroupOption;
	private TextView currentGroupName;

	private RelativeLayout tuishibenOption;

	private RelativeLayout weixinOption;
	private RelativeLayout qqOption;
	private RelativeLayout phoneOption;

	private RelativeLayout linkOption;
	private RelativeLayout inputOption;
	private RelativeLayout searchOption;
	private ImageView contactNewIcon;
	private LinearLayout choseUserRoot;

	/**
	 * Cached invite link. While it is empty, shareInvite fetches a link first; it is reset to
	 * empty when the selected group changes.
	 */
	private String inviteUrl = "";
	/**
	 * Taken from the intent. When true, the title and the done button are shown instead of the
	 * back button, and exitPage also opens the smart-cover tab top page.
	 */
	private boolean chooseOrganization = false;
	private boolean createOrgBindHint = false;

	/**
	 * Group id of the company's no-department group, or "" when the company has none. It is the
	 * fallback target when no group is selected, and selecting it hides the tuishiben option.
	 */
	private String noDepartmentId = "";

	/**
	 * Fetches the invite URL for the current groupId off the UI thread, behind a progress dialog
	 * that cannot be cancelled. On success it calls shareInvite again, and because inviteUrl is
	 * now non-empty that call shares instead of starting another task.
	 */
	public class InviteUrlTask extends AsyncTask<Void, Void, Void> {

		private int mode;
		private ProgressDialog progressDialog = null;
		private InviteUrlContent inviteContent;

		public InviteUrlTask(int mode) {
			this.mode = mode;
		}

		@Override
		protected Void doInBackground(Void... params) {
			inviteContent = GroupApi.getInviteUrl(currentUser.getId(),
					currentUser.getToken(), groupId, false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is cancelled before the response is checked, so neither outcome leaves it
			// on screen.
			progressDialog.cancel();
			// Only a successful response with a non-empty invite_url is cached. Any other result
			// leaves inviteUrl empty, so the next tap tries the fetch again.
			if (GroupsHelper.checkResponse(inviteContent,
					AddContactOrMemberActivity.this, false)
					&& inviteContent.getData() != null
					&& !inviteContent.getData().getInvite_url().equals("")) {
				inviteUrl = inviteContent.getData().getInvite_url();
				shareInvite(mode);
			} else {
				GroupsHelper
						.showToast("无法获取邀请链接", 10);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialogs.createTitledProgressDialog(
					AddContactOrMemberActivity.this, "请等待...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * The positive button checks, in order, that the contact is a valid email or phone number,
	 * that the name is non-empty and that a group is selected. The first check that fails shows a
	 * toast, and the dialog closes without adding anyone.
	 */
	private void showAddMemberDialog() {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(
				AddContactOrMemberActivity.this, "请输入对方联系方式");
		View c_view = DialogHelper
				.createTwoTextEntryView(AddContactOrMemberActivity.this);
		builder.setView(c_view);
		final EditText nameEdit = (EditText) c_view
				.findViewById(R.id.dialog_edit);
		final EditText contactEdit = (EditText) c_view
				.findViewById(R.id.dialog_edit2);
		nameEdit.setHint("成员名称");
		contactEdit.setHint("手机号码或Email");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String contact = contactEdit.getText().toString().trim();
				String name = nameEdit.getText().toString().trim();
				boolean isEmail = ValidationUtils.isEmail(contact);
				boolean isPhone = ValidationUtils.isValidFormat(contact);
				if (isEmail || isPhone) {
					if (name.equals("")) {
						GroupsHelper.showToast("请输入成员名称",
								10);
					} else {
						if (!groupId.equals("")) {
							GroupsHelper.hideKeyboard(
									AddContactOrMemberActivity.this, nameEdit);
							// One entry is queued for the selected group under the company id and
							// then submitted. Both callbacks are empty, so the page stays as it is
							// whatever the outcome.
							GroupMemberAdder adder = new GroupMemberAdder(
									AddContactOrMemberActivity.this, accountId,
									null,
									new GroupMemberAdder.AddMemberCallback() {
										@Override
										public void onSuccess(Object obj) {
										}

										@Override
										public void onFailure(Object obj) {
										}
									});
							adder.addEntry(contact, name, groupId);

							adder.submit();
						} else {
							GroupsHelper
									.showToast("请选择所属部门", 10);
						}
					}
				} else {
					GroupsHelper.showToast("不是一个有效的手机号码或者邮箱，请重新输入",
							10);
				}

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GroupsHelper.hideKeyboard(AddContactOrMemberActivity.this,
						nameEdit);
			}
		});
		builder.show();
		// Focus and the keyboard are requested after show(), so the name field is ready for typing
		// as soon as the dialog appears.
		GroupsHelper.focusAndShowKeyboard(AddContactOrMemberActivity.this,
				nameEdit);
	}

	/**
	 * The back key and both title buttons all use this, so leaving the page always includes the
	 * extra navigation when chooseOrganization is set.
	 */
	private void exitPage() {
		finish();
		if (chooseOrganization) {
			ActivityLauncher.openSmartCoverTabTop(AddContactOrMemberActivity.this);
		}
	}

	private void shareInvite(int mode) {
		if (inviteUrl == null || inviteUrl.equals("")) {
			InviteUrlTask inviteUrlTask = new InviteUrlTask(mode);
			inviteUrlTask.executeOnExecutor(NetTask.executor);
		} else {
			// Needs currentUser.getCom_info() to be non-null, because the company name goes into
			// the share title.
			String title = "";
			title = currentUser.getNickname() + "邀请你加入\""
					+ currentUser.getCom_info().getCompany_name() + "\"";
			// The link page gets noDepartmentId when no group is selected, so it always receives a
			// group id to build the invite for.
			if (mode == MODE_LINK) {
				ActivityLauncher.openInviteLink(AddContactOrMemberActivity.this, 
						groupId.equals("") ? noDepartmentId : groupId, 
						inviteUrl);
			} else if (mode == MODE_QQ) {
				QqShareHelper qqShareHelper = new QqShareHelper(
						AddContactOrMemberActivity.this);
				// QQ and WeChat use the same bundled icon as the thumbnail, with identical title
				// and description text.
				Bitmap bmp = BitmapFactory.decodeResource(
						AddContactOrMemberActivity.this.getResources(),
						R.drawable.icon_tuishiben_big);
				qqShareHelper
				.shareBitmapWithLink(bmp, title, "海螺办公邀请", inviteUrl);
			} else if (mode == MODE_WEIXIN) {
				WeChatShare share = new WeChatShare(this);
				Bitmap bmp = BitmapFactory.decodeResource(
						AddContactOrMemberActivity.this.getResources(),
						R.drawable.icon_tuishiben_big);
				share.shareWebpageWithBitmap(bmp, title, "海螺办公邀请", inviteUrl, false);
			}
		}
	}

	/**
	 * The member cap is the text after the first '-' in payed_level; for example "x-50" gives a
	 * cap of 50. With no dash, or a dash at either end, the cap stays 0, which counts as full. The
	 * method returns true when person_num is at least the cap, and false when there is no company
	 * info. A non-numeric suffix or person_num throws NumberFormatException.
	 */
	private boolean isMemberLimitReached() {
		if (currentUser.getCom_info() != null) {
			String payed_level = currentUser.getCom_info().getPayed_level();
			int maxMember = 0;
			int splitIndex = payed_level.indexOf("-");
			if (splitIndex > 0 && splitIndex < payed_level.length() - 1) {
				maxMember = Integer.valueOf(payed_level.substring(splitIndex + 1));
			}
			int currentMember = Integer.valueOf(currentUser.getCom_info()
					.getPerson_num());
			if (currentMember >= maxMember || maxMember <= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects findGroupInfo to return an entry for any non-empty groupId. chose_user_root is shown
	 * only while a group is selected.
	 */
	public void refreshView() {
		if (groupId.equals("")) {
			currentGroupName.setText("请选择");
			choseUserRoot.setVisibility(View.GONE);
		} else {
			GroupInfoContent.GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(
					groupId);
			String name = groupInfo.getGroup_name();
			currentGroupName.setText(name);
			choseUserRoot.setVisibility(View.VISIBLE);
		}
		// This only hides the options; nothing in this class sets them visible again, so once
		// hidden they stay hidden while the page is open.
		if (!currentUser.canInviteOutMember()) {
			qqOption.setVisibility(View.GONE);
			weixinOption.setVisibility(View.GONE);
			phoneOption.setVisibility(View.GONE);
			linkOption.setVisibility(View.GONE);
			inputOption.setVisibility(View.GONE);
			searchOption.setVisibility(View.GONE);
		}

		// When no group is selected and the company has no no-department group, both ids are "",
		// so this branch hides the option as well.
		if (groupId.equals(noDepartmentId)) {
			tuishibenOption.setVisibility(View.GONE);
		} else {
			tuishibenOption.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Request 28 replaces the cached URL with the one returned. Request 36 switches group only
	 * when the id differs, then clears the link and redraws. Other codes and non-OK results are
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 28 && resultCode == RESULT_OK) {
			inviteUrl = data.getStringExtra("INTENT_INVITE_URL_KEY");
		} else if (requestCode == 36 && resultCode == RESULT_OK) {
			String selectedGroupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
			if (!groupId.equals(selectedGroupId)) {
				groupId = selectedGroupId;
				// the cached invite link belongs to the previous group
				inviteUrl = "";
				refreshView();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact_or_member);

		// Read before any view setup, because refreshView and the option click handlers compare
		// against it.
		noDepartmentId = GroupDataService.getInstance().getCompanyGroupInfo().getNoDepartment() == null ?
				""
				: GroupDataService.getInstance().getCompanyGroupInfo().getNoDepartment().getGroup_id();

		groupId = getIntent().getStringExtra(
				"INTENT_GROUP_ID_KEY");
		if (groupId == null) {
			groupId = "";
		}
		// accountId holds the company id from the session and is used as the account for
		// GroupMemberAdder.
		accountId = SessionManager.getCompanyId();
		chooseOrganization = getIntent().getBooleanExtra("INTENT_CHOOSE_ORGANIZATION_KEY", false);
		createOrgBindHint = getIntent().getBooleanExtra("INTENT_CREATE_ORGANIZATION_BIND_HINT_KEY", false);
		// chooseOrganization must already be read here, because initTitleBar decides the title-bar
		// layout from it.
		initTitleBar();
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back is routed through exitPage so it behaves the same as the title buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitPage();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * While the input has non-blank text, the option list collapses to zero height. It returns to
	 * wrap_content only when the input is blank and the list is currently collapsed. The cast
	 * needs optionRoot's parent to be a LinearLayout.
	 */
	public void toggleOptionRoot(String input) {
		if (!input.trim().equals("")) {
			LinearLayout.LayoutParams p = (android.widget.LinearLayout.LayoutParams) optionRoot
					.getLayoutParams();
			p.height = 0;
			optionRoot.setLayoutParams(p);
		} else {
			LinearLayout.LayoutParams p = (android.widget.LinearLayout.LayoutParams) optionRoot
					.getLayoutParams();
			if (p.height == 0) {
				p.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				optionRoot.setLayoutParams(p);
			}
		}
	}

	@Override
	public void onCurrentUserChanged(boolean hasSignedUp) {
		// Redrawing here lets option visibility follow the new user's invite permission.
		refreshView();
	}

	public void initTitleBar() {
		// initOptions runs first so the option views exist. choseUserRoot is found last, so
		// refreshView must not run before this method finishes.
		initOptions();
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitPage();
			}
		});
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("完成");
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitPage();
			}
		});
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText = (TextView) findViewById(R.id.groups_titlebar_title);
		titleLeftText.setText("添加成员");
		titleText.setText("添加成员");
		// With chooseOrganization set, the back button is hidden and the title and done button
		// show; otherwise only the left label and back button remain.
		if (chooseOrganization) {
			titleLeftButton.setVisibility(View.GONE);
		} else {
			titleText.setVisibility(View.GONE);
			titleRightButton.setVisibility(View.GONE);
		}

		choseUserRoot = (LinearLayout) findViewById(R.id.chose_user_root);
	}

	public void initOptions() {
		optionRoot = (LinearLayout) findViewById(R.id.option_root);

		chooseGroupOption = (RelativeLayout) findViewById(R.id.option_choose_group);
		chooseGroupOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the organization chooser with code 10 and no preselected group.
				ActivityLauncher.chooseOrganizationForGroup(
						AddContactOrMemberActivity.this,
						10, "", null);
			}
		});
		currentGroupName = (TextView) findViewById(R.id.option_current_group_name);

		tuishibenOption = (RelativeLayout) findViewById(R.id.option_tuishiben);

		weixinOption = (RelativeLayout) findViewById(R.id.option_weixin);
		weixinOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GroupsHelper.isCompanyPaid()) {
					shareInvite(MODE_WEIXIN);
				} else {
					GroupsHelper.showMemberLimitDialog(AddContactOrMemberActivity.this);
				}
			}
		});
		qqOption = (RelativeLayout) findViewById(R.id.option_qq);
		qqOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GroupsHelper.isCompanyPaid()) {
					shareInvite(MODE_QQ);
				} else {
					GroupsHelper.showMemberLimitDialog(AddContactOrMemberActivity.this);
				}

			}
		});
		phoneOption = (RelativeLayout) findViewById(R.id.option_phone);
		phoneOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GroupsHelper.isCompanyPaid()) {
					ActivityLauncher.openInviteContact(
							AddContactOrMemberActivity.this, groupId);
					// The new-contact badge is hidden, and marked as seen in the service, only on
					// the first tap while it is visible.
					if (contactNewIcon.getVisibility() == View.VISIBLE) {
						contactNewIcon.setVisibility(View.INVISIBLE);
						GroupDataService.getInstance().markContactNewIconSeen();
					}
				}
				else {
					GroupsHelper.showMemberLimitDialog(AddContactOrMemberActivity.this);
				}


			}
		});
		contactNewIcon = (ImageView) findViewById (R.id.setting_groups_cotanct_new_icon);

		// INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
		// when it is cleared.
		if (GroupDataService.getInstance().isContactNewIconUnseen()) {
			contactNewIcon.setVisibility(View.VISIBLE);
		}
		else {
			contactNewIcon.setVisibility(View.INVISIBLE);
		}

		linkOption = (RelativeLayout) findViewById(R.id.option_link);
		linkOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GroupsHelper.isCompanyPaid()) {
					shareInvite(MODE_LINK);
				} else {
					GroupsHelper.showMemberLimitDialog(AddContactOrMemberActivity.this);
				}

			}
		});

		inputOption = (RelativeLayout) findViewById(R.id.option_input);
		inputOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GroupsHelper.isCompanyPaid()) {
					showAddMemberDialog();
				}
				else {
					GroupsHelper.showMemberLimitDialog(AddContactOrMemberActivity.this);
				}

			}
		});

		tuishibenOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Falls back to noDepartmentId when no group is selected, the same rule used by
				// the link and search options.
				String gid = groupId.equals("") ? noDepartmentId : groupId;
				ActivityLauncher.chooseOrganizationForGroup(
						AddContactOrMemberActivity.this,
						4, gid, null);
			}
		});

		searchOption = (RelativeLayout) findViewById(R.id.option_search);
		searchOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GroupsHelper.isCompanyPaid()) {
					// The search page always gets a group id: either the selected one or the
					// no-department one.
					String gid = groupId.equals("") ? noDepartmentId : groupId;
					ActivityLauncher.openSearchRegisterUser(
							AddContactOrMemberActivity.this, gid);
				}
				else {
					GroupsHelper.showMemberLimitDialog(AddContactOrMemberActivity.this);
				}

			}
		});
	}
}
