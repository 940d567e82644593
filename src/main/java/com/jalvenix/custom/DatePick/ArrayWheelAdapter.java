package com.jalvenix.custom.DatePick;

/**
 * Shows the given items in order.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	private T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= items.length)
			return null;
		return items[index].toString();
	}

	/**
	 * The length of the longest label.
	 */
	@Override
	public int getMaxIndex() {
		int max = 0;
		for (T item : items)
			max = Math.max(max, item.toString().length());
		return max;
	}
}
