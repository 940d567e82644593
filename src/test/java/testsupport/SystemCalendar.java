package testsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's calendar provider (authority com.android.calendar), which the host lacks: its
 * calendars, events and reminders tables in an in-memory database, each row with an _id; a path
 * ending in a number names that row. Register it with SystemCalendar.install().
 */
public class SystemCalendar extends ContentProvider
{
	private SQLiteDatabase db;

	public static SystemCalendar install()
	{
		return Robolectric.setupContentProvider(SystemCalendar.class, "com.android.calendar");
	}

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name, account_type, name, calendar_displayName,"
				+ " calendar_access_level, visible, sync_events, ownerAccount, canOrganizerRespond)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id, title, description, eventLocation, dtstart, dtend,"
				+ " duration, allDay, eventTimezone, hasAlarm, eventStatus, rrule)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id, method, minutes)");
		return true;
	}

	private static String table(Uri uri)
	{
		return uri.getPathSegments().get(0);
	}

	private static String where(Uri uri, String selection)
	{
		String last = uri.getLastPathSegment();
		return last.matches("\\d+") ? "_id = " + last : selection;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
	{
		return db.query(table(uri), projection, where(uri, selection), last(uri) ? null : args, null, null, order);
	}

	private static boolean last(Uri uri)
	{
		return uri.getLastPathSegment().matches("\\d+");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		return db.delete(table(uri), where(uri, selection), last(uri) ? null : args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return db.update(table(uri), values, where(uri, selection), last(uri) ? null : args);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	/** The rows of a table, each "column=value" joined, for a test to read. */
	public String rows(String table, String columns)
	{
		StringBuilder text = new StringBuilder();
		Cursor cursor = db.query(table, columns.split(","), null, null, null, null, "_id");
		while (cursor.moveToNext())
		{
			for (int i = 0; i < cursor.getColumnCount(); i++)
				text.append(i == 0 ? "" : " ").append(cursor.getString(i));
			text.append('\n');
		}
		cursor.close();
		return text.toString();
	}
}
