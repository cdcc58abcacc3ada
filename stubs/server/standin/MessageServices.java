package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer.Account;
import standin.StandInServer.Call;

/**
 * The stand-in server's services for messages, reminders (get_alarms) and neuron subscriptions
 * (see StandInServer). Messages and groups are shared by all accounts: what one account sends
 * reaches the inbox and thread of the other.
 */
public class MessageServices {

	static class Message {
		long id;
		Account from, to;
		Group group;
		String text, image = "";
		Date time = new Date();
		final Set<Account> read = ConcurrentHashMap.newKeySet(), hidden = ConcurrentHashMap.newKeySet();
	}

	static class Group {
		String id, name;
		final List<Account> members = new ArrayList<>();
	}

	/** A reminder get_alarms hands out once its time is near (a place's, with no time, once named), with what AnnouncementActivity reads. */
	public static class Reminder {
		public String alarmType = "reminder", message = "", promptmessage = "", callbackcode = "", activityid;
		public Date time;
		boolean delivered;
	}

	private static final long ALARM_WINDOW_MS = 2 * 60 * 60 * 1000L;
	private static final long SNOOZE_MS = 10 * 60 * 1000L;

	private final StandInServer server;
	final List<Message> messages = new CopyOnWriteArrayList<>();
	final Map<String, Group> groups = new ConcurrentHashMap<>();
	/** Due reminders of each account; other areas (e.g. the calendar sync) add theirs with addReminder. */
	static final Map<Account, List<Reminder>> reminders = new ConcurrentHashMap<>();
	/** Each account's subscriptions: neuron id to the names the neuron answers to. */
	final Map<Account, Map<String, String>> subscriptions = new ConcurrentHashMap<>();
	/** The neuron catalogue: id to {name, description}. */
	final Map<String, String[]> neurons = new LinkedHashMap<>();

	MessageServices(StandInServer server) {
		this.server = server;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(MessageServices.class.getResourceAsStream("neurons.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.split("\\|");
				if (f.length == 3) {
					neurons.put(f[0], new String[] { f[1], f[2] });
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		server.services.put("get_usermessages", this::inbox);
		server.services.put("get_usermessage_history", this::history);
		server.services.put("send_usermessages", this::send);
		server.services.put("delete_message_thread", this::deleteThread);
		server.services.put("neuron_subscription_command", this::neuronCommand);
		server.services.put("get_alarms", this::alarms);
		server.counters.put("messagecount", this::unread);
	}

	/** Adds a reminder for the account; get_alarms hands it out when its time is near. */
	public static Reminder addReminder(Account account, String alarmType, String message, Date time, String callbackcode) {
		Reminder r = new Reminder();
		r.alarmType = alarmType;
		r.message = message;
		r.promptmessage = "SIRMADAM, NAME, your TYPE " + message + " starts in 15 minutes";
		r.callbackcode = StandInServer.nz(callbackcode);
		r.time = time;
		r.activityid = "A" + (time == null ? new Date() : time).getTime() + "_" + Math.abs(message.hashCode());
		reminders.computeIfAbsent(account, a -> new CopyOnWriteArrayList<>()).add(r);
		return r;
	}

	// ------------------------------------------------------------------ messages

	/** Dates the messages with the given text the given days back (how a test has old messages). */
	public void backdate(String text, int days) {
		for (Message m : messages) {
			if (m.text.equals(text)) {
				m.time = new Date(m.time.getTime() - days * 24 * 3600 * 1000L);
			}
		}
	}

	/**
	 * The account a receiver names: "-id" of the sender's contact or of a member, or a name or
	 * e-mail, looked for among those the sender last wrote with, the sender's contacts, then all.
	 */
	Account member(Account me, String token) {
		token = token.trim();
		Map<String, Account> contacts = server.contactMembers.apply(me);
		if (token.startsWith("-")) {
			Account contact = contacts.get(token.substring(1));
			return contact != null ? contact : server.accountById(token.substring(1));
		}
		List<Account> known = new ArrayList<>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message m = messages.get(i);
			known.add(m.from == me ? m.to : m.to == me ? m.from : null);
		}
		known.addAll(contacts.values());
		known.addAll(server.accounts.values());
		for (Account a : known) {
			if (a != null && (token.equalsIgnoreCase(a.name()) || token.equalsIgnoreCase(a.email))) {
				return a;
			}
		}
		return null;
	}

	/** The thread key (replyto) the viewer uses: the group, or "-" and the viewer's contact id (else member id) of the other. */
	String threadKey(Message m, Account viewer) {
		if (m.group != null) {
			return m.group.id;
		}
		Account other = m.from == viewer ? m.to : m.from;
		for (Map.Entry<String, Account> contact : server.contactMembers.apply(viewer).entrySet()) {
			if (contact.getValue() == other) {
				return "-" + contact.getKey();
			}
		}
		return "-" + other.id;
	}

	boolean visible(Message m, Account viewer) {
		boolean member = m.group != null ? m.group.members.contains(viewer) : (m.from == viewer || m.to == viewer);
		return member && !m.hidden.contains(viewer);
	}

	/** The viewer's messages of one thread, newest first. */
	List<Message> thread(Account viewer, String key) {
		List<Message> list = new ArrayList<>();
		for (Message m : messages) {
			if (visible(m, viewer) && threadKey(m, viewer).equals(key)) {
				list.add(0, m);
			}
		}
		return list;
	}

	String chatmessage(Message m, Account viewer) {
		Account other = m.group != null || m.from != viewer ? m.from : m.to;
		String text = m.text;
		if (text.indexOf('%') != -1) {
			// The app decodes message text that holds a '%'
			try {
				text = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return "<chatmessage>" + StandInServer.el("messageid", m.id) + StandInServer.el("sendername", other.name())
				+ StandInServer.el("senderimageurl", StandInServer.nz(other.data.get("userimageurl"))) + StandInServer.el("senderid", other.id)
				+ StandInServer.el("memberid", m.from.id) + StandInServer.el("message", text)
				+ StandInServer.el("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(m.time))
				+ StandInServer.el("imageurl", m.image) + StandInServer.el("sex", StandInServer.nz(other.sex))
				+ StandInServer.el("readstatus", m.from == viewer || m.read.contains(viewer) ? "R" : "N")
				+ StandInServer.el("groupname", m.group == null ? "" : m.group.name) + StandInServer.el("groupid", m.group == null ? "" : m.group.id)
				+ StandInServer.el("replyto", threadKey(m, viewer)) + StandInServer.el("source", m.from == viewer ? "R" : "S") + "</chatmessage>";
	}

	/** The inbox: the newest message of each thread newer than lastmessageid, newest first. */
	String inbox(Call call) {
		Account me = call.account;
		if (me == null) {
			return StandInServer.notLoggedIn();
		}
		for (String update : call.get("messagestatusupdates").split(";")) {
			for (Message m : messages) {
				if (update.startsWith(m.id + ",")) {
					m.read.add(me);
				}
			}
		}
		Map<String, Message> heads = new LinkedHashMap<>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message m = messages.get(i);
			if (visible(m, me)) {
				heads.putIfAbsent(threadKey(m, me), m);
			}
		}
		return newer(call, new ArrayList<>(heads.values()), false);
	}

	/** The reply listing the messages (newest first) newer than the call's lastmessageid. */
	String newer(Call call, List<Message> list, boolean markRead) {
		long last = Long.parseLong(call.get("lastmessageid").isEmpty() ? "0" : call.get("lastmessageid"));
		StringBuilder payload = new StringBuilder();
		for (Message m : list) {
			if (markRead) {
				m.read.add(call.account);
			}
			if (m.id > last) {
				payload.append(chatmessage(m, call.account));
			}
		}
		return StandInServer.reply("errorcode", "0", "payload", payload.toString());
	}

	/** One thread, newest first, after lastmessageid; deletes the given messages for the caller (or recalls the caller's) and marks the thread read. */
	String history(Call call) {
		Account me = call.account;
		if (me == null) {
			return StandInServer.notLoggedIn();
		}
		String key = call.get("groupid").isEmpty() ? call.get("senderid") : call.get("groupid");
		// a receiver list names the thread of the group of its members
		Group group = key.contains(",") ? groupOf(me, receivers(me, key)) : null;
		key = group == null ? key : group.id;
		List<String> delete = java.util.Arrays.asList(call.get("deletemessageids").split(","));
		for (Message m : messages) {
			if (delete.contains(String.valueOf(m.id)) && !"1".equals(call.get("recallmessage"))) {
				m.hidden.add(me); // deleted for the caller only
			} else if (delete.contains(String.valueOf(m.id)) && m.from == me) {
				messages.remove(m);
			}
		}
		return newer(call, thread(me, key), true);
	}

	/** The distinct accounts a receiver list names, the sender left out. */
	List<Account> receivers(Account me, String list) {
		List<Account> to = new ArrayList<>();
		for (String token : list.split(",")) {
			Account a = token.trim().isEmpty() ? null : member(me, token);
			if (a != null && a != me && !to.contains(a)) {
				to.add(a);
			}
		}
		return to;
	}

	/** The group of the sender and exactly those accounts, null when they have none. */
	Group groupOf(Account me, List<Account> to) {
		for (Group g : groups.values()) {
			if (g.members.size() == to.size() + 1 && g.members.contains(me) && g.members.containsAll(to)) {
				return g;
			}
		}
		return null;
	}

	/**
	 * Sends to a group (a new one for groupid -1), to a receiver list's group (the group of its
	 * members, made as for -1 when they have none), or to the one receiver; the XML and the image
	 * form alike.
	 */
	String send(Call call) {
		Account me = call.account;
		if (me == null) {
			return StandInServer.notLoggedIn();
		}
		String groupid = call.get("groupid");
		Group group = groups.get(groupid.isEmpty() ? call.get("receiver") : groupid);
		List<Account> to = group != null ? new ArrayList<>() : receivers(me, call.get("receiver"));
		if (to.size() > 1 && !"-1".equals(groupid)) {
			group = groupOf(me, to);
			groupid = group == null ? "-1" : group.id;
		}
		if ("-1".equals(groupid)) {
			group = new Group();
			group.id = String.valueOf(server.newId());
			group.members.add(me);
			group.members.addAll(to);
			List<String> names = new ArrayList<>();
			for (Account a : group.members) {
				names.add(a.name());
			}
			group.name = String.join(", ", names);
			groups.put(group.id, group);
		}
		if (group == null && to.isEmpty() || group != null && !group.members.contains(me)) {
			return StandInServer.reply("errorcode", "-1", "errormessage", "No such recipient: " + call.get("receiver"));
		}
		String image = call.file == null ? "" : server.storeMedia(call.fileName, call.file);
		Message m = null;
		for (Account a : group != null ? java.util.Collections.<Account>singletonList(null) : to) {
			m = new Message();
			m.id = server.newId();
			m.from = me;
			m.to = a;
			m.group = group;
			m.text = call.get("message");
			m.image = image;
			messages.add(m);
		}
		return StandInServer.reply("errorcode", "0", "errormessage", "", "response",
				StandInServer.el("groupid", group == null ? "" : group.id) + StandInServer.el("messageid", m.id));
	}

	boolean unread(Message m, Account me) {
		return visible(m, me) && m.from != me && !m.read.contains(me);
	}

	int unread(Account me) {
		int n = 0;
		for (Message m : messages) {
			n += unread(m, me) ? 1 : 0;
		}
		return n;
	}

	/** Hides a thread from the caller's inbox (the other side keeps it). */
	String deleteThread(Call call) {
		if (call.account == null) {
			return StandInServer.notLoggedIn();
		}
		for (Message m : thread(call.account, call.get("senderid"))) {
			m.hidden.add(call.account);
		}
		return StandInServer.reply("errorcode", "0");
	}

	// ------------------------------------------------------------------ reminders

	/** The account's reminders due within the next two hours (or named by id), and its unread messages. */
	String alarms(Call call) {
		Account me = call.account;
		if (me == null) {
			return StandInServer.notLoggedIn();
		}
		String named = "," + call.get("notificationids") + ",";
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		StringBuilder alarms = new StringBuilder();
		for (Reminder r : reminders.getOrDefault(me, new ArrayList<>())) {
			if (!r.delivered && (r.time != null && r.time.getTime() < System.currentTimeMillis() + ALARM_WINDOW_MS || named.contains("," + r.activityid + ","))) {
				r.delivered = true;
				Date time = r.time == null ? new Date() : r.time; // a place's reminder is due when the place is reached
				// The app's snooze entry, with tabs for its form feeds (which XML can't carry)
				String snooze = (time.getTime() + SNOOZE_MS) + "\t" + r.message + "\t" + r.activityid + "\t" + r.alarmType + "\t"
						+ iso.format(new Date(time.getTime() + SNOOZE_MS)) + "\t" + r.callbackcode + "\t" + r.promptmessage + "\tEOF";
				alarms.append("<alarm>").append(StandInServer.el("alarm_type", r.alarmType)).append(StandInServer.el("message", r.message))
						.append(StandInServer.el("promptmessage", r.promptmessage)).append(StandInServer.el("callbackcode", r.callbackcode))
						.append(StandInServer.el("snoozedata", snooze)).append(StandInServer.el("activityid", r.activityid))
						.append(StandInServer.el("alarm_time", iso.format(time))).append("</alarm>");
			}
		}
		for (Message m : messages) {
			if (unread(m, me)) {
				alarms.append(chatmessage(m, me));
			}
		}
		return StandInServer.reply("errorcode", "0", "payload", alarms.toString());
	}

	// ------------------------------------------------------------------ neuron subscriptions

	String item(String id, String text) {
		return "<item>" + StandInServer.el("text", text) + StandInServer.el("command", id) + StandInServer.el("imageurl", "") + "</item>";
	}

	String neuronCommand(Call call) {
		Account me = call.account;
		if (me == null) {
			return StandInServer.notLoggedIn();
		}
		Map<String, String> mine = subscriptions.computeIfAbsent(me, a -> new ConcurrentHashMap<>());
		String value = call.get("value"), value2 = call.get("value2");
		StringBuilder items = new StringBuilder();
		switch (call.get("command")) {
		case "list":
			for (Map.Entry<String, String> s : mine.entrySet()) {
				items.append(item(s.getKey(), "<b>" + StandInServer.esc(s.getValue()) + "</b> " + StandInServer.esc(neurons.get(s.getKey())[0])));
			}
			break;
		case "find":
			for (Map.Entry<String, String[]> n : neurons.entrySet()) {
				String text = n.getValue()[0] + " " + n.getValue()[1];
				if (!mine.containsKey(n.getKey()) && text.toLowerCase().contains(value.trim().toLowerCase())) {
					items.append(item(n.getKey(), "<b>" + StandInServer.esc(n.getValue()[0]) + "</b> " + StandInServer.esc(n.getValue()[1])));
				}
			}
			break;
		case "subscribe":
		case "rename":
			if (!neurons.containsKey(value) || "rename".equals(call.get("command")) && !mine.containsKey(value)) {
				return StandInServer.reply("errorcode", "-1", "errormessage", "No such neuron: " + value);
			}
			mine.put(value, value2.isEmpty() ? neurons.get(value)[0] : value2);
			break;
		case "cancel":
			mine.remove(value);
			break;
		case "validate":
			for (String name : value.split(";")) {
				for (Map.Entry<String, String> s : mine.entrySet()) {
					if (!s.getKey().equals(value2) && (";" + s.getValue().toLowerCase() + ";").contains(";" + name.toLowerCase() + ";")) {
						return StandInServer.reply("errorcode", "0", "accuracy", "0", "message", "The name " + name + " is already used by another subscription.");
					}
				}
			}
			return StandInServer.reply("errorcode", "0", "accuracy", "1", "message", "");
		default:
			return StandInServer.reply("errorcode", "-1", "errormessage", "Unknown command: " + call.get("command"));
		}
		return StandInServer.reply("errorcode", "0", "payload", items.toString());
	}
}
