package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;

import utility.Request;

public class MeetupTest extends ArghonTestCase {

	static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));

	/** Signs in and returns the session id; Meetup Central's first-visit About is taken as seen. */
	static String as(String email) {
		signIn(email);
		prefs().edit().putBoolean("firstTimeMeetupcentral", false).commit();
		return prefs().getString("key_Session_Id", null);
	}

	/** Creates the member's private channel and returns {id, access code}. */
	static String[] channel(String sid, String name) {
		String reply = Request.createMeetupPrivateChannel(sid, "0", name, "A channel for the tests here", "1");
		return new String[] { Request.GetXMLNodeValue(reply, "meetupcentral_org_id"), Request.GetXMLNodeValue(reply, "accesscode") };
	}

	static String meetup(String sid, String org, String subject, String date, String start, String end) {
		return Request.GetXMLNodeValue(Request.createMeetup(sid, "0", org, "party", subject, "Town hall", date, date, start, end, "0",
				"Everyone is welcome", "-1", "0", "0", "0", "0"), "meetupid");
	}

	static MeetupActivity openCentral() {
		MeetupActivity ma = Robolectric.buildActivity(MeetupActivity.class).setup().get();
		waitFor(() -> ((Spinner) ma.findViewById(R.id.spMeetupCentrals)).getCount() > 0);
		return ma;
	}

	static ListView meetupList(MeetupActivity ma, int count) {
		ListView list = (ListView) ma.findViewById(R.id.lstMeetupList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void channelMeetupsShowToEveryMember() {
		String ann = as("ann.f1@meetup.test");
		String[] channel = channel(ann, "Ann's book club F1");
		meetup(ann, channel[0], "Reading night in the hall", TODAY, "23:58:00", "23:59:00");
		as("bob.f1@meetup.test");
		Request.JoinMeetupPrivateChannel(prefs().getString("key_Session_Id", null), channel[1]);

		MeetupActivity ma = openCentral();
		Spinner channels = (Spinner) ma.findViewById(R.id.spMeetupCentrals);
		assertEquals(2, channels.getCount());
		assertEquals("Meetups @ Ann's book club F1", channels.getItemAtPosition(1));
		channels.setSelection(1);
		ListView list = meetupList(ma, 1);
		assertEquals("Reading night in the hall", rowText(list, 0, R.id.meetuptitle));
		assertEquals(TODAY + " at 11:58PM to 11:59PM", rowText(list, 0, R.id.txtMeetupDate));
	}
}
