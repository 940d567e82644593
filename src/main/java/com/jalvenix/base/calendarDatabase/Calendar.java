/*
 * Holds one row of the system calendar provider's calendars table and carries it between
 * components as a Parcelable, building it from values, a parcel or a cursor.
 */
package com.jalvenix.base.calendarDatabase;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Calendar implements Parcelable {
	public long id;
	public String name;
	public String accountName;
	public String accountType;
	public String displayName;
	
	/**
	 * URI of the calendars table that CalendarHelper inserts into, queries and deletes from.
	 */
	public static final String AUTHORITY = "com.android.calendar";
	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/calendars");
	
	public Calendar(long id, String name, String accountName, String accountType, String displayName) {
		this.id = id;
		this.name = name;
		this.accountName = accountName;
		this.accountType = accountType;
		this.displayName = displayName;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equal when id and all four strings match; TextUtils.equals treats two nulls as equal.
		if (this == o) return true;
		if (!(o instanceof Calendar)) return false;
		
		Calendar c = (Calendar) o;
		return id == c.id &&
			id == c.id &&
			TextUtils.equals(name, c.name) &&
			TextUtils.equals(accountName, c.accountName) &&
			TextUtils.equals(accountType, c.accountType) &&
			TextUtils.equals(displayName, c.displayName);
	}
	
	@Override
	public String toString() {
		return "-- Calendar --\n" +
		"id: " + id + "\n" +
		"name: " + name + "\n" +
		"accountName: " + accountName + "\n" +
		"accountType: " + accountType + "\n" +
		"displayName: " + displayName + "\n";
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	private static final class CalendarCreator implements Parcelable.Creator<Calendar> {

		@Override
		public Calendar createFromParcel(Parcel source) {
			return new Calendar(source);
		}

		@Override
		public Calendar[] newArray(int size) {
			return new Calendar[size];
		}
		
	}
	
	/**
	 * Creator the platform uses to rebuild a Calendar from a parcel through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Calendar> CREATOR = new CalendarCreator();

	/**
	 * Field order here must match the Parcel constructor exactly; reordering either side shifts
	 * every later field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(accountName);
		dest.writeString(accountType);
		dest.writeString(displayName);
	}
	
	public Calendar(Parcel in) {
		id = in.readLong();
		name = in.readString();
		accountName = in.readString();
		accountType = in.readString();
		displayName = in.readString();
	}

	/**
	 * Reads by column name, so a column missing from the cursor leaves its field at 0 or null; the
	 * names match CalendarHelper's PROJECTION.
	 */
	public Calendar(Cursor c){
		int index = -1;

		index = c.getColumnIndex("_id");
		if (index >= 0) id = c.getLong(index);

		index = c.getColumnIndex("name");
		if (index >= 0) name = c.getString(index);

		index = c.getColumnIndex("account_name");
		if (index >= 0) accountName = c.getString(index);

		index = c.getColumnIndex("account_type");
		if (index >= 0) accountType = c.getString(index);

		index = c.getColumnIndex("calendar_displayName");
		if (index >= 0) displayName = c.getString(index);
	}
}
