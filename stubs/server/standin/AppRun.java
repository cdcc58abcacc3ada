/*
 * The start: runs the app from its launcher activity under Robolectric, with the "test"
 * environment and the geocoder pointed at a stand-in server started here, follows the screens it opens, and
 * prints the one it reaches (activity and visible texts). With -Darghon.user=EMAIL an account
 * of that address exists on the stand-in and is stored as logged in, so the app logs in by itself.
 * Run: mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrotec.arghon.ArghonBaseActivity;
import com.valrotec.arghon.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utility.Request;

@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void run() throws Exception {
		StandInServer server = StandInServer.start(Integer.getInteger("arghon.port", 0));
		Request.test_url = server.url();
		Request.geocode_url = server.url() + "geocode/xml";
		String user = System.getProperty("arghon.user");
		android.content.SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(ArghonBaseActivity.PRIVATE_RESOURCE_ID, Context.MODE_PRIVATE).edit()
				.putString("default_environment", "test");
		if (user != null) {
			StandInServer.Account account = server.newAccount(user, "password1");
			account.firstname = user.substring(0, user.indexOf('@'));
			prefs.putString("sUserid", user).putString("sPassword", account.password);
		}
		prefs.commit();
		System.out.println("Stand-in server at " + server.url());
		Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
		for (int step = 0; step < 5; step++) {
			Intent next = null;
			for (int i = 0; i < 250 && next == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(screen).getNextStartedActivity();
				if (next != null && next.getComponent() == null) {
					next = null;
				} else if (next == null) {
					Thread.sleep(20);
				}
			}
			if (next == null) {
				break;
			}
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen reached: " + screen.getClass().getName());
		print(screen.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
			if (!"(null)".equals(shown)) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
