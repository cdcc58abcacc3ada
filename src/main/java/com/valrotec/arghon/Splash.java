/*
 * Startup screen: it picks a background for the orientation, points Request at the URL for the
 * stored environment, then logs in on a background thread with the saved credentials. On success
 * it copies fields from the XML response into preferences, opens CommunicationActivity, and either
 * shows the change-password screen or starts the alarm and location checkers. A missing password,
 * a failed login or an exception before success opens LoginActivity instead. The activity finishes
 * itself whenever it pauses.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ImageView;

import utility.CalendarUtil;
import utility.GPSTracker;
import utility.General;
import utility.Request;

// handles application startup and background updates

public class Splash extends ArghonBaseActivity {

	// Controls
	ImageView background_image;

	@Override
	void setCommunicationsURL() {
		// only "dev", "demo" and "test" pick other URLs; any other value, including the "live"
		// default, uses the live URL.
		String def_env = m_pref.getString("default_environment", "live");

		if ("dev".equals(def_env))
			Request.default_url = Request.dev_url;
		else if ("demo".equals(def_env))
			Request.default_url = Request.demo_url;
		else if ("test".equals(def_env))
			Request.default_url = Request.test_url;
		else
			Request.default_url = Request.live_url;

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// cleared again in onPause.
		General.InsideSplashScreen = true;
		checkPermission(permission.ACCESS_LOCATION);
		checkPermission(permission.ACCESS_PHONE);
		// start up the device tracker to ensure that the device ids is loaded
		final GPSTracker gps = GPSTracker.createGPS(this);
		background_image = (ImageView) findViewById(R.id.background_image);
		Configuration config = getResources().getConfiguration();

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			background_image
					.setBackgroundResource(R.drawable.splashscreen_horizontal_splash);
		else {

			Rect rectangle = new Rect();
			getWindowManager().getDefaultDisplay().getRectSize(rectangle);

			float whRatio=(float)rectangle.bottom/(float)rectangle.right;
			background_image
			.setBackgroundResource(R.drawable.splashscreen_13_640_960);
		}

		// set up the comms url
		Request.deviceType = General.getDeviceType(getApplicationContext());
		// the URL must be set before the thread starts, because Request.Login runs inside it.
		setCommunicationsURL();
		// the login runs off the UI thread; authenicated records success so that the fallbacks
		// open the login screen only when login did not succeed. gps is final so the thread can
		// read its coordinates.
		Thread timer = new Thread() {
			public void run() {
				boolean authenicated = false;
				try {

					String sUserName = m_pref.getString("sUserid", null);
					String sPassword = m_pref.getString("sPassword", null);
					// login is tried only when a password is stored; the username may still be
					// null.
					if (sPassword != null) {
						final String responseText = Request.Login(sUserName,
								sPassword, "");
						String errorcode = Request.GetXMLNodeValue(
								responseText, "errorcode");
						// success needs a response and an errorcode of exactly "0"; anything else
						// leaves authenicated false.
						if (!(responseText == null || errorcode == null || !("0"
								.equals(errorcode)))) {

							SharedPreferences.Editor editor = m_pref.edit();
							String alarmHours = Request.GetXMLNodeValue(
									responseText, "alarmhours");
							// missing or empty alarm hours default to 2; a non-numeric value makes
							// parseInt throw, and the catch opens the login screen.
							if (alarmHours == null || "".equals(alarmHours))
								alarmHours = "2";

                            // don't show as we are online again
                            ArghonAlarmActivity.removeMessageNotifications(getApplicationContext());

							editor.putString("key_Session_Id",
									Request.GetXMLNodeValue(responseText,
											"sessionid"));
							editor.putString("sRealUsername",
									Request.GetXMLNodeValue(responseText,
											"username"));
							editor.putString("uniqueid",
									Request.GetXMLNodeValue(responseText,
											"uniqueid"));
							editor.putString("a_mid",
									Request.GetXMLNodeValue(responseText, "md"));
							editor.putString("arghon_address_lookup",
									Request.GetXMLNodeValue(responseText,
											"arghon_address_lookup"));

							editor.putString("ssex",
									Request.GetXMLNodeValue(responseText,
											"sex"));
							editor.putString("userimageurl",
									Request.GetXMLNodeValue(responseText,
											"userimageurl"));
							editor.putString("twelvehourclock",
									Request.GetXMLNodeValue(responseText,
											"twelvehourclock"));


							editor.putBoolean("showemailsetup",
									"1".equals(Request.GetXMLNodeValue(responseText,
											"showemailsetup")));

							editor.putInt("alarmHours",
									Integer.parseInt(alarmHours));

							editor.putString("sMessage", "");
							
							//Load the home info
							if (!"".equals(nonNull(m_pref
									.getString("homeserver", null)))) {
								// save the home server position
								editor.putFloat("home_latitude",
										gps.getLatitude().floatValue());
								// with a home server configured, the current GPS fix is saved as
								// the home position and passed to GPSTracker.
								editor.putFloat("home_longitude",
										gps.getLongitude().floatValue());
								GPSTracker.setHomeServerLocation(
										gps.getLatitude().floatValue(),
										gps.getLongitude().floatValue());

								
								String server = m_pref.getString("homeserver",
										"");
								String networkid = m_pref.getString(
										"homenetworkid", "");
								// the port falls back to 1753 when none is stored.
								int portnum = m_pref.getInt("homeserverport",
										1753);
								GPSTracker.setHomeServerConnectInfo(server,
										portnum, networkid);

							}

							// commit writes synchronously, so the values are stored before
							// CommunicationActivity starts.
							editor.commit();
							// launch the main user screen, and pass it an extra
							// to
							// signal that you have just authenticated
							// (otherwise you
							// skip the entire process)
							Intent openMainActivity = new Intent(
									getApplicationContext(),
									CommunicationActivity.class);
							openMainActivity.putExtra(
									"authenticate_success", true);
							startActivity(openMainActivity);
							General.InsideCommScreen = true;
							// set before the later steps so that an exception in them does not
							// also open the login screen.
							authenicated = true;
							// initialize the calendar synchronization tool
							CalendarUtil.createCalendarSyncTimer(getApplicationContext());
								

							// any changepassword node, even an empty one, sends the user to change
							// the password, and the background checkers are not started.
							if (Request.GetXMLNodeValue(responseText,
									"changepassword") != null) {
								// redirect them to the change password
								// screen
								Intent i = new Intent(
										getApplicationContext(),
										ChangePasswordActivity.class);
								i.putExtra("sEmail", sUserName);
								i.putExtra(
										"key_Session_Id",
										Request.GetXMLNodeValue(responseText,
												"sessionid"));

								startActivity(i);
								overridePendingTransition(R.anim.slide_in_up,
										R.anim.slide_right);

							} else {
								// sart watching for background tasks
								ArghonAlarmActivity alarm = new ArghonAlarmActivity();
								// background job that queys the messages
								alarm.createActivityChecker(
										getApplicationContext(),
										Long.parseLong(alarmHours), m_pref,gps);
										
								// for location monitoring
								LocationTrackerActivity
										.createLocationChecker(
												getApplicationContext(), 0);

							}
							authenicated = true;

						}
					}

					// redirect them tothe login scree
					if (!authenicated) {
						// reached without success, for example with no stored password or a
						// non-zero errorcode.
						Intent openMainActivity = new Intent(
								getApplicationContext(), LoginActivity.class);
						startActivity(openMainActivity);
						overridePendingTransition(R.anim.slide_left,
								R.anim.slide_right);
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (!authenicated) {
						Intent openLogin = new Intent(
								getApplicationContext(), LoginActivity.class);
						startActivity(openLogin);
					}
				}
			}
		};
		timer.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			background_image
					.setBackgroundResource(R.drawable.splashscreen_horizontal_splash);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			background_image
					.setBackgroundResource(R.drawable.splashscreen_13_640_960);
		}

	}

	@Override
	protected void onPause() {
		// finishing on every pause keeps this screen from remaining behind the screen it opened.
		General.InsideSplashScreen = false;
		super.onPause();
		finish();
	}

}
