/*
 * Builds a floating add button that opens a stack of menu entries over a translucent mask and
 * reports the chosen entry's title string to a registered MenuItemListener. initViews inflates the
 * layout once and wires each entry so that a tap first collapses the menu through
 * setExpanded(false) and then notifies the listener, if one is set. setExpanded is the one place
 * that switches between open and closed. On Honeycomb and later it rotates the add icon, swaps its
 * image and slides the entries with NineOldAndroids animators; on older systems it only flips
 * visibility. The open flag is kept in addBtn's tag, not in a field, and isExpanded reads it back.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class NewTaskButton extends RelativeLayout {

    private boolean showMoreButton = true;

    private RelativeLayout maskLayout;
    private LinearLayout messageBtn;
    private LinearLayout createBtn;
    private LinearLayout moreBtn;
    private LinearLayout addBtn;
    private ImageView addImage;
    private TextView addTitle;

    private LinearLayout applicationBtn;
    private LinearLayout writeLogBtn;

    private Context context;

    private TextView moreHint;
    private TextView messageHint;
    private TextView createHint;

    private TextView applicationHint;    //申请提示
    private TextView writeLogHint;       //写日志提示

    /**
     * Optional. Every entry click checks it for null, so with no listener set a tap only collapses
     * the menu.
     */
    private MenuItemListener menuListener;

    /**
     * Callback for a tapped entry. The title is the fixed string literal wired to that entry in
     * initViews, not text read from the layout.
     */
    public interface MenuItemListener {
        public void onMenuItemSelected(String title);
    }

    /**
     * Each constructor stores the context before calling initViews, because inflate there uses
     * this field.
     */
    public NewTaskButton(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public NewTaskButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    public NewTaskButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * Inflates new_task_btn into this view and looks up the children by id. The casts assume the
     * element types used in the layout. It ends with the mask and all five entries invisible and
     * the add image showing the closed icon, which matches the false tag set on addBtn.
     */
    private void initViews() {
        inflate(context, R.layout.new_task_btn, this);

        moreHint = (TextView) findViewById(R.id.more_hint);
        messageHint = (TextView) findViewById(R.id.message_hint);
        createHint = (TextView) findViewById(R.id.create_hint);
        applicationHint = (TextView) findViewById(R.id.application_hint);
        writeLogHint = (TextView) findViewById(R.id.write_log_hint);

        maskLayout = (RelativeLayout) findViewById(R.id.mask_root);

        messageBtn = (LinearLayout) findViewById(R.id.message_btn);
        messageBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Collapses before notifying, so a listener that opens another screen finds the
                // menu already closing.
                setExpanded(false);

                if (menuListener != null) {
                    menuListener.onMenuItemSelected("发消息");
                }
            }
        });

        createBtn = (LinearLayout) findViewById(R.id.create_btn);
        createBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setExpanded(false);

                if (menuListener != null) {
                    menuListener.onMenuItemSelected("新建任务");
                }
            }
        });

        applicationBtn = (LinearLayout) findViewById(R.id.application_btn);
        applicationBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setExpanded(false);
                if (menuListener != null) {
                    menuListener.onMenuItemSelected("发起申请");
                }
            }
        });

        writeLogBtn = (LinearLayout) findViewById(R.id.write_log_btn);
        writeLogBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setExpanded(false);
                if (menuListener != null) {
                    menuListener.onMenuItemSelected("写日志");
                }
            }
        });

        moreBtn = (LinearLayout) findViewById(R.id.more_btn);
        moreBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setExpanded(false);
                if (menuListener != null) {
                    menuListener.onMenuItemSelected("更多应用");
                }
            }
        });

        // the add button's tag holds the current expanded state
        addBtn = (LinearLayout) findViewById(R.id.add_btn);
        addBtn.setTag(new Boolean(false));
        addBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the state stored by the last setExpanded call and asks for the opposite.
                // The tag is updated at once, so repeated taps alternate the target even while
                // animations are still running.
                boolean expanded = (Boolean) addBtn.getTag();
                setExpanded(!expanded);
            }
        });
        // The mask lies over the content behind the menu. Tapping it closes the menu without
        // notifying the listener.
        maskLayout.setVisibility(View.INVISIBLE);
        maskLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setExpanded(false);
            }
        });

        addImage = (ImageView) findViewById(R.id.add_image);
        addImage.setImageResource(R.drawable.new1);
        addTitle = (TextView) findViewById(R.id.add_title);
        addTitle.setText("");

        maskLayout.setVisibility(View.INVISIBLE);
        moreBtn.setVisibility(View.INVISIBLE);
        applicationBtn.setVisibility(View.INVISIBLE);
        writeLogBtn.setVisibility(View.INVISIBLE);
        createBtn.setVisibility(View.INVISIBLE);
        messageBtn.setVisibility(View.INVISIBLE);
    }

    public MenuItemListener getListener() {
        return menuListener;
    }

    /**
     * Runs the whole open or close transition and stores the requested state in addBtn's tag at
     * the end of the call, before any animation finishes. isExpanded therefore reports the target,
     * not what is on screen. Calling it with the current state still replays the icon rotation and
     * the slide.
     */
    public void setExpanded(boolean isExpanded) {
        // Property animation needs API 11 or later. Below that, the else branch switches states
        // instantly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (isExpanded) {
                // Opening turns the icon 45 degrees over 100 ms. Only when that rotation ends is
                // the icon reset to 0 and swapped for the cancel image, so the image swap hides
                // the jump back from 45.
                ViewPropertyAnimator
                        .animate(addImage)
                        .rotation(45)
                        .setDuration(100)
                        .setListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                ViewHelper.setRotation(addImage, 0);
                                addImage.setImageResource(R.drawable.cancel);
                                addTitle.setText("取消");
                                // The mask becomes visible at alpha 0 and fades to 0.9. The title
                                // and all hint labels start at 0 and fade to 1 over the same 160
                                // ms as the slide.
                                maskLayout.setVisibility(View.VISIBLE);
                                ViewHelper.setAlpha(maskLayout, 0);
                                ViewHelper.setAlpha(addTitle, 0);
                                ViewHelper.setAlpha(moreHint, 0);
                                ViewHelper.setAlpha(messageHint, 0);
                                ViewHelper.setAlpha(createHint, 0);
                                ViewHelper.setAlpha(applicationHint, 0);
                                ViewHelper.setAlpha(writeLogHint, 0);
                                if (showMoreButton) {
                                    moreBtn.setVisibility(View.VISIBLE);
                                    // Each entry is first placed at the 240 dp start offset and
                                    // then animated up to its slot. More goes to 0 and the others
                                    // go to 38, 83, 130 and 179, so more sits highest and create
                                    // lowest.
                                    ViewHelper.setY(moreBtn, GroupsHelper.dpToPx(240));
                                    ViewPropertyAnimator
                                            .animate(moreBtn)
                                            .y(0).setDuration(160);
                                }
                                applicationBtn.setVisibility(View.VISIBLE);
                                writeLogBtn.setVisibility(View.VISIBLE);
                                createBtn.setVisibility(View.VISIBLE);
                                messageBtn.setVisibility(View.VISIBLE);
                                ViewHelper.setY(createBtn, GroupsHelper.dpToPx(240));
                                ViewHelper.setY(messageBtn,
                                        GroupsHelper.dpToPx(240));
                                ViewHelper.setY(applicationBtn,  GroupsHelper.dpToPx(240));
                                ViewHelper.setY(writeLogBtn,  GroupsHelper.dpToPx(240));
                                ViewPropertyAnimator.animate(addTitle).alpha(1).setDuration(160);
                                ViewPropertyAnimator.animate(moreHint).alpha(1).setDuration(160);
                                ViewPropertyAnimator.animate(messageHint).alpha(1).setDuration(160);
                                ViewPropertyAnimator.animate(createHint).alpha(1).setDuration(160);
                                ViewPropertyAnimator.animate(applicationHint).alpha(1).setDuration(160);
                                ViewPropertyAnimator.animate(writeLogHint).alpha(1).setDuration(160);
                                ViewPropertyAnimator.animate(maskLayout).alpha(0.9f).setDuration(160);
                                ViewPropertyAnimator.animate(applicationBtn)
                                        .y(GroupsHelper.dpToPx(38)).setDuration(160);
                                ViewPropertyAnimator.animate(writeLogBtn)
                                        .y(GroupsHelper.dpToPx(83)).setDuration(160);
                                ViewPropertyAnimator
                                        .animate(messageBtn)
                                        .y(
                                                GroupsHelper.dpToPx(130)).setDuration(160);
                                // animate returns the same animator for a given view, so the
                                // hide-everything listener that the close path attaches to
                                // createBtn would otherwise remain. Clearing it stops that
                                // listener from hiding the menu as soon as this opening slide
                                // ends.
                                ViewPropertyAnimator.animate(createBtn)
                                        .y(GroupsHelper.dpToPx(179)).setDuration(160)
                                        .setListener(null);
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }
                        });
            } else {
                // Closing mirrors opening: the icon turns -45 degrees, then is reset and swapped
                // back to the add image before the entries slide down to 240 dp.
                ViewPropertyAnimator
                        .animate(addImage)
                        .rotation(-45)
                        .setDuration(100)
                        .setListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ViewHelper.setRotation(addImage, 0);
                                addImage.setImageResource(R.drawable.new1);
                                addTitle.setText("");
                                // More is animated only when it is shown. If it is hidden it stays
                                // invisible, and the end listener below sets it invisible again
                                // anyway.
                                if (showMoreButton) {
                                    ViewPropertyAnimator
                                            .animate(moreBtn)
                                            .y(GroupsHelper.dpToPx(240)).setDuration(160);
                                }
                                ViewPropertyAnimator.animate(addTitle).alpha(0).setDuration(160);
                                ViewPropertyAnimator.animate(moreHint).alpha(0).setDuration(160);
                                ViewPropertyAnimator.animate(messageHint).alpha(0).setDuration(160);
                                ViewPropertyAnimator.animate(createHint).alpha(0).setDuration(160);
                                ViewPropertyAnimator.animate(applicationHint).alpha(0).setDuration(160);
                                ViewPropertyAnimator.animate(writeLogHint).alpha(0).setDuration(160);
                                ViewPropertyAnimator.animate(maskLayout).alpha(0).setDuration(160);
                                ViewPropertyAnimator
                                        .animate(messageBtn)
                                        .y(
                                                GroupsHelper.dpToPx(240)).setDuration(160);
                                ViewPropertyAnimator.animate(applicationBtn)
                                        .y(GroupsHelper.dpToPx(240)).setDuration(160);
                                ViewPropertyAnimator.animate(writeLogBtn)
                                        .y(GroupsHelper.dpToPx(240)).setDuration(160);
                                // The end of createBtn's slide is the moment chosen to hide the
                                // mask and every entry. All the slides start together and share
                                // the 160 ms duration, so they finish at about the same time, and
                                // invisible entries no longer receive taps.
                                ViewPropertyAnimator.animate(createBtn)
                                        .y(GroupsHelper.dpToPx(240)).setDuration(160)
                                        .setListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                maskLayout.setVisibility(View.INVISIBLE);
                                                moreBtn.setVisibility(View.INVISIBLE);
                                                createBtn.setVisibility(View.INVISIBLE);
                                                messageBtn.setVisibility(View.INVISIBLE);
                                                applicationBtn.setVisibility(View.INVISIBLE);
                                                writeLogBtn.setVisibility(View.INVISIBLE);
                                            }

                                            @Override
                                            public void onAnimationStart(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }
                                        });
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }
                        });
            }
        } else {
            if (isExpanded) {
                // 0xE5FFFFFF is white at alpha 229 of 255, about 0.9, the same opacity the
                // animated path fades the mask to. Nothing fades here, and the hint alphas are
                // left unchanged.
                maskLayout.setBackgroundColor(0xE5FFFFFF);
                maskLayout.setVisibility(View.VISIBLE);
                if (showMoreButton) {
                    moreBtn.setVisibility(View.VISIBLE);
                }
                createBtn.setVisibility(View.VISIBLE);
                messageBtn.setVisibility(View.VISIBLE);
                applicationBtn.setVisibility(View.VISIBLE);
                writeLogBtn.setVisibility(View.VISIBLE);
                addImage.setImageResource(R.drawable.cancel);
                addTitle.setText("取消");
            } else {
                maskLayout.setVisibility(View.INVISIBLE);
                moreBtn.setVisibility(View.INVISIBLE);
                createBtn.setVisibility(View.INVISIBLE);
                messageBtn.setVisibility(View.INVISIBLE);
                applicationBtn.setVisibility(View.INVISIBLE);
                writeLogBtn.setVisibility(View.INVISIBLE);
                addImage.setImageResource(R.drawable.new1);
                addTitle.setText("");
            }
        }

        addBtn.setTag(new Boolean(isExpanded));
    }

    /**
     * Unboxes the tag, which is never null once initViews has set it to false.
     */
    public boolean isExpanded() {
        boolean isExpanded = (Boolean) addBtn.getTag();
        return isExpanded;
    }

    public void setListener(MenuItemListener listener) {
        this.menuListener = listener;
    }

    /**
     * Only stores the flag. It takes effect the next time setExpanded runs, so changing it while
     * the menu is open leaves the more entry as it is until the menu closes or reopens.
     */
    public void setShowMoreButton(boolean showMoreButton) {
        this.showMoreButton = showMoreButton;
    }
}
