/*
 * Shows the default account's address and signature and links to the account and signature
 * editors. The account is read once in onCreate, and onCurrentUserChanged copies its fields into
 * the views and underlines the company name inside the signature. Results from the editors are
 * passed upward: both RESULT_OK and the reset code 61 go to this screen's caller before it closes.
 */
package com.jalvenix.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.jalvenix.base.ActivityLauncher;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class MailSettingActivity extends GroupsBaseActivity {
	/**
	 * Text searched for in the signature; the signature written when an account is created ends
	 * with it.
	 */
	private static final String companyName = "星云协同";
	private TextView titleLeftText;
	private LinearLayout titleLeftButton;
	
	private RelativeLayout accountButton;
	private RelativeLayout signatureButton;
	
	private TextView accountText;
	private TextView signatureText;
	
	/**
	 * Read once in onCreate and never refreshed in this class, so a later edit or reset does not
	 * show here until the screen is created again.
	 */
	private Account account;
	
	private void initViews(){
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("设置");
		
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		accountButton = (RelativeLayout) findViewById(R.id.mail_setting_account_btn);
		accountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The false asks for edit mode, where the form loads the stored account instead of
				// using the empty strings.
				ActivityLauncher.openMailAdvancedSetup(MailSettingActivity.this, "", "", "", false);
			}
		});
		
		signatureButton = (RelativeLayout) findViewById(R.id.mail_setting_signature_btn);
		signatureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openMailSignatureSettings(MailSettingActivity.this);
			}
		});
		
		accountText = (TextView) findViewById(R.id.mail_setting_account_text);
		signatureText = (TextView) findViewById(R.id.mail_setting_signature_text);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_setting);
		
		account = Preferences.getPreferences(this).getDefaultAccount();
		
		initViews();
	}
	
	@Override
	public void onCurrentUserChanged(boolean isLogin) {
		// A null account leaves the layout's own texts in place, but the highlighting below still
		// runs on whatever text the view holds.
		if(account!=null){
			signatureText.setText(account.getSignature());
			accountText.setText(account.getEmail());
		}
		
		// Only the first match is styled. For example, the signature "ab 发送自星云协同" has the name
		// starting at index 6, so both spans cover indexes 6 to 10.
		int spanStart = signatureText.getText().toString().indexOf(companyName);
		if(spanStart != -1){
			String str = signatureText.getText().toString();
			int spanEnd = spanStart + companyName.length();
			SpannableStringBuilder spStrBuilder = new SpannableStringBuilder(str);
			spStrBuilder.setSpan(new UnderlineSpan(), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The colour is an opaque ARGB value applied to the same range as the underline.
			spStrBuilder.setSpan(new ForegroundColorSpan(0xff3fa9f5), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			signatureText.setText(spStrBuilder);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both outcomes close this screen and pass the same code upward, so the screen below
		// learns about a finished setup or a reset (61).
		if(resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
		else if(resultCode == 61){//重置账号了
			setResult(61);
			finish();
		}
	}
	
}
