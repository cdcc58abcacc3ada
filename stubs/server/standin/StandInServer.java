/*
 * Stand-in for the app's backend server, which can't be had here. It is not that server: it
 * answers the calls that utility/Request.java makes (pulse/, tier1/, tier2/, tier3/ and the
 * multipart pulsefile/), dispatching on <servicerequested>, and keeps its state in memory.
 * Every answer is computed from the request and that state; errors come as HTTP 200 with
 * errorcode / errormessage, as the client expects. Each area of the app registers its services
 * from its own class (AccountServices, ...). Start it with main(port) or in-process with start(0).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StandInServer {

	/** One service: computes the reply to a call. */
	public interface Service {
		String answer(Call call) throws Exception;
	}

	/** A user account of the stand-in. */
	public static class Account {
		public final int id;
		public String email, password, firstname, lastname, sex, birthday, postalcode;
		public boolean verified = true;
		public boolean mustChangePassword = false;
		public String verificationCode;
		public int logins;
		public final Map<String, String> data = new ConcurrentHashMap<>();

		Account(int id) {
			this.id = id;
		}

		public String name() {
			return (nz(firstname) + " " + nz(lastname)).trim();
		}
	}

	/** A request as the server received it. */
	public class Call {
		public final String service, sessionid;
		public final Account account;
		final Document xml;
		final Map<String, String> fields;
		public final String fileName;
		public final byte[] file;

		Call(String service, String sessionid, Document xml, Map<String, String> fields, String fileName, byte[] file) {
			this.service = service;
			this.sessionid = sessionid;
			this.xml = xml;
			this.fields = fields;
			this.fileName = fileName;
			this.file = file;
			this.account = sessionid == null ? null : sessions.get(sessionid);
		}

		/** The text of the first element or form field of that name, "" when absent. */
		public String get(String name) {
			if (fields.containsKey(name)) {
				return fields.get(name);
			}
			if (xml != null) {
				NodeList list = xml.getElementsByTagName(name);
				if (list.getLength() > 0) {
					return list.item(0).getTextContent();
				}
			}
			return "";
		}

		public boolean has(String name) {
			return fields.containsKey(name) || (xml != null && xml.getElementsByTagName(name).getLength() > 0);
		}

		/** The elements of that name in the request, for list payloads. */
		public NodeList all(String name) {
			return xml == null ? emptyList() : xml.getElementsByTagName(name);
		}
	}

	public final Map<String, Service> services = new ConcurrentHashMap<>();
	public final Map<String, Account> accounts = new ConcurrentHashMap<>();
	public final Map<String, Account> sessions = new ConcurrentHashMap<>();
	/** Files the server holds and serves under media/ (uploads and the assistant's media). */
	public final Map<String, byte[]> media = new ConcurrentHashMap<>();
	/** When each account last called the server (by account id): "online" means within ONLINE_MS. */
	public final Map<Integer, Long> lastSeen = new ConcurrentHashMap<>();
	public static final long ONLINE_MS = 120000;
	/** The member accounts an account's contacts stand for, by contact id, but none who declined its circle invitation (ContactServices sets it). */
	public java.util.function.Function<Account, Map<String, Account>> contactMembers = account -> new HashMap<>();
	/** The fields of the contact an account keeps for another account, empty when it keeps none (ContactServices sets it). */
	public java.util.function.BiFunction<Account, Account, Map<String, String>> contactFields = (owner, other) -> Map.of();
	/** Counts other areas add to the chat poll's reply (circle_invitecount, sharecount, messagecount). */
	public final Map<String, java.util.function.ToIntFunction<Account>> counters = new ConcurrentHashMap<>();
	/** The places the geocoder knows and users mapped, and the rides, which the assistant's answers show. */
	MapServices maps;
	/** The messages, which a test can date back. */
	public MessageServices messages;
	/** Events other areas add to the calendar sync's reply, as <event> elements (MeetupServices sets it). */
	public java.util.function.Function<Account, String> calendarEvents = account -> "";
	private int nextId = 100;
	private HttpServer http;

	public StandInServer() {
		new AccountServices(this);
		new AssistantServices(this);
		new ChatServices(this);
		new ContactServices(this);
		messages = new MessageServices(this);
		new MeetupServices(this);
		maps = new MapServices(this);
		new DeviceServices(this);
	}

	public static StandInServer start(int port) throws IOException {
		StandInServer server = new StandInServer();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	/** The base address the app uses as its server ("default_url"). */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/developers/";
	}

	public synchronized int newId() {
		return nextId++;
	}

	public Account account(String email) {
		return email == null ? null : accounts.get(email.trim().toLowerCase());
	}

	public Account newAccount(String email, String password) {
		Account account = new Account(newId());
		account.email = email.trim();
		account.password = password;
		accounts.put(account.email.toLowerCase(), account);
		return account;
	}

	public String newSession(Account account) {
		String sessionid = "S" + newId() + Long.toHexString(System.nanoTime());
		if (account != null) {
			sessions.put(sessionid, account);
		}
		return sessionid;
	}

	/** Whether the viewer sees the member online: not when the member's own contact for the viewer has "Can see when I am online" (enablechat) off. */
	public boolean isOnline(Account member, Account viewer) {
		Long seen = lastSeen.get(member.id);
		return seen != null && System.currentTimeMillis() - seen < ONLINE_MS && !"0".equals(contactFields.apply(member, viewer).get("enablechat"));
	}

	/** Whether the viewer may invite the member to chat or share with them: not when the member's own contact for the viewer is not interactive (status "1"). */
	public boolean reaches(Account viewer, Account member) {
		return !"1".equals(contactFields.apply(member, viewer).get("status"));
	}

	/** A file the server now holds, and the address it serves it at. */
	public String storeMedia(String name, byte[] data) {
		String key = newId() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		media.put(key, data);
		return url() + "media/" + key;
	}

	public Account accountById(String id) {
		for (Account account : accounts.values()) {
			if (String.valueOf(account.id).equals(id)) {
				return account;
			}
		}
		return null;
	}

	/** Where the real server would send an e-mail, the stand-in prints it. */
	public void mail(String to, String text) {
		System.out.println("[stand-in mail to " + to + "] " + text);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = readAll(exchange.getRequestBody());
		byte[] reply;
		String type = "text/xml; charset=utf-8";
		int media = path.indexOf("/media/");
		if (media >= 0 && this.media.containsKey(path.substring(media + 7))) {
			reply = this.media.get(path.substring(media + 7));
			type = "application/octet-stream";
		} else {
			String text;
			try {
				text = dispatch(path, exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"), body);
			} catch (Exception e) {
				e.printStackTrace();
				text = reply("errorcode", "-1", "errormessage", String.valueOf(e));
			}
			reply = text.getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	String dispatch(String path, String query, String contentType, byte[] body) throws Exception {
		Map<String, String> fields = new LinkedHashMap<>();
		Document xml = null;
		String fileName = null;
		byte[] file = null;
		String text = new String(body, StandardCharsets.UTF_8);
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
			for (Part part : Part.split(body, boundary)) {
				if (part.fileName != null) {
					fileName = part.fileName;
					file = part.data;
				} else {
					fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
				}
			}
		} else if (text.trim().startsWith("<")) {
			xml = parse(text);
		} else {
			parseForm(text, fields);
		}
		if (query != null) {
			parseForm(query, fields);
		}
		Call probe = new Call(null, null, xml, fields, fileName, file);
		String service = probe.get("servicerequested");
		Call call = new Call(service, probe.get("sessionid"), xml, fields, fileName, file);
		if (call.account != null) {
			lastSeen.put(call.account.id, System.currentTimeMillis());
		}
		Service handler = services.get(service);
		if (handler == null && path.contains("/geocode")) {
			handler = services.get("geocode");
		}
		if (handler == null) {
			return reply("errorcode", "-1", "errormessage", "Unknown service: " + service);
		}
		return handler.answer(call);
	}

	static void parseForm(String text, Map<String, String> fields) throws IOException {
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	public static Document parse(String text) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text.replaceFirst("^<\\?xml[^>]*\\?>", ""))));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static NodeList emptyList() {
		return new NodeList() {
			public org.w3c.dom.Node item(int index) {
				return null;
			}

			public int getLength() {
				return 0;
			}
		};
	}

	public static String nz(String s) {
		return s == null ? "" : s;
	}

	public static String esc(String s) {
		return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** One element: name and text (escaped), or name and already built inner XML when raw. */
	public static String el(String name, Object value) {
		return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	/** A one-line reply document from name, value pairs; a value starting with '<' is inner XML. */
	public static String reply(Object... pairs) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><communicationResponse>");
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			String value = String.valueOf(pairs[i + 1]);
			xml.append(value.startsWith("<") ? "<" + pairs[i] + ">" + value + "</" + pairs[i] + ">" : el(String.valueOf(pairs[i]), value));
		}
		return xml.append("</communicationResponse>").toString();
	}

	/** The reply for a call that needs a logged-in account and has none. */
	public static String notLoggedIn() {
		return reply("errorcode", "-2", "errormessage", "Session expired, please log in again");
	}

	static class Part {
		String name, fileName;
		byte[] data;

		static java.util.List<Part> split(byte[] body, String boundary) {
			java.util.List<Part> parts = new java.util.ArrayList<>();
			String text = new String(body, StandardCharsets.ISO_8859_1);
			int at = text.indexOf(boundary);
			while (at >= 0) {
				int start = at + boundary.length();
				int next = text.indexOf(boundary, start);
				if (next < 0) {
					break;
				}
				String chunk = text.substring(start, next);
				int headerEnd = chunk.indexOf("\r\n\r\n");
				if (headerEnd > 0) {
					Part part = new Part();
					String headers = chunk.substring(0, headerEnd);
					part.name = attribute(headers, "name");
					part.fileName = attribute(headers, "filename");
					String data = chunk.substring(headerEnd + 4);
					if (data.endsWith("\r\n")) {
						data = data.substring(0, data.length() - 2);
					}
					part.data = data.getBytes(StandardCharsets.ISO_8859_1);
					parts.add(part);
				}
				at = next;
			}
			return parts;
		}

		static String attribute(String headers, String name) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
			return m.find() ? m.group(1) : null;
		}
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server listening at " + server.url());
	}
}
