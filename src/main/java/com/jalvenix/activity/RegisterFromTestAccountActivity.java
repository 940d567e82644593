/*
 * Turns the current test account into a registered account. The user enters a name and a password
 * twice, and these are validated and sent to GroupApi.registerUser on a background task. On
 * success the returned profile has its company fields cleared and becomes the session user, and
 * the initial registration screen opens. On failure an alert is shown. The account comes from the
 * inherited currentUser. PresentationDialog is shown again when the user backs out and hidden
 * whenever the current user changes.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.PresentationDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.UserSettingsTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;

public class RegisterFromTestAccountActivity extends GroupsBaseActivity{
    private LinearLayout backButton;
    private TextView titleView;
    private TextView accountView;
    private EditText nameEdit;
    private EditText password1Edit;
    private EditText password2Edit;
    private Button nextButton;
    private final int passwordMinLength = 6;

    /**
     * Validates the name first and then the password fields, stopping at the first failure. The
     * network task starts only when every check passes. The account is read from currentUser, not
     * from the screen.
     */
    private void submitRegistration() {
        String pass1= password1Edit.getText().toString().trim();
        String pass2= password2Edit.getText().toString().trim();
        String name = nameEdit.getText().toString().trim();
        String account = currentUser.getAccount();
        if (name.equals("")) {
            GroupsHelper.showAlert(RegisterFromTestAccountActivity.this, "请输入姓名");
        }else if ("".equals(pass1)){
            GroupsHelper.showAlert(RegisterFromTestAccountActivity.this, "请输入密码");
        } else if (!ValidationUtils.matchesMinLength(pass1, passwordMinLength)) {
            GroupsHelper.showAlert(RegisterFromTestAccountActivity.this, "请输入至少6位密码，密码只允许英文，数字，不能有空格。");

        } else if(!pass1.equals(pass2)){
            GroupsHelper.showAlert(RegisterFromTestAccountActivity.this, "两次输入的密码不一致，请重新输入。");
            password2Edit.setText("");
        }else {
            // Runs on NetTask.executor rather than the default AsyncTask executor. No execute
            // arguments are needed because the values are captured in the constructor.
            new RegisterTask(account, name, pass1).executeOnExecutor(NetTask.executor, new Void[0]);
        }
    }
    private void initViews() {
        backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving through the title bar button calls PresentationDialog.show(false), just
                // as the hardware back key does in onKeyDown.
                finish();
                PresentationDialog.show(false);
            }
        });
        titleView = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleView.setText("设定组织");

        accountView = (TextView)findViewById(R.id.account);
        // When there is no current user, the account label is left unset.
        if (currentUser != null)
            accountView.setText(currentUser.getAccount());
        nameEdit = (EditText)findViewById(R.id.name);
        password1Edit = (EditText)findViewById(R.id.password_1);
        password2Edit = (EditText)findViewById(R.id.password_2);
        nextButton = (Button)findViewById(R.id.btn_next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegistration();
            }
        });
    }

    private void loadUserSettings() {
        // Fetches settings using the current user's id and token and the company id held by
        // UserSession.
        UserSettingsTask task = new UserSettingsTask(currentUser.getId(), currentUser.getToken(), UserSession.getCompanyId());
        task.executeTask();
    }

    @Override
    public void onCurrentUserChanged(boolean isLoggedIn) {
        // Hides the dialog on any login state change, whatever the value of isLoggedIn.
        PresentationDialog.hide();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_from_test_account);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key re-shows the dialog. Every key event still goes through the default
        // handling, so back still closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            PresentationDialog.show(false);

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Calls the register API off the main thread and applies the outcome on the main thread.
     * result stays null until doInBackground completes.
     */
    private class RegisterTask extends AsyncTask<Void, Void, Void> {
        private String account;
        private String name;
        private String password;
        private String avatarUrl = "https://imgcdn.example/2014/06/39af656c.png";
        private RegisterUserInfo result;
        private ProgressDialog progressDialog;

        public RegisterTask(String account, String name, String password) {
            this.account = account;
            this.name = name;

            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The outcome is checked later in onPostExecute through GroupsHelper.checkResponse.
            result = GroupApi.registerUser(account, name, password, avatarUrl, "");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The progress dialog is dismissed before the response is checked, on success and on
            // failure alike.
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            if (GroupsHelper.checkResponse(result, RegisterFromTestAccountActivity.this, false)) {
                PresentationDialog.remove();
                finish();
                AppSettingsStore.setLastAccount(account);
                // Before becoming the session user, the returned profile has its company, login
                // company info and test-company flag reset and its account set to the submitted
                // one. As a result the stored user carries no company data.
                UserProfile userProfile = result.getData();
                userProfile.setCompany(null);
                userProfile.setAccount(account);
                userProfile.setLoginCom_info(null);
                userProfile.setIs_test_company("");
                UserSession.setCurrentUser(userProfile, false);
                finish();
                ActivityLauncher.openInitRegister(RegisterFromTestAccountActivity.this);
            }else {
                GroupsHelper.showAlert(RegisterFromTestAccountActivity.this, "提交失败，请重新提交。");
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is non-cancelable, so it stays up until onPostExecute dismisses it.
            if (progressDialog == null){
                progressDialog = DialogUtils.createTitledProgressDialog(RegisterFromTestAccountActivity.this, "提交中...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }
}
