package com.jalvenix.custom.tableFixHeaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table that scrolls both ways while its header row stays at the top and its left column at
 * the left. Cells come from a TableAdapter and are reused by type. Below the last row a footer
 * shows the footer text, or a loading note while more rows load. Scrolling to the bottom with
 * load-more enabled asks the listener for more rows.
 */
public class TableFixHeaders extends ViewGroup {

	/**
	 * Told of loading and scrolling; override what is needed.
	 */
	public static abstract class TableListener {
		public void onLoadMore() {
		}

		public void onRefresh() {
		}

		public void onScrollStarted() {
		}

		public void onScrollStopped() {
		}
	}

	private TableAdapter adapter;
	private TableListener listener;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			readSizes();
			requestLayout();
			invalidate();
		}
	};

	private int[] widths = new int[0];
	private int[] heights = new int[0];
	private int tableScrollX = 0;
	private int tableScrollY = 0;
	private final SparseArray<List<View>> recycled = new SparseArray<List<View>>();

	private final TextView footer;
	private final int footerHeight;
	private String footerText = "";
	private boolean loadMoreEnabled = false;
	private boolean loadingMore = false;

	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int minimumVelocity;
	private final int maximumVelocity;
	private float downX, downY, lastX, lastY;
	private boolean dragging = false;
	private boolean scrolling = false;

	public TableFixHeaders(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		scroller = new Scroller(context);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setTextColor(0xff666666);
		footerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		setWillNotDraw(false);
	}

	public void setAdapter(TableAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		recycled.clear();
		removeAllViews();
		readSizes();
		requestLayout();
	}

	public void setListener(TableListener listener) {
		this.listener = listener;
	}

	/** The first body row in sight, or 0 when there is none. */
	public int getFirstRow() {
		int y = 0;
		for (int r = 1; r < heights.length; r++) {
			y += heights[r];
			if (y > tableScrollY)
				return r - 1;
		}
		return 0;
	}

	/** Lets the table ask for more rows when scrolled to the bottom. */
	public void enableLoadMore() {
		loadMoreEnabled = true;
		loadingMore = false;
		requestLayout();
	}

	public void disableLoadMore() {
		loadMoreEnabled = false;
		loadingMore = false;
		requestLayout();
	}

	/** Shows the loading note in the footer until load-more is enabled or disabled again. */
	public void showLoadingFooter() {
		loadingMore = true;
		requestLayout();
	}

	public void setFooterText(String text) {
		footerText = text == null ? "" : text;
		requestLayout();
	}

	/** Scrolls back to the top left corner and forgets any load in progress. */
	public void reset() {
		scroller.forceFinished(true);
		tableScrollX = 0;
		tableScrollY = 0;
		loadingMore = false;
		requestLayout();
	}

	/** A row was tapped: any fling stops where it is. */
	public void notifyRowClicked() {
		scroller.forceFinished(true);
		endScroll();
	}

	private void readSizes() {
		if (adapter == null) {
			widths = new int[0];
			heights = new int[0];
			return;
		}
		widths = new int[adapter.getColumnCount() + 1];
		heights = new int[adapter.getRowCount() + 1];
		for (int c = 0; c < widths.length; c++)
			widths[c] = adapter.getWidth(c - 1);
		for (int r = 0; r < heights.length; r++)
			heights[r] = adapter.getHeight(r - 1);
	}

	private static int sum(int[] sizes) {
		int total = 0;
		for (int i = 1; i < sizes.length; i++)
			total += sizes[i];
		return total;
	}

	private boolean footerShown() {
		return loadingMore || !footerText.equals("");
	}

	private int maxScrollX() {
		return widths.length == 0 ? 0 : Math.max(0, sum(widths) - (getWidth() - widths[0]));
	}

	private int maxScrollY() {
		if (heights.length == 0)
			return 0;
		return Math.max(0, sum(heights) + (footerShown() ? footerHeight : 0) - (getHeight() - heights[0]));
	}

	private void scrollTableBy(int dx, int dy) {
		tableScrollX = Math.max(0, Math.min(maxScrollX(), tableScrollX + dx));
		tableScrollY = Math.max(0, Math.min(maxScrollY(), tableScrollY + dy));
		if (dy > 0 && tableScrollY == maxScrollY() && loadMoreEnabled && !loadingMore && listener != null) {
			loadingMore = true;
			listener.onLoadMore();
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	private View obtainCell(int row, int column) {
		int type = adapter.getItemViewType(row, column);
		List<View> pool = recycled.get(type);
		View convertView = pool == null || pool.isEmpty() ? null : pool.remove(pool.size() - 1);
		View view = adapter.getView(row, column, convertView, this);
		cellTypes.put(view, type);
		return view;
	}

	private void placeCell(int row, int column, int left, int top) {
		View view = obtainCell(row, column);
		int width = widths[column + 1], height = heights[row + 1];
		if (view.getLayoutParams() == null)
			view.setLayoutParams(new LayoutParams(width, height));
		addViewInLayout(view, -1, view.getLayoutParams(), true);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(left, top, left + width, top + height);
	}

	/** The type of each cell in sight, to pool it by. */
	private final Map<View, Integer> cellTypes = new IdentityHashMap<View, Integer>();

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every cell goes back to its type's pool, and the cells in sight are placed again.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child != footer) {
				Integer type = cellTypes.get(child);
				if (type != null) {
					if (recycled.get(type) == null)
						recycled.put(type, new ArrayList<View>());
					recycled.get(type).add(child);
				}
			}
		}
		cellTypes.clear();
		removeAllViewsInLayout();
		if (adapter == null || widths.length == 0 || heights.length == 0)
			return;
		tableScrollX = Math.min(tableScrollX, maxScrollX());
		tableScrollY = Math.min(tableScrollY, maxScrollY());
		int width = getWidth(), height = getHeight();
		List<int[]> columns = new ArrayList<int[]>();
		int x = widths[0] - tableScrollX;
		for (int c = 1; c < widths.length && x < width; c++) {
			if (x + widths[c] > widths[0])
				columns.add(new int[] { c - 1, x });
			x += widths[c];
		}
		List<int[]> rows = new ArrayList<int[]>();
		int y = heights[0] - tableScrollY;
		for (int rr = 1; rr < heights.length && y < height; rr++) {
			if (y + heights[rr] > heights[0])
				rows.add(new int[] { rr - 1, y });
			y += heights[rr];
		}
		// Body first, then the fixed parts, so that they are drawn over it.
		for (int[] row : rows)
			for (int[] column : columns)
				placeCell(row[0], column[0], column[1], row[1]);
		if (footerShown() && y < height) {
			footer.setText(loadingMore ? "正在加载..." : footerText);
			addViewInLayout(footer, -1, new LayoutParams(width, footerHeight), true);
			footer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(footerHeight, MeasureSpec.EXACTLY));
			footer.layout(0, y, width, y + footerHeight);
		}
		for (int[] row : rows)
			placeCell(row[0], -1, 0, row[1]);
		for (int[] column : columns)
			placeCell(-1, column[0], column[1], 0);
		placeCell(-1, -1, 0, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
			dragging = !scroller.isFinished();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)
				dragging = true;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop))
				dragging = true;
			if (dragging) {
				startScroll();
				int dx = (int) (lastX - ev.getX()), dy = (int) (lastY - ev.getY());
				scrollTableBy(dx, dy);
				lastX -= dx;
				lastY -= dy;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
			int vx = (int) velocityTracker.getXVelocity(), vy = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			if (Math.abs(vx) > minimumVelocity || Math.abs(vy) > minimumVelocity) {
				scroller.fling(tableScrollX, tableScrollY, -vx, -vy, 0, maxScrollX(), 0, maxScrollY());
				postInvalidateOnAnimation();
			} else {
				endScroll();
			}
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTableBy(scroller.getCurrX() - tableScrollX, scroller.getCurrY() - tableScrollY);
			postInvalidateOnAnimation();
		} else if (!dragging) {
			endScroll();
		}
	}

	private void startScroll() {
		if (!scrolling) {
			scrolling = true;
			if (listener != null)
				listener.onScrollStarted();
		}
	}

	private void endScroll() {
		if (scrolling) {
			scrolling = false;
			if (listener != null)
				listener.onScrollStopped();
		}
	}
}
