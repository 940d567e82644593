/*
 * Lets the user drag grid cells to reorder them. startDrag snapshots a cell into a bitmap drawable
 * that dispatchDraw paints above the children, and onTouchEvent moves that drawable's dragBounds
 * with the finger. When the finger enters another item cell while no shift animation runs,
 * updateDragPosition reports the move to the adapter through DragInterface.onMove and slides the
 * cells in between into place. On release, finishDrag animates the drawable back onto its cell and
 * calls DragCallback.onDragEnd, while startDragFromView and animateItemToEnd animate a cell toward
 * the end of the item area using fixed four-column, dp-based row arithmetic. Positions passed
 * between methods include the full-width header cells whenever the adapter is a
 * WrapperListAdapter.
 */
package com.jalvenix.custom.DragGridView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.jalvenix.activity.fragment.AppListFragment;
import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DragGridView extends GridViewWithHeaderAndFooter {
	private String logTag = "drag";
	/**
	 * Grid position, header cells included, of the slot the dragged item currently occupies; -1
	 * until a drag or animateItemToEnd sets it.
	 */
	private int currentPosition = -1;
	/**
	 * Child view of the cell currently being dragged over; its item_container is hidden while the
	 * floating drawable stands in for it.
	 */
	private View dragItemView;
	/**
	 * Adapter exactly as passed to setAdapter, kept so getInterface can cast it to DragInterface
	 * even when getAdapter() returns a wrapper around it.
	 */
	private ListAdapter listAdapter = null;
	private Vibrator vibrator;
	private int itemCount;
	/**
	 * Grid position where the current drag began; animateDropAndReset compares it with
	 * currentPosition to decide whether item views need restoring.
	 */
	private int originalPosition = -1;
	/**
	 * True while shiftItemsToward's slide animation runs; onTouchEvent skips updateDragPosition
	 * until it clears, so moves are not stacked on one another.
	 */
	private boolean animating;
	/**
	 * Pixels scrolled per move event when the floating drawable touches the top or bottom edge.
	 */
	private static final int SCROLL_STEP = 60;
	/**
	 * Pixels added on every side of a dragged cell's snapshot, so the floating copy is drawn
	 * slightly larger than the cell.
	 */
	private static final int PADDING = 20;
	private static final int ANIMATION_DURATION = 300;
	/**
	 * Floating snapshot painted by dispatchDraw after the children; null whenever nothing is being
	 * dragged or animated.
	 */
	private BitmapDrawable dragDrawable;

	/**
	 * Previous touch coordinates; each move event offsets dragBounds by the difference from these.
	 */
	private int lastTouchX = -1;
	private int lastTouchY = -1;
	/**
	 * Current bounds of the floating drawable in this view's coordinates, shared by touch moves,
	 * auto-scroll checks and the settle animations.
	 */
	private Rect dragBounds;

	private boolean dragging;
	private DragCallback dragCallback;
	/**
	 * Set when a drag starts so the click that may follow the long press is swallowed once by
	 * onItemClick.
	 */
	private boolean suppressClick;

	/**
	 * Notified by animateItemToEnd after the shrink, the slide of the remaining cells and the
	 * instant regrow have been started.
	 */
	public interface OnSettledCallback {
		void onFinished();
	}

	/**
	 * Notified when animateDrawableBounds has finished moving the floating snapshot and cleared
	 * it.
	 */
	public interface OnFinishedCallback {
		void onFinished();
	}

	/**
	 * Snapshots the given view, places its bounds in this grid's coordinates using the view's
	 * window position, then prepareDragStart computes the target slot and animates the snapshot
	 * there before calling cb.
	 */
	public void startDragFromView(View view, final OnFinishedCallback cb) {
		int[] location = new int[2];
		view.getLocationInWindow(location);

		// 截取 View 图像为 Drawable
		dragDrawable = createDragDrawable(view);

		ImageView imageView = new ImageView(this.getContext());
		imageView.setImageDrawable(dragDrawable);
		// The ImageView gets layout params whose margins are the view's window position.
		applyMargins(imageView, location);

		// 按窗口坐标和状态栏高度调整 dragBounds
		int statusBarHeight = GroupsHelper.dpToPx(40);
		if (GroupsBaseActivity.topActivity != null)
			statusBarHeight = GroupsHelper.getStatusBarHeight(GroupsBaseActivity.topActivity);
		// dragBounds starts at the view's left/top in its parent; this shifts it by the window y
		// minus the view height and the status bar, e.g. y 500, height 200, bar 60 gives an offset
		// of 240 px.
		dragBounds.offset(0, location[1] - view.getHeight() - statusBarHeight);
		dragDrawable.setBounds(dragBounds);
		invalidate();
		// Must follow setting dragDrawable and dragBounds, since prepareDragStart rewrites
		// dragBounds as the animation target and animates dragDrawable from its current bounds.
		prepareDragStart(view, cb);

	}

	/**
	 * Converts a wrapped-adapter index to a grid position by skipping the header cells; each
	 * header fills a whole row, so one header in 4 columns turns index 2 into 6.
	 */
	private int adjustForHeader(int position) {
		ListAdapter adapter = getAdapter();
		if (adapter != null && adapter instanceof WrapperListAdapter) {
			position += getHeaderViewCount() * getNumColumns();
		}
		return position;
	}

	/**
	 * Gives the view LinearLayout params whose left and top margins equal the supplied x and y,
	 * and returns the same view.
	 */
	private View applyMargins(View view, int[] location) {
		int leftMargin = location[0];
		int topMargin = location[1];

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = leftMargin;
		layoutParams.topMargin = topMargin;
		view.setLayoutParams(layoutParams);
		return view;
	}

	// 动画移动 drag Drawable 至 dragBounds，最后移除 drag UI

	private void animateDrawableBounds(final OnFinishedCallback cb) {
		// Linear interpolation of each Rect edge; with fraction 0.25 a left edge going from 0 to
		// 100 becomes 25, truncated toward zero by the int cast.
		TypeEvaluator<Rect> evaluator = new TypeEvaluator<Rect>() {
			@Override
			public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
				return new Rect(interpolate(startValue.left, endValue.left, fraction),
						interpolate(startValue.top, endValue.top, fraction),
						interpolate(startValue.right, endValue.right, fraction),
						interpolate(startValue.bottom, endValue.bottom, fraction));
			}

			public int interpolate(int start, int end, float fraction) {
				return (int) (start + fraction * (end - start));
			}
		};
		// With one value, the animator reads the start from the drawable's current bounds and
		// calls setBounds each frame with a fresh Rect, so later changes to dragBounds do not
		// affect it.
		ObjectAnimator animator = ObjectAnimator.ofObject(dragDrawable, "bounds", evaluator, dragBounds);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The drawable is not a child view, so the grid must be redrawn every frame for
				// dispatchDraw to paint the new bounds.
				invalidate();
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Clearing the drawable stops dispatchDraw from painting the snapshot once it has
				// arrived.
				dragDrawable = null;
				if (cb != null) {
					cb.onFinished(); // 动画结束后调用回调
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		});
		animator.setDuration(ANIMATION_DURATION);
		animator.start();
	}

	/**
	 * Settles a finished drag by animating the floating snapshot onto its cell's bounds, then
	 * clears the drag state and shows the cell's content again; no duration is set here.
	 */
	private void animateDropAndReset() {
		TypeEvaluator<Rect> evaluator = new TypeEvaluator<Rect>() {
			@Override
			public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
				return new Rect(interpolate(startValue.left, endValue.left, fraction),
						interpolate(startValue.top, endValue.top, fraction),
						interpolate(startValue.right, endValue.right, fraction),
						interpolate(startValue.bottom, endValue.bottom, fraction));
			}

			public int interpolate(int start, int end, float fraction) {
				return (int) (start + fraction * (end - start));
			}
		};
		ObjectAnimator animator = ObjectAnimator.ofObject(dragDrawable, "bounds", evaluator, dragBounds);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				invalidate();
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Cleared only when the animation ends, so move events arriving during the settle
				// animation still offset dragBounds.
				dragging = false;

				if (currentPosition != originalPosition) {
					restoreItemViews();
					originalPosition = currentPosition;
				}

				dragDrawable = null;
				if(dragItemView!=null)
				if (dragItemView.findViewById(R.id.item_container) != null)
					dragItemView.findViewById(R.id.item_container).setVisibility(View.VISIBLE);
				if (dragCallback != null) {
					// The reported position includes header cells, like the one given to
					// onDragStart.
					dragCallback.onDragEnd(currentPosition);
				}

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationStart(Animator animation) {

			}
		});
		animator.start();
	}

	/**
	 * Returns a grid position, header cells included, only for a cell holding a wrapped-adapter
	 * item. Header cells, cells past the wrapped items, and any adapter that is not a
	 * WrapperListAdapter give INVALID_POSITION.
	 */
	protected int pointToDragPosition(int x, int y) {
		int pos = pointToPosition(x, y);
		ListAdapter adapter = getAdapter();
		if (adapter != null && adapter instanceof WrapperListAdapter) {
			WrapperListAdapter wrapper = (WrapperListAdapter) adapter;
			int headerCount = getHeaderViewCount() * getNumColumns();
			if (pos < headerCount) {
				return AdapterView.INVALID_POSITION;
			}
			if (pos - headerCount < wrapper.getWrappedAdapter().getCount()) {
				return pos;
			}
			return AdapterView.INVALID_POSITION;
		}
		return AdapterView.INVALID_POSITION;
	}

	/**
	 * Begins dragging the item at a wrapped-adapter index: converts it to a grid position, takes
	 * the visible child there, and returns without dragging if that cell is scrolled off or lacks
	 * item_container or delete_img.
	 */
	public void startDrag(int position) {
		if (position == AdapterView.INVALID_POSITION)
			return;
		ListAdapter adapter = getAdapter();
		if (adapter != null && adapter instanceof WrapperListAdapter) {
			position = position + getHeaderViewCount() * getNumColumns();
		}
		// Runs before dragItemView is replaced, so the previously dragged cell gets its container
		// shown again.
		restoreItemViews();
		Log.e("position", "startDrag: " + position);
		Log.e("getFirstVisiblePosition", "startDrag: " + getFirstVisiblePosition());
		// getChildAt counts only visible children, hence the subtraction of the first visible
		// position.
		View item = getChildAt(position - getFirstVisiblePosition());
		dragItemView = item;
		if (dragItemView == null)
			return;
		View bgview = dragItemView.findViewById(R.id.item_container);
		View infobg = dragItemView.findViewById(R.id.item_incontainer);
		View closeview = dragItemView.findViewById(R.id.delete_img);

		if (bgview == null || closeview == null)
			return;
		dragging = true;
		suppressClick = true; // 抑制点击事件
		bgview.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		// The code assumes item_incontainer exists whenever item_container and delete_img do; only
		// those two are null-checked.
		infobg.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		 
		originalPosition = position;
		currentPosition = position;

		vibrator.vibrate(60);

		// Also replaces dragBounds with the cell's bounds enlarged by PADDING, which later touch
		// moves offset.
		dragDrawable = createPaddedDragDrawable(dragItemView);
		 
		// Hides the cell's content so only the floating snapshot shows, leaving an empty slot
		// where the item was.
		bgview.setVisibility(INVISIBLE);
		if (dragCallback != null) {
			dragCallback.onDragStart(position);
		}
		invalidate();
	}

	/**
	 * Targets the slot just past the last wrapped item: itemCount is the wrapped count plus one,
	 * and columns are hard-wired to 4. With 6 items the new slot is index 6, column 2, so its left
	 * edge is 2 × column1.
	 */
	private void prepareDragStart(final View view, final OnFinishedCallback cb) {
		ListAdapter adapter = getAdapter();
		if (adapter != null && adapter instanceof WrapperListAdapter) {
			WrapperListAdapter wrapper = (WrapperListAdapter) adapter;
			ListAdapter apadter = wrapper.getWrappedAdapter();
			itemCount = apadter.getCount() + 1;
			int column1 = GroupsHelper.getScreenWidth(getContext(), PADDING * 1) / 4;

			int viewlettop = (itemCount - 1) % 4 * column1;

			// Rows needed for the enlarged count; 7 slots give ceil(7 / 4) = 2 rows, so viewtop is
			// 2 × 92dp + 50dp.
			int rowNum = (int) Math.ceil((float) (itemCount) / (float) (4));
			int viewtop = rowNum * GroupsHelper.dpToPx(92) + GroupsHelper.dpToPx(50);

			int top = calculateItemTop(view);
			// Difference between the view's estimated offset from calculateItemTop and the target
			// row's offset; dragBounds.top is moved up by this amount.
			int top2 = top - viewtop;
			int chid = itemCount + getHeaderViewCount() * getNumColumns();
			// If the target slot lies above the first visible position, the snapshot is sent to a
			// fixed y of -200, off the top edge.
			if (chid < getFirstVisiblePosition()) {
				dragBounds.set(viewlettop, -200, viewlettop + dragBounds.width(), dragBounds.height() - 200);
			} else {

				dragBounds.set(viewlettop, dragBounds.top - top2, viewlettop + dragBounds.width(),
						dragBounds.top - top2 + dragBounds.height());
			}

		}
		// Runs even when the adapter is not a wrapper, in which case dragBounds is unchanged and
		// the snapshot animates in place.
		animateDrawableBounds(cb);
	}
	/**
	 * Consumes exactly one click after startDrag set suppressClick; otherwise it restores the last
	 * dragged cell's views and logs the click.
	 */
	public void onItemClick(int position) {
		if (suppressClick) {
			suppressClick = false;  
			return;
		}
		restoreItemViews();
		Log.i(logTag, "点击 Item " + position);
	}

	/**
	 * Points dragBounds at the dragged cell's actual layout bounds, dropping the padding, so the
	 * settle animation shrinks the snapshot back onto the cell.
	 */
	private void finishDrag() {
		if (dragItemView != null) {
			View bgview = dragItemView.findViewById(R.id.item_incontainer);
			bgview.setBackgroundResource(R.drawable.app_item_click_bg);

			dragBounds.set(dragItemView.getLeft(), dragItemView.getTop(), dragItemView.getRight(),
					dragItemView.getBottom());

			animateDropAndReset();
		}
	}

	/**
	 * Estimates the view's vertical offset in pixels from its tag, which must be a String
	 * "sectionKey-index"; a tag without "-" makes keyid[1] throw ArrayIndexOutOfBoundsException.
	 */
	private int calculateItemTop(View view) {
		String tagid = (String) view.getTag();
		String[] keyid = tagid.split("-");
		int currentNumber = GroupsHelper.parseIntOr(keyid[1], 0);
		int position = 0;
		ListAdapter adapter = getAdapter();
		if (adapter != null && adapter instanceof WrapperListAdapter) {
			WrapperListAdapter wrapper = (WrapperListAdapter) adapter;
			ListAdapter apadter = wrapper.getWrappedAdapter();
			itemCount = apadter.getCount();
			int bookRow = (int) Math.ceil((float) (itemCount) / (float) (4));
			// Starting offset is the wrapped items' rows × 92dp plus 70dp; 5 items give 2 rows,
			// i.e. 254dp.
			position = bookRow * GroupsHelper.dpToPx(92) + GroupsHelper.dpToPx(50) + GroupsHelper.dpToPx(20);
		}

		// Sections are walked in the map's iteration order: each earlier non-empty section adds
		// 83dp plus its rows × 92dp, and the view's own section adds 63dp plus the rows through
		// its index, then stops. From 254dp, a 6-item section and index 2 give 254 + 267 + 155 =
		// 676dp.
		for (Map.Entry<String, String> entry : AppListFragment.sectionItemcount.entrySet()) {
			String key = entry.getKey();
			int value = GroupsHelper.parseIntOr(entry.getValue(), 0);
			if (key.equals(keyid[0])) {
				int rowNum = (int) Math.ceil((float) (currentNumber + 1) / (float) (4));
				position = position + GroupsHelper.dpToPx(63) + rowNum * GroupsHelper.dpToPx(92);
				break;
			}
			// Sections whose count is 0 or does not parse add nothing.
			if (value != 0) {
				int rowNum = (int) Math.ceil((float) (value) / (float) (4));
				position = position + GroupsHelper.dpToPx(83) + rowNum * GroupsHelper.dpToPx(92);
			}
		}
		return position;
	}

	/**
	 * Animates the cell at a wrapped-adapter index out, then slides the cells from it up to the
	 * last visible item one slot back toward it, and instantly restores the cell's scale and
	 * alpha.
	 */
	public void animateItemToEnd(int position, final OnSettledCallback callback) {
		int lastchild = -1;
		if (getAdapter() != null && getAdapter() instanceof WrapperListAdapter) {
			ListAdapter adapter = ((WrapperListAdapter) getAdapter()).getWrappedAdapter();
			lastchild = adapter.getCount() - 1;
			lastchild = adjustForHeader(lastchild);
			// Clamped to the last visible position, since shiftItemsToward can only animate
			// existing children.
			if (lastchild > getLastVisiblePosition())
				lastchild = getLastVisiblePosition();
		}

		position = adjustForHeader(position);

		final View v = getChildAt(position - getFirstVisiblePosition());
		AnimatorSet set = createShrinkAnimation(v);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.setDuration(200L);
		final int num = lastchild;
		// Set before the shift runs, because shiftItemsToward iterates from currentPosition up to
		// its target.
		currentPosition = position;
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				shiftItemsToward(num);
				AnimatorSet ani = createGrowAnimation(v);
				// Zero duration makes the grow animation jump straight back to full size and
				// opacity.
				ani.setDuration(0);
				ani.start();
				if (callback != null) {
					callback.onFinished();
				}
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		});
		set.start();
	}

	public DragGridView(Context context) {
		this(context, null);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		listAdapter = adapter;
		super.setAdapter(adapter);
	}

	public DragGridView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Scrolls by SCROLL_STEP when the floating drawable reaches the top edge while content is
	 * scrolled, or the bottom edge while scroll offset plus extent is still below the scroll
	 * range.
	 */
	private void autoScrollIfNeeded() {
		int scrollPos = computeVerticalScrollOffset();
		int viewHeight = getHeight();
		int scrollRange = computeVerticalScrollExtent();
		int maxOffset = computeVerticalScrollRange();

		if (dragBounds.top <= 0 && scrollPos > 0) {
			smoothScrollBy(-SCROLL_STEP, 0);
		} else if (dragBounds.bottom >= viewHeight && scrollPos + scrollRange < maxOffset) {
			smoothScrollBy(SCROLL_STEP, 0);
		}
	}

	/**
	 * Converts both grid positions back to wrapped-adapter indices before handing them to the
	 * adapter's onMove.
	 */
	private void notifyItemMoved(int from, int to) {
		ListAdapter adapter = getAdapter();
		if (adapter != null && adapter instanceof WrapperListAdapter) {
			int offset = getHeaderViewCount() * getNumColumns();
			from -= offset;
			to -= offset;
		}
		DragGridView.this.getInterface().onMove(from, to);
	}

	private AnimatorSet createGrowAnimation(View view) {
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1.0f);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1.0f);
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);

		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(anim1, anim2, alphaAnim);
		return animSet;

	}

	private AnimatorSet createShrinkAnimation(View view) {
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.5f);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.5f);
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);

		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(anim1, anim2, alphaAnim);
		return animSet;

	}

	/**
	 * Undoes the hiding done by a drag on the last dragged cell, but only when that cell has both
	 * delete_img and item_container.
	 */
	private void restoreItemViews() {
		if (dragItemView != null) {
			View views = dragItemView.findViewById(R.id.delete_img);
			View bg = dragItemView.findViewById(R.id.item_container);
			if (views == null || bg == null)
				return;
			bg.setVisibility(VISIBLE);
			bg.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		}
	}

	private Bitmap createViewBitmap(View view) {
		// Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so the
		// view must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	private BitmapDrawable createPaddedDragDrawable(View view) {

		int left = view.getLeft();
		int top = view.getTop();
		int width = view.getWidth();
		int height = view.getHeight();

		Bitmap bitmap = createViewBitmap(view);
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

		// 设置 dragBounds，包含 padding
		dragBounds = new Rect(left - PADDING, top - PADDING, left + width + PADDING, top + height + PADDING);

		drawable.setBounds(dragBounds);
		return drawable;
	}

	private BitmapDrawable createDragDrawable(View view) {

		int left = view.getLeft();
		int top = view.getTop();
		int width = view.getWidth();
		int height = view.getHeight();
		// The background is made transparent only while the view is drawn into the bitmap, then
		// set to app_item_click_bg rather than to whatever it was before.
		view.setBackgroundResource(R.drawable.transparent);

		Bitmap bitmap = createViewBitmap(view);
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		// 设置 dragBounds
		dragBounds = new Rect(left, top, left + width, top + height);
		view.setBackgroundResource(R.drawable.app_item_click_bg);
		drawable.setBounds(dragBounds);
		return drawable;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// 将所有 item 正常绘制
		super.dispatchDraw(canvas);
		// 绘制拖拽中的 Drawable（使其在最顶层）
		if (dragDrawable != null) {
			// Drawn after super.dispatchDraw so the snapshot sits above every child.
			dragDrawable.draw(canvas);
		}
	}

	/**
	 * Acts only when the finger is over an item cell other than currentPosition: the adapter is
	 * told of the move first, then the new cell is hidden and the cells between the two slots are
	 * animated.
	 */
	private void updateDragPosition(int touchX, int touchY) {
		int targetPosition = pointToDragPosition(touchX, touchY);
		if (targetPosition == AdapterView.INVALID_POSITION || targetPosition == currentPosition)
			return;  
		restoreItemViews();
		notifyItemMoved(currentPosition, targetPosition);
		itemCount = getHeaderViewCount() * getNumColumns();
		// Looked up after onMove, so it is the child now shown at the target slot.
		View child = getChildAt(targetPosition  - getFirstVisiblePosition() );
		dragItemView = child;
		if (dragItemView == null)
			return;
		View container = dragItemView.findViewById(R.id.item_container);
		View bgview = dragItemView.findViewById(R.id.item_incontainer);
		View closeview = dragItemView.findViewById(R.id.delete_img);

		// Without item_container or delete_img the adapter has still been told of the move, but no
		// cells are hidden or animated and currentPosition stays unchanged.
		if (container != null && closeview != null) {
		 animating = true;
		 suppressClick = false;
		container.setVisibility(INVISIBLE);
		container.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		 
		bgview.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		 
	 
		shiftItemsToward(targetPosition);
		}
	}
 
	/**
	 * Animates every visible child between currentPosition and the target from the neighbouring
	 * slot into its own. Moving from 5 to 2 in 4 columns, child 4 starts 3 widths right and one
	 * row up (slot 3); moving from 2 to 5, child 3 starts 3 widths left and one row down (slot 4).
	 */
	private void shiftItemsToward(int targetPosition) {
		List<Animator> animations = new ArrayList<>();

		if (targetPosition < currentPosition) {
			for (int i = targetPosition + 1; i <= currentPosition; i++) {
				View child = getChildAt(i - getFirstVisiblePosition());
				if (child == null)
					continue;
				if (i % getNumColumns() == 0) {
					// Move down one row and to beginning of that row
					Animator moveToNextRowAnim = createTranslateAnimation(child,
							(child.getWidth() * (getNumColumns() - 1)), 0, -child.getHeight(), 0);
					animations.add(moveToNextRowAnim);
				} else {
					// Move forward one column
					Animator moveBackwardAnim = createTranslateAnimation(child, -child.getWidth(), 0, 0, 0);
					animations.add(moveBackwardAnim);
				}
			}
		} else {
			for (int i = currentPosition; i < targetPosition; i++) {
				View child = getChildAt(i - getFirstVisiblePosition());
				if (child == null)
					continue;
				if ((i + 1) % getNumColumns() == 0) {
					// Move UP one row and to end of that row
					Animator moveToPreviousRowAnim = createTranslateAnimation(child,
							(-child.getWidth() * (getNumColumns() - 1)), 0, child.getHeight(), 0);
					animations.add(moveToPreviousRowAnim);
				} else {
					// Move backward one column
					Animator moveForwardAnim = createTranslateAnimation(child, child.getWidth(), 0, 0, 0);
					animations.add(moveForwardAnim);
				}
			}
		}

		// Updated before the animation starts, so a later call measures from the new slot.
		currentPosition = targetPosition;

		// Run all moves at the same time
		AnimatorSet moveAnim = new AnimatorSet();
		moveAnim.playTogether(animations);
		moveAnim.setDuration(ANIMATION_DURATION);
		moveAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		moveAnim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Cleared only on end, which re-enables updateDragPosition in onTouchEvent.
				animating = false;
			}
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		moveAnim.start();

	}

	/**
	 * Translation from (fromX, fromY) to (toX, toY), both axes together; callers always end at 0,
	 * back at the view's laid-out place.
	 */
	private Animator createTranslateAnimation(Object target, float fromX, float toX, float fromY, float toY) {
		ObjectAnimator moveX = ObjectAnimator.ofFloat(target, "translationX", fromX, toX);
		ObjectAnimator moveY = ObjectAnimator.ofFloat(target, "translationY", fromY, toY);
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(moveX, moveY);
		return animSet;
	}

	private int getchildviewHeigh() {

		if (getHeaderViewCount() > 0) {
			int h = getHeaderHeight(0);

			return h * 2;
		}

		return 0;
	}

	public void setDragCallback(DragCallback cb) {
		this.dragCallback = cb;
	}

	/**
	 * Throws ClassCastException if the adapter given to setAdapter does not implement
	 * DragInterface.
	 */
	public DragInterface getInterface() {
		return (DragInterface) listAdapter;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

 
		int touchX = (int) event.getX();
		int touchY = (int) event.getY(); 
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = touchX;
			lastTouchY = touchY;
			break;
		case MotionEvent.ACTION_MOVE:
			// While dragging, the drawable follows the finger by the delta since the last event,
			// so there is no jump to the touch point.
			if (dragging) {
				int offsetX = touchX - lastTouchX;
				int offsetY = touchY - lastTouchY;
				  Log.i(logTag, "onTouchEvent:offsetX "+offsetX+":"+"offsetY"+offsetY);
				lastTouchX = touchX;
				lastTouchY = touchY;
				// 更新拖拽 Drawable 位置
				dragBounds.offset(offsetX, offsetY);
				dragDrawable.setBounds(dragBounds);
				invalidate(); // 触发重绘
				if (!animating)
					updateDragPosition(touchX, touchY);
				autoScrollIfNeeded();
				// Returning here keeps move events away from super.onTouchEvent while dragging.
				return false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:

			// UP and CANCEL both settle the drag; the dragging flag itself is cleared only when
			// the settle animation ends.
			if (dragging) {

				finishDrag();
			}
			 break;
		default:
			break;
		}

		return super.onTouchEvent(event);
	}
}
