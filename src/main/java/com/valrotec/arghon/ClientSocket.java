package com.valrotec.arghon;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connection to the user's home server. The home network id is sent as one line over TCP; the
 * home server answers "OK" when the id is its own, anything else when it refuses it. The outcome
 * goes to ConnectToHomeServerActivity.mca on the main thread.
 */
public class ClientSocket {

	private static final int TIMEOUT_MILLISECONDS = 10 * 1000;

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

	public static void createConnectionUID(final String address, final int port, final String networkId, Context context) {
		serverAddress = address;
		serverPort = port;
		homeNetworkId = networkId;
		final Handler mainThread = new Handler(context.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				String answer = null;
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(address, port), TIMEOUT_MILLISECONDS);
					socket.setSoTimeout(TIMEOUT_MILLISECONDS);
					OutputStream out = socket.getOutputStream();
					out.write((networkId + "\n").getBytes("UTF-8"));
					out.flush();
					answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				final String reply = answer;
				mainThread.post(new Runnable() {
					public void run() {
						// The screen may have closed while the connection was made.
						ConnectToHomeServerActivity screen = ConnectToHomeServerActivity.mca;
						if (screen == null)
							return;
						if (reply == null)
							screen.authenticationFailed();
						else if ("OK".equals(reply.trim()))
							screen.authenticationSuccess();
						else
							screen.displayServerConnectionErrorMessage();
					}
				});
			}
		}).start();
	}
}
