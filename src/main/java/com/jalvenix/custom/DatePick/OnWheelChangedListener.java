package com.jalvenix.custom.DatePick;

/**
 * Told each time a wheel's current item changes, by a drag or by setCurrentItem.
 */
public interface OnWheelChangedListener {
	public void onChanged(WheelView wheel, int oldValue, int newValue);
}
