/*
 * Shows the CRM module status for the current company: a paid-through date or an expiry note, the
 * sales group bound to CRM with its user count, and buttons for payment and group setup.
 * refreshPayState chooses between a paid layout and a free-trial layout and rewires the pay button
 * to match. It runs when the base class reports a user change and when a system chat event
 * arrives. onCreate only binds views, so these callbacks fill in the status texts.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class CrmFunctionIntroActivity extends GroupsBaseActivity {

	private TextView groupNameText;
	private TextView userCountText;
	private Button groupSettingButton;
	private TextView payStateText;
	private Button payButton;
	private RelativeLayout groupLayout;
	
	/**
	 * Also sets a default pay-button click, which refreshPayState later replaces.
	 */
	private void initTitleBarAndViews() {
		LinearLayout titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("云帆CRM");
		
		groupNameText = (TextView) findViewById(R.id.crm_group_name);
		userCountText = (TextView) findViewById(R.id.crm_user_count);
		groupSettingButton = (Button) findViewById(R.id.crm_group_setting_btn);
		payStateText = (TextView) findViewById(R.id.crm_pay_state);
		payButton = (Button) findViewById(R.id.crm_pay_btn);
		payButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openPayment(CrmFunctionIntroActivity.this,"crm");
				
			}
		});
		
		groupLayout = (RelativeLayout) findViewById(R.id.crm_group_root);
	}

	private void refreshPayState()
	{
		// If CRM has ever been paid, this shows the expiry date or an expired note, plus the group
		// section. If not, it shows the trial text and an open button that goes straight to group
		// setup, and hides the group section.
		if (GroupsHelper.isCrmPaidValid()) {
			if (GroupsHelper.isCrmValid()) {
				payStateText.setText("有效期至: " + currentUser.getCom_info().getModule_crm().getPayed_time());
				// Opaque ARGB colours: dark grey text for a valid date, red-orange for expired.
				payStateText.setTextColor(0xFF333333);
			} else {
				payStateText.setText("已到期");
				payStateText.setTextColor(0xFFFB5130);
			}
			payButton.setText("续费");
			payButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openPayment(CrmFunctionIntroActivity.this,"crm");
					
				}
			});
			
			groupLayout.setVisibility(View.VISIBLE);
			
			// The group bound to the "crm" key. When there is none, the setup button opens the
			// group chooser with an empty group id.
			final GroupInfoContent.GroupInfo crmGroup = GroupDataService.getInstance().getSpecialGroup("crm");
			if (crmGroup != null) {
				groupNameText.setText("当前销售部门: " + crmGroup.getGroup_name());
				// The count comes from the group service for the same "crm" key.
				userCountText.setText("授权用户: " + GroupDataService.getInstance().getGroupUserCount("crm") + "人");
				groupSettingButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityLauncher.chooseOrganizationForGroup(CrmFunctionIntroActivity.this, 15, crmGroup.getGroup_id(), null);
					}
				});
			} else {
				groupNameText.setText("当前销售部门: 无 ");
				userCountText.setText("授权用户:0人");
				groupSettingButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityLauncher.chooseOrganizationForGroup(CrmFunctionIntroActivity.this, 15, "", null);
					}
				});
			}
		} else {
			payStateText.setText("免费试用14天");
			payStateText.setTextColor(0xFF333333);
			payButton.setText("开通");
			payButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.chooseOrganizationForGroup(CrmFunctionIntroActivity.this, 15, "", null);
				}
			});
			
			groupLayout.setVisibility(View.GONE);
		}
				
	}
	
	@Override
	public void onCurrentUserChanged(boolean isOnCreate) {		
		refreshPayState();
		
	}

	@Override
	public boolean shouldIgnoreEvent(Object event) {
		// Any chat event of type "system" triggers a refresh. The return value is still left to
		// the base class.
		if (event instanceof GroupChatContent) {
			GroupChatContent chat = (GroupChatContent)event;
			if (chat != null && chat.getType().equals("system")) {
				refreshPayState();
			}
		}
		return super.shouldIgnoreEvent(event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The views must be bound here before refreshPayState runs, because it writes to them.
		setContentView(R.layout.activity_crm_function_intro);
		initTitleBarAndViews();
	}
}
