/*
 * Reads the chosen day from the picker when the date dialog is confirmed and stores it on the item
 * in two forms. It then posts a DateUpdateTask to the activity's handler, which sends the updated
 * item to the page as JSON.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;

import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.DatePick.DateTimePicker;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

class DateConfirmListener implements DialogInterface.OnClickListener {
	final WebAppActivity activity;
	final DateTimePicker picker;
	final ShenpiCustomItemContent item;

	DateConfirmListener(final WebAppActivity activity,
			final DateTimePicker picker, final ShenpiCustomItemContent item) {
		this.activity = activity;
		this.picker = picker;
		this.item = item;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final int mon = picker.getMonth();
		final int day = picker.getDay();
		final int year = picker.getYear();
		// The picker's month counts from 1 but GregorianCalendar's counts from 0, so picker month
		// 3 becomes calendar month 2. The time is fixed at midnight.
		final GregorianCalendar calendar = new GregorianCalendar(year, mon - 1,
				day, 0, 0);
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		final SimpleDateFormat longFormatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm");
		final String resultString = formatter.format(calendar.getTime());
		// value gets "yyyy-MM-dd HH:mm" with the time always "00:00", while value_name gets only
		// the "yyyy-MM-dd" part.
		item.getValue().setValue(longFormatter.format(calendar.getTime()));
		item.getValue().setValue_name(resultString);
		activity.handler.post(new DateUpdateTask(this));
	}
}
