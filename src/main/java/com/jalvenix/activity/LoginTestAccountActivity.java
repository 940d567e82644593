/*
 * Registers a demo account by phone number. The user picks a company size range, enters a phone
 * number, requests a verification code by SMS or voice call, and then submits. SendVerifyCodeTask
 * requests the code. On success it either starts a 60-second countdown on the request button,
 * driven by countdownHandler re-posting delayed messages, or, for voice, posts a message that
 * switches the hint to a retry form. RegisterTask submits the phone, code, selected size and
 * contact-me flag. On success it stores the returned user as the current session user, with its
 * first company as the login company, opens the next screen and finishes. The two tasks and the
 * click handlers share selectedLevel, contactMe, verifyTask and countdownSeconds.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.PayLevelInfoAndMemoContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.PeopleNumChooseDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;

import java.util.ArrayList;

public class LoginTestAccountActivity extends GroupsBaseActivity {

    private RelativeLayout choosePeopleRoot;

    private TextView choosePeopleText;

    private EditText phoneEdit;

    private EditText verifyEdit;

    private Button getVerifyButton;

    private LinearLayout contactMeRoot;

    private ImageView contactMeIcon;

    private Button nextButton;

    private TextView voiceCodeText;

    private TextView titleText;

    private LinearLayout titleLeftButton;

    /**
     * Seconds left in the SMS countdown. Each handler tick decrements it, and resetVerifyButton
     * restores it to 60.
     */
    private int countdownSeconds = 60;

    /**
     * Flipped by taps on contactMeRoot and sent as is with the registration request.
     */
    private boolean contactMe = true;

    /**
     * Filled once from levelNames in onCreate and handed to the size chooser dialog.
     */
    private ArrayList<PayLevelInfoAndMemoContent.PayLevelInfoAndMemo> levelList = new ArrayList<PayLevelInfoAndMemoContent.PayLevelInfoAndMemo>();

    /**
     * Null means the "1000人以上" choice, which both updateLevelText and RegisterTask handle. A
     * non-null entry whose level is empty counts as "not chosen yet" and blocks submission.
     */
    private PayLevelInfoAndMemoContent.PayLevelInfoAndMemo selectedLevel = new PayLevelInfoAndMemoContent.PayLevelInfoAndMemo();

    /**
     * Non-null while a code request is running. Both request paths check it, so repeated taps
     * start no second request. SendVerifyCodeTask clears it when it finishes.
     */
    private SendVerifyCodeTask verifyTask = null;

    private String levelNames[] = new String[]{
            "1-10", "11-20", "21-50", "51-100", "101-200", "201-500", "501-1000"
    };

    // what == -1 switches the voice-code hint to its retry form; any other message ticks the countdown
    private Handler countdownHandler = new Handler() {
        // Tracing a start from sendEmptyMessage(0): the first tick shows "60S" and leaves 59.
        // Ticks continue one second apart until the tick showing "1S" brings the count to 0, which
        // resets the button instead of rescheduling.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == -1) {
                updateVoiceCodeText(false);
                return;
            }
            getVerifyButton.setText(countdownSeconds + "S");
            countdownSeconds--;
            if (countdownSeconds == 0) {
                resetVerifyButton();

            } else {
                // The countdown keeps itself going through these delayed messages. Only
                // removeMessages(0) in resetVerifyButton or the cleanup in onDestroy stops it.
                this.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    /**
     * Binds every view and click handler. It must run before updateLevelText and before any task
     * callback, since those use the view fields assigned here.
     */
    private void initViews() {
        choosePeopleRoot = (RelativeLayout) findViewById(R.id.choose_people_root);
        choosePeopleRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLevelChooser();
            }
        });
        choosePeopleText = (TextView) findViewById(R.id.choose_people_text);
        phoneEdit = (EditText) findViewById(R.id.phone_edittext);
        verifyEdit = (EditText) findViewById(R.id.verify_edittext);
        getVerifyButton = (Button) findViewById(R.id.btn_get_verify);
        getVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String phone = phoneEdit.getText().toString().trim();
                // Rejects bad numbers before any network request, so verifyTask stays null and the
                // button stays usable.
                if (!ValidationUtils.isValidFormat(phone)) {
                    GroupsHelper.showToast(
                            "请输入一个有效的手机号码",
                            10);
                    return;
                }
                // Ignores the tap while a previous SMS or voice request is still running.
                if (verifyTask == null) {
                    verifyTask = new SendVerifyCodeTask(phone, false);
                    verifyTask.executeOnExecutor(NetTask.executor);
                }
            }
        });
        contactMeRoot = (LinearLayout) findViewById(R.id.contact_me_root);
        contactMeRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the icon and the flag change here. The value is read later when
                // RegisterTask runs.
                contactMe = !contactMe;
                if (contactMe) {
                    contactMeIcon.setImageResource(R.drawable.icon_contact_select);
                } else {
                    contactMeIcon.setImageResource(R.drawable.icon_contact_unselect);
                }
            }
        });

        contactMeIcon = (ImageView) findViewById(R.id.contact_me_icon);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = phoneEdit.getText().toString().trim();
                String inputcode = verifyEdit.getText().toString().trim();
                if (!ValidationUtils.isValidFormat(phone)) {
                    GroupsHelper.showToast(
                            "请输入一个有效的手机号码",
                            10);
                    return;
                }
                // Checks only that the code is non-empty; length and digits are left to the
                // server's error codes.
                if (inputcode.equals("")) {
                    GroupsHelper.showAlert(LoginTestAccountActivity.this, "请输入4位验证码");
                    return;
                }
                // Blocks only a non-null entry with an empty level. A null selection means the
                // over-1000 choice and passes.
                if (selectedLevel != null && selectedLevel.getLevel().equals("")) {
                    GroupsHelper.showAlert(LoginTestAccountActivity.this, "请选择公司规模");
                    return;
                }
                new RegisterTask(phone, inputcode).executeOnExecutor(NetTask.executor);
            }
        });
        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("模拟演示");
        voiceCodeText = (TextView) findViewById(R.id.groups_register_voice_code);
        // Starts with the "use voice code" link. The retry form appears only after a voice request
        // succeeds.
        updateVoiceCodeText(true);
    }

    /**
     * Turns each range string into a level entry, giving seven entries. It is called once from
     * onCreate; a second call would append duplicates.
     */
    private void initLevels() {
        for (int i = 0; i < levelNames.length; i++) {
            PayLevelInfoAndMemoContent.PayLevelInfoAndMemo l = new PayLevelInfoAndMemoContent.PayLevelInfoAndMemo();
            l.setLevel(levelNames[i]);
            levelList.add(l);
        }
    }

    /**
     * Shows a dialog the user can't cancel. With justCloseActivity true, pressing OK also finishes
     * the screen, which the "already registered" error uses.
     */
    private void showDialog(String content, final boolean justCloseActivity) {
        AlertDialog.Builder builder = DialogHelper.createTitledDialog(
                this, "");
        builder.setMessage(content);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (justCloseActivity) {
                            finish();
                        }
                    }
                });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Validates the phone first, then asks for confirmation. The voice request starts only on OK
     * and only if no other code request is running. Cancel does nothing.
     */
    private void showVoiceCodeDialog() {
        final String phone = phoneEdit.getText().toString().trim();
        if (!ValidationUtils.isValidFormat(phone)) {
            GroupsHelper.showToast(
                    "请输入一个有效的手机号码",
                    10);
            return;
        }
        AlertDialog.Builder b = DialogHelper.createTitledDialog(this,
                "");
        b.setMessage("请保持手机" + phone + "畅通,"
                + "稍后会接听到400-000-0000呼叫并播报验证码");
        b.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        if (verifyTask == null) {
                            verifyTask = new SendVerifyCodeTask(phone,
                                    true);
                            verifyTask
                                    .executeOnExecutor(NetTask.executor);
                        }
                    }
                });
        b.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {

                    }
                });

        b.create().show();
    }

    /**
     * Handles three states. Null shows "1000人以上" in dark text. An empty level shows the grey
     * "公司规模" placeholder. Any other level shows the range plus "人" in dark text.
     */
    private void updateLevelText() {
        if (selectedLevel == null) {
            choosePeopleText.setText("1000人以上");
            choosePeopleText.setTextColor(0xff333333);
        } else {
            if (selectedLevel.getLevel().equals("")) {
                choosePeopleText.setText("公司规模");
                choosePeopleText.setTextColor(0xffAEAEAE);
            } else {
                choosePeopleText.setText(selectedLevel.getLevel() + "人");
                choosePeopleText.setTextColor(0xff333333);
            }
        }
    }

    /**
     * Rebuilds the whole hint each time; setText clears the previous content before the spans are
     * appended. The span ends match the text lengths: 7 for "使用语音验证码", 2 for "重试" and 12 for
     * "400-000-0000", so each link covers exactly its words.
     */
    private void updateVoiceCodeText(boolean isCountDowning) {
        if (isCountDowning) {
            voiceCodeText.setText("收不到验证码?请");
            SpannableString ss = new SpannableString("使用语音验证码");
            ClickableSpan span = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    showVoiceCodeDialog();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xff17cafe);
                    ds.setUnderlineText(true);
                }
            };
            ss.setSpan(span, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            voiceCodeText.append(ss);
        } else {
            voiceCodeText.setText("请");
            SpannableString ss = new SpannableString("重试");
            ClickableSpan span = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    showVoiceCodeDialog();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xff17cafe);
                    ds.setUnderlineText(true);
                }
            };
            ss.setSpan(span, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            voiceCodeText.append(ss);
            voiceCodeText.append("或拨打免费客服");
            SpannableString ss2 = new SpannableString("400-000-0000");
            ClickableSpan span2 = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // ACTION_CALL places the call directly rather than opening the dialer, which
                    // Android allows only with the CALL_PHONE permission.
                    Intent intent = new Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel:" + "4000000000"));
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xff17cafe);
                    ds.setUnderlineText(true);
                }
            };
            ss2.setSpan(span2, 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            voiceCodeText.append(ss2);
        }
        // The transparent highlight hides the tap flash on the links. LinkMovementMethod is what
        // routes taps to the ClickableSpans at all.
        voiceCodeText.setHighlightColor(Color.TRANSPARENT);
        voiceCodeText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Dropping the pending tick first stops the countdown chain before the count returns to 60.
     * Without it, a queued tick would keep counting from the new value.
     */
    public void resetVerifyButton() {
        countdownHandler.removeMessages(0);
        countdownSeconds = 60;
        getVerifyButton.setBackgroundResource(R.drawable.blue_btn_bg);
        getVerifyButton.setEnabled(true);
        getVerifyButton.setText("获取验证码");
    }

    /**
     * Opens the chooser with the current list and selection. The callback replaces selectedLevel,
     * which may become any value the dialog passes, including null, and then refreshes the label.
     */
    public void showLevelChooser() {
        new PeopleNumChooseDialog(this, new PeopleNumChooseDialog.OnLevelSelectListener(){

			@Override
			public void onLevelSelected(
					PayLevelInfoAndMemoContent.PayLevelInfoAndMemo selectedLevel) {
				LoginTestAccountActivity.this.selectedLevel = selectedLevel;
				updateLevelText();
			}
        	
        }, levelList, selectedLevel).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_test_account);

        // The order matters. Views must exist before updateLevelText writes to choosePeopleText,
        // and levelList must be filled before the chooser can be opened.
        initViews();
        initLevels();
        updateLevelText();
    }

    @Override
    public void onCurrentUserChanged(boolean fromCache) {
    }

    @Override
    protected void onDestroy() {
        // Clears both pending countdown ticks and the delayed -1 message, so the handler doesn't
        // touch views after the screen is gone.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs the registration call off the main thread and then, on the main thread, either logs the
     * user in or maps the server error code to a message.
     */
    public class RegisterTask extends AsyncTask<Void, Void, Void> {
        private String phone;
        private String verifyCode;
        private RegisterUserInfo result;

        public RegisterTask(String phone, String verifyCode) {
            super();
            this.phone = phone;
            this.verifyCode = verifyCode;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Used when selectedLevel is null, so the server receives the same over-1000 text that
            // updateLevelText shows.
            String level = "1000人以上";
            if (selectedLevel != null) {
                level = selectedLevel.getLevel();
            }
            result = GroupApi.registerTestAccount(phone, level, verifyCode, contactMe);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissProgressDialog();
            if (GroupsHelper.checkResponse(result, LoginTestAccountActivity.this, false)) {
                // A successful response with no user or no company list does nothing beyond
                // closing the progress dialog, so the user stays on this screen.
                if (result.getData()!=null && result.getData().getCompany() != null && result.getData().getCompany().size() > 0) {
                    OrganizationInfoContent company = result.getData().getCompany().get(0);
                    UserProfile user = result.getData();
                    // The company list is removed from the stored user, and the first company is
                    // attached afterwards as the login company. The user is marked as a test
                    // account whose account name is the phone number.
                    user.setCompany(null);
                    user.setAccount(phone);
                    user.setIs_test_company("1");
                    UserSession.setCurrentUser(user, false);
                    // Reads the user back from UserSession before setting the login company and
                    // saving, so the change lands on the object the session holds.
                    currentUser = UserSession.getCurrentUser();
                    currentUser.setLoginCom_info(company);
                    UserSession
                            .saveCurrentUser(LoginTestAccountActivity.this);

                    GroupDataService.getInstance().removeNewMsgCompany(company.getId());
                    ActivityLauncher.openSmartCoverTabTop(LoginTestAccountActivity.this);
                    finish();
                }
            } else {
                // The null check comes before getErrorcode. Codes 60018 and 60023 mean a wrong
                // code, 60015 means a wrong phone number, and anything else, including a null
                // result, gets the generic retry message.
                if (result != null
                        && (result.getErrorcode().equals("60018")||result.getErrorcode().equals("60023"))) {
                    showDialog("验证码输入错误", false);
                } else {
                    if (result != null
                            && result.getErrorcode().equals("60015")) {
                        showDialog("手机号码输入错误", false);
                    } else {
                        showDialog("登录失败，请重试", false);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSubmittingDialog();
        }

    }

    /**
     * Requests an SMS or a voice code depending on byVoice. On completion it updates the button or
     * the hint and always clears verifyTask.
     */
    private class SendVerifyCodeTask extends AsyncTask<Void, Void, Void> {
        private String phone;
        private boolean byVoice;
        private BaseContent result;

        public SendVerifyCodeTask(String phone, boolean byVoice) {
            super();
            this.phone = phone;
            this.byVoice = byVoice;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (this.byVoice) {
                result = GroupApi.getVoiceVerifyCode(phone);
            } else {
                result = GroupApi.getVerifyCode(phone);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
            // On success, a voice request schedules the retry hint five seconds later and leaves
            // the button alone. An SMS request disables and greys the button and starts the
            // countdown at once.
            if (GroupsHelper.checkResponse(this.result, LoginTestAccountActivity.this,false)) {
                if (byVoice) {
                    countdownHandler.sendEmptyMessageDelayed(-1, 5000);
                } else {
                    getVerifyButton.setEnabled(false);
                    getVerifyButton.setBackgroundColor(0xffaeaeae);
                    countdownHandler.sendEmptyMessage(0);
                }
            } else {
                // Only the SMS path touches the button, so a failed voice request leaves any
                // running countdown alone. Code 60000 means already registered and closes the
                // screen when dismissed. Code 60016 means the daily voice limit was reached.
                if (!byVoice) {
                    resetVerifyButton();
                }
                if (this.result != null
                        && this.result.getErrorcode().equals("60000")) {
                    showDialog("该联系方式已经注册,请直接登录", true);
                } else {
                    if (this.result != null
                            && this.result.getErrorcode().equals("60016")) {
                        showDialog("发送语音验证码次数达到一天上限", false);
                    } else {
                        showDialog("获取验证码失败，请重试", false);
                    }
                }
            }
            // Cleared whether the request succeeded or failed, so the next tap can start a new
            // request.
            verifyTask = null;
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            showSubmittingDialog();
            super.onPreExecute();
        }

    }
}
