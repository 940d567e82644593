package com.jalvenix.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * Shows an adapter's items as a grid of three by three cells per page, the pages side by side.
 * A sideways drag turns the page; a tap is an item click; a long press picks an item up, and
 * dropping it reports where it went (the same index when dropped in place).
 */
public class DraggableGridViewPager extends ViewGroup {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	public interface OnDragListener {
		void onDragStart(int index, View view);
	}

	public interface OnRearrangeListener {
		void onRearrange(int oldIndex, int newIndex);
	}

	private static final int COLUMNS = 3;
	private static final int ROWS = 3;
	private static final int PAGE_SIZE = COLUMNS * ROWS;

	private Adapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}
	};
	private OnPageChangeListener pageChangeListener;
	private AdapterView.OnItemClickListener itemClickListener;
	private OnDragListener dragListener;
	private OnRearrangeListener rearrangeListener;

	private int currentPage = 0;
	private final Scroller scroller;
	private final int touchSlop;
	private float downX, downY, lastX;
	private boolean paging = false;
	private int downIndex = -1;
	private int dragIndex = -1;
	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			if (!paging && downIndex >= 0)
				startDrag(downIndex);
		}
	};

	public DraggableGridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setChildrenDrawingOrderEnabled(true);
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		currentPage = 0;
		scrollTo(0, 0);
		rebuild();
	}

	private void rebuild() {
		removeAllViews();
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++)
			addView(adapter.getView(i, null, this));
		currentPage = Math.min(currentPage, Math.max(0, getPageCount() - 1));
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setOnDragListener(OnDragListener listener) {
		this.dragListener = listener;
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		this.rearrangeListener = listener;
	}

	/** The view of the item at index, or null. */
	public View getItemView(int index) {
		return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
	}

	private int getPageCount() {
		return (getChildCount() + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	private int cellWidth() {
		return getWidth() / COLUMNS;
	}

	private int cellHeight() {
		return getHeight() / ROWS;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width / COLUMNS, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height / ROWS, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			int page = i / PAGE_SIZE, cell = i % PAGE_SIZE;
			int left = page * getWidth() + (cell % COLUMNS) * cellWidth();
			int top = (cell / COLUMNS) * cellHeight();
			getChildAt(i).layout(left, top, left + cellWidth(), top + cellHeight());
		}
		if (scroller.isFinished())
			scrollTo(currentPage * getWidth(), 0);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// The picked-up item is drawn last, over the others.
		if (dragIndex < 0 || dragIndex >= childCount)
			return i;
		if (i == childCount - 1)
			return dragIndex;
		return i >= dragIndex ? i + 1 : i;
	}

	/** The index of the cell under x,y (in view coordinates), or -1. */
	private int indexAt(float x, float y) {
		if (cellWidth() == 0 || cellHeight() == 0)
			return -1;
		int column = (int) ((x + getScrollX() - currentPage * getWidth()) / cellWidth());
		int row = (int) (y / cellHeight());
		if (column < 0 || column >= COLUMNS || row < 0 || row >= ROWS)
			return -1;
		int index = currentPage * PAGE_SIZE + row * COLUMNS + column;
		return index < getChildCount() ? index : -1;
	}

	private void startDrag(int index) {
		dragIndex = index;
		getParent().requestDisallowInterceptTouchEvent(true);
		if (dragListener != null)
			dragListener.onDragStart(index, getChildAt(index));
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			onTouchEvent(ev);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			paging = false;
			dragIndex = -1;
			downIndex = indexAt(downX, downY);
			removeCallbacks(longPress);
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragIndex >= 0) {
				View view = getChildAt(dragIndex);
				view.setTranslationX(ev.getX() - downX);
				view.setTranslationY(ev.getY() - downY);
			} else {
				if (!paging && Math.abs(ev.getX() - downX) > touchSlop) {
					paging = true;
					removeCallbacks(longPress);
					notifyScrollState(1);
				} else if (Math.abs(ev.getY() - downY) > touchSlop) {
					removeCallbacks(longPress);
					downIndex = -1;
				}
				if (paging) {
					int max = Math.max(0, (getPageCount() - 1) * getWidth());
					scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (lastX - ev.getX()))), 0);
					if (pageChangeListener != null && getWidth() > 0)
						pageChangeListener.onPageScrolled(getScrollX() / getWidth(), (getScrollX() % getWidth()) / (float) getWidth(), getScrollX() % getWidth());
				}
			}
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			boolean up = ev.getAction() == MotionEvent.ACTION_UP;
			if (dragIndex >= 0) {
				int from = dragIndex;
				View view = getChildAt(from);
				int to = indexAt(ev.getX(), ev.getY());
				view.setTranslationX(0);
				view.setTranslationY(0);
				dragIndex = -1;
				if (rearrangeListener != null && up)
					rearrangeListener.onRearrange(from, to < 0 ? from : to);
				// The listener has reordered the adapter's items; the cells follow them.
				if (up && to >= 0 && to != from)
					rebuild();
				requestLayout();
			} else if (paging) {
				paging = false;
				float offset = getScrollX() - currentPage * getWidth();
				int page = currentPage;
				if (offset > getWidth() / 4f)
					page++;
				else if (offset < -getWidth() / 4f)
					page--;
				setCurrentPage(Math.max(0, Math.min(getPageCount() - 1, page)));
				notifyScrollState(0);
			} else if (up && downIndex >= 0 && itemClickListener != null) {
				itemClickListener.onItemClick(null, getChildAt(downIndex), downIndex, downIndex);
			}
			invalidate();
			break;
		}
		return true;
	}

	private void setCurrentPage(int page) {
		boolean changed = page != currentPage;
		currentPage = page;
		scroller.startScroll(getScrollX(), 0, page * getWidth() - getScrollX(), 0);
		invalidate();
		if (changed && pageChangeListener != null)
			pageChangeListener.onPageSelected(page);
	}

	private void notifyScrollState(int state) {
		if (pageChangeListener != null)
			pageChangeListener.onPageScrollStateChanged(state);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidateOnAnimation();
		}
	}
}
