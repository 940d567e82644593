/*
 * Holds one row of the calendar provider's events table and carries it through parcels, building
 * it from values, a parcel or a cursor. equals and hashCode use the same eight fields, so equal
 * events hash alike and behave as map keys or set members. The URI constants name the events,
 * reminders and deleted events tables.
 */
package com.jalvenix.base.calendarDatabase;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Event implements Parcelable {
	public long id;
	public int calendarId;
	public String timeZone;
	public long startTime;
	public long endTime;
	public String duration;
	public String title;
	public String description;
	
	public static final String AUTHORITY = "com.android.calendar";
	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/events");
	public static final Uri REMINDERS_URI = Uri.parse("content://"+AUTHORITY+"/reminders");
	public static final Uri DELETED_EVENTS_URI = Uri.parse("content://"+AUTHORITY+"/deleted_events");
	/**
	 * Not part of equals, hashCode, toString or the parcel, so it does not survive parceling.
	 */
	public String reserved;
	
	/**
	 * Leaves every field at 0 or null for the caller to fill.
	 */
	public Event() {
		
	}
	
	public Event(long id, int calendarId, String timeZone, long startTime, long endTime, String duration, String title, String description) {
		this.id = id;
		this.calendarId = calendarId;
		this.timeZone = timeZone;
		this.startTime = startTime;
		this.endTime = endTime;
		this.duration = duration;
		this.title = title;
		this.description = description;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Event)) return false;
		
		Event e = (Event) o;
		return id == e.id &&
			calendarId == e.calendarId &&
			eq(timeZone, e.timeZone) &&
			startTime == e.startTime &&
			endTime == e.endTime &&
			eq(duration, e.duration) &&
			eq(title, e.title) &&
			eq(description, e.description);
	}
	
	/**
	 * Null-safe string compare: two nulls are equal, null and non-null are not.
	 */
	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
	
	@Override
	public int hashCode() {
		// Each long folds its high and low halves together, e.g. an id of 1 gives 1; each later
		// field is mixed in as 31 times the running value plus its hash, and null strings add 0.
		int h = (int) (id ^ (id >>> 32));
		h = 31 * h + calendarId;
		h = 31 * h + (timeZone == null ? 0 : timeZone.hashCode());
		h = 31 * h + (int) (startTime ^ (startTime >>> 32));
		h = 31 * h + (int) (endTime ^ (endTime >>> 32));
		h = 31 * h + (duration == null ? 0 : duration.hashCode());
		h = 31 * h + (title == null ? 0 : title.hashCode());
		h = 31 * h + (description == null ? 0 : description.hashCode());
		return h;
	}
	
	@Override
	public String toString() {
		// Labels the time fields with the provider's column names.
		return "-- Event --\n" +
		"title: " + title + "\n" +
		"description: " + description + "\n" +
		"id: " + id + "\n" +
		"calendar_id: " + calendarId + "\n" +
		"event_timezone: " + timeZone + "\n" +
		"dt_start: " + startTime + "\n" +
		"dt_end: " + endTime + "\n" +
		"duration: " + duration + "\n";
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	private static final class EventCreator implements Parcelable.Creator<Event> {

		@Override
		public Event createFromParcel(Parcel source) {
			return new Event(source);
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
		
	}
	
	public static final Parcelable.Creator<Event> CREATOR = new EventCreator();

	/**
	 * Order must match the Parcel constructor field by field, or every later value lands in the
	 * wrong field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(calendarId);
		dest.writeString(timeZone);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeString(duration);
		dest.writeString(title);
		dest.writeString(description);
	}
	
	public Event(Parcel in) {
		id = in.readLong();
		calendarId = in.readInt();
		timeZone = in.readString();
		startTime = in.readLong();
		endTime = in.readLong();
		duration = in.readString();
		title = in.readString();
		description = in.readString();
	}
	
	/**
	 * Reads by column name; columns absent from the cursor leave their fields at 0 or null, and
	 * calendar_id is read as an int.
	 */
	public Event(Cursor c) {
		int index = -1;

		index = c.getColumnIndex("_id");
		if (index >= 0) id = c.getLong(index);
		
		index = c.getColumnIndex("calendar_id");
		if (index >= 0) calendarId = c.getInt(index);

		index = c.getColumnIndex("eventTimezone");
		if (index >= 0) timeZone = c.getString(index);

		index = c.getColumnIndex("dtstart");
		if (index >= 0) startTime = c.getLong(index);

		index = c.getColumnIndex("dtend");
		if (index >= 0) endTime = c.getLong(index);

		index = c.getColumnIndex("duration");
		if (index >= 0) duration = c.getString(index);
		
		index = c.getColumnIndex("title");
		if (index >= 0) title = c.getString(index);
		
		index = c.getColumnIndex("description");
		if (index >= 0) description = c.getString(index);
	}
}
