/*
 * Robolectric tests of calendar sync between the device's calendars and the account on the server.
 * A content provider registered for CalendarContract's authority holds the device calendars,
 * events and attendees. insert() adds rows to it, choose() picks a calendar through the settings
 * screen's picker, and eventsIn() and syncedEvents() read back the device side and the account
 * side. Results arrive asynchronously, so checks poll with waitFor. The sync timer started by
 * picking a calendar is killed after each test.
 */
package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.CalendarStandIn;
import utility.CalendarUtil;
import utility.Request;

/** The calendar chosen in the settings is synced up to the server, and the account's events come down. */
public class CalendarSyncTest extends ArghonTestCase {

	/**
	 * The resolver every helper reads and writes through; it is set in deviceCalendar before each
	 * test.
	 */
	private ContentResolver calendar;

	@Before
	public void deviceCalendar() {
		// Registered before any screen is built so calendar queries reach CalendarStandIn; the
		// read and write permissions let the app query it.
		Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		calendar = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void stopSync() {
		// Stops the sync timer that a pick starts, so no sync runs into the next test.
		CalendarUtil.killCalendarSyncTimer();
	}

	private long insert(Uri table, Object... pairs) {
		// pairs alternates column name and value and must have even length; an odd count reads
		// past the end and throws. Every value is stored as its string form, so longs such as
		// DTSTART become text.
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		// The provider returns the new row's URI, and its trailing id is returned.
		return ContentUris.parseId(calendar.insert(table, values));
	}

	/**
	 * Picks the calendar on the picker the settings screen opens, where the one synced so far shows
	 * the check mark, and hands the result back.
	 */
	private static void choose(ArghonSettingsActivity settings, String name, String synced) {
		// For both calendars, the check mark is visible only on the one named as synced so far;
		// with null, both are hidden.
		settings.findViewById(R.id.txtselectuser_calendar).performClick();
		Intent pick = nextStarted(settings);
		SelectCalendarActivity picker = Robolectric.buildActivity(SelectCalendarActivity.class, pick).setup().get();
		ListView list = picker.findViewById(R.id.lstCalendars);
		for (String calendar : new String[] { "Home", "Work" }) {
			int mark = row(list, R.id.txtdisplayname, calendar).findViewById(R.id.img_green_check).getVisibility();
			assertEquals(calendar, calendar.equals(synced) ? View.VISIBLE : View.GONE, mark);
		}
		row(list, R.id.txtdisplayname, name).performClick();
		// Picking must end the picker with RESULT_OK before its result is handed to the settings
		// screen.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	private String eventsIn(long calendarId) {
		// Builds one string in row order: each event's title and a semicolon, then each of its
		// attendees as email/relationship/type and a semicolon. Example: an event with one
		// attendee gives Title;email/relationship/type;.
		Cursor rows = calendar.query(Events.CONTENT_URI, new String[] { Events._ID, Events.TITLE }, Events.CALENDAR_ID + "=" + calendarId, null, null);
		StringBuilder titles = new StringBuilder();
		while (rows.moveToNext()) {
			titles.append(rows.getString(1)).append(';');
			Cursor people = calendar.query(Attendees.CONTENT_URI, new String[] { Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_RELATIONSHIP, Attendees.ATTENDEE_TYPE },
					Attendees.EVENT_ID + "=" + rows.getLong(0), null, null);
			while (people.moveToNext()) {
				titles.append(people.getString(0)).append('/').append(people.getString(1)).append('/').append(people.getString(2)).append(';');
			}
			people.close();
		}
		rows.close();
		return titles.toString();
	}

	@Test
	public void chosenCalendarSyncsUpAndDownWithTheAccountsMeetupsAndDeletions() {
		// A second account creates a channel and a meetup three days ahead. The tested account
		// joins the channel and subscribes, keeping the subscription id for the later removal.
		String sam = MeetupTest.as("sam.h3@example.com");
		String[] games = MeetupTest.channel(sam, "Sam's games club H3");
		String night = MeetupTest.meetup(sam, games[0], "Board games night", MeetupTest.day(3, "yyyy/MM/dd"), "19:00:00", "22:00:00");
		String sid = MeetupTest.as("cal@example.com");
		Request.JoinMeetupPrivateChannel(sid, games[1]);
		String joined = Request.GetXMLNodeValue(Request.subscribeTo_a_Meetup(sid, night, "0", "0", "0"), "meetup_subscriptionid");
		// Two device calendars owned by different accounts.
		long home = insert(Calendars.CONTENT_URI, Calendars.NAME, "Home", Calendars.OWNER_ACCOUNT, "cal@example.com");
		long work = insert(Calendars.CONTENT_URI, Calendars.NAME, "Work", Calendars.OWNER_ACCOUNT, "cal.work@example.com");
		// start is half an hour ahead (1,800,000 ms); later is one day after start.
		long start = System.currentTimeMillis() + 30 * 60 * 1000L, later = start + 24 * 3600 * 1000L;
		insert(Events.CONTENT_URI, Events.CALENDAR_ID, work, Events.TITLE, "Dinner with Sam", Events.DTSTART, later, Events.DTEND, later, Events.EVENT_TIMEZONE, "UTC");
		// The piano lesson is kept by the Home account's own sync adapter.
		long piano = insert(Events.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build(), Events.CALENDAR_ID, home,
				Events.TITLE, "Piano lesson", Events._SYNC_ID, "home-1", Events.DTSTART, later, Events.DTEND, later, Events.EVENT_TIMEZONE, "UTC");
		// Starts in half an hour and lasts one hour, with one optional attendee; as the soonest
		// event, it becomes the account's next alarm.
		long dentist = insert(Events.CONTENT_URI, Events.CALENDAR_ID, home, Events.TITLE, "Dentist check-up", Events.DESCRIPTION, "", Events.DTSTART, start,
				Events.DTEND, start + 3600 * 1000L, Events.EVENT_TIMEZONE, "UTC");
		insert(Attendees.CONTENT_URI, Attendees.EVENT_ID, dentist, Attendees.ATTENDEE_EMAIL, "dr.molar@example.com", Attendees.ATTENDEE_STATUS,
				Attendees.ATTENDEE_STATUS_ACCEPTED, Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_PERFORMER, Attendees.ATTENDEE_TYPE,
				Attendees.TYPE_OPTIONAL);
		ArghonSettingsActivity settings = Robolectric.buildActivity(ArghonSettingsActivity.class).setup().get();
		// The first pick has nothing synced yet; Work's dinner must reach the account.
		choose(settings, "Work", null);
		assertTrue(waitFor(() -> syncedEvents().contains("Dinner with Sam")));

		// Home's events go up, and the account's others come down beside them, none taken for another.
		choose(settings, "Home", "Work");
		assertEquals("Home", ((TextView) settings.findViewById(R.id.txtsync_calendarname)).getText().toString());
		// The attendee suffix expected after the dentist's title.
		String person = "dr.molar@example.com/" + Attendees.RELATIONSHIP_PERFORMER + "/" + Attendees.TYPE_OPTIONAL + ";";
		assertTrue(waitFor(() -> eventsIn(home).contains("Board games night")));
		// The exact order: Home's own two events in insertion order, with the dentist's attendee
		// kept, then the dinner from Work and the meetup coming down.
		assertEquals("Piano lesson;Dentist check-up;" + person + "Dinner with Sam;Board games night;", eventsIn(home));
		String held = syncedEvents();
		assertTrue(held.contains("Piano lesson") && held.contains("Dentist check-up"));
		String alarms = Request.getNextAlarmNotifications(sid, "", "0", "0", "0", "", "", "", "");
		assertEquals("Dentist check-up", Request.GetXMLNodeValue(alarms, "message"));

		// A meetup the user creates comes down as soon as it is saved.
		MeetupActivity central = MeetupTest.openCentral(0);
		central.findViewById(R.id.textAdd).performClick();
		MeetupCreateActivity create = Robolectric.buildActivity(MeetupCreateActivity.class, nextStarted(central)).setup().get();
		waitFor(() -> ((Spinner) create.findViewById(R.id.spMeetupCentrals)).getCount() > 0);
		type(create, R.id.txtMeetupName, "Supper at the corner");
		type(create, R.id.txtMeetupDescription, "Everyone is welcome"); // as the board games night's, yet its own event
		type(create, R.id.txtMeetupDate, MeetupTest.day(2, "yyyy/M/d"));
		MeetupTest.pickTime(create, R.id.txtMeetupTime, 19);
		create.findViewById(R.id.textSave).performClick();
		assertTrue(waitFor(() -> eventsIn(home).endsWith("Board games night;Supper at the corner;")));

		// The piano lesson deleted on the phone: the next sync (the calendar picked again) takes the deletion up.
		calendar.delete(ContentUris.withAppendedId(Events.CONTENT_URI, piano), null, null);
		choose(settings, "Home", "Home");
		assertTrue(waitFor(() -> syncedEvents().matches("(?s)(?!.*Piano lesson).*Dentist check-up.*")));

		// The board games night left: the next sync takes it off the calendar.
		Request.deleteMeetupSubscription(sid, joined);
		choose(settings, "Home", "Home");
		assertTrue(waitFor(() -> !eventsIn(home).contains("Board games night")));
		assertTrue(eventsIn(home).contains("Supper at the corner"));
	}

	/** The account's events as the stand-in holds them, asked for as a new calendar would. */
	private static String syncedEvents() {
		// A new calendar id on every call, made unique with nanoTime, asks for all the account's
		// events from a fixed early start. String.valueOf turns a null reply into the text "null".
		return String.valueOf(Request.uploadCalendarSyncEvents(prefs().getString("key_Session_Id", ""), "new" + System.nanoTime(), "2020-01-01T00:00:00", ""));
	}

	@Test
	public void withNoCalendarsThePickerCloses() {
		// Reading is denied at first, so the picker must wait for the permission answer before it
		// lists anything.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR);
		ArghonSettingsActivity settings = Robolectric.buildActivity(ArghonSettingsActivity.class).setup().get();
		settings.findViewById(R.id.txtselectuser_calendar).performClick();
		SelectCalendarActivity picker = Robolectric.buildActivity(SelectCalendarActivity.class, nextStarted(settings)).setup().get();
		// the calendars are read once the user allows it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
		picker.onRequestPermissionsResult(ArghonBaseActivity.permission.ACCESS_CALENDAR, new String[] { Manifest.permission.READ_CALENDAR },
				new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		// With no calendars in the provider, the picker finishes and shows the nocalendsars toast.
		assertTrue(waitFor(picker::isFinishing));
		assertEquals(picker.getString(R.string.nocalendsars), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
