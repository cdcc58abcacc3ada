package standin;

import static standin.StandInServer.el;
import static standin.StandInServer.nz;
import static standin.StandInServer.reply;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The stand-in server's Meetup Central services (see StandInServer): channels (organisations and
 * members' private channels joined by access code), their meetups, subscriptions and comments.
 * The state is one for all accounts, so what one member posts in a channel the others see.
 */
class MeetupServices {

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
	static final DateTimeFormatter READ_DATE = DateTimeFormatter.ofPattern("y/M/d");

	static class Channel {
		int id, owner;
		boolean isPrivate, enabled = true;
		String name = "", description = "", type = "", emaildomain = "", accesscode = "";
		final Set<Integer> members = new HashSet<>();
	}

	static class Meetup {
		int id, channel, owner, max = -1;
		String category, subject, location, description, starttime, endtime;
		String[] notifications = new String[4];
		LocalDate date;
		boolean canceled;
		/** The members who left it, whose calendars are to drop it. */
		final Set<Integer> left = new HashSet<>();
	}

	static class Subscription {
		int id, meetup, member;
		String notification, frequency;
	}

	static class Comment {
		int id, meetup, member;
		String text, image = "", date;
	}

	final StandInServer server;
	final Map<Integer, Channel> channels = new LinkedHashMap<>();
	final Map<Integer, Meetup> meetups = new LinkedHashMap<>();
	final Map<Integer, Subscription> subscriptions = new LinkedHashMap<>();
	final Map<Integer, Comment> comments = new LinkedHashMap<>();
	final Random random = new Random();

	MeetupServices(StandInServer server) {
		this.server = server;
		register("get_meetup_centrals_for_member", this::centrals);
		register("get_member_meetup_channel_info", this::ownChannel);
		register("create_meetup_private_channel", this::savePrivateChannel);
		register("create_meetup_organization", this::saveOrganization);
		register("meetup_channel_setstatus", this::setStatus);
		register("meetup_join_private_channel", this::join);
		register("get_channel_organization_meetups", this::list);
		register("get_meetup", this::meetup);
		register("create_meetup", this::saveMeetup);
		register("cancel_meetup", this::cancel);
		register("get_meetup_subscriptions", this::subscription);
		register("create_meetup_subscription", this::subscribe);
		register("delete_meetup_subscription", this::unsubscribe);
		register("add_meetup_comment", this::addComment);
		register("get_meetup_comments", this::comments);
		register("remove_meetup_comment", this::removeComments);
		server.calendarEvents = this::calendarEvents;
	}

	interface Handler {
		String answer(StandInServer.Call call, StandInServer.Account me) throws Exception;
	}

	/** Every service needs a logged-in member; the state is changed one call at a time. */
	void register(String name, Handler handler) {
		server.services.put(name, call -> {
			if (call.account == null) {
				return StandInServer.notLoggedIn();
			}
			synchronized (this) {
				return handler.answer(call, call.account);
			}
		});
	}

	static String error(String message) {
		return reply("errorcode", "-1", "errormessage", message);
	}

	static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ------------------------------------------------------------------ channels

	boolean canSee(StandInServer.Account me, Channel c) {
		if (c == null || !c.enabled) {
			return false;
		}
		if (c.isPrivate) {
			return c.owner == me.id || c.members.contains(me.id);
		}
		return c.owner == me.id || c.emaildomain.isEmpty() || nz(me.email).toLowerCase().endsWith("@" + c.emaildomain.toLowerCase());
	}

	Channel ownPrivate(StandInServer.Account me) {
		for (Channel c : channels.values()) {
			if (c.isPrivate && c.owner == me.id) {
				return c;
			}
		}
		return null;
	}

	static String mo(Channel c) {
		return "<mo>" + el("meetupcentral_org_id", c.id) + el("organizationname", c.name) + el("organizationtype", c.type)
				+ el("accesscode", c.accesscode) + el("description", c.description) + el("status", c.enabled ? "1" : "0") + "</mo>";
	}

	String centrals(StandInServer.Call call, StandInServer.Account me) {
		StringBuilder list = new StringBuilder();
		for (Channel c : channels.values()) {
			if (canSee(me, c)) {
				list.append(mo(c));
			}
		}
		return reply("errorcode", "0", "payload", list.toString());
	}

	String ownChannel(StandInServer.Call call, StandInServer.Account me) {
		Channel c = ownPrivate(me);
		return reply("errorcode", "0", "payload", c == null ? "" : mo(c));
	}

	String newAccessCode() {
		while (true) {
			String code = String.format("%03d-%03d-%04d", random.nextInt(1000), random.nextInt(1000), random.nextInt(10000));
			if (channelByCode(code) == null) {
				return code;
			}
		}
	}

	Channel channelByCode(String code) {
		String wanted = nz(code).replace("-", "").trim();
		for (Channel c : channels.values()) {
			if (c.isPrivate && !wanted.isEmpty() && c.accesscode.replace("-", "").equals(wanted)) {
				return c;
			}
		}
		return null;
	}

	/** Creates or updates a channel the caller owns; "0" creates. Null when it is another's. */
	Channel owned(StandInServer.Call call, StandInServer.Account me, Channel fresh) {
		int id = number(call.get("meetupcentral_org_id"));
		Channel c = fresh != null ? fresh : channels.get(id);
		if (c == null && id == 0) {
			c = new Channel();
			c.id = server.newId();
			c.owner = me.id;
			channels.put(c.id, c);
		}
		if (c == null || c.owner != me.id) {
			return null;
		}
		// A disabled channel's form may come back empty; that does not wipe its name
		if (!call.get("organizationname").isEmpty()) {
			c.name = call.get("organizationname");
		}
		if (!call.get("description").isEmpty()) {
			c.description = call.get("description");
		}
		return c;
	}

	String savePrivateChannel(StandInServer.Call call, StandInServer.Account me) {
		String id = call.get("meetupcentral_org_id");
		Channel own = ownPrivate(me);
		if (own == null && call.get("organizationname").trim().isEmpty()) {
			return error("A channel needs a name.");
		}
		Channel c = owned(call, me, "0".equals(id) || id.isEmpty() ? own : null);
		if (c == null) {
			return error("That channel is not yours.");
		}
		c.isPrivate = true;
		c.enabled = !"0".equals(call.get("enable"));
		if (c.accesscode.isEmpty()) {
			c.accesscode = newAccessCode();
		}
		return reply("errorcode", "0", "meetupcentral_org_id", c.id, "accesscode", c.accesscode);
	}

	String saveOrganization(StandInServer.Call call, StandInServer.Account me) {
		Channel c = owned(call, me, null);
		if (c == null) {
			return error("That organisation is not yours.");
		}
		c.type = call.get("organizationtype");
		c.emaildomain = call.get("emaildomain");
		return reply("errorcode", "0", "meetupcentral_org_id", c.id);
	}

	String setStatus(StandInServer.Call call, StandInServer.Account me) {
		Channel c = channels.get(number(call.get("meetupcentral_org_id")));
		if (c == null || c.owner != me.id) {
			return error("That channel is not yours.");
		}
		c.enabled = "1".equals(call.get("status"));
		return reply("errorcode", "0", "meetupcentral_org_id", c.id, "status", c.enabled ? "1" : "0");
	}

	String join(StandInServer.Call call, StandInServer.Account me) {
		Channel c = channelByCode(call.get("channelaccesscode"));
		if (c == null || !c.enabled) {
			return reply("errorcode", "0", "responsecode", "1", "responsemessage", "No open channel has that access code.");
		}
		c.members.add(me.id);
		return reply("errorcode", "0", "responsecode", "0", "responsemessage", "You joined " + c.name + ".", "organization_id", c.id,
				"organization_name", c.name);
	}

	// ------------------------------------------------------------------ meetups

	Subscription subscriptionOf(StandInServer.Account me, Meetup m) {
		for (Subscription s : subscriptions.values()) {
			if (s.meetup == m.id && s.member == me.id) {
				return s;
			}
		}
		return null;
	}

	boolean canSee(StandInServer.Account me, Meetup m) {
		return m != null && (m.owner == me.id || subscriptionOf(me, m) != null || canSee(me, channels.get(m.channel)));
	}

	static int minutes(String time) {
		String[] hm = nz(time).split(":");
		if (hm.length < 2) {
			return -1;
		}
		int h = number(hm[0]), m = number(hm[1]);
		return h < 0 || h > 23 || m < 0 || m > 59 ? -1 : h * 60 + m;
	}

	/** As the app shows a time: "14:30:00" gives "2:30PM". */
	static String display(String time) {
		int t = minutes(time), h = t / 60;
		return t < 0 ? "" : (h > 12 ? h - 12 : h) + ":" + String.format("%02d", t % 60) + (h >= 12 ? "PM" : "AM");
	}

	static LocalDate date(String text) {
		try {
			return LocalDate.parse(nz(text).trim().replace('-', '/'), READ_DATE);
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String statustext(Meetup m) {
		LocalDateTime now = LocalDateTime.now();
		if (m.canceled) {
			return "canceled";
		}
		if (now.isAfter(m.date.atStartOfDay().plusMinutes(minutes(m.endtime)))) {
			return "ended";
		}
		return now.isBefore(m.date.atStartOfDay().plusMinutes(minutes(m.starttime))) ? "active" : "happening now";
	}

	String fields(Meetup m) {
		return el("meetupid", m.id) + el("meetupcentral_org_id", m.channel) + el("category", m.category) + el("subject", m.subject)
				+ el("location", m.location) + el("description", m.description) + el("startdate", m.date.format(DATE))
				+ el("tstart", display(m.starttime)) + el("tend", display(m.endtime)) + el("status", m.canceled ? "canceled" : "active")
				+ el("statustext", statustext(m));
	}

	/** The dates a date filter covers, weeks running Monday to Sunday; null for no limit. */
	static LocalDate[] range(String filter, String from, String to) {
		LocalDate today = LocalDate.now(), monday = today.with(DayOfWeek.MONDAY);
		switch (filter) {
		case "today":
			return new LocalDate[] { today, today };
		case "tomorrow":
			return new LocalDate[] { today.plusDays(1), today.plusDays(1) };
		case "yesterday":
			return new LocalDate[] { today.minusDays(1), today.minusDays(1) };
		case "thisweekend":
			return new LocalDate[] { monday.plusDays(5), monday.plusDays(6) };
		case "nextweek":
			return new LocalDate[] { monday.plusDays(7), monday.plusDays(13) };
		case "lastweekend":
			return new LocalDate[] { monday.minusDays(2), monday.minusDays(1) };
		case "lastweek":
			return new LocalDate[] { monday.minusDays(7), monday.minusDays(1) };
		case "customdate":
			return new LocalDate[] { date(from), date(to) };
		case "customname":
			return null;
		default:
			return new LocalDate[] { monday, monday.plusDays(6) };
		}
	}

	String list(StandInServer.Call call, StandInServer.Account me) {
		int channel = number(call.get("meetupcentral_org_id"));
		if (channel != -1 && !canSee(me, channels.get(channel))) {
			return reply("errorcode", "-1", "errormessage", "You are not a member of that channel.", "payload", "");
		}
		LocalDate[] range = range(call.get("filtertype"), call.get("date_start"), call.get("date_end"));
		if (range != null && (range[0] == null || range[1] == null)) {
			return reply("errorcode", "-1", "errormessage", "Please give both dates.", "payload", "");
		}
		String category = call.get("category"), name = call.get("byname").trim().toLowerCase();
		List<Meetup> found = new ArrayList<>();
		for (Meetup m : meetups.values()) {
			boolean mine = m.owner == me.id || subscriptionOf(me, m) != null;
			if (!m.canceled && (channel == -1 ? mine : m.channel == channel) && (range == null || !m.date.isBefore(range[0]) && !m.date.isAfter(range[1]))
					&& ("all".equals(category) || category.isEmpty() || category.equals(m.category))
					&& ("all".equals(name) || m.subject.toLowerCase().contains(name))) {
				found.add(m);
			}
		}
		found.sort((a, b) -> a.date.equals(b.date) ? minutes(a.starttime) - minutes(b.starttime) : a.date.compareTo(b.date));
		StringBuilder rows = new StringBuilder();
		for (Meetup m : found) {
			Subscription s = subscriptionOf(me, m);
			rows.append("<ms>").append(fields(m)).append(el("meetup_subscriptionid", s == null ? 0 : s.id))
					.append(el("owned", m.owner == me.id ? "1" : "0")).append("</ms>");
		}
		return reply("errorcode", "0", "payload", rows.toString());
	}

	String meetup(StandInServer.Call call, StandInServer.Account me) {
		Meetup m = meetups.get(number(call.get("meetupid")));
		if (!canSee(me, m)) {
			return error("No such meetup.");
		}
		return reply("errorcode", "0", "payload", fields(m) + el("max_attendees", m.max) + el("starttime", m.starttime)
				+ el("endtime", m.endtime) + el("subscribe_notification", m.notifications[0]) + el("subscribefrequency", m.notifications[1])
				+ el("unsubscribe_notification", m.notifications[2]) + el("unsubscribefrequency", m.notifications[3])
				+ el("owner", m.owner == me.id ? "1" : "0"));
	}

	String saveMeetup(StandInServer.Call call, StandInServer.Account me) {
		int id = number(call.get("meetupid"));
		Meetup m = id == 0 ? new Meetup() : meetups.get(id);
		if (m == null || id != 0 && m.owner != me.id) {
			return error("That meetup is not yours.");
		}
		int channel = number(call.get("meetupcentral_org_id"));
		LocalDate date = date(call.get("startdateString"));
		if (!canSee(me, channels.get(channel))) {
			return error("You can post meetups only in your channels.");
		}
		if (call.get("subject").trim().isEmpty()) {
			return error("A meetup needs a subject.");
		}
		if (date == null || minutes(call.get("starttime")) < 0 || minutes(call.get("endtime")) < 0) {
			return error("A meetup needs a date, a start and an end time.");
		}
		if (minutes(call.get("endtime")) < minutes(call.get("starttime"))) {
			return error("A meetup cannot end before it starts.");
		}
		if (id == 0) {
			m.id = server.newId();
			m.owner = me.id;
			meetups.put(m.id, m);
		}
		m.channel = channel;
		m.date = date;
		m.category = call.get("category");
		m.subject = call.get("subject");
		m.location = call.get("location");
		m.description = call.get("description");
		m.starttime = call.get("starttime");
		m.endtime = call.get("endtime");
		m.max = call.get("max_attendees").isEmpty() ? -1 : number(call.get("max_attendees"));
		m.notifications = new String[] { call.get("subscribe_notification"), call.get("subscribefrequency"),
				call.get("unsubscribe_notification"), call.get("unsubscribefrequency") };
		return reply("errorcode", "0", "meetupid", m.id);
	}

	String cancel(StandInServer.Call call, StandInServer.Account me) {
		Meetup m = meetups.get(number(call.get("meetupid")));
		if (m == null || m.owner != me.id) {
			return error("That meetup is not yours.");
		}
		m.canceled = true;
		return reply("errorcode", "0", "meetupid", m.id, "status", "canceled");
	}

	/** The member's own, subscribed and left meetups as the calendar sync sends events down; a cancelled or left one to be deleted. */
	synchronized String calendarEvents(StandInServer.Account me) {
		StringBuilder events = new StringBuilder();
		for (Meetup m : meetups.values()) {
			if (m.owner == me.id || subscriptionOf(me, m) != null || m.left.contains(me.id)) {
				ZonedDateTime day = m.date.atStartOfDay(ZoneId.systemDefault());
				events.append("<event>").append(el("eventid", "") + el("title", m.subject) + el("location", m.location) + el("description", m.description)
						+ el("dtstart", day.plusMinutes(minutes(m.starttime)).toInstant().toEpochMilli()) + el("dtend", day.plusMinutes(minutes(m.endtime))
								.toInstant().toEpochMilli()) + el("allday", 0) + el("uid2445", "meetup-" + m.id) + el("recurring", 0) + el("ownedbyserver", 1)
						+ el("eventtimezone", day.getZone().getId()) + el("deletepending", m.canceled || m.left.contains(me.id) ? 1 : 0)).append("</event>");
			}
		}
		return events.toString();
	}

	// ------------------------------------------------------------------ subscriptions

	String subscription(StandInServer.Call call, StandInServer.Account me) {
		Meetup m = meetups.get(number(call.get("meetupid")));
		if (!canSee(me, m)) {
			return error("No such meetup.");
		}
		Subscription s = subscriptionOf(me, m);
		return reply("errorcode", "0", "payload", fields(m) + el("meetup_subscriptionid", s == null ? 0 : s.id)
				+ el("subscribe_notification", s == null ? "0" : s.notification) + el("subscribefrequency", s == null ? "0" : s.frequency));
	}

	String subscribe(StandInServer.Call call, StandInServer.Account me) {
		Meetup m = meetups.get(number(call.get("meetupid")));
		if (!canSee(me, m) || m.canceled) {
			return error("No such meetup.");
		}
		Subscription s = subscriptionOf(me, m);
		if (s == null) {
			long taken = subscriptions.values().stream().filter(x -> x.meetup == m.id).count();
			if (m.max != -1 && taken >= m.max) {
				return error("This meetup is full.");
			}
			s = new Subscription();
			s.id = server.newId();
			s.meetup = m.id;
			s.member = me.id;
			subscriptions.put(s.id, s);
			m.left.remove(me.id);
		}
		s.notification = call.get("subscribe_notification");
		s.frequency = call.get("subscribefrequency");
		return reply("errorcode", "0", "meetup_subscriptionid", s.id);
	}

	String unsubscribe(StandInServer.Call call, StandInServer.Account me) {
		Subscription s = subscriptions.get(number(call.get("meetup_subscriptionid")));
		if (s == null || s.member != me.id) {
			return error("No such subscription.");
		}
		subscriptions.remove(s.id);
		meetups.get(s.meetup).left.add(me.id);
		return reply("errorcode", "0", "meetup_subscriptionid", s.id);
	}

	// ------------------------------------------------------------------ comments

	String addComment(StandInServer.Call call, StandInServer.Account me) {
		Meetup m = meetups.get(number(call.get("meetupid")));
		if (m == null || m.owner != me.id && subscriptionOf(me, m) == null) {
			return error("Only the owner and the subscribers of a meetup comment on it.");
		}
		if (call.get("comment").trim().isEmpty()) {
			return error("A comment is required.");
		}
		Comment c = new Comment();
		c.id = server.newId();
		c.meetup = m.id;
		c.member = me.id;
		c.text = call.get("comment");
		c.date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		if (call.file != null) {
			c.image = server.storeMedia(call.fileName, call.file);
		}
		comments.put(c.id, c);
		return reply("errorcode", "0", "commentid", c.id, "imgaeurl", c.image);
	}

	String comments(StandInServer.Call call, StandInServer.Account me) {
		Meetup m = meetups.get(number(call.get("meetupid")));
		if (!canSee(me, m)) {
			return reply("errorcode", "-1", "errormessage", "No such meetup.", "payload", "");
		}
		int after = number(call.get("lastcommentid"));
		StringBuilder list = new StringBuilder();
		for (Comment c : comments.values()) {
			StandInServer.Account by = server.accountById(String.valueOf(c.member));
			if (c.meetup == m.id && c.id > after) {
				list.append("<comment>").append(el("commentid", c.id)).append(el("owner", c.member == me.id ? "1" : "0"))
						.append(el("date", c.date)).append(el("commenttext", c.text)).append(el("imgaeurl", c.image))
						.append(el("commenter", by == null ? "" : by.name())).append(el("sex", by == null ? "" : nz(by.sex)))
						.append(el("commeter_image_url", by == null ? "" : nz(by.data.get("userimageurl")))).append("</comment>");
			}
		}
		return reply("errorcode", "0", "payload", list.toString());
	}

	String removeComments(StandInServer.Call call, StandInServer.Account me) {
		int removed = 0;
		for (String id : call.get("commentid").split(",")) {
			Comment c = comments.get(number(id));
			if (c != null && c.member == me.id && String.valueOf(c.meetup).equals(call.get("meetupid").trim())) {
				comments.remove(c.id);
				removed++;
			}
		}
		return reply("errorcode", "0", "removed", removed);
	}
}
