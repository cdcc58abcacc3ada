/*
 * Stand-in for the device's calendar provider (CalendarContract), which Robolectric lacks. It is
 * not that provider: it keeps calendars, events, attendees and reminders in an in-memory SQLite
 * database with the columns the app's queries and inserts use, and answers the provider's URIs
 * (calendars, events, attendees, reminders, each also with /<id>). Like the provider, it marks
 * events written by an app (not a sync adapter) as dirty, and an app's deletion of an event that a
 * sync adapter keeps (one with a sync id) only marks it deleted and dirty, and it answers only an
 * app allowed to read calendars. A test registers it with
 * Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY).
 */
package standin;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.List;

public class CalendarStandIn extends ContentProvider {

	private static final String[] EVENT_COLUMNS = { Events.CALENDAR_ID, Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION, Events.STATUS,
			Events.DTSTART, Events.DTEND, Events.EVENT_TIMEZONE, Events.EVENT_END_TIMEZONE, Events.ORIGINAL_ID, Events.UID_2445, Events.LAST_DATE,
			Events.HAS_ATTENDEE_DATA, Events.ORGANIZER, Events.DELETED, Events._SYNC_ID, Events.DIRTY, Events.DURATION,
			Events.RRULE, Events.RDATE, Events.EXRULE, Events.EXDATE, Events.SELF_ATTENDEE_STATUS, Events.SYNC_DATA1, Events.SYNC_DATA2,
			Events.SYNC_DATA3, Events.SYNC_DATA4, Events.SYNC_DATA5, Events.SYNC_DATA6, Events.SYNC_DATA7, Events.SYNC_DATA8, Events.ALL_DAY,
			Events.AVAILABILITY, Events.ACCESS_LEVEL, Events.HAS_EXTENDED_PROPERTIES, Events.GUESTS_CAN_MODIFY, Events.GUESTS_CAN_INVITE_OTHERS,
			Events.HAS_ALARM };

	/** Columns the provider types as numbers; the others hold text. */
	private static final List<String> NUMBERS = List.of(Events.CALENDAR_ID, Events.STATUS, Events.DTSTART, Events.DTEND, Events.ORIGINAL_ID,
			Events.LAST_DATE, Events.HAS_ATTENDEE_DATA, Events.DELETED, Events.DIRTY, Events.SELF_ATTENDEE_STATUS, Events.ALL_DAY, Events.AVAILABILITY,
			Events.ACCESS_LEVEL, Events.HAS_EXTENDED_PROPERTIES, Events.GUESTS_CAN_MODIFY, Events.GUESTS_CAN_INVITE_OTHERS, Events.HAS_ALARM,
			Attendees.EVENT_ID, Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_RELATIONSHIP, Attendees.ATTENDEE_TYPE, Reminders.MINUTES, Reminders.METHOD);

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		table("calendars", Calendars.NAME, Calendars.CALENDAR_DISPLAY_NAME, Calendars.OWNER_ACCOUNT, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE);
		table("events", EVENT_COLUMNS);
		table("attendees", Attendees.EVENT_ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_STATUS,
				Attendees.ATTENDEE_RELATIONSHIP, Attendees.ATTENDEE_TYPE);
		table("reminders", Reminders.EVENT_ID, Reminders.MINUTES, Reminders.METHOD);
		return true;
	}

	private void table(String name, String... columns) {
		StringBuilder sql = new StringBuilder("create table " + name + " (_id integer primary key autoincrement");
		for (String column : columns) {
			sql.append(", ").append(column).append(NUMBERS.contains(column) ? " integer default 0" : " text");
		}
		db.execSQL(sql.append(")").toString());
	}

	/** The selection of a URI: its table's rows, or the one row its id names. */
	private String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		String row = "_id=" + ContentUris.parseId(uri);
		return selection == null ? row : row + " and (" + selection + ")";
	}

	private static boolean fromApp(Uri uri, String table) {
		return "events".equals(table) && !"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Permission Denial: reading calendars requires " + Manifest.permission.READ_CALENDAR);
		}
		return db.query(uri.getPathSegments().get(0), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		values = new ContentValues(values);
		if (fromApp(uri, table)) {
			values.put(Events.DIRTY, 1);
		}
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = uri.getPathSegments().get(0);
		values = new ContentValues(values);
		if (fromApp(uri, table)) {
			values.put(Events.DIRTY, 1);
		}
		return db.update(table, values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = uri.getPathSegments().get(0);
		if (fromApp(uri, table)) {
			ContentValues deleted = new ContentValues();
			deleted.put(Events.DELETED, 1);
			deleted.put(Events.DIRTY, 1);
			String synced = "ifnull(" + Events._SYNC_ID + ", '') <> ''", rest = selection == null ? "" : " and (" + selection + ")";
			return db.update(table, deleted, where(uri, synced + rest), selectionArgs) + db.delete(table, where(uri, "not " + synced + rest), selectionArgs);
		}
		return db.delete(table, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
