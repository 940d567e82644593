/*
 * Collects and confirms a password for a login name handed in through the launching intent, then
 * passes both to the next registration screen. onCreate reads the login name before initViews
 * runs, because initViews writes it into the username label. The next button checks three things
 * in a fixed order: the password is not empty, it meets the minimum length, and the two entries
 * match. On success it hides the keyboard, finishes this screen and launches the next step.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;

public class RegisterEmailActivity extends GroupsBaseActivity {

    private LinearLayout backButton;
    private TextView titleView;
    private TextView usernameView;
    private EditText password1Edit;
    private EditText password2Edit;
    private Button nextButton;
    /**
     * Read from the intent extra in onCreate, shown read-only and forwarded unchanged to the next
     * step.
     */
    private String loginName;

    /**
     * Passed to ValidationUtils.matchesMinLength. The length alert text hard-codes the same
     * number, 6, so change both together.
     */
    private final int passwordMinLength = 6;

    private void initViews() {
        usernameView=(TextView)findViewById(R.id.groups_username);
        usernameView.setText(loginName);
        password1Edit=(EditText)findViewById(R.id.groups_register_psw_1_edt);
        password2Edit=(EditText)findViewById(R.id.groups_register_psw_2_edt);
        nextButton=(Button)findViewById(R.id.groups_register_email_next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both entries are trimmed, so leading or trailing spaces never count toward the
                // length or the match check.
                String pass1= password1Edit.getText().toString().trim();
                String pass2= password2Edit.getText().toString().trim();
                // Only the first failing check shows an alert. For example, "abc" typed twice
                // fails at the length check, and the match is never tested.
                if ("".equals(pass1)){
                    GroupsHelper.showAlert(RegisterEmailActivity.this, "请输入密码");
                } else if (!ValidationUtils.matchesMinLength(pass1, passwordMinLength)) {
                    GroupsHelper.showAlert(RegisterEmailActivity.this, "请输入至少6位密码，密码只允许英文，数字，不能有空格。");

                } else if(!pass1.equals(pass2)){
                    GroupsHelper.showAlert(RegisterEmailActivity.this, "两次输入的密码不一致，请重新输入。");
                    // On a mismatch only the confirmation field is cleared, and the first password
                    // stays for re-entry.
                    password2Edit.setText("");
                } else {
                    GroupsHelper.hideKeyboard(RegisterEmailActivity.this, password2Edit);
                    // This screen finishes before the next one opens, so going back from the next
                    // step does not return here.
                    finish();
                    ActivityLauncher.openRegisterHeadName(RegisterEmailActivity.this,loginName,pass1,null);
                }

            }
        });
        backButton=(LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView=(TextView)findViewById(R.id.groups_titlebar_left_text);
        titleView.setText("设置密码");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initViews, which writes loginName into the username label.
        loginName=getIntent().getStringExtra("REGISTER_LOGINNAME_NAME");
        setContentView(R.layout.groups_register_email);
        initViews();
    }

    @Override
    public void onCurrentUserChanged(boolean isLoggedIn) {

    }

}
