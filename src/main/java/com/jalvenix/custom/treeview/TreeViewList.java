package com.jalvenix.custom.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that shows a TreeViewAdapter and hands each row tap to the adapter's onItemClick.
 */
public class TreeViewList extends ListView {

	private boolean collapsible = true;
	private TreeViewAdapter<?> treeAdapter;

	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int index = position - getHeaderViewsCount();
				if (treeAdapter != null && index >= 0 && index < treeAdapter.getCount())
					treeAdapter.onItemClick(view, treeAdapter.getItem(index));
			}
		});
	}

	/**
	 * With false, a tap never collapses an expanded row.
	 */
	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
		if (treeAdapter != null)
			treeAdapter.setCollapsible(collapsible);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		treeAdapter = adapter instanceof TreeViewAdapter ? (TreeViewAdapter<?>) adapter : null;
		if (treeAdapter != null)
			treeAdapter.setCollapsible(collapsible);
		super.setAdapter(adapter);
	}
}
