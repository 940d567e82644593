/*
 * Keeps the app's timed background work running on main-thread Handlers in a service. onCreate and
 * onStart post to alarmScheduleHandler, which waits for mounted external storage, restores the
 * session, restarts the two loops and sets an inexact repeating alarm that starts this service
 * again about every ten seconds. periodicHandler ticks about once a second to retry failed socket
 * connections with back-off, refresh widgets and fetch company messages. remindHandler ticks at
 * most fifteen seconds apart and, gated by a stored notify stamp, shows job reminder dialogs and
 * runs the daily, attendance, mail and work board checks. showNotice reaches the running service
 * through instance.
 */
package com.jalvenix.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.CompanyMsgFetchTask;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.AllWorkRecordCountContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.CheckinSettingContent.DutyContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.custom.JobExpireDialog;
import com.jalvenix.custom.SuperToastManager;
import com.jalvenix.task.NetTask;
import com.jalvenix.widget.WidgetBaseProvider;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class AlarmService extends Service {
    /**
     * Set by the constructor and left null until a service object exists; showNotice does nothing
     * while it is null.
     */
    public static AlarmService instance = null;
    /**
     * stopPlaySound stops and releases the player and resets it to null, so a second call does
     * nothing.
     */
    private static MediaPlayer soundPlayer = null;  

    public static final String HOLIDAYS[] = {   
            "2016-01-01","2016-02-07","2016-02-08","2016-02-09","2016-02-10","2016-02-11",
            "2016-02-12","2016-02-13","2016-04-04","2016-05-01","2016-05-02","2016-06-09",
            "2016-06-10","2016-06-11","2016-09-15","2016-09-16","2016-09-17","2016-10-01",
            "2016-10-02","2016-10-03","2016-10-04","2016-10-05","2016-10-06","2016-10-07"
    };
    
	/**
	 * Starts at construction time, so the first reconnect retry waits more than one full interval
	 * (one minute) after the service is created.
	 */
	private long lastRetryTime = System.currentTimeMillis();
	private long lastCompanyMessageTime = 0;
	/**
	 * Back-off for reconnect retries, in minutes; periodicHandler grows it after each retry and
	 * resets it to 1 once the state is no longer a failure.
	 */
	private int retryIntervalMinutes = 1;
    
    /**
     * Holds at most one reminder dialog per job id, so a new reminder for the same job replaces
     * the open one instead of stacking.
     */
    private HashMap<String, Dialog> dialogsByJobId = new HashMap<String, Dialog>();
    
	/**
	 * Bootstrap step: it starts the two loops only once external storage is mounted, and otherwise
	 * re-posts itself every second until it is.
	 */
	private Handler alarmScheduleHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if( ResponseUtils.isExternalStorageMounted() ){
		        // Both getInstance calls are made only so the singletons exist before the loops
		        // use them; their results are ignored.
		        GroupDataService.getInstance();
		        SuperToastManager.getInstance();
		        SessionManager.restoreSession(AlarmService.this);
		        // Each handler drops its pending message before posting, so repeated runs of this
		        // bootstrap leave one tick queued per loop rather than doubling the loops.
		        periodicHandler.removeMessages(0);
		        periodicHandler.sendEmptyMessageDelayed(0, 500); 
		        
		        remindHandler.removeMessages(0);
		        remindHandler.sendEmptyMessage(0);
		        
		        alarmScheduleHandler.removeMessages(0);
		        Intent i = new Intent(getApplicationContext(), AlarmService.class);
		        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		        // FLAG_CANCEL_CURRENT replaces the earlier PendingIntent. Each alarm firing starts
		        // this service, whose onStart posts here again, so the whole setup is re-armed on
		        // every firing.
		        PendingIntent pi = PendingIntent.getService(AlarmService.this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		        
		        //第一次需要立刻执行，之后大约每10秒重复一次
		        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), 10000, pi);
		        
			}else{
			    alarmScheduleHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};
	
    /**
     * 这个Handler主要是处理各种周期性定时任务的，对应的处理接口是handleMessage(Message)
     */
	
	private String lastDate = "";
    public Handler periodicHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The return value is ignored; only the call itself is made on each tick.
            GroupDataService.getInstance().isSocketConnected();
            boolean inBackground = ResponseUtils.isAppInBackground(IKanApplication.appContext);
		    // While the app is in the background and neither call field is set, each tick is held up an
		    // extra half second.
		    if( inBackground && PhoneCallReceiver.popupView == null && PhoneCallReceiver.remarkView == null ){
		        try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
	        }
		    
        	String state = GroupDataService.connectState;
        	// Retries only while a user is logged in and the state is one of the two failure
        	// values that NetWorkReceiver also checks.
        	if((state.equals("SOCKET_CONNECT_NONE_FAIL") 
            		|| state.equals("SOCKET_CONNECT_FIAL")) && SessionManager.getCurrentUser() != null){
        		
        		long now = System.currentTimeMillis();
            	// The interval doubles after each retry and is then raised to at least 10, so
            	// retries come after more than 1, then 10, 20, 40 minutes and so on.
            	if((now - lastRetryTime) > retryIntervalMinutes*60*1000){
            		lastRetryTime = now;
            		
            		retryIntervalMinutes *= 2;
            		retryIntervalMinutes = Math.max(10, retryIntervalMinutes);
            		
					GroupDataService.getInstance().startSync(true);
            	}
        	}else{
        		// Any other state resets the back-off, so the next failure retries after about one
        		// minute again.
        		retryIntervalMinutes = 1;
        	}
            
            // Seeded on the first tick so that the date comparison below has a starting value.
            if(lastDate.equals("")){
                lastDate = ResponseUtils.getCurrentMinuteTime();
            }
            
            if(SessionManager.getCurrentUser() != null)
            {
                // A negative result refreshes all widgets and moves lastDate to now, so the
                // refresh runs once for each such change and not on every tick.
                if(ResponseUtils.getDaysToDate(lastDate)<0)
                {
                    lastDate = ResponseUtils.getCurrentMinuteTime();
                    
                    WidgetBaseProvider.updateAllWidgets();
                }
            }
            
			if(!inBackground && SessionManager.getCurrentUser()!=null && SessionManager.getCurrentUser().getCom_info()!=null){
				long now = System.currentTimeMillis();
				// Three minutes is 180000 ms; since lastCompanyMessageTime starts at 0, the first
				// foreground tick with company info fetches at once.
				if( now - lastCompanyMessageTime > 1000*60*3 ){
					CompanyMsgFetchTask task = new CompanyMsgFetchTask();
					task.executeOnExecutor(NetTask.executor);
					lastCompanyMessageTime = now;
					Log.d("AlarmService", "GetCompanyNewMessageTask execute!!!!");
				}
			}
            // Rescheduled after the work, so the real period is one second plus the tick's own
            // time, plus the extra half second in the background.
            this.removeMessages(0);
            this.sendEmptyMessageDelayed(0, 1000);
        };
    };
    
    public Handler remindHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
        	GregorianCalendar  cal = new GregorianCalendar();
			// Waits until just past the next minute boundary, capped at 15 s. At second 50:
			// (60-50+1)*1000 = 11000 ms. At second 10: 51000 ms, cut to 15000.
			int remind_delay = (60 - cal.get(Calendar.SECOND) + 1) * 1000;
			remind_delay = remind_delay > FIFTEEN_SECONDS_MS ? FIFTEEN_SECONDS_MS : remind_delay;
    		
    		// With no logged-in user, the loop keeps ticking but does no checks.
    		if(SessionManager.getCurrentUser()==null){
                this.removeMessages(0);
                this.sendEmptyMessageDelayed(0, remind_delay);
    			return;
    		}
    		
            String sdate = AppSettingsStore.getNotifyStamp();
            // Runs the checks when no stamp is stored or when getClockMinutesUntil reports it as
            // negative. The stamp is saved first, so later ticks in the same window skip the work.
            if(sdate.equals("") || ResponseUtils.getClockMinutesUntil(sdate, 0)<0){
            	AppSettingsStore.saveNotifyStamp();
            	
                ArrayList<JobItemContent> job_items = new ArrayList<JobItemContent>();
                ArrayList<JobDetailContent> detail_items = new ArrayList<JobDetailContent>();
            	
                // Offline job items and pending job details are merged into one list; the details
                // are converted with toJobItem so that one reminder pass covers both.
                List<JobItemContent> cachedItems = GroupDataService.getInstance().getOfflineJobs();
                job_items.addAll(cachedItems);
                
                detail_items.addAll(GroupDataService.getInstance().getPendingJobs());
    			
    			if( !detail_items.isEmpty()){
    				for(JobDetailContent detail_item:detail_items){
    					JobListContent.JobItemContent job_item = ResponseUtils.toJobItem(detail_item);
    					job_items.add( job_item );
    				}
    			}
            	
            	Log.i("AlarmService", "taskRemindHandler  " + job_items.size());
            	int type = 0;
            	for(JobListContent.JobItemContent job : job_items){
            		// Type 0 means no reminder is due for this job.
            		type = getRemindType(job);
            		if( type!=0 ){
            			showRemindDialog(job, type);
            		}
            	}
            	
            	checkDailyRemind();
            	checkAttendance();
            	checkMail();
            	checkWorkBoard();
            }else if( ResponseUtils.getClockMinutesUntil(sdate, 0)>0 ){
            	AppSettingsStore.saveNotifyStamp();
            }
            
            this.removeMessages(0);
            this.sendEmptyMessageDelayed(0, remind_delay);
        };
    };

    /**
     * Receives mail sync callbacks from MessagingController and folds the count of new mail into
     * the stored work record count.
     */
    private MessagingListener messagingListener = new MessagingListener()
    {   
        
        // Created on the thread that builds the service, so the mail notification and refresh run
        // there even if sync callbacks arrive on another thread.
        private Handler finishHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.what carries the number of new messages passed in by
                // synchronizeMailboxFinished.
                GroupNotificationManager.getInstance().notifyMail(msg.what);
                ResponseUtils.resetAndRefresh();
            }
        };
        
        @Override
        public void synchronizeMailboxFailed(Account account, String folderName, String message){
            super.synchronizeMailboxFailed(account, folderName, message);
            Log.i("AlarmService", "AlarmService fail");
        }
        
        @Override
        public void synchronizeMailboxFinished(Account account, String folder, int numMessages, int numNewMessages)
        {
            super.synchronizeMailboxFinished(account, folder, numMessages, numNewMessages);
            
            Log.i("AlarmService", "AlarmService finish " + numNewMessages);
            
            AllWorkRecordCountContent tmp_count_content = GroupDataService.getInstance().getAllWorkRecordCount();
            if(tmp_count_content==null){
            	tmp_count_content = new AllWorkRecordCountContent();
            }
            // A missing record or unparseable data counts as 0. Example: stored "4" with 3 new
            // messages saves 7.
            int countTotal = ResponseUtils.parseIntOr(tmp_count_content.getData(), 0);
    		countTotal += numNewMessages;
    		GroupDataService.getInstance().saveWorkCountData(countTotal);
    		
    		if(numNewMessages>0){
    		    finishHandler.sendEmptyMessage(numNewMessages);
    		}
        }
        
        @Override
        public void synchronizeMailboxStarted(Account account, String folder){
            super.synchronizeMailboxStarted(account, folder);
            
            Log.i("AlarmService", "AlarmService start");
            
            AllWorkRecordCountContent tmp_count_content = GroupDataService.getInstance().getAllWorkRecordCount();
            if(tmp_count_content==null){
            	tmp_count_content = new AllWorkRecordCountContent();
            }
            // Writes back the current count unchanged (0 when missing or unparseable) when a sync
            // begins.
            int countTotal = ResponseUtils.parseIntOr(tmp_count_content.getData(), 0);
    		GroupDataService.getInstance().saveWorkCountData(countTotal);
        }
        
    };
    
    public AlarmService() {
        instance = this;
    }
    
    private void checkMail(){
    	Preferences prefs = Preferences.getPreferences(this);
    	if( prefs==null || prefs.getDefaultAccount()==null){
    		return;
    	}
    	
    	// Skips the sync while the work record time is less than 10 minutes old. Example: 420
    	// seconds gives 7 minutes, so it returns. A record time in the future gives a negative
    	// count and is skipped too.
    	AllWorkRecordCountContent record = GroupDataService.getInstance().getAllWorkRecordCount();
    	if( record!=null ){
            DateTime record_time = new DateTime( record.getTime());
            int minutes = (int) (record_time.numSecondsFrom(DateTime.now(TimeZone.getDefault())) / 60);
            if( minutes < 10 ){
            	return;
            }
    	}
        
        Account account = prefs.getDefaultAccount();
        MessagingController controller = MessagingController.getInstance(this);
        // Syncs only the inbox of the default account and reports progress to messagingListener.
        controller.synchronizeMailbox(account, account.getInboxFolderName(), messagingListener,null);
    }
    
    /**
     * notify the user to punch in or out around the duty times of a workday
     * */
    private void checkAttendance(){
		UserProfile profile = SessionManager.getCurrentUser();
		if( profile == null || profile.getCom_info()==null || profile.getCom_info().getAtd_config() == null ){
			return;
		}
		// A switch value of "0" turns attendance reminders off.
		if( profile.getCom_info().getAtd_config().getSwitch_value().equals("0") ){
			return;
		}		
		if( profile.getCom_info().getAtd_config().getWorkdays() == null ){
		    return;
		}
		
		if( ResponseUtils.isHoliday() ){
		    return;
		}
		
		DateTime now = DateTime.now(TimeZone.getDefault());
		
		// date4j numbers weekdays 1 (Sunday) to 7 (Saturday); the mapping turns this into Monday=1
		// to Sunday=7, so Sunday 1 becomes 7 and Monday 2 becomes 1, matching the stored workday
		// values.
		int weekday = now.getWeekDay();
        // convert weekday
        if( weekday == 1 ){
            weekday = 7;
        }else{
            weekday = weekday - 1;
        }
        boolean bToday = false;
        for( String tdata : profile.getCom_info().getAtd_config().getWorkdays() ){
            // Unparseable workday entries become 0, which never matches a weekday.
            if(  ResponseUtils.parseIntOr(tdata, 0) == weekday){
                bToday = true;
                break;
            }
        }
        if( !bToday ){
            return;
        }
        
		// In date4j, "hh" is the hour from 00 to 23, so this is a 24-hour clock time.
		String date_value = now.format("hh:mm:ss");
		
		DutyContent duty_range = CheckinSettingContent.getDutyRange(date_value);
		
		if( duty_range != null ){
		    try {
                DateTime ondutyTime = new DateTime( now.format("YYYY-MM-DD")+" "+duty_range.getOnduty_time() );
                // The notices come five minutes before on-duty and five minutes after off-duty.
                // Example: on duty at 09:00:00 gives 08:55 and off duty at 18:00:00 gives 18:05.
                // Spillover lets 00:02 minus five minutes move into the previous day.
                DateTime ondutyNotice = ondutyTime.minus(0, 0, 0, 0, 5, 0, 0, DateTime.DayOverflow.Spillover);       
                
                DateTime offdutyTime = new DateTime( now.format("YYYY-MM-DD")+" "+duty_range.getOffduty_time() );
                DateTime offdutyNotice = offdutyTime.plus(0, 0, 0, 0, 5, 0, 0, DateTime.DayOverflow.Spillover);
                
                // Only the hour and minute are compared, and the service must also confirm it is
                // clock-in time. The return means at most one of the two notices is sent per call.
                if( ondutyNotice.getHour() == now.getHour() && ondutyNotice.getMinute() == now.getMinute()
                        && GroupDataService.getInstance().isClockInTime(date_value) ){
                    GroupNotificationManager.getInstance().notifyCheckin(3);
                    return;
                }
                if( offdutyNotice.getHour() == now.getHour() && offdutyNotice.getMinute() == now.getMinute()
                        && GroupDataService.getInstance().isClockOutTime(date_value) ){
                    GroupNotificationManager.getInstance().notifyCheckin(4);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		    
		}
		
    }
    
    public static void showNotice(String content){
    	AlarmService instance = AlarmService.instance;
    	if( instance!=null ){
    	    // TYPE_SYSTEM_ALERT lets the dialog appear from the service without any activity in
    	    // front.
    	    AlertDialog.Builder builder = DialogHelper.createTitledDialog(instance, "示例应用提示");
    		builder.setMessage(content);
    		builder.setPositiveButton("确定", null);
    		AlertDialog alert = builder.create();
			alert.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alert.show();
    	}
    }
    
    public static void stopPlaySound(){
		if( soundPlayer!=null ){
    		Log.i("AlarmService", "AlarmService stopPlaySound");
    		soundPlayer.stop();
    		soundPlayer.release();
    		soundPlayer = null;
    	}
    }
    
	private void checkDailyRemind(){
		UserProfile profile = SessionManager.getCurrentUser();
		if( profile == null || profile.getCom_info()==null ){
			return;
		}		
		if( !profile.getNotice_today_todo().equals("1") ){
			return;
		}
		
    	DateTime now = DateTime.now(TimeZone.getDefault());
    	
    	Log.i("AlarmService", "checkRemind  " + now.format("YYYY-MM-DD hh:mm:ss"));
    	
    	// The reminder time defaults to 08:00 unless a time is stored under DAY_JOB_NOTICE_KEY.
    	int hour = 8;
    	int minute = 0;
    	
    	String time = AppSettingsStore.getUserCompanyString("DAY_JOB_NOTICE_KEY");
    	if( !time.equals("") ){
    		DateTime dt = new DateTime(time);
    		hour = dt.getHour();
    		minute = dt.getMinute();
    	}
    	
    	// Fires only in the matching minute, so the reminder depends on remindHandler ticking
    	// during that minute.
    	if( now.getHour() == hour && now.getMinute() == minute ){
    		GroupNotificationManager.getInstance().notifyTodayTasks(0);
    	}
	}
	
    /**
     * Chooses which reminder applies to a job for the current user. It returns 0 when there is no
     * owner entry for the user or that entry is "5-complete". A zero result with the reminder
     * offset gives 2 when there is a start date, otherwise 1. Reaching the end time gives 3, and a
     * start time of exactly now gives 2. These checks run in that order.
     */
    private int getRemindType(JobItemContent job){
    	
    	UserProfile profile = SessionManager.getCurrentUser();
    	if( profile==null ){
    		return 0;
    	}
    	GroupUser owner = job.findOwner(profile.getId());
    	if( owner == null ){
    		return 0;
    	}
    	if( owner.getStatu().equals("5-complete") ){
    		return 0;
    	}
    	
    	String vaildTime = job.getTodayVaildRemindTime();
    	if( !vaildTime.equals("")){
        	if( !job.getStart_date().equals("")){
            	// The reminder minutes parsed from vaildTime are passed negated as the offset, and
            	// an unparseable value becomes 0.
            	long minutes = ResponseUtils.getClockMinutesUntil(job.getStart_date(), -ResponseUtils.parseIntOr(vaildTime, 0));
            	if( minutes==0 ){
            		return 2;
            	}
        	}else{
        		long minutes = ResponseUtils.getClockMinutesUntil(job.getEnd_date_normal(), -ResponseUtils.parseIntOr(vaildTime, 0));
            	if( minutes==0 ){
            		return 1;
            	}        		
        	}
        	
    	}

    	if( job.isJobAtEndtime() ){
    		return 3;
    	}
    	
    	String start_date = job.getStart_date();
		if( !start_date.equals("")){
			if(ResponseUtils.getClockMinutesUntil(start_date, 0)==0){
				return 2;
			}
		}  	
		return 0;
    }
    
    private void checkWorkBoard(){
    	WorksInOneDayContent todayWork = GroupDataService.getInstance().getTodayWorks();
    	if( todayWork!=null){
    		Log.i("AlarmService", "checkWorkBoard  " + todayWork.getLastMinute()+" "+todayWork.getTimer());
    	}
    	// Clearing today's works after the deadline notice keeps the notice from showing again on
    	// the next pass.
    	if( todayWork!=null && todayWork.isJustFinish()){
    		GroupNotificationManager.getInstance().showWorkboardDeadline(todayWork);
    		GroupDataService.getInstance().setTodayWorks(null);
    		ResponseUtils.resetAndRefresh();
    	}
    }
    
    // 不管是否需要显示dialog还是，都得排入时间表
    private void startAlarmChecks() {    
    	// Posts with a 100 ms delay after dropping any pending message, so back-to-back onCreate
    	// and onStart calls start the bootstrap once.
    	alarmScheduleHandler.removeMessages(0);
    	alarmScheduleHandler.sendEmptyMessageDelayed(0, 100);
    }
    
    private void updateTomatoTimers() {
    	if(GroupDataService.getInstance().getCompanyGroupInfo()==null){
    		return;
    	}
    	ArrayList<GroupInfo> groupList = GroupDataService.getInstance().getCompanyGroupInfo().getChildGroups();
		GroupInfo myCompanyGroup = GroupDataService.getInstance().getCompanyGroupInfo();
		// The company group is put at the front of the list so its members are checked along with
		// those of its child groups.
		groupList.add(0, myCompanyGroup);
		
		boolean changed = false;
		long currentTime = System.currentTimeMillis();
		for (GroupInfo group : groupList) {
			// Groups that have a P2P user are skipped, as are groups with no user list.
			if (group.getP2puser() == null && group.getGroup_users() != null) {
				for (GroupUser user : group.getGroup_users()) {
					if(user.getTomato_time()!=0){
						// 25 minutes
						if( ((currentTime - user.getTomato_time()) > 1500*1000) ){
							user.setTomato_time(0);
							changed = true;
						}
					}
				}
			}
		}
		// The top activity is notified only when at least one timer was reset.
		if( changed ){
			GroupsBaseActivity activity = GroupsBaseActivity.topActivity;
			if( activity!=null ){
				activity.handleEvent(1, null);
			}
		}
	}
    
    private static final int ONE_MINUTE_MS = 60 * 1000;
    /**
     * Upper limit on the remindHandler delay.
     */
    private static final int FIFTEEN_SECONDS_MS = 15 * 1000;
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
	    Log.i("TcpClient", "service onCreate");
    
        startAlarmChecks();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only queued handler messages are cleared; the repeating AlarmManager alarm stays
        // registered and can start the service again.
        alarmScheduleHandler.removeMessages(0);
        periodicHandler.removeMessages(0);
        remindHandler.removeMessages(0);
    }
    
    @Override
    public void onStart (Intent intent, int startId){
        Log.i("TcpClient", "service onStart");
        super.onStart(intent, startId);
        // Every start, including each alarm firing, re-runs the bootstrap; the handlers'
        // removeMessages calls stop this from stacking duplicate loops.
        startAlarmChecks();
    }
    
    @Override
    public boolean onUnbind(Intent intent){
       return super.onUnbind(intent);
      
    }
    
    public void showRemindDialog( final JobItemContent job , final int type){
        // An open dialog for the same job is cancelled and its entry removed before the new one is
        // shown.
        if(dialogsByJobId.containsKey(job.getId())){
            try {
                Dialog dirty = dialogsByJobId.get(job.getId());
                if( dirty != null )
                    dirty.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogsByJobId.remove(job.getId());
        }
        
        
        try {
            JobExpireDialog dlg = new JobExpireDialog(this, job, type);
            dlg.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dlg.show();
            // The identity check matters because a replaced dialog's dismiss callback can run
            // after its successor is stored, and it must not remove that newer entry.
            dlg.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissal drops this dialog's map entry, so a later reminder for this job opens a
                    // fresh dialog.
                    if( dialogsByJobId.get(job.getId()) == dialog ){
                        dialogsByJobId.remove(job.getId());
                    }
                }
            });
            // Stored last, so if creating or showing the dialog throws, no entry is kept for the
            // job.
            dialogsByJobId.put(job.getId(), dlg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
