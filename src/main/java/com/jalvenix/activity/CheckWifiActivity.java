/*
 * Shows a screen with a back button and the wifi name passed in by the starting intent. onCreate
 * must read the extra before initViews runs, because initViews copies the stored name into the
 * text view only once.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class CheckWifiActivity extends GroupsBaseActivity {
	
	private LinearLayout leftButton = null;
	private TextView leftTitleText = null;
	private TextView wifiNameView = null;
	private String wifiName = null;
	
	public void initViews() {
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("返回");
		
		wifiNameView = (TextView)findViewById(R.id.check_wifi_name);
		// A missing extra leaves wifiName null, so an empty string is shown in place of the text
		// "null".
		wifiNameView.setText(wifiName == null ? "" : wifiName);
	}
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_wifi);
		
		Intent intent = getIntent();
		// This read has to come before initViews() below; afterwards the view would already show
		// an empty name.
		wifiName = intent.getStringExtra("INTENT_WIFI_NAME_KEY");
		
		initViews();
	}

	@Override
	public void onCurrentUserChanged(boolean bLogin) {
	}
}
