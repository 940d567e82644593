package com.jalvenix.activity.mail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

/**
 * Edits a signature or other text. With an edit type the trimmed text goes back to the caller in
 * the result intent; otherwise it is passed to the current account's signature.
 */
public class MailSettingSignatureActivity extends GroupsBaseActivity {

	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private TextView leftTitleText;
	private TextView rightTitleText;

	private EditText contentEdit;
	
	private String content="";
	private String editType;
	private String title4;
	
	private Account account;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_setting_signature);
		content = getIntent().getStringExtra("INTENT_EDIT_CONTENT");
		editType = getIntent().getStringExtra("INTENT_EDIT_TYPE_KEY");
		title4 = getIntent().getStringExtra("INTENT_WORK_PLAN_TITLE");
		account = Preferences.getPreferences(this).getDefaultAccount();
		initViews();
	}
	private void initViews(){
		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("签名");
		
		// An intent title replaces the default title only when it is non-empty.
		if(!TextUtils.isEmpty(title4)){
			leftTitleText.setText(title4);
		}
		rightTitleText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("确定");
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Finishing here sets no result, so a caller waiting for one sees the edit as
				// cancelled.
				finish();
			}
		});
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Leading and trailing whitespace is trimmed, so a blank entry is saved or
				// returned as an empty string.
				String signature = contentEdit.getText().toString().trim();
				// with an edit type the text goes back to the caller, otherwise it becomes the account signature
				if(!TextUtils.isEmpty( editType)){
					Intent intent = new Intent();
					intent.putExtra("INTENT_EDIT_CONTENT", signature);
					intent.putExtra("INTENT_PROJECT_TYPE", editType);
					setResult(Activity.RESULT_OK, intent);
				}else if(account != null){
					
					account.setSignature(signature);
					account.save(Preferences.getPreferences(MailSettingSignatureActivity.this));
				}
				finish();
			}
		});
				
		contentEdit = (EditText) findViewById(R.id.setup_mail_incoming_account_name);
		// With an edit type the editor height is set to 180 dp and the text starts from the
		// caller's content; otherwise it starts from the account's signature.
		if(editType != null )
		{
			LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) contentEdit.getLayoutParams();
			parms.height = GroupsHelper.dpToPx(180.0F);
			
			contentEdit.setText(content);
			contentEdit.setSelection(contentEdit.getText().toString().length());
		}
		else if(account != null ){
			contentEdit.setText(account.getSignature());
			contentEdit.setSelection(contentEdit.getText().toString().length());
		}
		
	}
	@Override
	public void onCurrentUserChanged(boolean userChanged) {
	}
	
	
}
