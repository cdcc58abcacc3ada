package com.valrotec.arghon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Keeps the alarms the server sends and schedules each one to open AnnouncementActivity.
 */
public class NotificationDisplayActivity extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public static void createAndSaveAlarms(Context context, SharedPreferences pref, String responseXml) {
	}

	public static void addBackSnoozeAlarm(Context context, SharedPreferences pref, String snoozedata, String activityid) {
	}
}
