package com.fortysevendeg.swipelistview;

/**
 * What a SwipeListView tells its listener, and asks it. Positions are list positions, header
 * views included.
 */
public interface a_2 {

	/** A row was opened to the right (true) or to the left. */
	void a(int position, boolean toRight);

	/** A row was closed again; fromRight tells which side it was opened to. */
	void b(int position, boolean fromRight);

	/** The front view of a row was tapped. */
	void c(int position);

	/** A swipe started on a row: the action that side does, and whether it goes right. */
	void d(int position, int action, boolean right);

	/** Choice mode started. */
	void e();

	/** Choice mode ended. */
	void f();

	/** A row's front view moved to x (negative to the left) while the finger swipes it. */
	void g(int position, float x);

	/** Whether the row may be swiped to the left. */
	boolean h(int position);

	/** A row starts to close. */
	void i(int position, boolean right);

	/** Whether the row may be swiped to the right. */
	boolean j(int position);

	/** A row's choice changed in choice mode. */
	void k(int position, boolean selected);

	/** The list's data changed. */
	void l();

	/** A row was long pressed; true if the listener used the press. */
	boolean m(int position);

	/** The back view of an open row was tapped. */
	void n(int position);

	/**
	 * Whether the row acts on release: true hands the released swipe to t, which decides, and the
	 * row slides back unless t dismisses it; false opens or closes the row as the list's swipe
	 * actions say.
	 */
	boolean o(int position);

	/** Rows were swiped away, in descending order. */
	void p(int[] reverseSortedPositions);

	/** The swipe mode for this row, or -1 for the list's own mode. */
	int q(int position);

	/** The list was scrolled to its first row. */
	void r();

	/** The list was scrolled to its last row. */
	void s();

	/**
	 * A swipe on a row for which o is true was released at x. The listener sets result.a to
	 * dismiss the row (then p follows), result.b to send it off to the right, and result.c to
	 * animate it off rather than remove it at once.
	 */
	void t(int position, float x, SwipeListView.b_2 result);
}
