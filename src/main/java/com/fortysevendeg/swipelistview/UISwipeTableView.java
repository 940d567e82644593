/*
 * Extends a swipeable list so that the row of the current section stays pinned at the top as a
 * bitmap while items scroll beneath it. As its own scroll listener, onScroll finds the first
 * visible row whose adapter item has exactly the configured section class. It snapshots that row
 * into a bitmap keyed by its adapter position as a decimal string and records it as the current
 * section. dispatchDraw then compares the first visible position with the current section, picks a
 * cached bitmap and paints it at topOffset plus stickyOffset; dispatchTouchEvent tests taps
 * against the same band to report section clicks. No section is ever captured until
 * setSectionClass is given a class.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class UISwipeTableView extends SwipeListView implements AbsListView.OnScrollListener {

    /**
     * Full opacity; the paint's alpha is reset to it before every sticky draw.
     */
    private static final int OPAQUE_ALPHA = 255;
    /**
     * Vertical shift of the pinned bitmap, recomputed in each dispatchDraw and reused by
     * dispatchTouchEvent, so taps are tested against where the bitmap was last drawn.
     */
    int stickyOffset;
    /**
     * Extra distance from the top at which the pinned bitmap is drawn; when it is nonzero the
     * push-up effect in dispatchDraw is skipped.
     */
    int topOffset = 0;
    /**
     * Row snapshots keyed by adapter position written as a decimal string, e.g. position 12 is
     * stored under "12".
     */
    private TreeMap<String, Bitmap> sectionBitmaps;
    /**
     * Adapter position of the section row most recently found by onScroll; it keeps its old value
     * when no section row is visible.
     */
    private int currentSectionPosition;
    private Paint paint;
    private View currentSectionView;

    /**
     * Only items whose runtime class is exactly this class count as sections; subclasses do not
     * match.
     */
    private Class<?> sectionClass = null;

    /**
     * Captured keys in the order they were added, so the last entry is the most recent capture;
     * onScroll drops it when scrolling back above it.
     */
    private List<String> sectionKeys;

    /**
     * section is the adapter position of the tapped section row; x and y are the touch coordinates
     * in this view.
     */
    public interface OnSectionClickListener {
        void onSectionClick(int section, int x, int y);
    }

    private OnSectionClickListener sectionClickListener = null;

    public UISwipeTableView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public UISwipeTableView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false only while the adapter wraps header views and the first visible position is
     * one of them, e.g. with 2 headers and first visible position 1; any other adapter counts as
     * past the headers.
     */
    private boolean isPastHeaderViews() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter hVLA = ((HeaderViewListAdapter) adapter);
            if (hVLA != null) {
                int headerViews = hVLA.getHeadersCount();
                int pos = getFirstVisiblePosition();
                if (pos < headerViews) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * section is an adapter position; nothing is removed while one key or fewer remains, so the
     * last cached section always survives.
     */
    public void removeSection(int section) {
        if (sectionKeys.size() > 1) {
            final String sectionKey = Integer.toString(section);
            sectionBitmaps.remove(sectionKey);
            sectionKeys.remove(sectionKey);
        }
    }

    /**
     * Drops every cached snapshot; later scrolls recapture the section rows that come into view.
     */
    public void clearSections() {
        if (sectionKeys.size() > 0) {
            sectionBitmaps.clear();
            sectionKeys.clear();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (currentSectionView == null)
            return;

        // No sticky section is drawn while header views are still visible.
        if (!isPastHeaderViews())
            return;

        if (getChildCount() == 0 || sectionKeys.size() == 0)
            return;

        canvas.save();

        // Adapter position of the topmost child, compared below with currentSectionPosition to
        // choose which snapshot to pin.
        int position = getPositionForView(getChildAt(0)); // get position for
        // first visible
        // view
        String key = "";

        String sectionName = "" + currentSectionPosition;
        stickyOffset = 0;
        paint.setAlpha(OPAQUE_ALPHA);

        Bitmap b;
        // The current section row is below the top, so the previously captured section stays
        // pinned; if the current one is the first key, no bitmap matches and nothing is drawn.
        if (position < currentSectionPosition) {
            if (sectionKeys.contains(sectionName) && (sectionKeys.indexOf(sectionName) > 0))
                key = sectionKeys.get(sectionKeys.indexOf(sectionName) - 1);
            else if (sectionKeys.size() == 0)
                key = sectionKeys.get(0);
            // Pushes the pinned bitmap up as the next section row approaches: with a row height of
            // 40 and its top at 30, stickyOffset becomes -10, and at top 0 it is -40, fully
            // hidden.
            if ((topOffset == 0)
                    && currentSectionView.getTop() <= currentSectionView.getHeight())
                stickyOffset -= (currentSectionView.getHeight() - currentSectionView
                        .getTop());

            b = sectionBitmaps.get(key);
            if (b != null) {
                Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
                Rect dest = new Rect(0, topOffset + stickyOffset, b.getWidth(),
                        topOffset + stickyOffset + b.getHeight());
                canvas.drawBitmap(b, src, dest, paint);

            }
        } else if (position == currentSectionPosition) {
            // The current section row is the topmost child, so its own snapshot is drawn with no
            // offset.
            if (sectionKeys.contains(sectionName)) {
                key = sectionKeys.get(sectionKeys.indexOf(sectionName));
                stickyOffset = 0;
            }
            b = sectionBitmaps.get(key);
            if (b != null) {
                Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
                Rect dest = new Rect(0, topOffset + stickyOffset, b.getWidth(),
                        topOffset + stickyOffset + b.getHeight());
                canvas.drawBitmap(b, src, dest, paint);
            }
        } else if (position > currentSectionPosition) {

            // The first visible position has moved past the current section, as when no section
            // row is in view; the most recent snapshot is pinned only if the current section is
            // the last key, otherwise nothing is drawn.
            if (!sectionKeys.isEmpty()) {
                if ((sectionKeys.indexOf(sectionName) == sectionKeys.size() - 1)) {
                    key = sectionKeys.get(sectionKeys.size() - 1);
                    stickyOffset = 0;
                }
            }

            b = sectionBitmaps.get(key);
            if (b != null) {
                Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
                Rect dest = new Rect(0, topOffset + stickyOffset, b.getWidth(),
                        topOffset + stickyOffset + b.getHeight());
                canvas.drawBitmap(b, src, dest, paint);
            }
        }

        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A down event over the most recently captured snapshot is reported as a section tap and
        // consumed, so the list never sees it; the hit band is x from 0 to the bitmap width and y
        // from topOffset+stickyOffset down by the bitmap height.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (sectionClickListener != null && isPastHeaderViews()) {
                final float xPos = event.getX();
                final float yPos = event.getY();
                final int x = (int) xPos;
                final int y = (int) yPos;
                if (sectionKeys.size() >= 1) {
                    final String key = sectionKeys.get(sectionKeys.size() - 1);
                    Bitmap b = sectionBitmaps.get(key);
                    if (b != null) {
                        float width = b.getWidth();
                        float height = b.getHeight();
                        if (x >= 0 && x <= width && y >= topOffset + stickyOffset
                                && y <= topOffset + stickyOffset + height) {
                            // Keys are decimal positions, so parsing gives back the section's
                            // adapter position.
                            int section = Integer.parseInt(key);
                            sectionClickListener.onSectionClick(section, x,
                                    y);
                            return true;
                        }
                    }
                }
            }
        }

        // Any exception from the superclass is printed and the event reported as unhandled instead
        // of propagating.
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void init(final Context context, final AttributeSet attrs) {
        super.init(context, attrs);

        // These collections are created only here; the other methods use them without null checks.
        currentSectionPosition = 0;
        sectionBitmaps = new TreeMap<String, Bitmap>();
        sectionKeys = new ArrayList<String>();

        paint = new Paint();

        this.setVerticalFadingEdgeEnabled(false);

        setOnScrollListener(this);

    }

    @Override
    public void onScroll(AbsListView view, int fvi, int visibleCount,
                         int totalCount) {

        // The view is its own scroll listener; calling setOnScrollListener elsewhere replaces this
        // and stops section bitmaps from being captured.
        // Position of the first visible section item, or MAX_VALUE if none is visible.
        int curr = Integer.MAX_VALUE;
        // Stops at the first visible section row; child i corresponds to adapter position fvi + i.
        for (int i = 0; i < visibleCount; i++) {

            Object currentObj = this.getAdapter().getItem(fvi + i);
            if ((currentObj != null) && (currentObj.getClass() == sectionClass)) {

                // Each position is snapshotted once; a bitmap is built from the child's drawing
                // cache, which is enabled just for the capture and disabled afterwards.
                if (sectionBitmaps.get("" + (fvi + i)) == null) {
                    getChildAt(i).setDrawingCacheEnabled(true);
                    if (getChildAt(i).getDrawingCache() != null) {

                        Bitmap bitmap = Bitmap.createBitmap(getChildAt(i)
                                .getDrawingCache());
                        if ((bitmap != null) && (!bitmap.isRecycled())) {
                            sectionBitmaps.put((fvi + i) + "", bitmap);
                            if (!sectionKeys.contains("" + (fvi + i)))
                                sectionKeys.add("" + (fvi + i));
                        }
                    }
                    getChildAt(i).setDrawingCacheEnabled(false);
                }

                curr = fvi + i;
                currentSectionPosition = (fvi + i);
                currentSectionView = getChildAt(i);
                break;
            }
        }

        // Scrolling back above the most recent capture discards it: with keys [0, 12] and the row
        // at position 0 as the first visible section, curr is 0 < 12, so 12 is removed. With no
        // section visible, curr stays MAX_VALUE and nothing is removed; at most one key goes per
        // call.
        if (sectionKeys.size() > 1) {
            String lastKey = sectionKeys.get(sectionKeys.size() - 1);
            if (curr < Integer.parseInt(lastKey)) {
                sectionBitmaps.remove(lastKey);
                sectionKeys.remove(lastKey);
            }
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * A null listener turns off section tap handling.
     */
    public void setOnSectionClickListener(
            final OnSectionClickListener onSectionClickListener) {
        this.sectionClickListener = onSectionClickListener;

    }

    public void setSectionClass(final Class<?> sectionClass) {
        this.sectionClass = sectionClass;
    }

    public void setTopOffset(final int topOffset) {
        this.topOffset = topOffset;
    }

}
