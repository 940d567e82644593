/*
 * Adds a pull-down header to UISwipeTableView: drag the header past its height, release, and the
 * view enters a refreshing state and calls an OnRefreshListener. It also has an optional bottom
 * view that slides in or out as the finger moves. init inflates and measures the header, hides it
 * with a top padding of minus its height, and adds it as a list header. onScroll keeps
 * firstVisibleItem current, so a pull only starts while the first item is visible. onTouchEvent
 * moves refreshState through DONE, PULL, RELEASE and REFRESHING, and updateHeaderState sets the
 * header text, padding and headerOffset; finishRefreshing or dismissRefreshing return to DONE.
 */
package com.fortysevendeg.swipelistview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class BottomAlignPullToRefreshUISwipeTableView extends
        UISwipeTableView {

    private static final String TAG = "PullToRefreshUISwipeTopAlignTableView";

    /**
     * release
     */
    private static final int STATE_RELEASE = 0;
    /**
     * pull
     */
    private static final int STATE_PULL = 1;
    /**
     * refresh
     */
    private static final int STATE_REFRESHING = 2;

    /**
     * Idle state and the initial value of refreshState: the header is hidden above the list by a
     * negative top padding.
     */
    private static final int STATE_DONE = 3;

    /**
     * Each change to this field is followed by updateHeaderState, so the header's text and padding
     * always match the state just set.
     */
    private int refreshState = STATE_DONE;

    /**
     * Called by notifyRefreshListener when a release enters REFRESHING or completeRefresh runs;
     * may be null.
     */
    public OnRefreshListener refreshListener;

    /**
     * Slide distance for bottomView: y equal to this value is the hidden position and y 0 the
     * shown one. Half of it is the finger travel that triggers a slide.
     */
    private int bottomViewHeight = GroupsHelper.dpToPx(50.0F);

    /**
     * Marks whether lastY holds a reference point for the current gesture; cleared on up and
     * cancel so the next gesture sets a fresh one.
     */
    private boolean hasLastY = false;

    private int lastY;

    private LayoutInflater layoutInflater;

    /**
     * True while a gesture that began with the first item visible is driving the header; startY is
     * that pull's origin.
     */
    private boolean isPulling;
    private int startY;
    /**
     * Written by HeaderScrollListener; a pull can begin only while this is 0.
     */
    private int firstVisibleItem;
    /**
     * Measured once in init. A top padding of -headerHeight hides the header fully, and a halved
     * drag of at least this much moves PULL to RELEASE.
     */
    private int headerHeight;
    private int headerWidth;
    private View headerView;
    private TextView headTextView;

    private View bottomView;

    // tracks the first visible item of the list; made in init, which the super constructor runs
    // before field initializers
    private HeaderScrollListener scrollListener;

    /**
     * Set when a bottom-view animation starts and cleared when it ends; while set,
     * animateBottomView returns false without animating.
     */
    private boolean isBottomViewAnimating = false;

    /**
     * When false, onTouchEvent hands every event to the superclass and skips both header and
     * bottom-view handling.
     */
    private boolean pullEnabled = true;

    /**
     * How much of the header shows: distance while pulling, headerHeight while refreshing, 0 when
     * done. It holds -9999 until the first of these assignments.
     */
    int headerOffset = -9999;

    /**
     * 记录当前第一个可见的item, 只有在列表处于最顶端时才允许下拉.
     */
    private final class HeaderScrollListener implements OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // do nothing really
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            BottomAlignPullToRefreshUISwipeTableView.this.firstVisibleItem = firstVisibleItem;
        }
    }

    public BottomAlignPullToRefreshUISwipeTableView(Context context,
                                                    AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * 更改状态
     */
    private void updateHeaderState() {
        // RELEASE and PULL only change the prompt text. REFRESHING sets top padding 0 so the whole
        // header shows, and DONE sets it back to -headerHeight; e.g. with headerHeight 120, DONE
        // pads -120 and headerOffset becomes 0.
        switch (refreshState) {
            case STATE_RELEASE:
                Log.v(TAG, "当前状态，松开刷新");
                headTextView.setText("松开新建任务");
                break;
            case STATE_PULL:
                Log.v(TAG, "当前状态，下拉刷新");
                headTextView.setText("下拉新建任务");
                break;
            case STATE_REFRESHING:
                headerView.setPadding(0, 0, 0, 0);
                headerView.invalidate();
                headerOffset = headerHeight;
                Log.v(TAG, "当前状态,正在刷新...");

                break;
            case STATE_DONE:
                headerView.setPadding(0, -1 * headerHeight, 0, 0);
                headerView.invalidate();
                headerOffset = 0;

                Log.v(TAG, "当前状态，done");

                break;
            default:
                break;
        }
    }


    /**
     * Measures a view that has no parent yet, so its size is known before layout. Width comes from
     * getChildMeasureSpec with a zero parent size; height is EXACTLY the params height when
     * positive, else UNSPECIFIED, so a wrap_content view reports its natural height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // A view inflated with a null root has no layout params, so default to full width and
        // wrapped height.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int childWidth = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        int lpHeight = params.height;

        int childHeight;
        if (lpHeight > 0) {
            childHeight = View.MeasureSpec.makeMeasureSpec(lpHeight,
                    View.MeasureSpec.EXACTLY);
        } else {
            childHeight = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
        }

        child.measure(childWidth, childHeight);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        scrollListener = new HeaderScrollListener();
        super.init(context, attrs);
        layoutInflater = LayoutInflater.from(context);
        headerView = (LinearLayout) layoutInflater.inflate(
                R.layout.pull_to_create_job, null);
        headTextView = (TextView) headerView.findViewById(R.id.head_text);
        // The height must be measured before the padding below can hide the header by exactly its
        // own size.
        this.measureView(headerView);
        this.headerHeight = headerView.getMeasuredHeight();
        this.headerWidth = headerView.getMeasuredWidth();
        headerView.setPadding(0, -1 * headerHeight, 0, 0);
        headerView.invalidate();
        Log.v("size", "width:" + headerWidth + " height:" + headerHeight);
        addHeaderView(headerView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Superclass handling runs first, then scrollListener records firstVisibleItem for
     * onTouchEvent.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        scrollListener.onScrollStateChanged(view, scrollState);
    }

    /**
     * Returns false while an animation runs (the flag is set in onAnimationStart and cleared in onAnimationEnd), or when
     * bottomView already holds the target value: bottomViewHeight to hide, 0 to show. Returns true
     * otherwise, including when bottomView is null.
     */
    private boolean animateBottomView(boolean isHide) {
        if (isBottomViewAnimating) {
            return false;
        }
        if (bottomView != null) {
            if (isHide) {
                if (ViewHelper.getY(bottomView) == bottomViewHeight) {
                    return false;
                }
            } else {
                if (ViewHelper.getY(bottomView) == 0) {
                    return false;
                }
            }
            if (isHide) {
                ViewPropertyAnimator
                        .animate(bottomView)
                        .y(bottomViewHeight).setDuration(100L)
                        .setListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                isBottomViewAnimating = true;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                isBottomViewAnimating = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
            } else {
                ViewPropertyAnimator
                        .animate(bottomView)
                        .y(0).setDuration(100L)
                        .setListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                isBottomViewAnimating = true;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                isBottomViewAnimating = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                        });
            }
        }
        return true;
    }

    @SuppressLint("LongLogTag")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With pulling disabled, the superclass alone handles the event and its result is
        // returned.
        if (!pullEnabled) {
            return super.onTouchEvent(event);
        }
        // Becomes true only on a move that leaves the header in PULL or RELEASE; it then forces a
        // true return even when the superclass declines the event.
        boolean isPulled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // if pushed at the very top
                if (firstVisibleItem == 0 && !isPulling) {
                    // record position
                    startY = (int) event.getY();
                    isPulling = true;
                    Log.v(TAG, "在down时候记录当前位置‘");
                }
                if (!hasLastY) {
                    hasLastY = true;
                    // Same halving as on move, e.g. startY 100 and touch 300 give lastY 200; at
                    // the start of a pull startY equals the touch, so lastY is the touch y.
                    lastY = (int) (startY + ((int) event.getY() - startY) * 0.5f);
                }
                break;
            case MotionEvent.ACTION_UP:

                // Releasing in RELEASE starts the refresh and notifies the listener. Releasing in
                // PULL falls back to DONE and hides the header. REFRESHING stays as it is until
                // finishRefreshing or dismissRefreshing.
                switch (refreshState) {
                    case STATE_RELEASE:
                        refreshState = STATE_REFRESHING;
                        updateHeaderState();
                        notifyRefreshListener();
                        Log.v(TAG, "由松开刷新状态，到done状态");
                        break;
                    case STATE_REFRESHING:
                        break;
                    case STATE_PULL:
                        refreshState = STATE_DONE;
                        updateHeaderState();
                        Log.v(TAG, "由下拉刷新状态，到done状态");
                        break;
                    case STATE_DONE:
                        isPulled = false;
                }
                // Gesture tracking resets on every up, whatever the state.
                isPulling = false;
                hasLastY = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag never starts a refresh: PULL or RELEASE go back to DONE.
                if (refreshState == STATE_PULL || refreshState == STATE_RELEASE) {
                    refreshState = STATE_DONE;
                    updateHeaderState();
                }
                isPulling = false;
                hasLastY = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int touchY = (int) event.getY();
                // Finger travel is halved so the header moves at half speed: startY 100 and touch
                // 340 give currentY 220 and distance 120.
                int currentY = (int) (startY + (touchY - startY) * 0.5f);
                if (!isPulling) {
                    if (firstVisibleItem == 0) {
                        Log.v(TAG, "在move时候记录下位置");
                        isPulling = true;
                        // A pull that starts mid-move takes the finger's position as its origin, so
                        // distance starts at 0.
                        startY = touchY;
                        currentY = startY;
                    }
                }
                int distance = currentY - startY;
                if (refreshState != STATE_REFRESHING && isPulling) {
                    // 可以松开刷新了
                    if (refreshState == STATE_RELEASE) {
                        // From RELEASE, dragging back under the threshold (headerHeight less the
                        // header's current top) returns to PULL, and dragging to or above the
                        // start returns to DONE.
                        if (distance < headerHeight - headerView.getTop()
                                && distance > 0) {
                            refreshState = STATE_PULL;
                            updateHeaderState();
                            Log.v(TAG, "由松开刷新状态转变到下拉刷新状态");
                        } else if (distance <= 0) {
                            refreshState = STATE_DONE;
                            updateHeaderState();
                            Log.v(TAG, "由松开刷新状态转变到done状态");
                        }
                    }
                    // 还没有到达可以松开刷新的状态
                    if (refreshState == STATE_PULL) {

                        // With headerHeight 120, a distance of 120 or more arms release, and a
                        // distance of 0 or less drops back to DONE.
                        if (distance >= headerHeight) {
                            refreshState = STATE_RELEASE;
                            updateHeaderState();
                            Log.v(TAG, "由done或者下拉刷新状态转变到松开刷新");
                        } else if (distance <= 0) {
                            refreshState = STATE_DONE;
                            updateHeaderState();
                            Log.v(TAG, "由DOne或者下拉刷新状态转变到done状态");
                        }
                    }
                    // Any downward drag from DONE begins a new pull.
                    if (refreshState == STATE_DONE && distance > 0) {
                        refreshState = STATE_PULL;
                        updateHeaderState();
                    }
                    // 更新headview的padding
                    if (refreshState == STATE_PULL) {
                        headerView
                                .setPadding(0, distance - headerHeight, 0, 0);

                        headerView.invalidate();
                        headerOffset = distance;
                    } else if (refreshState == STATE_RELEASE) {
                        headerView
                                .setPadding(0, distance - headerHeight, 0, 0);

                        headerView.invalidate();
                        headerOffset = distance;
                    }
                    // consume the event while the header is being pulled
                    if (!(refreshState == STATE_DONE || refreshState == STATE_REFRESHING)) {
                        isPulled = true;
                    }
                }
                // The first move of a gesture without a reference point takes currentY as lastY.
                if (!hasLastY) {
                    hasLastY = true;
                    this.lastY = currentY;
                }
                if (hasLastY) {
                    // Moving down more than half of bottomViewHeight since lastY shows bottomView,
                    // and moving up at least half hides it; with bottomViewHeight 150 px, a 76 px
                    // downward move shows it. On show, lastY resets to currentY either way; on
                    // hide, it resets only when animateBottomView returns false.
                    if (currentY - this.lastY > bottomViewHeight / 2) {
                        this.lastY = currentY;
                        if (!animateBottomView(false)) {
                            this.lastY = currentY;
                        }
                    } else if (this.lastY - currentY >= bottomViewHeight / 2) {
                        if (!animateBottomView(true)) {
                            this.lastY = currentY;
                        }
                    }
                }
        }

        // Returns false only when the header did not take the event and the superclass also
        // declined it.
        if (!isPulled && !super.onTouchEvent(event)) {
            return false;
        }
        return true;
    }

    /**
     * The view slid by animateBottomView; while it is null, the show and hide checks animate
     * nothing.
     */
    public void setBottomView(View bottomView) {
        this.bottomView = bottomView;
    }

    public void setTextColor(int color) {
    }

    /**
     * Implemented by the host to start its work when a pulled header is released or
     * completeRefresh runs.
     */
    public interface OnRefreshListener {
        public void onRefresh();
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * 通知监听者开始刷新
     */
    private void notifyRefreshListener() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * Returns to DONE and hides the header; dismissRefreshing does exactly the same.
     */
    public void finishRefreshing() {
        refreshState = STATE_DONE;
        updateHeaderState();
    }

    public void dismissRefreshing() {
        refreshState = STATE_DONE;
        updateHeaderState();
    }

    public void disablePullToRefresh() {
        pullEnabled = false;
    }

    public void setPullToRefresh(boolean enable) {
        pullEnabled = enable;
    }

    /**
     * Starts a refresh from code: shows the full header, notifies the listener and ends any pull
     * in progress. The header stays visible until finishRefreshing.
     */
    public void completeRefresh() {
        refreshState = STATE_REFRESHING;
        updateHeaderState();
        notifyRefreshListener();
        isPulling = false;
    }
}
