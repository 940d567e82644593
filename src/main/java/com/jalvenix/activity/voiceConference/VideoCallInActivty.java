package com.jalvenix.activity.voiceConference;

import android.os.Bundle;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.YunTongXunManager;
import com.valmedor.www.GroupsBaseActivity;
import com.yuntongxun.ecsdk.ECDevice;

/**
 * 
 * <h2>音视频呼入界面</h2>
 * <p><strong>功能：</strong>来电弹出界面</p>
 */
public class VideoCallInActivty extends GroupsBaseActivity{
	private String callId = null;
	private String nickname = "";
	private String confId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		callId = this.getIntent().getStringExtra("com.ccp.phone.callId");
		// Each entry has the form key=value. The prefix is removed wherever it occurs, and a later
		// matching entry overwrites an earlier one.
		String[] callInfo = (String[]) getIntent().getSerializableExtra("com.ccp.phone.remote");
		
		if(callInfo!=null){
			for (int i = 0; i < callInfo.length; i++) {
				if(callInfo[i]==null){
					continue;
				}
				if(callInfo[i].contains("nickname=")){
					nickname = callInfo[i].replace("nickname=", "");
				}
				if(callInfo[i].contains("confid=")){
					confId = callInfo[i].replace("confid=", "");
				}
			}
		}
		
		// callScreenOpen lets only one call screen open at a time; VideoActivity clears it in
		// onDestroy. When a conference id is present and the SDK is initialized, the multi-party
		// screen opens.
		if(!YunTongXunManager.callScreenOpen&&callId!=null){
			YunTongXunManager.callScreenOpen = true;
			if(confId!=null&&!confId.equals("")&&ECDevice.isInitialized())
				ActivityLauncher.openMultiVideoconference(this,callId,confId,true);
			else
				ActivityLauncher.openVoiceVideo(this, callId, nickname ,true);
		}
		
		// This screen has no UI of its own and always closes after dispatching.
		finish();
	}

	@Override
	public void onCurrentUserChanged(boolean success) {
		
	}
}
