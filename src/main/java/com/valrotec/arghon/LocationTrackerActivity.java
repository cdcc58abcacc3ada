/*
 * Keeps a list of watched locations in shared preferences and checks the device position against
 * it on alarms, each check scheduling the next. Entries live under trackedLocations as rows
 * separated by a backspace character. Each row is tab-separated as id, range in meters,
 * semicolon-separated lat,lng points and creation time in milliseconds. addTracedLocation appends
 * a row and schedules a check; each alarm lands in onReceive, which reads the GPS position and
 * calls findByLatitudeLongitude. That method reports rows whose range is reached to the server on
 * a background thread, which removes them on success, and schedules the next alarm from the
 * remaining rows.
 */
package com.valrotec.arghon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.SystemClock;

import utility.GPSTracker;
import utility.General;

public class LocationTrackerActivity extends BroadcastReceiver {

    public final static int PRIVATE_MODE = 0;
    /**
     * Check intervals in minutes, in the unit createLocationChecker takes.
     */
    static long THREE_HOURS = 60 * 3;
    static long TWO_HOURS = 60 * 2;
    static long ONE_HOUR = 60;
    static long FORTY_FIVE_MINUTES = 45;
    static long THIRTY_MINUTES = 30;
    static long FIFTEEN_MINUTES = 15;
    static long TEN_MINUTES = 10;
    static long FIVE_MINUTES = 5;
    static long TWO_MINUTES = 2;

    /**
     * Column indexes within one tab-separated trackedLocations row.
     */
    static int ID_COLUMN = 0;
    static int DISTANCE_RANGE_COLUMN = 1;
    static int LOCATIONS_COLUMN = 2;
    static int TIME_CREATED_COLUMN = 3;

    /**
     * Distance tiers in meters, compared with the nearest point's distance from
     * calculateDistanceInMetersFromLatLong.
     */
    static long ONE_HUNDRED_MILES = 160934;
    static long TWENTY_FILE_MILES = 40234;
    static long FIFTEEN_MILES = 24140;
    static long FIVE_MILES = 8047;

    /**
     * Rebuilds the list without every row whose first column equals id, and commits only if such a
     * row existed, so an unknown id leaves preferences untouched. Being static synchronized, it
     * cannot interleave its read and rewrite with addTracedLocation or another removal, including
     * those on the server thread.
     */
    public static synchronized void removeMonitoredLocation(String id, SharedPreferences pref) {
        if ((id == null) || ("".equals(id)) || (pref == null)) {
            return;
        }

        String s = "";
        Boolean found = false;
        String[] listRows = pref.getString("trackedLocations", "").split("\b");
        for (int i = 0; i < listRows.length; i++) {
            String[] row = listRows[i].split(columnSplitter);

            if (!id.equals(row[0])) {
                if (s.length() == 0) {
                    s = listRows[i];
                } else {
                    s = s + "\b" + listRows[i];
                }
            } else {
                found = true;
            }
        }

        if (found) {
            Editor editor = pref.edit();
            editor.putString("trackedLocations", s);
            editor.commit();
        }
    }


    /**
     * Stores locationdata with the current time in milliseconds appended as the creation column,
     * but only if its id (first column) is not already tracked. A duplicate id changes nothing and
     * schedules no check, while a new row triggers a check in one minute.
     */
    public static synchronized void addTracedLocation(String locationdata, SharedPreferences pref, Context c) {
        if ((locationdata == null) || ("".equals(locationdata))) {
            return;
        }

        String[] row = locationdata.split(columnSplitter);

        Long n = General.getSysIimeOnMilliSeconds();
        String s = locationdata + "\t" + n.toString();
        String m_locationdata = pref.getString("trackedLocations", "");
        if ("".equals(_findId(row[0], m_locationdata))) {

            if ("".equals(m_locationdata)) {
                m_locationdata = s;
            } else {
                m_locationdata = m_locationdata + "\b" + s;
            }

            Editor editor = pref.edit();
            editor.putString("trackedLocations", m_locationdata);
            editor.commit();

            createLocationChecker(c, 1);
        }
    }

    /**
     * Returns id when some row's first column matches it, else an empty string; null or empty
     * input counts as not found.
     */
    private static String _findId(String id, String locationdata) {
        if ((id == null) || (locationdata == null) || ("".equals(id)) || ("".equals(locationdata))) {
            return "";
        }

        String[] listRows = locationdata.split("\b");
        for (int i = 0; i < listRows.length; i++) {
            String[] row = listRows[i].split(columnSplitter);

            if (id.equals(row[0])) {
                return id;
            }
        }

        return "";
    }

    /**
     * Scans every tracked row against the given position. Rows with fewer than four columns or
     * unparseable numbers are removed from preferences and skipped. A row with any point inside
     * its range is collected for the server report and adds no interval. For the other rows, the
     * nearest point's distance and the row's age pick an interval, and the smallest over all rows
     * schedules the next alarm; if every row matched, no alarm is set here.
     */
    public static void findByLatitudeLongitude(Double gps_latitude, Double gps_longitude, SharedPreferences pref, Context c) {
        if ((gps_latitude == null) || (gps_longitude == null) || (pref == null) || (c == null)) {
            return;
        }

        String locationdata = pref.getString("trackedLocations", "");
        if ((locationdata == null) || ("".equals(locationdata))) {
            return;
        }

        String[] listRows = locationdata.split("\b");
        long timeNow = General.getSysIimeOnMilliSeconds();
        double latitude = gps_latitude;
        double longitude = gps_longitude;

        String eventidToRemove = "";
        Long nextTimeToCheck = null;

        rows: for (int i = 0; i < listRows.length; i++) {
            if ("".equals(listRows[i])) {
                continue;
            }

            String[] row = listRows[i].split("\t");

            if (row.length >= 4) {
                String[] locations = row[LOCATIONS_COLUMN].split(";");
                // Starts above every distance tier, so a row whose points are all empty falls into
                // the farthest tier.
                long min_distance = 9999999;
                long range;
                long timeCreated;

                boolean found = false;

                try {
                    range = (long) Double.parseDouble(row[DISTANCE_RANGE_COLUMN]);
                    timeCreated = Long.parseLong(row[TIME_CREATED_COLUMN]);
                } catch (Exception error) {
                    removeMonitoredLocation(row[ID_COLUMN], pref);
                    continue;
                }

                for (int k = 0; k < locations.length; k++) {
                    if ("".equals(locations[k])) {
                        continue;
                    }

                    String[] lat_lng = locations[k].split(",");
                    double lat;
                    double lng;

                    try {
                        lat = Double.parseDouble(lat_lng[0]);
                        lng = Double.parseDouble(lat_lng[1]);
                    } catch (Exception error) {
                        removeMonitoredLocation(row[ID_COLUMN], pref);
                        // One bad point invalidates the whole row, so the loop moves on to the
                        // next row rather than the next point.
                        continue rows;
                    }

                    long distance = General.calculateDistanceInMetersFromLatLong(lat, lng,
                            latitude, longitude);

                    if (distance < min_distance) {
                        min_distance = distance;
                    }

                    // Matched ids are joined with commas, the separator
                    // updateServerLocationReminder splits on.
                    if (distance <= range) {
                        if (eventidToRemove.length() == 0) {
                            eventidToRemove = row[ID_COLUMN];
                        } else {
                            eventidToRemove = eventidToRemove + "," + row[ID_COLUMN];
                        }

                        found = true;
                        break;
                    }
                }

                if (found) {
                    continue;
                }

                // Age in whole minutes since the row was added.
                long elapesedMinutes = (timeNow - timeCreated) / 60000;

                // Example: a nearest point 30000 m away lies between FIFTEEN_MILES and
                // TWENTY_FILE_MILES. At 90 minutes old (over ONE_HOUR, not over THREE_HOURS), that
                // row gets TEN_MINUTES.
                long nextTime;
                if (min_distance > ONE_HUNDRED_MILES) {
                    //100+ miles away
                    if (elapesedMinutes > THREE_HOURS) {
                        nextTime = ONE_HOUR;
                    } else {
                        nextTime = THIRTY_MINUTES;
                    }
                } else if (min_distance > TWENTY_FILE_MILES) {
                    //25+ miles away
                    if (elapesedMinutes > THREE_HOURS) {
                        nextTime = THIRTY_MINUTES;
                    } else {
                        nextTime = FIFTEEN_MINUTES;
                    }

                } else if (min_distance > FIFTEEN_MILES) {
                    //15+ miles away
                    if (elapesedMinutes > THREE_HOURS) {
                        nextTime = THIRTY_MINUTES;
                    } else if (elapesedMinutes > ONE_HOUR) {
                        nextTime = TEN_MINUTES;
                    } else {
                        nextTime = FIVE_MINUTES;
                    }

                } else if (min_distance > FIVE_MILES) {
                    //5+ miles away
                    if (elapesedMinutes > THREE_HOURS) {
                        nextTime = FIFTEEN_MINUTES;
                    } else if (elapesedMinutes > ONE_HOUR) {
                        nextTime = TEN_MINUTES;
                    } else {
                        nextTime = FIVE_MINUTES;
                    }

                } else {
                    if (elapesedMinutes > THREE_HOURS) {
                        nextTime = TEN_MINUTES;
                    } else if (elapesedMinutes > ONE_HOUR) {
                        nextTime = FIVE_MINUTES;
                    } else {
                        nextTime = TWO_MINUTES;
                    }
                }

                // Keeps the shortest interval, so the row needing the soonest check sets the next
                // alarm.
                if ((nextTimeToCheck == null) || (nextTimeToCheck > nextTime)) {
                    nextTimeToCheck = nextTime;
                }
            } else {
                removeMonitoredLocation(row[ID_COLUMN], pref);
            }
        }

        if (eventidToRemove.length() != 0) {
            updateServerLocationReminder(c, eventidToRemove, true);
        }

        if (nextTimeToCheck != null) {
            createLocationChecker(c, nextTimeToCheck);
        }
    }

    /**
     * Schedule a single location check after the given number of minutes
     */
    public static void createLocationChecker(Context context, long minutes) {
        AlarmManager alarmMgr = null;
        PendingIntent pendingIntent = null;


        alarmMgr = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
        Intent intent = new Intent(context, LocationTrackerActivity.class);
        intent.setPackage("com.valrotec.arghon");

        // Negative values or values over one day fall back to 120 minutes. Zero becomes 5000 ms;
        // otherwise minutes are turned into milliseconds, so 15 becomes 900000.
        if ((minutes < 0) || (minutes > 60 * 24) ){
            minutes = 2 * 60;
        }

        if (minutes == 0) {
            minutes = 5 * 1000;
        } else {
            minutes = minutes * 60 * 1000;
        }

        // The same request code and an equal intent are used each time, so the PendingIntent is
        // reused and set replaces any earlier pending check; at most one check alarm is
        // outstanding.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // An elapsed-realtime wakeup alarm counts time spent asleep and wakes the device when it
        // fires.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + minutes, pendingIntent);
    }


    /**
     * Alarm entry point: reads the current GPS position and runs a check, which schedules the next
     * alarm if rows remain unmatched.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = context.getSharedPreferences(
                "com.valrotec.com.arghon.app", Context.MODE_PRIVATE);

        GPSTracker m_gps = GPSTracker.createGPS(context);

        findByLatitudeLongitude(m_gps.getLatitude(), m_gps.getLongitude(), pref, context);
    }

    /**
     * Runs the server call on a new thread, and ids are dropped only if
     * ArghonAlarmActivity.checkServerForAlarmsAndMessages returns true. With locationid true, each
     * comma-separated id is removed from trackedLocations; otherwise the whole notificationIds
     * string is removed as one id from trackedNumbers. On false the rows stay and are reported
     * again on a later check.
     */
    static public final void updateServerLocationReminder(final Context context, final String notificationIds, final Boolean locationid) {
        final SharedPreferences pref = context.getSharedPreferences(
                "com.valrotec.com.arghon.app", Context.MODE_PRIVATE);

        Thread t = new Thread(new Runnable() {
            public void run() {
                GPSTracker gps = GPSTracker.createGPS(context);
                if (ArghonAlarmActivity.checkServerForAlarmsAndMessages(context, pref, false, notificationIds, gps)) {
                    if (locationid) {
                        String[] ids = notificationIds.split(",");

                        for (int i = 0; i < ids.length; i++) {
                            if (!"".equals(ids[i])) {
                                removeMonitoredLocation(ids[i], pref);
                            }
                        }
                    } else {
                        removeMonitoredNumber(notificationIds, pref);
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Same rebuild-and-commit-if-found logic as removeMonitoredLocation, applied to the
     * trackedNumbers list.
     */
    static public void removeMonitoredNumber(String id, SharedPreferences pref) {
        if ((id == null) || ("".equals(id)) || (pref == null)) {
            return;
        }

        String s = "";
        Boolean found = false;
        String[] listRows = pref.getString("trackedNumbers", "").split("\b");
        for (int i = 0; i < listRows.length; i++) {
            String[] row = listRows[i].split(columnSplitter);

            if (!id.equals(row[ID_COLUMN])) {
                if (s.length() == 0) {
                    s = listRows[i];
                } else {
                    s = s + "\b" + listRows[i];
                }
            } else {
                found = true;
            }
        }

        if (found) {
            Editor editor = pref.edit();
            editor.putString("trackedNumbers", s);
            editor.commit();
        }
    }

    /**
     * Column separator used to split rows when matching ids.
     */
    public static String columnSplitter = "\t";
}
