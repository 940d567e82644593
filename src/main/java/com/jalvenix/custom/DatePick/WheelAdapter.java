/*
 * Contract for a wheel's item count, maximum index and text at each position.
 */
package com.jalvenix.custom.DatePick;

public abstract interface WheelAdapter {
  public abstract int getItemCount();

  public abstract String getItem(int index);

  public abstract int getMaxIndex();
}
