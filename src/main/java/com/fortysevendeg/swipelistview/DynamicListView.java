package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows can be dragged up and down to reorder them. startDragging picks up the row
 * under the last touch-down; while the finger moves, the row swaps places with each neighbour it
 * passes, through the adapter's Swappable; on release the listener's onDrop is told.
 */
public class DynamicListView extends ListView {

	/**
	 * Told about a drag: onDrop when the row is dropped, styleHoverCell to style the picture of the
	 * row that follows the finger.
	 */
	public interface DragListener {
		void onDrop();

		Drawable styleHoverCell(Drawable hoverCell);
	}

	/**
	 * Implemented by the adapter: swap the items at the two adapter positions.
	 */
	public interface Swappable {
		void swapItems(int from, int to);
	}

	private DragListener listener;
	private float downX, downY;
	private float lastY;
	private boolean dragging = false;
	private int mobilePosition = INVALID_POSITION;
	private Drawable hoverCell;
	private Rect hoverStart;

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener listener) {
		this.listener = listener;
	}

	/**
	 * Picks up the row under the last touch-down. Nothing happens if that touch hit no row.
	 */
	public void startDragging() {
		int position = pointToPosition((int) downX, (int) downY);
		int itemPosition = position - getHeaderViewsCount();
		if (position == INVALID_POSITION || itemPosition < 0 || itemPosition >= itemCount())
			return;
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null || row.getWidth() == 0 || row.getHeight() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bitmap));
		Drawable cell = new BitmapDrawable(getResources(), bitmap);
		hoverStart = new Rect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
		cell.setBounds(hoverStart);
		hoverCell = listener != null ? listener.styleHoverCell(cell) : cell;
		mobilePosition = position;
		lastY = downY;
		dragging = true;
		row.setVisibility(INVISIBLE);
		getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
	}

	private int itemCount() {
		Swappable swapper = swapper();
		return swapper == null ? 0 : ((ListAdapter) swapper).getCount();
	}

	private Swappable swapper() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		return adapter instanceof Swappable ? (Swappable) adapter : null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		return dragging || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				lastY = ev.getY();
				moveHoverCell();
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				stopDragging();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void moveHoverCell() {
		int dy = (int) (lastY - downY);
		Rect bounds = new Rect(hoverStart);
		bounds.offset(0, dy);
		hoverCell.setBounds(bounds);
		View mobile = getChildAt(mobilePosition - getFirstVisiblePosition());
		View above = getChildAt(mobilePosition - 1 - getFirstVisiblePosition());
		View below = getChildAt(mobilePosition + 1 - getFirstVisiblePosition());
		int centerY = bounds.centerY();
		int itemPosition = mobilePosition - getHeaderViewsCount();
		if (below != null && itemPosition + 1 < itemCount() && centerY > below.getTop() + below.getHeight() / 2) {
			swap(mobile, below, itemPosition, itemPosition + 1);
		} else if (above != null && itemPosition - 1 >= 0 && centerY < above.getTop() + above.getHeight() / 2) {
			swap(mobile, above, itemPosition, itemPosition - 1);
		}
		invalidate();
	}

	private void swap(View mobile, View other, int from, int to) {
		swapper().swapItems(from, to);
		mobilePosition += to - from;
		// The rows show each other's items after the swap, so the hidden one moves along.
		if (mobile != null)
			mobile.setVisibility(VISIBLE);
		other.setVisibility(INVISIBLE);
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		if (adapter instanceof android.widget.BaseAdapter)
			((android.widget.BaseAdapter) adapter).notifyDataSetChanged();
	}

	private void stopDragging() {
		dragging = false;
		hoverCell = null;
		mobilePosition = INVALID_POSITION;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setVisibility(VISIBLE);
		invalidate();
		if (listener != null)
			listener.onDrop();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (hoverCell != null)
			hoverCell.draw(canvas);
	}
}
