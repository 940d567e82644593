/*
 * A settings row whose title sits like a label until the row is tapped, then shrinks and moves up
 * to reveal either an editor or a read-only text. The click handler checks textContent. When it is
 * empty, it runs a 300 ms shrink and only then shows the content and activates input; otherwise it
 * does both at once. Activating input focuses the editor and opens the keyboard for TYPE_EDIT, or
 * calls the ActionListener given to bind for TYPE_TEXT. refresh sets the collapsed or expanded
 * look from textContent, and disable locks the row as non-clickable text.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class ApplicationSettingItemView extends RelativeLayout {

    /**
     * Scale factor for the shrunk title; the pivot is set to its top-left, so it shrinks toward
     * that corner.
     */
    private static final float shrinkScale = 0.7f;
    private int type;
    private Context context;
    private String textContent = "";
    private LayoutInflater inflater;
    private TextView titleView;
    private EditText editView;
    private LinearLayout textRoot;
    private TextView contentView;
    private ActionListener actionListener = null;
    private EditTextListener editTextListener = null;
    /**
     * Checked by the row's click listener; setClickable is overridden to set only this flag.
     */
    private boolean clickable = true;
    private boolean decimalEnabled = false;
    private int decimalPlaces = 2;
    // 条目类型：文本、编辑、无

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_EDIT = 1;
    public static final int TYPE_NONE = 2;

    public interface ActionListener {
        void onAction();
    }

    public interface EditTextListener {
        void onTextChanged(String newText);
    }

    public ApplicationSettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ApplicationSettingItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // In the layout editor nothing is inflated, and every view field stays null.
        if (isInEditMode()) {
            return;
        }

        this.context = context;
        inflater = ((android.app.Activity) context).getLayoutInflater();
        View itemView = inflater.inflate(R.layout.view_application_setting_item, null);
        this.addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        titleView = (TextView) itemView.findViewById(R.id.setting_title);
        editView = (EditText) itemView.findViewById(R.id.setting_edit);
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps at most decimalPlaces digits after the first dot. For example, "0.125"
                // with 2 places becomes "0.12", and the deletion runs this watcher again on the
                // shorter text.
                if (decimalEnabled) {
                    String temp = s.toString();
                    int posDot = temp.indexOf(".");
                    if (posDot >= 0) {
                        if (temp.length() - posDot - 1 > decimalPlaces) {
                            s.delete(posDot + decimalPlaces + 1, temp.length());
                        }
                    }
                }
                // textContent follows the editor on every change, and it decides whether the next
                // click animates.
                textContent = s.toString().trim();
                if (editTextListener != null) {
                    editTextListener.onTextChanged(textContent);
                }
            }
        });
        textRoot = (LinearLayout) itemView.findViewById(R.id.setting_text_root);
        contentView = (TextView) itemView.findViewById(R.id.setting_text);

        // Clicks are handled on the inflated child and are ignored while clickable is false.
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickable) {
                    return;
                }

                // With no content, the title animates first and the content appears when the
                // animation ends. With content, the content is shown and input activated with no
                // animation.
                if (textContent.equals("")) {
                        animateEditMode(true);
                } else {
                    showContent();
                    activateInput();
                }
            }
        });
    }

    /**
     * Moves the title to its shrunk position with zero duration and clears the listener, so the
     * end callback set by animateEditMode does not fire for this move.
     */
    private void shrinkTitle() {
        ViewHelper.setPivotX(titleView, 0);
        ViewHelper.setPivotY(titleView, 0);
        ViewPropertyAnimator.animate(titleView).translationY(-GroupsHelper.dpToPx(12)).scaleX(shrinkScale).scaleY(shrinkScale)
                .setDuration(0).setListener(null);
    }

    /**
     * TYPE_NONE shows neither part.
     */
    private void showContent() {
        if (type == TYPE_TEXT) {
            textRoot.setVisibility(View.VISIBLE);
            contentView.setText(textContent);
        } else if (type == TYPE_EDIT) {
            editView.setVisibility(View.VISIBLE);
            editView.setText(textContent);
        }
    }

    private void activateInput() {
        if (type == TYPE_EDIT) {
            editView.requestFocus();
            GroupsHelper.focusAndShowKeyboard((Activity) context, editView);
        } else if (type == TYPE_TEXT) {
            if (actionListener != null) {
                actionListener.onAction();
            }
        }

    }

    public EditTextListener getApplicationEditTextListener() {
        return editTextListener;
    }

    public String getTextContent() {

        return this.textContent.trim();
    }

    public String getTitle() {

        return this.titleView.getText().toString();
    }

    public void animateEditMode(boolean enable) {
        if (enable) {
            ViewHelper.setPivotX(titleView, 0);
            ViewHelper.setPivotY(titleView, 0);
            // showContent and activateInput run in onAnimationEnd, so the editor or action only
            // appears after the 300 ms shrink.
            ViewPropertyAnimator.animate(titleView).translationY(-GroupsHelper.dpToPx(12)).scaleY(shrinkScale).scaleX(shrinkScale)
                    .setDuration(300).setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    showContent();
                    activateInput();

                }
            });
        } else {
            shrinkTitle();
        }
    }

    /**
     * Forces text mode: the title shrinks instantly and textContent shows in the read-only view,
     * and afterwards clicks do nothing.
     */
    public void disable() {
        type = TYPE_TEXT;
        clickable = false;
        shrinkTitle();
        showContent();
    }

    public void setDecimalInputType() {
        editView.setInputType(InputType.TYPE_CLASS_PHONE|InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /**
     * Puts the title back at full size and zero offset instantly, clearing any listener from an
     * earlier animation.
     */
    public void restoreTitle() {
        ViewHelper.setPivotX(titleView, 0);
        ViewHelper.setPivotY(titleView, 0);
        ViewPropertyAnimator.animate(titleView).translationY(0).scaleX(1).scaleY(1)
                .setDuration(0).setListener(null);
    }

    /**
     * Does not change visibility; the layout updates on refresh or on the next click.
     */
    public void bind(int type, String title, ActionListener actionListener) {
        this.type = type;
        titleView.setText(title);
        this.actionListener = actionListener;
    }

    /**
     * Empty content hides both parts and restores the title. Otherwise animateEditMode(false)
     * shrinks the title instantly and the content for the current type is shown.
     */
    public void refresh() {
        if (textContent.equals("")) {
            editView.setVisibility(View.GONE);
            textRoot.setVisibility(View.GONE);
            restoreTitle();
        } else {
            animateEditMode(false);
            showContent();
        }
    }

    public void setApplicationEditTextListener(EditTextListener editTextListener) {
        this.editTextListener = editTextListener;
    }

    @Override
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setNumberDecima(int place) {
        this.decimalEnabled = true;
        this.decimalPlaces = place;
        setDecimalInputType();
    }


    public void setSingleLine(boolean b) {
        this.editView.setSingleLine(b);
    }

    /**
     * Updates the read-only text at once but not the editor; showContent copies textContent into
     * the editor when it runs.
     */
    public void setTextContent(String textContent) {
        this.textContent = textContent;
        contentView.setText(textContent);
    }

    public void setTextLines(int lineNum) {
        this.editView.setMaxLines(lineNum);
        this.contentView.setMaxLines(lineNum);
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

}
