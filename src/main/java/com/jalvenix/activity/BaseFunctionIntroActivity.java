/*
 * Shows the company's pay state and the organization's user count, with a button that opens the
 * payment screen. refreshPayState fills both labels from currentUser's company info and
 * GroupDataService. It runs when the current user changes and when a chat event of type system
 * arrives, but not from onCreate.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class BaseFunctionIntroActivity extends GroupsBaseActivity {
	
	private TextView baseUserCount;
	private TextView basePayState;
	
	private Button basePayButton;
	
	private void initViews(){
		LinearLayout backRoot = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		backRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseFunctionIntroActivity.this.finish();
			}
		});
		
		TextView titleBar = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleBar.setText("云帆办公专业版");
		
		baseUserCount = (TextView)findViewById(R.id.base_user_count);
		basePayState = (TextView)findViewById(R.id.base_pay_state);
		
		basePayButton = (Button)findViewById(R.id.base_pay_btn);
		basePayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openPayment(BaseFunctionIntroActivity.this, "");
			}
		});
	}

	private void refreshPayState(){
		// An empty paid time selects the first fixed text in dark grey. Otherwise
		// GroupsHelper.isProfessionalValid picks between the paid time in dark grey and a fixed
		// text in orange-red.
		if(currentUser.getCom_info().getPayed_time().equals("")){
			basePayState.setText("5人(含5人)以下免费");
			basePayState.setTextColor(0xFF333333);
		}else{
			if(GroupsHelper.isProfessionalValid()){
				basePayState.setText("有效期至: " + currentUser.getCom_info().getPayed_time());
				basePayState.setTextColor(0xFF333333);
			}else{
				basePayState.setText("已到期");
				basePayState.setTextColor(0xFFFB5130);
			}
		}
		
		baseUserCount.setText("当前组织用户数: " + GroupDataService.getInstance().getGroupUserCount());
	}
	
	@Override
	public void onCurrentUserChanged(boolean isCurrentUser){
		refreshPayState();
	}
	
	@Override
	public boolean shouldIgnoreEvent(Object object){
		// A system chat event refreshes the pay state as a side effect. Whether the event is
		// ignored is still left to the base class.
		if(object instanceof GroupChatContent){
			GroupChatContent groupChat = (GroupChatContent)object;
			
			if(groupChat != null && groupChat.getType().equals("system")){
				refreshPayState();
			}
		}
		
		return super.shouldIgnoreEvent(object);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_function_intro);
		
		initViews();
	}
}
