/*
 * Shows full-screen guide overlays on top of an activity's content view. The two maybeShow methods
 * read a per-guide flag from AppSettingsStore and write "1" before the guide is shown, so each
 * guide appears at most once per stored setting. Every overlay swallows all touches so the screen
 * beneath cannot be used until it is removed. The today and application guides keep their mask and
 * activity in static fields so the hide methods can remove them later. One static dismissListener
 * is shared by all guides and is replaced on every maybeShow call.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvenix.activity.CreateTaskActvityNew;
import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.activity.fragment.ApplicationGridFragment;
import com.valmedor.www.R;

public class GuideHelper {
    /**
     * Only the create-task guide's button calls this; the other guides never read it.
     */
    public static OnGuideDismissListener dismissListener;
    private static View todayGuideMask;
    private static Activity todayGuideActivity;
    private static View applicationGuideMask;
    private static Activity applicationGuideActivity;

    public static interface OnGuideDismissListener {
        public void onDismiss();
    }

    /**
     * Picks a guide by the activity's type. Only the create-task guide that is shown for the first
     * time yields true; the smart-cover path shows the today guide but still reaches the final
     * return false.
     */
    public static boolean maybeShowGuide(Activity activity, OnGuideDismissListener listener) {
        dismissListener = listener;

        if (activity instanceof CreateTaskActvityNew) {                                                // 创建任务引导
            // The flag is written before the overlay is built, so even if showing it fails the
            // guide is not offered again.
            if (AppSettingsStore.getConfigString("GUIDE_CREATETASK_KEY3").equals("1")) {
                return false;
            } else {
                AppSettingsStore.putConfigString("GUIDE_CREATETASK_KEY3", "1");
                showCreateTaskGuide(activity);
            }
            return true;

        } else if (activity instanceof SmartCoverActivity) {
            if (AppSettingsStore.getConfigString("GUIDE_SMART_COVER_KEY").equals("1")) {
                return false;
            } else {
                AppSettingsStore.putConfigString("GUIDE_SMART_COVER_KEY", "1");
                showTodayGuide(activity);
            }
        }
        return false;
    }

    /**
     * Same one-time check as maybeShowGuide, keyed by the fragment's type rather than the
     * activity's, and it returns false on every path.
     */
    public static boolean maybeShowApplicationGuide(Activity activity, Fragment fragment, OnGuideDismissListener listener) {
        dismissListener = listener;

        if (fragment instanceof ApplicationGridFragment) {
            if (AppSettingsStore.getConfigString("GUIDE_SMART_COVER_APPLICATION_KEY").equals("1")) {
                return false;
            } else {
                AppSettingsStore.putConfigString("GUIDE_SMART_COVER_APPLICATION_KEY", "1");
                showApplicationGuide(activity);
            }
        }
        return false;
    }

    /**
     * The platform content frame holds the activity's own layout, and overlays added here sit
     * above it.
     */
    static private ViewGroup getRootView(Activity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    /**
     * Both fields must be set; clearing them afterwards makes a second call do nothing.
     */
    public static void hideApplicationGuide() {
        if (applicationGuideActivity != null && applicationGuideMask != null) {
            getRootView(applicationGuideActivity).removeView(applicationGuideMask);
            applicationGuideActivity = null;
            applicationGuideMask = null;
        }
    }

    /**
     * Mirrors hideApplicationGuide for the today guide, using the fields set by showTodayGuide.
     */
    public static void hideTodayGuide() {
        if (todayGuideMask != null && todayGuideActivity != null) {
            getRootView(todayGuideActivity).removeView(todayGuideMask);
            todayGuideMask = null;
            todayGuideActivity = null;
        }
    }

    public static void showCreateTaskGuide(final Activity activity) {
        final View layout = activity.getLayoutInflater().inflate(R.layout.guide_create_task, null);
        // Returning true consumes every touch, so taps do not reach the screen behind the overlay.
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        Button ok = (Button) layout.findViewById(R.id.create_task_guide_btn);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getRootView(activity).removeView(layout);
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });

        // The image is sized to the full screen width with a 0.8 height ratio; for a width of 1080
        // px it becomes 1080 by 864.
        ImageView image = (ImageView) layout.findViewById(R.id.create_task_guide_image);
        LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) image.getLayoutParams();
        int screen_width = GroupsHelper.getScreenWidth(activity, 0);
        layoutParams.width = screen_width;
        layoutParams.height = (int) (screen_width * 0.8f);
        image.setLayoutParams(layoutParams);

        // Fill-parent in both directions makes the overlay cover the whole content area.
        getRootView(activity).addView(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }

    public static void showHomepageGuide(final Activity activity) {
        final View layout = activity.getLayoutInflater().inflate(R.layout.guide_homepage, null);
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        Button ok = (Button) layout.findViewById(R.id.guide_homepage_quit);
        // Dismissing this first homepage guide chains straight into the second one
        // (showHomepage1Guide) rather than closing the sequence.
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getRootView(activity).removeView(layout);
                showHomepage1Guide(activity);
            }
        });

        Button btn = (Button) layout.findViewById(R.id.guide_homepage_ok);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getRootView(activity).removeView(layout);
                // The other button removes the overlay and opens the guide list.
                ActivityLauncher.openGuideList(activity, true);
            }
        });

        TextView download = (TextView) layout.findViewById(R.id.guide_homepage_download);
        // Html.fromHtml renders the underlined tag, so only the last word looks like a link; the
        // whole TextView is clickable.
        download.setText(Html.fromHtml("总是1个人在战斗？推荐使用星云办公个人版。<u>下载</u>"));
        download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An ACTION_VIEW intent with a web URI lets the system choose an app to open the
                // address.
                Intent actionIntent = new Intent();
                actionIntent.setAction(Intent.ACTION_VIEW);
                actionIntent.setData(Uri.parse("http://lite.office-app.example"));
                activity.startActivity(actionIntent);
            }
        });

        getRootView(activity).addView(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }

    public static void showHomepage1Guide(final Activity activity) {
        final View layout = activity.getLayoutInflater().inflate(R.layout.guide_homepage1, null);
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        Button ok = (Button) layout.findViewById(R.id.guide_homepage1_ok);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getRootView(activity).removeView(layout);
            }
        });

        getRootView(activity).addView(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }

    /**
     * Unlike the create-task guide, this one stores its mask and activity in statics so
     * hideApplicationGuide can remove it from outside.
     */
    public static void showApplicationGuide(final Activity activity) {
        applicationGuideActivity = activity;
        applicationGuideMask = activity.getLayoutInflater().inflate(R.layout.guide_smart_cover_application_fragment, null);

        ImageView arrow = (ImageView) applicationGuideMask.findViewById(R.id.smart_cover_guide_right);
        RelativeLayout.LayoutParams layout_params = (android.widget.RelativeLayout.LayoutParams) arrow.getLayoutParams();

        int screen_width = GroupsHelper.getScreenWidth(activity, 0);

        // The arrow is placed in thirds of the screen width; for 1080 px, halfCSize is 360,
        // leftMargin is 180 and topMargin is 468 plus dpToPx(50).
        int halfCSize = (int) ((screen_width) / 3f);

        layout_params.leftMargin = (int) (halfCSize * 0.5);
        layout_params.topMargin = (int) (halfCSize * 1.3) + GroupsHelper.dpToPx(50.0f);

        arrow.setLayoutParams(layout_params);


        applicationGuideMask.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        RelativeLayout root = (RelativeLayout) applicationGuideMask.findViewById(R.id.guid_root);
        // A click anywhere on the guide's root removes the mask. This removes the view but leaves
        // the static fields set.
        root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getRootView(activity).removeView(applicationGuideMask);
            }
        });

        getRootView(activity).addView(applicationGuideMask, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }

    public static void showTodayGuide(final Activity activity) {
        todayGuideActivity = activity;
        todayGuideMask = activity.getLayoutInflater().inflate(R.layout.guide_smart_cover_today, null);
        todayGuideMask.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ImageView arrow = (ImageView) todayGuideMask.findViewById(R.id.guide_smart_cover_today);
        RelativeLayout.LayoutParams layout_params = (android.widget.RelativeLayout.LayoutParams) arrow.getLayoutParams();
        int screen_width = GroupsHelper.getScreenWidth(activity, 0);
        // The arrow's left margin is half of one fifth of the screen width; 1080 px gives 216 and
        // then 108.
        layout_params.leftMargin = (int) (screen_width / 5f) / 2;
        arrow.setLayoutParams(layout_params);

        todayGuideMask.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        RelativeLayout root = (RelativeLayout) todayGuideMask.findViewById(R.id.guid_root);
        root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getRootView(activity).removeView(todayGuideMask);
            }
        });

        getRootView(activity).addView(todayGuideMask, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }
}
