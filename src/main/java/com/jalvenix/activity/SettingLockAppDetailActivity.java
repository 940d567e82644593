/*
 * Lets the user set a gesture pattern, or, when one is already stored, check the old one before
 * drawing a new one. onCreate loads the stored value from UserSession and then initViews wires the
 * pattern view's completion listener. That listener switches on savedPattern and firstPattern: an
 * empty savedPattern means setting mode, where two matching draws are saved. Otherwise each draw
 * is hashed and compared with the stored value, and three failures end in relogin.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.custom.lockpattern.LocusPassWordView;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.CryptoUtil;

public class SettingLockAppDetailActivity extends GroupsBaseActivity{
	private String firstPattern = "";
	private TextView tipText;
	private LocusPassWordView patternView;
	private String savedPattern;
	/**
	 * Counts down on each failed check; reaching zero signs the user out.
	 */
	private int remainingTries = 3;		//剩余尝试次数	
	// ----widgets
	private LinearLayout backButton;
	private TextView titleText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_lock_app_detail);
		savedPattern = UserSession.getNoMoney();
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
	
	public void relogin() {
		GroupsHelper.showToast("请重新登录", 10);
		// Account and nickname are read before the session is cleared below, so they can still be
		// passed on.
		String account = currentUser.getAccount();
		String nickname = currentUser.getNickname();
		UserSession.setCurrentUser(null, false);
		UserSession.saveCurrentUser(this);
		UserSession.clearNoMoney();
	
		// An empty account opens the logged-out entry; otherwise the entry is relaunched with the
		// saved account and nickname.
		if (account.equals("")){
			ActivityLauncher.openInitLogout(this);
		}
		else{
			ActivityLauncher.relaunchInitWithAccount(this, account, nickname);
		}

		this.finish();
	}

	public void initViews(){
		backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("手势密码");

		patternView = (LocusPassWordView) findViewById(R.id.pass_word_view);
		patternView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String mPassword) {
				patternView.clearPassword(300L);
				// Empty savedPattern means no pattern is stored yet, or the old one was just
				// verified.
				if(savedPattern.equals("")){	//设置密码
					// The first draw is only remembered; the second must match it before anything
					// is saved.
					if(firstPattern.equals("")){
						firstPattern = mPassword;
						tipText.setText("请重复绘制");
					}
					else{
						if(firstPattern.equals(mPassword)){
							UserSession.saveNoMoney(firstPattern);
							GroupsHelper.showToast("设置密码成功", 10);	
							finish();
						}
						else{
							GroupsHelper.showToast("两次设置密码不同,请重新绘制", 10);
							firstPattern = "";
							tipText.setText("请绘制新的手势密码");
						}
					}
				}
				else{	//验证密码
					// The drawn pattern is prefixed and hashed in the same form as the stored
					// value so the two strings can be compared directly.
					String raw = UserSession.ENCRYPT_PREFIX + mPassword;
					String encrypt = CryptoUtil.hash(raw);
					if(savedPattern.equals(encrypt)){
						// Clearing savedPattern puts the listener into setting mode, so the next
						// two draws set the new pattern.
						savedPattern = "";

						tipText.setText("请绘制新的手势密码");
						tipText.setTextColor(0xFF333333);
					}
					else{
						// Starting from 3, the first miss shows 2 tries left, the second 1, and
						// the third reaches 0 and calls relogin.
						remainingTries--;
						if(remainingTries == 0) {
							relogin();
						}
						else {
							tipText.setText("手势密码不正确，请重新绘制(还可以再尝试"
									+ remainingTries + "次)");
							tipText.setTextColor(0xFFF24F53);
						}
					}
				}
			}
		});
		
		// tipText is looked up after the listener is attached, which works because onComplete only
		// runs on later drawing.
		tipText = (TextView) findViewById(R.id.login_toast);
		if(savedPattern.equals("")){	
			tipText.setText("请绘制手势密码");
		}else{
			tipText.setText("请绘制旧手势密码");
		}
	}

	@Override
	public void onCurrentUserChanged(boolean isChanged) {
	}
}
