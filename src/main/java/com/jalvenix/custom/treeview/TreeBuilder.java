package com.jalvenix.custom.treeview;

/**
 * Fills a state manager, one parent-child link at a time.
 */
public class TreeBuilder<T> {
	private final TreeStateManager<T> manager;

	public TreeBuilder(TreeStateManager<T> manager) {
		this.manager = manager;
	}

	public void clear() {
		manager.clear();
	}

	/**
	 * Adds child under parent, or at the top level for a null parent. An expanded node shows its
	 * children.
	 */
	public void addNode(T parent, T child, boolean expanded) {
		manager.addNode(parent, child, expanded);
	}
}
