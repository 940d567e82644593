/*
 * Drives the SMS-code step of phone registration: it shows the phone number from the launching
 * intent, runs a 60-second resend countdown on a main-thread Handler, and submits the typed code
 * through VerifyCodeTask, which on success closes this screen and opens the email step. The same
 * Handler also accepts a what == -1 message that swaps the hint under the input to offer a voice
 * code or the hotline. SendCodeTask requests a new SMS or voice code and then restarts the
 * countdown or schedules that swap. The countdown field, the handler and the verifyTask guard are
 * shared by the click handlers, the handler and the tasks, all on the main thread.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

/**
 * 注册时,输入手机号码后的转场界面,收取短信验证码
 *
 */
public class RegisterPhoneActivity extends GroupsBaseActivity implements
		OnClickListener {

	private Button nextButton; // 提交验证码
	private TextView phoneView; // 显示输入的电话号码
	private TextView remainTimeView; // 剩余时间

	private EditText codeInput; // 验证码

	private String phoneNumber = ""; // 电话号码
	private String inputCode = ""; // 输入的验证码

	/**
	 * Seconds left before resend is offered. Each handler tick shows the value and then decrements
	 * it, so from 60 the label reads 60S down to 1S; on reaching 0, resetCountdown sets it back to
	 * 60.
	 */
	private int countdownSeconds = 60; // 倒计时的时间
	/**
	 * Created in onCreate. Message what 0 is a one-second countdown tick and what -1 switches the
	 * voice-code hint, so the two values must stay distinct.
	 */
	private Handler timerHandler;

	/**
	 * Non-null only while a verification request is in flight; submit checks it to ignore repeat
	 * taps, and VerifyCodeTask clears it in onPostExecute.
	 */
	private VerifyCodeTask verifyTask = null;
	
	private LinearLayout titleLeftButton;
	private TextView titleText;
	
	private TextView voiceCodeView;
	/**
	 * inputCode must already hold the trimmed text read in onClick before this runs.
	 */
	private void submit() {
		GroupsHelper.hideKeyboard(RegisterPhoneActivity.this, codeInput);

		if (verifyTask == null) {
			verifyTask = new VerifyCodeTask(phoneNumber, inputCode);
			verifyTask.executeOnExecutor(NetTask.executor);
		}
	}
	
	@Override
	public void onCurrentUserChanged(boolean isLogin) {
	}

	/**
	 * Rebuilds voiceCodeView from scratch: setText replaces earlier content before the clickable
	 * parts are appended. Calling it twice, as happens when both the dialog and SendCodeTask post
	 * a -1 message, therefore does not duplicate the links.
	 */
	private void updateVoiceCodeHint(boolean isVoiceCode) {
		if (isVoiceCode) {
			voiceCodeView.setText("收不到验证码?请");
			SpannableString clickableString = new SpannableString("使用语音验证码");
			
			ClickableSpan clickableSpan = new ClickableSpan() {
				
				@Override
				public void onClick(View view) {
					showVoiceCallDialog();
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(0xff4187ed);  //设置文字颜色
					ds.setUnderlineText(false);
				}
			};
			
			// The span end must equal the string length, 7 characters here.
			// SpannableString.setSpan throws IndexOutOfBoundsException if the end runs past the
			// text, so change the text and the index together.
			clickableString.setSpan(clickableSpan, 0, 7,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			voiceCodeView.append(clickableString);
			
		} else {
			voiceCodeView.setText("重试");
			SpannableString clickableString = new SpannableString("语音验证码");
			
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					showVoiceCallDialog();
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(0xff4187ed);  //设置文字颜色
					ds.setUnderlineText(false);
				}
			};
			
			clickableString.setSpan(clickableSpan, 0, 5,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			voiceCodeView.append(clickableString);
			
			voiceCodeView.append("或拨打免费客服");
			
			SpannableString clickableString2 = new SpannableString("400-555-0100");
			
			ClickableSpan clickableSpan2 = new ClickableSpan() {

				@Override
				public void onClick(View view) {
					// ACTION_CALL dials at once instead of opening the dialer, which Android
					// allows only when the call-phone permission is granted.
					Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:4005550100"));
					RegisterPhoneActivity.this.startActivity(intent);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(0xff4187ed);  //设置文字颜色
					ds.setUnderlineText(false);
				}
			};
			
			// 12 is the length of the displayed hotline text including its dashes; the dialled URI
			// uses the digits alone.
			clickableString2.setSpan(clickableSpan2, 0, 12,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			voiceCodeView.append(clickableString2);
		}
		
		// A transparent highlight stops a pressed link from flashing a background.
		// LinkMovementMethod is what routes taps to the ClickableSpans; without it the links do
		// nothing.
		voiceCodeView.setHighlightColor(0x00000000);
		voiceCodeView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private void initViews() {
		phoneView = (TextView) findViewById(R.id.groups_phone);

		remainTimeView = (TextView) findViewById(R.id.groups_register_phone_remain_time);

		codeInput = (EditText) findViewById(R.id.groups_register_phone_identify_code);
		codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);

		nextButton = (Button) findViewById(R.id.groups_register_phone_next);
		nextButton.setOnClickListener(this);
		
		voiceCodeView = (TextView) findViewById(R.id.groups_register_voice_code);
		
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("手机验证");
		
		updateVoiceCodeHint(true);
	}

	/**
	 * The dialog is not cancelable, so only the OK button closes it. When needFinish is true, that
	 * button also finishes the activity.
	 */
	private void showErrorDialog(String message, final boolean needFinish) {
		Builder builder = DialogHelper.createTitledDialog(this, "");
		builder.setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (needFinish) {
					RegisterPhoneActivity.this.finish();
				}
			}
		});
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	
	/**
	 * On OK it requests the voice code and schedules the hint swap 5 seconds later, whatever the
	 * request's outcome. Cancel does nothing.
	 */
	private void showVoiceCallDialog() {
		Builder builder = DialogHelper.createTitledDialog(this, "");
		builder.setMessage("请保持手机" + phoneNumber + "畅通,稍后会接听到400-555-0100呼叫并播报验证码");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new SendCodeTask(phoneNumber, true).executeOnExecutor(NetTask.executor);
				timerHandler.sendEmptyMessageDelayed(-1, 5000);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only an empty trimmed code is rejected locally; any other text is left for the server to
		// judge.
		if (id == R.id.groups_register_phone_next) {
			inputCode = codeInput.getText().toString().trim();
			if ("".equals(inputCode)) {
				GroupsHelper.showAlert(this, "请输入4位数字");
			} else {
				submit();
			}
		} else if (id == R.id.groups_register_phone_remain_time) {
			new SendCodeTask(phoneNumber, false).executeOnExecutor(NetTask.executor);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.groups_register_phone);

		initViews();

		// 更新剩余时间的定时器
		timerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A -1 message returns early, so it neither changes the label nor schedules
				// another tick.
				if (msg.what == -1) {
					// 切换为语音验证码或客服电话的提示
					updateVoiceCodeHint(false);
					return;
				}

				remainTimeView.setText(countdownSeconds + "S");
				countdownSeconds--;

				// Example: with 1 left, the label shows 1S, the field drops to 0, and the chain
				// stops here instead of posting another tick.
				if (countdownSeconds == 0) {
					resetCountdown();
				} else {
					// 1000毫秒后触发
					sendEmptyMessageDelayed(0, 1000);
				}
			}
		};

		// Overwrites the empty default. If the extra is missing, this becomes null and the tasks
		// send null.
		phoneNumber = getIntent().getStringExtra(
				"REGISTER_LOGINNAME_NAME");
		phoneView.setText(phoneNumber);

		// Starts the countdown on entry, so resend stays disabled for the first 60 seconds.
		timerHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onDestroy() {
		// Drops pending ticks and hint swaps so the handler cannot touch the views of a destroyed
		// activity.
		timerHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void resetCountdown() {
		// Removing queued what-0 messages first stops a pending tick from counting on after the
		// reset.
		timerHandler.removeMessages(0);
		countdownSeconds = 60;
		remainTimeView.setText("重新发送");
		remainTimeView.setTextColor(0xffdc4437);
		remainTimeView.setOnClickListener(RegisterPhoneActivity.this);
	}

	private class VerifyCodeTask extends AsyncTask<Void, Void, Void> {
		private String code;
		private String phone;
		private BaseContent result;
		private ProgressDialog dialog;

		public VerifyCodeTask(String phoneNumber, String code) {
			this.phone = phoneNumber;
			this.code = code;
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.checkVerifyKey(phone, code);
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			if (dialog != null) {
				dialog.dismiss();
			}

			// On success, this screen finishes before the email step opens with the outer
			// phoneNumber. Any failure, whatever its cause, shows the expired-code message and
			// keeps the screen open for another try.
			if (GroupsHelper.checkResponse(result, RegisterPhoneActivity.this,
					false)) {
				RegisterPhoneActivity.this.finish();
				
				//跳转到下一个界面
				ActivityLauncher.openRegisterEmail(RegisterPhoneActivity.this,
						phoneNumber);
			} else {
				GroupsHelper.showAlert(RegisterPhoneActivity.this,
						"短信验证码失效，需要重新获取。");
			}
			// Clearing the guard lets the next tap on the button submit again.
			verifyTask = null;
			super.onPostExecute(nothing);
		}

		@Override
		protected void onPreExecute() {
			// Each task instance is new, so dialog is always null here and one progress dialog is
			// shown per request.
			if (dialog == null) {
				dialog = DialogUtils.createTitledProgressDialog(
						RegisterPhoneActivity.this, "提交中...");
				dialog.setCancelable(false);
				dialog.show();
			}

			super.onPreExecute();
		}

	}

	private class SendCodeTask extends AsyncTask<Void, Void, Void> {
		private String phone;
		private BaseContent result;
		private boolean isVoiceCode;
		public SendCodeTask(String phone, boolean isVoiceCode) {
			this.phone = phone;
			this.isVoiceCode = isVoiceCode;
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			if (isVoiceCode) {
				result = GroupApi.getVoiceVerify(phone);
			} else {
				result = GroupApi.getPhoneVerifyKey(phone);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {

			RegisterPhoneActivity.this.dismissProgressDialog();

			if (GroupsHelper.checkResponse(result, RegisterPhoneActivity.this,
					false)) {
				// A successful voice request only schedules the hint swap. A successful SMS
				// request restarts the countdown and greys the label, removing its listener so it
				// cannot resend during the count.
				if (isVoiceCode) {
					timerHandler.sendEmptyMessageDelayed(-1, 5000);
				} else {
					countdownSeconds = 60;
					timerHandler.sendEmptyMessage(0);
					remainTimeView.setOnClickListener(null);
					remainTimeView.setTextColor(0xff999999);
				}
			} else {
				// A failed SMS request makes the resend label active again; the voice path leaves
				// the countdown untouched.
				if (!isVoiceCode)
					resetCountdown();

				// result is null-checked before its error code is read. 60000 maps to an
				// already-registered number and closes the screen after the dialog, 60016 to the
				// daily sending limit, and anything else, including a null result, to the generic
				// retry message.
				if (result != null && result.getErrorcode().equals("60000")) {
					showErrorDialog("该联系方式已经注册,请直接登录", true);
				} else if (result != null
						&& result.getErrorcode().equals("60016")) {

					if (isVoiceCode) {
						showErrorDialog("发送语音验证码次数达到一天上限", false);
					} else {
						showErrorDialog("发送短信验证码次数达到一天上限", false);
					}

				} else {
					showErrorDialog("获取验证码失败，请重试", false);
				}
			}

			super.onPostExecute(nothing);
		}

		@Override
		protected void onPreExecute() {
			showSubmittingDialog();

			super.onPreExecute();
		}

	}
}
