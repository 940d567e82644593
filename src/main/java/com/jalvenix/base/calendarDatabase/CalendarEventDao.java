/*
 * Reads, inserts, updates and deletes calendar event rows through the Android ContentResolver,
 * using Event.CONTENT_URI for events and Event.REMINDERS_URI for reminders. addEvent and
 * updateEvent both build their column values with fillEventValues, so its timezone and
 * default-time rules apply to both. addEvent then reads the new row id from the returned URI and,
 * when reserved is non-empty, inserts one alert reminder for that id. getEvent and
 * getEventsByCalendar read rows through EVENT_PROJECTION, build an Event from each cursor row, and
 * close the cursor before returning.
 */
package com.jalvenix.base.calendarDatabase;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.jalvenix.base.GroupsHelper;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

public class CalendarEventDao {

	/**
	 * The Event(Cursor) constructor reads rows that were queried with this projection, so
	 * reordering or inserting columns moves every position after the change.
	 */
	private static final String[] EVENT_PROJECTION = new String[] {
		"_id",                                      // 0
		"calendar_id",                              // 1
		"eventTimezone",                            // 2
		"dtstart",                                  // 3
		"dtend",                                    // 4
		"duration",                                 // 5
		"title",									// 6
		"description"								// 7
	};
	
	public static long addEvent(Context context, Event event, long calendarId){
		ContentValues cv = new ContentValues();
		fillEventValues(context, cv, event, calendarId);
		
		Uri uri = context.getContentResolver().insert(Event.CONTENT_URI, cv);
		
		// The provider returns a URI whose last path segment is the new row id, and the reminder
		// below needs that id to link back to the event.
		long eventID = Long.parseLong(uri.getLastPathSegment());
		
		// 插入提醒数据
		if(event.reserved != null && !event.reserved.equals("")){
			ContentValues contentValues2 = new ContentValues();
			contentValues2.put("event_id", eventID);
			contentValues2.put("method", 1);          // alert
			// reserved is parsed as the reminder lead time in minutes, with 0 passed as the
			// fallback value.
			contentValues2.put("minutes", GroupsHelper.parseIntOr(event.reserved, 0));
			context.getContentResolver().insert(Event.REMINDERS_URI, contentValues2);
		}
		
		return eventID;
	}
	
	public static void deleteEvent(Context context, String id){
		String[] args = {id + ""};
		
		// Rows are matched by _id through a bound argument, and an id that matches no row deletes
		// nothing.
		context.getContentResolver().delete(Event.CONTENT_URI, "(_id = ?)", args);
	}
	
	/**
	 * Appending the id to the content URI addresses a single row, so no selection is passed, and
	 * the method returns null when the cursor has no row.
	 */
	public static Event getEvent(Context context, long id){
		Uri.Builder builder = Event.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, id);
		Uri uri = builder.build();
		
		Cursor cursor = context.getContentResolver().query(uri, EVENT_PROJECTION, null, null, null);
		
		Event event = null;
		
		if(cursor.moveToNext()){
			event = new Event(cursor);
		}
		
		cursor.close();
		
		return event;
		
	}
	
	/**
	 * Returns the events of one calendar in provider order, and returns an empty list, never null,
	 * when no row matches.
	 */
	public static ArrayList<Event> getEventsByCalendar(Context context, long calendarId){
		ArrayList<Event> list = new ArrayList<Event>();
		
		Cursor cursor = context.getContentResolver().query(Event.CONTENT_URI, EVENT_PROJECTION, "(calendar_id = ?)", new String[]{calendarId + ""}, null);
		
		while(cursor.moveToNext()){
			list.add(new Event(cursor));
		}
		
		cursor.close();
		
		return list;
	}
	
	/**
	 * A zero startTime or endTime counts as unset and is filled in from the other time. For
	 * example, start 0 and end 10:00 give a start of 09:00, and a set start of 09:00 with end 0
	 * gives an end of 10:00. The start check runs first, so when both are 0 the start becomes one
	 * hour before the epoch and the end is then derived back to the epoch.
	 */
	private static void fillEventValues(Context context, ContentValues cv, Event event, long calendarId){
		cv.put("title", event.title);
		cv.put("allDay", 0);
		DateTime dateTimeStart = DateTime.forInstant(event.startTime, TimeZone.getDefault());
		DateTime dateTimeEnd = DateTime.forInstant(event.endTime, TimeZone.getDefault());
		
		if(event.startTime == 0)
			dateTimeStart = dateTimeEnd.minus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
		if(event.endTime == 0)
			dateTimeEnd = dateTimeStart.plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
		
		// The stored timezone id is the same default zone used to convert dtstart and dtend, so
		// the saved milliseconds and the saved zone agree.
		cv.put("eventTimezone", TimeZone.getDefault().getID());
		// hasAlarm and eventStatus are written as the constant 1 for every event.
		cv.put("hasAlarm", 1);
		cv.put("eventStatus", 1);

		cv.put("dtstart", dateTimeStart.getMilliseconds(TimeZone.getDefault()));
		cv.put("dtend", dateTimeEnd.getMilliseconds(TimeZone.getDefault()));
		cv.put("description", event.description);
		cv.put("calendar_id", calendarId);
	}
	
	/**
	 * Matches the row by event.id and reuses event.calendarId, so every column is rewritten with
	 * freshly derived times; no reminder row is added or changed here.
	 */
	public static void updateEvent(Context context, Event event){
		
		ContentValues cv = new ContentValues();
		fillEventValues(context, cv, event, event.calendarId);
		
		String[] args = {event.id + ""};
		context.getContentResolver().update(Event.CONTENT_URI, cv, "(_id = ?)", args);
	}
}
