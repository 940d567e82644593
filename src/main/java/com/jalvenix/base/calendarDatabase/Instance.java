/*
 * Holds one row of the calendar provider's instances table, a single occurrence of an event with
 * its begin and end times and its start and end day and minute, and carries it through parcels. It
 * is built from values, a parcel or a cursor, and equals and hashCode use the same eight fields,
 * so equal instances hash alike.
 */
package com.jalvenix.base.calendarDatabase;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Instance implements Parcelable {
	public long id;
	public long begin;
	public long end;
	public int endDay;
	public int endMinute;
	public long eventId;
	public int startDay;
	public int startMinute;
	
	public static final String AUTHORITY = "com.android.calendar";
	/**
	 * Base URIs for reading instances by time and by day.
	 */
	public static final Uri CONTENT_URI_WHEN = Uri.parse("content://"+AUTHORITY+"/instances/when");
	public static final Uri CONTENT_URI_WHEN_BY_DAY = Uri.parse("content://"+AUTHORITY+"/instances/whenbyday");
	
	public Instance(long id, long begin, long end, int endDay, int endMinute, long eventId, int startDay, int startMinute) {
		this.id = id;
		this.begin = begin;
		this.end = end;
		this.endDay = endDay;
		this.endMinute = endMinute;
		this.eventId = eventId;
		this.startDay = startDay;
		this.startMinute = startMinute;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equal only when all eight numeric fields match.
		if (this == o) return true;
		if (!(o instanceof Instance)) return false;
		
		Instance i = (Instance) o;
		return id == i.id &&
			begin == i.begin &&
			end == i.end &&
			endDay == i.endDay &&
			endMinute == i.endMinute &&
			eventId == i.eventId &&
			startDay == i.startDay &&
			startMinute == i.startMinute;
	}
	
	@Override
	public int hashCode() {
		// Same mixing as Event: each long folds its halves, e.g. an eventId of 1 gives 1, ints are
		// added as they are, and every step multiplies the running value by 31.
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + (int) (begin ^ (begin >>> 32));
		result = 31 * result + (int) (end ^ (end >>> 32));
		result = 31 * result + endDay;
		result = 31 * result + endMinute;
		result = 31 * result + (int) (eventId ^ (eventId >>> 32));
		result = 31 * result + startDay;
		result = 31 * result + startMinute;
		return result;
	}
	
	@Override
	public String toString() {
		// Prints every field except id.
		return "-- Instance --\n" +
		"begin: " + begin + "\n" +
		"end: " + end + "\n" +
		"endDay: " + endDay + "\n" +
		"endMinute: " + endMinute + "\n" +
		"eventId: " + eventId + "\n" +
		"startDay: " + startDay + "\n" +
		"startMinute: " + startMinute + "\n";
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	private static final class InstanceCreator implements Parcelable.Creator<Instance> {

		@Override
		public Instance createFromParcel(Parcel source) {
			return new Instance(source);
		}

		@Override
		public Instance[] newArray(int size) {
			return new Instance[size];
		}
		
	}
	
	public static final Parcelable.Creator<Instance> CREATOR = new InstanceCreator();

	/**
	 * Order must match the Parcel constructor, which reads longs and ints in this same sequence.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(begin);
		dest.writeLong(end);
		dest.writeInt(endDay);
		dest.writeInt(endMinute);
		dest.writeLong(eventId);
		dest.writeInt(startDay);
		dest.writeInt(startMinute);
	}
	
	public Instance(Parcel in) {
		id = in.readLong();
		begin = in.readLong();
		end = in.readLong();
		endDay = in.readInt();
		endMinute = in.readInt();
		eventId = in.readLong();
		startDay = in.readInt();
		startMinute = in.readInt();
	}
	
	/**
	 * Reads by column name; missing columns leave their fields at 0, and the event_id column fills
	 * eventId.
	 */
	public Instance(Cursor c){
		int index = -1;

		index = c.getColumnIndex("_id");
		if (index >= 0) id = c.getLong(index);

		index = c.getColumnIndex("begin");
		if (index >= 0) begin = c.getLong(index);

		index = c.getColumnIndex("end");
		if (index >= 0) end = c.getLong(index);

		index = c.getColumnIndex("endDay");
		if (index >= 0) endDay = c.getInt(index);

		index = c.getColumnIndex("endMinute");
		if (index >= 0) endMinute = c.getInt(index);
		
		index = c.getColumnIndex("event_id");
		if (index >= 0) eventId = c.getLong(index);
		
		index = c.getColumnIndex("startDay");
		if (index >= 0) startDay = c.getInt(index);
		
		index = c.getColumnIndex("startMinute");
		if (index >= 0) startMinute = c.getInt(index);
	}
}
