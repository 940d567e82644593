package com.jalvenix.custom.tableFixHeaders;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the cells of a TableFixHeaders. Row -1 is the fixed header row and column -1 the fixed
 * left column; the body runs from 0 to getRowCount() - 1 and getColumnCount() - 1.
 */
public abstract class TableAdapter {

	private final DataSetObservable observable = new DataSetObservable();

	public abstract int getRowCount();

	public abstract int getColumnCount();

	/**
	 * The view of one cell; convertView is an old view of the same type to reuse, or null.
	 */
	public abstract View getView(int row, int column, View convertView, ViewGroup parent);

	/** Width in pixels of a column, -1 included. */
	public abstract int getWidth(int column);

	/** Height in pixels of a row, -1 included. */
	public abstract int getHeight(int row);

	/** The type of a cell, from 0 to getViewTypeCount() - 1. */
	public abstract int getItemViewType(int row, int column);

	public abstract int getViewTypeCount();

	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	/**
	 * Makes the table read the sizes and cells again.
	 */
	public void notifyDataSetChanged() {
		observable.notifyChanged();
	}
}
