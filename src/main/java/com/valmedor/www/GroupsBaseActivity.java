/*
 * Base class for the app's screens. Every subclass shares static state: the logged-in user, the
 * activity currently on top, and a network-ready flag that lifecycle callbacks keep current.
 * onCreate and onResume record the top activity, may redirect to the lock screen, and flip the
 * shared flag through onNetworkChanged. onPause schedules onNetworkRestored 500 ms later unless
 * another screen resumes first. Screens bound to a group call setGroupId to snapshot membership,
 * and checkGroupMembership closes them on resume when that membership changes. Shared helpers
 * cover progress dialogs, a file action menu, wake and keyguard locks, and slide animations on
 * start and finish.
 */
package com.valmedor.www;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.jalvenix.activity.ChatActivity;
import com.jalvenix.activity.LockAppActivity;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CalendarSync;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.FileOpener;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.YunTongXunManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.FileDetailContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.AnnouncementDetailDialog;
import com.jalvenix.custom.ForwardFileDialog;
import com.jalvenix.custom.PresentationDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.SingleStringNetTask3;
import com.jalvenix.task.TaskListener;
import com.jalvenix.tcp.TcpClient;
import com.solmevia.utility.AnalyticsEvents;

import java.util.ArrayList;

/**
 * 所有activity的基类
 */
public abstract class GroupsBaseActivity extends FragmentActivity {
	/**
	 * Shared by all screens and reloaded from UserSession in onCreate, onNewIntent, onResume and
	 * refreshCurrentUser.
	 */
	public static UserProfile currentUser = null;
    /**
     * Set to the activity being created or resumed; callbacks elsewhere send events to it through
     * handleEvent.
     */
    public static GroupsBaseActivity topActivity = null;
    public static GroupsBaseActivity lastActivity = null;
    /**
     * Cleared by onNetworkChanged and set again by onNetworkRestored; each of those methods acts
     * only on the opposite value, so repeated calls do nothing.
     */
    public static boolean networkReady = true;
    /**
     * Created by the first activity to reach onCreate and reused after that; its anonymous handler
     * runs onNetworkRestored on that instance.
     */
    private static Handler messageHandler = null;
    /**
     * Both locks are filled by acquireLocks and stay null until it runs; releaseLocks gives them
     * back.
     */
    PowerManager.WakeLock wakeLock;// 电源锁
    KeyguardManager.KeyguardLock keyguardLock;// 键盘锁

    protected boolean alarmLaunch = false;

    public ImageCache imageCache = new ImageCache();
	/**
	 * Null or empty means the screen is not bound to a group, which makes checkGroupMembership do
	 * nothing.
	 */
	private String groupId = "";
	/**
	 * Membership snapshot taken by setGroupId for non-temporary groups. It starts true, so when no
	 * snapshot is taken, a user who is not a member has the screen closed on the next check.
	 */
	private boolean inGroup = true;

    private boolean paused = false;
    /**
     * -1 means no pending request; clearPendingRequest restores it.
     */
    private int pendingRequest = -1;

	protected int depth = 0;
	
	public ShenpiCustomItemContent customApprovalItem = null;
	/**
	 * Compared with the stored theme on each resume; setTitleText keeps it in sync.
	 */
	private String title = "星空";
	
	public ProgressDialog progressDialog = null;
    
	/**
	 * Called on every resume and by refreshCurrentUser; the argument is true only when the stored
	 * user is a different object from the cached one.
	 */
	public abstract void onCurrentUserChanged(boolean changed);

    /**
     * Hook for subclasses; the base class does nothing with the new title.
     */
    public void onTitleChanged(String title) {
    }

    /**
     * 设置标题
     */
    private void setTitleText(String title) {
    	this.title = title;
        onTitleChanged(title);
    }

    /**
     * Runs from the delayed message posted in onPause when no screen resumes within 500 ms. It
     * acts only when the flag is cleared: it sets the flag, hides the presentation overlay and, if
     * calendar sync is enabled, syncs everything.
     */
    private void onNetworkRestored() {
        if (!networkReady) {
            networkReady = true;
            PresentationDialog.hide();

            if (CalendarSync.getInstance().isSyncEnabled()) {
                CalendarSync.getInstance().syncAll(this);
            }
        }
    }


    /**
     * Ignores its argument and acts only while the flag is set. It clears the flag, turns off
     * GroupApi and the test server, shows the presentation overlay, and reconnects messaging for
     * the current user. It also re-enters the chat of a top chat screen that has a fragment, and
     * restarts data sync when the socket state is one of the two failure strings. Example: the
     * first resume after launch clears the flag and does this work, while a second screen resuming
     * later finds it cleared and skips it.
     */
    private void onNetworkChanged(boolean ready) {
        if (networkReady) {
            networkReady = false;
            GroupApi.enabled = false;
            TcpClient.useTestServer = false;
            PresentationDialog.show(false);
            
            if (currentUser != null) {
				YunTongXunManager.getInstance().connect(currentUser.getId(), IKanApplication.appContext);
			}
            
            // Empty branch when the top screen is not a chat screen or has no current fragment.
            if (!(topActivity instanceof ChatActivity) 
            		|| ((ChatActivity)topActivity).getCurrentFragment() == null) {
            }
            else {
                ((ChatActivity)topActivity).getCurrentFragment().onEnterChat();
            }
            
            String connetStatus = GroupDataService.connectState;
            if (connetStatus.equals("SOCKET_CONNECT_FIAL") || connetStatus.equals("SOCKET_CONNECT_NONE_FAIL")) {
                Log.i("NetWorkReceiver","net is change and retry connect");
                GroupDataService.getInstance().startSync(false);
            }
        }
    }

	/**
	 * Cancels and forgets the shared dialog so the next show call builds a new one; errors are
	 * printed and swallowed.
	 */
	public void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
	
	/**
	 * 如果当前已经退出该群组，关闭当前Activity
	 */
	protected void checkGroupMembership() {
		// A null or empty group id, or no logged-in user, skips the check entirely.
		if (groupId != null && !groupId.equals("") && currentUser != null) {
			if (groupId.startsWith("p2p_")) {
				// Peer chats store the other user's id after the prefix, e.g. "p2p_42" gives "42";
				// the screen closes once that user is no longer known.
				String userId = groupId.replace("p2p_", "");
				
				if (GroupDataService.getInstance().getUserById(userId) == null) {
					finish();
				}
				
				return;
			}
	    	
	    	// A group that can no longer be found closes the screen.
	    	GroupInfoContent.GroupInfo groupInto = GroupDataService.getInstance().findGroupInfo(groupId);
	    	
	    	if (groupInto == null) {
	    		finish();
	    	}
	    	else {
	    		// Temporary groups close as soon as the user is missing. Other groups close only
	    		// when current membership differs from the inGroup snapshot, in either direction.
	    		if (groupInto.getIs_temp().equals("1")) {
	    			// 临时群组判断是否在群里面
	    			if (groupInto.getUser(currentUser.getId()) == null) {
	    				finish();
	    			}
	    		}
	    		else {
	    	        if (groupInto.getUser(currentUser.getId()) != null) {
	    	        	// inGroup
	    	        	if (inGroup == false) {
	    	        		// status changed, finish current activity and return to previous one
	    	        		finish();
						}
	    	        }
	    	        else {
	    	        	// not in groupInto
	    	        	if (inGroup == true) {
	    	        		// status changed, finish current activity and return to previous one
	    	        		finish();
						}
	    	        }
	    		}
	    	}
		}
	}
	
	public boolean isAlarmLaunch() {
        return alarmLaunch;
    }

    public int getPendingRequest() {
        return pendingRequest;
    }

    public int getDepth() {
        return depth;
    }
	
	/**
	 * The default lets every event through; subclasses may override it.
	 */
	public boolean shouldIgnoreEvent(Object data) {
		return false;
	}
	
	/**
	 * Returns the hosting parent when this screen is embedded in another activity, otherwise
	 * itself.
	 */
	public Activity getRootActivity()
	{
		if (getParent() == null)
		{
			return this;
		}
		else
		{
			return getParent();
		}
	}
	
	/**
	 * Base handling: event 10 refreshes the unread count on the tab screen if one exists; other
	 * ids are ignored here and left to overrides.
	 */
	public void handleEvent(int eventId, Object data)
	{
        if (eventId == 10)
        {
            SmartCoverTabActivity activity = SmartCoverTabActivity.instance;
            if (activity != null)
            {
                activity.updateUnreadCount();
            }
        }
	}

    public void clearPendingRequest() {
        pendingRequest = -1;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Compares users by reference, not by content, then tells subclasses whether the user changed.
     */
    public void refreshCurrentUser() {
        UserProfile user = UserSession.getCurrentUser();

        if (user != currentUser) {
            currentUser = user;
            onCurrentUserChanged(true);
        } else {
            onCurrentUserChanged(false);
        }
    }

    /**
     * Undoes acquireLocks. Null locks are skipped, but releasing a wake lock more times than it
     * was acquired throws, so pair each call with one acquireLocks.
     */
    protected void releaseLocks() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);     //取消屏幕常亮

        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();    //重新启用键盘锁
        }

        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    public void setAlarmLaunch(boolean alarmLaunch) {
        this.alarmLaunch = alarmLaunch;
    }

    public void setPendingRequest(int pendingRequest) {
        this.pendingRequest = pendingRequest;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    @Override
    public void finish() {
    	// Hides the keyboard through the first child of the content view before the window goes
    	// away.
    	ViewGroup parent = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
        if (parent != null)
        {
        	if (parent.getChildCount() != 0) {
        		GroupsHelper.hideKeyboard(this, parent.getChildAt(0));
			}
        }
        
        // A screen opened by an alarm restarts the start-up screen unless that screen is already
        // on top; clearing the flag makes this happen only once.
        if (isAlarmLaunch() && !(topActivity instanceof InitActivity)) {
            ActivityLauncher.restartInitActivity(this);
            this.setAlarmLaunch(false);
        }

        super.finish();
        // Must follow super.finish() so the slide replaces the default exit animation.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * Stores the id first, so checkGroupMembership uses it even when no snapshot is taken below.
     * The snapshot is skipped for empty ids, a missing user, peer chats, unknown groups and
     * temporary groups, and in those cases inGroup keeps its previous value.
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
        
        if (groupId == null || groupId.equals("") || currentUser == null) {
			return;
		}
        
        if (groupId.startsWith("p2p_")) {
			return;
		}
        
        GroupInfoContent.GroupInfo groupInto = GroupDataService.getInstance().findGroupInfo(groupId);
        
        if (groupInto == null) {
    	}
    	else {
    		// 临时群组不更新状态
    		if (!groupInto.getIs_temp().equals("1")) {
    	        if (groupInto.getUser(currentUser.getId()) != null) {
    	        	// inGroup
    	        	inGroup = true;
    	        }
    	        else {
    	        	inGroup = false;
    	        }
    		}
    	}
    }


    /**
     * Keeps the screen on, wakes it with a dim wake lock and disables the keyguard; releaseLocks
     * reverses each step.
     */
    @SuppressLint("InvalidWakeLockTag")
	protected void acquireLocks() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   //保持屏幕常开。

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // 这里获取电源锁，点亮屏幕
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        wakeLock.acquire();

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // 获取键盘锁
        keyguardLock = keyguardManager.newKeyguardLock("unLock");
        keyguardLock.disableKeyguard();   //禁用键盘锁
    }

    public void setTheme(String theme) {
    	// Only a theme that differs from the stored one is saved and pushed to the title.
    	if (!theme.equals(UserSession.getTheme()))
    	{
        UserSession.saveTheme(theme);
        setTitleText(theme);
    	}
    }

    /**
     * Menu entries depend on the file: preview for document types, open when the local file exists
     * or download otherwise, forward when forwardId is non-empty, and cancel always. Example: a
     * missing non-document file with no forward id shows only download and cancel.
     */
    public void showFileActionDialog(final String filePath, final String fileUrl, final String forwardId) {

        ArrayList<String> actionList = new ArrayList<String>();

        if (GroupsHelper.isDocumentFile(filePath)) {
            actionList.add("在线预览");
        }

        if (GroupsHelper.isFileExists(filePath)) {
            actionList.add("本地打开");
        } else {
            actionList.add("下载");
        }

        if (!TextUtils.isEmpty(forwardId)) {
            actionList.add("转发");
        }

        actionList.add("取消");

        final CharSequence[] items = actionList.toArray(new CharSequence[actionList.size()]);

        DialogHelper.createTitledDialog(this, "").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int item) {
                dialog.dismiss();
                // Dispatch compares the chosen label text, so these labels must match the ones
                // added above.
                CharSequence text = items[item];

                if (text.equals("在线预览")) {
                    FileOpener.getInstance().openWebView(filePath, forwardId);
                } else if (text.equals("下载") || text.equals("本地打开")) {
                    FileOpener.getInstance().openOrDownload(filePath, fileUrl);
                } else if (text.equals("转发")) {

                    // Fetches the file detail for forwardId. On a valid response the forward
                    // dialog opens on the current top screen; otherwise a failure toast is shown.
                    final NetTask task = new SingleStringNetTask3(forwardId);
                    task.executeTask();

                    task.setListener(new TaskListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(BaseContent result) {
                            if (GroupsHelper.checkResponse(result, topActivity, false)) {
                                FileDetailContent content = (FileDetailContent) result;
                                new ForwardFileDialog(topActivity, content.getData()).show();
                                return;
                            }
                            GroupsHelper.showToast("请求数据失败", 10);
                        }
                    });


                } else {
                    return;
                }
            }
        }).create().show();
    }

    /**
     * Reuses the single shared dialog: one is built when none exists, a hidden one is shown again
     * with the default title, and a visible one is left as is.
     */
    public void showSubmittingDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledProgressDialog(this, "提交中...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else {
                if (!progressDialog.isShowing()) {
                    progressDialog.setTitle("提交中...");
                    progressDialog.show();
                }
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }

    /**
     * Same as showSubmittingDialog but with a custom title; null or empty falls back to the
     * default. A dialog that is already showing keeps its old title.
     */
    public void showProgressDialog(String title) {
        if (title == null || title.equals("")) {
            title = "提交中...";
        }

        try {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledProgressDialog(this, title);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else {
                if (!progressDialog.isShowing()) {
                    progressDialog.setTitle(title);
                    progressDialog.show();
                }
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }

    /**
     * Every returned result runs the network-change handling; request code 27 with RESULT_OK also
     * closes this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        onNetworkChanged(true);

        if (requestCode == 27 && resultCode == Activity.RESULT_OK)
        {
            this.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session must be restored before the user can be read.
        UserSession.restoreSession(getApplicationContext());
        currentUser = UserSession.getCurrentUser();
        if (messageHandler == null) {
            messageHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    onNetworkRestored();
                }
            };
        }

        // Checked before topActivity is replaced, so it tests the previous top screen. The lock
        // screen is opened again when that screen is the lock screen, a user is logged in,
        // UserSession.getNoMoney() is non-empty, the lock is not unlocked, and this screen is
        // neither the lock screen nor an announcement dialog.
        if (currentUser != null && !UserSession.getNoMoney().equals("") && topActivity instanceof LockAppActivity
                && !(this instanceof AnnouncementDetailDialog)
                && !(this instanceof LockAppActivity) && !LockAppActivity.unlocked)
        {
            ActivityLauncher.openLockApp(topActivity);
        }

        topActivity = this;
        // Alarm launches are marked by an intent extra; when the extra is absent the flag keeps
        // its value.
        boolean isAlarmLaunch = getIntent().getBooleanExtra("INTENT_ALARM_LAUNCH_KEY", false);
        if (isAlarmLaunch) {
            this.setAlarmLaunch(isAlarmLaunch);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases this screen's image cache when the screen is destroyed.
        imageCache.finalize();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the overridden finish, so the slide animation and the alarm restart
        // apply; the key event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Refreshes the cached user before the new intent is delivered.
        currentUser = UserSession.getCurrentUser();
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        paused = true;
        AnalyticsEvents.onPause(this);
        // If no screen resumes within 500 ms, the shared handler restores the network flag;
        // onResume cancels this message.
        messageHandler.sendEmptyMessageDelayed(0, 500);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        // Cancels the restore queued by the previous screen's onPause, so switching between
        // screens does not run it.
        messageHandler.removeMessages(0);

        topActivity = this;
        
        // The lock screen skips the lock check and only runs the network-change handling.
        if (this instanceof LockAppActivity) {
        	// skip lock check
        	onNetworkChanged(true);
        	return;
		}

        // topActivity is this screen at this point. A logged-in user with a non-empty
        // UserSession.getNoMoney() value, while the flag is still set, is sent to the lock screen
        // and the rest of resume is skipped.
        if (currentUser != null && !UserSession.getNoMoney().equals("") && networkReady && !(topActivity instanceof LockAppActivity) && !(topActivity instanceof AnnouncementDetailDialog))
        {
            onNetworkChanged(true);
            ActivityLauncher.openLockApp(topActivity);
            return;
        }

        onNetworkChanged(false);

        // Runs after the network handling so that a screen whose group membership changed is
        // closed.
        checkGroupMembership();

        UserProfile user = UserSession.getCurrentUser();
        String title = UserSession.getTheme();
        // The title is refreshed only when the stored theme differs from the cached one.
        if (!this.title.equals(title)) {
            setTitleText(title);
        }

        if (user != currentUser) {
            currentUser = user;
            onCurrentUserChanged(true);
        } else {
            onCurrentUserChanged(false);
        }

        AnalyticsEvents.onResume(this);


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dropping the saved fragment state means fragments are not restored when the activity is
        // recreated.
        outState.remove("android:support:fragments");
    }

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		super.overridePendingTransition(enterAnim, exitAnim);
	}

	@Override
	public void startActivity(Intent intent) {
		// An embedded screen lets its parent start the activity and leaves the transition to the
		// parent; a top-level screen applies the slide itself.
		Activity parent = getParent();
		if (parent != null)
		{
			parent.startActivity(intent);
		}
		else
		{
			super.startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		}
	}


	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Same delegation as startActivity, for requests that expect a result.
		Activity parent = getParent();
		if (parent != null)
		{
			parent.startActivityForResult(intent, requestCode);
		}
		else
		{
			super.startActivityForResult(intent, requestCode);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		}
	}

}
