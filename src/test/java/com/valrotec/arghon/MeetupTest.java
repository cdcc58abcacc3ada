/*
 * Drives the meetup screens end to end under Robolectric. Each test signs members in and seeds
 * channels, meetups, comments and subscriptions directly through Request calls. It then builds the
 * activities, clicks their views and checks both what the screens show and what the server stored.
 * Robolectric records started activities instead of running them, so the helpers read the next
 * started Intent, build that screen with open(), and after it finishes hand its result back to the
 * caller with back(). Data arrives asynchronously, so the helpers poll with waitFor until
 * adapters, spinners or the progress field reach the expected state before asserting.
 */
package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInMediaProvider;
import standin.StandInServer;
import utility.Request;

/**
 * signIn, prefs, waitFor, onScreen, dialogText and server are not defined here; they come from
 * ArghonTestCase.
 */
public class MeetupTest extends ArghonTestCase {

	/**
	 * Today's date with a four-digit year and a two-digit month and day, separated by slashes. It
	 * is the form the server stores in startdate and the form the list prints.
	 */
	static final String TODAY = day(0, "yyyy/MM/dd");

	/**
	 * Adds fromToday days to the current date (a negative value gives a past day) and formats it
	 * with the given pattern. The tests use it both for the stored yyyy/MM/dd form and for the
	 * unpadded or month-first forms a user would type.
	 */
	static String day(int fromToday, String format) {
		return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern(format));
	}

	/** Signs in and returns the session id; Meetup Central's first-visit About is taken as seen. */
	static String as(String email) {
		signIn(email);
		// With the flag false, MeetupActivity does not start the About screen on creation.
		// Otherwise that About Intent would be the first started Intent the tests read, as the
		// about test shows when only signIn is used.
		prefs().edit().putBoolean("firstTimeMeetupcentral", false).commit();
		// The session id that signIn left in prefs is the first argument of every Request call
		// made on this member's behalf.
		return prefs().getString("key_Session_Id", null);
	}

	/** Creates the member's private channel and returns {id, access code}. */
	static String[] channel(String sid, String name) {
		// Element [0] of the result is the id that meetups and searches take as their
		// organisation. Element [1] is the access code other members join with.
		String reply = Request.createMeetupPrivateChannel(sid, "0", name, "A channel for the tests here", "1");
		return new String[] { Request.GetXMLNodeValue(reply, "meetupcentral_org_id"), Request.GetXMLNodeValue(reply, "accesscode") };
	}

	/**
	 * Creates a sport event at Town hall on a single day, since the start and end dates are both
	 * date. Times use HH:mm:ss. The new meetup id is read from the reply.
	 */
	static String meetup(String sid, String org, String subject, String date, String start, String end) {
		return Request.GetXMLNodeValue(Request.createMeetup(sid, "0", org, "sportevent", subject, "Town hall", date, date, start, end, "0",
				"Everyone is welcome", "-1", "0", "0", "0", "0"), "meetupid");
	}

	/**
	 * setup() carries the activity through create, start, resume and visible, so its views are
	 * laid out and its first loads have been started.
	 */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Opens Meetup Central and switches its channel spinner to the given position, then waits for
	 * that channel's meetups. ma.orgid is compared with the spinner position, so it holds the
	 * selected position and not a server id. Position 0 is the member's own list; later positions
	 * are joined channels, labelled "Meetups @ " plus the channel name.
	 */
	static MeetupActivity openCentral(int channel) {
		MeetupActivity ma = Robolectric.buildActivity(MeetupActivity.class).setup().get();
		Spinner channels = (Spinner) ma.findViewById(R.id.spMeetupCentrals);
		ListView list = (ListView) ma.findViewById(R.id.lstMeetupList);
		// the first list (My Meetups) loads before another channel is picked
		waitFor(() -> channels.getCount() > channel && list.getAdapter() != null);
		channels.setSelection(channel);
		// the picked channel's meetups have loaded once its progress is hidden
		waitFor(() -> ma.orgid == channel && ma.m_pd == null);
		return ma;
	}

	/**
	 * Asserting after the wait makes a timed-out wait fail here with both counts shown. For
	 * example, list(ma, id, 0) confirms that a list emptied after a cancel really is empty.
	 */
	static ListView list(Activity screen, int id, int count) {
		ListView list = (ListView) screen.findViewById(id);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		assertEquals(count, list.getAdapter().getCount());
		return list;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void type(View view, int id, String text) {
		((TextView) view.findViewById(id)).setText(text);
	}

	/** Taps the row and returns the screen it starts. */
	static Intent tap(MeetupActivity ma, ListView list, int position) {
		onScreen(list, position).performClick();
		// The started screen is only recorded, not launched, so the caller builds it from this
		// Intent with open().
		return shadowOf(ma).getNextStartedActivity();
	}

	/** Taps the entry of that text in the menu panel the menu button opens; returns the screen it starts. */
	static Intent pick(MeetupActivity ma, String entry) {
		ma.findViewById(R.id.btnMenuButton).performClick();
		// The menu button starts MenuActivity for a result. This Intent serves both as the panel's
		// launch Intent and as the request passed to back().
		Intent menu = shadowOf(ma).getNextStartedActivity();
		ActivityController<MenuActivity> panel = Robolectric.buildActivity(MenuActivity.class, menu).setup();
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches case-insensitively on contained text, and the first match is
		// clicked. An entry whose words also appear in an earlier view would therefore click that
		// view instead.
		panel.get().getWindow().getDecorView().findViewsWithText(found, entry, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// Runs main-looper tasks due within the next 500 ms, so work the panel posts after the
		// click has run before back() waits for it to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Handing the panel's result to MeetupActivity makes it start the screen for the chosen
		// entry. That started Intent is what this helper returns.
		back(panel.get(), ma, menu);
		panel.pause().stop(); // ends its closing timer
		return shadowOf(ma).getNextStartedActivity();
	}

	/**
	 * Waits until the finishing screen has called finish. It then delivers that screen's result
	 * code and data to the caller as the result of the request it started. Without this step the
	 * caller never sees the result under Robolectric.
	 */
	static void back(Activity from, Activity to, Intent started) {
		waitFor(from::isFinishing);
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static void pickTime(Activity screen, int id, int hour) {
		screen.findViewById(id).performClick();
		// The cast assumes the click showed a TimePickerDialog; any other dialog fails here. The
		// time set is hour:00, so 10 gives 10:00.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void channelMeetupsShowToEveryMember() {
		String ann = as("ann.f1@meetup.test");
		String[] channel = channel(ann, "Ann's book club F1");
		// A start at 23:58 today keeps the meetup upcoming for almost the whole day. A meetup from
		// 00:00 to 00:01 shows as ended instead, as a later test checks.
		meetup(ann, channel[0], "Reading night in the hall", TODAY, "23:58:00", "23:59:00");
		// as() signs this member in, so the screens opened afterwards run as the joining member
		// and not as the channel's owner.
		Request.JoinMeetupPrivateChannel(as("bob.f1@meetup.test"), channel[1]);

		MeetupActivity ma = openCentral(1);
		Spinner channels = (Spinner) ma.findViewById(R.id.spMeetupCentrals);
		// The two entries are position 0 and the one joined channel.
		assertEquals(2, channels.getCount());
		assertEquals("Meetups @ Ann's book club F1", channels.getItemAtPosition(1));
		ListView list = list(ma, R.id.lstMeetupList, 1);
		assertEquals("Reading night in the hall", text(onScreen(list, 0), R.id.meetuptitle));
		// Times are shown on a 12-hour clock with AM/PM, so 23:58:00 becomes 11:58PM.
		assertEquals(TODAY + " at 11:58PM to 11:59PM", text(onScreen(list, 0), R.id.txtMeetupDate));
		assertEquals("Town hall", text(onScreen(list, 0), R.id.txtMeetupLocation));
	}

	@Test
	public void searchBetweenDatesAndItsNameRule() {
		String ann = as("ann.f2@meetup.test");
		String[] channel = channel(ann, "Ann's sports club F2");
		meetup(ann, channel[0], "Football match in the park", TODAY, "23:58:00", "23:59:00");
		// Of the two meetups, only one is listed before searching (checked next). The search from
		// tomorrow to ten days ahead finds only this one, eight days out.
		meetup(ann, channel[0], "Chess evening by the lake", day(8, "yyyy/MM/dd"), "18:00:00", "20:00:00");
		MeetupActivity ma = openCentral(1);
		list(ma, R.id.lstMeetupList, 1);

		// searchLayout starts MeetupSearchActivity, which sends its criteria back as its result.
		ma.findViewById(R.id.searchLayout).performClick();
		Intent search = shadowOf(ma).getNextStartedActivity();
		MeetupSearchActivity ms = open(MeetupSearchActivity.class, search);
		((Spinner) ms.findViewById(R.id.spMeetupDateFilter)).setSelection(9);
		type(ms.getWindow().getDecorView(), R.id.txtMeetupName, "football");
		// With filter position 9 and the name "football", saving is refused on the phone and the
		// name-length message appears as a toast.
		ms.findViewById(R.id.btnSave).performClick();
		assertEquals(ms.getString(R.string.meetup_namelength_error), ShadowToast.getTextOfLatestToast());

		((Spinner) ms.findViewById(R.id.spMeetupDateFilter)).setSelection(8);
		// typed month first; the screen sends it as yyyy/MM/dd
		type(ms.getWindow().getDecorView(), R.id.txtMeetupFromDate, day(1, "M/d/yyyy"));
		type(ms.getWindow().getDecorView(), R.id.txtMeetupToDate, day(10, "M/d/yyyy"));
		ms.findViewById(R.id.btnSave).performClick();
		// The from date typed month-first is returned as yyyy/MM/dd under PARAM_FROM_DATE.
		assertEquals(day(1, "yyyy/MM/dd"), shadowOf(ms).getResultIntent().getStringExtra(MeetupSearchActivity.PARAM_FROM_DATE));
		back(ms, ma, search);
		ListView list = (ListView) ma.findViewById(R.id.lstMeetupList);
		// The list reloads with the returned criteria. Today's match falls outside tomorrow to ten
		// days out, so only the meetup eight days ahead remains.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 1 && text(onScreen(list, 0), R.id.meetuptitle).startsWith("Chess")));
		// The filter banner states the range it applied, starting with the converted from date.
		assertTrue(text(ma.getWindow().getDecorView(), R.id.txtFilterMessage).startsWith("all types between " + day(1, "yyyy/MM/dd")));
	}

	@Test
	public void createEditAndCancelAMeetup() {
		String ann = as("ann.f3@meetup.test");
		String[] channel = channel(ann, "Ann's garden club F3");
		MeetupActivity ma = openCentral(0);
		// Position 0 starts empty for a member who has created and joined nothing yet.
		list(ma, R.id.lstMeetupList, 0);
		ma.findViewById(R.id.textAdd).performClick();
		Intent create = shadowOf(ma).getNextStartedActivity();
		MeetupCreateActivity mca = open(MeetupCreateActivity.class, create);
		// The create screen loads its channel spinner by itself. The test waits for its single
		// entry before saving; the stored meetupcentral_org_id checked below is that channel's id.
		waitFor(() -> ((Spinner) mca.findViewById(R.id.spMeetupCentrals)).getCount() == 1);
		type(mca.getWindow().getDecorView(), R.id.txtMeetupName, "Planting day at the garden");
		type(mca.getWindow().getDecorView(), R.id.txtMeetupDescription, "Bring gloves and good humour");
		// The date is typed without zero padding. The stored startdate checked below comes back
		// padded as yyyy/MM/dd.
		type(mca.getWindow().getDecorView(), R.id.txtMeetupDate, day(2, "yyyy/M/d"));
		pickTime(mca, R.id.txtMeetupTime, 10);
		// Picking a 10:00 start fills in an end one hour later, 11:00AM.
		assertEquals("11:00AM", text(mca.getWindow().getDecorView(), R.id.txtMeetupTimeEnd));
		mca.findViewById(R.id.textSave).performClick();
		back(mca, ma, create);
		// MEETUP_ADDED as the result code, with the new id under MEETUP_ID, is how the create
		// screen reports a new meetup.
		assertEquals(MeetupCreateActivity.MEETUP_ADDED, shadowOf(mca).getResultCode());
		String id = shadowOf(mca).getResultIntent().getStringExtra(MeetupCreateActivity.MEETUP_ID);
		String stored = Request.getMeetup(ann, id);
		assertEquals(day(2, "yyyy/MM/dd"), Request.GetXMLNodeValue(stored, "startdate"));
		assertEquals(channel[0], Request.GetXMLNodeValue(stored, "meetupcentral_org_id"));
		assertEquals("10:00:00", Request.GetXMLNodeValue(stored, "starttime"));

		// Back on position 0, the new meetup is the only row, and its type shows as Meetup.
		ListView list = list(ma, R.id.lstMeetupList, 1);
		assertEquals("Meetup", text(onScreen(list, 0), R.id.txtMeetupType));
		// Tapping a meetup the member created opens MeetupCreateActivity again, this time to edit:
		// its save button reads Update.
		Intent edit = tap(ma, list, 0);
		MeetupCreateActivity editor = open(MeetupCreateActivity.class, edit);
		// Fields are filled after the screen is created. A non-empty name shows the stored meetup
		// has been read in.
		waitFor(() -> text(editor.getWindow().getDecorView(), R.id.txtMeetupName).length() > 0);
		assertEquals(editor.getString(R.string.update), text(editor.getWindow().getDecorView(), R.id.textSave));
		type(editor.getWindow().getDecorView(), R.id.txtMeetupLocation, "Community garden");
		editor.findViewById(R.id.textSave).performClick();
		back(editor, ma, edit);
		assertEquals(MeetupCreateActivity.MEETUP_UPDATED, shadowOf(editor).getResultCode());
		assertEquals("Community garden", Request.GetXMLNodeValue(Request.getMeetup(ann, id), "location"));

		Intent again = tap(ma, list(ma, R.id.lstMeetupList, 1), 0);
		MeetupCreateActivity canceller = open(MeetupCreateActivity.class, again);
		waitFor(() -> text(canceller.getWindow().getDecorView(), R.id.txtMeetupName).length() > 0);
		// Cancel asks for confirmation first. Only the positive button cancels the meetup and
		// finishes the screen.
		canceller.findViewById(R.id.textCancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		back(canceller, ma, again);
		// A canceled meetup leaves the list, while the server keeps it with statustext "canceled".
		list(ma, R.id.lstMeetupList, 0);
		assertEquals("canceled", Request.GetXMLNodeValue(Request.getMeetup(ann, id), "statustext"));
	}

	@Test
	public void createRefusesEmptySubjectPastStartAndEndBeforeStart() {
		String ann = as("ann.rules@meetup.test");
		String[] channel = channel(ann, "Ann's rules club");
		MeetupActivity ma = openCentral(1);
		ma.findViewById(R.id.textAdd).performClick();
		MeetupCreateActivity mca = open(MeetupCreateActivity.class, shadowOf(ma).getNextStartedActivity());
		View form = mca.getWindow().getDecorView();
		type(form, R.id.txtMeetupDescription, "Something to see here");
		// Yesterday's date, which trips the future-date rule once a name is filled in.
		type(form, R.id.txtMeetupDate, day(-1, "yyyy/MM/dd"));
		pickTime(mca, R.id.txtMeetupTime, 10);
		mca.findViewById(R.id.textSave).performClick();
		// Only the first failing rule is shown. With both the name and the date wrong, the dialog
		// holds the name message alone, followed by a newline.
		assertEquals(mca.getString(R.string.meetupcreate_min_namelength) + "\n", dialogText());

		type(form, R.id.txtMeetupName, "Evening in the past");
		mca.findViewById(R.id.textSave).performClick();
		// Once a name is given, the past date is the next failure reported.
		assertEquals(mca.getString(R.string.meetupcreate_futuredate) + "\n", dialogText());
		// a lone sign is no number of attendees
		String attendees = ((TextView) form.findViewById(R.id.txtMeetupMaxAttendees)).getText().toString();
		type(form, R.id.txtMeetupMaxAttendees, "-");
		mca.findViewById(R.id.textSave).performClick();
		assertEquals(mca.getString(R.string.meetupcreate_invalid_amount) + "\n", dialogText());
		// Puts back the original attendee value, so the next save can fail only on its times.
		type(form, R.id.txtMeetupMaxAttendees, attendees);

		// the end is not checked on the phone; the server refuses it, and the screen says so and stays
		type(form, R.id.txtMeetupDate, day(1, "yyyy/MM/dd"));
		// An end at 9:00 against the 10:00 start picked earlier.
		pickTime(mca, R.id.txtMeetupTimeEnd, 9);
		mca.findViewById(R.id.textSave).performClick();
		// The refusal comes from the server, so the dialog text is polled until the server's
		// message appears.
		assertTrue(waitFor(() -> "A meetup cannot end before it starts.".equals(dialogText())));
		assertFalse(mca.isFinishing());
		// Listing all of the channel's meetups by custom name confirms that none of the refused
		// saves stored anything.
		String all = Request.getChannelAndOrganizationMeetups(ann, channel[0], "customname", "", "", "all", "");
		assertFalse(all.contains("Evening in the past"));
	}

	@Test
	public void ownChannelIsCreatedThenDisabled() {
		String carl = as("carl.f4@meetup.test");
		MeetupActivity ma = openCentral(0);
		// The options-menu item mychannel starts the channel form for a result.
		shadowOf(ma).clickMenuItem(R.id.mychannel);
		Intent mine = shadowOf(ma).getNextStartedActivity();
		MeetupCreateChannelActivity mcc = open(MeetupCreateChannelActivity.class, mine);
		View form = mcc.getWindow().getDecorView();
		// A member without a channel sees the not-yet-available text in place of an access code,
		// and a Create button.
		waitFor(() -> text(form, R.id.txtMeetupAccessCode).length() > 0);
		assertEquals(mcc.getString(R.string.notyet_available), text(form, R.id.txtMeetupAccessCode));
		assertEquals(mcc.getString(R.string.create), text(form, R.id.textSave));
		type(form, R.id.txtMeetupChannelName, "Carl's hiking friends");
		type(form, R.id.txtMeetupDescription, "Walks in the hills every other weekend");
		// with the session gone the server refuses the channel: the screen says so and keeps it
		StandInServer.Account account = server.sessions.remove(carl);
		mcc.findViewById(R.id.textSave).performClick();
		assertEquals("Session expired, please log in again", dialogText());
		assertFalse(mcc.isFinishing());
		server.sessions.put(carl, account);
		// With the session restored, the same unchanged form saves and the screen finishes.
		mcc.findViewById(R.id.textSave).performClick();
		back(mcc, ma, mine);
		waitFor(() -> ((Spinner) ma.findViewById(R.id.spMeetupCentrals)).getCount() == 2);
		assertEquals("Meetups @ Carl's hiking friends", ((Spinner) ma.findViewById(R.id.spMeetupCentrals)).getItemAtPosition(1));

		// The menu panel's My channel entry reopens the same form, now filled with the existing
		// channel.
		MeetupCreateChannelActivity again = open(MeetupCreateChannelActivity.class, pick(ma, "My channel"));
		View edit = again.getWindow().getDecorView();
		// The access code shows once loaded, grouped as three, three and four digits.
		waitFor(() -> text(edit, R.id.txtMeetupAccessCode).matches("\\d{3}-\\d{3}-\\d{4}"));
		assertEquals("Carl's hiking friends", text(edit, R.id.txtMeetupChannelName));
		((CheckBox) again.findViewById(R.id.checkDisableChannel)).setChecked(true);
		// Saving with the disable box ticked sets the channel's status to 0 on the server and
		// removes it from the available channels.
		again.findViewById(R.id.textSave).performClick();
		waitFor(again::isFinishing);
		assertEquals("0", Request.GetXMLNodeValue(Request.getMemberMeetupChannelInfo(carl), "status"));
		assertFalse(Request.getAvailableMeetupChannelsAndOrganizations(carl, "0").contains("Carl's hiking friends"));
	}

	@Test
	public void joinAPrivateChannelByItsAccessCode() {
		String[] channel = channel(as("dee.f5@meetup.test"), "Dee's choir practice F5");
		as("eve.f5@meetup.test");
		MeetupActivity ma = openCentral(0);
		Intent join = pick(ma, "Join a private channel");
		MeetupJoinChannelActivity mjc = open(MeetupJoinChannelActivity.class, join);
		View form = mjc.getWindow().getDecorView();
		// Six digits do not fit the access-code form, and the phone refuses them at once; the
		// check runs without waiting.
		type(form, R.id.txtMeetupAccessCode, "123456");
		mjc.findViewById(R.id.btnJoin).performClick();
		assertEquals(mjc.getString(R.string.meetupbad_access_chanelcode), text(form, R.id.txtMeetupSubscribeResult));

		// A code that passes the phone's check but matches no channel is refused by the server.
		// The reply appears in the result text while the screen stays open.
		type(form, R.id.txtMeetupAccessCode, "999-999-99999");
		mjc.findViewById(R.id.btnJoin).performClick();
		waitFor(() -> text(form, R.id.txtMeetupSubscribeResult).startsWith("No open channel"));
		assertFalse(mjc.isFinishing());

		// The real code typed without dashes is accepted and shown back grouped, so digits
		// 1234567890 would show as 123-456-7890.
		type(form, R.id.txtMeetupAccessCode, channel[1].replace("-", ""));
		mjc.findViewById(R.id.btnJoin).performClick();
		assertEquals(channel[1], text(form, R.id.txtMeetupAccessCode));
		back(mjc, ma, join);
		assertEquals(MeetupJoinChannelActivity.CHANNEL_ADDED, shadowOf(mjc).getResultCode());
		waitFor(() -> ((Spinner) ma.findViewById(R.id.spMeetupCentrals)).getCount() == 2);
		assertEquals("Meetups @ Dee's choir practice F5", ((Spinner) ma.findViewById(R.id.spMeetupCentrals)).getItemAtPosition(1));
	}

	@Test
	public void pastMeetupShowsCommentsAndOwnCommentsCanBeRemoved() {
		String fay = as("fay.f6@meetup.test");
		String[] channel = channel(fay, "Fay's film society F6");
		// Running from 00:00 to 00:01 today places the meetup in the past whenever the test runs
		// after 00:01, so the list shows it as ended.
		String id = meetup(fay, channel[0], "Film night looking back", TODAY, "00:00:00", "00:01:00");
		Request.addMeetupComment(fay, id, "Thanks for coming");
		String gus = as("gus.f6@meetup.test");
		Request.JoinMeetupPrivateChannel(gus, channel[1]);
		// The second member subscribes. The list later passes this subscription id to the viewer.
		String sub = Request.GetXMLNodeValue(Request.subscribeTo_a_Meetup(gus, id, "0", "0", "0"), "meetup_subscriptionid");
		Request.addMeetupComment(gus, id, "Great film, see you next time");

		// The subscriber signed in last, so position 0 is that member's list, which holds the
		// subscribed meetup.
		MeetupActivity ma = openCentral(0);
		ListView list = list(ma, R.id.lstMeetupList, 1);
		assertEquals("ended", text(onScreen(list, 0), R.id.txtMeetupStatus));
		Intent view = tap(ma, list, 0);
		// A past meetup opens the event viewer instead of the subscribe or edit screen.
		assertEquals(MeetupEventViewerActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(sub, view.getStringExtra(MeetupEventViewerActivity.MEETUP_SUBSCRIPTIONID));
		MeetupEventViewerActivity mev = open(MeetupEventViewerActivity.class, view);
		ListView comments = list(mev, R.id.lstCommentsList, 2);
		assertEquals("Film night looking back", text(mev.getWindow().getDecorView(), R.id.txtMeetupName));
		assertEquals("Thanks for coming", text(onScreen(comments, 0), R.id.txtComment));
		// The author is shown as the part of the email before the @.
		assertEquals("fay.f6", text(onScreen(comments, 0), R.id.txtusername));
		// Members can mark only their own comments for deletion, so the owner's comment shows no
		// tick box to the subscriber.
		assertEquals(View.GONE, onScreen(comments, 0).findViewById(R.id.checkMarkForDelete).getVisibility());

		// Deleting the ticked comment drops its row at once. The server's deletion is polled
		// afterwards.
		onScreen(comments, 1).findViewById(R.id.checkMarkForDelete).performClick();
		mev.findViewById(R.id.btnDeleteComments).performClick();
		assertEquals(1, comments.getAdapter().getCount());
		assertTrue(waitFor(() -> !Request.getMeetupComments(fay, id, "0").contains("Great film")));
	}

	@Test
	public void commentWithAndWithoutAnImage() throws Exception {
		String fay = as("fay.f7@meetup.test");
		String[] channel = channel(fay, "Fay's photo walks F7");
		String id = meetup(fay, channel[0], "Photo walk this morning", TODAY, "00:00:00", "00:01:00");
		MeetupActivity ma = openCentral(0);
		MeetupEventViewerActivity mev = open(MeetupEventViewerActivity.class, tap(ma, list(ma, R.id.lstMeetupList, 1), 0));
		// the meetup and its comments have loaded once the progress is hidden
		waitFor(() -> mev.m_pd == null);

		mev.findViewById(R.id.textAddComment).performClick();
		Intent add = shadowOf(mev).getNextStartedActivity();
		MeetupAddCommentsActivity mac = open(MeetupAddCommentsActivity.class, add);
		type(mac.getWindow().getDecorView(), R.id.txtMeetupComment, "Lovely morning, thanks all");
		mac.findViewById(R.id.btnSaveDone).performClick();
		back(mac, mev, add);
		ListView comments = list(mev, R.id.lstCommentsList, 1);
		assertEquals("Lovely morning, thanks all", text(onScreen(comments, 0), R.id.txtComment));

		// The file is seven bytes long, so the uploaded size can be checked exactly below.
		File image = File.createTempFile("hilltop", ".png");
		Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		Uri picked = Uri.parse("content://gallery.test/images/7");
		mev.findViewById(R.id.textAddComment).performClick();
		add = shadowOf(mev).getNextStartedActivity();
		MeetupAddCommentsActivity withImage = open(MeetupAddCommentsActivity.class, add);
		// Any column the screen asks for through this cursor yields the temporary file's path, so
		// the picked Uri resolves to that file.
		shadowOf(withImage.getContentResolver()).setCursor(picked, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return 0;
			}

			public String getString(int column) {
				return image.getPath();
			}

			public void close() {
			}
		});
		// Attaching asks whether to use the gallery or the camera. The positive button leads to
		// the gallery pick.
		withImage.findViewById(R.id.imgAttachFile).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets queued main-looper work run, so the pick Intent has been started before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(withImage).getNextStartedActivity();
		shadowOf(withImage).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// A picked image makes the attached-file message visible.
		assertEquals(View.VISIBLE, withImage.findViewById(R.id.txtAttachedMessage).getVisibility());
		// then a photo instead: the camera writes the file it was given and returns no data
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = camera.activityInfo.name = "camera";
		camera.activityInfo.applicationInfo = new ApplicationInfo();
		Robolectric.setupContentProvider(StandInMediaProvider.class, MediaStore.AUTHORITY);
		// Registering an activity for ACTION_IMAGE_CAPTURE lets the camera choice resolve. The
		// media provider under MediaStore's authority makes the EXTRA_OUTPUT Uri writable further
		// down.
		shadowOf(withImage.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		withImage.findViewById(R.id.imgAttachFile).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent shot = shadowOf(withImage).getNextStartedActivity();
		// Acts as the camera by writing the seven bytes to the Uri the screen passed in
		// EXTRA_OUTPUT.
		try (OutputStream photo = withImage.getContentResolver().openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Files.copy(image.toPath(), photo);
		}
		// Result data is null, so the screen must take the image from the output Uri it supplied
		// itself.
		shadowOf(withImage).receiveResult(shot, Activity.RESULT_OK, null);
		type(withImage.getWindow().getDecorView(), R.id.txtMeetupComment, "The view from the hill");
		withImage.findViewById(R.id.btnSaveDone).performClick();
		// shown at once while the picture goes up
		back(withImage, mev, add);
		// Two rows are listed before the upload has finished.
		list(mev, R.id.lstCommentsList, 2);
		assertTrue(waitFor(() -> Request.getMeetupComments(fay, id, "0").contains("The view from the hill")));
		// Index 1 reads the second comment's image URL from the reply.
		String url = Request.GetXMLNodeValueItem(Request.getMeetupComments(fay, id, "0"), "imgaeurl", 1);
		assertTrue(url.endsWith(".jpg")); // the photo, not the picked .png
		// The media key starts just after "/media/" (seven characters). Its stored bytes number
		// exactly seven, so the photo was uploaded unchanged.
		assertEquals(7, server.media.get(url.substring(url.indexOf("/media/") + 7)).length);

		// After a refresh, the rows come from the server. The image comment then has a row id
		// other than "0" and shows its attached image.
		mev.findViewById(R.id.btnRefreshButton).performClick();
		waitFor(() -> mev.m_pd == null);
		View stored = onScreen(list(mev, R.id.lstCommentsList, 2), 1);
		assertFalse("0".equals(text(stored, R.id.txtrowid)));
		assertEquals(View.VISIBLE, stored.findViewById(R.id.attachedimage).getVisibility());
	}

	@Test
	public void subscribeChangeAndLeave() {
		String hal = as("hal.f8@meetup.test");
		String[] channel = channel(hal, "Hal's quiz team F8");
		String id = meetup(hal, channel[0], "Quiz night at the pub", TODAY, "23:58:00", "23:59:00");
		String ida = as("ida.f8@meetup.test");
		Request.JoinMeetupPrivateChannel(ida, channel[1]);
		// Opened as the second member, on the joined channel at position 1.
		MeetupActivity ma = openCentral(1);

		// For a meetup not yet joined, the tap opens MeetupSubscribeActivity with a Join button.
		Intent join = tap(ma, list(ma, R.id.lstMeetupList, 1), 0);
		MeetupSubscribeActivity ms = open(MeetupSubscribeActivity.class, join);
		waitFor(() -> text(ms.getWindow().getDecorView(), R.id.txtMeetupName).length() > 0);
		assertEquals(ms.getString(R.string.meetupjoin), text(ms.getWindow().getDecorView(), R.id.textSave));
		// The stored type "sportevent" is displayed as "Sport event".
		assertEquals("Sport event", text(ms.getWindow().getDecorView(), R.id.txtMeetupType));
		((Spinner) ms.findViewById(R.id.spMeetupNotification)).setSelection(3);
		((Spinner) ms.findViewById(R.id.spMeetupFrequency)).setSelection(2);
		// Spinner positions are not stored as they are. Notification position 3 is saved as "4",
		// and frequency position 2 as "1".
		ms.findViewById(R.id.textSave).performClick();
		back(ms, ma, join);
		assertEquals(MeetupSubscribeActivity.SUBSCRIPTION_ADDED, shadowOf(ms).getResultCode());
		String sub = shadowOf(ms).getResultIntent().getStringExtra(MeetupSubscribeActivity.MEETUP_SUBSCRIPTIONID);
		String stored = Request.getMeetupSubscriptions(ida, id, sub);
		assertEquals("4", Request.GetXMLNodeValue(stored, "subscribe_notification"));
		assertEquals("1", Request.GetXMLNodeValue(stored, "subscribefrequency"));

		Intent change = tap(ma, list(ma, R.id.lstMeetupList, 1), 0);
		// The row now carries the subscription id, and the screen loads the stored choices back
		// into both spinners.
		assertEquals(sub, change.getStringExtra(MeetupSubscribeActivity.MEETUP_SUBSCRIPTIONID));
		MeetupSubscribeActivity changer = open(MeetupSubscribeActivity.class, change);
		Spinner frequency = (Spinner) changer.findViewById(R.id.spMeetupFrequency);
		waitFor(() -> frequency.getSelectedItemPosition() == 2);
		assertEquals(3, ((Spinner) changer.findViewById(R.id.spMeetupNotification)).getSelectedItemPosition());
		// Frequency position 1 is stored as "-1".
		frequency.setSelection(1);
		changer.findViewById(R.id.textSave).performClick();
		waitFor(changer::isFinishing);
		assertEquals("-1", Request.GetXMLNodeValue(Request.getMeetupSubscriptions(ida, id, sub), "subscribefrequency"));

		Intent leave = tap(ma, list(ma, R.id.lstMeetupList, 1), 0);
		MeetupSubscribeActivity leaver = open(MeetupSubscribeActivity.class, leave);
		waitFor(() -> text(leaver.getWindow().getDecorView(), R.id.txtMeetupName).length() > 0);
		// On a joined meetup, textCancel leaves it without any confirmation dialog and finishes
		// with SUBSCRIPTION_REMOVED.
		leaver.findViewById(R.id.textCancel).performClick();
		back(leaver, ma, leave);
		assertEquals(MeetupSubscribeActivity.SUBSCRIPTION_REMOVED, shadowOf(leaver).getResultCode());
		// Afterwards the row passes subscription id "0" again, the same as for a meetup never
		// joined.
		assertEquals("0", tap(ma, list(ma, R.id.lstMeetupList, 1), 0).getStringExtra(MeetupSubscribeActivity.MEETUP_SUBSCRIPTIONID));
		assertEquals("0", Request.GetXMLNodeValue(Request.getMeetupSubscriptions(ida, id, sub), "meetup_subscriptionid"));
	}

	@Test
	public void aboutOpensOnTheFirstVisitAndFromTheMenu() {
		// signIn alone leaves the first-visit flag unset, so creating MeetupActivity starts the
		// About screen straight away.
		signIn("jo.f9@meetup.test");
		MeetupActivity ma = Robolectric.buildActivity(MeetupActivity.class).setup().get();
		Intent first = shadowOf(ma).getNextStartedActivity();
		assertEquals(MeetupAboutActivity.class.getName(), first.getComponent().getClassName());
		MeetupAboutActivity about = open(MeetupAboutActivity.class, first);
		// Opening About sets the flag to false, so it does not start again by itself.
		assertFalse(prefs().getBoolean("firstTimeMeetupcentral", true));
		about.findViewById(R.id.textClose).performClick();
		assertTrue(about.isFinishing());

		// About can also be reached from the menu panel and from the options-menu item
		// launchMeeutpAbout.
		assertEquals(MeetupAboutActivity.class.getName(), pick(ma, "About Meetup Central").getComponent().getClassName());
		shadowOf(ma).clickMenuItem(R.id.launchMeeutpAbout);
		assertEquals(MeetupAboutActivity.class.getName(), shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void twoLoadsEndingTogetherHideTheProgressOnce() throws InterruptedException {
		as("jon.f1@meetup.test");
		MeetupActivity ma = openCentral(0);
		// Shows the progress first, so both hides below have a dialog to act on.
		ma.showProgressDialog("");
		// both loads end before the UI thread runs the first hide
		Thread first = new Thread(ma::HideProgressDialog), second = new Thread(ma::HideProgressDialog);
		// Both threads finish before the main looper runs anything they posted; idle() then runs
		// the queued hides in turn.
		first.start();
		second.start();
		first.join();
		second.join();
		shadowOf(Looper.getMainLooper()).idle();
		// The field must end null, with the second hide finding nothing left to dismiss.
		assertEquals(null, ma.m_pd);
	}
}
