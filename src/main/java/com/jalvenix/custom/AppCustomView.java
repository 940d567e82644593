/*
 * Splits a title across two stacked single-line TextViews. setContent measures the title against a
 * fixed width, puts the part that fits in the upper view and the cut-off rest in the lower one.
 * fitText measures with the title view's Paint, so it needs initViews to have created titleView,
 * and it needs the text size set first, which setContent does. Each constructor runs initViews,
 * which adds the title row and then the subtitle row to a vertical layout.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;

public class AppCustomView extends LinearLayout {

    private TextView titleView;
    private TextView subtitleView;

    /**
     * Estimated width of one character, used to turn an overflow in pixels into a number of
     * characters to drop.
     */
    private static final int charWidth = GroupsHelper.dpToPx(12);
    /**
     * Pixel width the title has to fit into.
     */
    private static final int availableWidth = GroupsHelper.dpToPx(70) - GroupsHelper.dpToPx(8);

    public AppCustomView(Context context) {
        super(context);
        initViews(context);
    }

    // 逐步截短标题，直到能放进可用宽度
    private String fitText(String title, int limitLines) {
        if (TextUtils.isEmpty(title)) {
            return "";
        }

        // Titles shorter than five characters are kept whole without measuring, which also ends
        // the recursion for short remainders.
        if (title.length() < 5) {
            return title;
        }

        // needWidth is how many pixels the title overflows; a negative value means it already
        // fits.
        float needWidth = titleView.getPaint().measureText(title) - availableWidth;
        if (needWidth < 0) {
            return title;
        } else {
            // At least one character is dropped per pass, so each recursive call gets a shorter
            // string. For example, if charWidth were 24 px, a 30 px overflow drops one character
            // and the next call measures again.
            int needChars = Math.max((int) (needWidth / (float) charWidth), 1);

            return fitText(title.substring(0, title.length() - needChars), limitLines);
        }
    }

    private void initViews(Context context) {
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);

        subtitleView = new TextView(context);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setSingleLine(true);

        setOrientation(LinearLayout.VERTICAL);
        LayoutParams titleLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(14));
        this.addView(titleView, titleLayoutParams);

        LayoutParams subtitleLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(12));
        this.addView(subtitleView, subtitleLayoutParams);
    }

    public void setContent(String title, int limitLines) {
        // Size is set before fitText because measureText uses the paint's current text size.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        titleView.setTextColor(0xff666666);

        String t = fitText(title, limitLines);
        titleView.setText(t);
        // The subtitle takes the rest after the fitted prefix, so the two lines together show the
        // full title; it is empty when nothing was cut.
        subtitleView.setText(title.substring(t.length()));

        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        subtitleView.setTextColor(0xffaaaaaa);
    }

    public AppCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AppCustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }
}
