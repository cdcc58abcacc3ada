/*
 * Chat sessions and shared answers are served under service names on the StandInServer, and every
 * handler is wrapped so that a call with no logged-in account gets the not-logged-in reply.
 * Sessions are kept by id, and each member moves between Invited, Active, Declined and Left. An
 * account's pending invitations are queued until it answers them, and they are also dropped when
 * the host ends that session. Messages pile up in each session's list, guarded by locking the
 * session, and each member's read index marks how far polling has delivered, skipping the member's
 * own messages. The constructor wraps whatever is already registered as speak_to_assistant, so it
 * must run after that service exists, and the question and its answer are then copied into the
 * asker's active session. Shares keep the receiving contacts and the child fields of the first
 * shareinfo element, and the poll counts combine online contacts with the server's named counters.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import standin.StandInServer.Account;
import standin.StandInServer.Call;

/**
 * The stand-in server's chat sessions (see StandInServer): a host invites contacts, who accept
 * or decline; members send text and images, which the others read by polling, as they do a
 * member's question to the assistant and its answer; the host hands the session over or ends
 * it, others leave. The poll also carries the online count and the counts other areas add
 * (StandInServer.counters). Answers shared with contacts are kept here too.
 */
class ChatServices {

	static final String INVITED = "Invited", ACTIVE = "Active", DECLINED = "Declined", LEFT = "Left";

	static class Message {
		final Account from;
		final String text, imageurl;
		/** The assistant's answer to a member's question (arghon_simple 1), which that member has. */
		boolean answer;

		Message(Account from, String text, String imageurl) {
			this.from = from;
			this.text = text;
			this.imageurl = imageurl;
		}
	}

	static class Session {
		final String id;
		Account host;
		boolean ended;
		final Map<Account, String> members = new LinkedHashMap<>();
		final List<Message> messages = new ArrayList<>();
		final Map<Account, Integer> read = new ConcurrentHashMap<>();

		Session(String id) {
			this.id = id;
		}
	}

	/** An invitation an account has not answered yet. */
	static class Invitation {
		final Session session;
		final Account from;
		final String message;

		Invitation(Session session, Account from, String message) {
			this.session = session;
			this.from = from;
			this.message = message;
		}
	}

	/** An answer one account shared with some of its contacts. */
	static class Share {
		final String id, created;
		final Account sender;
		final Map<String, String> fields = new LinkedHashMap<>();
		final Set<Account> receivers = ConcurrentHashMap.newKeySet();

		Share(String id, Account sender) {
			this.id = id;
			this.sender = sender;
			this.created = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
		}
	}

	private final StandInServer server;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final List<Share> shares = new CopyOnWriteArrayList<>();
	/** Each member's pending invitations, oldest first. */
	private final Map<Account, List<Invitation>> invitations = new ConcurrentHashMap<>();

	ChatServices(StandInServer server) {
		this.server = server;
		server.services.put("chat_start_session", loggedIn(this::start));
		server.services.put("chat_respond_to_invitation", loggedIn(this::respond));
		server.services.put("chat_get_member_status", loggedIn(call -> {
			Session session = activeSession(call);
			return session == null ? gone() : status(session, call.account, "");
		}));
		server.services.put("chat_end_session", loggedIn(this::end));
		server.services.put("chat_send_message", loggedIn(this::send));
		server.services.put("chat_get_messages", loggedIn(this::poll));
		server.services.put("share_information", loggedIn(this::share));
		server.services.put("get_shared_information", loggedIn(this::shared));
		server.services.put("delete_shared_information", loggedIn(call -> {
			for (Share share : sharesOf(call.account)) {
				if (share.id.equals(call.get("sharedanswerid"))) {
					share.receivers.remove(call.account);
				}
			}
			return StandInServer.reply("errorcode", "0");
		}));
		server.counters.put("sharecount", account -> sharesOf(account).size());
		// A question asked in a session the asker is active in reaches the other members, with the answer.
		StandInServer.Service assistant = server.services.get("speak_to_assistant");
		server.services.put("speak_to_assistant", call -> {
			String reply = assistant.answer(call);
			Session session = activeSession(call);
			if (session != null) {
				Message answer = new Message(call.account, reply, "");
				answer.answer = true;
				synchronized (session) {
					session.messages.add(new Message(call.account, call.get("message"), ""));
					session.messages.add(answer);
				}
			}
			return reply;
		});
		server.services.put("get_online_contacts_count_and_chat_invite", loggedIn(call -> {
			Invitation invitation = invitations.getOrDefault(call.account, List.of()).stream().findFirst().orElse(null);
			String invite = invitation == null || !"1".equals(call.get("checkinvite")) ? ""
					: StandInServer.el("chat_session_id", invitation.session.id) + StandInServer.el("invitee_name", invitation.from.name())
							+ StandInServer.el("message", invitation.message);
			return "<communicationResponse>" + counts(call.account) + invite + "</communicationResponse>";
		}));
	}

	private StandInServer.Service loggedIn(StandInServer.Service service) {
		return call -> call.account == null ? StandInServer.notLoggedIn() : service.answer(call);
	}

	private static String gone() {
		return "<communicationResponse><chatstatus>-2</chatstatus></communicationResponse>";
	}

	/** The session of the call's chat_session_id in which the caller is active, or null. */
	private Session activeSession(Call call) {
		Session session = sessions.get(call.get("chat_session_id"));
		return session == null || session.ended || !ACTIVE.equals(session.members.get(call.account)) ? null : session;
	}

	private String start(Call call) {
		String id = call.get("chat_session_id");
		Session session;
		if (id.isEmpty() || "0".equals(id)) {
			session = new Session("C" + server.newId());
			session.host = call.account;
			session.members.put(call.account, ACTIVE);
		} else if ((session = activeSession(call)) == null) {
			return gone();
		}
		Map<String, Account> contacts = server.contactMembers.apply(call.account);
		List<Account> invited = new ArrayList<>();
		for (String contactId : call.get("contactmemberidlist").split(",")) {
			Account member = contacts.get(contactId.trim().replaceFirst("^-", ""));
			if (member != null && member != call.account && server.reaches(call.account, member) && !ACTIVE.equals(session.members.get(member))) {
				invited.add(member);
			}
		}
		if (invited.isEmpty()) {
			return "<communicationResponse><chatstatus>-1</chatstatus>" + StandInServer.el("errormessage", "None of these contacts can chat")
					+ "</communicationResponse>";
		}
		sessions.put(session.id, session);
		for (Account member : invited) {
			session.members.put(member, INVITED);
			invitations.computeIfAbsent(member, k -> new CopyOnWriteArrayList<>()).add(new Invitation(session, call.account, call.get("message")));
		}
		return status(session, call.account, StandInServer.el("chat_session_id", session.id));
	}

	private String respond(Call call) {
		Session session = sessions.get(call.get("chat_session_id"));
		invitations.getOrDefault(call.account, new ArrayList<>()).removeIf(invitation -> invitation.session == session);
		if (session == null || session.ended || !session.members.containsKey(call.account)) {
			return gone();
		}
		boolean accept = "1".equals(call.get("accept"));
		session.members.put(call.account, accept ? ACTIVE : DECLINED);
		session.read.put(call.account, session.messages.size());
		say(session, call.account.name() + (accept ? " joined the chat" : " declined the invitation"));
		return accept ? status(session, call.account, "") : "<communicationResponse><chatstatus>0</chatstatus></communicationResponse>";
	}

	private String end(Call call) {
		Session session = activeSession(call);
		if (session == null) {
			return gone();
		}
		Account newHost = server.accountById(call.get("newhost"));
		if (session.host == call.account && (newHost == null || !ACTIVE.equals(session.members.get(newHost)))) {
			session.ended = true;
			invitations.values().forEach(pending -> pending.removeIf(invitation -> invitation.session == session));
			say(session, call.account.name() + " ended the chat");
		} else {
			session.members.put(call.account, LEFT);
			if (session.host == call.account) {
				session.host = newHost;
				say(session, call.account.name() + " left; " + newHost.name() + " is the host now");
			} else {
				say(session, call.account.name() + " left the chat");
			}
		}
		return "<communicationResponse><chatstatus>0</chatstatus></communicationResponse>";
	}

	private String send(Call call) {
		Session session = activeSession(call);
		if (session == null) {
			return gone();
		}
		String text = decode(call.get("message"));
		String imageurl = call.file == null ? "" : server.storeMedia(call.fileName, call.file);
		if (!text.trim().isEmpty() || !imageurl.isEmpty()) {
			synchronized (session) {
				session.messages.add(new Message(call.account, text, imageurl));
			}
		}
		return poll(call);
	}

	private String poll(Call call) {
		Session session = sessions.get(call.get("chat_session_id"));
		if (session == null || !ACTIVE.equals(session.members.get(call.account))) {
			return gone();
		}
		StringBuilder xml = new StringBuilder("<communicationResponse>");
		xml.append("<chatstatus>").append(session.ended ? "-2" : "0").append("</chatstatus>");
		xml.append(counts(call.account));
		Invitation other = invitations.getOrDefault(call.account, List.of()).stream().filter(invitation -> invitation.session != session).findFirst().orElse(null);
		if (other != null) {
			xml.append(StandInServer.el("invitee_name", other.from.name())).append(StandInServer.el("chat_session_id", other.session.id))
					.append(StandInServer.el("message", other.message));
		}
		synchronized (session) {
			int from = session.read.getOrDefault(call.account, 0);
			for (Message message : session.messages.subList(from, session.messages.size())) {
				if (message.from == call.account) {
					continue;
				}
				boolean arghon = message.from == null || message.answer;
				xml.append("<chatmsg>").append(StandInServer.el("name", arghon ? "Arghon" : message.from.name()))
						.append(StandInServer.el("message", message.text)).append(StandInServer.el("arghon_simple", arghon ? (message.answer ? "1" : "0") : ""))
						.append(StandInServer.el("sender_memberid", arghon ? "0" : String.valueOf(message.from.id)))
						.append(StandInServer.el("imageurl", message.imageurl))
						.append(StandInServer.el("sex", arghon ? "" : StandInServer.nz(message.from.sex)))
						.append(StandInServer.el("sendimageurl", arghon ? "" : StandInServer.nz(message.from.data.get("userimageurl"))))
						.append("</chatmsg>");
			}
			session.read.put(call.account, session.messages.size());
		}
		return xml.append("</communicationResponse>").toString();
	}

	private String share(Call call) {
		Share share = new Share("SH" + server.newId(), call.account);
		Map<String, Account> contacts = server.contactMembers.apply(call.account);
		for (String contactId : call.get("receivercontactids").split(",")) {
			Account receiver = contacts.get(contactId.trim().replaceFirst("^-", ""));
			if (receiver != null && server.reaches(call.account, receiver)) {
				share.receivers.add(receiver);
			}
		}
		NodeList info = call.all("shareinfo");
		if (share.receivers.isEmpty() || info.getLength() == 0) {
			return StandInServer.reply("errorcode", "-1", "errormessage", "Nothing was shared");
		}
		for (Node field = info.item(0).getFirstChild(); field != null; field = field.getNextSibling()) {
			if (field.getNodeType() == Node.ELEMENT_NODE) {
				share.fields.put(field.getNodeName(), field.getTextContent());
			}
		}
		shares.add(share);
		return StandInServer.reply("errorcode", "0");
	}

	/** The list of answers shared with the caller ("displaylist"), or one of them whole. */
	private String shared(Call call) {
		String type = call.get("type").trim();
		StringBuilder xml = new StringBuilder();
		for (Share share : sharesOf(call.account)) {
			String sender = StandInServer.el("sender", share.sender.name()) + StandInServer.el("sex", StandInServer.nz(share.sender.sex))
					+ StandInServer.el("senderimageurl", StandInServer.nz(share.sender.data.get("userimageurl")));
			if ("displaylist".equals(type)) {
				// the list shows the note the sender typed, else the question
				String note = StandInServer.nz(share.fields.get("message"));
				xml.append("<share>").append(StandInServer.el("type", "share")).append(StandInServer.el("id", share.id))
						.append(StandInServer.el("question", note.isEmpty() ? StandInServer.nz(share.fields.get("question")) : note))
						.append(StandInServer.el("created", share.created)).append(sender).append("</share>");
			} else if (share.id.equals(type)) {
				xml.append(StandInServer.el("id", share.id)).append(sender);
				for (Map.Entry<String, String> field : share.fields.entrySet()) {
					xml.append(StandInServer.el(field.getKey(), field.getValue()));
				}
				return StandInServer.reply("errorcode", "0", "shareinfo", xml.toString());
			}
		}
		return "displaylist".equals(type) ? StandInServer.reply("errorcode", "0", "shares", xml.length() == 0 ? "" : xml.toString())
				: StandInServer.reply("errorcode", "-1", "errormessage", "This answer is no longer shared with you");
	}

	private List<Share> sharesOf(Account account) {
		List<Share> mine = new ArrayList<>();
		for (Share share : shares) {
			if (share.receivers.contains(account)) {
				mine.add(share);
			}
		}
		return mine;
	}

	/** A line the assistant puts into the session. */
	private void say(Session session, String text) {
		synchronized (session) {
			session.messages.add(new Message(null, text, ""));
		}
	}

	private String status(Session session, Account caller, String extra) {
		StringBuilder xml = new StringBuilder("<communicationResponse><chatstatus>0</chatstatus>").append(extra);
		xml.append("<host>").append(session.host == caller ? "1" : "0").append("</host>");
		// the caller's own row carries no id: the host can't hand the session over to themselves
		for (Map.Entry<Account, String> member : session.members.entrySet()) {
			xml.append("<chatmember>").append(StandInServer.el("name", member.getKey().name() + " (" + member.getValue() + ")"))
					.append(StandInServer.el("memid", member.getKey() == caller ? "" : member.getKey().id)).append("</chatmember>");
		}
		return xml.append("</communicationResponse>").toString();
	}

	private String counts(Account account) {
		int online = 0;
		for (Account member : server.contactMembers.apply(account).values()) {
			online += server.isOnline(member, account) ? 1 : 0;
		}
		StringBuilder xml = new StringBuilder(StandInServer.el("onlinecount", online));
		for (String name : new String[] { "circle_invitecount", "sharecount", "messagecount" }) {
			java.util.function.ToIntFunction<Account> counter = server.counters.get(name);
			xml.append(StandInServer.el(name, counter == null ? 0 : counter.applyAsInt(account)));
		}
		return xml.toString();
	}

	/** The client URI-encodes a message only when it has non-ASCII characters; such text is decoded. */
	static String decode(String text) {
		if (!text.matches(".*%[0-9A-Fa-f]{2}.*")) {
			return text;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length() && text.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				bytes.write(c);
			}
		}
		String decoded = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		return decoded.chars().anyMatch(c -> c >= 0x80) && !decoded.contains("\uFFFD") ? decoded : text;
	}
}
