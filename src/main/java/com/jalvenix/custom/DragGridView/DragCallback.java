package com.jalvenix.custom.DragGridView;

/**
 * Told when a drag in a DragGridView starts and ends, with the adapter position of the item.
 */
public interface DragCallback {
	void onDragStart(int position);

	void onDragEnd(int position);
}
