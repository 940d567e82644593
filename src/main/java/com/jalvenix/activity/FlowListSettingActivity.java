/*
 * Shows a menu of seven application-flow rows and opens the settings screen for whichever row is
 * tapped. onCreate inflates the layout before calling initViews, since every findViewById lookup
 * there depends on it. Each row's click handler passes a fixed type string from "1" to "7" to
 * ActivityLauncher.openApplicationSettings, and the title-bar back control finishes the activity.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class FlowListSettingActivity extends GroupsBaseActivity {

	/**
	 * Title-bar back control; tapping it only finishes this activity.
	 */
	private LinearLayout titleBarLeftBtn;
	private TextView titleText;
	private RelativeLayout leaveRoot;//请假
	private RelativeLayout overtimeRoot;//加班
	private RelativeLayout outworkRoot;//外勤
	private RelativeLayout businessTripRoot;//出差
	private RelativeLayout reimbursementRoot;//报销
	private RelativeLayout procurementRoot;//采购
	private RelativeLayout customRoot;//自定义申请流程

	/**
	 * Binds the title bar and the seven rows. The string each row passes is the only thing that
	 * tells the opened settings screens apart, so changing one sends that row to a different flow.
	 */
	private void initViews(){
		titleBarLeftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlowListSettingActivity.this.finish();
			}
		});

		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("申请流程设置");

		leaveRoot = (RelativeLayout)findViewById(R.id.setting_leave_root);
		leaveRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leave requests use type "1".
				ActivityLauncher.openApplicationSettings(FlowListSettingActivity.this,"1");
			}
		});

		overtimeRoot = (RelativeLayout)findViewById(R.id.setting_overtime_root);
		overtimeRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openApplicationSettings(FlowListSettingActivity.this,"2");
			}
		});

		outworkRoot = (RelativeLayout)findViewById(R.id.setting_outwork_root);
		outworkRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outwork sends "4" while business trip below sends "3", so the codes follow
				// neither field order nor row order; keep each row with its own code when
				// rearranging the layout.
				ActivityLauncher.openApplicationSettings(FlowListSettingActivity.this,"4");
			}
		});

		businessTripRoot = (RelativeLayout)findViewById(R.id.setting_business_trip_root);
		businessTripRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Business trip uses "3", not the next number after outwork's "4".
				ActivityLauncher.openApplicationSettings(FlowListSettingActivity.this,"3");

			}
		});

		reimbursementRoot = (RelativeLayout)findViewById(R.id.setting_reimbursement_root);
		reimbursementRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openApplicationSettings(FlowListSettingActivity.this, "5");
			}
		});

		procurementRoot = (RelativeLayout)findViewById(R.id.setting_procurement_root);
		procurementRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openApplicationSettings(FlowListSettingActivity.this, "6");
			}
		});

		customRoot = (RelativeLayout)findViewById(R.id.setting_custom_root);
		customRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The custom-flow row uses the last code, "7".
				ActivityLauncher.openApplicationSettings(FlowListSettingActivity.this, "7");
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flowlist_setting);

		initViews();
	}

	/**
	 * Left empty because this screen holds no per-user data, so a user change needs no refresh.
	 */
	@Override
	public void onCurrentUserChanged(boolean isRefresh) {

	}
}
