package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ArghonTestCase {

	@Test
	public void launcherWithoutStoredLoginOpensLogin() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = nextStarted(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
