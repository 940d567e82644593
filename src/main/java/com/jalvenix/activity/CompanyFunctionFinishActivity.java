package com.jalvenix.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

/**
 * Last step of the create-company wizard: CompanyFunctionOptionActivity has saved the company and
 * InitActivity opens this screen. The user invites members first or goes straight to the home tabs.
 */
public class CompanyFunctionFinishActivity extends GroupsBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_function_finish);

		TextView nameText = (TextView) findViewById(R.id.company_name);
		if (currentUser != null && currentUser.getCom_info() != null) {
			nameText.setText(currentUser.getCom_info().getCompany_name());
		}

		((Button) findViewById(R.id.company_invite_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The member screen opens the home tabs itself when it closes.
				ActivityLauncher.openAddContactOrMemberOrganization(CompanyFunctionFinishActivity.this, true, false);
				finish();
			}
		});
		((Button) findViewById(R.id.company_enter_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterCompany();
			}
		});
	}

	private void enterCompany() {
		ActivityLauncher.openSmartCoverTabTop(this);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The company exists now, so Back also goes on to it rather than back into the wizard.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			enterCompany();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCurrentUserChanged(boolean changed) {
	}
}
