package com.jalvenix.custom.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Shows the visible values of a state manager as list rows, each indented by its level, with the
 * indicator drawable in front. A tap on a clickable row with children expands or collapses it,
 * unless the list is not collapsible.
 */
public abstract class TreeViewAdapter<T> extends BaseAdapter {

	private final Activity activity;
	private final TreeStateManager<T> stateManager;
	private boolean collapsible = true;
	private final int indentWidth;

	public TreeViewAdapter(Activity activity, TreeStateManager<T> stateManager, int numberOfLevels) {
		this.activity = activity;
		this.stateManager = stateManager;
		this.indentWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
		stateManager.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	public Activity getActivity() {
		return activity;
	}

	public TreeStateManager<T> getStateManager() {
		return stateManager;
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}

	/**
	 * Redraws the rows after the values or their state changed.
	 */
	public void notifyDataChanged() {
		notifyDataSetChanged();
	}

	/** A new row view for node. */
	public abstract View createView(TreeNode<T> node);

	/** Binds node to a row view made by createView, and returns the view to show. */
	public abstract View getView(View convertView, TreeNode<T> node);

	/** The row height in pixels. */
	public abstract int getItemHeight(TreeNode<T> node);

	/** Whether tapping the row does anything. */
	public abstract boolean isClickable(TreeNode<T> node);

	/** The drawable in front of the row, or null for none. */
	public abstract Drawable getIndicator(TreeNode<T> node);

	/**
	 * A tap on the row of item: expands a collapsed row with children, or collapses an expanded
	 * one when the list is collapsible.
	 */
	public void onItemClick(View view, Object item) {
		@SuppressWarnings("unchecked")
		T value = (T) item;
		TreeNode<T> node = stateManager.getNodeInfo(value);
		if (node == null || node.isLeaf())
			return;
		if (!node.isExpanded())
			stateManager.expandDirectChildren(value);
		else if (collapsible)
			stateManager.collapseChildren(value);
	}

	@Override
	public int getCount() {
		return stateManager.getVisibleCount();
	}

	@Override
	public Object getItem(int position) {
		return stateManager.getVisibleList().get(position);
	}

	@Override
	public boolean isEnabled(int position) {
		return isClickable(nodeAt(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	private TreeNode<T> nodeAt(int position) {
		@SuppressWarnings("unchecked")
		T value = (T) getItem(position);
		return stateManager.getNodeInfo(value);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNode<T> node = nodeAt(position);
		LinearLayout row = (LinearLayout) convertView;
		View content;
		if (row == null) {
			row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			ImageView indicator = new ImageView(activity);
			row.addView(indicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			content = createView(node);
			row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		} else {
			View old = row.getChildAt(1);
			content = getView(old, node);
			if (content != old) {
				row.removeViewAt(1);
				row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
		}
		ImageView indicator = (ImageView) row.getChildAt(0);
		Drawable drawable = getIndicator(node);
		indicator.setImageDrawable(drawable);
		indicator.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
		row.setPadding(indentWidth * node.getLevel(), 0, 0, 0);
		row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getItemHeight(node)));
		return row;
	}
}
