/*
 * Reads the chosen day, hour and minute from the picker when the date-time dialog is confirmed and
 * writes one formatted string to the item. It then posts a DateTimeUpdateTask to the activity's
 * handler so the item reaches the page as JSON.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;

import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.DatePick.DateTimePicker;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

class DateTimeConfirmListener implements DialogInterface.OnClickListener {
	final WebAppActivity activity;
	final DateTimePicker picker;
	final ShenpiCustomItemContent item;

	DateTimeConfirmListener(final WebAppActivity activity,
			final DateTimePicker picker, final ShenpiCustomItemContent item) {
		this.activity = activity;
		this.picker = picker;
		this.item = item;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		final int mon = picker.getMonth();
		final int day = picker.getDay();
		final int hour = picker.getHour();
		final int min = picker.getMinute();
		final int year = picker.getYear();
		// Month is shifted from 1-based to the calendar's 0-based form; hour 14 and minute 5 pass
		// through unchanged and format as "14:05".
		final GregorianCalendar calendar = new GregorianCalendar(year, mon - 1,
				day, hour, min);
		final SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm");
		final String resultString = formatter.format(calendar.getTime());
		// Unlike the date-only listener, value and value_name both receive the identical
		// "yyyy-MM-dd HH:mm" string.
		item.getValue().setValue(resultString);
		item.getValue().setValue_name(resultString);
		activity.handler.post(new DateTimeUpdateTask(this));
	}
}
