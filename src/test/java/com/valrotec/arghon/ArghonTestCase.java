package com.valrotec.arghon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import utility.Request;

/**
 * Base of the app's tests: the stand-in server runs in-process, and the app's "test"
 * environment points at it, as a user who passed the environment gate would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ArghonTestCase {

	protected static final StandInServer server;

	static {
		try {
			server = StandInServer.start(0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("arghon.test_url", server.url());
	}

	@Before
	public void pointAtStandIn() {
		Request.test_url = server.url();
		Request.default_url = server.url();
		prefs().edit().putString("default_environment", "test").commit();
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(ArghonBaseActivity.PRIVATE_RESOURCE_ID, Context.MODE_PRIVATE);
	}

	/** An account on the stand-in, logged in as LoginActivity leaves it. */
	protected static StandInServer.Account signIn(String email) {
		StandInServer.Account account = server.account(email);
		if (account == null) {
			account = server.newAccount(email, "secret1");
			account.firstname = email.substring(0, email.indexOf('@'));
		}
		prefs().edit().putString("key_Session_Id", server.newSession(account)).putString("sRealUsername", account.name())
				.putString("sUserid", email).putString("sPassword", account.password).commit();
		return account;
	}

	/** Types the text into the activity's field, as a user would. */
	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Runs what worker threads posted to the main thread until the condition holds (at most thirty
	 * seconds), and returns whether it does.
	 */
	protected static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The list's row at that position as the list lays it out on the screen, scrolled to as a user would. */
	protected static View onScreen(ListView list, int position) {
		list.setSelection(position);
		assertTrue(waitFor(() -> !list.isLayoutRequested() && list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition()));
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The row of a list whose text view of that id shows the text, scrolled to as a user would, as the list lays it out. */
	protected static View row(ListView list, int textId, String text) {
		waitFor(() -> list.getChildCount() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			View row = onScreen(list, i);
			if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * The next screen the given activity started (permission requests passed over), waiting for a
	 * worker thread to start it.
	 */
	protected static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor(() -> {
			do {
				next[0] = shadowOf(activity).getNextStartedActivity();
			} while (next[0] != null && next[0].getComponent() == null);
			return next[0] != null;
		});
		return next[0];
	}

	/** Taps the screen's menu button, then the item on the pop-up menu, and hands the menu's answer back. */
	protected static void chooseFromMenu(Activity screen, int item) {
		screen.findViewById(R.id.btnMenuButton).performClick();
		Intent open = nextStarted(screen);
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, open).setup();
		menu.get().findViewById(item).performClick();
		// the chosen item shows highlighted for a moment before the menu closes with it
		assertFalse(menu.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		shadowOf(screen).receiveResult(open, shadowOf(menu.get()).getResultCode(), shadowOf(menu.get()).getResultIntent());
		menu.pause().stop().destroy();
	}

	/** The message of the latest dialog other than a progress dialog, waiting for it to show. */
	protected static String dialogText() {
		AlertDialog[] dialog = new AlertDialog[1];
		waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && !(dialog[0] instanceof ProgressDialog));
		return dialog[0] == null ? null : String.valueOf(shadowOf(dialog[0]).getMessage());
	}
}
