package utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.valrotec.arghon.WakeupMovementAlarmCheckerActivity;

/**
 * Keeps the device position up to date from the GPS and network location providers. One shared
 * tracker is made by createGPS; its position is 0,0 until a first fix or last known location
 * arrives. The home server position and the wake-up movement check are kept here as well.
 */
public class GPSTracker implements LocationListener {

	// Updates at most every 30 s or 10 m
	private static final long MIN_TIME_BETWEEN_UPDATES = 30 * 1000;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
	// A last known location older than this loses to a newer one from another provider
	private static final long STALE_LOCATION_MILLISECONDS = 2 * 60 * 1000;
	// Movement of more than this many metres counts as the user having got up
	private static final long WAKEUP_MOVEMENT_METERS = 15;

	private static GPSTracker tracker = null;
	private static boolean permissionAccess = true;

	private static double homeServerLatitude = 0;
	private static double homeServerLongitude = 0;
	private static String homeServer = "";
	private static int homeServerPort = 1753;
	private static String homeNetworkId = "";

	private static boolean wakeupPositionSet = false;
	private static double wakeupLatitude = 0;
	private static double wakeupLongitude = 0;
	private static int wakeupTimerCount = 0;

	private final Context context;
	private LocationManager locationManager;
	private Location location = null;
	private double latitude = 0;
	private double longitude = 0;
	private boolean canGetLocation = false;
	private boolean listening = false;

	/**
	 * A tracker of its own, separate from the shared one. It starts listening at once.
	 */
	public GPSTracker(Context context) {
		this.context = context.getApplicationContext();
		startLocationUpdates();
	}

	/**
	 * The shared tracker, made on first use. Later calls retry the location updates if they could
	 * not start before (for instance, before the permission was granted).
	 */
	public static synchronized GPSTracker createGPS(Context context) {
		if (tracker == null)
			tracker = new GPSTracker(context);
		else if (!tracker.listening)
			tracker.startLocationUpdates();
		return tracker;
	}

	/**
	 * The shared tracker, or null when createGPS has not run yet.
	 */
	public static GPSTracker getTracker() {
		return tracker;
	}

	/**
	 * Records whether location permission is granted. Granting it starts the shared tracker's
	 * updates if they are not running.
	 */
	public static void setPermissionAccess(boolean granted) {
		permissionAccess = granted;
		GPSTracker t = tracker;
		if (granted && t != null && !t.listening)
			t.startLocationUpdates();
	}

	public static void setHomeServerLocation(double latitude, double longitude) {
		homeServerLatitude = latitude;
		homeServerLongitude = longitude;
	}

	public static void setHomeServerConnectInfo(String server, int port, String networkId) {
		homeServer = (server == null) ? "" : server;
		homeServerPort = (port <= 0) ? 1753 : port;
		homeNetworkId = (networkId == null) ? "" : networkId;
	}

	/**
	 * Called when a wake-up alarm is dismissed: remembers where the device is now, restarts the
	 * re-check count and schedules the first movement check.
	 */
	public static void setWakeAlarmFlag(Context context) {
		GPSTracker t = createGPS(context);
		wakeupLatitude = t.latitude;
		wakeupLongitude = t.longitude;
		wakeupPositionSet = t.location != null;
		wakeupTimerCount = 0;
		WakeupMovementAlarmCheckerActivity.createLocationChecker(context);
	}

	/**
	 * True when the position has moved more than 15 m since the wake-up alarm was dismissed or
	 * since the previous check. The new position becomes the reference for the next check.
	 */
	public static boolean checkWakeupMovement(double latitude, double longitude) {
		if (!wakeupPositionSet) {
			wakeupLatitude = latitude;
			wakeupLongitude = longitude;
			wakeupPositionSet = true;
			return false;
		}
		long distance = General.calculateDistanceInMetersFromLatLong(wakeupLatitude, wakeupLongitude, latitude, longitude);
		wakeupLatitude = latitude;
		wakeupLongitude = longitude;
		return distance > WAKEUP_MOVEMENT_METERS;
	}

	public static int getWakeupTimerCount() {
		return wakeupTimerCount;
	}

	public static void incrementWakeupTimerCount() {
		wakeupTimerCount++;
	}

	/** Latitude of the last fix; 0 when there is none. Never null. */
	public Double getLatitude() {
		return Double.valueOf(latitude);
	}

	/** Longitude of the last fix; 0 when there is none. Never null. */
	public Double getLongitude() {
		return Double.valueOf(longitude);
	}

	public String getLatitudeString() {
		return String.valueOf(latitude);
	}

	public String getLongitudeString() {
		return String.valueOf(longitude);
	}

	/**
	 * True when location access is allowed and a location provider is switched on.
	 */
	public boolean canGetLocation() {
		if (!hasPermission() || locationManager == null)
			return false;
		try {
			canGetLocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			canGetLocation = false;
		}
		return canGetLocation;
	}

	private boolean hasPermission() {
		if (!permissionAccess)
			return false;
		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Takes the best last known location and asks the enabled providers for updates. Updates are
	 * delivered on the main thread, so this may be called from any thread.
	 */
	@SuppressWarnings("MissingPermission")
	private synchronized void startLocationUpdates() {
		if (listening)
			return;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null || !hasPermission())
			return;

		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
		for (String provider : providers) {
			try {
				Location last = locationManager.getLastKnownLocation(provider);
				if (isBetterLocation(last))
					setLocation(last);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (String provider : providers) {
			try {
				if (LocationManager.PASSIVE_PROVIDER.equals(provider) || !locationManager.isProviderEnabled(provider))
					continue;
				locationManager.requestLocationUpdates(provider, MIN_TIME_BETWEEN_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
				listening = true;
				canGetLocation = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// A newer location wins unless the current one is fresh and clearly more accurate
	private boolean isBetterLocation(Location candidate) {
		if (candidate == null)
			return false;
		if (location == null)
			return true;
		long age = candidate.getTime() - location.getTime();
		if (age > STALE_LOCATION_MILLISECONDS)
			return true;
		if (age < -STALE_LOCATION_MILLISECONDS)
			return false;
		if (!candidate.hasAccuracy())
			return age > 0 && !location.hasAccuracy();
		if (!location.hasAccuracy())
			return true;
		return candidate.getAccuracy() <= location.getAccuracy() || (age > 0 && candidate.getAccuracy() < location.getAccuracy() * 2);
	}

	private void setLocation(Location l) {
		location = l;
		latitude = l.getLatitude();
		longitude = l.getLongitude();
	}

	@Override
	public void onLocationChanged(Location l) {
		if (isBetterLocation(l))
			setLocation(l);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		try {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && hasPermission()) {
				locationManager.requestLocationUpdates(provider, MIN_TIME_BETWEEN_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
				listening = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
