package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ArghonTestCase {

	@Test
	public void launcherWithoutStoredLoginOpensLogin() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = nextStarted(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// asked for location and then phone at once, Android ends the phone request with an empty
		// result; the app shows no refusal it wasn't given
		splash.onRequestPermissionsResult(ArghonBaseActivity.permission.ACCESS_PHONE,
				new String[0], new int[0]);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown == null || shown instanceof android.app.ProgressDialog);
	}
}
