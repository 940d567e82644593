/*
 * Lazily created singleton that brings up the ECDevice SDK and logs a user in. connect stores the
 * context and turns off new-message notifications; on first use it initialises the SDK, which then
 * configures VoIP rings, audio and the incoming-call PendingIntent before login, and otherwise it
 * logs in directly. login registers connection and chat listeners, then submits force-login
 * params; the connection listener records userId on success and broadcasts LOGOUT_ACTION for one
 * error code. logout clears userId and uninitialises the SDK once the logout callback fires.
 */
package com.jalvenix.base;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvenix.activity.voiceConference.VideoCallInActivty;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECNotifyOptions;
import com.yuntongxun.ecsdk.ECVoIPSetupManager;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.util.List;

public class YunTongXunManager {
	
    private static YunTongXunManager instance;
    /**
     * Set by connect and used later by the connection listener to send the logout broadcast, so
     * connect must run before any connection state arrives.
     */
    private Context context;
    /**
     * Holds the id only after a successful connection and is reset to "" on logout.
     */
    private String userId = "";
    
	private YunTongXunManager() {
	}
	
	private void startLogin(final String userId)
	{
		login(userId);
	}
	
	public static YunTongXunManager getInstance()
    {
        if(instance == null)
        {
            instance = new YunTongXunManager();
        }
        return instance;
    }

	private void configureVoip(Context context)
	{
    	ECVoIPSetupManager voipSetupManager = ECDevice.getECVoIPSetupManager();
        if (voipSetupManager != null) {
            try {
                // Ring tone errors are swallowed so that the audio setting and the PendingIntent
                // below are still applied.
                voipSetupManager.setInComingRingUrl(true, "assets://phonering.mp3");
                voipSetupManager.setOutGoingRingUrl(true, "assets://phonering.mp3");
                voipSetupManager.setBusyRingTone(true, "assets://played.mp3");
            } catch (Exception e) {

            }

            voipSetupManager.setAudioConfigEnabled(ECVoIPSetupManager.AudioType.AUDIO_EC, true,
                    ECVoIPSetupManager.AudioMode.EC_Aec);
        }
        
		// The PendingIntent opens VideoCallInActivty; FLAG_UPDATE_CURRENT replaces the extras of
		// an existing one with request code 0, and FLAG_MUTABLE leaves it modifiable when sent.
		ECDevice.setPendingIntent(PendingIntent.getActivity(context,
              0, new Intent(context, VideoCallInActivty.class),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
	}
    
	
	private void configureNotify()
	{
		ECNotifyOptions options = new ECNotifyOptions();
		options.setNewMsgNotify(false);
		try {
			ECDevice.setNotifyOptions(options);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("YunTongXun", "SetNotifyOptionsError");
		}
	}
	
	private void login(final String userId)
	{
		ECInitParams params = ECInitParams.createParams();
		params.setUserid(userId);
		params.setAppKey("YOUR_APP_KEY");
		params.setToken("YOUR_APP_TOKEN");
		params.setAuthType(ECInitParams.LoginAuthType.NORMAL_AUTH);
		params.setMode(ECInitParams.LoginMode.FORCE_LOGIN);
		
        ECDevice.setOnDeviceConnectListener(new ECDevice.OnECDeviceConnectListener() {
			
			@Override
			public void onDisconnect(ECError arg0) {
				
			}
			
			@Override
			public void onConnectState(ECDevice.ECConnectState state,ECError error) {
				if (state == ECDevice.ECConnectState.CONNECT_FAILED)
				{
					 // Error code 175004 shows a toast and broadcasts LOGOUT_ACTION with extra msg
					 // "exit"; any other failure only shows a toast.
					 if(error.errorCode == 175004)
					 {
						 showToast("账号异地登陆");
						 Intent intent = new Intent();
						 intent.setAction(LOGOUT_ACTION);
						 intent.putExtra("msg", "exit");
						 context.sendBroadcast(intent);
					 }
					 else
					 {
						 showToast("云通信登录失败");
					 }
				}
				else if (state == ECDevice.ECConnectState.CONNECT_SUCCESS)
				{	
					// userId is stored only here, from the login argument captured by this
					// listener.
					YunTongXunManager.this.userId = userId;
					showToast("云通信登录成功");
				}
			}

			@Override
			public void onConnect() {
				
			}
		});
        ECDevice.setOnChatReceiveListener(new OnChatReceiveListener() {
            @Override
            public void onOfflineMessageCount(int count) {

            }

            @Override
            public int onGetOfflineMessage() {
                return 0;
            }

            @Override
            public void onReceiveOfflineMessage(List<ECMessage> msgs) {

            }

            @Override
            public void onReceiveOfflineMessageCompletion() {

            }

            @Override
            public void onServicePersonVersion(int version) {

            }

            @Override
            public void onReceiveDeskMessage(ECMessage msg) {

            }

            @Override
            public void onSoftVersion(String version, int clientType) {

            }

            @Override
            public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage msg) {

            }

            @Override
            public void onReceiveMessageNotify(ECMessageNotify notifyMsg) {

            }

            @Override
            public void OnReceivedMessage(ECMessage msg) {

            }

        });
		// Login is attempted only if params validate; otherwise nothing happens and no error is
		// reported.
		if(params.validate()){
			ECDevice.login(params);
		}
	}
	
	/**
	 * toastEnabled is private and not assigned anywhere else in the class, so showToast shows
	 * nothing.
	 */
	private static boolean toastEnabled = false;

    private void onSdkInitialized(String userId,Context context) {
    	
    	showToast("云通信SDK已经初始化");
		configureVoip(context);
		startLogin(userId);
    }
    
    public static final String LOGOUT_ACTION = "com.group.yuntongxun.logout.SENDBROADCAST";
    
    public static boolean callScreenOpen = false;
    
    private void showToast(String text)
    {
    	if (toastEnabled)
    	{
    		GroupsHelper.showToast(text, 10);
    	}
    }
    
	public void connect(final String userId,final Context context)
	{
		// A null or empty userId returns at once, leaving context and SDK state untouched.
		if(userId == null || userId.equals(""))
		{
			return;
		}
		this.context = context;
		configureNotify();
		// When the SDK is already initialised, configureVoip is skipped and only login runs.
		if(!ECDevice.isInitialized()){
	        ECDevice.initial(context, new ECDevice.InitListener() {
	            @Override
	            public void onInitialized() {
	            	onSdkInitialized(userId,context);
	            }

	            @Override
	            public void onError(Exception e) {
	            	showToast("云通信SDK初始化失败");
	            }
	        });
	        
	    }else{
	        startLogin(userId);
	    }
	}

	public void logout()
	{
		// The state reset happens only in onLogout, so userId stays set until the SDK reports the
		// logout.
		ECDevice.logout(ECDevice.NotifyMode.NOT_NOTIFY, new ECDevice.OnLogoutListener() {
            @Override
            public void onLogout() {

            	userId = "";
                ECDevice.unInitial();
                //登出成功的回调
                showToast("云通信SDK注销成功");
            }
        });
	}

}
