package standin;

import static standin.StandInServer.el;
import static standin.StandInServer.esc;
import static standin.StandInServer.notLoggedIn;
import static standin.StandInServer.reply;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * The stand-in server's services for the assistant (see StandInServer). speak_to_assistant is a
 * plain stand-in assistant: it repeats the question, and a question that names an answer kind the
 * client draws (options, an image, a map, a video, audio, weather, a flight, a memo) gets an answer
 * of that kind, with media files it makes and serves itself (a map of a place it knows shows that
 * place, and directions to it the route from the caller; a place it doesn't know gets no map);
 * asked about the network, it has the phone search its network and names the devices found; asked
 * to switch or read one of those, it has the phone post or get the device's switch (its address and
 * "power", as SsdpStandIn serves it) and tells the state the device answers. A tapped option's
 * command gets the choice, an order's callback the ride's tracking answer, a payment's callback
 * whether that bill is paid, a reminder for a place the place to track, and "my tickets" the bills
 * the account paid. save_memo stores what it gets.
 */
class AssistantServices {

	private final StandInServer server;

	AssistantServices(StandInServer server) {
		this.server = server;
		server.services.put("speak_to_assistant", this::speak);
		server.services.put("save_memo", call -> {
			if (call.account == null) {
				return notLoggedIn();
			}
			// An account's memos are kept with it, by id: title, a newline, then the text.
			int id = server.newId();
			call.account.data.put("memo." + id, call.get("memotitle") + "\n" + call.get("memo"));
			return reply("errorcode", "0", "memoid", id);
		});
	}

	String speak(StandInServer.Call call) throws Exception {
		if (call.account == null) {
			return notLoggedIn();
		}
		String question = call.get("message").trim();
		String q = question.toLowerCase();
		int id = server.newId();
		String text = question.isEmpty() ? "What would you like to ask?" : "You asked: " + question;
		StringBuilder answer = new StringBuilder(el("interactionid", id));
		String[] device = device(call.account, q);
		// the place a map question names after "of" or "to"
		String place = question.replaceAll("^.*\\b(?i:of|to) (?i:the )?|[?.!]", "");
		if (q.startsWith("http_callback:")) {
			text = relayed(call.account, new String(Base64.getMimeDecoder().decode(question.substring(14).trim()), "UTF-8"));
		} else if (q.startsWith("arghon_callback_custom:")) {
			// a callback the app sends, not a question: MemoTaker's "abort dictation ..." ends a memo unsaved
			text = q.contains("abort dictation") ? "The dictation was cancelled; nothing was saved." : text;
		} else if (q.matches("track ride \\d+")) {
			// an order's callback: the ride's tracking answer, whose map opens the ride tracker
			MapServices.Ride r = server.maps.rides.get(call.account.id + "/" + q.substring(11));
			text = r == null ? "There is no ride " + q.substring(11) + "." : "Your " + r.service + " is on its way. Tap the map to track it.";
			if (r != null) {
				answer.append(el("images", picture("map.png", q))).append("<mapcoordinates>").append(el("maptitle", r.pickup)).append(el("latitude", r.plat))
						.append(el("longitude", r.plng)).append(el("mapscale", "city")).append("</mapcoordinates>")
						.append(el("answerformat", "<fdata>" + el("answer", text) + el("trackeditemid", r.id) + el("trackeditemtype", r.service) + "</fdata>"));
			}
		} else if (q.matches("payment done \\S+")) {
			// a payment's callback: whether the billing stand-in has that bill paid for the caller
			String bill = question.substring(13);
			text = server.maps.paidBy(call.account).contains(bill) ? "Thank you, bill " + bill + " is paid."
					: "Bill " + bill + " is not paid.";
		} else if (q.matches("remind me to .+ when i get to .+")) {
			// a reminder for a place: the app tracks the place (id, range in metres, lat,lng) and asks for the reminder there
			int at = q.lastIndexOf(" when i get to ");
			MapServices.Place p = server.maps.find(question.substring(at + 15).replaceAll("[?.!]", ""), false);
			text = p == null ? "I don't know where " + question.substring(at + 15) + " is." : "I will remind you when you get to " + p.name + ".";
			if (p != null) {
				MessageServices.Reminder r = MessageServices.addReminder(call.account, "reminder", question.substring(13, at), null, "");
				r.promptmessage = "SIRMADAM, NAME, you have arrived at " + p.name + ". Your TYPE: " + r.message + ".";
				answer.append(el("trackedlocation", r.activityid + "\t200\t" + p.lat + "," + p.lng));
			}
		} else if (q.contains("network")) {
			// the phone searches its own network and sends back what it found
			text = "Looking for devices on your network.";
			call.account.data.remove("relaying");
			answer.append(relay("http_cmd:udphttp_url:http_contenttype:http_data:"));
		} else if (device != null) {
			// a device the search found: the phone switches (post) or reads (get) it and sends back its answer
			boolean set = q.matches(".*\\b(switch|turn)\\b.*");
			String state = q.contains(" off") ? "off" : "on";
			text = set ? "Switching the " + device[0] + " " + state + "." : "Asking the " + device[0] + ".";
			call.account.data.put("relaying", device[0]);
			answer.append(relay("http_cmd:" + (set ? "post" : "get") + "http_url:" + device[1] + "powerhttp_contenttype:text/xmlhttp_data:" + (set ? "<power>" + state + "</power>" : "")));
		} else if (q.matches("my (tickets|coupons)")) {
			// the main menu's tickets are the bills the account paid with ArghonPay; the stand-in issues no coupons
			StringBuilder items = new StringBuilder();
			for (String bill : q.endsWith("coupons") ? java.util.Collections.<String>emptyList() : server.maps.paidBy(call.account)) {
				String[] i = server.maps.invoice(bill);
				items.append("<item>").append(el("text", i == null ? "Taxi ride " + bill.substring(4) : i[7] + ", " + i[2])).append("</item>");
			}
			text = items.length() == 0 ? "You have no " + q.substring(3) + "." : "Your " + q.substring(3) + ":";
			answer.append(items.length() == 0 ? "" : "<answer><list>" + items + "</list></answer>");
		} else if (q.startsWith("i choose ")) {
			// the command of an option the user tapped (the options below carry "I choose <option>")
			text = "You chose " + question.substring(9) + ".";
		} else if (q.contains("option") || q.contains("list")) {
			// Options are the comma-separated parts after a colon, else three numbered choices.
			String[] parts = q.contains(":") ? question.substring(question.indexOf(':') + 1).split(",") : new String[] { "First choice", "Second choice", "Third choice" };
			StringBuilder items = new StringBuilder();
			for (String part : parts) {
				items.append("<item>").append(el("text", part.trim())).append(el("command", "I choose " + part.trim())).append("</item>");
			}
			text = "Please choose one of these options.";
			answer.append(el("answercaption", question)).append("<answer><list>").append(items).append("</list></answer>");
		} else if (q.contains("image") || q.contains("picture")) {
			text = "Here is a picture for: " + question;
			answer.append(el("images", picture("image.png", question)));
		} else if ((q.contains("map") || q.contains("directions to")) && q.matches(".*\\b(map of|directions to) (?!here\\b|where\\b|my\\b).+") && server.maps.find(place, false) == null) {
			text = "I don't know where " + place + " is.";
		} else if (q.contains("map") || q.contains("directions to")) {
			// The place named after "of" or "to" if the geocoder knows it or a user mapped it, else the caller's position.
			MapServices.Place p = server.maps.find(place, false);
			String lat = number(call.get("latitude")), lng = number(call.get("longitude")), title = p == null ? question : p.name;
			text = "Here is the map you asked for.";
			if (p != null && q.contains("directions to")) {
				// The place and the route from the caller (north or south, then east or west), as the map screen reads them.
				text = "Here are the directions to " + p.name + ".";
				answer.append(el("answerformat", "<fdata>" + el("answer", text) + el("mapscale", "city") + "<location>" + el("title", p.name) + el("description", p.address)
						+ el("latitude", p.lat) + el("longitude", p.lng) + "</location>"
						+ el("routepoints", "#2255DD;" + lat + "," + lng + ";" + p.lat + "," + lng + ";" + p.lat + "," + p.lng) + "</fdata>"));
			}
			if (p != null) {
				lat = String.valueOf(p.lat);
				lng = String.valueOf(p.lng);
			}
			answer.append(el("images", picture("map.png", lat + lng)));
			answer.append("<mapcoordinates>").append(el("maptitle", title)).append(el("latitude", lat)).append(el("longitude", lng)).append(el("mapscale", "city")).append("</mapcoordinates>");
		} else if (q.contains("video")) {
			// A page that plays a picture as a moving clip; the client opens it in its web viewer.
			String clip = picture("clip.png", question);
			String page = server.storeMedia("video.html", ("<html><body style=\"margin:0\"><img src=\"" + esc(clip) + "\" style=\"width:100%;animation:s 2s infinite alternate\"><style>@keyframes s{to{transform:scale(.5)}}</style></body></html>").getBytes("UTF-8"));
			text = "Here is a video for: " + question;
			answer.append(el("videourl", page));
		} else if (q.contains("audio") || q.contains("sound") || q.contains("song")) {
			text = "Here is a sound for: " + question;
			answer.append(el("audiourl", server.storeMedia("sound.wav", tone(220 + Math.abs(question.hashCode() % 660)))));
		} else if (q.contains("weather")) {
			String city = q.contains(" in ") ? question.substring(q.lastIndexOf(" in ") + 4).replaceAll("[?.!]", "").trim() : "your area";
			int hash = Math.abs(city.toLowerCase().hashCode());
			String condition = new String[] { "Sunny", "Cloudy", "Rain", "Snow" }[hash % 4];
			text = "The weather in " + city + " is " + condition.toLowerCase() + ", " + (hash % 35 - 5) + " degrees.";
			answer.append(el("images", picture("weather.png", condition)));
			answer.append(el("answerformat", "<weather>" + el("city", city) + el("temperature", (hash % 35 - 5) + "&deg;") + el("basecondition", condition) + "</weather>"));
		} else if (q.contains("flight")) {
			// the flight named, or each of the trackflight command's ("number;date" parts, comma-separated), on its date or today
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b([a-zA-Z][a-zA-Z\\d]|\\d[a-zA-Z]) ?(\\d{1,4})\\b(?:;([\\d/]+))?").matcher(question);
			StringBuilder flights = new StringBuilder();
			text = "";
			for (boolean found = m.find(); found || text.isEmpty(); found = q.contains("trackflight") && m.find()) {
				String flight = found ? (m.group(1) + m.group(2)).toUpperCase() : "AR" + (100 + id % 900);
				String status = flight.hashCode() % 2 == 0 ? "On time" : "Delayed";
				String date = found && m.group(3) != null ? m.group(3).replace('/', '-') : new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
				text += (text.isEmpty() ? "" : " ") + "Flight " + flight + " is " + status.toLowerCase() + (found && m.group(3) != null ? " on " + date : "") + ".";
				flights.append("<flight>").append(el("flightnumber", flight)).append(el("status", status)).append(el("date", date))
						.append(el("origin", "Boston")).append(el("destination", "Chicago")).append("</flight>");
			}
			answer.append(el("answerformat", "<fdata>" + el("answer", text) + flights + "</fdata>"));
		} else if (q.contains("memo") || q.contains("note")) {
			String title = question.replaceAll("(?i).*\\b(memo|note)s?\\b", "").replaceAll("(?i)^\\s*(about|on|for)\\b", "").trim();
			text = "Go ahead, I am listening. Say end of memo when you are done.";
			answer.append(el("answercode", "-8")).append(el("answercaption", title.isEmpty() ? "Memo" : title));
		}
		answer.append("<comments><comment>").append(el("comment", text)).append("</comment></comments>");
		return reply("errorcode", "0", "payload", "<interactionresponse>" + answer + "</interactionresponse>");
	}

	/** An answer the phone runs on its local network (the commands base64-encoded), sending back the results. */
	static String relay(String commands) throws Exception {
		return el("outputmode", "http_local") + el("answerformat", Base64.getEncoder().encodeToString(commands.getBytes("UTF-8")));
	}

	/** The device the question names among those the account's network search found: its name and address. */
	static String[] device(StandInServer.Account account, String q) {
		for (java.util.Map.Entry<String, String> found : account.data.entrySet()) {
			if (found.getKey().startsWith("device:") && q.contains(found.getKey().substring(7).toLowerCase())) {
				return new String[] { found.getKey().substring(7), found.getValue() };
			}
		}
		return null;
	}

	/**
	 * What the phone's relay brought back: a device's switch (or that the device relayed to could
	 * not be reached), or the devices a search found, kept with the account in place of earlier ones.
	 */
	static String relayed(StandInServer.Account account, String found) {
		String relaying = account.data.remove("relaying");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<friendlyName>([^<]*)</friendlyName><state>([^<]*)</state>").matcher(found);
		if (m.find()) {
			return "The " + m.group(1) + " is " + m.group(2) + ".";
		}
		if (relaying != null) {
			return "I could not reach the " + relaying + ".";
		}
		account.data.keySet().removeIf(key -> key.startsWith("device:"));
		m = java.util.regex.Pattern.compile("<friendlyName>([^<]*)</friendlyName>.*?<commandurl>([^<]*)</commandurl>", java.util.regex.Pattern.DOTALL).matcher(found);
		StringBuilder names = new StringBuilder();
		while (m.find()) {
			account.data.put("device:" + m.group(1), m.group(2));
			names.append(names.length() == 0 ? "" : ", ").append(m.group(1));
		}
		return names.length() == 0 ? "I found no devices on your network." : "I found these devices on your network: " + names + ".";
	}

	/** Makes a picture coloured from the seed, serves it, and returns its address. */
	String picture(String name, String seed) throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(seed.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return server.storeMedia(name, png.toByteArray());
	}

	/** One second of a sine tone as a WAV file (8 kHz, 8-bit mono). */
	static byte[] tone(int hertz) {
		int rate = 8000;
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		int[] header = { 0x46464952, 36 + rate, 0x45564157, 0x20746d66, 16, 0x00010001, rate, rate, 0x00080001, 0x61746164, rate };
		for (int word : header) {
			for (int i = 0; i < 4; i++) {
				wav.write(word >> (8 * i));
			}
		}
		for (int i = 0; i < rate; i++) {
			wav.write(128 + (int) (100 * Math.sin(2 * Math.PI * hertz * i / rate)));
		}
		return wav.toByteArray();
	}

	static String number(String value) {
		return value.matches("-?\\d+(\\.\\d+)?") ? value : "0";
	}
}
