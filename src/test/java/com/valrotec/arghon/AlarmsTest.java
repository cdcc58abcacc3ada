/*
 * Follows reminders from the background check to the announcement screen. check() runs
 * ArghonAlarmActivity's checker, fires the check broadcast and waits for a reminder alarm aimed at
 * NotificationDisplayActivity; goOff delivers an alarm's intent to that receiver and builds the
 * AnnouncementActivity it starts. scheduled finds an alarm by its receiver class and cancels it,
 * so each later lookup sees the alarm set afterwards. The tests snooze by button or by speech and
 * follow the alarms that result.
 */
package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import standin.MessageServices;
import standin.StandInServer.Account;
import utility.GPSTracker;

/** The background check fetches reminders, which go off as announcements; snooze. */
public class AlarmsTest extends ArghonTestCase {

	final Application app = RuntimeEnvironment.getApplication();
	final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	final ShadowAlarmManager alarms = shadowOf(alarmManager);

	/** The scheduled alarm that broadcasts to the receiver, removed from the schedule. */
	ScheduledAlarm scheduled(Class<?> receiver) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(receiver.getName())) {
				// Cancelled so that a later lookup for the same receiver finds the newly scheduled
				// alarm, not this one.
				alarmManager.cancel(alarm.operation);
				return alarm;
			}
		}
		return null;
	}

	/** Lets the alarm go off and opens the announcement it starts. */
	AnnouncementActivity goOff(ScheduledAlarm alarm) {
		// Calls onReceive directly with the alarm's saved intent instead of waiting for the clock.
		new NotificationDisplayActivity().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		Intent announce = shadowOf(app).getNextStartedActivity();
		assertEquals(AnnouncementActivity.class.getName(), announce.getComponent().getClassName());
		return Robolectric.buildActivity(AnnouncementActivity.class, announce).setup().get();
	}

	/** The background check the app's start sets up goes off; returns the alarm it scheduled. */
	ScheduledAlarm check() {
		// The argument 2 sets the check interval, asserted below as two hours.
		new ArghonAlarmActivity().createActivityChecker(app, 2, prefs(), GPSTracker.createGPS(app));
		ScheduledAlarm check = scheduled(ArghonAlarmActivity.class);
		assertEquals(2 * AlarmManager.INTERVAL_HOUR, check.interval);
		app.sendBroadcast(shadowOf(check.operation).getSavedIntent());
		// The check fetches reminders on a worker thread; this waits until it has scheduled
		// something.
		assertTrue(waitFor(() -> !alarms.getScheduledAlarms().isEmpty()));
		return scheduled(NotificationDisplayActivity.class);
	}

	@Test
	public void dueReminderIsAnnouncedAndSnoozed() {
		Account ann = signIn("alarmed@example.com");
		// Thirty minutes ahead, truncated to whole seconds, because the reminder alarm's trigger
		// time is compared to it exactly.
		Date due = new Date((System.currentTimeMillis() / 1000 + 30 * 60) * 1000);
		MessageServices.addReminder(ann, "reminder", "Dentist at ten", due, "show my calendar");
		ScheduledAlarm reminder = check();
		assertEquals(due.getTime(), reminder.triggerAtTime);

		CommunicationActivity mainScreen = CommunicationActivity.mca;
		CommunicationActivity.mca = null; // the main screen is not open
		AnnouncementActivity announcement = goOff(reminder);
		CommunicationActivity.mca = mainScreen;
		assertEquals("Dentist at ten", ((TextView) announcement.findViewById(R.id.txtMessage)).getText().toString());
		// The notification with id 9999 opens ArghonLauncher when tapped.
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9999);
		assertEquals(ArghonLauncher.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		// Tapping the message reads it aloud.
		announcement.findViewById(R.id.txtMessage).performClick();
		assertEquals("Dentist at ten", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// snooze: the server's snooze entry brings it back ten minutes after its time
		announcement.findViewById(R.id.btnSnooze).performClick();
		assertEquals("Alarm snoozed.", ShadowToast.getTextOfLatestToast());
		ScheduledAlarm snoozed = scheduled(NotificationDisplayActivity.class);
		// The snoozed alarm comes back ten minutes after the original due time, not after the
		// moment of snoozing.
		assertEquals(due.getTime() + 10 * 60 * 1000, snoozed.triggerAtTime);
		assertEquals("Dentist at ten", ((TextView) goOff(snoozed).findViewById(R.id.txtMessage)).getText().toString());
	}

	@Test
	public void spokenNotNowSnoozesAndDismissedWakeAlarmChecksMovement() {
		Account sleeper = signIn("sleeper@example.com");
		MessageServices.addReminder(sleeper, "alarm", "Time to get up", new Date(System.currentTimeMillis() + 60 * 1000), "");
		AnnouncementActivity announcement = goOff(check());
		// Taken right after the announcement opens; the spoken snooze is expected 18 minutes
		// later, within five seconds.
		long now = System.currentTimeMillis();
		// answered aloud once the announcement listens
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("not now")));
		// Feeds the recognizer a result of "not now", as if the user had said it.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		ScheduledAlarm snoozed = scheduled(NotificationDisplayActivity.class);
		assertTrue(Math.abs(snoozed.triggerAtTime - (now + 18 * 60 * 1000)) < 5000);

		goOff(snoozed).findViewById(R.id.btnClose).performClick();
		ScheduledAlarm movement = scheduled(WakeupMovementAlarmCheckerActivity.class);
		// Closing a wake-up alarm schedules a movement check that uses elapsed real time and wakes
		// the device.
		assertTrue(movement != null && movement.type == AlarmManager.ELAPSED_REALTIME_WAKEUP);
	}
}
