/*
 * Shows a centered dialog for one advertisement item: it loads the item's picture, or its video
 * cover when a video is set, and shares the item's share image through WeChatShare when the share
 * button is tapped. When a video is present, tapping the picture opens it through
 * ActivityLauncher. The static show method builds a new dialog, keeps it in current and shows it,
 * and does nothing when the activity or the item is null. The constructor runs init, which sets
 * the layout before bindViews looks up the views in it.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.WeChatShare;
import com.jalvenix.content.AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class AdvertisementShareDialog extends Dialog {
    /**
     * The most recently shown dialog, replaced on each show call.
     */
    public static AdvertisementShareDialog current;

    private Activity activity;
    private Window window = null;

    private TextView shareButton;
    private AdvertisementInfoContent info;

    public AdvertisementShareDialog(Activity context, AdvertisementInfoContent info) {
        super(context, R.style.dialog);
        this.activity = context;
        this.info = info;
        init(context);
    }

    private void bindViews() {

        // TextUtils.isEmpty is true for both null and "", so isVideo is true only for a non-empty
        // video string. It picks which image is displayed and whether the picture gets a click
        // handler.
        boolean isVideo = !TextUtils.isEmpty(info.getVideo());
        ImageView close = (ImageView)findViewById(R.id.close_root);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageView img = (ImageView)findViewById(R.id.share_img);
        // The image cache comes from GroupsBaseActivity.topActivity, so that activity must be set
        // when this dialog is built.
        ImageLoader.getInstance().displayDisk(isVideo ? info.getVideo_cover() : info.getImg(), img,
                                              DefaultBitmaps.getHomepageAvatar(), GroupsBaseActivity.topActivity.imageCache);

        // video
        if (isVideo) {
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openVideo(activity, info);
                }
            });
        }

        shareButton = (TextView)findViewById(R.id.share_btn);
        // The target ImageView is created here and never added to a layout, so this call only runs
        // the loader for the share image before the share button passes the same image to
        // WeChatShare.
        ImageLoader.getInstance().displayDisk(info.getShare_img(), new ImageView(activity), null, GroupsBaseActivity.topActivity.imageCache);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new WeChatShare(activity).shareAdvertisementPic(info.getShare_img(), info);
            }
        });
    }

    private void init(Activity context) {
        // The layout must be set before bindViews, because findViewById searches only the content
        // set here.
        setContentView(R.layout.dialog_index_share_weixin);
        window = getWindow();
        window.setGravity(Gravity.CENTER);
        bindViews();
        setCancelable(true);
        // The back key closes the dialog, but taps outside it do not.
        setCanceledOnTouchOutside(false);
    }

    public static void show(Activity activity, AdvertisementInfoContent info) {
        if (activity != null && info != null) {
            // Each call replaces current with a new dialog, and any dialog shown earlier is not
            // dismissed here.
            current = new AdvertisementShareDialog(activity, info);
            current.show();
        }
    }
}
