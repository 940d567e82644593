/*
 * Shows whether a gesture password is set and lets the user turn it off or open its detail
 * settings. refreshPswState reads SessionManager.getNoMoney() and treats an empty value as off. It
 * records that state in the toggle image's tag while showing or hiding the detail row, and the
 * click handler reads the tag back to decide what to do.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.SessionManager;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class SettingLockAppActivity extends GroupsBaseActivity{
    private LinearLayout leftButton;
    private TextView leftTitleText;
    ImageView pswEnableImage;
    RelativeLayout pswRoot;
	@Override
	public void onCurrentUserChanged(boolean userChanged) {
        // Redraws the toggle from the stored value whenever the current user changes.
        refreshPswState();
	}

    public void initViews() {

        leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        leftTitleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        leftTitleText.setText("手势密码");

        pswEnableImage = (ImageView)findViewById(R.id.setting_psw_enable_img);
        pswEnableImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the state last drawn by refreshPswState. Turning off clears the
                // stored value and redraws at once; turning on is left to the detail settings
                // screen.
                boolean isEnable = (Boolean)v.getTag();
                if(isEnable)
                {
                    SessionManager.clearNoMoney();
                    refreshPswState();
                }
                else
                {
                    ActivityLauncher.openLockAppDetailSettings(SettingLockAppActivity.this);
                }
            }
        });
        pswRoot = (RelativeLayout)findViewById(R.id.setting_psw_root);
        pswRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openLockAppDetailSettings(SettingLockAppActivity.this);
            }
        });
    }

    public void refreshPswState()
    {
        // An empty string means off: the disabled image and a false tag are set and the detail row
        // is hidden, so that row can only be reached while a value is stored.
        String noUserPsw = SessionManager.getNoMoney();
        if(noUserPsw.equals(""))
        {
            // 关闭时
            pswEnableImage.setImageResource(R.drawable.android_button_disable);
            pswEnableImage.setTag(false);
            pswRoot.setVisibility(View.GONE);
        }
        else
        {
            pswEnableImage.setImageResource(R.drawable.android_button_enable);
            pswEnableImage.setTag(true);
            pswRoot.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_lock_app); 
        
        initViews();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
  
}
