/*
 * Shows a bottom reminder panel for one job at one of the LEVEL_ values, with the job summary, a
 * time line and complete and OK buttons. The constructor stores the job and level, then init sizes
 * the window and bindViews fills the texts and wires the buttons. The overridden show plays an
 * alert sound unless a sound-off period remains, and vibrates when vibration is enabled. A single
 * static MediaPlayer is shared by every instance: playExpireSound only builds one while the field
 * is null, and the completion, error and cancel listeners release it and set it back to null.
 * Completing a job cancels the dialog, then either runs CompleteJobTask when the network is up or
 * hands the job to OfflineTaskSyncTask when it is not.
 */
package com.jalvenix.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.activity.JobDetaiActivity;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.OfflineTaskSyncTask;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.AlarmService;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.IOException;
import java.util.ArrayList;

public class JobExpireDialog extends Dialog {

    /**
     * Values accepted for remindType. bindViews sets a time text only for LEVEL_IMPORTANT,
     * LEVEL_NORMAL and LEVEL_CANCEL; LEVEL_VERY_IMPORTANT leaves the time view as the layout
     * defines it.
     */
    public final static int LEVEL_VERY_IMPORTANT = 0;
    public final static int LEVEL_IMPORTANT = 1;
    public final static int LEVEL_NORMAL = 2;
    public final static int LEVEL_CANCEL = 3;

    private TextView expireTimeView;
    private TextView expireContentView;

    private LinearLayout completeButton;
    private LinearLayout okButton;
    /**
     * Static, so it is shared by all dialogs. It is null whenever no sound is loaded, and a second
     * dialog shown while one is playing starts no new sound.
     */
    private static MediaPlayer alertPlayer;

    private Window window = null;

    private JobItemContent job = null;

    private int remindType = 0;

    /**
     * Assigned in init rather than in the constructor. openJobDetail, vibrate, playExpireSound and
     * completeJob all read it.
     */
    private Context context;

    public JobExpireDialog(Context context, JobItemContent job, int remindType) {
        super(context, R.style.addSelectionDialogBottom2Top);

        this.job = job;
        this.remindType = remindType;

        init(context);
    }

    private Spannable buildSpannableText(String content) {
        String dateStr = GroupsHelper.getWeekdayAfterDays(0) + " " + GroupsHelper.getCurrentTime();
        // first is the length of the summary alone, and it splits the spans: the summary gets 16dp
        // black, and the appended part gets 12dp grey. For a 6-character summary, the range 0..6
        // is large and black, and 6..end covers the two spaces plus the date and time.
        int first = content.length();

        if (!dateStr.equals(""))
            content = content + "  " + dateStr;
        Spannable WordtoSpan = new SpannableString(content);

        // AbsoluteSizeSpan with a single argument takes a size in pixels, which is why the dp
        // values are converted first.
        WordtoSpan.setSpan(new AbsoluteSizeSpan(GroupsHelper.dpToPx(16)), 0, first, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordtoSpan.setSpan(new AbsoluteSizeSpan(GroupsHelper.dpToPx(12)), first, content.length(),
                           Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        WordtoSpan.setSpan(new ForegroundColorSpan(0xFF000000), 0, first, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordtoSpan.setSpan(new ForegroundColorSpan(0xFFAAAAAA), first, content.length(),
                           Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return WordtoSpan;
    }

    private void openJobDetail() {
        String groupName = "";
        // If no group is found for the job's group id, the detail screen gets an empty group name.
        GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(job.getFrom_group_id());
        if (groupInfo != null)
            groupName = groupInfo.getGroup_name();
        // The detail screen receives a list that holds only this job's id, at index 0.
        ArrayList<String> jobList = new ArrayList<String>();
        jobList.add(this.job.getId());
        Intent intent = new Intent(IKanApplication.appContext, JobDetaiActivity.class);
        intent.putExtra("INTENT_GROUP_NAME_KEY", groupName);
        intent.putExtra("INTENT_JOB_INDEX_KEY", 0);
        intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", jobList);

        // When the dialog was built with the alarm service instead of an activity, starting an
        // activity needs FLAG_ACTIVITY_NEW_TASK, and the extra tells the detail screen that an
        // alarm launched it.
        if (context == AlarmService.instance) {
            intent.putExtra("INTENT_ALARM_LAUNCH_KEY", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = { 500, 500, 500, 500
        }; // OFF/ON/OFF/ON...
        // A repeat index of -1 plays the pattern once, about two seconds in all.
        vibrator.vibrate(pattern, -1);
    }

    public void bindViews() {

        expireTimeView = (TextView)findViewById(R.id.job_expire_time);

        expireContentView = (TextView)findViewById(R.id.job_expire_content);
        expireContentView.setText(buildSpannableText(GroupsHelper.getContentSummary(job)));

        // LEVEL_IMPORTANT shows the time left until today's reminder time, LEVEL_CANCEL shows the
        // remaining text for "0", and LEVEL_NORMAL shows the start time.
        if (this.remindType == LEVEL_IMPORTANT) {
            expireTimeView.setText(GroupsHelper.getDeadlineRemainText(job.getTodayVaildRemindTime()));
        } else if (this.remindType == LEVEL_CANCEL) {
            expireTimeView.setText(GroupsHelper.getDeadlineRemainText("0"));
        } else if (this.remindType == LEVEL_NORMAL) {
            expireTimeView.setText(GroupsHelper.getStartTimeText(job.getTodayVaildRemindTime()));
        }

        expireContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel runs first, so the cancel listener releases the alert player before the
                // detail screen opens.
                cancel();
                openJobDetail();
            }
        });

        completeButton = (LinearLayout)findViewById(R.id.job_expire_complete);
        completeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This only stops the sound; completeJob then calls cancel, and the cancel
                // listener releases the player.
                if (alertPlayer != null && alertPlayer.isPlaying())
                    alertPlayer.stop();
                completeJob();
            }
        });

        okButton = (LinearLayout)findViewById(R.id.job_expire_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // Runs for the OK button, for outside taps, for the back key and for every cancel() call.
        // It releases the shared player and clears it, so the next playExpireSound builds a fresh
        // one.
        this.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (alertPlayer != null) {
                    alertPlayer.stop();
                    alertPlayer.release();
                    alertPlayer = null;
                }
            }
        });

    }

    public void init(Context _context) {
        context = _context;
        setContentView(R.layout.dialog_job_expire_remind);
        window = getWindow();
        window.setGravity(Gravity.BOTTOM);// 动画出现位置
        // 修改宽度和高度
        WindowManager.LayoutParams lp = window.getAttributes();
        // The width is the screen width and the height is fixed at 196dp.
        lp.width = GroupsHelper.getScreenWidth(context, 0);
        lp.height = GroupsHelper.dpToPx(196);
        window.setAttributes(lp);
        // Outside taps cancel the dialog, which also fires the cancel listener and stops any
        // sound.
        setCanceledOnTouchOutside(true);

        bindViews();
    }

    public void playExpireSound() {

        AssetFileDescriptor afd = null;
        try {
            // The asset descriptor is opened on every call, even when a player already exists. It
            // is only read in the fallback branch below, and it is closed by closeAssetFd before
            // the method returns.
            afd = context.getAssets().openFd("Task Expire.mp3");
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // A player is built and started only when none exists. Otherwise the call just closes the
        // descriptor.
        if (alertPlayer == null) {
            alertPlayer = new MediaPlayer();
            // Once playback finishes, the player is released and the field is cleared.
            alertPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (alertPlayer != null) {
                        alertPlayer.stop();
                        alertPlayer.release();
                        alertPlayer = null;
                    }

                }
            });
            alertPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (alertPlayer != null) {
                        alertPlayer.stop();
                        alertPlayer.release();
                        alertPlayer = null;
                    }
                    // Returning false makes MediaPlayer call the completion listener too. By then
                    // the field is already null, so that listener does nothing.
                    return false;
                }
            });

            // Plays on the ring stream, so the ringer volume controls it.
            alertPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            boolean sourceSet = false;
            try {

                String[] sound = AppSettingsStore.getJobSound();
                // The second entry of the stored job sound is used as a URI string. The bundled
                // asset is used instead when that entry is empty or the ringtone cannot be found.
                if (sound[1].equals("") || !GroupsHelper.isRingtoneExist(sound[1])) {
                    alertPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } else {
                    Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    // The system default notification URI is passed on as a string. Any other URI
                    // is first turned into a file path through getPathFromUriQuery.
                    if (sound[1].equals(defaultUri.toString())) {
                        alertPlayer.setDataSource(sound[1]);
                    } else {
                        Uri soundPathUri = Uri.parse(sound[1]);
                        alertPlayer.setDataSource(GroupsHelper.getPathFromUriQuery(soundPathUri,
                                                                                   IKanApplication.appContext));
                    }

                }
                sourceSet = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If setDataSource threw, the player is released and cleared, so a later call can
            // build a new one.
            if (!sourceSet) {
                alertPlayer.release();
                alertPlayer = null;
                closeAssetFd(afd);
                return;
            }

            try {
                // prepare is synchronous, so this call blocks until the source is ready or an
                // exception is thrown.
                alertPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            alertPlayer.setLooping(false);
            alertPlayer.start();
        }
        closeAssetFd(afd);
    }

    private void closeAssetFd(AssetFileDescriptor afd) {
        if (afd != null) {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void completeJob() {
        // cancel runs first, which fires the cancel listener and releases the sound before the job
        // is completed.
        this.cancel();

        if (GroupsHelper.isNetworkConnected(context)) {
            // When online, the task runs on NetTask.executor with an empty remark. When offline,
            // the completion is handed to OfflineTaskSyncTask with empty strings.
            new CompleteJobTask("").executeOnExecutor(NetTask.executor);
        } else {

            OfflineTaskSyncTask.completeJob(context, job.getId(), "", "");

        }
    }

    /**
     * Sends the "5-complete" status for this job on a background thread, passing the current
     * user's id in two argument positions along with the user's token. On the main thread, it
     * updates GroupDataService only when the response is accepted.
     */
    public class CompleteJobTask extends AsyncTask<Void, Void, Void> {

        private String remark = "";

        CompleteJobTask(String remark) {
            this.remark = remark;
        }

        private BaseContent resp = null;

        @Override
        protected Void doInBackground(Void... arg0) {

            UserProfile profile = UserSession.getCurrentUser();
            // With no signed-in user, no request is sent and resp stays null.
            if (profile != null) {
                resp = GroupApi.changeOwnerStatu(profile.getId(), profile.getToken(), job.getId(), profile.getId(),
                                                 null, "5-complete", remark, "");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The completed count is raised and the job is removed from the local data only after
            // checkResponse accepts the response.
            if (GroupsHelper.checkResponse(resp, null, false)) {
                GroupDataService.getInstance().incrementCompletedCount();
                GroupDataService.getInstance().removeJobById(job.getId());
            }

        }

    }

    @Override
    public void show() {
        super.show();
        // The sound plays only when exactly no sound-off time remains. Vibration is checked
        // separately, so a silenced reminder can still vibrate.
        if (AppSettingsStore.getSoundOffRemainingMillis() == 0) {
            playExpireSound();
        }
        if (AppSettingsStore.isVibrateEnabled())
            vibrate();
    }

}
