package com.valrotec.arghon;

import java.util.ArrayList;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utility.ChatMessage;
import utility.GPSTracker;
import utility.General;
import utility.Request;

/**
 * Background checker, driven by AlarmManager, that asks the server for due alarms and waiting
 * messages.
 */
public class ArghonAlarmActivity extends BroadcastReceiver {

	/**
	 * Fixed ID, so each "messages waiting" notification replaces the previous one.
	 */
	private static int MESSAGE_NOTIFICATION_ID = 9998;

	public ArghonAlarmActivity() {
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		final SharedPreferences pref = context.getSharedPreferences(ArghonBaseActivity.PRIVATE_RESOURCE_ID, Context.MODE_PRIVATE);
		final GPSTracker gps = GPSTracker.createGPS(context);
		// The check goes to the server, so it runs off the main thread; goAsync keeps the
		// broadcast, and with it the process, alive until the check is done
		final PendingResult broadcast = goAsync();
		new Thread(new Runnable() {
			public void run() {
				try {
					checkServerForAlarmsAndMessages(context, pref, true, "", gps);
				} finally {
					broadcast.finish();
				}
			}
		}).start();
	}

	/**
	 * Checks at once and then every alarmHours hours. The same request code and intent reuse one
	 * PendingIntent, so a second call replaces the first schedule.
	 */
	public void createActivityChecker(Context context, long alarmHours, SharedPreferences pref, GPSTracker gps) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, ArghonAlarmActivity.class);
		intent.setPackage("com.valrotec.arghon");
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), alarmHours * AlarmManager.INTERVAL_HOUR, alarmIntent);
	}

	public static void removeMessageNotifications(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(MESSAGE_NOTIFICATION_ID);
	}

	/**
	 * Asks the server for the alarms due next (locationIds names reminders whose place was
	 * reached) and schedules them. With showMessages, unread messages are counted and, unless a
	 * message screen is open, offered in a notification that opens them in MessageViewerActivity.
	 * Returns true when the server answered.
	 */
	public static boolean checkServerForAlarmsAndMessages(Context context, SharedPreferences pref, boolean showMessages, String locationIds, GPSTracker gps) {
		String responseXml = Request.getNextAlarmNotifications(pref.getString("key_Session_Id", ""),
				Request.createXmlNode("notificationids", locationIds), gps.getLatitudeString(), gps.getLongitudeString(), "", "",
				"", Request.deviceType, "");
		if (responseXml == null || !"0".equals(Request.GetXMLNodeValue(responseXml, "errorcode")))
			return false;

		NotificationDisplayActivity.createAndSaveAlarms(context, pref, responseXml);

		if (showMessages) {
			ArrayList<String> messageList = new ArrayList<String>();
			NodeList list = Request.GetXMLNodeList(responseXml, "chatmessage");
			for (int i = 0; list != null && i < list.getLength(); i++) {
				Element n = (Element) list.item(i);
				messageList.add(new ChatMessage(Request._xmlNodeValue(n, "messageid"), Request._xmlNodeValue(n, "sendername"),
						Request._xmlNodeValue(n, "senderimageurl"), Request._xmlNodeValue(n, "senderid"), Request._xmlNodeValue(n, "memberid"),
						Request._xmlNodeValue(n, "message"), Request._xmlNodeValue(n, "timestamp"), Request._xmlNodeValue(n, "imageurl"),
						Request._xmlNodeValue(n, "sex"), Request._xmlNodeValue(n, "readstatus"), Request._xmlNodeValue(n, "groupname"),
						Request._xmlNodeValue(n, "groupid"), Request._xmlNodeValue(n, "replyto")).serialize());
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("messageWaitingCount", messageList.size());
			editor.commit();
			if (messageList.size() > 0 && !General.InsideMessageScreen)
				showMessageNotification(context, messageList);
		}
		return true;
	}

	static void showMessageNotification(Context context, ArrayList<String> messageList) {
		Intent intent = new Intent(context, MessageViewerActivity.class);
		intent.putStringArrayListExtra("messageList", messageList);
		intent.putExtra("messagepos", 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getResources().getString(R.string.arghonmymessage))
				.setContentText(messageList.size() + " " + context.getResources().getString(R.string.arghonmessage))
				.setContentIntent(pendingIntent).setAutoCancel(true).setNumber(messageList.size());
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, mBuilder.build());
	}
}
