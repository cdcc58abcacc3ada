/*
 * Schedules a single wakeup broadcast to itself 20 seconds ahead. On receipt it asks GPSTracker
 * whether the device has moved since wakeup; if it has and fewer than 5 re-checks have been
 * counted, it increments the count and schedules another check. With no tracker, or once either
 * condition fails, the chain stops.
 */
package com.valrotec.arghon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import utility.GPSTracker;

public class WakeupMovementAlarmCheckerActivity extends BroadcastReceiver {

    public static void createLocationChecker(Context context) {
    	AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	Intent intent = new Intent(context, WakeupMovementAlarmCheckerActivity.class);
    	intent.setPackage("com.valrotec.arghon");

    	
        // request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new call replaces
        // the pending alarm instead of adding another.
        PendingIntent alarmIntent = 
                PendingIntent.getBroadcast(context, 0, intent, 
                                           PendingIntent.FLAG_UPDATE_CURRENT);

        // check again in 20 seconds
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+20 * 1000, alarmIntent);
    	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (GPSTracker.getTracker()!=null)
		{
			boolean moved =GPSTracker.checkWakeupMovement(
					GPSTracker.getTracker().getLatitude(),GPSTracker.getTracker().getLongitude());
			// for example, after five re-checks the count reaches 5 and no further alarm is set,
			// even if the device moved.
			if (moved && GPSTracker.getWakeupTimerCount()<5)
			{
				GPSTracker.incrementWakeupTimerCount();
				createLocationChecker(context);
			}
		}

	}
		
 }
