package com.jalvenix.custom.DatePick;

/**
 * The whole numbers from minValue to maxValue; index 0 is minValue.
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemCount())
			return null;
		return Integer.toString(minValue + index);
	}

	/**
	 * The length of the longest label.
	 */
	@Override
	public int getMaxIndex() {
		return Math.max(Integer.toString(minValue).length(), Integer.toString(maxValue).length());
	}
}
