/*
 * Hosts the edit or approve step of one custom flow record. The record and an action string come
 * from the intent, and the screen finishes if the record's app is no longer configured. The title
 * bar shows the title of the record's current block. ExcelApproveFragment receives the action as
 * an argument and the record through bindData. Every touch event and activity result is passed on
 * to that fragment.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.jalvenix.activity.fragment.ExcelApproveFragment;
import com.jalvenix.activity.fragment.TouchFragment;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.ExcelAppModuleContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class CustomFlowEditActivity extends GroupsBaseActivity {

	private TouchFragment contentFragment = null;
	
	private LinearLayout leftBtn = null;
	private TextView titleText = null;
	private String action;
	private ExcelAppModuleContent content = null;
	
	public VoiceMessageController helper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_custom_flow_edit);
		
		// The extra must be present, because getApp_id is called on it right away.
		content = (ExcelAppModuleContent)getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
		action = getIntent().getStringExtra("INTENT_EXCEL_ACTION");
		
		if(AppSettingsStore.findIflowAppById(content.getApp_id()) == null)
		{
			finish();
			return;
		}
		
		initTitleBar();
		
		helper = new VoiceMessageController(this);
		// Unlike the detail screen, the helper is bound to the saved state and the root view.
		helper.bindViews(savedInstanceState, findViewById(R.id.root));
		
		initFragment();
	}
	
	private void initTitleBar()
	{
		leftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		// Uses the title of the block at curr_pos. When no block matches, the fallback text is
		// shown instead.
		titleText.setText(content.findBlockById(content.getCurr_pos()) != null ? content.findBlockById(content.getCurr_pos()).getTitle() : "返回");
	}
	
	private void initFragment()
	{
		contentFragment = new ExcelApproveFragment();
		Bundle b = new Bundle();
		b.putString("INTENT_EXCEL_ACTION", action);
		// The action is placed in the arguments before the fragment is committed.
		contentFragment.setArguments(b);
		contentFragment.bindData(this, content, 0);
		
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.fragment_root, contentFragment);
		t.commit();
	}

	@Override
	public void onCurrentUserChanged(boolean isSwitch) {
		helper.loadCurrentUser();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// The fragment sees every touch first; normal dispatch then continues unchanged.
		contentFragment.handleTouch(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every result reaches the fragment, whatever the request code.
		contentFragment.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		helper.stopAll();
	}
}
