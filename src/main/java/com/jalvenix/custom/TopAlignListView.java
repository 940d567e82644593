/*
 * Moves a title view and a bottom view along with finger drags, and once scrolling settles it
 * reports which list item the top should align to. Each scroll callback shifts the two views by
 * the change in the first child's top. It does so only while a finger is down and the first
 * visible item is unchanged, and then it asks the nested checker to poll. The checker polls every
 * 100 ms until the position stops changing after the finger lifts. It then picks the nearer item
 * and passes it to a second handler, which calls the snap listener one second later.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jalvenix.base.GroupsHelper;

public class TopAlignListView extends ListView implements AbsListView.OnScrollListener{
	public interface OnSnapListener {
		public void onSnap(int position);
	}
	/**
	 * Full height of the title view in pixels; the pinned view's top margin is kept between minus
	 * this value and zero.
	 */
	private int titleHeight = GroupsHelper.dpToPx(50.0f);//titleBar默认高度
	private int lastTop = 0;//上次listview中第一个item距离顶部的距离
	private int lastFirstVisible = 0;//上次listview中第一个item的索引位置
	private View pinnedView = null;//固定在顶部的view
	private View bottomView = null;//底部的view
	private OnSnapListener listener = null;//item定位回调
	/**
	 * Set on ACTION_DOWN and cleared on UP or CANCEL; drag deltas move the side views only while
	 * it is true.
	 */
	private boolean touching = false;
	private SnapChecker snapChecker = new SnapChecker();
	private boolean snapping = false;//是否在处理定位
	/**
	 * Delivers the final snap position on the handler's thread; arg1 carries the position chosen
	 * by snapToItem.
	 */
	private Handler snapHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			snapping = false;
			if (listener != null) {
				listener.onSnap(msg.arg1);
			}
			super.handleMessage(msg);
		}

	};
	
	public TopAlignListView(Context context) {
		super(context);
		init();
	}
	
	public TopAlignListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		// Registers itself as its own scroll listener, so a listener set later with
		// setOnScrollListener replaces this one and stops both the view movement and the snapping.
		setOnScrollListener(this);
	}
	
	/**
	 * 同步头部视图和底部视图的移动过程
	 * @param top
	 */
	private void moveViews(int top) {
		if(pinnedView != null) {
			ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) pinnedView.getLayoutParams();
			// A drag of -20 px (content moving up) lowers the margin by 20, sliding the title up
			// until it is fully hidden at -titleHeight.
			lp1.topMargin += top;
			//做边界检查，移动不能超过指定的位置
			if (lp1.topMargin > 0) {
				lp1.topMargin = 0;
			} else if (lp1.topMargin < -titleHeight) {
				lp1.topMargin = -titleHeight;
			}
			pinnedView.setLayoutParams(lp1);
		}
		if(bottomView != null) {
			RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
			// The bottom view moves three times as fast: the same -20 px drag lowers its margin by
			// 60, clamped between -210 dp and zero.
			lp2.bottomMargin += top * 3;
			if (lp2.bottomMargin > 0) {
				lp2.bottomMargin = 0;
			} else if (lp2.bottomMargin < -GroupsHelper.dpToPx(210.0f)) {
				lp2.bottomMargin = -GroupsHelper.dpToPx(210.0f);
			}
			bottomView.setLayoutParams(lp2);
		}
	}

	
	private void scheduleSnap(final int pos) {
		Message m = snapHandler.obtainMessage();
		m.what = 0;
		m.arg1 = pos;
		// Fires one second later; earlier snap messages are not removed, so each call produces its
		// own onSnap callback.
		snapHandler.sendMessageDelayed(m, 1000);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			// Lifting the finger is what lets the checker snap; until then the polls only track
			// position.
			snapChecker.setCanSnap(true);
			touching = false;
		} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	
	public int getTitleBarHeight() {
		int h = 0;
		if(pinnedView != null) {
			ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) pinnedView.getLayoutParams();
			// Visible part of the title: a top margin of -20 px gives the title's pixel height
			// minus 20; the result is zero when no pinned view is set.
			h = titleHeight + lp1.topMargin;
		}
		return h;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		View top = getChildAt(0);
		if (top == null) {
			return;
		}
		//这句意思是：滑动前的第一个item和下一个滑动后的item是同一个，并且处于滑动状态下
		if (lastFirstVisible == firstVisibleItem && touching) {
			// Delta since the last callback, taken only within the same first item so a different
			// child becoming child 0 does not cause a jump.
			int topChange = top.getTop() - lastTop;
			moveViews(topChange);
		}
		// Stored on every callback, even when not touching, so the next delta starts from the
		// current position.
		lastTop = top.getTop();
		lastFirstVisible = firstVisibleItem;
		// Restarts polling only if no poll chain is already running.
		snapChecker.scheduleCheck();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	private class SnapChecker extends Handler {
		boolean firstCheck = false;
		boolean checking = false;
		boolean canSnap = false;
		int lastFirstPos = 0;
		int lastTopPos = 0;
		public void snapToItem(){
			View item = getChildAt(0);
			int top = item.getTop();
			int firstPos = getFirstVisiblePosition();
			snapping = true;
			// At position 0 the snap targets 0 directly, with no header subtraction and no
			// half-height rule.
			if (firstPos == 0) {
				scheduleSnap(0);
				return;
			}
			// List positions count header views; subtracting them gives the adapter item index
			// that is passed to the listener.
			int target = firstPos - getHeaderViewsCount();
			ListAdapter ad = getAdapter();
			if (ad instanceof HeaderViewListAdapter) {
				ad = ((HeaderViewListAdapter)ad).getWrappedAdapter();
			}
			// If the first item is scrolled off by at least half its height, the next item is
			// chosen. A height of 100 and a top of -60 give 60 >= 50, so the target moves up by
			// one unless it is already the last item of the wrapped adapter.
			int itemHeight = item.getHeight();
			//偏移距离过半
			if (Math.abs(top) >= (itemHeight/2)) {
				if (target + 1 < ad.getCount()) {
					target++;
				}
			}
			scheduleSnap(target);
		}
		public boolean isCanSnap() {
			return canSnap;
		}
		public void setCanSnap(boolean canSnap) {
			this.canSnap = canSnap;
		}
		
		/**
		 * firstCheck makes the next poll only record a baseline; queued polls are dropped so that
		 * only one chain runs.
		 */
		public void scheduleCheck() {
			if(!checking) {
				firstCheck = true;
				snapChecker.removeMessages(0);
				snapChecker.sendEmptyMessage(0);
			}
		}
		public void cancelCheck() {
			snapChecker.removeMessages(0);
			checking = false;
			canSnap = false;
		}
		@Override
		public void handleMessage(final Message msg) {
			View child = getChildAt(0);
			// An empty list ends polling and clears canSnap.
			if (child == null) {
				checking = false;
				canSnap = false;
				return;
			}
			int firstPos = getFirstVisiblePosition();
			int top = getChildAt(0).getTop();
			checking = true;
			// The first poll stores the position and offset, then polls again 100 ms later.
			if (firstCheck) {
				firstCheck = false;
				lastFirstPos = firstPos;
				lastTopPos = top;
				snapChecker.sendEmptyMessageDelayed(0, 100);
			} else {
				// The list is settled when two polls 100 ms apart see the same position and top
				// and the finger has lifted; otherwise the new values become the baseline and
				// polling continues.
				if (lastFirstPos == firstPos && lastTopPos == top && canSnap) {
					checking = false;
					canSnap = false;
					snapToItem();
				} else {
					lastFirstPos = firstPos;
					lastTopPos = top;
					snapChecker.sendEmptyMessageDelayed(0, 100);
				}
			}
		}
	}
	
	public void setPinnedView(View pinnedView) {
		this.pinnedView = pinnedView;
	}
	
	public void setBottomView(View bottomView) {
		this.bottomView = bottomView;
	}
	
	
	public void setListener(OnSnapListener listener) {
		this.listener = listener;
	}
	
	
}
