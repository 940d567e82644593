package com.jalvenix.custom.treeview;

import android.database.DataSetObserver;

import java.util.List;

/**
 * Holds a tree of values and which of them are expanded. A value is visible when every value
 * above it is expanded; top-level values are always visible. null stands for the invisible root.
 */
public interface TreeStateManager<T> {

	/**
	 * Adds child as the last child of parent (null for top level), expanded or not.
	 */
	void addNode(T parent, T child, boolean expanded);

	void clear();

	List<T> getChildren(T parent);

	/**
	 * The values above value, nearest first.
	 */
	List<T> getParentList(T value);

	TreeNode<T> getNodeInfo(T value);

	/**
	 * The visible values in display order: each value is followed by its visible descendants.
	 */
	List<T> getVisibleList();

	int getVisibleCount();

	void expandDirectChildren(T value);

	void expandEverythingBelow(T value);

	void collapseChildren(T value);

	void registerDataSetObserver(DataSetObserver observer);
}
