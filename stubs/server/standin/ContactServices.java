package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import standin.StandInServer.Account;
import standin.StandInServer.Call;

/**
 * The stand-in server's contact services (see StandInServer): each account's contacts and
 * contact groups, searching the members, inviting a member into one's circle (the member then
 * shows as a contact of the inviter, pending until the member answers; one who declines it or is
 * removed no longer reaches its owner), importing phone contacts, external invitations (logged,
 * not delivered), and the user profile with its picture, e-mails, schools and work places.
 */
class ContactServices {

	/** Fields a contact keeps, as contact_save sends them and contact_fetch returns them. */
	private static final String[] CONTACT_FIELDS = { "sex", "phone", "isbusinesscontact", "firstname", "lastname", "middlename",
			"nickname", "cellphone", "email", "street", "city", "stateprovince", "postalcode", "countrycode", "birthday", "anniversary",
			"company", "jobtitle", "department", "bphone", "bstreet", "bcity", "bstateprovince", "bpostalcode", "bcountrycode",
			"calendaraccess", "enablefiles", "enablemessages", "enableappointments", "enablechat", "enablesharing", "status",
			"channelaccess", "relationship", "em_contact" };
	private static final String[] GROUP_FIELDS = { "groupname", "calendaraccess", "enablefiles", "enablemessages", "appointments" };
	/** Profile fields kept in the account's data (the names come from the account itself). */
	private static final String[] PROFILE_FIELDS = { "middlename", "email", "street", "city", "stateprovince", "countrycode", "cellphone",
			"phone", "devcode", "mobilenetwork", "when_appt_comedue", "when_reminder_comedue", "when_appt_change", "when_receive_appointment",
			"when_receive_meetup", "when_recieve_friend_request", "when_receive_invitiation_response",
			"when_receive_invitation_response_freq", "when_receive_messages" };
	/** The profile's repeated parts: element name, then its id field and other fields. */
	private static final String[][] PROFILE_PARTS = { { "otheremail", "emailid", "oemail", "original", "verified" },
			{ "highschool", "schoolid", "schoolname", "city", "stateprovince", "countrycode", "country", "yearto" },
			{ "college", "collegeid", "collegename", "city", "stateprovince", "countrycode", "country", "major", "yearto" },
			{ "work", "employerid", "employername", "city", "stateprovince", "start_year", "end_year" } };

	static class Contact {
		final String id;
		final Map<String, String> fields = new ConcurrentHashMap<>();
		final Set<String> groups = ConcurrentHashMap.newKeySet();
		String memberid = "0";
		String importid = "";

		Contact(String id) {
			this.id = id;
			for (String flag : new String[] { "enablefiles", "enablemessages", "enableappointments", "enablechat", "enablesharing" }) {
				fields.put(flag, "1");
			}
		}
	}

	private final StandInServer server;
	private final Map<Integer, Map<String, Contact>> contacts = new ConcurrentHashMap<>();
	private final Map<Integer, Map<String, Map<String, String>>> groups = new ConcurrentHashMap<>();
	private final Map<Integer, Map<String, List<Map<String, String>>>> profileParts = new ConcurrentHashMap<>();

	ContactServices(StandInServer server) {
		this.server = server;
		server.services.put("contact_fetch", loggedIn(this::fetch));
		server.services.put("contact_save", loggedIn(this::save));
		server.services.put("contact_delete", loggedIn(call -> {
			Contact deleted = contactsOf(call.account).remove(call.get("contactid"));
			Account member = deleted == null ? null : server.accountById(memberOf(deleted));
			Contact back = member == null ? null : contactOf(member, call.account);
			if (back != null) {
				back.fields.put("declined", "1"); // one removed from a circle no longer reaches its owner
			}
			return StandInServer.reply("errorcode", "0");
		}));
		server.services.put("search_users", loggedIn(this::search));
		server.services.put("import_interactive_contact", loggedIn(this::invite));
		server.services.put("import_contacts", loggedIn(this::importContacts));
		server.services.put("send_external_invitation", loggedIn(this::externalInvitation));
		server.services.put("get_contactgroups", loggedIn(this::groupList));
		server.services.put("add_contactgroup", loggedIn(this::saveGroup));
		server.services.put("delete_contactgroups", loggedIn(this::deleteGroups));
		server.services.put("userprofile_fetch", loggedIn(this::profile));
		server.services.put("userprofile_update", loggedIn(this::updateProfile));
		server.services.put("update_memberprofile_pic", loggedIn(this::profilePicture));
		server.services.put("get_circle_invitations", loggedIn(this::circleInvitations));
		server.services.put("send_invitation_response", loggedIn(this::answerInvitation));
		server.counters.put("circle_invitecount", account -> invitationsTo(account).size());
		server.contactMembers = account -> {
			Map<String, Account> members = new LinkedHashMap<>();
			for (Contact contact : contactsOf(account).values()) {
				Account member = server.accountById(memberOf(contact));
				if (member != null && !contact.fields.containsKey("declined")) {
					members.put(contact.id, member);
				}
			}
			return members;
		};
		server.contactFields = (owner, other) -> {
			Contact contact = contactOf(owner, other);
			return contact == null ? Map.of() : contact.fields;
		};
	}

	private static StandInServer.Service loggedIn(StandInServer.Service service) {
		return call -> call.account == null ? StandInServer.notLoggedIn() : service.answer(call);
	}

	/** Kept in the order they were made (ids are numbers from newId). */
	private static <T> Map<String, T> byId() {
		return new ConcurrentSkipListMap<>(Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder()));
	}

	private Map<String, Contact> contactsOf(Account account) {
		return contacts.computeIfAbsent(account.id, k -> byId());
	}

	private Map<String, Map<String, String>> groupsOf(Account account) {
		return groups.computeIfAbsent(account.id, k -> byId());
	}

	/** The member a contact is: the one it was linked to, else the account with its e-mail. */
	private String memberOf(Contact contact) {
		if (!"0".equals(contact.memberid)) {
			return contact.memberid;
		}
		Account member = server.account(contact.fields.get("email"));
		return member == null ? "0" : String.valueOf(member.id);
	}

	/** Whether the viewer sees the member a contact of theirs stands for online (see StandInServer.isOnline). */
	private boolean online(Account viewer, Contact contact) {
		Account member = server.contactMembers.apply(viewer).get(contact.id);
		return member != null && server.isOnline(member, viewer);
	}

	private String fetch(Call call) {
		StringBuilder payload = new StringBuilder();
		if (call.has("contactid")) {
			Contact contact = contactsOf(call.account).get(call.get("contactid"));
			if (contact == null) {
				return StandInServer.reply("errorcode", "-1", "errormessage", "No such contact");
			}
			payload.append("<contact>").append(StandInServer.el("contactid", contact.id));
			for (String name : CONTACT_FIELDS) {
				payload.append(StandInServer.el(name, StandInServer.nz(contact.fields.get(name))));
			}
			payload.append(StandInServer.el("contactmemberid", memberOf(contact))).append(StandInServer.el("imageurl", imageOf(memberOf(contact))));
			for (Map.Entry<String, Map<String, String>> group : groupsOf(call.account).entrySet()) {
				payload.append("<cgroup>").append(StandInServer.el("groupname", group.getValue().get("groupname")))
						.append(StandInServer.el("groupid", group.getKey())).append(StandInServer.el("access", contact.groups.contains(group.getKey()) ? "1" : "0"))
						.append("</cgroup>");
			}
			return StandInServer.reply("errorcode", "0", "payload", payload.append("</contact>").toString());
		}
		// filter "1": interactive contacts, "3": online ones, anything else: all
		String filter = call.get("filter");
		for (Contact contact : contactsOf(call.account).values()) {
			String memberid = memberOf(contact);
			String status = StandInServer.nz(contact.fields.get("status"));
			if (("1".equals(filter) && !"2".equals(status)) || ("3".equals(filter) && !online(call.account, contact))) {
				continue;
			}
			payload.append("<contact>").append(StandInServer.el("contactid", contact.id));
			for (String name : new String[] { "firstname", "lastname", "status", "sex", "phone", "cellphone", "channelaccess" }) {
				payload.append(StandInServer.el(name, StandInServer.nz(contact.fields.get(name))));
			}
			payload.append(StandInServer.el("imageurl", imageOf(memberid))).append(StandInServer.el("arghonuserid", memberid))
					.append(StandInServer.el("online", online(call.account, contact) ? "1" : "0")).append("</contact>");
		}
		return StandInServer.reply("errorcode", "0", "payload", payload.toString());
	}

	private String imageOf(String memberid) {
		Account member = server.accountById(memberid);
		return member == null ? "" : StandInServer.nz(member.data.get("userimageurl"));
	}

	private String save(Call call) {
		Map<String, Contact> list = contactsOf(call.account);
		String id = call.get("id");
		Contact contact = list.get(id);
		if (contact == null) {
			contact = new Contact(String.valueOf(server.newId()));
			list.put(contact.id, contact);
		}
		String pending = contact.fields.get("status");
		// a field the client leaves out was cleared
		for (String name : CONTACT_FIELDS) {
			contact.fields.put(name, call.get(name));
		}
		if ("3".equals(pending) && "2".equals(call.get("status"))) {
			contact.fields.put("status", pending); // an invitation stays pending until the member answers it
		}
		if (!"0".equals(call.get("contactmemberid")) && !call.get("contactmemberid").isEmpty()) {
			contact.memberid = call.get("contactmemberid");
		}
		contact.groups.clear();
		for (String group : call.get("groups").split(",")) {
			if (groupsOf(call.account).containsKey(group)) {
				contact.groups.add(group);
			}
		}
		return StandInServer.reply("errorcode", "0", "contactid", contact.id);
	}

	private String search(Call call) {
		String text = call.get("searchtext").trim().toLowerCase();
		if (text.length() < 4) {
			return StandInServer.reply("errorcode", "-1", "errormessage", "Type at least 4 characters");
		}
		StringBuilder payload = new StringBuilder();
		for (Account member : server.accounts.values()) {
			if (member != call.account && (member.name().toLowerCase().contains(text) || member.email.toLowerCase().contains(text))) {
				String birthday = StandInServer.nz(member.birthday);
				payload.append("<people>").append(StandInServer.el("name", member.name()))
						.append(StandInServer.el("city", StandInServer.nz(member.data.get("city"))))
						.append(StandInServer.el("year", birthday.length() >= 4 ? birthday.substring(0, 4) : ""))
						.append(StandInServer.el("memberid", member.id)).append(StandInServer.el("sex", StandInServer.nz(member.sex)))
						.append(StandInServer.el("imageurl", StandInServer.nz(member.data.get("userimageurl")))).append("</people>");
			}
		}
		return StandInServer.reply("errorcode", "0", "payload", payload.toString());
	}

	/** A member invited into the inviter's circle: a contact of the inviter, invite sent. */
	private String invite(Call call) {
		Account member = server.accountById(call.get("invitedmemberid"));
		if (member == null || member == call.account) {
			return StandInServer.reply("errorcode", "-1", "errormessage", "This person is not a member yet; send an e-mail invitation instead");
		}
		Contact contact = contactFor(call.account, member);
		if (!call.get("nickname").isEmpty()) {
			contact.fields.put("nickname", call.get("nickname"));
		}
		contact.fields.put("status", "3");
		contact.fields.remove("declined");
		contact.fields.put("invitemessage", call.get("message"));
		contact.fields.put("invited", new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm").format(new java.util.Date()));
		server.mail(member.email, call.account.name() + " invites you into their circle. " + call.get("message"));
		return StandInServer.reply("errorcode", "0", "contactid", contact.id);
	}

	/** The owner's contact for another account, or null. */
	private Contact contactOf(Account owner, Account other) {
		for (Contact c : contactsOf(owner).values()) {
			if (String.valueOf(other.id).equals(memberOf(c))) {
				return c;
			}
		}
		return null;
	}

	/** The owner's contact for a member, made from the member's account when there is none. */
	private Contact contactFor(Account owner, Account member) {
		Contact contact = contactOf(owner, member);
		if (contact != null) {
			contact.memberid = String.valueOf(member.id);
			return contact;
		}
		contact = new Contact(String.valueOf(server.newId()));
		contact.fields.put("firstname", StandInServer.nz(member.firstname));
		contact.fields.put("lastname", StandInServer.nz(member.lastname));
		contact.fields.put("sex", StandInServer.nz(member.sex));
		contact.fields.put("email", member.email);
		contact.memberid = String.valueOf(member.id);
		contactsOf(owner).put(contact.id, contact);
		return contact;
	}

	/** The invitations into other members' circles that a member has not answered: inviter, contact. */
	private Map<Account, Contact> invitationsTo(Account member) {
		Map<Account, Contact> invitations = new LinkedHashMap<>();
		for (Map.Entry<Integer, Map<String, Contact>> list : contacts.entrySet()) {
			for (Contact contact : list.getValue().values()) {
				if ("3".equals(contact.fields.get("status")) && String.valueOf(member.id).equals(memberOf(contact))) {
					invitations.put(server.accountById(String.valueOf(list.getKey())), contact);
				}
			}
		}
		return invitations;
	}

	private String circleInvitations(Call call) {
		StringBuilder xml = new StringBuilder();
		for (Map.Entry<Account, Contact> invitation : invitationsTo(call.account).entrySet()) {
			Account inviter = invitation.getKey();
			Contact contact = invitation.getValue();
			xml.append("<invite>").append(StandInServer.el("type", "invite")).append(StandInServer.el("id", contact.id))
					.append(StandInServer.el("memberid", inviter.id)).append(StandInServer.el("name", inviter.name()))
					.append(StandInServer.el("message", StandInServer.nz(contact.fields.get("invitemessage"))))
					.append(StandInServer.el("created", StandInServer.nz(contact.fields.get("invited"))))
					.append(StandInServer.el("sex", StandInServer.nz(inviter.sex))).append(StandInServer.el("imageurl", imageOf(String.valueOf(inviter.id))));
			for (String name : new String[] { "city", "stateprovince", "countrycode" }) {
				xml.append(StandInServer.el(name, StandInServer.nz(inviter.data.get(name))));
			}
			xml.append("</invite>");
		}
		return StandInServer.reply("errorcode", "0", "invitations", xml.length() == 0 ? "" : xml.toString());
	}

	/** "2" accepts (both become interactive contacts of each other), "0" declines (the inviter's contact then stands for no member). */
	private String answerInvitation(Call call) {
		Account inviter = server.accountById(call.get("accepted_memberid"));
		Contact invitation = inviter == null ? null : invitationsTo(call.account).get(inviter);
		if (invitation == null) {
			return StandInServer.reply("errorcode", "-1", "errormessage", "No such invitation");
		}
		boolean accepted = "2".equals(call.get("accepted"));
		invitation.fields.put("status", accepted ? "2" : "1");
		if (accepted) {
			contactFor(call.account, inviter).fields.put("status", "2");
			contactFor(call.account, inviter).fields.remove("declined");
		} else {
			invitation.fields.put("declined", "1");
		}
		return StandInServer.reply("errorcode", "0");
	}

	private String importContacts(Call call) {
		NodeList list = call.all("contact");
		Map<String, Contact> mine = contactsOf(call.account);
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			String importid = text(element, "id");
			Contact contact = null;
			for (Contact c : mine.values()) {
				if (!importid.isEmpty() && importid.equals(c.importid)) {
					contact = c;
				}
			}
			if (contact == null) {
				contact = new Contact(String.valueOf(server.newId()));
				contact.importid = importid;
				contact.fields.put("status", "1");
				mine.put(contact.id, contact);
			}
			for (String name : new String[] { "firstname", "lastname", "phone", "bphone", "cellphone", "email" }) {
				contact.fields.put(name, text(element, name));
			}
			if (contact.fields.get("email").isEmpty()) {
				contact.fields.put("email", text(element, "workemail"));
			}
		}
		return StandInServer.reply("errorcode", "0", "imported", list.getLength());
	}

	/** The real server sends the invitation by e-mail and/or text message; this one logs it. */
	private String externalInvitation(Call call) {
		String text = call.account.name() + " invites " + call.get("name") + " to join. " + call.get("message");
		if (!call.get("email").isEmpty()) {
			server.mail(call.get("email"), text);
		}
		if (!call.get("phone").isEmpty()) {
			System.out.println("[stand-in text message to " + call.get("phone") + "] " + text);
		}
		call.account.data.merge("external_invitations", call.get("email") + call.get("phone") + ";", String::concat);
		return StandInServer.reply("errorcode", "0");
	}

	private String groupList(Call call) {
		StringBuilder payload = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> group : groupsOf(call.account).entrySet()) {
			payload.append("<group>").append(StandInServer.el("groupid", group.getKey()));
			for (String name : GROUP_FIELDS) {
				payload.append(StandInServer.el(name, StandInServer.nz(group.getValue().get(name))));
			}
			payload.append("</group>");
		}
		return StandInServer.reply("errorcode", "0", "payload", payload.toString());
	}

	private String saveGroup(Call call) {
		String id = call.get("groupid");
		Map<String, String> group = groupsOf(call.account).get(id);
		if (group == null) {
			id = String.valueOf(server.newId());
			group = new ConcurrentHashMap<>();
			groupsOf(call.account).put(id, group);
		}
		for (String name : GROUP_FIELDS) {
			group.put(name, call.get(name));
		}
		return StandInServer.reply("errorcode", "0", "groupid", id);
	}

	private String deleteGroups(Call call) {
		for (String id : call.get("groupid").split(",")) {
			groupsOf(call.account).remove(id.trim());
			for (Contact contact : contactsOf(call.account).values()) {
				contact.groups.remove(id.trim());
			}
		}
		return StandInServer.reply("errorcode", "0");
	}

	private String profile(Call call) {
		Account account = call.account;
		StringBuilder profile = new StringBuilder("<profile>").append(StandInServer.el("username", account.email))
				.append(StandInServer.el("firstname", StandInServer.nz(account.firstname))).append(StandInServer.el("lastname", StandInServer.nz(account.lastname)))
				.append(StandInServer.el("birthday", StandInServer.nz(account.birthday))).append(StandInServer.el("postalcode", StandInServer.nz(account.postalcode)))
				.append(StandInServer.el("sex", StandInServer.nz(account.sex))).append(StandInServer.el("imageurl", StandInServer.nz(account.data.get("userimageurl"))));
		for (String name : PROFILE_FIELDS) {
			profile.append(StandInServer.el(name, "email".equals(name) ? account.data.getOrDefault("email", account.email) : StandInServer.nz(account.data.get(name))));
		}
		profile.append("</profile>");
		for (String[] part : PROFILE_PARTS) {
			for (Map<String, String> item : partsOf(account, part[0])) {
				profile.append('<').append(part[0]).append('>');
				for (int i = 1; i < part.length; i++) {
					profile.append(StandInServer.el(part[i], StandInServer.nz(item.get(part[i]))));
				}
				profile.append("</").append(part[0]).append('>');
			}
		}
		return StandInServer.reply("errorcode", "0", "payload", profile.toString());
	}

	private List<Map<String, String>> partsOf(Account account, String part) {
		return profileParts.computeIfAbsent(account.id, k -> new ConcurrentHashMap<>()).computeIfAbsent(part, k -> new ArrayList<>());
	}

	private String updateProfile(Call call) {
		Account account = call.account;
		Element profile = (Element) call.all("profile").item(0);
		if (profile == null) {
			return StandInServer.reply("errorcode", "-1", "errormessage", "No profile sent");
		}
		if (text(profile, "firstname").isEmpty() || text(profile, "lastname").isEmpty()) {
			return StandInServer.reply("errorcode", "-1", "errormessage", "First and last name are required");
		}
		account.firstname = text(profile, "firstname");
		account.lastname = text(profile, "lastname");
		account.birthday = text(profile, "birthday");
		account.postalcode = text(profile, "postalcode");
		account.sex = text(profile, "sex");
		for (String name : PROFILE_FIELDS) {
			account.data.put(name, text(profile, name));
		}
		for (String[] part : PROFILE_PARTS) {
			List<Map<String, String>> items = partsOf(account, part[0]);
			items.clear();
			NodeList sent = call.all(part[0]);
			for (int i = 0; i < sent.getLength(); i++) {
				Map<String, String> item = new LinkedHashMap<>();
				for (int f = 1; f < part.length; f++) {
					item.put(part[f], text((Element) sent.item(i), part[f]));
				}
				// a new entry ("0") gets its id; one whose address or name was cleared is dropped
				if ("0".equals(item.get(part[1])) || item.get(part[1]).isEmpty()) {
					item.put(part[1], String.valueOf(server.newId()));
				}
				if (!item.get(part[2]).isEmpty()) {
					items.add(item);
				}
			}
		}
		return StandInServer.reply("errorcode", "0", "errormessage", "");
	}

	/** The picture comes base64-encoded (URL-safe alphabet, in lines) in <image>; it is served under media/. */
	private String profilePicture(Call call) {
		byte[] image = Base64.getUrlDecoder().decode(call.get("image").replaceAll("\\s", ""));
		if (image.length == 0) {
			return StandInServer.reply("errorcode", "-1", "errormessage", "No picture sent");
		}
		call.account.data.put("userimageurl", server.storeMedia("profile-" + call.account.id + ".jpg", image));
		return StandInServer.reply("errorcode", "0", "imageurl", call.account.data.get("userimageurl"));
	}

	/** The text of the element's first child element of that name, "" when absent. */
	private static String text(Element element, String name) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && name.equals(child.getNodeName())) {
				return child.getTextContent();
			}
		}
		return "";
	}
}
