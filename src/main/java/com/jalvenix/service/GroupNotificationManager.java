/*
 * Turns incoming group and module messages into Android status-bar notifications, and turns a few
 * company events into in-app dialogs. dispatchNotice sends each GroupChatContent, by its type
 * string, to a notify method for that module. Each notify method builds an action-only inner
 * Intent and wraps it in an explicit intent to NotifyJumpActivity. It then posts through
 * postNotification under a fixed per-module id, a hash of an app or item id, or a random id. The
 * single shared instance holds per-module lists and per-app maps of distinct items, which decide
 * the title count and whether a tap opens one item or a feed. The clear and remove methods and
 * cancelAll reset those counts.
 */
package com.jalvenix.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jalvenix.activity.ChatActivity;
import com.jalvenix.activity.PrivateChatActivity;
import com.jalvenix.activity.WebAppActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AnnouncementDetailContent;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.custom.AnnouncementDetailDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.NotifyJumpActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/***
 * @brief 通知管理器
 */
public class GroupNotificationManager {
                           
	/**
	 * Created on the first getInstance call. Every list and map below belongs to this object, so
	 * counts only add up when callers go through getInstance.
	 */
	private static GroupNotificationManager instance = null;
					
	/**
	 * Static and reassigned by every constructor call from the application context.
	 * postNotification and the cancel methods check it for null before use.
	 */
	private static NotificationManager notificationManager = null;
								
	//通知ID
	private static final int chatNotifyId 			    = 10001;
	private static final int flowNotifyId 		  		= 10002;
	private static final int taskNotifyId 				= 10003;
	private static final int genericNotifyId 			= 10004;
	private static final int announcementNotifyId 	    = 10005;
	private static final int customerNotifyId 			= 10006;
	private static final int workRecordNotifyId			= 10007;
	private static final int dailylogNotifyId 			= 10008;
	private static final int saleChanceNotifyId 		= 10009;
	private static final int saleTargetNotifyId 		= 10010;
	private static final int projectNotifyId 			= 10011;
	private static final int mailNotifyId				= 10012;
	private static final int workboardNotifyId 	    	= 10013;
	private static final int applicationNotifyId		= 10014;
	private static final int workHandoverNotifyId 	    = 10015;
	private static final int tuishibenNotifyId		    = 10016;//系统动态
	private static final int workPlanNotifyId		    = 10017;//工作计划

	private static String lastGroupName = null;	
	
	//处理工作板定时器
	private static Handler workboardHandler = null;
	
	//工作板的通知栏
	private static NotificationCompat.Builder workboardBuilder = null;
	
	//消息缓存
	private ArrayList<GroupChatContent> chatContents = new ArrayList<GroupChatContent>();
	/**
	 * Items here are deduplicated by getTask_id through isNewTask, not by identify_id like the
	 * other module lists. The list size sets the task title count and decides whether a tap opens
	 * the single task or the task feed.
	 */
	private ArrayList<GroupChatContent> taskContents = new ArrayList<GroupChatContent>();
	
	/**
	 * Filled by notifyFlow through isNewApplication, and cleared by clearApplications and
	 * cancelAll.
	 */
	private ArrayList<GroupChatContent> applicationContents = new ArrayList<GroupChatContent>();
	/**
	 * Filled by notifyApplication through isNewFlow, and cleared by clearFlows and cancelAll.
	 */
	private ArrayList<GroupChatContent> flowContents = new ArrayList<GroupChatContent>();
	
	/**
	 * Only non-urgent announcements land here, and they are added without a duplicate check, so
	 * the same announcement received twice counts as two.
	 */
	private ArrayList<GroupChatContent> announcementContents = new ArrayList<GroupChatContent>();
	/**
	 * Each of these lists holds one module's distinct items, compared by identify_id. A size of 1
	 * makes a tap open that item. A larger size adds " (n)" to the title and makes the tap open
	 * the module's history feed instead.
	 */
	private ArrayList<GroupChatContent> customerContents = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> workRecordContents = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> dailylogContents = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> saleChanceContents = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> saleTargetContents = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> workHandoverContents = new ArrayList<GroupChatContent>();
	
	private ArrayList<GroupChatContent> projectContents = new ArrayList<GroupChatContent>();
	/**
	 * Filled by notifyTuishiben and emptied by clearSystemNotices.
	 */
	private ArrayList<GroupChatContent> systemContents = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> workPlanContents = new ArrayList<GroupChatContent>();//工作计划
	
	/**
	 * notifySystemTask appends to this list without checking for duplicates, and the list only
	 * feeds that method's title count. cancelAll leaves it untouched.
	 */
	private ArrayList<GroupChatContent> systemTaskContents = new ArrayList<GroupChatContent>();
	
	
	//excel模块多个应用
	private HashMap<String,ArrayList<GroupChatContent>> tableAppGroups = new HashMap<String,ArrayList<GroupChatContent>>();
	
	/**
	 * Maps an app id to the distinct items, compared by identify_id, seen for that app since the
	 * last clear. getIflowGroupCount fills it, removeIflowGroup drops one key, and cancelAll
	 * empties it. The table, iflow2 and hybrid maps around it work the same way with their own key
	 * derivation.
	 */
	private HashMap<String,ArrayList<GroupChatContent>> iflowAppGroups = new HashMap<String,ArrayList<GroupChatContent>>();
	
	//iflow模块个应用
	private HashMap<String,ArrayList<GroupChatContent>> iflow2AppGroups = new HashMap<String,ArrayList<GroupChatContent>>();
	
	//混合APP
	private HashMap<String,ArrayList<GroupChatContent>> hybridAppGroups = new HashMap<String,ArrayList<GroupChatContent>>();

	public static final int MODE_DEFAULT = 0;
	public static final int MODE_SINGLE = 1;
	public static final int MODE_GROUP = 2;
	public static final int MODE_CHAT = 3;
	public static final int MODE_OTHER = 4;
		
	/**
	 * Public, so further instances can be made. Each construction overwrites the shared static
	 * notificationManager, but the lists and maps stay per instance.
	 */
	public GroupNotificationManager()
	{		
		notificationManager = (NotificationManager)IKanApplication.appContext.getSystemService
				(Activity.NOTIFICATION_SERVICE);
	}
	
	//显示任务动态
	private void notifyTaskChange(GroupChatContent content){
		
		// Tomato-clock events sent by the current user are always dropped. Tomato events from
		// others pass only when the current user is listed in show_notice_uids. Example: a
		// tomato_clock_start from a colleague whose show_notice_uids lacks the current id returns
		// here with nothing posted.
		if(isSelfTomato(content) || (isTomatoClock(content) && !isShowNoticeUser(content))){
			return;
		}
		
		// A "5-complete" owner status never touches the shared task notification or taskContents.
		// It becomes a separate per-task notification through notifyTaskDone, and only for users
		// named in show_notice_uids.
		if(content.getParams().getMsg_type().equals("owner_statu") &&
				content.getParams().getValue().equals("5-complete")){
			if(isShowNoticeUser(content))//被@的人才需要显示
			{
				notifyTaskDone(content);
			}
			return;
		}
		
		// A failed tomato clock gets this far only for a mentioned user, and it is still dropped.
		// Starts and successes go on to the task notification.
		if(content.getParams().getMsg_type().equals("tomato_clock_failed")){
			return;
		}
		
		// The item is added before the size is read, so the title and tap target below already
		// include it. Example: updates to task T1 then T1 again keep the size at 1, and a later T2
		// makes it 2, so the title gains " (2)" and a tap opens the task feed.
		if(isNewTask(content))//尝试添加
		{
			taskContents.add(content);
		}
		
		// P2P messages look up the room as "p2p_" plus the sender id, and other messages use rid.
		// An unknown room only leaves groupName empty; unlike notifyChat, it does not stop the
		// notification.
		String groupId = content.getIsSendByP2P().equals("true") ? "p2p_"+content.getFrom() : content.getRid();
		GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(groupId);
		String groupName = group != null ? group.getGroup_name() : "";
		
		String title = "新的任务动态";
		if(taskContents.size() > 1){
			title += " ("+taskContents.size()+")";
		}
		
		// The detail screen gets the params identify_id as its single task key, while the
		// duplicate check above compares getTask_id.
		String taskId = content.getParams().getIdentify_id();
		String text = content.getContent();
		Intent intent = new Intent();
		
		//只有一条消息
		if(taskContents.size() <= 1)
		{
			// When one task is pending, the tap opens the job detail at index 0 of a one-element
			// key list.
			ArrayList<String> taskKeys = new ArrayList<String>();
			taskKeys.add(taskId);
			
			intent.setAction("action.notify.jobdetail");
			intent.putExtra("INTENT_GROUP_NAME_KEY", groupName);
			intent.putExtra("INTENT_JOB_INDEX_KEY", 0);
			intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", taskKeys);
		}
		else //显示历史动态
		{
			intent.setAction("action.notify.historyfeed");//显示feed动态
			intent.putExtra("INTENT_FEED_MODULE_KEY", "task");
		}
		
		// Message types other than content, files and add_owner (comments, votes, dates, status
		// and so on) set a flag asking the task screen to open on its feed.
		if(!isFeedMessage(content)){
			intent.putExtra("INTENT_JOB_TO_FEED_KEY", true);
		}
		
		// The explicit target is always NotifyJumpActivity. The action-only intent built above
		// travels as the INTENT_NOTIFY_JUMP_KEY extra and is only resolved there.
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		// Because taskNotifyId is also the request code and FLAG_CANCEL_CURRENT is used, the
		// earlier PendingIntent is discarded. Once the count grows, a tap therefore cannot still
		// carry the old single-task target.
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				taskNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		// Auto-cancel removes the notification when it is tapped. The list that counted it is only
		// emptied by the clear methods or cancelAll, so the next post still shows the accumulated
		// count.
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    // A return value of 0 means no mute period is running, so sound is added; any other value
	    // leaves the post silent, while lights and the vibrate setting still apply. With sound on,
	    // element 1 of getCommonSound() is used as a ringtone URI when it is non-empty and
	    // GroupsHelper finds it on the device; otherwise the system default sound is used. Most
	    // notify methods below repeat this exact block.
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		// Posted under the fixed taskNotifyId, so each task update replaces the previous task
		// notification instead of stacking.
		this.postNotification(taskNotifyId, notification);
	}
	
	/**
	 * Creates the instance lazily on the first call and returns the same object afterwards, so all
	 * callers share its lists and maps.
	 */
	public static GroupNotificationManager getInstance(){
		
		if(instance == null){
			instance = new GroupNotificationManager();
		}
		return instance;
	}
	
	//初始化工作板的倒计时
	private void initHandler(){
		
		// The handler is created only once. The no-argument Handler constructor binds to the
		// Looper of the calling thread, so that thread needs a Looper, and every tick below runs
		// on it.
		if(GroupNotificationManager.workboardHandler == null){
			
			GroupNotificationManager.workboardHandler = new Handler(){
				@Override
				public void handleMessage(Message msg){
					super.handleMessage(msg);
					
					// msg.obj must be a WorksInOneDayContent, and each re-post copies the same
					// object forward. The progress update further down writes through the static
					// workboardBuilder, so that builder has to be set before the first tick
					// arrives.
					WorksInOneDayContent workContent = (WorksInOneDayContent)msg.obj;
				   
				    // start_time is read as seconds and multiplied into milliseconds. A value that
				    // cannot be parsed becomes 0.
				    long workTime = GroupsHelper.parseLongOr(workContent.getStart_time(), 0)*1000;
				    int elapsed = GroupsHelper.getMinutesUntil(GroupsHelper.formatTimestamp(workTime));
				    // getMinutesUntil turns negative once the start time has passed, so it is
				    // negated to give the elapsed minutes as a share of the timer. Example: a
				    // start 30 minutes ago with timer "60" gives elapsed -30 and percent 30*100/60
				    // = 50. A timer that does not parse falls back to 1.
				    int percent = (-elapsed)*100/GroupsHelper.parseIntOr(workContent.getTimer(),1);//获取百分比
				    
					// At or past 100 percent, any pending ticks are removed. The deadline
					// notification then takes over the same workboardNotifyId, replacing the
					// progress bar.
					if(percent >= 100){//已经到了倒计时的终点
						GroupNotificationManager.workboardHandler.removeMessages(0);
						showWorkboardDeadline(workContent);
						return;
					}
					
					//不到倒计时的终点
					GroupNotificationManager.workboardBuilder.setProgress(100, percent, false);
					//传递消息
					GroupNotificationManager.notificationManager.notify(workboardNotifyId
							, GroupNotificationManager.workboardBuilder.build());
					
					// A fresh Message is obtained because msg itself is recycled once
					// handleMessage returns. The copy keeps the same what and obj and arrives 60
					// 000 ms later, so the bar updates once a minute until it reaches 100.
					Message want = this.obtainMessage();
					want.obj = msg.obj;
					want.what = msg.what;
					
					GroupNotificationManager.workboardHandler.sendMessageDelayed(want, 1000*60);
				}
			};
		}
	}
	
	//检查是否需要显示给当前用户
	private boolean isShowNoticeUser(GroupChatContent content)
	{
		// A missing uid list means nobody was mentioned, so the answer is false.
		if(content.getParams().getShow_notice_uids() == null)
		{
			return false;
		}
		
		// Needs a logged-in user. Ids are matched by exact string equality, and the first hit
		// returns true.
		String userId = UserSession.getCurrentUser().getId();
		
		for(String s : content.getParams().getShow_notice_uids()){
			if((s.equals(userId))){
				return true;
			}
		}
		return false;
	}
		
	/**
	 * A linear scan that returns true when no stored customer item has the same params
	 * identify_id. The other isNew methods below follow the same pattern, each over its own list.
	 */
	private boolean isNewCustomer(GroupChatContent content){
		for(GroupChatContent one : customerContents){
			if((one.getParams().getIdentify_id().equals(
					content.getParams().getIdentify_id()))){
				return false;
			}
		}
		return true;
	}
	
	private boolean isNewDailylog(GroupChatContent content){
		for(GroupChatContent one : dailylogContents){
			if((one.getParams().getIdentify_id().equals(
					content.getParams().getIdentify_id()))){
				return false;
			}
		}
		return true;
	}
	
	private boolean isNewSystem(GroupChatContent content){
		for(GroupChatContent one : systemContents){
			if((one.getParams().getIdentify_id().equals(
					content.getParams().getIdentify_id()))){
				return false;
			}
		}
		return true;
	}
	
	private boolean isNewFlow(GroupChatContent content){
		for(GroupChatContent one : flowContents){
			if((one.getParams().getIdentify_id().equals(
					content.getParams().getIdentify_id()))){
				return false;
			}
		}
		return true;
	}
	
	private boolean isNewProject(GroupChatContent content){
		for(GroupChatContent one : projectContents){
			if((one.getParams().getIdentify_id().equals(
					content.getParams().getIdentify_id()))){
				return false;
			}
		}
		return true;
	}
	
	
	private boolean isNewSaleChance(GroupChatContent content){
		for(GroupChatContent one : saleChanceContents){
			if((one.getParams().getIdentify_id().equals(
					content.getParams().getIdentify_id()))){
				return false;
			}
		}
		return true;
	}
	
	private boolean isNewSaleTarget(GroupChatContent content){
		for(GroupChatContent one : saleTargetContents){
			if((one.getParams().getIdentify_id().equals(
					content.getParams().getIdentify_id()))){
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Unlike the other isNew checks, this compares getTask_id against taskContents and logs every
	 * id it compares at verbose level.
	 */
	private boolean isNewTask(GroupChatContent content){
		Log.v("TAG", "curContent"+content.getTask_id());
		for(GroupChatContent one : taskContents){
			Log.v("TAG", "content"+one.getTask_id());
			if((content.getTask_id().equals(one.getTask_id()))){
				return false;
			}
		}
		return true;
	}
	
	private boolean isNewApplication(GroupChatContent content){
		for(GroupChatContent one : applicationContents){
			if((one.getParams().getIdentify_id().equals(
					content.getParams().getIdentify_id()))){
				return false;
			}
		}
		return true;
	}
	
	private boolean isNewWorkPlan(GroupChatContent content){
		for(GroupChatContent one : workPlanContents){
			if((one.getParams().getIdentify_id().equals(
					content.getParams().getIdentify_id()))){
				return false;
			}
		}
		return true;
	}
	
	private boolean isNewWorkRecord(GroupChatContent content){
		for(GroupChatContent one : workRecordContents){
			if((one.getParams().getIdentify_id().equals(
					content.getParams().getIdentify_id()))){
				return false;
			}
		}
		return true;
	}
	
	private boolean isNewWorkHandover(GroupChatContent content){
		for(GroupChatContent one : workHandoverContents){
			if((one.getParams().getIdentify_id().equals(
					content.getParams().getIdentify_id()))){
				return false;
			}
		}
		return true;
	}
	
    //判断是否属于任务动态
	private boolean isFeedMessage(GroupChatContent content){
		
		// Null params count as not a feed message, so notifyTaskChange and notifyTaskDone then add
		// the to-feed flag.
		if(content.getParams() == null){
			return false;
		}
		
		// Only description, attachment and assignee changes count as feed messages; every other
		// msg_type returns false.
		if(content.getParams().getMsg_type().equals("content")){//任务描述
			return true;
		}else if(content.getParams().getMsg_type().equals("files")){//任务附件
			return true;
		}else if(content.getParams().getMsg_type().equals("add_owner")){//处理人
			return true;
		}
		return false;
	}
	
	//判断任务类型
	private boolean shouldStoreTaskNotice(GroupChatContent content){
				
        // Only task_notice messages with params qualify. Structural changes (owners, followers,
        // end date, group, project, visibility, status) also set GlobalDefine.needRefreshToday. Comments,
        // pictures, voice, level, votes, content, files and start dates return true without
        // touching it.
        if(!content.getType().equals("task_notice")){
        	return false;
        }
        
        if(content.getParams() == null){
        	return false;
		}
		
        if(content.getParams().getMsg_type().equals("add_owner")){//处理人
			GlobalDefine.needRefreshToday = true;
        	return true;
        }else if(content.getParams().getMsg_type().equals("add_follower")){//协助处理人
			GlobalDefine.needRefreshToday = true;
        	return true;
        }else if(content.getParams().getMsg_type().equals("end_date")){//截止日期
    		GlobalDefine.needRefreshToday = true;
        	return true;
        }else if(content.getParams().getMsg_type().equals("from_group_id")){//所属组织
			GlobalDefine.needRefreshToday = true;
        	return true;
        }else if(content.getParams().getMsg_type().equals("project_id")){//所属项目
			GlobalDefine.needRefreshToday = true;
        	return true;
        }else if(content.getParams().getMsg_type().equals("visible")){//可见范围
			GlobalDefine.needRefreshToday = true;
        	return true;
        }else if(content.getParams().getMsg_type().equals("task_comment")){//评论
        	return true;
        }else if(content.getParams().getMsg_type().equals("pic")){//评论图片
        	return true;
        }else if(content.getParams().getMsg_type().equals("voice")){//评论语音
        	return true;
        }else if(content.getParams().getMsg_type().equals("level")){//任务等级
        	return true;
        }else if(content.getParams().getMsg_type().equals("owner_statu")){//状态
			// needRefreshToday is set for every status change, even when the method then returns false. That
			// covers statuses other than 6-not_complete and 5-complete, and 5-complete when the
			// current user is not in show_notice_uids.
			GlobalDefine.needRefreshToday = true;
            if(content.getParams().getStatu().equals("6-not_complete"))//未完成
            {
          	   return true;
            }
            else if(content.getParams().getStatu().equals("5-complete"))//已完成
            {
            	  if(isShowNoticeUser(content))//被@的人才需要显示
            	  {
            		 return true;
            	  }
            }
        }else if(content.getParams().getMsg_type().equals("content")){//内容
        	return true;
        }else if(content.getParams().getMsg_type().equals("task_vote_up")//点赞
        		|| content.getParams().getMsg_type().equals("task_vote_down")
        		|| content.getParams().getMsg_type().equals("task_vote_middle")){
            return true;
        }else if(content.getParams().getMsg_type().equals("files")){//文件
        	return true;
        }else if(content.getParams().getMsg_type().equals("start_date")){//开始日期
        	return true;
        }else if(content.getParams().getMsg_type().equals("start_end_date")){//开始结束日期
        	return true;
        }
        
        // msg_types not listed above end up here, including the tomato-clock types and
        // task_will_end. A false result lets dispatchNotice try its tomato branch next.
        return false;
	}
	
	//安全 发送通知
	private void postNotification(int id, Notification notification )
	{
		// Any exception from the system service is caught and printed, so a failed post never
		// reaches the notify method's caller.
		try{
			if(GroupNotificationManager.notificationManager != null)
			{
				// The old entry under the same id is removed first, and then the new notification
				// is posted in its place.
				GroupNotificationManager.notificationManager.cancel(id);
				GroupNotificationManager.notificationManager.notify(id,notification);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//获取excel类型应用多个应用数量
	private int getExcelGroupCount(GroupChatContent content){
		
		// Returns how many distinct items of one table app are pending, and registers this item as
		// a side effect. Example: items 1 and 2 of app A return 1 and then 2, and item 1 again
		// still returns 2. An identify_id from which no app id can be derived returns 1 and stores
		// nothing.
		boolean isFind = false;
		String app_id = GroupsHelper.getTableAppId(content.getParams().getIdentify_id());
		
		if(app_id == null || app_id.equals("")){
			return 1;
		}
		
		// The list for an app is created the first time that app is seen. It stays until
		// removeTableAppGroup or cancelAll.
		ArrayList<GroupChatContent> contents = tableAppGroups.get(app_id);
		
		if(contents == null){
			contents = new ArrayList<GroupChatContent>();
			tableAppGroups.put(app_id,contents);
		}
		
		for(GroupChatContent it : contents){
			if(content.getParams().getIdentify_id().equals(it.getParams().getIdentify_id()))
			{
				isFind = true;
				break;
			}
		}
		
		if(!isFind)//不存在该分组
		{
			contents.add(content);
		}
		
		return contents.size();
	}
	
	//混合APP
	private int getHybridGroupCount(GroupChatContent content){
		
		// Works like getExcelGroupCount, but the key is identify_id with its underscore suffix
		// removed. There is no shortcut for an empty key, so even an empty key gets its own list
		// and is counted.
		boolean isFind = false;
		String app_id = GroupsHelper.removeUnderscoreSuffix(content.getParams().getIdentify_id());
		
		ArrayList<GroupChatContent> contents = hybridAppGroups.get(app_id);
		
		if(contents == null){
			contents = new ArrayList<GroupChatContent>();
			hybridAppGroups.put(app_id,contents);
		}
		
		for(GroupChatContent it : contents){
			if(content.getParams().getIdentify_id().equals(it.getParams().getIdentify_id()))
			{
				isFind = true;
				break;
			}
		}
		
		if(!isFind)//不存在该分组
		{
			contents.add(content);
		}
		
		return contents.size();
	}
	
	//申请加入
	private void notifyApplyJoin(GroupChatContent content){
		
		// A new random id is used both as the notification id and as the request code, so every
		// join request stays as its own notification. Math.abs(Integer.MIN_VALUE) stays negative,
		// which still works as an id.
		int id = Math.abs(new Random().nextInt());
		String text = content.getContent();
		
		ArrayList<String> taskIds = new ArrayList<String>();
		taskIds.add(content.getTask_id());
		
		Intent intent = new Intent();
		// The inner intent carries only this action; NotifyJumpActivity decides which screen it
		// leads to.
		intent.setAction("action.notify.applyjoin");
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(
		IKanApplication.appContext, id, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle("新的加入申请")
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
	    this.postNotification(id, notification);
	}
	
	//获取iflow类型应用多个应用数量
	private int getIflowGroupCount(GroupChatContent content){
		
		boolean isFind = false;
		// Same rules as getExcelGroupCount, keyed by getNativeFlowAppId and stored in iflowAppGroups.
		String app_id = GroupsHelper.getNativeFlowAppId(content.getParams().getIdentify_id());
		
		if(app_id == null || app_id.equals("")){
			return 1;
		}
		
		ArrayList<GroupChatContent> contents = iflowAppGroups.get(app_id);
		
		if(contents == null){
			contents = new ArrayList<GroupChatContent>();
			iflowAppGroups.put(app_id,contents);
		}
		
		for(GroupChatContent it : contents){
			if(content.getParams().getIdentify_id().equals(it.getParams().getIdentify_id()))
			{
				isFind = true;
				break;
			}
		}
		
		if(!isFind)//不存在该分组
		{
			contents.add(content);
		}
		
		return contents.size();
	}
	
	private int getIflow2GroupCount(GroupChatContent content){
		
		boolean isFind = false;
		// Same rules as getExcelGroupCount, keyed by getWebFlowAppId and stored in
		// iflow2AppGroups.
		String app_id = GroupsHelper.getWebFlowAppId(content.getParams().getIdentify_id());
		
		if(app_id == null || app_id.equals("")){
			return 1;
		}
		
		ArrayList<GroupChatContent> contents = iflow2AppGroups.get(app_id);
		
		if(contents == null){
			contents = new ArrayList<GroupChatContent>();
			iflow2AppGroups.put(app_id,contents);
		}
		
		for(GroupChatContent it : contents){
			if(content.getParams().getIdentify_id().equals(it.getParams().getIdentify_id()))
			{
				isFind = true;
				break;
			}
		}
		
		if(!isFind)//不存在该分组
		{
			contents.add(content);
		}
		
		return contents.size();
	}
	
	//清空工作计划
	public void clearWorkPlans(){
		workPlanContents.clear();
	}
	
	//显示销售目标的通知
	public void notifySaleTarget(GroupChatContent content){
		
		// The item is added before the size is read, so a first distinct target gives size 1, no
		// count and a detail tap. A second distinct target gives " (2)" and a feed tap.
		if(isNewSaleTarget(content))//尝试添加
		{
		   saleTargetContents.add(content);
		}
		
		// getSegmentFromName takes the item id out of identify_id. It is only passed on when this
		// is the only pending sales target.
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
		
		String title = "新的销售目标动态";
		if(saleTargetContents.size() > 1){
			title += " ("+saleTargetContents.size()+")";
		}
		
		String text = content.getContent();
		Intent intent = new Intent();
		
		//只有一条消息
		if(saleTargetContents.size() <= 1)
		{
			intent.setAction("action.notify.saleTarget");
			intent.putExtra("INTENT_CRM_SALE_TARGET_ID_KEY", id);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			
			// Comments, pictures and voice messages ask the detail screen to open on its feed
			// section.
			if(content.getParams().getMsg_type().equals("salestarget_comment") || 
					content.getParams().getMsg_type().equals("pic") ||
					content.getParams().getMsg_type().equals("voice")){
				intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
			}
		}
		else //显示历史动态
		{
			intent.setAction("action.notify.historyfeed");//显示feed动态
			intent.putExtra("INTENT_FEED_MODULE_KEY", "salestarget");
		}
		
		// These two flags are set on the inner intent, and the outer jump intent below receives
		// the same two flags separately.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				saleTargetNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
	    
	    this.postNotification(saleTargetNotifyId, notification);
	}
	
	public void clearWorkRecords(){
		workRecordContents.clear();
	}
	
	//excel类型应用待处理
	public void notifyTableAppTodo(GroupChatContent content){
		
		String appId = content.getParams().getItem_id();
		// The app is chosen by params app_id. Without a matching table-app config, nothing is
		// posted.
		String todoApp = content.getParams().getApp_id();
		
		ApplicationConfigContent.ApplicationConfigItem config = null;
		config = AppSettingsStore.findTableAppById(todoApp);
		
		if(config == null){
			return;
		}
		
		String appName = config.getName();
		// Only the app name in brackets is shown; the message content is not.
		String text = "["+appName+"]";
		
		Intent intent = new Intent();
		intent.setAction("action.notify.exceltable");
		intent.putExtra("INTENT_EXCEL_APP_ID", todoApp);
		
		// The id hashes the app id together with the config's update-module string. Later to-dos
		// for the same app therefore replace the earlier one, and no count is kept.
		int notifyId = (todoApp+config.getTableItemUpdateModule()).hashCode();
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				notifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle("新的待处理")
		.setContentText(text)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
	    
	    this.postNotification(notifyId, notification);
	}
	
	//获取发送消息人数
	public int countUniqueSenders() {
				
		// Counts distinct sender user ids in chatContents. Each sender is resolved within the room
		// the message came from: "ssl_" plus sender, "p2p_" plus sender, or rid. Senders whose
		// user lookup fails are not counted.
		ArrayList<String> users = new ArrayList<String>();
				
		for(GroupChatContent content : chatContents)
		{
			String groupId = "";
			if(content.getSsl().equals("true"))//职位私信
			{
				groupId =  "ssl_"+content.getFrom();
			}
			else if(content.getIsSendByP2P().equals("true"))//人员私信
			{
				groupId = "p2p_"+content.getFrom();
			}
			else{
				groupId = content.getRid();
			}
			
			GroupInfoContent.GroupUser user = GroupDataService.getInstance().findGroupUser(groupId, content.getFrom());
			if(user != null)
			{
				//第一条信息的来源是集合的一个元素
				if(chatContents.indexOf(content) == 0)
				{
					users.add(user.getUser_id());
				}
				
			    // A user is appended only after the scan reaches the last index without a match.
			    // Example: senders u1, u2, u1 give [u1], then [u1, u2], and then a break on u1, so
			    // the result is 2.
			    for(int i = 0; i < users.size(); i++)
				{
					if((users.get(i)).equals(user.getUser_id()))
					{
						break;
					}
					
					if(i == users.size() - 1)
					{
						users.add(user.getUser_id());
					}
				}
			}
		}
		
		//返回发送人数
		int count = users.size();
		return count;
	}
	
  //系统任务动态通知
	public void notifySystemTask(GroupChatContent content){

		// Appended without a duplicate check; the list only drives the title count.
		systemTaskContents.add(content);
				
		String title = "系统任务动态动态";
		int count = systemTaskContents.size();
		if(count > 1){
			title += " ("+count+")";
		}
		
		String text = content.getContent();
		Intent intent = new Intent();
		
		intent.setAction(WebAppActivity.ACTION_NOTIFY_WEBAPP_DETAIL);
		// The web URL ends with identify_id after GlobalDefine.systemPrefix has been removed from
		// it.
		intent.putExtra("INTENT_WEB_URL_KEY","https://www.vendor-site.example/systemtask/"+
				content.getParams().getIdentify_id().replace(GlobalDefine.systemPrefix, ""));
		
		// Each system item gets its own id from the identify_id hash, so different items stack
		// while repeats of one item replace each other. The title count still covers every item
		// appended so far.
		int notifyId = content.getParams().getIdentify_id().hashCode();
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				notifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(notifyId, notification);
	}
	
	//系统任务待处理动态通知
		public void notifySystemTaskPending(GroupChatContent content){
			
			// Uses the same target and id scheme as notifySystemTask but keeps no list, so the
			// title never carries a count.
			String text = content.getContent();
			Intent intent = new Intent();
			
			intent.setAction(WebAppActivity.ACTION_NOTIFY_WEBAPP_DETAIL);
			intent.putExtra("INTENT_WEB_URL_KEY","https://www.vendor-site.example/systemtask/"+
					content.getParams().getIdentify_id().replace(GlobalDefine.systemPrefix, ""));
			
			int notifyId = content.getParams().getIdentify_id().hashCode();
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			Intent real = new Intent(IKanApplication.appContext,
					   NotifyJumpActivity.class);
			real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
			real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			
			PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
					notifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

			Notification notification = new Notification.Builder(IKanApplication.appContext)
			.setSmallIcon(R.drawable.icon_transparent)
			.setContentTitle("新的系统任务待处理")
			.setContentText(text)
			.setContentText(text)
			.setContentIntent(contentIntent)
			.build();
			
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			
			if(AppSettingsStore.isVibrateEnabled()){
		    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
		    } 
	        notification.defaults |= Notification.DEFAULT_LIGHTS;
		    long vol = AppSettingsStore.getSoundOffRemainingMillis();
		    if(vol == 0){
		    	String sound[] = AppSettingsStore.getCommonSound();
		    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
		    		notification.sound = Uri.parse(sound[1]);
		    	}else{
		    		notification.defaults |= Notification.DEFAULT_SOUND;
		    	}
		    }
		    
		    this.postNotification(notifyId, notification);
		}
	
	/**
	 * Replaces the shared static workboardBuilder with a fresh one and posts it straight through
	 * the manager under workboardNotifyId. Because it bypasses postNotification, there is no
	 * cancel-first step and no exception catch. The tap intent uses request code 0.
	 */
	public void showWorkboardDeadline(WorksInOneDayContent workContent){
		
        workboardBuilder = new NotificationCompat.Builder(IKanApplication.appContext);
        workboardBuilder.setContentText(workContent.getContent())
               .setContentTitle("工作板时间到期").setSmallIcon(R.drawable.icon_workboard_notify);
                           
        workboardBuilder.setTicker("工作板时间到期");
        workboardBuilder.setContentText(workContent.getContent());
      	workboardBuilder.setAutoCancel(true);
      	
        // Only sound depends on the settings here. Unlike the Notification.Builder paths, no
        // vibrate or lights defaults are added.
        long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		workboardBuilder.setSound(Uri.parse(sound[1]));
	    	}else{
	    		// setDefaults replaces the builder's defaults rather than adding to them, so
	    		// DEFAULT_SOUND is the only default applied.
	    		workboardBuilder.setDefaults(Notification.DEFAULT_SOUND);
	    	}
	    }
        
	    Intent intent = new Intent();
		intent.setAction("action.notify.workboard");
			
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				0, real, PendingIntent.FLAG_CANCEL_CURRENT);
		
	    workboardBuilder.setContentIntent(contentIntent);
	    
	    // Also the notification that the countdown handler stops updating once its percent reaches
	    // 100.
	    notificationManager.notify(workboardNotifyId, workboardBuilder.build());
	}
	
	//显示工作计划动态
	public void notifyWorkPlan(GroupChatContent content){
		//添加工作计划任何动态
		if(isNewWorkPlan(content))//尝试添加
		{
			workPlanContents.add(content);
		}
				
		// The item id comes from identify_id and is only used when this is the only pending work
		// plan.
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
				
		String title = "新的工作计划动态";
		if(workPlanContents.size() > 1){
			title += " ("+workPlanContents.size()+")";
		}
			
		String text = content.getContent();
		Intent intent = new Intent();
		
		//只有一条消息
		if(workPlanContents.size() <= 1)
		{
			intent.setAction("action.notify.workPlanDetail");
			intent.putExtra("INTENT_WORK_PLAN_ID", id);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			
			// Work-plan comments, pictures and voice set INTENT_WORK_PLAN_Feed. The other modules
			// use INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY for the same case.
			if(content.getParams().getMsg_type().equals("workplan_comment") || 
					content.getParams().getMsg_type().equals("pic") ||
					content.getParams().getMsg_type().equals("voice")){
				intent.putExtra("INTENT_WORK_PLAN_Feed", true);
			}
		}
		else //显示历史动态
		{
			intent.setAction("action.notify.historyfeed");//显示feed动态
			intent.putExtra("INTENT_FEED_MODULE_KEY", "workplan");
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				workPlanNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(workPlanNotifyId, notification);
	}
	
	//显示工作交接动态
	public void notifyWorkHandover(GroupChatContent content){
		//添加动态
		if(isNewWorkHandover(content))//尝试添加
		{
			workHandoverContents.add(content);
		}
		
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
			
		String title = "新的工作交接动态";
		if(workHandoverContents.size() > 1){
			title += " ("+workHandoverContents.size()+")";
		}
			
		String text = content.getContent();
		Intent intent = new Intent();
		
			//显示历史动态
		intent.setAction("action.notify.historyfeed");//显示feed动态
		// Handovers always open the handover feed, whatever the count; the list only changes the
		// title.
		intent.putExtra("INTENT_FEED_MODULE_KEY", "workhandover");
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				workHandoverNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(workHandoverNotifyId, notification);
	}
	
	//显示工作记录的动态
	public void notifyWorkRecord(GroupChatContent content){
		
		if(isNewWorkRecord(content))//尝试添加
		{
		   workRecordContents.add(content);
		}
		
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
		
		String title = "新的工作记录动态";
		if(workRecordContents.size() > 1){
			title += " ("+workRecordContents.size()+")";
		}
		
		Intent intent = new Intent();
		
		//只有一条消息
		if(workRecordContents.size() <= 1)
		{
			intent.setAction("action.notify.workrecord");
			intent.putExtra("INTENT_RECORD_ID_KEY", id);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			
			if(content.getParams().getMsg_type().equals("workrecord_comment") || 
					content.getParams().getMsg_type().equals("pic") ||
					content.getParams().getMsg_type().equals("voice")){
				
				intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
			}
		}
		else //显示历史动态
		{
			intent.setAction("action.notify.historyfeed");//显示feed动态
			intent.putExtra("INTENT_FEED_MODULE_KEY", "workrecord");
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				workRecordNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		// The content text is empty, so only the title and its count show. notifyCustomer does the
		// same.
		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText("")
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(workRecordNotifyId, notification);
	}
	
	/**
	 * Returns true when every cached chat has the same rid and the same ssl flag as the first one.
	 * Example: rids r1, r1, r2 give false, and r1 without ssl followed by r1 with ssl also gives
	 * false. It reads element 0 directly, so chatContents must not be empty; notifyChat only calls
	 * it once there are at least two messages.
	 */
	public boolean isSameRoom(){
		GroupChatContent temp = chatContents.get(0);
		
		for(int i = 1; i < chatContents.size();i++)
		{
			if(!temp.getRid().equals(chatContents.get(i).getRid()))
			{
				return false;
			}else{
				
				if(temp.getRid().equals(chatContents.get(i).getRid()) 
						&&!temp.getSsl().equals(chatContents.get(i).getSsl()))
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Looks only at the first cached chat. An empty cache gives false.
	 */
	public boolean isSslChat(){
		
		if(!chatContents.isEmpty()){
			if(chatContents.get(0).getSsl().equals("true")){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Null params give false; otherwise only msg_type "del_task" counts.
	 */
	public boolean isDelTask(GroupChatContent content){
		if(content.getParams() == null){
			return false;
		}
		if((content.getParams().getMsg_type().equals("del_task"))){
			return true;
		}
		return false;
	}
	
	//判断任务即将到期
	public boolean isTaskWillEnd(GroupChatContent content){
		if(content.getParams() == null){
			return false;
		}
		if((content.getParams().getMsg_type().equals("task_will_end"))){
			return true;
		}
		return false;
	}
	
	//判断蕃茄钟
	public boolean isTomatoClock(GroupChatContent content){
		
		// Covers start, success and failure. Null params give false.
		if(content.getParams() == null){
			return false;
		}
		
		if((content.getParams().getMsg_type().equals("tomato_clock_start"))){
			return true;
		}else if((content.getParams().getMsg_type().equals("tomato_clock_success"))){//成功
			return true;
		}else if((content.getParams().getMsg_type().equals("tomato_clock_failed"))){//失败
			return true;
		}
		return false;
	}
	
	/**
	 * The && short-circuits, so params are read only after isTomatoClock has confirmed they are
	 * non-null. msg_from_user is then compared with the current user id.
	 */
	public boolean isSelfTomato(GroupChatContent content){
        return (isTomatoClock(content)&&
				content.getParams().getMsg_from_user().equals(UserSession.getCurrentUser().getId()));
	}
	
	/**
	 * Urgent announcements (is_urgent "1") skip the status bar: the detail is fetched off the main
	 * thread and shown as a dialog activity. All other announcements are counted in
	 * announcementContents and shown as one notification under announcementNotifyId.
	 */
	public void notifyAnnouncement(GroupChatContent content){//公告
		
		// Declared final so the background task below can read it.
		final String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
		
		//紧急公告
		if(content.getParams().getIs_urgent().equals("1"))
		{
			//显示紧急公告
			new  AsyncTask<Void,Void,AnnouncementDetailContent>(){
				@Override
				protected AnnouncementDetailContent doInBackground(Void... params) {
					
					// Runs on NetTask.executor and needs a logged-in user for the id and token
					// sent with the request.
					UserProfile user = UserSession.getCurrentUser();
					return GroupApi.getAnnouncementDetail(user.getId(),
							user.getToken(),UserSession.getCompanyId(), id);
				}
				
				@Override
				protected void  onPostExecute(AnnouncementDetailContent content)
				{
					super.onPostExecute(content);
					// A null response ends the task, and nothing is shown for the urgent
					// announcement.
					if(content == null){
						return;
					}
					
					// Any one of three markers counts as success: result "TRUE", result "OK", or
					// save "OK".
					if(content.getResult().equals("TRUE")||
							content.getResult().equals("OK")||
							content.getSave().equals("OK"))
					{
						//清除草稿
						GroupDataService.getInstance().clearNotice("ann_"+id);
						
						// Started from the AlarmService instance rather than an activity, which is
						// why NEW_TASK is needed. Together with MULTIPLE_TASK, each urgent dialog
						// gets a task of its own.
						Intent intent = new Intent(AlarmService.instance,AnnouncementDetailDialog.class);
			    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    		intent.putExtra("data", content.getData());
			    		AlarmService.instance.startActivity(intent);
					}
				}
			}.executeOnExecutor(NetTask.executor, new Void[]{});
		}
		else
		{
			//显示普通公告通知
			announcementContents.add(content);
					
			String title = "新的公告";
			if(announcementContents.size() > 1){
				title += " ("+announcementContents.size()+")";
			}
			
			String text = content.getContent();
			Intent intent = new Intent();
			// A single announcement opens its detail by id. Two or more open the announcement
			// list.
			if(announcementContents.size() <= 1)
			{//只有一条公告
				intent.setAction("action.notify.announcement");
				intent.putExtra("INTENT_ANNOUNCEMENT_KEY", id);
			}
			else
			{
				intent.setAction("action.notify.announcementlist");
			}
			// The from-notify flag is set in both cases.
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			Intent real = new Intent(IKanApplication.appContext,
					   NotifyJumpActivity.class);
			real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
			real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			
			PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
					announcementNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

			Notification notification = new Notification.Builder(IKanApplication.appContext)
			.setSmallIcon(R.drawable.icon_transparent)
			.setContentTitle(title)
			.setContentText(text)
			.setContentIntent(contentIntent)
			.build();
			
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			
			if(AppSettingsStore.isVibrateEnabled()){
		    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
		    } 
	        notification.defaults |= Notification.DEFAULT_LIGHTS;
		    long vol = AppSettingsStore.getSoundOffRemainingMillis();
		    if(vol == 0){
		    	String sound[] = AppSettingsStore.getCommonSound();
		    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
		    		notification.sound = Uri.parse(sound[1]);
		    	}else{
		    		notification.defaults |= Notification.DEFAULT_SOUND;
		    	}
		    }
			
			this.postNotification(announcementNotifyId, notification);
		}
	}
	
	//显示待处理申请的动态
	public void notifyApplication(GroupChatContent content){
		
		// Counts into flowContents through isNewFlow and posts under applicationNotifyId.
		// notifyFlow below counts into applicationContents under flowNotifyId, so the two keep
		// separate counts and separate notifications.
		if(isNewFlow(content))//尝试添加
		{
		   flowContents.add(content);
		}
		
		Log.v("TAG",content.getParams().getMsg_type());
		
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
		
		String title = "新的待处理申请";
		if(flowContents.size() > 1){
			title += " ("+flowContents.size()+")";
		}
		
		String text = content.getContent();
		Intent intent = new Intent();
		
		//只有一条消息
		if(flowContents.size() <= 1)
		{
			intent.setAction("action.notify.application");
			intent.putExtra("INTENT_APPLICATION_ID_KEY", id);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
		}
		else //显示申请列表
		{
			// Several pending items open the flow list on its application tab rather than a
			// history feed.
			intent.setAction("action.notify.flowlist");
			intent.putExtra("INTENT_APPLICATION_TAB_KEY", true);
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				applicationNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(applicationNotifyId, notification);
	}
	
	//显示流程的动态
	public void notifyFlow(GroupChatContent content){
		
		// dispatchNotice sends flow_notice messages here. Items are counted in
		// applicationContents.
		if(isNewApplication(content))//尝试添加
		{
		   applicationContents.add(content);
		}
		
		Log.v("TAG",content.getParams().getMsg_type());
		
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
		
		String title = "新的申请动态";
		if(applicationContents.size() > 1){
			title += " ("+applicationContents.size()+")";
		}
		
		String text = content.getContent();
		Intent intent = new Intent();
		
		//只有一条消息
		if(applicationContents.size() <= 1)
		{
			intent.setAction("action.notify.application");
			intent.putExtra("INTENT_APPLICATION_ID_KEY", id);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			
			if(content.getParams().getMsg_type().equals("flow_comment") ||
					content.getParams().getMsg_type().equals("pic") ||
					content.getParams().getMsg_type().equals("voice")){
				intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
			}
		}
		else //显示历史动态
		{
			intent.setAction("action.notify.historyfeed");//显示feed动态
			intent.putExtra("INTENT_FEED_MODULE_KEY", "flow");
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				flowNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		// Posted under flowNotifyId, separate from the applicationNotifyId that notifyApplication
		// uses.
		this.postNotification(flowNotifyId, notification);
	}
	
	/**
	 * Caches each message before the self-check, so the current user's own messages take part in
	 * the room and sender checks of later chat notifications. The room key is "ssl_" plus sender
	 * for position chats, "p2p_" plus sender for person chats, and rid otherwise; an unknown room
	 * posts nothing. If every cached chat shares one room, a tap opens that chat; otherwise it
	 * opens the chat list.
	 */
	@SuppressLint("NewApi")
	public void notifyChat(GroupChatContent content)
	{
		chatContents.add(content);
        
		if(content.getFrom().equals(UserSession.getCurrentUser().getId())){
			return;
		}
						
		String groupId = "";
		if(content.getSsl().equals("true"))
		{
			groupId =  "ssl_"+content.getFrom();
		}
		else if(content.getIsSendByP2P().equals("true"))
		{
			groupId = "p2p_"+content.getFrom();
		}
		else
		{
			groupId = content.getRid();
		}
		
		GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(groupId);
		
		// A failed room lookup stops here, but the message stays in chatContents.
		if(group == null){
			return;
		}
		
		String groupName = group.getGroup_name();
		GroupInfoContent.GroupUser user = GroupDataService.getInstance().findGroupUser(groupId, content.getFrom());
		if(user != null)
		{
			user.getNickname();
		}
		
		String obj = null;
		
		if(!content.getSsl().equals("true"))
		{
		    if(content.getType().equals("upload_file") ||
			content.getType().equals("share_file")){
			
		        obj = content.getContent();
				
		    }else if(content.getParams().getMsg_type().equals("text")||
			         content.getParams().getMsg_type().equals("task_comment")){
		    	obj = content.getContent();
				
		    }else if(content.getParams().getMsg_type().equals("pic")){
			    content.getParams().getFace_type().equals("");
                
		    }else{
		    	content.getParams().getMsg_type().equals("voice");
		    }
		}
        
		boolean isSameRoom = true;
		
		if(chatContents.size() == 1)
		{
			isSameRoom = true;
		}
		else
		{
			//判断是否来自同一聊天室
			isSameRoom = isSameRoom();
			
			//计算消息来自多少人
			countUniqueSenders();
			
			chatContents.size();
		}
		
		//默认是群聊
		boolean isSSLChat = false;
		if(isSameRoom)
		{
			// With a single room, the ssl flag of the first cached chat decides between the
			// private-chat action and the group-chat action.
			isSSLChat = isSslChat();
		}

		Intent real = null;
		if(isSameRoom)
		{
			real = new Intent();
			
			if(isSSLChat) 
			{
				real.setAction(PrivateChatActivity.ACTION_NOTIFY_SSL_CHAT);
			}
			else{
				real.setAction(ChatActivity.NOTIFY_ACTION);
			}
			
			// groupId and groupName come from this newest message. In the same-room case, that is
			// also the room of every cached message.
			real.putExtra("INTENT_GROUP_ID_KEY",groupId);
			real.putExtra("INTENT_GROUP_NAME_KEY", groupName);
			real.putExtra("INTENT_FROM_NOFITY_KEY", true);
			real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else
		{
			real = new Intent();
			real.setAction("action.notify.smartcovertab.chatlist");
			real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Messages from mixed rooms lead to the chat list, with tab 1 selected.
			real.putExtra("INTENT_CHOSE_TAB_KEY", 1);
		}
						
		Intent detail = new Intent(IKanApplication.appContext,
								   NotifyJumpActivity.class);
		detail.putExtra("INTENT_NOTIFY_JUMP_KEY", real);
		detail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				chatNotifyId, detail, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// No title or text are set. The notification carries only the icon, the tap intent and the
		// alert settings below.
		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		// Every chat message shares the fixed chatNotifyId, which cancelChatNotifications removes.
		this.postNotification(chatNotifyId, notification);
	}
	
	//显示打卡相关通知
	public void notifyCheckin(int checkinType)
	{
		// Without a logged-in user, nothing is posted.
		if(UserSession.getCurrentUser() == null){
			return;
		}
		
		Intent intent = new Intent();
		intent.setAction("action.notify.checkin");
		intent.putExtra("INTENT_COMPANY_CHECKIN_DIALOG", checkinType);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The inner intent uses CLEAR_TOP and SINGLE_TOP but not NEW_TASK; the outer jump intent
		// adds NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		String title = "示例协作提醒";
		
		String text = "";
		// Types 3 and 4 get their own texts. Any other type posts with an empty text.
		if(checkinType == 3)
		{
			text = "上班了,请打卡";
		}
		else if(checkinType == 4)
		{
			text = "下班了,请打卡"; 
		}
		
		// A random id keeps each check-in reminder as its own notification.
		int notificationId = Math.abs(new Random().nextInt());
							
		Intent real = new Intent(IKanApplication.appContext,
								   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				notificationId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
	    this.postNotification(notificationId, notification);
	}
	
	/**
	 * Removes the shared chat notification and empties chatContents, so the next chat message
	 * starts from a one-message cache with no room comparison.
	 */
	public void cancelChatNotifications()
	{
		if(notificationManager != null)
		{
			notificationManager.cancel(chatNotifyId);
		}
				
		clearChats();
	}
	
	/**
	 * Posts a per-task completion notification whose id and request code are the absolute value of
	 * the task_id hash. It therefore neither replaces nor is replaced by the shared task
	 * notification, while a second completion of the same task replaces the first. A tap opens the
	 * job detail for that one task, and no list is updated.
	 */
	public void notifyTaskDone(GroupChatContent content){
	
		String groupName = "";
		
		String groupId = "";
		// Only the p2p and rid cases are told apart here. The room name stays empty when the group
		// is unknown.
		if(content.getIsSendByP2P().equals("true"))//人员私信
		{
			groupId = "p2p_"+content.getFrom();
		}
		else{
			groupId = content.getRid();
		}
		
		GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(groupId);
		if(group != null)
		{
			groupName = group.getGroup_name();
		}
		
		// Different tasks give different ids unless their hashes collide.
		int notifyId = Math.abs(content.getTask_id().hashCode());		
		String text = content.getContent();
				
		String title = ("完成任务");
				
		ArrayList<String> taskKeys = new ArrayList<String>();
		taskKeys.add(content.getTask_id());
				
		Intent intent = new Intent();
		intent.setAction("action.notify.jobdetail");
		intent.putExtra("INTENT_GROUP_NAME_KEY", groupName);
		intent.putExtra("INTENT_JOB_INDEX_KEY", 0);
		intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", taskKeys);
				
		if(!isFeedMessage(content)){
			intent.putExtra("INTENT_JOB_TO_FEED_KEY", true);
		}
				
		Intent real = new Intent(IKanApplication.appContext,
					   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
    	real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				notifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(notifyId, notification);
	}
	
	
	/**
	 * Cancels every notification this app has posted, then resets the module lists and per-app
	 * maps, so every count starts again from one.
	 */
	public void cancelAll(){
	//全部清除       		
		if(notificationManager != null)
		{
			notificationManager.cancelAll();
		}
		
		clearChats();
		clearTasks();
		clearFlows();
		clearApplications();
		clearAnnouncements();
		clearCustomers();
		clearWorkRecords();
		clearDailylogs();
		clearSaleTargets();
		clearSaleChances();
		clearProjects();
		clearWorkHandovers();
		clearSystemNotices();
		clearWorkPlans();
	
		tableAppGroups.clear();
		iflowAppGroups.clear();
		iflow2AppGroups.clear();
		hybridAppGroups.clear();
	}
	
	//显示客户的通知
	public void notifyCustomer(GroupChatContent content){
		
		if(isNewCustomer(content))//尝试添加
		{
		   customerContents.add(content);
		}
		
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
		
		String title = "新的客户动态";
		if(customerContents.size() > 1){
			title += " ("+customerContents.size()+")";
		}
		
		Intent intent = new Intent();
		
		//只有一条消息
		if(customerContents.size() <= 1)
		{
			intent.setAction("action.notify.customerdetail");
			intent.putExtra("INTENT_CUSTOMER_ID_KEY", id);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			
			if(content.getParams().getMsg_type().equals("customer_comment") || 
					content.getParams().getMsg_type().equals("pic") ||
					content.getParams().getMsg_type().equals("voice")){
				intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
			}
		}
		else //显示历史动态
		{
			intent.setAction("action.notify.historyfeed");//显示feed动态
			intent.putExtra("INTENT_FEED_MODULE_KEY", "customer");
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				customerNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText("")
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(customerNotifyId, notification);
	}
	
	/**
	 * Removes the mail notification. It also empties chatContents, in the same way as
	 * cancelChatNotifications.
	 */
	public void cancelMailNotification()
	{
		if(notificationManager != null)
		{
			notificationManager.cancel(mailNotifyId);
		}
				
		clearChats();
	}

	//显示日报动态
	public void notifyDailylog(GroupChatContent content){
		
		if(isNewDailylog(content))//尝试添加
		{
		   dailylogContents.add(content);
		}
		
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
		String title = "新的日报动态";
		if(dailylogContents.size() > 1){
			title += " ("+dailylogContents.size()+")";
		}
		
		String text = content.getContent();
		Intent intent = new Intent();
		
		//只有一条消息
		if(dailylogContents.size() <= 1)
		{
			// The date and the part ("user" or "group") are parsed from identify_id. id is passed
			// as the other user's id for "user" and as the group id for "group". Any other part
			// leaves the intent without an action, though it still carries the date.
			DateTime date = GroupsHelper.parseDateTimeFromName(content.getParams().getIdentify_id());
			
			String part = GroupsHelper.getPartFromName(content.getParams().getIdentify_id());
			
			if(part.equals("user")){
				intent.setAction("action.notify.userlog");
				intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", id);
			}
			else if(part.equals("group")){
				intent.setAction("action.notify.grouplog");
				intent.putExtra("INTENT_GROUP_ID_KEY", id);
			}
			intent.putExtra("INTENT_DATETIME_KEY", date);
			
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			
			if(content.getParams().getMsg_type().equals("dailylog_comment") || 
					content.getParams().getMsg_type().equals("pic") ||
					content.getParams().getMsg_type().equals("voice")){
				intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
			}
		}
		else //显示历史动态
		{
			intent.setAction("action.notify.historyfeed");//显示feed动态
			intent.putExtra("INTENT_FEED_MODULE_KEY", "dailylog");
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				dailylogNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
	    this.postNotification(dailylogNotifyId, notification);
	}
	
	
	//excel类型应用
	public void removeTableAppGroup(String app_id){
		// Dropping the key restarts that app's count, so its next notification shows no count and
		// opens the item directly. The other remove methods below do the same for their own maps.
		tableAppGroups.remove(app_id);
	}
	
	/**
	 * Shows one notification per table app. The id is the app id hash, the count is the number of
	 * distinct items for that app, and the tap target depends on the config's type strings for
	 * comment, update/new, delete and create. Without a config entry, only msg_types ending in
	 * "_notice2post" go on; they are titled by the message content, keyed by params app_id, and
	 * open the create screen.
	 */
	public void notifyTableApp(GroupChatContent content){
		
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
		String app_id = GroupsHelper.getTableAppId(content.getParams().getIdentify_id());
				
		// Counting happens before the config checks, so the item is registered even when the
		// method later returns without posting.
		int count = getExcelGroupCount(content);//判断上次有没有相同的应用
		
		String countText = "";
		if(count > 1){
			countText = " ("+count+")";
		}
		
		Intent intent = new Intent();
		
		//config可能为null，在创建excel过程中
		String title = "";
		String text = "";
		ApplicationConfigContent.ApplicationConfigItem config = null;
		
		ApplicationConfigContent content1 = GroupDataService.getInstance().getApplicationConfig();
		// When getApplicationConfig() is null, config stays null, title and text stay empty, and posting
		// goes on.
		if(null != content1){
			config = content1.getTableAppById(app_id);
			
			if(config == null){
				if(content.getParams() != null && 
					content.getParams().getMsg_type().endsWith("_notice2post")){//excel表格通知
					
					title = content.getContent();
				    
				    // From here on, the notification id hashes params app_id instead of the id
				    // derived from identify_id.
				    app_id = content.getParams().getApp_id();
					
				}else{
					return;
				}
			}else{
				title = "新的["+config.getName()+"]动态"+countText;
				text = content.getContent();
			}
		}
		
		if(count <= 1)
		{
			
			// config is null either for a "_notice2post" message or because no application config
			// was loaded. Both cases go to the create screen, with the module taken from the part
			// of identify_id before the first underscore, so "mod_7" gives "mod".
			if(config == null){//excel表格创建中
				intent.setAction("action.notify.excelcreate");
				intent.putExtra("INTENT_EXCEL_APP_ID", content.getParams().getApp_id());
				intent.putExtra("INTENT_INDETIFY_ID", content.getParams().getIdentify_id());
				intent.putExtra("INTENT_FEED_MODULE_KEY", content.getParams().getIdentify_id().split("_")[0]);
				intent.putExtra("INTENT_CREATE_FROM_NOTICE", true);
			}
			else if(content.getParams().getMsg_type().equals(config.getTableAppCommentType()) ||
			     content.getParams().getMsg_type().equals("pic") || 
			     content.getParams().getMsg_type().equals("voice")){
			
				// Comments, pictures and voice open the table item on its feed. A msg_type that
				// matches none of the config types leaves the intent without an action.
				intent.setAction("action.notify.exceldetail");//显示具体表格的动态
				intent.putExtra("INTENT_EXCEL_APP_ID", app_id);
				intent.putExtra("INTENT_EXCEL_ID", id);
				intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
		    }
			else if(content.getParams().getMsg_type().equals(config.getTableAppUpdateType()) ||
				 content.getParams().getMsg_type().equals(config.getTableAppNewType())){
				
				//更新动态
				intent.setAction("action.notify.exceldetail");//显示具体表格的动态
				intent.putExtra("INTENT_EXCEL_APP_ID", app_id);
				intent.putExtra("INTENT_EXCEL_ID", id);
			}		
			else if(content.getParams().getMsg_type().equals(config.getTableAppDeleteType()))
			{
				// A delete opens the app's table list instead of the single item.
				intent.setAction("action.notify.exceltable");
				intent.putExtra("INTENT_EXCEL_APP_ID", app_id);
			}
			else if(content.getParams().getMsg_type().equals(config.getTableAppCreateType()))
			{
				intent.setAction("action.notify.excelcreate");
				intent.putExtra("INTENT_EXCEL_APP_ID", app_id);
				intent.putExtra("INTENT_INDETIFY_ID", content.getParams().getIdentify_id());
				intent.putExtra("INTENT_FEED_MODULE_KEY", config.getTableAppModule());
				intent.putExtra("INTENT_CREATE_FROM_NOTICE", true);
			}
		}
		else
		{
			//同一报表显示多个动态
			intent.setAction("action.notify.historyfeed");//显示feed动态
			// Two or more items of the app open its history feed. The module comes from the
			// config, or from the identify_id prefix when there is none.
			intent.putExtra("INTENT_FEED_MODULE_KEY",config != null ? config.getTableAppModule() : content.getParams().getIdentify_id().split("_")[0]);
		}
		
		// The same app id gives the same notification and request code, so later items replace
		// earlier ones.
		int notifyId = app_id.hashCode();
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				notifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(notifyId, notification);
	}
	
	//混合APP
	public void removeHybridAppGroup(String app_id){
		// Restarts the count for one hybrid module key.
		hybridAppGroups.remove(app_id);
	}
	
	/**
	 * Posts a title-less notification with only text under genericNotifyId. The vibrate setting
	 * and the custom ringtone are ignored; the default sound is added only when no mute period is
	 * running.
	 */
	public void notifyGeneric(String text)
	{
		Intent real = new Intent();
		
		real.setClassName(IKanApplication.appContext, "");
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				genericNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	notification.defaults |= Notification.DEFAULT_SOUND;
	    }
		
		this.postNotification(genericNotifyId, notification);
	}
	
	//IFLOW2类型应用
	public void removeIflow2Group(String app_id){
		// Restarts the count for one iflow2 app key.
		iflow2AppGroups.remove(app_id);
	}
	
	//显示退适本动态
	public void notifyTuishiben(GroupChatContent content){
				
		// Duplicates are skipped by identify_id in systemContents. Whatever the count, a tap
		// always opens the tuishiben history feed.
		if(isNewSystem(content))//尝试添加
		{
		   systemContents.add(content);
		}
		
		String title = "新的系统动态";
		if(systemContents.size() > 1){
			title += " ("+systemContents.size()+")";
		}
		
		String text = content.getContent();
		Intent intent = new Intent();
		
		intent.setAction("action.notify.historyfeed");//显示feed动态
		// Because the target never depends on the count, the list only affects the title.
		intent.putExtra("INTENT_FEED_MODULE_KEY", "tuishiben");
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				tuishibenNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(tuishibenNotifyId, notification);
	}
	
	//IFLOW类型应用
	public void removeIflowGroup(String app_id){
		// Restarts the count for one native flow app key.
		iflowAppGroups.remove(app_id);
	}
	
	//混合APP待处理
	public void notifyTodoApp(GroupChatContent content){
		
		// The module key is identify_id with its underscore suffix removed. The hybrid config is
		// found by that module, and without it nothing is posted.
		String todo = GroupsHelper.removeUnderscoreSuffix(content.getParams().getIdentify_id());
		String url = content.getParams().getItem_id();
		
		ApplicationConfigContent.ApplicationConfigItem config = null;
		config = AppSettingsStore.findHybridAppByModule(todo);
		
		if(config == null){
			return;
		}
		
		String appName = config.getName();
		String text = "["+appName+"]";
		
		Intent intent = new Intent();
		intent.setAction(WebAppActivity.ACTION_NOTIFY_WEBAPP_DETAIL);
		// item_id is appended directly after "/list", with no separator in between.
		intent.putExtra("INTENT_WEB_URL_KEY","http://oa.office-suite.example/mobile/hybrid/"+todo+"/list"+url);
				
		// One notification per module, replaced by each later to-do of the same module.
		int notifyId = todo.hashCode();
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				notifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle("新的待处理")
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(notifyId, notification);
	}
		
	public void clearChats(){
		chatContents.clear();
	}
	
	
	/**
	 * Works like notifyTableApp for hybrid apps, keyed by the module, which is identify_id minus
	 * its underscore suffix. Distinct items are counted per module, the title names the app, a
	 * single item opens its web detail page, and several open the module feed. A missing
	 * application config, or a missing entry for this module, ends the method without posting,
	 * although the item has already been counted.
	 */
	public void notifyHybridApp(GroupChatContent content){
		
		String module = GroupsHelper.removeUnderscoreSuffix(content.getParams().getIdentify_id());
		
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
				
		int count = getHybridGroupCount(content);//判断上次有没有相同的应用
		
		String countText = "";
		if(count > 1){
			countText = " ("+count+")";
		}
				
		String title = "";
		String text = "";
		ApplicationConfigContent.ApplicationConfigItem config = null;
		
		ApplicationConfigContent content1 = GroupDataService.getInstance().getApplicationConfig();
		if(null != content1){
			config = content1.getHybridAppByModule(module);
			if(config == null){
				return;
			}else{
				title = "新的["+config.getName()+"]动态"+countText;
				text = content.getContent();
			}
		}
		
		Intent intent = new Intent();
		if(count <= 1)
		{
			if(null == config)
			{
				return;
			}
			// Comments, pictures and voice open the detail page with the chat flag set. The
			// comment type string is read from getIflowAppCommentType.
			if(content.getParams().getMsg_type().equals(config.getIflowAppCommentType()) ||
			     content.getParams().getMsg_type().equals("pic") || 
			     content.getParams().getMsg_type().equals("voice")){
			
				intent.setAction(WebAppActivity.ACTION_NOTIFY_WEBAPP_DETAIL);
				
				intent.putExtra("INTENT_WEB_CHAT_KEY",true);
				
				intent.putExtra("INTENT_WEB_URL_KEY",
						"http://oa.office-suite.example/mobile/hybrid/"+module+"/detail/"+id);
		    }
			else if(content.getParams().getMsg_type().equals(config.getHybridUpdateType()) ||
				 content.getParams().getMsg_type().equals(config.getHyBridAppNewType())||
				 content.getParams().getMsg_type().equals(config.getHybridNeedHandleType())||
				 content.getParams().getMsg_type().equals(config.getHyBridHandledType())||
				 content.getParams().getMsg_type().equals(config.getHyBridCreateType())){
				
				//待处理，队列  都进入详情页面
				intent.setAction(WebAppActivity.ACTION_NOTIFY_WEBAPP_DETAIL);
				// Update, new, need-handle, handled and create types all open the same detail
				// page. Any other type leaves the intent with no action.
				intent.putExtra("INTENT_WEB_URL_KEY",
						"http://oa.office-suite.example/mobile/hybrid/"+module+"/detail/"+id);
								
			}
		}
		else //同一报表显示多个动态
		{
			intent.setAction("action.notify.historyfeed");//显示feed动态
			if(null == config)
			{
				return;
			}
			intent.putExtra("INTENT_FEED_MODULE_KEY",config.getModule());
		}
		
		// All notices of one module share this id and so replace each other.
		int notifyId = module.hashCode();
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				notifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(notifyId, notification);
	}
	
	public void clearAnnouncements(){
		announcementContents.clear();
	}
	
	//IFLOW2类型应用
	public void notifySmartApp(GroupChatContent content){
		
		// The config is found by smartapp_id. The item id is identify_id without its iflow prefix,
		// URL-encoded into the page path.
		String app_id = content.getParams().getSmartapp_id();
		String id2 = GroupsHelper.removeIflowPrefix(content.getParams().getIdentify_id());
		
		ApplicationConfigContent.ApplicationConfigItem config = null;
		config = AppSettingsStore.findIflow2AppById(app_id);
		
		if(config == null){
			return;
		}
		
		String appName = config.getName();
		String text = "["+appName+"]";
		
		Intent intent = new Intent();
		intent.setAction(WebAppActivity.ACTION_NOTIFY_WEBAPP_DETAIL);
		// Besides the encoded item id, the path carries the current user id and session JWT.
		intent.putExtra("INTENT_WEB_URL_KEY",
				        "https://oa.office-suite.example/mobile/createApp/detailsList/" + Uri.encode(id2) +
				         "/"+UserSession.getUserId()+"/"+UserSession.getJwt());
		intent.putExtra("INTENT_WEB_TYPE_KEY", "7");
		
		// One notification per smart app and update-module string; no count is kept.
		int notifyId = (app_id+config.getIflowItemUpdateModule()).hashCode();
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				notifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle("新的待处理")
		.setContentText(text)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(notifyId, notification);
	}
	
	public void clearCustomers(){
		customerContents.clear();
	}
	
	//IFLOW2类型应用
	public void notifyIflow2App(GroupChatContent content){
		
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
		
		// The config is looked up by smartapp_id, while the count is keyed by getWebFlowAppId
		// applied to identify_id.
		String app_id = content.getParams().getSmartapp_id();
		int count = getIflow2GroupCount(content);//判断上次有没有相同的应用
		
		String countText = "";
		if(count > 1){
			countText = " ("+count+")";
		}
		
		Intent intent = new Intent();
		
		String title = "";
		String text = "";
		ApplicationConfigContent.ApplicationConfigItem config = null;
	
		ApplicationConfigContent content1 = GroupDataService.getInstance().getApplicationConfig();
		if(null != content1){
			config = content1.getIflow2AppById(app_id);
			if(config == null){
				return;
			}else{
				title = "新的["+config.getName()+"]动态"+countText;
				text = content.getContent();
			}
		}
		
		if(count <= 1)
		{
			// config is null here only when getApplicationConfig() returned null, since a missing app
			// entry has already returned above.
			if(null == config)//excel表格创建中
			{
				intent.setAction("action.notify.excelcreate");
				intent.putExtra("INTENT_EXCEL_APP_ID", content.getParams().getSmartapp_id());
				intent.putExtra("INTENT_INDETIFY_ID", content.getParams().getIdentify_id());
				intent.putExtra("INTENT_FEED_MODULE_KEY", content.getParams().getIdentify_id().split("_")[0]);
				intent.putExtra("INTENT_CREATE_FROM_NOTICE", true);
			}
			else if(content.getParams().getMsg_type().equals(config.getIflowAppCommentType()) ||
			     content.getParams().getMsg_type().equals("pic") || 
			     content.getParams().getMsg_type().equals("voice")){
			
				// Comments, pictures and voice open the item's web page with the chat flag set.
				intent.setAction(WebAppActivity.ACTION_NOTIFY_WEBAPP_DETAIL);
				intent.putExtra("INTENT_WEB_CHAT_KEY",true);
				intent.putExtra("INTENT_WEB_URL_KEY",
				        "https://oa.office-suite.example/mobile/createApp/detailsList/" + Uri.encode(id) +
				         "/"+UserSession.getUserId()+"/"+UserSession.getJwt());
		    }
			else if(content.getParams().getMsg_type().equals(config.getIflowAppUpdateType()) ||
				 content.getParams().getMsg_type().equals(config.getIflowAppNewType()) ||
				 content.getParams().getMsg_type().equals(config.getIflowAppNeedHandleType())||
				 content.getParams().getMsg_type().equals(config.getIflowAppNeedReadType())||
				 content.getParams().getMsg_type().equals(config.getIflowAppHandledType())){
				
				// The five update-like types open the same page without the chat flag.
				intent.setAction(WebAppActivity.ACTION_NOTIFY_WEBAPP_DETAIL);
				
				intent.putExtra("INTENT_WEB_URL_KEY",
				        "https://oa.office-suite.example/mobile/createApp/detailsList/" + Uri.encode(id) +
				         "/"+UserSession.getUserId()+"/"+UserSession.getJwt());
			}
			else if(content.getParams().getMsg_type().equals(config.getIflowAppDeleteType()))
			{
				// A delete opens the app's list page, keyed by the encoded smartapp_id.
				intent.setAction(WebAppActivity.ACTION_NOTIFY_WEBAPP_DETAIL);
				intent.putExtra("INTENT_WEB_URL_KEY",
						        "https://oa.office-suite.example/mobile/createApp/list/" + Uri.encode(app_id) +
						         "/"+UserSession.getUserId()+"/"+UserSession.getJwt());
			}
		}
		else//同一报表显示多个动态
		{
			intent.setAction("action.notify.historyfeed");//显示feed动态
			// Several items of the same app open the feed under the iflow2 module name.
			intent.putExtra("INTENT_FEED_MODULE_KEY",config != null ? config.getIflow2AppModule() : content.getParams().getIdentify_id().split("_")[0]);
		}
		
		// The id hashes smartapp_id, so the notification is per smart app.
		int notifyId = app_id.hashCode();
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				notifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(notifyId, notification);
	}
	
	public void clearDailylogs(){
		dailylogContents.clear();
	}
	
	/**
	 * Posts a to-do for a native flow app that opens the custom flow detail for params item_id.
	 * There is one notification per app id plus update-module string, and no count is kept.
	 * Nothing is posted without a matching iflow config.
	 */
	public void notifyCustomFlow(GroupChatContent content){
		
		String id = content.getParams().getItem_id();
		String app_id = content.getParams().getApp_id();
		
		ApplicationConfigContent.ApplicationConfigItem config = AppSettingsStore.findIflowAppById(app_id);
		
		if(config == null){
			return;
		}
		
		String appName = config.getName();
		String text = "["+appName+"]";
		
		Intent intent = new Intent();
		intent.setAction("action.notify.customflowdetail");//显示具体表格的动态
		intent.putExtra("INTENT_EXCEL_APP_ID", app_id);
		intent.putExtra("INTENT_EXCEL_ID", id);
		
		int notifyId = (app_id+config.getIflowItemUpdateModule()).hashCode();
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				notifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle("新的待处理")
		.setContentText(text)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(notifyId, notification);
	}
	
	public void clearSystemNotices(){
		systemContents.clear();
	}
	
	//IFLOW类型应用
	public void notifyIflowApp(GroupChatContent content){
		
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
		
		// getNativeFlowAppId also keys getIflowGroupCount, so the count and the config refer to
		// the same app.
		String app_id = GroupsHelper.getNativeFlowAppId(content.getParams().getIdentify_id());
				
		int count = getIflowGroupCount(content);//判断上次有没有相同的应用
		
		String countText = "";
		if(count > 1){
			countText = " ("+count+")";
		}
		
		Intent intent = new Intent();
		
		String title = "";
		String text = "";
		ApplicationConfigContent.ApplicationConfigItem config = null;
	
		ApplicationConfigContent content1 = GroupDataService.getInstance().getApplicationConfig();
		if(null != content1){
			config = content1.getIflowAppById(app_id);
			if(config == null){
				return;
			}else{
				title = "新的["+config.getName()+"]动态"+countText;
				text = content.getContent();
			}
		}
		
		if(count <= 1)
		{
			// config is null here only when getApplicationConfig() returned null, since a missing app
			// entry has already returned above.
			if(null == config)//excel表格创建中
			{
				intent.setAction("action.notify.excelcreate");
				intent.putExtra("INTENT_EXCEL_APP_ID", content.getParams().getApp_id());
				intent.putExtra("INTENT_INDETIFY_ID", content.getParams().getIdentify_id());
				intent.putExtra("INTENT_FEED_MODULE_KEY", content.getParams().getIdentify_id().split("_")[0]);
				intent.putExtra("INTENT_CREATE_FROM_NOTICE", true);
			}
			else if(content.getParams().getMsg_type().equals(config.getIflowAppCommentType()) ||
			     content.getParams().getMsg_type().equals("pic") || 
			     content.getParams().getMsg_type().equals("voice")){
			
				// Comments, pictures and voice open the flow item on its feed.
				intent.setAction("action.notify.customflowdetail");//显示具体表格的动态
				intent.putExtra("INTENT_EXCEL_APP_ID", app_id);
				intent.putExtra("INTENT_EXCEL_ID", id);
				intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
		    }
			else if(content.getParams().getMsg_type().equals(config.getIflowAppUpdateType()) ||
				 content.getParams().getMsg_type().equals(config.getIflowAppNewType()) ||
				 content.getParams().getMsg_type().equals(config.getIflowAppNeedHandleType())||
				 content.getParams().getMsg_type().equals(config.getIflowAppNeedReadType())||
				 content.getParams().getMsg_type().equals(config.getIflowAppHandledType())){
				
				intent.setAction("action.notify.customflowdetail");//显示具体表格的动态
				intent.putExtra("INTENT_EXCEL_APP_ID", app_id);
				intent.putExtra("INTENT_EXCEL_ID", id);
			}		
			else if(content.getParams().getMsg_type().equals(config.getIflowAppDeleteType()))
			{
				// A delete opens the app's flow list.
				intent.setAction("action.notify.customflowlist");
				intent.putExtra("INTENT_EXCEL_APP_ID", app_id);
			}
		}
		else
		{
			intent.setAction("action.notify.historyfeed");//显示feed动态
			intent.putExtra("INTENT_FEED_MODULE_KEY",config != null ? config.getIflowAppModule() : content.getParams().getIdentify_id().split("_")[0]);
		}
		
		// The id hashes the native flow app id, so the notification is per app.
		int notifyId = app_id.hashCode();
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				notifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(notifyId, notification);
	}
	
	public void clearFlows(){
		flowContents.clear();
	}
	
	/**
	 * Splits one incoming batch. Chat messages in mContents produce a single chat notification for
	 * the message with the highest numeric mid; the others are cached first, so notifyChat's room
	 * check sees the whole batch. Each item of dispatchContents then goes through dispatchNotice
	 * in list order.
	 */
	public void handleGroupContents(ArrayList<GroupChatContent> mContents,
			ArrayList<GroupChatContent> dispatchContents){
		//显示消息
		if(!mContents.isEmpty())
		{
			//选取最大mid消息显示
			GroupChatContent content = mContents.get(0);
			
			// mid is parsed as a long, and an unparsable mid counts as 0. The strict > keeps the
			// first of equal mids. Example: mids "5", "12" and "x" pick "12".
			for(GroupChatContent one : mContents){
				if(GroupsHelper.parseLongOr(one.getMid(),0) > 
				   GroupsHelper.parseLongOr(content.getMid(),0)){
					content = one;
				}
			}
			
			// This changes the caller's list in place: the chosen message is removed from
			// mContents.
			mContents.remove(content);
			chatContents.addAll(mContents);
			
			// notifyChat caches the chosen message itself. It returns early when the message is
			// the current user's own, so a batch whose newest message is one's own posts nothing.
			this.notifyChat(content);
		}
		
		//分发消息
		if(!dispatchContents.isEmpty())
		{
			// Runs even when mContents was empty.
			for(GroupChatContent one : dispatchContents){
				dispatchNotice(one);
			}
		}
	}
	
	public void clearProjects(){
		projectContents.clear();
	}
	
	//显示全局的动态
	public void notifyGlobal(GroupChatContent content){
				
		//检查是不是本组织
		UserProfile user = UserSession.getCurrentUser();
		
		//没登陆则不处理
		if(user == null){
			return;
		}
		
		// Messages whose from_company_id equals the current company are ignored. When the user has
		// no company info, every message passes.
		if(user.getCom_info() != null){
			if(user.getCom_info().getId().equals(content.getParams().getFrom_company_id()))
			{
				return;
			}
		}
		
		// When the app is in the background or no top activity is tracked, a notification is
		// posted. Otherwise a dialog appears on the top activity.
		if(GroupsHelper.isAppInBackground(null) ||GroupsBaseActivity.topActivity == null)
		{
			// A random id keeps each company event as its own notification.
			int id = Math.abs(new Random().nextInt());
			String title = "申请加入组织";
			String text = content.getContent();		
			Intent intent = new Intent();
			// The tap intent has only an empty action and no target class.
			intent.setAction("");
			
			PendingIntent pendingIntent = PendingIntent.getActivity(IKanApplication.appContext, id, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
					                        
			
			Notification notification = new Notification.Builder(IKanApplication.appContext)
			.setSmallIcon(R.drawable.icon_transparent)
			.setContentTitle(title)
			.setContentText(text)
			.setContentIntent(pendingIntent)
			.build();
			
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;		
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			
			if(AppSettingsStore.isVibrateEnabled()){
		    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
		    } 
		    notification.defaults |= Notification.DEFAULT_LIGHTS;
		    long vol = AppSettingsStore.getSoundOffRemainingMillis();
		    if(vol == 0){
		    	String sound[] = AppSettingsStore.getCommonSound();
		    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
		    		notification.sound = Uri.parse(sound[1]);
		    	}else{
		    		notification.defaults |= Notification.DEFAULT_SOUND;
		    	}
		    }
		    
		    this.postNotification(id, notification);
		}
		else
		{
			// A rejection only shows a message dialog whose single button closes it.
			if(content.getParams().getMsg_type().equals("apply_reject"))
			{
				DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which)
					{
					}
				};
				
				AlertDialog alertDialog = DialogHelper.
						createTitledDialog(GroupsBaseActivity.topActivity, "示例协作提示").
						setPositiveButton("知道了", listener2).setMessage(content.getContent()).create();
				       alertDialog.setCanceledOnTouchOutside(false);
					   alertDialog.show();
			}
			else if(content.getParams().getMsg_type().equals("apply_pass")||
			   content.getParams().getMsg_type().equals("be_invited"))
			{
				// Accepting an approval or invitation switches the login company to the id, name
				// and config named in the message. The user is saved before the main tab screen is
				// reopened on top.
				DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener(){
					
					public void onClick(DialogInterface dialog,int which)
					{		
						OrganizationInfoContent content1 = new OrganizationInfoContent();
						content1.setId(content.getParams().getFrom_company_id());
						content1.setCompany_name(content.getParams().getFrom_company_name());
						content1.setConfig_init(content.getParams().getCompany_config_init());
		
						//切换组织
						UserProfile user = UserSession.getCurrentUser();
						user.setLoginCom_info(null);
				       	user.setLoginCom_info(content1);
						UserSession.saveCurrentUser(GroupsBaseActivity.topActivity);
						
						// Clears the new-message mark for the company just switched to.
						GroupDataService.getInstance().removeNewMsgCompany(content1.getId());
						
			        	ActivityLauncher.openSmartCoverTabTop(GroupsBaseActivity.topActivity);
					}
			    };
			    
			    DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which)
					{
					}
				};
				
				AlertDialog alertDialog = DialogHelper.createTitledDialog(GroupsBaseActivity.topActivity, "示例协作提示").
						setPositiveButton("立即进入", listener1).setNegativeButton("取消", listener2).setMessage(content.getContent()).create();
				       // Touching outside does not dismiss the dialog, so the user must pick a
				       // button.
				       alertDialog.setCanceledOnTouchOutside(false);
					   alertDialog.show();
				
			}
		}
	}
	
	public void clearSaleChances(){
		saleChanceContents.clear();
	}
	
	//显示邮件的通知
	public void notifyMail(int count){
			
		if(UserSession.getCurrentUser() == null){
			return;
		}
		
		// The count goes straight into the text. Each call replaces the single notification under
		// mailNotifyId.
		String text = "收到"+count+"封新邮件";
				
		Intent intent = new Intent();
		intent.setAction("action.notify.maillist");
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				mailNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle("新的邮件")
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(mailNotifyId, notification);
	}
	
	public void clearSaleTargets(){
		saleTargetContents.clear();
	}
	
	//对不同类型消息进行通知
	public void dispatchNotice(GroupChatContent content)
	{
		
		// Holds the group id shown in ChatActivity, or stays empty when any other screen is on
		// top. Only the chat fallback at the end uses it.
		String topActivity = "";
		if(GroupsBaseActivity.topActivity != null && 
		   GroupsBaseActivity.topActivity instanceof ChatActivity){
			ChatActivity activity = (ChatActivity)GroupsBaseActivity.topActivity;
			topActivity  = activity.getGroupId();
		}
		
		
		// The room id for chat messages is the SSL chat id, else the P2P chat id, else rid.
		String groupId = content.getSsl().equals("true")?content.getSSLChatID()
				:(content.getIsSendByP2P().equals("true")?
					 content.getP2pChatID():content.getRid());
		
		// Types are matched top to bottom, and only the first match runs. A type starting with
		// "iflow" that fails the iflow2 test, such as one with an empty smartapp_id, falls through
		// to the startsWith("iflow") branch and notifyIflowApp.
		if(content.getType().equals("global"))
		{
			notifyGlobal(content);
		}
		else if(content.getType().equals("ai_notice"))//申请加入
		{
			notifyApplyJoin(content);
		}
		else if(content.getType().equals("customer_notice")){
			
			// Each module notice also registers its identify_id through addNotice after
			// notifying.
			notifyCustomer(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(content.getType().equals("an_notice")){
			notifyAnnouncement(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(content.getType().equals("dailylog_notice")){
			notifyDailylog(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(content.getType().equals("workrecord_notice")){
			notifyWorkRecord(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(content.getType().equals("salechance_notice")){
			notifySaleChance(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(content.getType().equals("salestarget_notice")){
			notifySaleTarget(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(content.getType().equals("project_notice")){
			notifyProject(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		
		else if(content.getType().equals("workplan_notice")){//添加工作计划
			notifyWorkPlan(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(content.getType().equals("workhandover_notice")){
			notifyWorkHandover(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(content.getType().equals("tuishiben_notice")){//退适本
			notifyTuishiben(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(content.getType().equals("flow_notice")){
			notifyFlow(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(content.getType().equals("task_notice"))
		{
			//删除任务，则清除草稿
			if(this.isDelTask(content)){
				// A deleted task clears its draft, sets needRefreshToday, and gets no notification.
				GroupDataService.getInstance().clearNotice(content.getTask_id());
				
				GlobalDefine.needRefreshToday = true;
			}else if(this.shouldStoreTaskNotice(content)){
				// Stored task notices are recorded by task id, not by identify_id.
				GroupDataService.getInstance().addNotice(content.getTask_id());
			}else if(this.isTomatoClock(content)){
				
				// The sender is resolved within the room rid. If either the sender or the current
				// user is missing, this branch does nothing.
				GroupInfoContent.GroupUser user = GroupDataService.getInstance().findGroupUser(content.getRid(), 
						content.getParams().getMsg_from_user());
				
				UserProfile profile = UserSession.getCurrentUser();
				
				if(user != null && profile != null){
					if(user.getUser_id().equals(profile.getId())){
						if(content.getParams().getMsg_type().equals("tomato_clock_failed") || 
							content.getParams().getMsg_type().equals("tomato_clock_success")){
								if(GroupsBaseActivity.topActivity != null)
								{
									GroupsBaseActivity.topActivity.handleEvent(1, null);
								}
							    
							    AlarmService.stopPlaySound();
						}
					}
				}
			}
			
			// Every task notice that is not a deletion reaches notifyTaskChange, which applies its
			// own filters for tomato and completion messages.
			if(!this.isDelTask(content))
			{
				notifyTaskChange(content);
			}
		}
		else if(content.getType().startsWith("tableapp"))
		{	
			notifyTableApp(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(GroupsHelper.matchesRegex("iflow\\d*?_notice", content.getType()) && !content.getParams().getSmartapp_id().equals(""))
		{	
			notifyIflow2App(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(GroupsHelper.matchesRegex("hybrid(.)*_notice", content.getType()))
		{			
			notifyHybridApp(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(content.getType().equals("new_feed") ||
				content.getType().equals("new_comment"))//系统动态
		{
			// new_feed and new_comment both go to the system task notification.
			notifySystemTask(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else if(content.getType().startsWith("iflow"))
		{
			notifyIflowApp(content);
			GroupDataService.getInstance().addNotice(content.getParams().getIdentify_id());
		}
		else//聊天消息
		{			
			// In the background, every chat message notifies. In the foreground, a chat message
			// notifies only when a ChatActivity for another room is on top; with any other screen
			// on top, topActivity is empty and nothing is posted.
			if(GroupsHelper.isAppInBackground(IKanApplication.appContext))
			{
				notifyChat(content);
			}
			else{
				//不在同一房间才显示
				if(!groupId.equals(topActivity) && !topActivity.equals("")){
					notifyChat(content);
				}
			}
		}
	}
		
	public void clearTasks(){
		taskContents.clear();
	}
			
	//显示项目动态
	public void notifyProject(GroupChatContent content){
		
		if(isNewProject(content))//尝试添加
		{
		   projectContents.add(content);
		}
		
		// The project id is only passed on when this is the only pending project.
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
		
		String title = "新的项目动态";
		if(projectContents.size() > 1){
			title += " ("+projectContents.size()+")";
		}
		
		String text = content.getContent();
		Intent intent = new Intent();
		
		//只有一条消息
		if(projectContents.size() <= 1)
		{
			intent.setAction("action.notify.projectDetail");
			intent.putExtra("INTENT_PROJECT_ID_KEY", id);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			
			if(content.getParams().getMsg_type().equals("project_comment") || 
					content.getParams().getMsg_type().equals("pic") ||
					content.getParams().getMsg_type().equals("voice")){
				intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
			}
		}
		else //显示历史动态
		{
			intent.setAction("action.notify.historyfeed");//显示feed动态
			intent.putExtra("INTENT_FEED_MODULE_KEY", "project");
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				projectNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(projectNotifyId, notification);
	}
		
	public void clearApplications(){
		applicationContents.clear();
	}
	
	//显示今天需要处理的任务
	public void notifyTodayTasks(int tab){
		
		if(UserSession.getCurrentUser() == null){
			return;
		}
		
		String text = "";
		Intent intent = new Intent();
		
		// Only tab 0 sets a target and a text. Any other tab posts an empty reminder whose inner
		// intent has no action.
		if(tab == 0){
			intent.setAction("action.notify.task_list");
			intent.putExtra("INTENT_JOB_LIST_TYPE_KEY", 1);
			text = "看看今天的待办事项吧";
		}
		
		// A random id keeps each daily reminder as its own notification.
		int id = Math.abs(new Random().nextInt());
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				id, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle("示例协作提醒")
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		this.postNotification(id, notification);
	}
		
	public void clearWorkHandovers(){
		workHandoverContents.clear();
	}
	
	//显示销售机会的通知
	public void notifySaleChance(GroupChatContent content){
		
		if(isNewSaleChance(content))//尝试添加
		{
		   saleChanceContents.add(content);
		}
		
		String id = GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id());
		
		String title = "新的销售机会动态";
		if(saleChanceContents.size() > 1){
			title += " ("+saleChanceContents.size()+")";
		}
		
		String text = content.getContent();
		Intent intent = new Intent();
		
		//只有一条消息
		if(saleChanceContents.size() <= 1)
		{
			intent.setAction("action.notify.saleOpportunity");
			intent.putExtra("INTENT_SALES_OPPORTUNITY_ID_KEY", id);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			
			// salechance_comment, pic and voice ask the detail screen to open on its feed.
			if(content.getParams().getMsg_type().equals("salechance_comment") || 
					content.getParams().getMsg_type().equals("pic") ||
					content.getParams().getMsg_type().equals("voice")){
				intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
			}
		}
		else //显示历史动态
		{
			intent.setAction("action.notify.historyfeed");//显示feed动态
			intent.putExtra("INTENT_FEED_MODULE_KEY", "salechance");
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent real = new Intent(IKanApplication.appContext,
				   NotifyJumpActivity.class);
		real.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		real.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		real.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		PendingIntent contentIntent = PendingIntent.getActivity(IKanApplication.appContext, 
				saleChanceNotifyId, real, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(IKanApplication.appContext)
		.setSmallIcon(R.drawable.icon_transparent)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(contentIntent)
		.build();
		
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		if(AppSettingsStore.isVibrateEnabled()){
	    	  notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } 
        notification.defaults |= Notification.DEFAULT_LIGHTS;
	    long vol = AppSettingsStore.getSoundOffRemainingMillis();
	    if(vol == 0){
	    	String sound[] = AppSettingsStore.getCommonSound();
	    	if(!sound[1].equals("") && GroupsHelper.isRingtoneExist(sound[1])){
	    		notification.sound = Uri.parse(sound[1]);
	    	}else{
	    		notification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		// Posted under the fixed saleChanceNotifyId, so each sales-opportunity update replaces the
		// last one until clearSaleChances or cancelAll resets the count.
		this.postNotification(saleChanceNotifyId, notification);
	}
}
