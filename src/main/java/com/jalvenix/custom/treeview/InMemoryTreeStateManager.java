package com.jalvenix.custom.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the tree in maps. A value may stand in the tree only once; adding it again moves it.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

	private final Map<T, T> parents = new HashMap<T, T>();
	private final Map<T, List<T>> children = new HashMap<T, List<T>>();
	private final Map<T, Boolean> expanded = new HashMap<T, Boolean>();
	private final List<T> topLevel = new ArrayList<T>();
	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	@Override
	public synchronized void addNode(T parent, T child, boolean isExpanded) {
		if (parents.containsKey(child) || topLevel.contains(child))
			childrenOf(parents.get(child)).remove(child);
		parents.put(child, parent);
		if (parent != null && !children.containsKey(parent))
			children.put(parent, new ArrayList<T>());
		childrenOf(parent).add(child);
		expanded.put(child, isExpanded);
		notifyObservers();
	}

	private List<T> childrenOf(T parent) {
		if (parent == null)
			return topLevel;
		List<T> list = children.get(parent);
		return list == null ? new ArrayList<T>() : list;
	}

	@Override
	public synchronized void clear() {
		parents.clear();
		children.clear();
		expanded.clear();
		topLevel.clear();
		notifyObservers();
	}

	@Override
	public synchronized List<T> getChildren(T parent) {
		return new ArrayList<T>(childrenOf(parent));
	}

	@Override
	public synchronized List<T> getParentList(T value) {
		List<T> list = new ArrayList<T>();
		T parent = parents.get(value);
		while (parent != null) {
			list.add(parent);
			parent = parents.get(parent);
		}
		return list;
	}

	@Override
	public synchronized TreeNode<T> getNodeInfo(T value) {
		if (!parents.containsKey(value))
			return null;
		return new TreeNode<T>(value, getParentList(value).size(), !childrenOf(value).isEmpty(),
				Boolean.TRUE.equals(expanded.get(value)));
	}

	@Override
	public synchronized List<T> getVisibleList() {
		List<T> list = new ArrayList<T>();
		addVisible(list, null);
		return list;
	}

	private void addVisible(List<T> list, T parent) {
		for (T child : childrenOf(parent)) {
			list.add(child);
			if (Boolean.TRUE.equals(expanded.get(child)))
				addVisible(list, child);
		}
	}

	@Override
	public int getVisibleCount() {
		return getVisibleList().size();
	}

	@Override
	public synchronized void expandDirectChildren(T value) {
		expanded.put(value, true);
		notifyObservers();
	}

	@Override
	public synchronized void expandEverythingBelow(T value) {
		expandAll(value);
		notifyObservers();
	}

	private void expandAll(T value) {
		expanded.put(value, true);
		for (T child : childrenOf(value))
			expandAll(child);
	}

	@Override
	public synchronized void collapseChildren(T value) {
		expanded.put(value, false);
		notifyObservers();
	}

	@Override
	public synchronized void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	private void notifyObservers() {
		for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers))
			observer.onChanged();
	}
}
