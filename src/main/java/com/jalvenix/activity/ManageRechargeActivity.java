/*
 * Shows the administrator's paid-service status and sends taps to the intro, payment or recharge
 * screens. onCreate inflates the layout and binds the views, with the activity as their click
 * listener. It then calls refreshPaymentStatus once to fill the status texts from the current
 * user's company info. Taps on the three layouts and the back button go through onClick's switch
 * on the view id. The CRM status text gets its own listener, chosen by whether CRM is paid.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class ManageRechargeActivity extends GroupsBaseActivity implements
		View.OnClickListener {
	/** 顶部左侧返回键 */
	private LinearLayout titleLeftButton;
	/** 顶部标题文字内容 */
	private TextView titleText;
	
	//专业版到期时间/价格
	private TextView professionalClosingDateView;
	//CRM到期时间/价格
	private TextView crmClosingDateView;
	//网议服务到期时间/价格
	private TextView callMeetingDateView;
	
	//专业版布局，用于打开专业版支付
	private RelativeLayout professionalLayout;
	//CRM服务布局，用于打开CRM支付
	private RelativeLayout crmLayout;
	//网议服务布局，用于打开网议充值
	private RelativeLayout callMeetingLayout;
	
	
	/**
	 * Registers this activity as the click listener for the back button and the three service
	 * layouts, which onClick tells apart by id.
	 */
	private void initViews() {
		titleLeftButton = (LinearLayout) findViewById(R.id.bill_titlebar_left_btn);
		titleLeftButton.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.bill_titlebar_middle_text);
		titleText.setText("企业管理员");
		
		professionalClosingDateView = (TextView) findViewById(R.id.professional_closing_date);
		crmClosingDateView = (TextView) findViewById(R.id.crm_closing_date);
		callMeetingDateView = (TextView) findViewById(R.id.call_meeting_date);
		
		professionalLayout = (RelativeLayout) findViewById(R.id.manage_recharge_professional_layout);
		professionalLayout.setOnClickListener(this);
		crmLayout = (RelativeLayout) findViewById(R.id.manage_recharge_crm_layout);
		crmLayout.setOnClickListener(this);
		callMeetingLayout = (RelativeLayout) findViewById(R.id.manage_call_meeting_layout);
		callMeetingLayout.setOnClickListener(this);
	}
	
	

	/**
	 * An empty professional payed_time means the company is on the free tier; otherwise
	 * isProfessionalValid decides between showing the expiry date and "已到期" in a different color.
	 */
	private void refreshPaymentStatus()
	{
		if (currentUser.getCom_info().getPayed_time().equals(""))
		{
			professionalClosingDateView.setText("5人(含5人)以下免费");
			professionalClosingDateView.setTextColor(0xffb7b7b7);
		}
		else
		{
			if (GroupsHelper.isProfessionalValid())
			{
				professionalClosingDateView.setText("有效期至" + currentUser.getCom_info().getPayed_time());
				professionalClosingDateView.setTextColor(0xffb7b7b7);
			}
			else 
			{
				professionalClosingDateView.setText("已到期");
				professionalClosingDateView.setTextColor(0xfffb5130);
			}
		}
		// When CRM is paid, the text shows the date or "已到期", followed by a renew suffix, and
		// tapping it opens payment for "crm"; otherwise tapping it goes to organization selection.
		if (GroupsHelper.isCrmPaidValid())
		{
			if (GroupsHelper.isCrmValid())
			{
				crmClosingDateView.setText("有效期至" + currentUser.getCom_info().getModule_crm().getPayed_time());
				crmClosingDateView.setTextColor(0xffb7b7b7);
			}
			else 
			{
				crmClosingDateView.setText("已到期");
				crmClosingDateView.setTextColor(0xfffb5130);
			}
			// Appended after either branch, so a valid plan reads "有效期至<date> 续费" and an expired
			// one "已到期 续费".
			crmClosingDateView.append(" 续费");
			crmClosingDateView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ActivityLauncher.openPayment(ManageRechargeActivity.this, "crm");
				}
			});
		}
		else
		{
			crmClosingDateView.setText("免费试用14天");
			crmClosingDateView.setTextColor(0xff333333);
			
			crmClosingDateView.setText("开通");
			crmClosingDateView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ActivityLauncher.chooseOrganizationForGroup(ManageRechargeActivity.this, 15, "", null);
				}
			});
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Only the call-meeting case builds an Intent; the other targets are started through
		// ActivityLauncher.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.manage_recharge_professional_layout:
			ActivityLauncher.openBaseFunctionIntro(this);
			break;
		case R.id.manage_recharge_crm_layout:
			ActivityLauncher.openCrmFunctionIntro(this);
			break;
		case R.id.manage_call_meeting_layout:
			intent = new Intent(this, CallMeetingRechargeActivity.class);
			startActivity(intent);
			break;
		case R.id.bill_titlebar_left_btn:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manager_recharge);

		initViews();
		// Runs after initViews because it writes into the views bound there, and only here, so the
		// texts reflect the company info available when the screen is created.
		refreshPaymentStatus();
	}


	@Override
	public void onCurrentUserChanged(boolean isCompanyChanged)
	{
	}

}
