package com.jalvenix.custom.calendar;

import android.view.View;

import hirondelle.date4j.DateTime;

/**
 * Told about dates picked in the calendar views; override what is needed.
 */
public abstract class CalendarListener {

	/** A date cell was tapped. */
	public void onDateClick(DateTime dateTime, View view) {
	}

	/** A date became the selected one. */
	public void onDateSelected(DateTime date) {
	}
}
