package com.valrotec.arghon;

import java.text.SimpleDateFormat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utility.Request;

/**
 * Keeps the alarms the server sends and schedules each one to open AnnouncementActivity.
 *
 * An alarm entry has the fields of AnnouncementActivity's snooze entry, separated by form feeds:
 * time in ms, message, activityid, alarm_type, alarm_time, callbackcode, promptmessage, then the
 * snoozedata of a server alarm (absent in snooze entries) and "EOF". The entries waiting to go off
 * are kept in the preference "savedAlarms", separated by backspaces.
 */
public class NotificationDisplayActivity extends BroadcastReceiver {

	private static String SAVED_ALARMS = "savedAlarms";
	private static String ALARM_ENTRY = "alarmentry";

	@Override
	public void onReceive(Context context, Intent intent) {
		String entry = intent.getStringExtra(ALARM_ENTRY);
		if (entry == null)
			return;
		String[] f = entry.split("\f");
		SharedPreferences pref = context.getSharedPreferences(ArghonBaseActivity.PRIVATE_RESOURCE_ID, Context.MODE_PRIVATE);
		removeSavedAlarm(pref, f[2]);

		Intent i = new Intent(context, AnnouncementActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("message", f[1]);
		i.putExtra("activityid", f[2]);
		i.putExtra("alarm_type", f[3]);
		i.putExtra("alarm_time", f[4]);
		i.putExtra("callbackcode", f[5]);
		i.putExtra("promptmessage", f[6]);
		i.putExtra("snoozedata", f.length > 8 ? f[7].replace('\t', '\f') : "");
		context.startActivity(i);
	}

	/**
	 * Reads the <alarm> entries of a server reply (get_alarms, or the calendar sync), saves them and
	 * schedules each for its alarm_time. A null reply is ignored.
	 */
	public static void createAndSaveAlarms(Context context, SharedPreferences pref, String responseXml) {
		if (responseXml == null)
			return;
		NodeList list = Request.GetXMLNodeList(responseXml, "alarm");
		for (int i = 0; list != null && i < list.getLength(); i++) {
			Element n = (Element) list.item(i);
			String alarmTime = Request._xmlNodeValue(n, "alarm_time");
			long ms;
			try {
				ms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(alarmTime.replace("T", " ")).getTime();
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			// The server's snooze entry separates its fields with tabs (XML text holds no form
			// feeds); they become form feeds when the alarm goes off.
			String entry = ms + "\f" + Request._xmlNodeValue(n, "message") + "\f" + Request._xmlNodeValue(n, "activityid") + "\f"
					+ Request._xmlNodeValue(n, "alarm_type") + "\f" + alarmTime + "\f" + Request._xmlNodeValue(n, "callbackcode") + "\f"
					+ Request._xmlNodeValue(n, "promptmessage") + "\f" + Request._xmlNodeValue(n, "snoozedata") + "\fEOF";
			addBackSnoozeAlarm(context, pref, entry, Request._xmlNodeValue(n, "activityid"));
		}
	}

	/**
	 * Saves the alarm entry in place of any other of the same activityid and schedules it for the
	 * time in its first field. An empty entry (an alarm that has no snooze) does nothing.
	 */
	public static void addBackSnoozeAlarm(Context context, SharedPreferences pref, String snoozedata, String activityid) {
		if (snoozedata == null || "".equals(snoozedata))
			return;
		removeSavedAlarm(pref, activityid);
		String saved = pref.getString(SAVED_ALARMS, "");
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(SAVED_ALARMS, "".equals(saved) ? snoozedata : saved + "\b" + snoozedata);
		editor.commit();

		Intent intent = new Intent(context, NotificationDisplayActivity.class);
		intent.setPackage("com.valrotec.arghon");
		intent.putExtra(ALARM_ENTRY, snoozedata);
		// One PendingIntent per activity, so a snooze replaces the alarm it came from
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, activityid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, Long.parseLong(snoozedata.split("\f")[0]), alarmIntent);
	}

	static void removeSavedAlarm(SharedPreferences pref, String activityid) {
		String s = "";
		for (String row : pref.getString(SAVED_ALARMS, "").split("\b")) {
			String[] f = row.split("\f");
			if (f.length > 2 && !f[2].equals(activityid))
				s = "".equals(s) ? row : s + "\b" + row;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(SAVED_ALARMS, s);
		editor.commit();
	}
}
