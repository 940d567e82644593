package com.jalvenix.custom.treeview;

/**
 * What the tree knows of one value: its depth (0 for top-level values), whether it has
 * children, and whether it is expanded.
 */
public class TreeNode<T> {
	private final T value;
	private final int level;
	private final boolean withChildren;
	private final boolean expanded;

	public TreeNode(T value, int level, boolean withChildren, boolean expanded) {
		this.value = value;
		this.level = level;
		this.withChildren = withChildren;
		this.expanded = expanded;
	}

	public T getValue() {
		return value;
	}

	public int getLevel() {
		return level;
	}

	public boolean isLeaf() {
		return !withChildren;
	}

	public boolean isExpanded() {
		return expanded;
	}
}
