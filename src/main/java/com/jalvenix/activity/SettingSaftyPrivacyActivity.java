/*
 * Runs the security and privacy settings screen: app-lock status, cache clearing, data repair, two
 * rows that open the dialer, and account deletion. Cache clearing, repair and deletion each ask
 * for confirmation in a dialog, then run an AsyncTask on NetTask.executor. The deleteTask and
 * repairTask fields hold the running task and are reset to null when it ends, so a second
 * confirmation while one runs does nothing. The repair task waits in the background until
 * handleEvent receives event 10 and sets repairDone. The lock-status label is refreshed from
 * onCurrentUserChanged and from system chat events seen in shouldIgnoreEvent.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.HistoryChatListContentEx;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.service.GroupNotificationManager;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class SettingSaftyPrivacyActivity extends GroupsBaseActivity {
    
    private RelativeLayout lockAppRoot;
    private TextView lockAppState;
    
    private RelativeLayout clearRoot;
    private RelativeLayout repairRoot;

    private DeleteAccountTask deleteTask;
    private RepairDataTask repairTask = null;
    /**
     * Uses ACTION_DIAL, so the dialer opens with the number filled in and the user still places
     * the call; no call permission is involved.
     */
    private void dialPhone()
    {
        Intent dialIntent =new Intent(Intent.ACTION_DIAL,Uri.parse("tel: 01000000000"));
        this.startActivity(dialIntent);
    }
    
    private void confirmClearCache()
    {
        DialogHelper.createTitledDialog(this, "确定要清除缓存吗?")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No field tracks this task, so each confirmation starts a new one.
                ClearCacheTask task = new ClearCacheTask();
                task.executeOnExecutor(NetTask.executor);
            }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        })
        .create().show();
    }

    private void confirmDeleteAccount()
    {
        DialogHelper.createTitledDialog(this, "确定要注销账号吗?")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ignores the confirmation while an earlier delete request is still running.
                // onPostExecute clears the field, so a failed attempt can be retried.
                if (deleteTask == null)
                {
                    deleteTask = new DeleteAccountTask();
                    deleteTask.executeOnExecutor(NetTask.executor);
                }
            }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        })
        .create().show();
    }
    private void initViews()
    {
        TextView textview = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
        textview.setText("安全及隐私");
        
        this.findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        this.lockAppRoot = (RelativeLayout) this.findViewById(R.id.setting_lock_app_root);
        this.lockAppRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityLauncher.openLockAppSettings(SettingSaftyPrivacyActivity.this);
            }
        });
        // The text of this label is set by updateLockState, not here.
        this.lockAppState = (TextView) this.findViewById(R.id.setting_lock_app_state);
        
        this.clearRoot = (RelativeLayout) this.findViewById(R.id.setting_clear_root);
        this.clearRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmClearCache();
            }
        });
        
        this.repairRoot = (RelativeLayout) this.findViewById(R.id.setting_repair_root);
        this.repairRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmRepairData();
            }
        });
        
        // This row and the customer-service row below both call dialPhone and open the dialer with
        // the same number.
        RelativeLayout setting_info_safety = (RelativeLayout) this
                .findViewById(R.id.setting_info_safety);
        setting_info_safety.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialPhone();
            }
        });

        RelativeLayout setting_customer_service = (RelativeLayout) this
                .findViewById(R.id.setting_customer_service);
        setting_customer_service.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialPhone();
            }
        });
        
        RelativeLayout setting_delete_account = (RelativeLayout) this
                .findViewById(R.id.setting_delete_account);
        setting_delete_account.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDeleteAccount();
            }
        });
    }
    
    private void confirmRepairData()
    {
        DialogHelper.createTitledDialog(this, "确定要修复数据吗?")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field is cleared both in onPostExecute and when the user cancels the
                // progress dialog, so a new repair can start after either.
                if (repairTask == null)
                {
                    repairTask = new RepairDataTask();
                    repairTask.executeOnExecutor(NetTask.executor);
                }
            }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        })
        .create().show();
    }
    
    /**
     * An empty string from UserSession.getNoMoney leaves the status blank, and any other value
     * shows the enabled label.
     */
    private void updateLockState()
    {
        if(UserSession.getNoMoney().equals(""))
        {
            this.lockAppState.setText("");
        }
        else
        {
            this.lockAppState.setText("启用中");
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_safty_privacy);
        initViews();
    }
    
    @Override
    public void onCurrentUserChanged(boolean userChanged) {
        // The lock status is drawn only from here and from shouldIgnoreEvent, so onCreate alone
        // does not set it.
        updateLockState();
    }
    
    @Override
    public void handleEvent(int event, Object data)
    {
        // lets a running repair task leave its waiting loop
        if(event == 10)
        {
            // Has no effect when no repair is running, since repairTask is null then.
            if(repairTask != null)
            {
                repairTask.repairDone = true;
            }
        }
    }
    
    @Override
    public boolean shouldIgnoreEvent(Object event)
    {
        // Only system-type chats refresh the lock label. The decision whether to ignore the event
        // is still left to the base class for every event.
        if(event instanceof GroupChatContent)
        {
            GroupChatContent chat = (GroupChatContent) event;
            if(chat != null && chat.getType().equals("system"))
            {
                updateLockState();
            }
        }
        return super.shouldIgnoreEvent(event);
    }
    
    private class DeleteAccountTask extends AsyncTask<Void, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only a result string of exactly "TRUE" counts as success. A null response or a null
            // result is treated as a failure.
            BaseContent result = GroupApi.cancelAccount();
            if (result != null && result.getResult() != null)
            {
                return result.getResult().equals("TRUE");
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared first, so a further confirmation can start a new delete task whether or not
            // this one succeeded.
            deleteTask = null;
            super.onPostExecute(result);
            if (result)
            {
                Toast.makeText(SettingSaftyPrivacyActivity.this, "注销成功", Toast.LENGTH_SHORT).show();
                // Clears the in-memory user, saves that cleared session, then opens the logout
                // flow and closes this screen.
                UserSession.setCurrentUser(null, false);
                UserSession.saveCurrentUser(SettingSaftyPrivacyActivity.this);
                ActivityLauncher.openInitLogout(SettingSaftyPrivacyActivity.this);
                finish();
            }
            else
            {
                Toast.makeText(SettingSaftyPrivacyActivity.this, "注销失败", Toast.LENGTH_SHORT).show();
            }
        }
        
    }
    
    /**
     * Wipes local data and resyncs from the server. It finishes only when handleEvent sets
     * repairDone or the repair is cancelled.
     */
    public class RepairDataTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog = null;
        public boolean repairDone = false;

        @Override
        protected Boolean doInBackground(Void... args) {
            // The TCP client is stopped before local data, user preferences and the company
            // directory are removed. Sync restarts with false only after the wipe is done.
            GroupDataService.getInstance().stopTcpClient();
            GroupDataService.getInstance().clearAllData();
            AppSettingsStore.clearUserPrefs();

            GroupsHelper.deleteDirectory(GroupDataService.getInstance().getCompanyDirPath());
            GroupDataService.getInstance().startSync(false);

            // wait until handleEvent reports that the data has been loaded again, or the user cancels
            while (!repairDone && !isCancelled()) {
                // Polls every 500 ms. cancel(true) from the progress dialog interrupts this sleep,
                // and the loop then exits because isCancelled() is true.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Always true once the loop ends. After a cancel, AsyncTask calls onCancelled instead
            // of onPostExecute, so this value is used only when repairDone ended the wait.
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            repairTask = null;
            
            // On normal completion the dialog is still open and is closed here.
            progressDialog.cancel();
            
            if(result)
            {
               GroupsHelper.showToast("修复成功", 10);
            }
            
            // Zeroes the unread count of every history chat, then reloads the chat list,
            // refreshes, and clears chat notifications, so the reloaded list starts with no unread
            // counts.
            for(HistoryChatListContentEx chat : GroupDataService.getInstance().getHistoryChats())
            {
                chat.setNew_message_count(0);
            }
           
            GroupDataService.getInstance().reloadChatList();

            GroupsHelper.resetAndRefresh();

            GroupNotificationManager.getInstance().clearChats();
            
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = ProgressDialogs.createTitledProgressDialog(SettingSaftyPrivacyActivity.this, "修复中...");
            progressDialog.setIndeterminate(true);
            // If the user cancels the wait, the task stops and repairTask is cleared at once. The
            // wipe and the restarted sync stay as they are, and no success toast or chat refresh
            // happens.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    RepairDataTask.this.cancel(true);
                    repairTask = null;
                }
            });
            progressDialog.show();

            super.onPreExecute();
        }
    }
    
    /**
     * Deletes the audio, file and image directories, then the data directory, stopping at the
     * first one that GroupsHelper.deleteDirectory reports as failed. Any later directories are
     * then left in place.
     */
    public class ClearCacheTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog = null;

        @Override
        protected Boolean doInBackground(Void... args) {
            
            boolean success = false;
            success = GroupsHelper.deleteDirectory(GlobalDefine.audioDir);
            if(success == false)
            {
                return false;
            }
            success = GroupsHelper.deleteDirectory(GlobalDefine.fileDir);
            if(success == false)
            {
                return false;
            }
            success = GroupsHelper.deleteDirectory(GlobalDefine.imageDir);
            if(success == false)
            {
                return false;
            }
            success = GroupsHelper.deleteDirectory(GroupDataService.getInstance().getDataDirPath());
            if(success == false)
            {
                return false;
            }
            
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            
            // A failed clear only closes the dialog; no message is shown for it.
            progressDialog.cancel();
            
            if(result)
            {
               GroupsHelper.showToast("清除缓存成功", 10);
            }
            
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = ProgressDialogs.createTitledProgressDialog(SettingSaftyPrivacyActivity.this, "清除缓存中...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            // Back can cancel the clear, but a touch outside the dialog cannot. A cancel skips
            // onPostExecute, so no toast is shown, while directories already deleted stay deleted.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    ClearCacheTask.this.cancel(true);
                }
            });
            progressDialog.show();

            super.onPreExecute();
        }
    }
}
