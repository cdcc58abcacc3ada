/*
 * Checks that settings are saved, loaded back and applied by the main screen, and that cancel
 * drops edits. It also checks the settings menu's links and calendar sync removal, how the start
 * screen explains a refused location permission, and the external e-mail account's whole life
 * through the setup screen and the server. The helper setUpMail is shared by the e-mail tests and
 * returns the finished setup screen so its toast and result can be read.
 */
package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import utility.Request;

/** Settings, the permissions explanation, and the external e-mail account. */
public class SettingsJobsTest extends ArghonTestCase {

	private static View withText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT gathers every view in the window whose text matches; the first one
		// is returned, or null when there is none.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	private static String started(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void settingsAreSavedAndTheMainScreenAppliesThem() {
		signIn("settings@example.com");
		// Preferences are written before any screen starts, so the settings screen and the main
		// screen both read these values when they are built.
		prefs().edit().putString("uniqueid", "AR-1234").putBoolean("autoplayvideo", false).putBoolean("use_orangesplash", true).commit();
		ActivityController<CommunicationActivity> main = Robolectric.buildActivity(CommunicationActivity.class, new Intent().putExtra("authenticate_success", true)).setup();
		CommunicationActivity screen = main.get();
		chooseFromMenu(screen, R.id.ApplicationSettings);
		Intent open = nextStarted(screen);
		ArghonSettingsActivity settings = Robolectric.buildActivity(ArghonSettingsActivity.class, open).setup().get();
		assertEquals("AR-1234", ((TextView) settings.findViewById(R.id.public_id)).getText().toString());
		// With no stored value the field shows 6 hours.
		assertEquals("6", ((TextView) settings.findViewById(R.id.etImageCachingHours)).getText().toString());
		type(settings, R.id.etImageCachingHours, "100");
		settings.findViewById(R.id.cbautoplayvideo).performClick();
		settings.findViewById(R.id.cbShowFlightTrackOnMainPage).performClick();
		settings.findViewById(R.id.textSave).performClick();

		assertTrue(settings.isFinishing());
		// 100 was typed but 48 is stored, so the screen caps the cache time at 48 hours.
		assertEquals(48, prefs().getInt("imagecachehours", 0));
		assertTrue(prefs().getBoolean("use_orangesplash", false)); // the start screen's colour, shown as stored, stays
		shadowOf(screen).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		// The main screen keeps the hours as milliseconds once it gets the result: 48 × 60 × 60 ×
		// 1000 = 172,800,000.
		assertEquals(48L * 60 * 60 * 1000, screen.imagecachehours);
		assertTrue(screen.autoplayvideo);
		assertEquals(View.GONE, screen.findViewById(R.id.flight_button).getVisibility());
		// Taking the main screen through its lifecycle ends it before the next test.
		main.pause().stop().destroy();
	}

	@Test
	public void cancelDropsEditsThatARebuildKept() {
		signIn("cancel@example.com");
		ActivityController<ArghonSettingsActivity> settings = Robolectric.buildActivity(ArghonSettingsActivity.class).setup();
		settings.get().findViewById(R.id.cbautoplayvideo).performClick();
		// Recreating the screen keeps the ticked box as view state even though nothing has been
		// saved yet.
		settings.recreate();
		assertTrue(((CheckBox) settings.get().findViewById(R.id.cbautoplayvideo)).isChecked());
		settings.get().findViewById(R.id.textCancel).performClick();
		assertTrue(settings.get().isFinishing());
		// Cancel finishes without writing, so the stored value is still the default false.
		assertFalse(prefs().getBoolean("autoplayvideo", false));
	}

	@Test
	public void theSettingsMenuOpensItsScreensAndStopsCalendarSync() {
		// The stored sync entry has fields split by backspace characters; the second field is the
		// calendar name the screen shows.
		prefs().edit().putString("sync_calendar_info", "7\bHome\bann@example.com\b0\b\b\b0\b\b1\b\bEOD").commit();
		ArghonSettingsActivity settings = Robolectric.buildActivity(ArghonSettingsActivity.class).setup().get();
		assertEquals("Home", ((TextView) settings.findViewById(R.id.txtsync_calendarname)).getText().toString());
		int[] items = { R.id.connect_arghon_home, R.id.emailSetupMenu, R.id.updateCreditCard };
		// Paired by index with items: each menu item must start the screen class at the same
		// index.
		Class<?>[] screens = { ConnectToHomeServerActivity.class, EmailSetupActivity.class, CreditCardActivity.class };
		for (int i = 0; i < items.length; i++) {
			chooseFromMenu(settings, items[i]);
			assertEquals(screens[i].getName(), started(nextStarted(settings)));
		}
		chooseFromMenu(settings, R.id.removeCalendaerSync);
		assertEquals(settings.getString(R.string.nocalendartisync), ((TextView) settings.findViewById(R.id.txtsync_calendarname)).getText().toString());
		// Removing sync clears the leading fields, so the stored entry begins with three
		// separators in a row.
		assertTrue(prefs().getString("sync_calendar_info", "").startsWith("\b\b\b"));
	}

	@Test
	public void permissionsAreExplainedOnceOnTheirScreenThenBriefly() {
		// location was refused before, so the app's start explains why it asks
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent explain = nextStarted(start);
		assertEquals(PermissionsActivity.class.getName(), started(explain));
		PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, explain).setup().get();
		// On the explanation screen the location text must appear as the text of some view.
		assertTrue(withText(permissions, permissions.getString(R.string.perm_Location)) != null);
		withText(permissions, permissions.getString(R.string.ok)).performClick();
		assertTrue(permissions.isFinishing());

		Robolectric.buildActivity(LoginActivity.class).setup();
		// After the explanation screen has been shown once, the next start explains location only
		// briefly, in a dialog.
		assertEquals(start.getString(R.string.perm_Location), dialogText());
		shadowOf(start.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Clears the last dialog so the check below sees only what the third start shows.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(LoginActivity.class).setup();
		// With both location permissions granted, a start shows no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The e-mail setup opened from the settings' menu, given an address and password and sent with the defaults. */
	static EmailSetupActivity setUpMail(ArghonSettingsActivity settings) {
		shadowOf(settings).clickMenuItem(R.id.emailSetupMenu);
		EmailSetupActivity setup = Robolectric.buildActivity(EmailSetupActivity.class, nextStarted(settings)).setup().get();
		type(setup, R.id.editemailaddress, "ann.lee@mailhost.example");
		type(setup, R.id.editpassword, "mailpw");
		setup.findViewById(R.id.btnNext).performClick();
		// Setup finishes only after the server has answered, so this waits instead of checking at
		// once.
		assertTrue(waitFor(setup::isFinishing));
		return setup;
	}

	@Test
	public void emailAccountWithDefaultsThenManualSettingsThenDetached() {
		signIn("mail@example.com");
		String session = prefs().getString("key_Session_Id", "");
		ArghonSettingsActivity settings = Robolectric.buildActivity(ArghonSettingsActivity.class).setup().get();
		EmailSetupActivity setup = setUpMail(settings);
		assertEquals(setup.getString(R.string.email_account_setup_success), ShadowToast.getTextOfLatestToast());
		assertEquals(EmailSetupActivity.EMAIL_ADDED, shadowOf(setup).getResultCode());
		String emailid = shadowOf(setup).getResultIntent().getStringExtra(EmailSetupActivity.EMAILID);
		// The incoming server stored for the account comes from the address's domain with pop in
		// front, as the defaults give it.
		assertTrue(Request.getEmailConnectionInfo(session, emailid).contains("<inserver>pop.mailhost.example</inserver>"));

		// Opened again for that account, it shows the stored settings to change by hand.
		Intent edit = new Intent().putExtra(EmailSetupActivity.EMAILID, emailid);
		EmailSetupActivity manual = Robolectric.buildActivity(EmailSetupActivity.class, edit).setup().get();
		// The stored settings load in the background, so this waits until the incoming server
		// field is filled.
		assertTrue(waitFor(() -> "pop.mailhost.example".equals(((TextView) manual.findViewById(R.id.incomingseraddress)).getText().toString())));
		assertTrue(((CheckBox) manual.findViewById(R.id.chManualSetup)).isChecked());
		assertEquals(View.VISIBLE, manual.findViewById(R.id.layEmailManualSetupServer).getVisibility());
		type(manual, R.id.outgoingserveraddress, "mail.mailhost.example");
		manual.findViewById(R.id.btnNext).performClick();
		assertTrue(waitFor(manual::isFinishing));
		assertEquals(emailid, shadowOf(manual).getResultIntent().getStringExtra(EmailSetupActivity.EMAILID));
		assertTrue(Request.getEmailConnectionInfo(session, emailid).contains("<outserver>mail.mailhost.example</outserver>"));

		// Set up again from the menu, the address keeps its one account.
		assertEquals(emailid, shadowOf(setUpMail(settings)).getResultIntent().getStringExtra(EmailSetupActivity.EMAILID));

		// Error code 0 means the detach was accepted; after it the server has no e-mail node for
		// that id, so GetXMLNodeValue gives null.
		assertEquals("0", Request.GetXMLNodeValue(Request.detachExternalEmailAccountById(session, emailid), "errorcode"));
		assertEquals(null, Request.GetXMLNodeValue(Request.getEmailConnectionInfo(session, emailid), "email"));
	}

	@Test
	public void aManualSettingLeftEmptyOrWrongIsNotAccepted() {
		signIn("manual@example.com");
		EmailSetupActivity setup = Robolectric.buildActivity(EmailSetupActivity.class).setup().get();
		setup.findViewById(R.id.chManualSetup).performClick();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.layEmailManualSetupServer).getVisibility());
		type(setup, R.id.editemailaddress, "bo@mailhost.example");
		type(setup, R.id.editpassword, "mailpw");
		type(setup, R.id.edituserrname, "bo");
		type(setup, R.id.incomingseraddress, "imap.mailhost.example");
		setup.findViewById(R.id.btnNext).performClick();
		TextView error = setup.findViewById(R.id.errormessage);
		// A missing outgoing server is caught on the screen itself, so the message shows at once,
		// with no wait.
		assertEquals(setup.getString(R.string.outgoingserverrequired), error.getText().toString().trim());

		type(setup, R.id.outgoingserveraddress, "smtp.mailhost.example");
		// 99999 is above the highest port number, 65535.
		type(setup, R.id.outgoingportnumber, "99999");
		setup.findViewById(R.id.btnNext).performClick();
		// This error comes from the server's answer, so it is waited for, and the screen stays
		// open.
		assertTrue(waitFor(() -> error.getText().toString().contains("outport must be a port number")));
		assertFalse(setup.isFinishing());
	}
}
