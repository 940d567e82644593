/*
 * Activity for one one-to-one VoIP video call, handling both the incoming and the outgoing case.
 * onCreate stops early unless the SDK is initialized. Otherwise it binds the views and button
 * handlers, registers the call-event listener and the logout receiver, and attaches the video
 * surfaces to the SDK. It then either shows the answer and reject controls for the call id it was
 * given, or places a video call and keeps the id that makeCall returns. Call events whose id
 * matches callId switch the screen to the connected layout or close it. isCallAnswered decides
 * whether ending the call releases it or rejects it. onDestroy undoes the registrations and clears
 * the shared flag YunTongXunManager.callScreenOpen.
 */
package com.jalvenix.activity.voiceConference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.YunTongXunManager;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECUserState;
import com.yuntongxun.ecsdk.ECVoIPCallManager;
import com.yuntongxun.ecsdk.ECVoIPCallManager.CallType;
import com.yuntongxun.ecsdk.ECVoIPCallManager.VoIPCall;
import com.yuntongxun.ecsdk.ECVoIPSetupManager;
import com.yuntongxun.ecsdk.VideoRatio;
import com.yuntongxun.ecsdk.VoIPCallUserInfo;
import com.yuntongxun.ecsdk.voip.video.ECCaptureView;

/**
 * 
 * <h2>音视频通话界面</h2>
 * <p><strong>功能：</strong>完成音视频通话操作</p>
 */
public class VideoActivity extends GroupsBaseActivity {
    /**
     * Full-screen view for the remote stream at first. swapVideoViews can trade its place with
     * localVideoView.
     */
    private SurfaceView remoteVideoView;
    private ECCaptureView localVideoView;
	private String callId;
	private boolean isIncomingCall;
	private String remoteUserId;
	private String remoteNickname;
	private ECVoIPSetupManager voipSetupManager;
	
	private Chronometer callTimer;
	private RelativeLayout hangupLayout;
	private LinearLayout incomingCallLayout;
	private RelativeLayout acceptButton;
	private RelativeLayout stopButton;
	private TextView callTipsText;
	private TextView noticeText;
	private CircleAvatar avatarView;
	private LinearLayout avatarLayout;
	private View bottomPaddingView;
	private ImageView cameraSwitchButton;
	private FrameLayout videoLayout;
	private String callRecordId;
	
	/**
	 * Set when the call connects. The hang-up, logout and offline paths read it to choose between
	 * releaseCall and rejectCall.
	 */
	private boolean isCallAnswered = false;
	
	/**
	 * Shows the peer's nickname and avatar from GroupDataService. A peer not found there gets a
	 * placeholder label and no avatar.
	 */
	private void loadRemoteUserInfo(){
		if(remoteUserId == null)
			return; 
		
		avatarView.setBorder(-1, 4);
		
		GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(remoteUserId);
		if(user!=null){
			remoteNickname = user.getNickname();
			callTipsText.setText(remoteNickname);
			
			ImageLoader.getInstance().displayDisk(user.getAvatar(), avatarView, DefaultBitmaps.getAvatarNull(), imageCache);
		}else
			callTipsText.setText("未知用户");
		
	}
	
	/**
	 * Reached from both the ANSWERED event and the accept button. It hides the avatar and incoming
	 * controls, shows the video and camera switch, and resets the chronometer base to the current
	 * time so the timer starts at zero.
	 */
	private void showConnectedState(){
		ECDevice.getECVoIPSetupManager().enableLoudSpeaker(true);
		isCallAnswered = true;
		incomingCallLayout.setVisibility(View.GONE);
		hangupLayout.setVisibility(View.VISIBLE);
		avatarLayout.setVisibility(View.GONE);
		bottomPaddingView.setVisibility(View.GONE);
		videoLayout.setVisibility(View.VISIBLE);
		cameraSwitchButton.setVisibility(View.VISIBLE);
		callTimer.setBase(SystemClock.elapsedRealtime());
		callTimer.setVisibility(View.VISIBLE);
		callTimer.start();
	}
	
	/**
	 * Binds the remote and local surfaces to the SDK so it can render into them. If the setup
	 * manager is missing, a toast is shown and the activity finishes.
	 */
	@SuppressWarnings("deprecation")
	private void setupVideoViews(){
		// 保持屏幕长亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// 设置视频显示控件
		voipSetupManager = ECDevice.getECVoIPSetupManager();
		if(voipSetupManager == null){
			GroupsHelper.showToast("网络视频出错",10);
			finish();
			return;
		}
		
		voipSetupManager.setVideoView(remoteVideoView, localVideoView);
	}
	
	/**
	 * The listener reads the callId field each time an event arrives. It therefore works even
	 * though onCreate assigns callId after registering it.
	 */
	private void registerCallListener(){
		// 获取VoIP接口并设置来电监听， 用来接收VoIP呼叫事件
		ECVoIPCallManager voipCallManager = ECDevice.getECVoIPCallManager();
		if (voipCallManager != null) {
			// 实现VoIP呼叫事件通知回调接口
			voipCallManager.setOnVoIPCallListener(new com.yuntongxun.ecsdk.ECVoIPCallManager.OnVoIPListener() {

				@Override
				public void onCallEvents(VoIPCall call) {
					if (call == null) {
						return;
					}

					// 呼叫失败的原因值
					int reason = call.reason;
					String callid = call.callId;
					// Events for any other call, or arriving before callId is set, are ignored, so
					// a second call cannot close this screen.
					if (callid == null || !callid.equals(callId)) {
						return;
					}

					if (call.callState == null) {
						return;
					}

					// PROCEEDING and ALERTING leave the screen unchanged. ANSWERED shows the video
					// layout. FAILED shows the reason and then closes. RELEASED and every other
					// state close the screen.
					switch (call.callState) {
					case ECCALL_PROCEEDING:
						break;
					case ECCALL_ALERTING:
						// 对方正在响铃
						break;
						
					case ECCALL_ANSWERED:
						// 电话已接通，开始计时
						showConnectedState();
						break;

					case ECCALL_FAILED:
						showCallError(reason);
						finish();
						break;

					case ECCALL_RELEASED:
						finish();
						break;
					default:
						finish();
						break;
					}
					
				}

				@Override
				public void onVideoRatioChanged(VideoRatio videoratio) {
					// Resizes the remote surface buffer to the frame size the SDK reports,
					// replacing the initial 240 by 320 set in initViews.
					if (remoteVideoView != null && videoratio != null) {
						remoteVideoView.getHolder().setFixedSize(videoratio.getWidth(), videoratio.getHeight());
					}
				}

				@Override
				public void onSwitchCallMediaTypeRequest(String callId, CallType currentType) {
				}

				@Override
				public void onSwitchCallMediaTypeResponse(String callId, CallType callType) {
				}

				@Override
				public void onDtmfReceived(String callId, char dtmf) {
				}
			});

		}
	}
	
	/**
	 * Maps SDK failure reasons to toasts. 175603 shares the busy message with 175486, and it is
	 * also the reason this screen passes to rejectCall. Any code not listed gets the generic
	 * failure text.
	 */
	private void showCallError(int err) {
		if (err == 175486 || err == 175603) {
			GroupsHelper.showToast("您拨叫的用户正忙，请稍后再拨",10);
		} else if (err == 175001) {
			GroupsHelper.showToast("网络不给力",10);
		}else if (err == 175404) {
			GroupsHelper.showToast("对方不在线",10);
		}else if (err == 175408) {
			GroupsHelper.showToast("呼叫超时",10);
		} else if(err == 171506){
			GroupsHelper.showToast("该帐号已在其他设备登录",10);
		}else {
			GroupsHelper.showToast("呼叫失败",10);
		}
	}

	/**
	 * Clicking the full-screen view (gravity CENTER) does nothing. Clicking the inset makes it
	 * full-screen and shrinks the other view to a 100 by 140 dp inset at the bottom-left, with 6
	 * dp margins and 2 dp padding.
	 */
	private void swapVideoViews(View view) {
		if (((FrameLayout.LayoutParams) view.getLayoutParams()).gravity == Gravity.CENTER) {
			return;
		}
		SurfaceView smallView = view == remoteVideoView ? localVideoView : remoteVideoView;
		SurfaceView bigView = view == remoteVideoView ? remoteVideoView : localVideoView;

		FrameLayout.LayoutParams smallParams = (android.widget.FrameLayout.LayoutParams) smallView
				.getLayoutParams();
		FrameLayout.LayoutParams bigParams = (android.widget.FrameLayout.LayoutParams) bigView.getLayoutParams();

		// set big view properties
		bigParams.gravity = Gravity.CENTER;
		bigParams.leftMargin = 0;
		bigParams.bottomMargin = 0;
		bigParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		bigParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
		bigView.setPadding(0, 0, 0, 0);
		
		// set small view properties
		smallParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		smallParams.leftMargin = GroupsHelper.dpToPx(6);
		smallParams.bottomMargin = GroupsHelper.dpToPx(6);
		smallParams.width = GroupsHelper.dpToPx(100);
		smallParams.height = GroupsHelper.dpToPx(140);
		int padding = GroupsHelper.dpToPx(2);
		smallView.setPadding(padding, padding, padding, padding);

		// set layout for both views
		smallView.setLayoutParams(smallParams);
		bigView.setLayoutParams(bigParams);
		smallView.bringToFront();
		// Raising the new inset in both view order and surface Z order keeps it drawn over the
		// full-screen surface.
		smallView.setZOrderMediaOverlay(true);

	}
	
	/**
	 * Must run before registerCallListener and setupVideoViews, because both use the views found
	 * here. It also registers logoutReceiver, which onDestroy unregisters.
	 */
	private void initViews(){
		videoLayout = (FrameLayout)findViewById(R.id.Video_layout);
		noticeText = (TextView)findViewById(R.id.notice_tips);
		callTipsText = (TextView)findViewById(R.id.video_call_tips);
		avatarView = (CircleAvatar)findViewById(R.id.video_avatar);
		avatarLayout = (LinearLayout)findViewById(R.id.avater_layout);
		callTimer = (Chronometer)findViewById(R.id.chronometer);
		bottomPaddingView = findViewById(R.id.padding_bottom_view);
		cameraSwitchButton = (ImageView)findViewById(R.id.camera_switch);
		cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button is disabled while switchCamera runs, and it stays disabled only for
				// the duration of that call.
				cameraSwitchButton.setEnabled(false);
				if(localVideoView!=null)
					localVideoView.switchCamera();
				cameraSwitchButton.setEnabled(true);
			}
		});
		
		remoteVideoView = (SurfaceView)findViewById(R.id.video_view);
		remoteVideoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		remoteVideoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				swapVideoViews(v);
			}
		});
		
		localVideoView = (ECCaptureView)findViewById(R.id.localvideo_view);
		localVideoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		localVideoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				swapVideoViews(v);
			}
		});
		
		localVideoView.setZOrderMediaOverlay(true);
		// Initial buffer size for the remote surface, until onVideoRatioChanged reports the real
		// one.
		remoteVideoView.getHolder().setFixedSize(240, 320);
		
		hangupLayout = (RelativeLayout)findViewById(R.id.video_botton_cancle);
		// Stops the timer, then releases an answered call or rejects one still ringing, and closes
		// the screen. With no call id it only stops the timer.
		hangupLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callTimer.stop();
				if(callId!=null)
				{
					if(isCallAnswered)
					{	
						ECDevice.getECVoIPCallManager().releaseCall(callId);
						finish();
					}else{
						ECDevice.getECVoIPCallManager().rejectCall(callId, 175603);
						finish();
					}
				}			
			}
		});
		
		incomingCallLayout = (LinearLayout)findViewById(R.id.video_call_in_ly);
		acceptButton = (RelativeLayout)findViewById(R.id.video_botton_begin);
		// Accepts the call in the SDK after switching to the connected layout. Without a call id
		// it shows a failure toast instead.
		acceptButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 接受通话
				if(callId!=null)
				{	
					showConnectedState();
					ECDevice.getECVoIPCallManager().acceptCall(callId);
					isCallAnswered = true;
					incomingCallLayout.setVisibility(View.GONE);
					hangupLayout.setVisibility(View.VISIBLE);
				}else{
					GroupsHelper.showToast("接听失败",10);
				}
			}
		});
		
		// Reject control shown only while an incoming call rings. It rejects with the same reason
		// as the hang-up button and closes the screen.
		stopButton = (RelativeLayout)findViewById(R.id.video_stop);
		stopButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 终止通话
				callTimer.stop();
				if(callId!=null){
					ECDevice.getECVoIPCallManager().rejectCall(callId, 175603);
					finish();
				}
			}
		});
		
		// The logout broadcast lets another part of the app end this call when the account is
		// signed in elsewhere.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.group.yuntongxun.logout.SENDBROADCAST");
		registerReceiver(logoutReceiver, filter);
		
		// 打开免提播放
		ECDevice.getECVoIPSetupManager().enableLoudSpeaker(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ec_video_call);
		GroupsHelper.setTranslucentStatus(this);
		
		// Leaving here skips initViews, so neither the receiver nor voipSetupManager is set.
		// onDestroy checks voipSetupManager for exactly this case.
		if(!ECDevice.isInitialized() || ECDevice.getECVoIPSetupManager() == null){
			finish();
			return;
		}
		
		initViews();
		registerCallListener();
		
		// A missing extra defaults to true, so the screen opens in incoming mode unless the caller
		// says otherwise.
		isIncomingCall = getIntent().getBooleanExtra(GlobalDefine.isComingCallKey, true);
		
		setupVideoViews(); 
		voipSetupManager = ECDevice.getECVoIPSetupManager();
		
		if(isIncomingCall){
			incomingCallLayout.setVisibility(View.VISIBLE);
			hangupLayout.setVisibility(View.GONE);
			callId = getIntent().getStringExtra("INTENT_CALL_ID_KEY");
			remoteUserId = getIntent().getStringExtra("INTENT_USER_ID_KEY");
			noticeText.setText("邀请您进行视频通话");
		}else{
			remoteUserId = getIntent().getStringExtra("INTENT_USER_ID_KEY");
			noticeText.setText("正在等待对方接听……");
			incomingCallLayout.setVisibility(View.GONE);
			hangupLayout.setVisibility(View.VISIBLE);
			// For outgoing calls the current user's id is sent as both the nickname and the phone
			// number, so the callee sees that id.
			UserProfile current = SessionManager.getCurrentUser();
			if(current!=null){
				VoIPCallUserInfo userInfo = new VoIPCallUserInfo();
				userInfo.setNickName(current.getId());
				userInfo.setPhoneNumber(current.getId());
				
				voipSetupManager.setVoIPCallUserInfo(userInfo);
			}
			// 呼出（用户自己拨打）
			callId = ECDevice.getECVoIPCallManager().makeCall(CallType.VIDEO, remoteUserId);
			// makeCall returns null when the call cannot be placed. The screen then shows a toast
			// and closes.
			if(callId==null){
				GroupsHelper.showToast("呼叫失败",10);
				finish();
			}
		}
		
		loadRemoteUserInfo();
		// Asks the SDK whether the peer is online, but acts only when the query returns 200. An
		// offline peer, or a null state, ends the call through the same hang-up or reject handler
		// a user would press.
		ECDevice.getUserState(remoteUserId, new ECDevice.OnGetUserStateListener() {
			
			@Override
			public void onGetUserState(ECError error, ECUserState state) {
				if(error.errorCode==200){
					if(state==null||(!state.isOnline())){
						GroupsHelper.showToast("用户不在线",10);
						if(isCallAnswered)
							hangupLayout.performClick();
						else{
							stopButton.performClick();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Clearing callScreenOpen lets VideoCallInActivty open the next incoming call; while it stays
	 * true, new call intents are dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// voipSetupManager is only set once initViews has registered the receiver.
		if(voipSetupManager != null){
			voipSetupManager.enableLoudSpeaker(false);
			unregisterReceiver(logoutReceiver);
		}
		ECVoIPCallManager voipCallManager = ECDevice.getECVoIPCallManager();
		if(voipCallManager != null)
			voipCallManager.setOnVoIPCallListener(null);
		YunTongXunManager.callScreenOpen = false;
	}
	
	@Override
	protected void onPause() {
		// Pairs with acquireLocks in onResume, so the locks are held only while the screen is in
		// the foreground.
		super.onPause();
		releaseLocks();
	}
	
	@Override
	protected void onResume() {
		// The capture view is resumed as well, so the local camera preview restarts when the
		// screen returns to the foreground.
		super.onResume();
		acquireLocks();
		if(localVideoView!=null)
			localVideoView.onResume();
	}
	
	@Override
	public void onCurrentUserChanged(boolean success) {
		
	}
	
	/**
	 * Registered in initViews and unregistered in onDestroy. Only an "exit" message reacts: it
	 * shows a toast and ends the call through the hang-up button once answered, or the reject
	 * button before that.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.group.yuntongxun.logout.SENDBROADCAST")){
				String msg = intent.getStringExtra("msg");
				if(msg!=null&&msg.equals("exit")){
					GroupsHelper.showToast("该帐号已在其他设备登录",10);
					if(isCallAnswered)
						hangupLayout.performClick();
					else
						stopButton.performClick();
				}
			}
		}
	};
}
