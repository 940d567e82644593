/*
 * Lets the user pick the stored notification sounds and turn vibration on or off. A click on a
 * sound row calls openRingtonePicker, which starts the system ringtone picker with a request code
 * for that sound type. onActivityResult maps the code back to the matching AppSettingsStore
 * setter. refreshSoundLabels reads the stored values back into the labels on each onResume and
 * after each vibration toggle. A stored sound is a two-element array read as a title at index 0
 * and a uri string at index 1.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.AppSettingsStore;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class NotificationSoundSettingActivity extends GroupsBaseActivity
{
    /**
     * The click listeners in initViews pass the literals 0 and 1, which match TYPE_JOB and
     * TYPE_COMMON.
     */
    private static final int TYPE_JOB = 0;
    private static final int TYPE_COMMON = 1;
    private static final int TYPE_VIBRATE = 2;
    private RelativeLayout commonSoundRoot;
    private TextView commonSoundText;
    private RelativeLayout jobSoundRoot;
    private TextView jobSoundText;
    private ImageView vibrateImage;

    /**
     * Builds a picker intent that is preselected on the sound stored for the given type, then
     * starts it for a result. The request code tells onActivityResult which store to write:
     * TYPE_JOB uses 30, TYPE_COMMON uses 29 and TYPE_VIBRATE uses 31, which is saved as the tomato
     * sound. Both methods must keep the same numbers. Only types 0 to 2 load a stored pair and set
     * a code.
     */
    private void openRingtonePicker(int type)
    {
        String[] defaultSound = new String[2];
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 7);
        int index = 0;
        // The silent entry is left out of the picker, so a pick always yields a playable uri.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        if(type == TYPE_JOB) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            defaultSound = AppSettingsStore.getJobSound();
            index = 30;
        } else if(type == TYPE_COMMON) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            defaultSound = AppSettingsStore.getCommonSound();
            index = 29;
        } else if(type == TYPE_VIBRATE) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            defaultSound = AppSettingsStore.getTomatoSound();
            index = 31;
        }
        // Index 1 holds the stored uri. When it is empty, the picker opens on the system default
        // notification sound; for example, a job setting of {"", ""} preselects that default.
        if(!defaultSound[1].equals("")) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(defaultSound[1]));
        } else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        // The result comes back through onActivityResult with this same code.
        startActivityForResult(intent, index);
    }

    /**
     * Must run after setContentView, because every view here is looked up by id in that layout.
     */
    public void initViews() {
        ((LinearLayout) findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NotificationSoundSettingActivity.this.finish();
            }
        });
        ((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("铃声设置");
        this.jobSoundRoot = (RelativeLayout) findViewById(R.id.sound_job_root);
        this.jobSoundRoot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NotificationSoundSettingActivity.this.openRingtonePicker(0);
            }
        });
        this.jobSoundText = (TextView) findViewById(R.id.sound_job_current);
        this.commonSoundRoot = (RelativeLayout) findViewById(R.id.sound_common_root);
        this.commonSoundRoot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NotificationSoundSettingActivity.this.openRingtonePicker(1);
            }
        });
        this.commonSoundText = (TextView) findViewById(R.id.sound_common_current);
        this.vibrateImage = (ImageView) findViewById(R.id.sound_viberate_img);
        this.vibrateImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the stored flag, then redraws right away. The activity stays resumed, so
                // onResume would not update the switch image.
                AppSettingsStore.setVibrateEnabled(!AppSettingsStore.isVibrateEnabled());
                NotificationSoundSettingActivity.this.refreshSoundLabels();
            }
        });
    }

    /**
     * A cancelled pick changes nothing. A uri is saved only if it resolves to a Ringtone, and it
     * is stored as the ringtone's title plus the uri string.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        // Codes match openRingtonePicker: 29 is common, 30 is job, 31 is tomato. Returning from
        // the picker delivers this callback before onResume, so refreshSoundLabels then shows the
        // newly saved title.
        if (requestCode == 29 && resultCode == RESULT_OK) {
            uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                if(ringtone != null) {
                    AppSettingsStore.setCommonSound(ringtone.getTitle(this), uri.toString());
                }
            }
        } else if (requestCode == 30 && resultCode == RESULT_OK) {
            uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                if(ringtone != null) {
                    AppSettingsStore.setJobSound(ringtone.getTitle(this), uri.toString());
                }
            }
        } else if(requestCode==31 && resultCode== RESULT_OK){
            uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null)
            {
                Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                if(ringtone != null) {
                    AppSettingsStore.setTomatoSound(ringtone.getTitle(this), uri.toString());
                }
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews, which finds its views by id.
        setContentView(R.layout.activity_notification_sound_setting);
        initViews();
    }
    protected void onPause()
    {
        super.onPause();
    }

    protected void onResume()
    {
        // Runs on every return to the screen, including after a picker result was saved, so the
        // labels always reflect the store.
        refreshSoundLabels();
        super.onResume();
    }

    @Override
    public void onCurrentUserChanged(boolean isLogout) {
    }

    /**
     * The job label falls back to a fixed default text when no title is stored. The common label
     * first tries the title of the current system notification ringtone and uses a fixed fallback
     * text only when that cannot be resolved. The tomato sound has no label here. The views must
     * already be bound by initViews, which onCreate guarantees before onResume.
     */
    public void refreshSoundLabels() {
        String[] job = AppSettingsStore.getJobSound();
        String[] common = AppSettingsStore.getCommonSound();
        boolean vibrate = AppSettingsStore.isVibrateEnabled();
        if (job[0].equals("")) {
            jobSoundText.setText("默认");
        } else {
            jobSoundText.setText(job[0]);
        }
        if (common[0].equals("")) {
            Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if(ringtone != null) {
                String title = ringtone.getTitle(this);
                commonSoundText.setText(title);
            } else {
                commonSoundText.setText("系统");
            }
        } else {
            commonSoundText.setText(common[0]);
        }
        // Chooses the enabled or disabled switch drawable so the image follows the stored flag.
        if(vibrate) {
            vibrateImage.setImageResource(R.drawable.android_button_enable);
        } else {
            vibrateImage.setImageResource(R.drawable.android_button_disable);
        }
    }
}
