/*
 * Stand-in for the user's home server, a device on the user's network that can't be had here. It
 * listens on this machine (127.0.0.1) at the port the app names (1753) and answers the app's
 * ClientSocket: the client sends its home network id as one line, and the stand-in answers "OK"
 * when that is the id it was started with, "DENIED" otherwise. Start it with start(networkId);
 * while another run holds the port it waits for it.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class HomeServerStandIn {

	public static final int PORT = 1753;

	private final ServerSocket socket;
	private final String networkId;

	private HomeServerStandIn(ServerSocket socket, String networkId) {
		this.socket = socket;
		this.networkId = networkId;
	}

	public static HomeServerStandIn start(String networkId) throws IOException, InterruptedException {
		for (int attempt = 0;; attempt++) {
			try {
				HomeServerStandIn server = new HomeServerStandIn(new ServerSocket(PORT, 5, InetAddress.getByName("127.0.0.1")), networkId);
				Thread thread = new Thread(server::serve, "home server stand-in");
				thread.setDaemon(true);
				thread.start();
				return server;
			} catch (BindException e) {
				if (attempt == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				String id = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
				client.getOutputStream().write((networkId.equals(id) ? "OK\n" : "DENIED\n").getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				// closed by stop(), or a client that went away
			}
		}
	}

	public void stop() throws IOException {
		socket.close();
	}
}
