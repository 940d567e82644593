/*
 * Queries calendar instances for the window from now until a given number of hours ahead, sorted
 * by begin time. Both methods build the same range URI by appending the begin and end milliseconds
 * to Instance.CONTENT_URI_WHEN, and each builds one Instance per cursor row. The second method
 * also restricts rows with SELECTED_SELECTION.
 */
package com.jalvenix.base.calendarDatabase;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class CalendarInstanceDao {
	/**
	 * The selection keeps only rows whose selected column equals 1.
	 */
	private static final String SELECTED_SELECTION = "selected=1";
	
	public static final String SORT_BY_BEGIN_ASC = "begin ASC";

	public static ArrayList<Instance> getInstancesWithinHours(Context context, int hours){
		ArrayList<Instance> list = new ArrayList<Instance>();
		
		// begin is the current time, and end comes from a second Calendar moved forward by hours.
		// For example, hours = 24 at 10:00 gives a window that ends at 10:00 the next day; a
		// negative value puts end before begin.
		long begin = java.util.Calendar.getInstance().getTimeInMillis();
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.add(java.util.Calendar.HOUR, hours);
		long end = calendar.getTimeInMillis();
		
		// The range is encoded as two path segments, begin followed by end, and swapping them
		// changes the window.
		Uri.Builder builder = Instance.CONTENT_URI_WHEN.buildUpon();
		ContentUris.appendId(builder, begin);
		ContentUris.appendId(builder, end);
		Uri uri2 = builder.build();
		
		ContentResolver contentResolver2 = context.getContentResolver();
		// A null projection returns all columns, which Instance(Cursor) reads from.
		Cursor cursor2 = contentResolver2.query(uri2, null, null, null, SORT_BY_BEGIN_ASC);
		
		while(cursor2.moveToNext()){
			list.add(new Instance(cursor2));
		}
		
		cursor2.close();
		
		return list;
	}
	
	/**
	 * Uses the same window and sort order as getInstancesWithinHours but returns only the rows
	 * that the selected filter keeps.
	 */
	public static ArrayList<Instance> getSelectedInstancesWithinHours(Context context, int hours){
		ArrayList<Instance> list = new ArrayList<Instance>();
		
		long begin = java.util.Calendar.getInstance().getTimeInMillis();
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.add(java.util.Calendar.HOUR, hours);
		long end = calendar.getTimeInMillis();
		
		ContentResolver contentResolver2 = context.getContentResolver();
		Uri.Builder builder = Instance.CONTENT_URI_WHEN.buildUpon();
		ContentUris.appendId(builder, begin);
		ContentUris.appendId(builder, end);
		Uri uri2 = builder.build();
		Cursor cursor2 = contentResolver2.query(uri2, null, SELECTED_SELECTION, null, SORT_BY_BEGIN_ASC);
		
		while(cursor2.moveToNext()){
			list.add(new Instance(cursor2));
		}
		
		cursor2.close();
		
		return list;
	}
}
