package com.fortysevendeg.swipelistview;

/**
 * What a SwipeListView tells its listener, and asks it. Positions are list positions, header
 * views included.
 */
public interface SwipeListViewListener {

	/** A row was opened to the right (true) or to the left. */
	void onOpened(int position, boolean toRight);

	/** A row was closed again; fromRight tells which side it was opened to. */
	void onClosed(int position, boolean fromRight);

	/** The front view of a row was tapped. */
	void onClickFrontView(int position);

	/** A swipe started on a row: the action that side does, and whether it goes right. */
	void onStartOpen(int position, int action, boolean right);

	/** Choice mode started. */
	void onChoiceStarted();

	/** Choice mode ended. */
	void onChoiceEnded();

	/** A row's front view moved to x (negative to the left) while the finger swipes it. */
	void onMove(int position, float x);

	/** Whether the row may be swiped to the left. */
	boolean canSwipeLeft(int position);

	/** A row starts to close. */
	void onStartClose(int position, boolean right);

	/** Whether the row may be swiped to the right. */
	boolean canSwipeRight(int position);

	/** A row's choice changed in choice mode. */
	void onChoiceChanged(int position, boolean selected);

	/** The list's data changed. */
	void onListChanged();

	/** A row was long pressed; true if the listener used the press. */
	boolean onLongPress(int position);

	/** The back view of an open row was tapped. */
	void onClickBackView(int position);

	/**
	 * Whether the row acts on release: true hands the released swipe to onRelease, which decides,
	 * and the row slides back unless onRelease dismisses it; false opens or closes the row as the
	 * list's swipe actions say.
	 */
	boolean handlesRelease(int position);

	/** Rows were swiped away, in descending order. */
	void onDismiss(int[] reverseSortedPositions);

	/** The swipe mode for this row, or -1 for the list's own mode. */
	int onChangeSwipeMode(int position);

	/** The list was scrolled to its first row. */
	void onFirstListItem();

	/** The list was scrolled to its last row. */
	void onLastListItem();

	/**
	 * A swipe on a row for which handlesRelease is true was released at x. The listener sets
	 * result.dismiss to dismiss the row (then onDismiss follows), result.toRight to send it off to
	 * the right, and result.animate to animate it off rather than remove it at once.
	 */
	void onRelease(int position, float x, SwipeListView.ReleaseResult result);
}
