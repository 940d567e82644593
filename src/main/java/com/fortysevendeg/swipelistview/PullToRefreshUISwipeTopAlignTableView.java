/*
 * Adds a pull-down refresh header to a swipe table whose hidden state still shows a thin strip of
 * the header at the top. init inflates and measures the header and sets its top padding to minus
 * its height plus mHeaderTopPadding; the onScroll override feeds the first visible item to an
 * inner listener. onTouchEvent runs a done, pull, release, refreshing state machine from the
 * halved drag distance, with release reached at 1.2 times the header height, and
 * updateHeaderByState changes padding and the header text. Releasing in the release state switches
 * to refreshing and calls the listener at once; completeRefresh or resetHeader must be called to
 * collapse the header.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

/**
 * 顶端对齐的可下拉刷新UISwipeTableview
 * 
 */
public class PullToRefreshUISwipeTopAlignTableView extends com.fortysevendeg.swipelistview.UISwipeTableView {

    private static final String TAG = "PullToRefreshUISwipeTopAlignTableView";
    /**
     * Header states; done collapses the header to its strip, refreshing shows it at full height.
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
    private int mStartY;
    private int mFirstVisibleItem;
    private boolean mIsRecored; // 是否记录启动位置
    private TextView mHeaderText; // 下拉刷新，放开刷新的字显示
    /**
     * In the done state this many pixels of the header stay visible; if it is 18 px, a 120 px
     * header gets padding -102.
     */
    private int mHeaderTopPadding = GroupsHelper.dpToPx(6.0f); // header的top的paddding.value是dp
    private TextView mSignTimeTextView;
    private TextView mSignTextView;
    private ImageView mSignIconImageView;
    private LinearLayout mHeadRootLayout;

    public TopAlignRefreshListener mRefreshListener; // 刷新监听器

    /**
     * Not registered as a listener itself; the onScroll and onScrollStateChanged overrides call it
     * so mFirstVisibleItem stays current.
     */
    private final class HeaderScrollListener implements OnScrollListener {

        @Override
        @SuppressLint("LongLogTag")
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            Log.i(TAG, "onScroll");
            mFirstVisibleItem = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    private HeaderScrollListener mHeaderScrollListener = new HeaderScrollListener();

    public PullToRefreshUISwipeTopAlignTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------

    /** 完成刷新 */
    public void completeRefresh() {
        mState = STATE_DONE;
        updateHeaderByState();
    }

    /** 完成刷新 */
    public void resetHeader() {
        mState = STATE_DONE;
        updateHeaderByState();
    }

    /** 开始刷新 */
    public void startRefresh() {
        // Unlike the touch path this runs even when no start is recorded; the listener is called
        // synchronously, and mIsRecored is cleared for the next gesture.
        mState = STATE_REFRESHING;
        updateHeaderByState();
        notifyRefreshListener();
        mIsRecored = false;
    }

    /** 初始化声明 */
    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        // init
        mInflater = LayoutInflater.from(context);
        // Inflated without a parent, so measureView falls back to default layout params.
        mHeaderView = (android.widget.LinearLayout)mInflater.inflate(R.layout.top_align_refresh_header, null);
        mHeaderText = (TextView)mHeaderView.findViewById(R.id.head_text);
        mSignTimeTextView = (TextView)mHeaderView.findViewById(R.id.home_task_sign_time);
        mSignTextView = (TextView)mHeaderView.findViewById(R.id.home_task_sign_text);
        mSignIconImageView = (ImageView)mHeaderView.findViewById(R.id.home_task_sign_icon);
        mHeadRootLayout = (LinearLayout)mHeaderView.findViewById(R.id.head_root);

        // header定制
        measureView(mHeaderView);
        mHeaderHeight = mHeaderView.getMeasuredHeight();
        mHeaderWidth = mHeaderView.getMeasuredWidth();
        // Negative padding hides all but mHeaderTopPadding pixels of the header.
        mHeaderView.setPadding(0, -1 * mHeaderHeight + mHeaderTopPadding, 0, 0);
        mHeaderView.invalidate();
        Log.v("size", "width:" + mHeaderWidth + " height:" + mHeaderHeight);
        addHeaderView(mHeaderView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Log.i(TAG, "onScroll");
        // The base class handles the scroll first, then the header tracking updates
        // mFirstVisibleItem.
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        mHeaderScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        mHeaderScrollListener.onScrollStateChanged(view, scrollState);
    }

    /**
     * 由于swipeListView已经加入touch监听，所以直接复写onTouchEvent方法 但在需要处理的事件里返回true，其他返回super
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Unlike the list version there is no enable flag here, so every event goes through the
        // state machine.
        boolean isHandle = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mFirstVisibleItem == 0 && !mIsRecored) {
                    mStartY = (int) ev.getY();
                    mIsRecored = true;
                    Log.v(TAG, "在down时候记录当前位置‘");
                }
                break;

            case MotionEvent.ACTION_MOVE:

                // getY is a float here, so halving happens before truncation: start 100, y 301.0
                // gives 200.5, truncated to 200.
                int moveY = (int) (mStartY + (ev.getY() - mStartY) * 0.5f);
                if (!mIsRecored && mFirstVisibleItem == 0) {
                    Log.v(TAG, "在move时候记录下位置");
                    mIsRecored = true;
                    mStartY = (int) ev.getY();
                    moveY = mStartY;
                }

                if (mState != STATE_REFRESHING && mIsRecored) {

                    // 保证在设置padding的过程中，当前的位置一直是在head，否则如果list滑动会出现问题
                    // 可以松手去刷新了
                    if (mState == STATE_RELEASE) {

                        // Thresholds are scaled by 1.2, so the header must be pulled past its full
                        // height before release.
                        if (moveY - mStartY < mHeaderHeight * 1.2 - mHeaderView.getTop() && moveY - mStartY > 0) {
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
                        // With a 100 px header the offset must reach 120, i.e. 240 px of finger
                        // travel.
                        if (moveY - mStartY >= mHeaderHeight * 1.2) {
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
                        // Runs after the release and pull checks, so a positive offset from done
                        // enters pull in the same move.
                        if (moveY - mStartY > 0) {
                            mState = STATE_PULL;
                            updateHeaderByState();
                        }
                    }

                    if (mState == STATE_PULL) {
                        // Padding is offset minus height; in the pull state it never reaches 0,
                        // since release starts before the offset reaches the header height.
                        moveY = moveY - mStartY - mHeaderHeight;
                        mHeaderView.setPadding(0, moveY, 0, 0);
                        mHeaderView.invalidate();

                    } else if (mState == STATE_RELEASE) {
                        moveY = moveY - mStartY - mHeaderHeight;
                        mHeaderView.setPadding(0, moveY, 0, 0);
                        mHeaderView.invalidate();
                    }

                    // Consuming pull and release moves keeps super.onTouchEvent, and so list
                    // scrolling, out of the pull.
                    if (mState != STATE_DONE && mState != STATE_REFRESHING) {
                        isHandle = true;
                    }
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled partial pull collapses to the strip; a refresh in progress is kept.
                if (mState == STATE_PULL || mState == STATE_RELEASE) {
                    mState = STATE_DONE;
                    updateHeaderByState();
                }
                mIsRecored = false;
                break;

            case MotionEvent.ACTION_UP:
                // Pull snaps back; release switches to refreshing and notifies the listener
                // immediately.
                if (mState == STATE_DONE || mState == STATE_REFRESHING) {

                } else if (mState == STATE_PULL) {

                    mState = STATE_DONE;
                    updateHeaderByState();
                    Log.v(TAG, "由下拉刷新状态，到done状态");
                } else if (mState == STATE_RELEASE) {
                    mState = STATE_REFRESHING;
                    updateHeaderByState();
                    notifyRefreshListener();
                    Log.v(TAG, "由松开刷新状态，到done状态");
                }
                // Cleared so each gesture records its own start.
                mIsRecored = false;

                break;
        }
        return isHandle || super.onTouchEvent(ev);
    }

    /** 刷新回调 */
    public interface TopAlignRefreshListener {
        void onRefresh();
    }

    /**
     * 对外提供刷新回调事件
     */
    public void setOnRefreshListener(TopAlignRefreshListener listener) {
        mRefreshListener = listener;

    }

    /**
     * 根据view状态更新展现
     */
    private void updateHeaderByState() {

        switch (mState) {
            case STATE_DONE:
                // Done restores the collapsed padding, leaving the top strip visible.
                mHeaderView.setPadding(0, -1 * mHeaderHeight + mHeaderTopPadding, 0, 0);
                mHeaderView.invalidate();
                Log.v(TAG, "当前状态，done");
                break;
            case STATE_PULL:
                Log.v(TAG, "当前状态，下拉刷新");
                // Text changes only for pull and release; refreshing keeps whatever text was set
                // last.
                mHeaderText.setText("下拉更新状态");
                break;
            case STATE_RELEASE:
                Log.v(TAG, "当前状态，松开刷新");
                mHeaderText.setText("松开更新状态");
                break;
            case STATE_REFRESHING:
                // Zero padding shows the header at its full measured height while refreshing.
                mHeaderView.setPadding(0, 0, 0, 0);
                mHeaderView.invalidate();
                Log.v(TAG, "当前状态,正在刷新...");
                break;
        }
    }

    /**
     * 测量view的宽度，高度
     * 
     * @param child
     */
    private void measureView(View child) {
        // Without params the header is measured as MATCH_PARENT wide and WRAP_CONTENT high.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A parent spec of 0 is UNSPECIFIED, so only an exact width in the params constrains the
        // measure.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    private void notifyRefreshListener() {
        // Called synchronously on the caller's thread; nothing happens if no listener is set.
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh();
        }

    }

    public void placeholder() {
    }
}
