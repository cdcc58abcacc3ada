/*
 * Starts a HomeServerStandIn for one network id, connects the home-server screen to it on the
 * loopback address, and checks what the app keeps in its preferences. The connect helper fills the
 * address and network-id fields and calls the login handler directly. Each test stops the server
 * in finally, so a failed assertion does not leave it running.
 */
package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.HomeServerStandIn;

/** The home server connection. The relay of the server's commands is asked for on the main screen: AssistantTest. */
public class HomeNetworkTest extends ArghonTestCase {

	/** Connects from the screen with the address and network id typed in. */
	private static ConnectToHomeServerActivity connect(String address, String networkId) {
		ConnectToHomeServerActivity screen = Robolectric.buildActivity(ConnectToHomeServerActivity.class).setup().get();
		type(screen, R.id.txthomeserveraddress, address);
		type(screen, R.id.txtNetworkId, networkId);
		// The handler is called with a null view instead of a click on the button.
		screen.btnLogin_Click(null);
		return screen;
	}

	@Test
	public void connectingToTheHomeServerRemembersIt() throws Exception {
		HomeServerStandIn home = HomeServerStandIn.start("HN-4411");
		try {
			ConnectToHomeServerActivity screen = connect("127.0.0.1", "HN-4411");
			assertTrue(waitFor(screen::isFinishing));
			assertEquals(screen.getString(R.string.homeserver_connect_success), ShadowToast.getTextOfLatestToast());
			// On success the address, the network id and a port are all saved to preferences,
			// although no port was typed.
			assertEquals("127.0.0.1", prefs().getString("homeserver", ""));
			assertEquals("HN-4411", prefs().getString("homenetworkid", ""));
			assertEquals(1753, prefs().getInt("homeserverport", 0));
			// A new screen fills its address field from the saved value.
			assertEquals("127.0.0.1", ((android.widget.TextView) Robolectric.buildActivity(ConnectToHomeServerActivity.class).setup().get()
					.findViewById(R.id.txthomeserveraddress)).getText().toString());
		} finally {
			home.stop();
		}
	}

	@Test
	public void aWrongNetworkIdIsRefused() throws Exception {
		HomeServerStandIn home = HomeServerStandIn.start("HN-4411");
		try {
			ConnectToHomeServerActivity screen = connect("127.0.0.1", "HN-0000");
			// The refusal is shown in a dialog that contains the access-denied text; the screen
			// stays open, and no network id is saved.
			assertTrue(dialogText().contains(screen.getString(R.string.accessdenied)));
			assertFalse(screen.isFinishing());
			assertEquals("", prefs().getString("homenetworkid", ""));
		} finally {
			home.stop();
		}
	}
}
