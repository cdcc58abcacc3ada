package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.HomeServerStandIn;
import standin.SsdpStandIn;
import utility.Request;
import utility.UPnPDiscovery;

/** H4 home server connection, H5 local-network relay of the server's commands. */
public class HomeNetworkTest extends ArghonTestCase {

	/** Connects from the screen with the address and network id typed in. */
	private static ConnectToHomeServerActivity connect(String address, String networkId) {
		ConnectToHomeServerActivity screen = Robolectric.buildActivity(ConnectToHomeServerActivity.class).setup().get();
		type(screen, R.id.txthomeserveraddress, address);
		type(screen, R.id.txtNetworkId, networkId);
		screen.btnLogin_Click(null);
		return screen;
	}

	@Test
	public void h4_connectingToTheHomeServerRemembersIt() throws Exception {
		HomeServerStandIn home = HomeServerStandIn.start("HN-4411");
		try {
			ConnectToHomeServerActivity screen = connect("127.0.0.1", "HN-4411");
			assertTrue(waitFor(screen::isFinishing));
			assertEquals(screen.getString(R.string.homeserver_connect_success), ShadowToast.getTextOfLatestToast());
			assertEquals("127.0.0.1", prefs().getString("homeserver", ""));
			assertEquals("HN-4411", prefs().getString("homenetworkid", ""));
			assertEquals(1753, prefs().getInt("homeserverport", 0));
			assertEquals("127.0.0.1", ((android.widget.TextView) Robolectric.buildActivity(ConnectToHomeServerActivity.class).setup().get()
					.findViewById(R.id.txthomeserveraddress)).getText().toString());
		} finally {
			home.stop();
		}
	}

	@Test
	public void h4_aWrongNetworkIdIsRefused() throws Exception {
		HomeServerStandIn home = HomeServerStandIn.start("HN-4411");
		try {
			ConnectToHomeServerActivity screen = connect("127.0.0.1", "HN-0000");
			assertTrue(dialogText().contains(screen.getString(R.string.accessdenied)));
			assertFalse(screen.isFinishing());
			assertEquals("", prefs().getString("homenetworkid", ""));
		} finally {
			home.stop();
		}
	}

	@Test
	public void h5_localCommandsAreRelayedAndOthersRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.9"));
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		SsdpStandIn lamp = new SsdpStandIn("Hall lamp", "L-100");
		UPnPDiscovery.ssdp_address = lamp.address();
		String commands = "http_cmd:gethttp_url:" + lamp.url() + "description.xmlhttp_contenttype:text/xmlhttp_data:\bwait(10)\b"
				+ "http_cmd:udphttp_url:HALL LAMPhttp_contenttype:http_data:\b"
				+ "http_cmd:posthttp_url:http://10.9.8.7/switchhttp_contenttype:text/xmlhttp_data:<on/>";
		String[] answer = new String[1];
		String[] replies = {};
		try {
			// The search leaves from port 1900 of this machine, which another run may hold a moment.
			for (int attempt = 0; attempt < 5 && (replies.length < 2 || !replies[1].contains("<device>")); attempt++) {
				answer[0] = null;
				new Thread(() -> answer[0] = Request.sendHTTPLocal(Request.Base64EncodeString(commands), app)).start();
				assertTrue(waitFor(() -> answer[0] != null));
				assertTrue(answer[0].startsWith("http_callback: "));
				replies = Request.Base64DecodeString(answer[0].substring(15)).split("\b");
			}
		} finally {
			lamp.stop();
		}

		assertEquals(3, replies.length);
		assertTrue(replies[0].contains("<friendlyName>Hall lamp</friendlyName>"));
		assertTrue(replies[1].startsWith("<list>\n<device>"));
		assertTrue(replies[1].contains("<modelName>L-100</modelName>"));
		assertTrue(replies[1].contains("<commandurl>" + lamp.url() + "</commandurl>\n</device>"));
		assertEquals("UNAUTHORIZED REQUEST", replies[2]);
	}
}
