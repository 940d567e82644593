/*
 * Shows an announcement in a dialog-styled activity and plays the notification sound when sound is
 * not muted. The detail is read from the "data" intent extra and handed to an
 * AnnouncementDetailView presenter, which renders into announcement_content_root. After the first
 * layout pass, the scroll area is sized from the measured title and button. The presenter is
 * shared state: onCreate builds it and binds it, and onPause, the user-change callback and the
 * show methods all forward to it.
 */
package com.jalvenix.custom;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.base.AnnouncementDetailView;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.AnnouncementDetailContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.io.IOException;

public class AnnouncementDetailDialog extends GroupsBaseActivity {

    private AnnouncementDetailContent.AnnouncementDetailWrapper announcementDetail;
    private AnnouncementDetailView detailPresenter;
    private LinearLayout contentRoot;

    private void playAlertSound() {
        // The sound plays only when the remaining mute time is exactly zero; any other value skips
        // it.
        long offRemaining = AppSettingsStore.getSoundOffRemainingMillis();
        if (offRemaining == 0) {
            MediaPlayer mediaPlayer = null;
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.reset();
                mediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mediaPlayer.prepare();
                // The player releases itself when playback ends; if setup throws an IOException,
                // it is released in the catch instead.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                if (mediaPlayer != null)
                    mediaPlayer.release();
            }
        }
    }

    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.dialog_announcement_company_name);
        titleView.setText(currentUser.getCom_info().getCompany_name());

        contentRoot = (LinearLayout)findViewById(R.id.announcement_content_root);
        // The content area is never shorter than this height from getScreenHeight with 220, and
        // the same value feeds the scroll-area height below.
        final int minHeight = GroupsHelper.getScreenHeight(this, 220);
        contentRoot.setMinimumHeight(minHeight);

        final Button confirmBtn = (Button) this.findViewById(R.id.dialog_announcement_confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        /* change dialog height and width */
        final RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.dialog_announcement_root);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.dialog_announcement_scroll);

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // Unregisters itself first so the sizing runs only once; the removal method has a
                // different name before Jelly Bean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) confirmBtn.getLayoutParams();
                int padding = findViewById(R.id.dialog_announcement_layout).getPaddingTop();
                int titlePadding = titleView.getPaddingTop();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                // Height is the minimum content height plus the layout's top padding, the title's
                // top padding and height, and the button's height and vertical margins. Width is
                // nine tenths of getScreenWidth, so 1080 gives 972.
                layoutParams.height = minHeight + padding + titlePadding + buttonLayoutParams.bottomMargin
                        + buttonLayoutParams.topMargin + confirmBtn.getHeight() + titleView.getHeight();
                layoutParams.width = GroupsHelper.getScreenWidth(AnnouncementDetailDialog.this, 0) * 9 / 10;
                scrollView.setLayoutParams(layoutParams);
            }
        });

        detailPresenter = new AnnouncementDetailView(this, contentRoot);
    }

    /**
     * Rebinds the same announcement after the current user changes.
     */
    @Override
    public void onCurrentUserChanged(boolean isFirstLogin) {
        detailPresenter.bind(announcementDetail);
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Only the slide-right entry animation is kept as requested; any other pair becomes no
        // entry animation with a slide-to-bottom exit.
        if (enterAnim == R.anim.slide_right_in)
            super.overridePendingTransition(enterAnim, exitAnim);
        else
            super.overridePendingTransition(0, R.anim.slide_bottom_out);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_announcement_detail);

        announcementDetail = new AnnouncementDetailContent.AnnouncementDetailWrapper();
        announcementDetail = (AnnouncementDetailContent.AnnouncementDetailWrapper) getIntent().getSerializableExtra("data");

        // initViews must run first because it creates detailPresenter, which bind and the later
        // callbacks use.
        initViews();

        detailPresenter.bind(announcementDetail);

        playAlertSound();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the presenter's attachments when the screen leaves the foreground.
        detailPresenter.pauseAttachments();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back returns false without reaching the superclass, so the default back handling does
        // not run and the confirm button's finish() is the way to close.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * The show methods forward to the presenter, so onCreate must have run before they are called.
     */
    public void showTip(String message) {
        detailPresenter.showTip(message);
    }

    public void showWarning(String tip) {
        detailPresenter.showWarning(tip);
    }

    public void showNotice(String message) {
        detailPresenter.showNotice(message);
    }

    public void showResult(String message, boolean doubleCheck) {
        detailPresenter.showResult(message, doubleCheck);
    }
}
