package com.jalvenix.custom.DragGridView;

/**
 * Implemented by a DragGridView's adapter: the dragged item moved from oldPos to newPos (adapter
 * positions, headers left out).
 */
public interface DragInterface {
	void onMove(int oldPos, int newPos);
}
