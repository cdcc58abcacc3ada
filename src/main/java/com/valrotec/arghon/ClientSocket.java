package com.valrotec.arghon;

import android.content.Context;

/**
 * Connection to the user's home server.
 */
public class ClientSocket {

	private static String serverAddress = "";
	private static int serverPort = 1753;
	private static String homeNetworkId = "";

	public static String getServerAddress() {
		return serverAddress;
	}

	public static int getServerPortNumber() {
		return serverPort;
	}

	public static String getHomeNetworkdID() {
		return homeNetworkId;
	}

	public static void createConnectionUID(String address, int port, String networkId, Context context) {
	}
}
