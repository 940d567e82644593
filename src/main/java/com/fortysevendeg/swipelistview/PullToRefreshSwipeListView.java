/*
 * Adds a pull-down refresh header on top of a swipe list. init inflates the header, measures it
 * and hides it above the list with a negative top padding equal to its height, then registers this
 * view as its own scroll listener so it knows when the first item is at the top. onTouchEvent
 * drives a four-state machine (done, pull, release, refreshing) from the halved vertical drag
 * distance, and updateHeaderByState applies the padding each state needs. Lifting the finger in
 * the release state switches to refreshing and posts the refresh callback one second later; the
 * header stays shown until completeRefresh or resetHeader is called. Scroll listeners set from
 * outside are stored and forwarded, so the internal registration is never replaced.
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
import android.widget.ImageView;

import com.valmedor.www.R;

/**
 * 支持下拉刷新的视图
 * 
 */
public class PullToRefreshSwipeListView extends SwipeListView implements AbsListView.OnScrollListener {

    private static final String TAG = "PullToRefreshSwipeListView";
    /**
     * Header states; only STATE_DONE hides the header fully and only STATE_REFRESHING pins it at
     * full height, while pull and release padding is set by the touch handler.
     */
    private static final int STATE_RELEASE = 0; // 松开刷新
    private static final int STATE_PULL = 1; // 下拉刷新
    private static final int STATE_REFRESHING = 2; // 正在刷新
    private static final int STATE_DONE = 3;// 刷新完成

    private int mState = STATE_DONE;
    private LayoutInflater mInflater;
    private View mHeaderView;
    private int mHeaderHeight;
    private int mHeaderWidth;
    /**
     * Y of the touch where the current pull started; every drag distance in onTouchEvent is
     * measured from it.
     */
    private int mStartY;
    /**
     * Updated by onScroll; a pull may only start while this is 0, i.e. the header row is the first
     * visible position.
     */
    private int mFirstVisibleItem;
    /**
     * True once a start point is recorded for the current gesture; cleared on up, cancel and
     * startRefresh.
     */
    private boolean mIsRecored; // 是否记录启动位置
    private boolean mPullToRefreshEnabled = true;
    private ImageView mArrowImageView;

    public PullToRefreshListener mRefreshListener; // 刷新监听器

    /**
     * Kept separately because init registers this view itself through super.setOnScrollListener.
     */
    private AbsListView.OnScrollListener mScrollListener;// 对外设置

    public PullToRefreshSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------

    /** 完成刷新 */
    public void completeRefresh() {
        // Setting done makes updateHeaderByState restore the negative padding, hiding the header
        // again.
        mState = STATE_DONE;
        updateHeaderByState();
    }

    /** 完成刷新 */
    public void resetHeader() {
        mState = STATE_DONE;
        updateHeaderByState();
    }

    /** 禁用下拉刷新 */
    public void disablePullToRefresh() {
        // Only the flag changes; a header that is already shown keeps its padding until the state
        // changes.
        mPullToRefreshEnabled = false;
    }

    /** 开始刷新 */
    public void startRefresh() {
        // Shows the header at full height, closes opened rows and schedules the listener after
        // 1000 ms; clearing mIsRecored makes the next gesture record a fresh start.
        mState = STATE_REFRESHING;
        updateHeaderByState();
        postRefreshListener();
        mIsRecored = false;
    }

    /** 初始化声明 */
    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        // init
        mInflater = LayoutInflater.from(context);
        // Inflated without a parent, so the header has no layout params yet; measureView supplies
        // defaults.
        mHeaderView = (android.widget.LinearLayout)mInflater.inflate(R.layout.pull_to_refresh_header, null);
        mArrowImageView = (ImageView)mHeaderView.findViewById(R.id.head_pull_refresh_img);

        // header定制
        measureView(mHeaderView);
        mHeaderHeight = mHeaderView.getMeasuredHeight();
        mHeaderWidth = mHeaderView.getMeasuredWidth();
        // Padding of minus the measured height moves all content above the list top; a 120 px
        // header gets padding -120.
        mHeaderView.setPadding(0, -1 * mHeaderHeight, 0, 0);
        mHeaderView.invalidate();
        Log.v("size", "width:" + mHeaderWidth + " height:" + mHeaderHeight);
        addHeaderView(mHeaderView);
        // The super setter is needed because this class overrides setOnScrollListener to store
        // only; calling the override would leave the view unregistered.
        super.setOnScrollListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Read by onTouchEvent to decide whether a drag can start a pull.
        mFirstVisibleItem = firstVisibleItem;

        // 避免事件被覆盖
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 避免事件被覆盖
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Set during a pull to the header's visible height, mHeaderHeight plus the top padding; -9999
     * until the first pull move.
     */
    int mHeaderOffset = -9999;

    /**
     * 由于swipeListView已经加入touch监听，所以直接复写onTouchEvent方法 但在需要处理的事件里返回true，其他返回super
     */
    @Override
    @SuppressLint("LongLogTag")
    public boolean onTouchEvent(MotionEvent ev) {

        // With pull disabled every event goes straight to the base class.
        if (!mPullToRefreshEnabled) {
            return super.onTouchEvent(ev);
        }

        boolean isHandle = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The start point is recorded once per gesture. mIsRecored is cleared again on
                // ACTION_UP and ACTION_CANCEL.
                if (mFirstVisibleItem == 0 && !mIsRecored) {
                    // The start is recorded only when the list is at the top; once set, later
                    // downs keep it.
                    mStartY = (int) ev.getY();
                    mIsRecored = true;
                    Log.v(TAG, "在down时候记录当前位置‘");
                }
                break;

            case MotionEvent.ACTION_MOVE:

                // Halves the finger travel: start 100 and finger at 300 give moveY 200, an offset
                // of 100, so the header moves slower than the finger.
                int moveY = (int) (mStartY + ((int) ev.getY() - mStartY) * 0.5f);
                // If the gesture began while the list was scrolled, the start is recorded on the
                // first move at the top, with an offset of 0.
                if (!mIsRecored && mFirstVisibleItem == 0) {
                    Log.v(TAG, "在move时候记录下位置");
                    mIsRecored = true;
                    mStartY = (int) ev.getY();
                    moveY = mStartY;
                }

                // Drags are ignored while refreshing or when no start point exists for this
                // gesture.
                if (mState != STATE_REFRESHING && mIsRecored) {

                    // 保证在设置padding的过程中，当前的位置一直是在head，否则如果list滑动会出现问题
                    // 可以松手去刷新了
                    if (mState == STATE_RELEASE) {

                        // Pulling back below the threshold returns to pull; moving to or above the
                        // start returns to done.
                        if (moveY - mStartY < mHeaderHeight - mHeaderView.getTop() && moveY - mStartY > 0) {
                            mState = STATE_PULL;
                            updateHeaderByState();
                            Log.v(TAG, "由松开刷新状态转变到下拉刷新状态");
                        } else if (moveY - mStartY <= 0) {
                            mState = STATE_DONE;
                            updateHeaderByState();
                            Log.v(TAG, "由松开刷新状态转变到done状态");
                        }
                    }
                    // 往上推了，推到了屏幕足够掩盖head的程度，但是还没有推到全部掩盖的地步
                    if (mState == STATE_PULL) {
                        // Release needs an offset of the full header height; a 120 px header needs
                        // 240 px of finger travel because of the halving.
                        if (moveY - mStartY >= mHeaderHeight) {
                            mState = STATE_RELEASE;
                            updateHeaderByState();
                            Log.v(TAG, "由done或者下拉刷新状态转变到松开刷新");
                            // 下拉到可以进入RELEASE_TO_REFRESH的状态
                        } else if (moveY - mStartY <= 0) {
                            mState = STATE_DONE;
                            updateHeaderByState();
                            Log.v(TAG, "由DOne或者下拉刷新状态转变到done状态");
                        }
                    }

                    // done状态下
                    if (mState == STATE_DONE) {
                        // The checks run release, pull, done in that order, so a positive offset
                        // reached from done enters pull in this same move.
                        if (moveY - mStartY > 0) {
                            mState = STATE_PULL;
                            updateHeaderByState();
                        }
                    }
                    if (mState == STATE_PULL) {
                        // Padding is offset minus height: offset 100 with height 120 gives -20,
                        // leaving 100 px shown; offsets beyond the height push the header further
                        // down.
                        moveY = moveY - mStartY - mHeaderHeight;
                        mHeaderView.setPadding(0, moveY, 0, 0);
                        mHeaderView.invalidate();
                        mHeaderOffset = mHeaderHeight + moveY;

                    } else if (mState == STATE_RELEASE) {
                        moveY = moveY - mStartY - mHeaderHeight;
                        mHeaderView.setPadding(0, moveY, 0, 0);
                        mHeaderView.invalidate();
                        mHeaderOffset = mHeaderHeight + moveY;
                    }

                    // Returning true in pull or release skips super.onTouchEvent for this move, so
                    // the list does not scroll with the pull.
                    if (mState != STATE_DONE && mState != STATE_REFRESHING) {
                        isHandle = true;
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                // Done and refreshing need nothing on up; pull snaps back, release starts the
                // refresh and the delayed callback.
                if (mState == STATE_DONE || mState == STATE_REFRESHING) {

                } else if (mState == STATE_PULL) {

                    mState = STATE_DONE;
                    updateHeaderByState();
                    Log.v(TAG, "由下拉刷新状态，到done状态");
                } else if (mState == STATE_RELEASE) {
                    mState = STATE_REFRESHING;
                    updateHeaderByState();
                    postRefreshListener();
                    Log.v(TAG, "由松开刷新状态，到done状态");
                }
                // Cleared so the next gesture records its own start.
                mIsRecored = false;

                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled partial pull is hidden; an ongoing refresh is kept.
                if (mState == STATE_PULL || mState == STATE_RELEASE) {
                    mState = STATE_DONE;
                    updateHeaderByState();
                }
                mIsRecored = false;

                break;
        }
        // The short-circuit means super only sees events this method did not consume.
        return isHandle || super.onTouchEvent(ev);
    }

    /** 刷新回调 */
    public interface PullToRefreshListener {
        void onRefresh();
    }

    /**
     * 对外提供刷新回调事件
     */
    public void setOnRefreshListener(PullToRefreshListener listener) {
        // The runnable reads this field when it runs, not when it is posted.
        mRefreshListener = listener;

    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stored only; onScroll and onScrollStateChanged forward to it.
        mScrollListener = l;
    }

    /**
     * 根据view状态更新展现
     */
    private void updateHeaderByState() {

        switch (mState) {
            case STATE_DONE:
                // Hidden state: padding back to minus the header height.
                mHeaderView.setPadding(0, -1 * mHeaderHeight, 0, 0);
                mHeaderView.invalidate();
                Log.v(TAG, "当前状态，done");
                break;
            case STATE_PULL:
                Log.v(TAG, "当前状态，下拉刷新");
                break;
            case STATE_RELEASE:
                Log.v(TAG, "当前状态，松开刷新");
                break;
            case STATE_REFRESHING:
                // Zero padding shows the header exactly at its measured height; closeOpenedItems
                // then closes rows that were swiped open.
                mHeaderView.setPadding(0, 0, 0, 0);
                mHeaderView.invalidate();
                Log.v(TAG, "当前状态,正在刷新...");
                closeOpenedItems();
                break;
        }
    }

    /**
     * 测量view的宽度，高度
     * 
     * @param child
     */
    private void measureView(View child) {
        // A header inflated without a parent has no params, so width MATCH_PARENT and height
        // WRAP_CONTENT are assumed.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A spec of 0 is UNSPECIFIED with size 0, so the width stays unconstrained unless the
        // params give an exact size.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A positive height is used exactly; otherwise UNSPECIFIED lets the content choose its
        // height.
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    private void postRefreshListener() {
        if (mRefreshListener != null) {
            // Posted through a view so the callback runs on the UI thread after 1000 ms; nothing
            // is posted if no listener is set at this moment.
            mArrowImageView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mRefreshListener.onRefresh();

                }
            }, 1000);

        }

    }

    /**
     * 设置下拉刷新的字体颜色
     * 
     * @param color
     */
    public void setTextColor(int color) {

    }

    /**
     * 启用或禁用下拉刷新, 默认为启用
     * 
     * @param enable
     */
    public void setPullToRefresh(boolean enable) {
        // Same flag as disablePullToRefresh, so this can turn pulling back on.
        mPullToRefreshEnabled = enable;
    }

}
