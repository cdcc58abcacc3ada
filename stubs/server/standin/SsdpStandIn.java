/*
 * Stand-in for a UPnP device on the user's network, which can't be had here. It answers an SSDP
 * search (M-SEARCH) sent to its UDP address on this machine with the location of its device
 * description, which it serves over HTTP with its switch, at power: a GET reads the switch, a POST
 * of <power>on</power> or <power>off</power> sets it, and both answer with the device's name and
 * state. Point the app's search at it with
 * UPnPDiscovery.ssdp_address = address() (the system property arghon.ssdp_address).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SsdpStandIn {

	private final DatagramSocket udp;
	private final HttpServer http;
	private volatile boolean on;

	/** A device of that friendly name and model answering on 127.0.0.1. */
	public SsdpStandIn(String friendlyName, String modelName) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] description = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<device><deviceType>urn:schemas-upnp-org:device:BinaryLight:1</deviceType><friendlyName>" + friendlyName + "</friendlyName>"
				+ "<manufacturer>Stand-in</manufacturer><modelName>" + modelName + "</modelName><UDN>uuid:standin-" + http.getAddress().getPort()
				+ "</UDN><serviceList><service><serviceType>urn:schemas-upnp-org:service:SwitchPower:1</serviceType><controlURL>/power</controlURL></service></serviceList></device></root>")
				.getBytes(StandardCharsets.UTF_8);
		http.createContext("/description.xml", exchange -> send(exchange, description));
		http.createContext("/power", exchange -> {
			if ("POST".equals(exchange.getRequestMethod())) {
				on = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("<power>on</power>");
			}
			send(exchange, ("<power><friendlyName>" + friendlyName + "</friendlyName><state>" + (on ? "on" : "off") + "</state></power>").getBytes(StandardCharsets.UTF_8));
		});
		http.start();
		udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::answer, "SSDP stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Where the search is to be sent, as host:port. */
	public String address() {
		return "127.0.0.1:" + udp.getLocalPort();
	}

	/** The address of the device's own HTTP service. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	private void answer() {
		byte[] buffer = new byte[2000];
		while (!udp.isClosed()) {
			try {
				DatagramPacket search = new DatagramPacket(buffer, buffer.length);
				udp.receive(search);
				if (new String(search.getData(), 0, search.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) {
					byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + url() + "description.xml\r\n"
							+ "ST: upnp:rootdevice\r\nUSN: uuid:standin-" + http.getAddress().getPort() + "::upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
					udp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	public void stop() {
		udp.close();
		http.stop(0);
	}
}
