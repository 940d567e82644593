/*
 * Settings menu for CRM. Each of three rows opens its own settings screen through
 * ActivityLauncher: sale source, sale step and customer status. The left title-bar button closes
 * the screen.
 */
package com.jalvenix.activity.crm;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class CrmSettingActivity extends GroupsBaseActivity {

	private LinearLayout backButton;
	private TextView titleText;
	private RelativeLayout sourceLayout;
	private RelativeLayout stepLayout;
	private RelativeLayout customerStatusLayout;
	
	public void initViews(){
		backButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();	
			}
		});
		
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("CRM功能设置");
		
		sourceLayout = (RelativeLayout)findViewById(R.id.crm_setting_source_root);
		sourceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityLauncher.openCrmSaleSourceSetting(CrmSettingActivity.this);
			}
		});
		
		stepLayout = (RelativeLayout)findViewById(R.id.crm_setting_step_root);
		stepLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityLauncher.openCrmSaleStepSetting(CrmSettingActivity.this);
			}
		});
		
		customerStatusLayout = (RelativeLayout)findViewById(R.id.crm_setting_customer_status_root);
		customerStatusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityLauncher.openCrmStatusSetting(CrmSettingActivity.this);
			}
		});
		
	}
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_setting);
		
		// initViews must come after setContentView, because its findViewById lookups search the
		// layout inflated there and would find nothing earlier.
		initViews();
	}

	@Override
	public void onCurrentUserChanged(boolean loged) {

	}

}
