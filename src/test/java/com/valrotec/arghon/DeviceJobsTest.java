/*
 * Tests the device-control screens under Robolectric by adding, listing, editing and deleting
 * device subscriptions, and checks both the rows the screens show and the subscription XML the
 * server returns for the stored session. The form helper builds the setup screen from an intent
 * and picks the manufacturer and then the device, so each test starts at the filled-in form. The
 * first test runs add, reload, edit and delete in that order, and each step depends on what the
 * step before it left on the server. The second test checks that a four-letter alias is refused,
 * that a nine-character one is accepted, and that a device hides its login fields.
 */
package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import utility.Request;

/** Device subscriptions, listed, added through manufacturer and device, edited, deleted. */
public class DeviceJobsTest extends ArghonTestCase {

	/** The setup screen at its form, after the user picked the manufacturer and the device. */
	private static DeviceControlSetupActivity form(Intent intent, String manufacturer, String device) {
		// setup() takes the activity through create, start and resume, so its lists are filled
		// before any row is looked up.
		DeviceControlSetupActivity setup = Robolectric.buildActivity(DeviceControlSetupActivity.class, intent).setup().get();
		// The maker row is clicked before the device row, in the order a user would pick them.
		row(setup.findViewById(R.id.lstmanufacturers), R.id.txttext, manufacturer).performClick();
		row(setup.findViewById(R.id.lstdevices), R.id.txttext, device).performClick();
		// Returns only after the control container is shown, so callers can type into its fields
		// at once.
		waitFor(() -> setup.findViewById(R.id.layout_control_container).getVisibility() == View.VISIBLE);
		return setup;
	}

	private static String subscriptions() {
		// Falls back to an empty session id when none is stored, instead of passing null to the
		// request.
		return Request.getAllDeviceControllerSubscriptions(prefs().getString("key_Session_Id", ""));
	}

	/** On a small screen, where picking a maker scrolls the list. */
	@Test
	@Config(qualifiers = "h200dp")
	public void addEditAndDeleteADeviceSubscription() {
		signIn("devices@example.com");
		DeviceControlManagerActivity manager = Robolectric.buildActivity(DeviceControlManagerActivity.class).setup().get();
		manager.findViewById(R.id.textAdd).performClick();
		// The intent the manager started is kept so the setup screen's result can be paired with
		// it below.
		Intent add = nextStarted(manager);
		DeviceControlSetupActivity setup = form(add, "Thermia", "Thermostat");
		type(setup, R.id.txtDeviceNameAlias, "Hall thermostat");
		type(setup, R.id.txtserialnumber, "TH-20931");
		type(setup, R.id.txtuserid, "ann");
		type(setup, R.id.txtpassword, "pw9");
		setup.findViewById(R.id.btnSelectNext).performClick();
		assertTrue(waitFor(setup::isFinishing));
		// DEVICE_UPDATED is the code the setup screen finishes with after a save.
		assertEquals(DeviceControlSetupActivity.DEVICE_UPDATED, shadowOf(setup).getResultCode());
		// Results are passed between the activities by hand, and the new row appears in the
		// manager's list only after this.
		shadowOf(manager).receiveResult(add, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
		ListView list = manager.findViewById(R.id.lstDeviceList);
		// The row is found by its alias, and its device-name view must show the chosen device
		// type, not the alias.
		assertEquals("Thermostat", ((TextView) row(list, R.id.txtDeviceAlias, "Hall thermostat").findViewById(R.id.txtdevicename)).getText().toString());

		// Listed from the server by a new manager screen, and edited from its row.
		manager = Robolectric.buildActivity(DeviceControlManagerActivity.class).setup().get();
		list = manager.findViewById(R.id.lstDeviceList);
		row(list, R.id.txtDeviceAlias, "Hall thermostat").performClick();
		Intent edit = nextStarted(manager);
		DeviceControlSetupActivity editor = Robolectric.buildActivity(DeviceControlSetupActivity.class, edit).setup().get();
		// The editor fills its fields from the server in the background, so the test waits until
		// the stored serial number shows before it types the new alias.
		assertTrue(waitFor(() -> "TH-20931".equals(((TextView) editor.findViewById(R.id.txtserialnumber)).getText().toString())));
		type(editor, R.id.txtDeviceNameAlias, "Upstairs thermostat");
		editor.findViewById(R.id.btnSelectNext).performClick();
		assertTrue(waitFor(editor::isFinishing));
		// The editor's result goes to the second manager, whose list must then show the new alias.
		shadowOf(manager).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		CheckBox tick = row(list, R.id.txtDeviceAlias, "Upstairs thermostat").findViewById(R.id.checkBox1);
		// The server's subscription XML must now hold the renamed alias.
		assertTrue(subscriptions().contains("<alias>Upstairs thermostat</alias>"));

		tick.performClick();
		manager.findViewById(R.id.textDelete).performClick();
		// The list is emptied at once, while the removal on the server is waited for separately
		// below.
		assertEquals(0, list.getAdapter().getCount());
		// Waits until the server's listing holds no subscription element at all.
		assertTrue(waitFor(() -> !subscriptions().contains("<subscription>")));
	}

	@Test
	public void aliasNeedsEightCharactersAndOnlyTheDevicesFieldsAreAsked() {
		signIn("lamps@example.com");
		// An empty intent opens the setup screen for a new subscription, as in the first test's
		// add step.
		DeviceControlSetupActivity setup = form(new Intent(), "Lumen Home", "Smart bulb");
		// For this device neither the user id nor the password field is shown.
		assertEquals(View.GONE, setup.findViewById(R.id.txtuserid).getVisibility());
		assertEquals(View.GONE, setup.findViewById(R.id.txtpassword).getVisibility());
		type(setup, R.id.txtDeviceNameAlias, "Lamp");
		type(setup, R.id.txtserialnumber, "LB-7781");
		setup.findViewById(R.id.btnSelectNext).performClick();
		// The four-letter alias brings up the device-name error dialog, and the screen stays open.
		assertEquals(setup.getString(R.string.device_name_error), dialogText());
		assertFalse(setup.isFinishing());

		type(setup, R.id.txtDeviceNameAlias, "Desk lamp");
		setup.findViewById(R.id.btnSelectNext).performClick();
		assertTrue(waitFor(setup::isFinishing));
		// The saved XML holds the alias directly followed by the device name.
		assertTrue(subscriptions().contains("<alias>Desk lamp</alias><devicename>Smart bulb</devicename>"));
	}
}
