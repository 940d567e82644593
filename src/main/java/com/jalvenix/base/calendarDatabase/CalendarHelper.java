/*
 * Static helpers over the system calendar provider that create a local calendar, delete one by id
 * and list local calendars for an account, each through the context's ContentResolver.
 */
package com.jalvenix.base.calendarDatabase;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class CalendarHelper {
	
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	
	/**
	 * Columns read by the Calendar cursor constructor.
	 */
	private static final String[] PROJECTION = {
		"_id",
		"name",
		"account_name",
		"account_type",
		"calendar_displayName"
	};
	
	/**
	 * Inserts through a URI flagged as coming from a sync adapter and carrying the account name
	 * and LOCAL type, as the calendar provider expects for inserting calendars; returns the new id
	 * parsed from the last segment of the URI the insert returns.
	 */
	public static long createLocalCalendar(Context context) {
		ContentValues values = new ContentValues();
		values.put("account_name", "示例日历");
		values.put("account_type", "LOCAL");
		values.put("name", "示例日历");
		values.put("calendar_displayName", "示例日历");
		values.put("calendar_access_level", 700);
		values.put("visible", 1);
		values.put("sync_events", 1);
		values.put("ownerAccount", "示例日历");
		values.put("canOrganizerRespond", "0");

		Uri newUri = Calendar.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "示例日历")
				.appendQueryParameter("account_type", "LOCAL")
				.build();

		return Long.parseLong(context.getContentResolver()
				.insert(newUri, values).getLastPathSegment());
	}
	
	/**
	 * Adds the id as a query parameter, not as a path segment.
	 */
	public static Uri appendIdToUri(Uri uri, String id) {
		return uri.buildUpon().appendQueryParameter("_id", id).build();
	}
	
	public static void deleteCalendar(Context context, long id) {
		String[] whereArgs = { "" + id };
		String where = "(_id = ?)";
		
		context.getContentResolver().delete(Calendar.CONTENT_URI, where, whereArgs);
	}
	
	/**
	 * Only calendars with the given account name and type LOCAL match. Any exception, including
	 * one from a null cursor, is printed and the calendars read so far are returned; with no
	 * matches the array is empty.
	 */
	public static Calendar[] queryCalendars(Context context, String accountName) {
		ArrayList<Calendar> list = new ArrayList<Calendar>();
		
		try {
			ContentResolver cr = context.getContentResolver();
			String where = "((account_name = ?) AND (account_type = ?))";
			String[] args = new String[] {accountName, "LOCAL"};
			Cursor c = cr.query(Calendar.CONTENT_URI, PROJECTION, where, args, null);
			while (c.moveToNext()) {
				list.add(new Calendar(c));
			}
			c.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list.toArray(new Calendar[list.size()]);
	}
}
