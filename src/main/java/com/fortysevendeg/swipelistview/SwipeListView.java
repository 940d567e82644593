package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.valmedor.www.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A list whose rows slide sideways. A row's view R.id.front follows the finger and uncovers
 * R.id.back (swiping left) or R.id.back_left (swiping right). On release the row opens, closes,
 * is dismissed, or, where the listener's handlesRelease says so, lets the listener's onRelease
 * decide.
 */
public class SwipeListView extends ListView {

	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_RIGHT = 2;
	public static final int SWIPE_MODE_LEFT = 3;

	public static final int SWIPE_ACTION_REVEAL = 0;
	public static final int SWIPE_ACTION_DISMISS = 1;

	/**
	 * What SwipeListViewListener.onRelease decides for a released row: dismiss it, send it off to
	 * the right (toRight), animate it off.
	 */
	public static class ReleaseResult {
		public boolean dismiss;
		public boolean toRight;
		public boolean animate;
	}

	private SwipeListViewListener swipeListener;
	private int swipeMode = SWIPE_MODE_BOTH;
	private int swipeActionLeft = SWIPE_ACTION_REVEAL;
	private int swipeActionRight = SWIPE_ACTION_REVEAL;
	private float offsetLeft = 0;
	private float offsetRight = 0;
	private long animationTime = 0;
	private boolean onlyOneOpenedWhenSwipe = false;

	/** Open rows: position to true when opened to the right. */
	private final Map<Integer, Boolean> openedRows = new HashMap<Integer, Boolean>();

	private int touchSlop;
	private float downX, downY;
	private int downPosition = INVALID_POSITION;
	private View downFront;
	private int downMode;
	private float startOffset;
	private float currentOffset;
	private boolean swiping = false;
	private boolean tracking = false;
	private boolean longPressed = false;
	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			if (tracking && !swiping && swipeListener != null && downPosition != INVALID_POSITION)
				longPressed = swipeListener.onLongPress(downPosition);
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Called once from the constructors; subclasses add their own set-up after calling this.
	 */
	protected void init(Context context, AttributeSet attrs) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				// A recycled row comes back closed, for whichever item it shows next.
				View front = view.findViewById(R.id.front);
				if (front != null) {
					front.setTranslationX(0);
					Object position = front.getTag(R.id.front);
					if (position instanceof Integer)
						openedRows.remove(position);
					front.setTag(R.id.front, null);
				}
			}
		});
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		this.swipeListener = listener;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setSwipeActionLeft(int action) {
		this.swipeActionLeft = action;
	}

	public void setSwipeActionRight(int action) {
		this.swipeActionRight = action;
	}

	/**
	 * How much of the front view stays in sight when a row is open to the left.
	 */
	public void setOffsetLeft(float offset) {
		this.offsetLeft = offset;
	}

	/**
	 * How much of the front view stays in sight when a row is open to the right.
	 */
	public void setOffsetRight(float offset) {
		this.offsetRight = offset;
	}

	/**
	 * Length of the open, close and dismiss slides in milliseconds; 0 takes the platform's short
	 * animation time.
	 */
	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime;
	}

	/**
	 * With true, opening a row closes the one open before.
	 */
	public void setOnlyOneOpenedWhenSwipe(boolean onlyOne) {
		this.onlyOneOpenedWhenSwipe = onlyOne;
	}

	/**
	 * Slides every open row shut.
	 */
	public void closeOpenedItems() {
		for (Map.Entry<Integer, Boolean> entry : new HashMap<Integer, Boolean>(openedRows).entrySet())
			closeRow(entry.getKey(), entry.getValue());
	}

	/**
	 * Slides the row at position off to the left and then reports it to the listener's onDismiss.
	 */
	public void dismiss(int position) {
		dismissRow(position, false, true);
	}

	private View frontAt(int position) {
		View row = getChildAt(position - getFirstVisiblePosition());
		return row == null ? null : row.findViewById(R.id.front);
	}

	private long duration() {
		return animationTime > 0 ? animationTime : getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	private void moveFront(int position, View front, float x) {
		front.setTranslationX(x);
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row != null) {
			View back = row.findViewById(R.id.back);
			View backLeft = row.findViewById(R.id.back_left);
			if (back != null)
				back.setVisibility(x < 0 ? View.VISIBLE : View.GONE);
			if (backLeft != null)
				backLeft.setVisibility(x > 0 ? View.VISIBLE : View.GONE);
		}
		if (swipeListener != null)
			swipeListener.onMove(position, x);
	}

	private void closeRow(int position, boolean fromRight) {
		openedRows.remove(position);
		if (swipeListener != null)
			swipeListener.onStartClose(position, fromRight);
		View front = frontAt(position);
		if (front != null)
			front.animate().translationX(0).setDuration(duration()).setListener(null);
		if (swipeListener != null)
			swipeListener.onClosed(position, fromRight);
	}

	private void openRow(final int position, View front, boolean toRight) {
		if (onlyOneOpenedWhenSwipe)
			closeOpenedItems();
		openedRows.put(position, toRight);
		front.setTag(R.id.front, position);
		float target = toRight ? getWidth() - offsetRight : -(getWidth() - offsetLeft);
		front.animate().translationX(target).setDuration(duration()).setListener(null);
		if (swipeListener != null)
			swipeListener.onOpened(position, toRight);
	}

	private void dismissRow(final int position, boolean toRight, boolean animate) {
		openedRows.remove(position);
		final View front = frontAt(position);
		Runnable done = new Runnable() {
			@Override
			public void run() {
				if (front != null)
					front.setTranslationX(0);
				if (swipeListener != null)
					swipeListener.onDismiss(new int[] { position });
			}
		};
		if (front == null || !animate) {
			done.run();
			return;
		}
		front.animate().translationX(toRight ? getWidth() : -getWidth()).setDuration(duration()).withEndAction(done);
	}

	private boolean allowed(float x) {
		if (x == 0)
			return true;
		boolean right = x > 0;
		if (downMode == SWIPE_MODE_NONE || (right && downMode == SWIPE_MODE_LEFT) || (!right && downMode == SWIPE_MODE_RIGHT))
			return false;
		if (swipeListener == null)
			return true;
		return right ? swipeListener.canSwipeRight(downPosition) : swipeListener.canSwipeLeft(downPosition);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes a horizontal drag away from a row's own clickable children.
		if (ev.getAction() == MotionEvent.ACTION_MOVE && tracking && !swiping && downFront != null) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY) && allowed(dx + startOffset))
				return true;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			trackDown(ev);
		return super.onInterceptTouchEvent(ev);
	}

	private void trackDown(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		swiping = false;
		longPressed = false;
		tracking = true;
		downPosition = pointToPosition((int) downX, (int) downY);
		downFront = downPosition == INVALID_POSITION ? null : frontAt(downPosition);
		startOffset = downFront == null ? 0 : downFront.getTranslationX();
		downMode = swipeMode;
		if (swipeListener != null && downPosition != INVALID_POSITION) {
			int mode = swipeListener.onChangeSwipeMode(downPosition);
			if (mode >= 0)
				downMode = mode;
		}
		removeCallbacks(longPress);
		if (downPosition != INVALID_POSITION)
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!tracking || downX != ev.getX() || downY != ev.getY())
				trackDown(ev);
			break;
		case MotionEvent.ACTION_MOVE: {
			if (!tracking || downFront == null)
				break;
			float dx = ev.getX() - downX;
			if (!swiping) {
				if (Math.abs(dx) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)
					removeCallbacks(longPress);
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY) && allowed(dx + startOffset)) {
					swiping = true;
					requestDisallowInterceptTouchEvent(true);
					// The list itself must not scroll or click for this gesture any more.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					if (swipeListener != null) {
						boolean right = dx > 0;
						swipeListener.onStartOpen(downPosition, right ? swipeActionRight : swipeActionLeft, right);
					}
				}
			}
			if (swiping) {
				float x = startOffset + dx;
				if (!allowed(x))
					x = 0;
				currentOffset = x;
				moveFront(downPosition, downFront, x);
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			boolean wasTracking = tracking;
			tracking = false;
			if (swiping) {
				swiping = false;
				release(downPosition, downFront, currentOffset);
				return true;
			}
			if (wasTracking && ev.getAction() == MotionEvent.ACTION_UP && downPosition != INVALID_POSITION
					&& downFront != null && swipeListener != null
					&& Math.abs(ev.getX() - downX) <= touchSlop && Math.abs(ev.getY() - downY) <= touchSlop) {
				// A tap: an open row closes, otherwise the listener hears of it in place of the
				// list's own item click.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				if (openedRows.containsKey(downPosition)) {
					if (startOffset != 0 && ((startOffset > 0 && downX < startOffset) || (startOffset < 0 && downX > getWidth() + startOffset)))
						swipeListener.onClickBackView(downPosition);
					closeRow(downPosition, openedRows.get(downPosition));
				} else if (!longPressed) {
					swipeListener.onClickFrontView(downPosition);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void release(int position, View front, float x) {
		boolean right = x > 0;
		if (swipeListener != null && swipeListener.handlesRelease(position)) {
			ReleaseResult result = new ReleaseResult();
			swipeListener.onRelease(position, x, result);
			if (result.dismiss) {
				dismissRow(position, result.toRight, result.animate);
			} else {
				openedRows.put(position, right);
				closeRow(position, right);
			}
			return;
		}
		int action = right ? swipeActionRight : swipeActionLeft;
		float reveal = right ? getWidth() - offsetRight : getWidth() - offsetLeft;
		boolean wasOpen = openedRows.containsKey(position);
		if (x != 0 && action == SWIPE_ACTION_DISMISS && Math.abs(x) > getWidth() / 2f) {
			dismissRow(position, right, true);
		} else if (x != 0 && action == SWIPE_ACTION_REVEAL && Math.abs(x) > reveal / 2) {
			openRow(position, front, right);
		} else {
			if (!wasOpen)
				openedRows.put(position, right);
			closeRow(position, wasOpen ? openedRows.get(position) : right);
		}
	}

	@Override
	protected void handleDataChanged() {
		super.handleDataChanged();
		openedRows.clear();
		if (swipeListener != null)
			swipeListener.onListChanged();
	}
}
