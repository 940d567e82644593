/*
 * ListView that can overlay an EmptyListHintView when its adapter reports no items. setAdapter
 * unregisters from the previous adapter and registers a DataSetObserver on the new one. On each
 * data change, that observer unwraps a header/footer wrapper and shows or hides the hint by item
 * count. The hint is added to a RelativeLayout parent and fills it, and nothing happens until
 * emptyHintEnabled is set.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class BaseListView extends ListView {

	private EmptyListHintView emptyHintView;
	/**
	 * Off by default; while false, both showing and hiding the hint do nothing.
	 */
	private boolean emptyHintEnabled = false;
	private ListAdapter observedAdapter;
	private DataSetObserver emptyHintObserver;

	public BaseListView(final Context context) {
		super(context);
		createEmptyHintView(context);
	}

	private void createEmptyHintView(final Context context) {
		emptyHintView = new EmptyListHintView(context);
	}

	public BaseListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		createEmptyHintView(context);
	}

	public BaseListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createEmptyHintView(context);
	}

	private void showEmptyHint() {
		if (!emptyHintEnabled) {
			return;
		}

		// Removing first keeps repeated empty notifications from adding the same view twice, which
		// addView rejects for a view that already has a parent.
		hideEmptyHint();

		ViewParent parent = getParent();
		if (parent != null && parent instanceof RelativeLayout) {
			RelativeLayout parentView = (RelativeLayout) parent;
			parentView.addView(emptyHintView, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		} else if (parent != null && parent instanceof RelativeLayout) {
			LinearLayout parentView = (LinearLayout) parent;
			parentView.addView(emptyHintView, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}
	}

	protected void hideEmptyHint() {
		if (!emptyHintEnabled) {
			return;
		}

		ViewParent parent = getParent();
		if (parent != null && parent instanceof RelativeLayout) {
			RelativeLayout parentView = (RelativeLayout) parent;
			parentView.removeView(emptyHintView);
		}
	}

	public void setEmptyHintEnabled(boolean emptyHintEnabled) {
		this.emptyHintEnabled = emptyHintEnabled;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Unregistering stops the old adapter's changes from toggling the hint for this list.
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(emptyHintObserver);
			observedAdapter = null;
		}
		if (adapter != null) {
			emptyHintObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					// When headers or footers are present, the list's adapter is a
					// HeaderViewListAdapter whose count includes them, so the inner adapter is
					// counted instead.
					ListAdapter adapter = getAdapter();
					if (adapter instanceof HeaderViewListAdapter) {
						adapter = ((HeaderViewListAdapter) adapter)
								.getWrappedAdapter();
					}
					// The hint is evaluated only when the adapter notifies a change, not when it
					// is first set.
					if (adapter == null || adapter.getCount() == 0) {
						showEmptyHint();
					} else {
						hideEmptyHint();
					}
				}
			};
			adapter.registerDataSetObserver(emptyHintObserver);
			observedAdapter = adapter;
		}
	}
}
