/*
 * Lets the user confirm a phone number by entering a code sent by SMS, or by a voice call. On
 * create it reads the number from the "REGISTER_VERIFY_PHONE" extra, sets a cancelled result and
 * starts a SendCodeTask. A successful send starts a 60-second countdown driven by
 * countdownHandler; when it ends, resetCountdown turns the time area into a resend button. Tapping
 * Next runs VerifyCodeTask, which on success returns the number with RESULT_OK and finishes. The
 * two task fields act as in-flight guards: each is non-null only while its task runs and is
 * cleared in onPostExecute.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

//绑定手机界面
public class VerifyPhoneActivity extends GroupsBaseActivity implements View.OnClickListener {
	private TextView titleText;
	private LinearLayout titleLeftLayer;

	private LinearLayout phoneLayer;
	private RelativeLayout phoneLayer1;
	private RelativeLayout phoneLayer2;
	private TextView phoneText;
	private TextView remainTimeText;
	private EditText codeEdit;
	private TextView voiceCodeText;

	private Button nextButton;

	private int screenHeight;

	private String phoneNumber;
	private String verifyCode;

	private LinearLayout timeLayer;
	/**
	 * Seconds left before resend is allowed; each tick shows this value and then decrements it,
	 * and resetCountdown puts it back to 60.
	 */
	private int countdown = 60;
	/**
	 * Message what 0 is a countdown tick; what -1 swaps the voice-code hint to its retry form.
	 */
	private Handler countdownHandler; //验证码倒计时

	/**
	 * Null means no verification is running, so repeated taps on Next start at most one request.
	 */
	private VerifyCodeTask verifyTask = null; //验证码验证任务
	/**
	 * Null means no send is running; shared by the initial send, the resend button and the voice
	 * dialog, so only one of them can be in flight.
	 */
	private SendCodeTask sendCodeTask = null; //发送验证码任务

	//提示窗口
	private void showMessageDialog(String message, final boolean quit) {
		android.app.AlertDialog.Builder normal = DialogHelper.createTitledDialog(this, "");
		normal.setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						if (quit)
							finish();
					}
				});
		normal.setCancelable(false);
		normal.create();
		normal.show();
	}

	//语音提示
	private void showVoiceCodeDialog() {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
		builder.setMessage("请保持手机" + phoneNumber + "畅通,稍后会接听到400-000-0000呼叫并播报验证码").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (sendCodeTask == null) {
					sendCodeTask = new SendCodeTask(phoneNumber, true);
					sendCodeTask.executeOnExecutor(NetTask.executor);
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	//提交验证码
	private void submitCode() {
		GroupsHelper.hideKeyboard(this, codeEdit);
		//验证码验证
		if (verifyTask == null) {
			verifyTask = new VerifyCodeTask(phoneNumber, verifyCode);
			verifyTask.executeOnExecutor(NetTask.executor);
		}
	}

	//更新语音验证码文本提示
	private void updateVoiceCodeText(boolean isFirst) {
		// isFirst true offers a voice-code link; false, used after a voice request succeeded,
		// offers a retry link plus a hotline link. Each span covers its whole string, e.g. 0..7
		// for the seven-character voice-code text and 0..12 for the hotline.
		if (isFirst) {
			this.voiceCodeText.setText("收不到验证码?请");
			SpannableString span = new SpannableString("使用语音验证码");
			span.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					showVoiceCodeDialog();
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(0xFF17CAFE);
					ds.setUnderlineText(true);
				}
			}, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			voiceCodeText.append(span);
		} else {
			voiceCodeText.setText("请");
			SpannableString span = new SpannableString("重试");
			span.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					showVoiceCodeDialog();
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(0xFF17CAFE);
					ds.setUnderlineText(true);
				}
			}, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			voiceCodeText.append(span);
			voiceCodeText.append("或拨打免费客服");
			SpannableString hotline = new SpannableString("400-000-0000");
			hotline.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					// ACTION_CALL places the call directly instead of opening the dialer.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
					startActivity(intent);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(0xFF17CAFE);
					ds.setUnderlineText(true);
				}
			}, 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			voiceCodeText.append(hotline);
		}
		// LinkMovementMethod is what lets the ClickableSpans receive taps; the transparent
		// highlight stops a tapped span from keeping a coloured background.
		voiceCodeText.setHighlightColor(Color.TRANSPARENT);
		voiceCodeText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void initViews() {
		// Must run before any setTopMarginByRatio call, which scales by this height.
		screenHeight = GroupsHelper.getScreenHeight(this, 0);

		phoneLayer = (LinearLayout) findViewById(R.id.groups_register_phone_layer);
		setTopMarginByRatio(phoneLayer, 0.15f);
		phoneLayer1 = (RelativeLayout) findViewById(R.id.groups_register_phone1_layer);
		setTopMarginByRatio(phoneLayer1, 0.33f);
		phoneLayer2 = (RelativeLayout) findViewById(R.id.groups_register_phone2_layer);
		setTopMarginByRatio(phoneLayer2, 0.47f);
		phoneText = (TextView) findViewById(R.id.groups_phone);
		remainTimeText = (TextView) findViewById(R.id.groups_register_phone_remain_time);
		codeEdit = (EditText) findViewById(R.id.groups_register_phone_identify_code);

		nextButton = (Button) findViewById(R.id.groups_register_phone_next);
		setTopMarginByRatio(nextButton, 0.837f);
		nextButton.setOnClickListener(VerifyPhoneActivity.this);

		timeLayer = (LinearLayout) findViewById(R.id.groups_register_phone_time_layer);
		titleLeftLayer = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftLayer.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("完善联系方式");

		voiceCodeText = (TextView) findViewById(R.id.groups_register_voice_code);
		updateVoiceCodeText(true);
	}

	/**
	 * The view's layout params must be RelativeLayout.LayoutParams, or the cast throws. Example:
	 * with screenHeight 1920 and factor 0.15, topMargin is 288.
	 */
	private void setTopMarginByRatio(View view, float factor) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		layoutParams.topMargin = ((int) (screenHeight * factor));
		view.setLayoutParams(layoutParams);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.groups_titlebar_left_btn:
				finish();
				break;

			case R.id.groups_register_phone_next:
				verifyCode = codeEdit.getText().toString().trim();
				// Only empty input is rejected here; any other text is sent to the server as
				// typed.
				if("".equals(verifyCode)){
					GroupsHelper.showAlert(this,"请输入4位数字");
				}else {
					submitCode();
				}
				break;
			case R.id.groups_register_phone_time_layer://重新发送验证码
				// The grey background and no-op listener disable resend until resetCountdown
				// restores the green style and this activity as listener.
				timeLayer.setBackgroundResource(R.drawable.groups_round_gray_bt);
				timeLayer.setOnClickListener(new GroupsHelper.NoopClickListener());
				if (sendCodeTask == null) {
					sendCodeTask = new SendCodeTask(phoneNumber, false);
					sendCodeTask.executeOnExecutor(NetTask.executor);
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.groups_verify_phone);
		this.initViews();
		// The handler is created before the first send starts, since that task's onPostExecute
		// posts to it.
		countdownHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == -1) {
					updateVoiceCodeText(false);
				} else {
					// Trace: countdown 60 shows "60S", becomes 59 and re-posts after 1000 ms; at
					// the tick that shows "1S" it becomes 0, so resetCountdown runs instead of
					// re-posting.
					remainTimeText.setText(countdown + "S");
					countdown--;
					if (countdown == 0)
						resetCountdown();
					else
						sendEmptyMessageDelayed(0, 1000);
				}
			}
		};
		phoneNumber = this.getIntent().getStringExtra("REGISTER_VERIFY_PHONE");
		phoneText.setText(phoneNumber);

		// Cancelled is the default result, so leaving by back or the title button reports a
		// cancel; only a successful verification replaces it.
		this.setResult(RESULT_CANCELED);
		if (sendCodeTask == null) {
			sendCodeTask = new SendCodeTask(phoneNumber, false);
			sendCodeTask.executeOnExecutor(NetTask.executor);
		}

	}

	public void resetCountdown() {
		// Removes only pending ticks (what 0), so a reset during a running countdown stops it,
		// while a pending voice-hint message (-1) still arrives.
		countdownHandler.removeMessages(0);
		countdown = 60;
		timeLayer.setBackgroundResource(R.drawable.groups_green_round_bt);
		timeLayer.setOnClickListener(VerifyPhoneActivity.this);
		remainTimeText.setText("重发");
	}

	@Override
	protected void onDestroy() {
		// Drops pending ticks and the delayed voice-hint message so none reaches views after
		// destroy.
		if (countdownHandler != null)
			countdownHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onCurrentUserChanged(boolean changed) {

	}

	// 发送手机验证码任务
	private class SendCodeTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		private String phone;
		private boolean voice;
		private BaseContent result;

		public SendCodeTask(String phone, boolean voice) {
			this.phone = phone;
			this.voice = voice;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (voice) {
				result = GroupApi.getVoiceVerify(this.phone);
			} else {
				result = GroupApi.getPhoneVerifyKey(this.phone);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}
			// Cleared before the result is checked, so a resend or voice request can start at
			// once.
			sendCodeTask = null;
			// On success a voice request swaps the hint after 5000 ms, while an SMS request posts
			// an immediate tick that starts the countdown.
			if (GroupsHelper.checkResponse(this.result, VerifyPhoneActivity.this, false)) {
				if (voice) {
					countdownHandler.sendEmptyMessageDelayed(-1, 5000);
				} else {
					countdownHandler.sendEmptyMessage(0);
				}
			} else {
				// Failed voice requests show no dialog here. For SMS failures the error code picks
				// the message, and only the "60000" message closes the activity. The null checks
				// keep getErrorcode from being called on a missing result.
				if (!voice && this.result != null && this.result.getErrorcode().equals("60000")) {
					showMessageDialog("该联系方式已经注册,不能绑定", true);
				} else if (!voice && this.result != null && this.result.getErrorcode().equals("60016") ) {
					showMessageDialog("发送语音验证码次数达到一天上限", false); //该账号当日语音验证码次数达到上限
				} else if (!voice) {
					showMessageDialog("获取验证码失败，请重试", false);
				}
				// Resets only for SMS sends, so the resend button becomes usable again.
				if (!voice)
					resetCountdown();
				super.onPostExecute(null);
			}
		}

		@Override
		protected void onPreExecute() {
			// A non-cancelable progress dialog blocks input until onPostExecute dismisses it.
			if (this.progressDialog == null) {
				this.progressDialog = DialogUtils.createTitledProgressDialog(VerifyPhoneActivity.this, "提交中...");
				this.progressDialog.setCancelable(false);
				this.progressDialog.show();
			}
			super.onPreExecute();
		}


	}

	// 手机验证码验证任务
	private class VerifyCodeTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		private String phone;
		private String code;

		private BaseContent result;

		public VerifyCodeTask(String phone, String code) {
			this.phone = phone;
			this.code = code;
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.checkVerifyKey(this.phone, this.code);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}
			// On success the number goes back under the same extra key it arrived with. On failure
			// the countdown is reset so the user can request a new code right away.
			if (GroupsHelper.checkResponse(result, VerifyPhoneActivity.this, false)) {
				Intent intent = new Intent();
				intent.putExtra("REGISTER_VERIFY_PHONE", phoneNumber);
				setResult(RESULT_OK, intent);
				IKanApplication.finishActivityDelayed(VerifyPhoneActivity.this);
			} else {
				GroupsHelper.showAlert(VerifyPhoneActivity.this, "短信验证码失效，需要重新获取。");
				resetCountdown();
			}
			// Cleared only after the result is handled, so Next stays guarded until then.
			verifyTask = null;
			super.onPostExecute(null);
		}

		@Override
		protected void onPreExecute() {
			if (this.progressDialog == null) {
				this.progressDialog = DialogUtils.createTitledProgressDialog(VerifyPhoneActivity.this, "提交中...");
				this.progressDialog.setCancelable(false);
				this.progressDialog.show();
			}
			super.onPreExecute();
		}
	}

}
