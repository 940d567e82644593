package com.valmedor.www;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jalvenix.activity.ChatActivity;
import com.jalvenix.activity.LockAppActivity;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.service.GroupNotificationManager;
import com.jalvenix.task.FlaggedNetTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;

/**
 * Trampoline for notification taps. It checks the wrapped intent, marks the matching notification
 * group as opened, and opens the target directly or through InitActivity. It always finishes
 * itself.
 */
public class NotifyJumpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent().getParcelableExtra("INTENT_NOTIFY_JUMP_KEY");
        // Only intents that resolve to this package are kept. Any other is dropped, and the
        // activity just finishes.
        if (intent != null && !resolvesToOwnActivity(intent)) {
            intent = null;
        }
        if (intent != null) {
            // URI grant flags are cleared so starting the intent cannot pass this app's URI
            // permissions on.
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        }

        if (intent != null) {
            // While LockAppActivity is on top, the tap is dropped: nothing opens and no feed item
            // loads.
            if(GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof LockAppActivity)
            {
                finish();
                return;
            }

            // The action picks which notification group is marked opened. A null or unknown action
            // marks nothing, but navigation still proceeds.
            String action = intent.getAction();
            if (action != null) {
                Log.v("TAG", action);
                if (action.equals(ChatActivity.NOTIFY_ACTION) || action.equals("action.notify.smartcovertab.chatlist")) {
                	GroupNotificationManager.getInstance().clearChats();
                } else if (action.equals("action.notify.jobdetail")) {
                    GroupNotificationManager.getInstance().clearTasks();
                } else if (action.equals("action.notify.flowlist") ||
                        action.equals("action.notify.application")) {
                    GroupNotificationManager.getInstance().clearFlows();
                    GroupNotificationManager.getInstance().clearApplications();
                } else if (action.equals("action.notify.announcementlist") ||
                        action.equals("action.notify.announcement")) {
                    GroupNotificationManager.getInstance().clearAnnouncements();
                } else if (action.equals("action.notify.customerdetail")) {
                    GroupNotificationManager.getInstance().clearCustomers();
                } else if (action.equals("action.notify.workrecord")) {
                    GroupNotificationManager.getInstance().clearWorkRecords();
                } else if (action.equals("action.notify.userlog") ||
                action.equals("action.notify.grouplog")) {
                    GroupNotificationManager.getInstance().clearDailylogs();
                } else if (action.equals("action.notify.saleOpportunity")) {
                    GroupNotificationManager.getInstance().clearSaleChances();
                } else if (action.equals("action.notify.saleTarget")) {
                    GroupNotificationManager.getInstance().clearSaleTargets();
                } else if (action.equals("action.notify.projectDetail")) {
                    GroupNotificationManager.getInstance().clearProjects();
                } else if(action.equals("action.notify.exceltable") || action.equals("action.notify.exceldetail") || action.equals("action.notify.excelcreate")){
                    String excelId = intent.getStringExtra("INTENT_EXCEL_APP_ID");
                    GroupNotificationManager.getInstance().removeTableAppGroup(excelId);
                }
            }
            // With no signed-in user, InitActivity opens without the wrapped intent attached.
            if (UserSession.getCurrentUser() == null) {    //静默状态,启动主界面,进行登录
                Intent mIntent = new Intent(NotifyJumpActivity.this,
                        InitActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
            } else {
                // Otherwise the target goes through InitActivity under INTENT_NOTIFY_JUMP_KEY.
                // There, routeByIntent starts it after the same package check.
                if (GroupsHelper.isInitActivityTop(this)) {
                    startActivity(intent);
                } else {

                    intent.putExtra("INTENT_ALARM_LAUNCH_KEY", true);
                    Intent mIntent = new Intent(NotifyJumpActivity.this,
                            InitActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
                    startActivity(mIntent);
                }
            }
        }

        // The feed item loads only when both extras are non-empty, whichever navigation path ran.
        if (intent != null) {
            String identifyId = intent.getStringExtra("INTENT_INDETIFY_ID");
            String feedModule = intent.getStringExtra("INTENT_FEED_MODULE_KEY");
            if(!TextUtils.isEmpty(identifyId) && !TextUtils.isEmpty(feedModule)){
                loadFeedItem(identifyId,feedModule);
            }
        }
        finish();
    }

    /**
     * The caller must pass a non-null intent.
     */
    private boolean resolvesToOwnActivity(Intent target) {
        ComponentName component = target.resolveActivity(getPackageManager());
        return component != null && getPackageName().equals(component.getPackageName());
    }

    private void loadFeedItem(String id, String module){
        NetTask task = new FlaggedNetTask(id, "", module);
        task.setListener(new TaskListener() {
            @Override
            public void onResult(BaseContent content) {
            }

            @Override
            public void onStart() {
                // The draft for this id is cleared as soon as the task starts.
                GroupDataService.getInstance().clearNotice(id);
            }
        });
        task.executeTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
