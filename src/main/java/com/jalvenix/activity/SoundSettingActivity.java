/*
 * Shows a screen of seven rows for silencing sounds for a set number of hours, or for turning the
 * silence off. onCreate inflates the layout and wires each row to onClick. onClick turns the
 * tapped row into an hour count, saves it through AppSettingsStore and closes the screen, so each
 * visit saves at most one choice.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.AppSettingsStore;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class SoundSettingActivity extends GroupsBaseActivity implements View.OnClickListener {

    private LinearLayout titleRightBtn;
    private LinearLayout titleLeftBtn;
    private TextView titleText;
    /**
     * Starts at 0. An id that matches no branch in onClick leaves the value unchanged, which on a
     * new screen is still 0.
     */
    private int silenceHours = 0;
    private RelativeLayout cancelBtn, oneHourBtn, twoHourBtn, eightHourBtn, twentyFourHourBtn, fortyEightHourBtn, seventyTwoHourBtn;

    public void initViews() {
        titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        // The right title-bar button is hidden because this screen has no action for it.
        titleRightBtn.setVisibility(View.GONE);
        titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("静音一段时间");

        cancelBtn = (RelativeLayout)findViewById(R.id.sound_cancel);
        cancelBtn.setOnClickListener(this);

        oneHourBtn = (RelativeLayout)findViewById(R.id.sound_1_hour);
        oneHourBtn.setOnClickListener(this);

        twoHourBtn = (RelativeLayout)findViewById(R.id.sound_2_hour);
        twoHourBtn.setOnClickListener(this);

        eightHourBtn = (RelativeLayout)findViewById(R.id.sound_8_hour);
        eightHourBtn.setOnClickListener(this);

        twentyFourHourBtn = (RelativeLayout)findViewById(R.id.sound_24_hour);
        twentyFourHourBtn.setOnClickListener(this);

        fortyEightHourBtn = (RelativeLayout)findViewById(R.id.sound_48_hour);
        fortyEightHourBtn.setOnClickListener(this);

        seventyTwoHourBtn = (RelativeLayout)findViewById(R.id.sound_72_hour);
        seventyTwoHourBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Maps the row's view id to hours; for example, tapping sound_8_hour stores 8 and
        // sound_cancel stores 0.
        if (id == R.id.sound_cancel) {
            silenceHours = 0;
        } else if (id == R.id.sound_1_hour) {
            silenceHours = 1;
        } else if (id == R.id.sound_2_hour) {
            silenceHours = 2;
        } else if (id == R.id.sound_8_hour) {
            silenceHours = 8;
        } else if (id == R.id.sound_24_hour) {
            silenceHours = 24;
        } else if (id == R.id.sound_48_hour) {
            silenceHours = 48;
        } else if (id == R.id.sound_72_hour) {
            silenceHours = 72;
        }
        // Runs after every branch, so cancel also saves a value: 0 hours.
        AppSettingsStore.setSoundOffHours(silenceHours);
        // Closing right away means one tap ends the screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sound_setting);
        // Must come after setContentView, because findViewById only finds views in the inflated
        // layout; called earlier, it returns null and the first setVisibility call throws.
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCurrentUserChanged(boolean isNewCurrentUser) {
    }
}
