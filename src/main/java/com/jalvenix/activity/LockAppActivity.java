/*
 * Gates the app behind a drawn lock pattern. Each completed pattern is prefixed with a fixed
 * string, hashed with CryptoUtil and compared with the hash returned by SessionManager.getNoMoney.
 * A match sets the static unlocked flag and closes the screen. Each mismatch spends one of three
 * attempts; the third miss, or confirming the forget-password dialog, clears the session and goes
 * back to login through logoutAndRelogin. onResume resets unlocked to false every time the screen
 * is shown, so the flag reports success only for the current showing.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.custom.lockpattern.LocusPassWordView;
import com.jalvenix.custom.lockpattern.LocusPassWordView.OnCompleteListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.CryptoUtil;

public class LockAppActivity extends GroupsBaseActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_app);
		initViews();
	}

	// 用来标识是否已经解锁成功
	public static boolean unlocked = false;
	private LocusPassWordView patternView;
	private TextView loginToast;
	private TextView forgetPasswordView;
	/**
	 * Counts down from 3 on each wrong pattern, and reaching 0 forces logoutAndRelogin. Nothing
	 * resets it on resume, so misses add up for the life of this instance.
	 */
	private int remainingAttempts = 3;

	/**
	 * Swallowing BACK keeps the user from leaving without unlocking; every other key goes to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		unlocked = false;
	}

	/**
	 * Account and nickname are read before setCurrentUser(null) drops the user. The cleared
	 * session is then saved and the stored pattern hash is removed with clearNoMoney. An empty
	 * account opens the logged-out init screen; otherwise init reopens with the old account and
	 * nickname.
	 */
	public void logoutAndRelogin()
	{
		GroupsHelper.showToast("请重新登录", 10);

		String lastAccount = currentUser.getAccount();
		String lastNickname = currentUser.getNickname();

		SessionManager.setCurrentUser(null, false);
		SessionManager.saveCurrentUser(LockAppActivity.this);
		SessionManager.clearNoMoney();

		if (lastAccount.equals(""))
		{
			ActivityLauncher.openInitLogout(LockAppActivity.this);
		}
		else
		{
			ActivityLauncher.relaunchInitWithAccount(this, lastAccount, lastNickname);
		}

		unlocked = true;
		finish();
	}

	// 初始化控件
	public void initViews()
	{
		patternView = (LocusPassWordView) this.findViewById(R.id.pass_word_view);
		patternView.setOnCompleteListener(new OnCompleteListener()
		{
			public void onComplete(String mPassword)
			{
				patternView.clearPassword(0L);
				// Only the prefixed hash is compared, so the raw pattern is never checked against
				// the store.
				String str = "dreamix#" + mPassword;
				str = CryptoUtil.hash(str);
				if (str.equals(SessionManager.getNoMoney()))
				{
					unlocked = true;
					finish();
				}
				else
				{
					remainingAttempts--;
					// Example: the first miss leaves 2, and the message shows 2 tries left; the
					// third miss reaches 0 and logs out instead of showing a message.
					if (remainingAttempts == 0)
					{
						logoutAndRelogin();
					}
					else
					{
						loginToast.setText("手势密码不正确，请重新绘制(还可以再尝试" + remainingAttempts + "次)");
						loginToast.setTextColor(0xFFF24F53);
					}
				}
			}
		});

		forgetPasswordView = (TextView) findViewById(R.id.forget_password);
		forgetPasswordView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showForgetPasswordDialog();
			}
		});
		// Html.fromHtml with a u tag shows the label underlined, like a link.
		forgetPasswordView.setText(Html.fromHtml("<u>" + "忘记软件密码" + "</u>"));
		loginToast = (TextView) findViewById(R.id.login_toast);
	}
	
	@Override
	public void onCurrentUserChanged(boolean exit)
	{
	}
	
	private void showForgetPasswordDialog()
	{
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this,"忘记密码");
		
		builder.setMessage("请重新登录，登录之后，如果仍然需要手势密码，可在个人设置中重新设定");
		builder.setPositiveButton("重新登录", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					logoutAndRelogin();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).create().show();
			
	}
}
