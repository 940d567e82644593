/*
 * Shows the reminder settings screen: a daily to-do switch, the daily reminder time, and rows that
 * open the silent-mode and notification-sound screens. Tapping the switch runs SaveRemindTask,
 * which sends all three notice flags to the server and copies them into currentUser only when the
 * response passes GroupsHelper.checkResponse, then saves the session and redraws the switch. The
 * reminder time never goes to the server. It is stored as an "hh:mm:ss" string under
 * DAY_JOB_NOTICE_KEY, and both showTimePicker and updateDayJobViews read it back, falling back to
 * 08:00 when it is empty. initViews must run before any update method, since it assigns the view
 * fields they write to.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

public class SettingRemindActivity extends GroupsBaseActivity {
    private LinearLayout backButton;
    private TextView titleText;
    
    private RelativeLayout dayJobTimeRoot;
    private TextView dayJobTimeText;
    private ImageView dayJobImg;
    
    private RelativeLayout silentRoot;
    private TextView silentText;
    
    private RelativeLayout soundRoot;
    
    /**
     * Starts the save on NetTask.executor. The three values are the full set of notice flags, so
     * callers pass the ones they are not changing exactly as currentUser holds them.
     */
    private void saveNoticeSettings(String todoFlag, String writeStatus, String watchAnalysis)
    {
        new SaveRemindTask(todoFlag, writeStatus, watchAnalysis).executeOnExecutor(NetTask.executor);
    }
    
    /**
     * Holds the requested flag values until the server answers, so currentUser changes only after
     * a successful response and a failed save leaves the switch image as it was.
     */
    public class SaveRemindTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        private BaseContent result;
        private String todoFlag;
        private String writeStatus;
        private String watchAnalysis;
        
        public SaveRemindTask(String todoFlag, String writeStatus, String watchAnalysis)
        {
            this.todoFlag = todoFlag;
            this.writeStatus = writeStatus;
            this.watchAnalysis = watchAnalysis;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and keeps the response in the field so that onPostExecute can
            // check it.
            result = GroupApi.submitCommonNoticeSetting(
                    currentUser.getId(), 
                    currentUser.getToken(), this.todoFlag, this.writeStatus, this.watchAnalysis);
            return null;
        }

        /**
         * The Void parameter shadows the field, so this.result below is the server response saved
         * by doInBackground, not the parameter.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            
            this.progressDialog.cancel();
            
            if(GroupsHelper.checkResponse(this.result, SettingRemindActivity.this, false))
            {
                currentUser.setNotice_today_todo(this.todoFlag);
                currentUser.setNotice_watch_analysis(this.watchAnalysis);
                currentUser.setNotice_write_status(this.writeStatus);
                // Persists the updated user before redrawing, so the stored session matches the
                // flags just applied.
                UserSession.saveCurrentUser(SettingRemindActivity.this);
                updateDayJobViews();
                GroupsHelper.showToast("设置成功", 10);
            }
            else
            {
                GroupsHelper.showToast("设置失败", 10);
            }
            
        }

        /**
         * The progress dialog cannot be dismissed by the user, so it keeps the screen blocked
         * until onPostExecute cancels it.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            this.progressDialog = ProgressDialogs.createTitledProgressDialog(SettingRemindActivity.this, "提交中...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }
    
    private void initViews()
    {
        backButton = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
        this.backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                finish();
            }
        });
        
        titleText = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("提醒设置");
        
        dayJobImg = (ImageView) this.findViewById(R.id.setting_day_job_img);
        dayJobImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String todoFlag;
                // Flips the flag: "1" becomes "0", and any other value becomes "1".
                if(currentUser.getNotice_today_todo().equals("1"))
                {
                    todoFlag = "0";
                }
                else
                {
                    todoFlag = "1";
                }
                
                // The other two flags are resent unchanged because the server call takes all three
                // together.
                saveNoticeSettings(todoFlag, currentUser.getNotice_write_status(), currentUser.getNotice_watch_analysis());
            }
        });
        
        dayJobTimeRoot = (RelativeLayout) this.findViewById(R.id.setting_day_job_time_root);
        dayJobTimeRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        
        dayJobTimeText = (TextView) this.findViewById(R.id.setting_day_job_time_text);
        
        silentRoot = (RelativeLayout) this.findViewById(R.id.setting_silent_root);
        silentRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityLauncher.openSoundSettings(SettingRemindActivity.this);
            }
        });
        
        silentText = (TextView) this.findViewById(R.id.setting_silent_text);
        
        soundRoot = (RelativeLayout) this.findViewById(R.id.setting_sound_root);
        soundRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityLauncher.openNotificationSoundSettings(SettingRemindActivity.this);
            }
        });
    }
    
    private void showTimePicker()
    {
        int hour;
        int minute;
        // The stored value is the "hh:mm:ss" string written by the positive button below. An empty
        // string means none was saved, and the wheels then start at 8:00.
        String dayJobTime = AppSettingsStore.getUserCompanyString("DAY_JOB_NOTICE_KEY");
        if(!dayJobTime.equals(""))
        {
            DateTime dt = new DateTime(dayJobTime);
            hour = dt.getHour();
            minute = dt.getMinute();
            
        }
        else
        {
            hour = 8;
            minute = 0;
        }
        
        final DateTimePicker picker = new DateTimePicker(this);
        picker.initTimeWheels(hour, minute);
        
        DialogHelper.createTitledDialog(this, "选择时间")
            .setView(picker.getRootView())
            .setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int hour = picker.getHour();
                    int minute = picker.getMinute();
                    // Builds a time-only DateTime with zero seconds and nanoseconds. For example,
                    // 7 and 30 give 07:30:00, which is the string that gets stored.
                    DateTime dt = DateTime.forTimeOnly(hour, minute, 0, 0);
                    
                    // Saved only in the local settings store, so unlike the switch no server
                    // request is made, and the label is refreshed straight away.
                    AppSettingsStore.putUserCompanyString("DAY_JOB_NOTICE_KEY", dt.format("hh:mm:ss"));
                    updateDayJobViews();
                }
            })
            .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

                // The listener is empty, so the dialog just closes and nothing is saved.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                }
            })
            .show();
    }
    
    /**
     * Redraws the switch image from currentUser and the time label from the stored string, showing
     * only hours and minutes. For example, a stored 07:30:00 is shown as 07:30, and an empty store
     * shows 08:00.
     */
    private void updateDayJobViews()
    {
        if(this.currentUser.getNotice_today_todo().equals("1"))
        {
            this.dayJobImg.setImageResource(R.drawable.android_button_enable);
        }
        else
        {
            this.dayJobImg.setImageResource(R.drawable.android_button_disable);
        }
        
        String dayJobTime = AppSettingsStore.getUserCompanyString("DAY_JOB_NOTICE_KEY");
        if(!dayJobTime.equals(""))
        {
            DateTime dt = new DateTime(dayJobTime);
            this.dayJobTimeText.setText(dt.format("hh:mm"));
        }
        else
        {
            this.dayJobTimeText.setText("08:00");
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_remind);
        // initViews assigns the view fields that updateDayJobViews writes to, so it must come
        // first.
        initViews();
        updateDayJobViews();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    /**
     * The silent-mode label is refreshed only from this callback, not from onCreate.
     */
    @Override
    public void onCurrentUserChanged(boolean userChanged) {
        updateSilentText();
    }
    
    /**
     * Turns the remaining silent time into whole hours and minutes, dropping seconds. For example,
     * 5,430,000 ms is 90 minutes, which gives remainHour 1 and remainMin 30, and both parts are
     * shown. Less than a minute left, or none at all, gives 0 and 0 and hides the label. A zero
     * part is left out of the text, so exactly two hours shows only the hour part.
     */
    public void updateSilentText()
    {
        long silentTimeRemain = AppSettingsStore.getSoundOffRemainingMillis();
        int remainHour = 0;
        int remainMin = 0;
        
        if(silentTimeRemain > 0)
        {
            remainMin = (int) (silentTimeRemain / 1000 / 60);
            
            remainHour = remainMin / 60;
            remainMin = remainMin - remainHour * 60;
        }
        
        if(remainHour == 0 && remainMin == 0)
        {
            this.silentText.setVisibility(View.GONE);
        }
        else
        {
            this.silentText.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            sb.append("已设置静音至");
            if(remainHour > 0)
            {
                sb.append(remainHour + "小时");
            }
            if(remainMin > 0)
            {
                sb.append(remainMin + "分钟");
            }
            sb.append("后");
            this.silentText.setText(sb.toString());
        }
    }
}
