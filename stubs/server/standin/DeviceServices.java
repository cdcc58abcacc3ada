package standin;

import static standin.StandInServer.el;
import static standin.StandInServer.nz;
import static standin.StandInServer.reply;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The stand-in server's services for device controllers, external e-mail accounts and calendar
 * sync (see StandInServer). The device catalogue is device_catalogue.xml beside this class; the
 * subscriptions, e-mail accounts and calendar events are kept per account.
 */
class DeviceServices {

	private static final String[] MAIL_FIELDS = { "emailaddress", "password", "username", "inprotocol", "inport", "insecurity",
			"inserver", "outport", "outsecurity", "outserver" };
	private static final List<String> SECURITY = List.of("None", "SSL", "TLS", "StartTLS");
	private static final List<String> PROTOCOLS = List.of("POP3", "IMAP");

	/**
	 * A calendar event as the server keeps it, with the id it has in each calendar it came from and
	 * the calendars that hold it as it now is.
	 */
	static class Event {
		String uid;
		final Map<String, String> fields = new LinkedHashMap<>();
		final Map<String, String> idInCalendar = new ConcurrentHashMap<>();
		final Set<String> current = ConcurrentHashMap.newKeySet();
		final List<Map<String, String>> attendees = new ArrayList<>();
		MessageServices.Reminder reminder;
	}

	private final StandInServer server;
	private final Document catalogue;
	final Map<Integer, Map<String, Map<String, String>>> subscriptions = new ConcurrentHashMap<>();
	final Map<Integer, Map<String, Map<String, String>>> emailAccounts = new ConcurrentHashMap<>();
	final Map<Integer, List<Event>> events = new ConcurrentHashMap<>();

	DeviceServices(StandInServer server) {
		this.server = server;
		try {
			catalogue = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(DeviceServices.class.getResourceAsStream("device_catalogue.xml"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		server.services.put("get_device_controller_manufacturers", call -> loggedIn(call, () -> reply("errorcode", "0", "companies",
				catalogue("company", company -> true, "id", "businessname", "logourl"))));
		server.services.put("get_device_controller_manufacturer_list", call -> loggedIn(call, () -> reply("errorcode", "0", "devices",
				catalogue("device", device -> maker(device).equals(call.get("manufacturerid")), "id", "name", "image_url"))));
		// With a developer (manufacturer) id, only the categories of its devices.
		server.services.put("get_device_controller_categories", call -> loggedIn(call, () -> reply("errorcode", "0", "categories",
				catalogue("category", category -> "".equals(call.get("developerid")) || elements(catalogue.getDocumentElement(), "device").stream()
						.anyMatch(d -> d.getAttribute("category").equals(category.getAttribute("id")) && maker(d).equals(call.get("developerid"))),
						"id", "name"))));
		server.services.put("get_alldevice_controller_subscriptions", call -> loggedIn(call, () -> {
			StringBuilder list = new StringBuilder();
			for (Map<String, String> subscription : subscriptions(call).values()) {
				Element device = device(subscription.get("deviceid"));
				list.append(node("subscription", el("subscriptionid", subscription.get("subscriptionid")) + el("alias", subscription.get("alias"))
						+ el("devicename", device.getAttribute("name")) + el("deviceimageurl", device.getAttribute("image_url"))));
			}
			return reply("errorcode", "0", "subscriptions", list);
		}));
		server.services.put("get_editable_device_controller_subscription", call -> loggedIn(call, () -> {
			Map<String, String> subscription = subscriptions(call).get(call.get("subscriptionid"));
			if (subscription == null && !"".equals(call.get("subscriptionid"))) {
				return reply("errorcode", "-1", "errormessage", "No such subscription");
			}
			Element device = device(subscription == null ? call.get("deviceid") : subscription.get("deviceid"));
			if (device == null) {
				return reply("errorcode", "-1", "errormessage", "No such device");
			}
			Map<String, String> fields = subscription == null ? Map.of() : subscription;
			return reply("errorcode", "0", "manufacturerid", maker(device), "deviceid", device.getAttribute("id"),
					"subscriptionid", nz(fields.get("subscriptionid")), "deviceimageurl", device.getAttribute("image_url"),
					"description", device.getAttribute("description"), "alias", nz(fields.get("alias")), "serialnumber", nz(fields.get("serialnumber")),
					"userid", nz(fields.get("userid")), "password", nz(fields.get("password")),
					"requires_userid", device.getAttribute("requires_userid"), "requires_password", device.getAttribute("requires_password"),
					"requires_serialnumber", device.getAttribute("requires_serialnumber"));
		}));
		server.services.put("update_device_controller_subscription", call -> loggedIn(call, () -> {
			Map<String, Map<String, String>> mine = subscriptions(call);
			String id = call.get("subscriptionid");
			Element device = device(mine.containsKey(id) ? mine.get(id).get("deviceid") : call.get("deviceid"));
			if (device == null || (!"".equals(id) && !mine.containsKey(id))) {
				return reply("errorcode", "-1", "errormessage", device == null ? "No such device" : "No such subscription");
			}
			if (call.get("devicealias").trim().isEmpty()) {
				return reply("errorcode", "-1", "errormessage", "Please give the device a name");
			}
			for (String required : new String[] { "serialnumber", "userid", "password" }) {
				if (!"0".equals(device.getAttribute("requires_" + required)) && call.get(required).trim().isEmpty()) {
					return reply("errorcode", "-1", "errormessage", "The " + required + " of this device is needed");
				}
			}
			String key = "".equals(id) ? String.valueOf(server.newId()) : id;
			Map<String, String> subscription = mine.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
			subscription.put("subscriptionid", key);
			subscription.put("deviceid", device.getAttribute("id"));
			subscription.put("alias", call.get("devicealias"));
			for (String field : new String[] { "serialnumber", "userid", "password" }) {
				subscription.put(field, call.get(field));
			}
			return reply("errorcode", "0", "subscriptionid", subscription.get("subscriptionid"), "alias", subscription.get("alias"),
					"devicename", device.getAttribute("name"), "deviceimageurl", device.getAttribute("image_url"));
		}));
		server.services.put("delete_device_controller_subscription", call -> loggedIn(call, () -> {
			int deleted = 0;
			for (String id : call.get("subscriptionid").split(",")) {
				deleted += subscriptions(call).remove(id.trim()) == null ? 0 : 1;
			}
			return reply("errorcode", "0", "deleted", deleted);
		}));

		server.services.put("get_email_connectioninfo", call -> loggedIn(call, () -> {
			Map<String, String> mail = mail(call).get(call.get("emailid"));
			if (mail == null) {
				return reply("errorcode", "-1", "errormessage", "No such e-mail account");
			}
			return reply("errorcode", "0", "emailid", call.get("emailid"), "email", mail.get("emailaddress"), "username", mail.get("username"),
					"password", mail.get("password"), "inprotocol", mail.get("inprotocol"), "inport", mail.get("inport"), "insecurity", mail.get("insecurity"),
					"inserver", mail.get("inserver"), "outport", mail.get("outport"), "outsecurity", mail.get("outsecurity"), "outserver", mail.get("outserver"));
		}));
		server.services.put("validate_external_email_account_settings_use_defaults", call -> loggedIn(call, () -> {
			String address = call.get("emailaddress").trim();
			String domain = address.substring(address.indexOf('@') + 1);
			Map<String, String> settings = new LinkedHashMap<>();
			settings.put("emailaddress", address);
			settings.put("password", call.get("password"));
			settings.put("username", address);
			settings.put("inprotocol", "POP3");
			settings.put("inport", "995");
			settings.put("insecurity", "SSL");
			settings.put("inserver", "pop." + domain);
			settings.put("outport", "465");
			settings.put("outsecurity", "SSL");
			settings.put("outserver", "smtp." + domain);
			String problem = problem(settings);
			if (problem != null) {
				return reply("errorcode", "0", "returncode", "1", "returnmessage", problem + "; please enter the settings yourself",
						"emailid", call.get("emailid"), "inprotocol", settings.get("inprotocol"), "inport", settings.get("inport"),
						"insecurity", settings.get("insecurity"), "inserver", settings.get("inserver"), "outport", settings.get("outport"),
						"outsecurity", settings.get("outsecurity"), "outserver", settings.get("outserver"));
			}
			return keep(call, settings);
		}));
		server.services.put("validate_external_email_account_settings", call -> loggedIn(call, () -> {
			Map<String, String> settings = new LinkedHashMap<>();
			for (String field : MAIL_FIELDS) {
				settings.put(field, call.get(field).trim());
			}
			String problem = problem(settings);
			if (problem != null) {
				return reply("errorcode", "0", "returncode", "1", "returnmessage", problem, "emailid", call.get("emailid"));
			}
			return keep(call, settings);
		}));
		server.services.put("remove_email_accountinfo", call -> loggedIn(call, () -> {
			if (mail(call).remove(call.get("emailid")) == null) {
				return reply("errorcode", "-1", "errormessage", "No such e-mail account");
			}
			return reply("errorcode", "0", "emailid", call.get("emailid"));
		}));

		server.services.put("sync_events", call -> {
			if (call.account == null) {
				// the code the app's calendar sync reads as an invalid session (it logs in again)
				return reply("errorcode", "-4", "errormessage", "Invalid session");
			}
			return syncEvents(call);
		});
	}

	/**
	 * Keeps the uploaded events, then answers with the account's events the calendar does not hold
	 * as they are (the app leaves the events of a reply out of its next upload), and its meetups.
	 */
	private String syncEvents(StandInServer.Call call) {
		String owner = call.get("calendarowner");
		List<Event> mine = events.computeIfAbsent(call.account.id, key -> new ArrayList<>());
		synchronized (mine) {
			for (int i = 0; i < call.all("event").getLength(); i++) {
				Element uploaded = (Element) call.all("event").item(i);
				Map<String, String> fields = new LinkedHashMap<>();
				for (Node child = uploaded.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child instanceof Element && !"attendees".equals(child.getNodeName())) {
						fields.put(child.getNodeName(), child.getTextContent());
					}
				}
				String eventid = nz(fields.remove("eventid"));
				String uid = nz(fields.get("uid2445"));
				if (uid.startsWith("meetup-")) {
					continue; // the calendar's copy of a meetup, which calendarEvents sends itself
				}
				Event event = null;
				for (Event e : mine) {
					if (eventid.equals(e.idInCalendar.get(owner)) || (!uid.isEmpty() && uid.equals(e.uid))) {
						event = e;
					}
				}
				if ("1".equals(fields.get("deleted"))) {
					if (mine.remove(event) && event.reminder != null) {
						MessageServices.reminders.get(call.account).remove(event.reminder);
					}
					continue;
				}
				if (event == null) {
					event = new Event();
					event.uid = uid.isEmpty() ? "arghon-" + server.newId() : uid;
					mine.add(event);
				}
				if (!event.fields.entrySet().containsAll(fields.entrySet())) {
					event.current.clear();
				}
				event.fields.putAll(fields);
				event.current.add(owner);
				event.idInCalendar.put(owner, eventid);
				// get_alarms reminds the user of the event when it is near
				if (nz(fields.get("dtstart")).matches("\\d+")) {
					Date time = new Date(Long.parseLong(fields.get("dtstart")));
					if (event.reminder == null) {
						event.reminder = MessageServices.addReminder(call.account, "reminder", nz(fields.get("title")), time, "");
					}
					event.reminder.time = time;
				}
				event.attendees.clear();
				for (Element attendee : elements(uploaded, "attendee")) {
					Map<String, String> person = new LinkedHashMap<>();
					for (String field : new String[] { "attendeename", "attendeeemail", "attendeestatus", "attendeerelationship", "attendeetype" }) {
						person.put(field, attendee.getElementsByTagName(field).getLength() > 0 ? attendee.getElementsByTagName(field).item(0).getTextContent() : "");
					}
					event.attendees.add(person);
				}
			}
			StringBuilder list = new StringBuilder();
			for (Event event : mine) {
				if (!event.current.add(owner)) {
					continue;
				}
				// An event new to this calendar is inserted there, which needs its time zone.
				String eventid = nz(event.idInCalendar.get(owner));
				Map<String, String> f = event.fields;
				StringBuilder xml = new StringBuilder(el("eventid", eventid) + el("title", nz(f.get("title"))) + el("location", nz(f.get("location")))
						+ el("description", nz(f.get("description"))) + el("eventstatus", nz(f.get("eventstatus"))) + el("dtstart", nz(f.get("dtstart")))
						+ el("dtend", nz(f.get("dtend"))) + el("allday", f.getOrDefault("allday", "0")) + el("uid2445", event.uid)
						+ el("recurring", nz(f.get("rrule")).isEmpty() ? "0" : "1") + el("duration", nz(f.get("duration"))) + el("rrule", nz(f.get("rrule")))
						+ el("organizer", nz(f.get("organizer"))));
				if (eventid.isEmpty()) {
					xml.append(el("ownedbyserver", "1") + el("eventtimezone", f.getOrDefault("eventtimezone", "UTC"))
							+ el("eventendtimezone", nz(f.get("eventendtimezone"))) + el("hasattendeedata", nz(f.get("hasattendeedata"))));
				}
				for (Map<String, String> attendee : event.attendees) {
					StringBuilder person = new StringBuilder();
					attendee.forEach((name, value) -> person.append(el(name, value)));
					xml.append(node("attendee", person));
				}
				list.append(node("event", xml));
			}
			return reply("errorcode", "0", "events", list.append(server.calendarEvents.apply(call.account)));
		}
	}

	/** What is wrong with the mail settings, or null when they can be used. */
	private static String problem(Map<String, String> settings) {
		for (String field : MAIL_FIELDS) {
			if (settings.get(field).isEmpty()) {
				return "The " + field + " is missing";
			}
		}
		if (!settings.get("emailaddress").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "The e-mail address " + settings.get("emailaddress") + " is not valid";
		}
		for (String port : new String[] { "inport", "outport" }) {
			if (!settings.get(port).matches("\\d{1,5}") || Integer.parseInt(settings.get(port)) > 65535) {
				return "The " + port + " must be a port number";
			}
		}
		if (!SECURITY.contains(settings.get("insecurity")) || !SECURITY.contains(settings.get("outsecurity"))) {
			return "The security type must be one of " + SECURITY;
		}
		if (!PROTOCOLS.contains(settings.get("inprotocol"))) {
			return "The incoming server type must be one of " + PROTOCOLS;
		}
		return null;
	}

	/** Stores accepted mail settings under the id the call names, or a new one. */
	private String keep(StandInServer.Call call, Map<String, String> settings) {
		Map<String, Map<String, String>> mine = mail(call);
		String id = call.get("emailid");
		for (Map.Entry<String, Map<String, String>> kept : mine.entrySet()) {
			if (!mine.containsKey(id) && kept.getValue().get("emailaddress").equalsIgnoreCase(settings.get("emailaddress"))) {
				id = kept.getKey(); // an address set up again replaces its account
			}
		}
		id = mine.containsKey(id) ? id : String.valueOf(server.newId());
		mine.put(id, settings);
		return reply("errorcode", "0", "returncode", "0", "returnmessage", "The account " + settings.get("emailaddress") + " is set up", "emailid", id,
				"inprotocol", settings.get("inprotocol"), "inport", settings.get("inport"), "insecurity", settings.get("insecurity"),
				"inserver", settings.get("inserver"), "outport", settings.get("outport"), "outsecurity", settings.get("outsecurity"),
				"outserver", settings.get("outserver"));
	}

	private interface Answer {
		String get() throws Exception;
	}

	private static String loggedIn(StandInServer.Call call, Answer answer) throws Exception {
		return call.account == null ? StandInServer.notLoggedIn() : answer.get();
	}

	private Map<String, Map<String, String>> subscriptions(StandInServer.Call call) {
		return subscriptions.computeIfAbsent(call.account.id, key -> new ConcurrentHashMap<>());
	}

	private Map<String, Map<String, String>> mail(StandInServer.Call call) {
		return emailAccounts.computeIfAbsent(call.account.id, key -> new ConcurrentHashMap<>());
	}

	/** The catalogue's elements of that name the filter keeps, each with those attributes as child elements. */
	private String catalogue(String name, Predicate<Element> filter, String... attributes) {
		StringBuilder list = new StringBuilder();
		for (Element element : elements(catalogue.getDocumentElement(), name)) {
			if (filter.test(element)) {
				StringBuilder fields = new StringBuilder();
				for (String attribute : attributes) {
					fields.append(el(attribute, element.getAttribute(attribute)));
				}
				list.append(node(name, fields));
			}
		}
		return list.toString();
	}

	private static String maker(Element device) {
		return ((Element) device.getParentNode()).getAttribute("id");
	}

	private Element device(String id) {
		for (Element device : elements(catalogue.getDocumentElement(), "device")) {
			if (device.getAttribute("id").equals(id)) {
				return device;
			}
		}
		return null;
	}

	private static List<Element> elements(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	/** An element holding already built XML. */
	private static String node(String name, CharSequence inner) {
		return "<" + name + ">" + inner + "</" + name + ">";
	}
}
