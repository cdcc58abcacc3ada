package com.valrotec.arghon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import utility.GPSTracker;

/**
 * Background checker, driven by AlarmManager, that asks the server for due alarms and waiting
 * messages.
 */
public class ArghonAlarmActivity extends BroadcastReceiver {

	public ArghonAlarmActivity() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public void createActivityChecker(Context context, long alarmHours, SharedPreferences pref, GPSTracker gps) {
	}

	public static void removeMessageNotifications(Context context) {
	}

	public static boolean checkServerForAlarmsAndMessages(Context context, SharedPreferences pref, boolean showMessages, String locationIds, GPSTracker gps) {
		return false;
	}
}
