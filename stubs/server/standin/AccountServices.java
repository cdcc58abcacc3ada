package standin;

import java.util.Calendar;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Account;

/**
 * The stand-in server's account services: log in (authenticate, also the session that
 * ValidateUser asks for before registering), register, reset and change a password, verify
 * the e-mail address, and the welcome message (see StandInServer).
 */
class AccountServices {

	private final StandInServer server;
	private final Random random = new Random();
	private final Set<String> registrations = ConcurrentHashMap.newKeySet();

	AccountServices(StandInServer server) {
		this.server = server;
		server.services.put("authenticate", this::authenticate);
		server.services.put("userprofile_register", this::register);
		server.services.put("reset_password", this::resetPassword);
		server.services.put("userprofile_changepassword", this::changePassword);
		server.services.put("verify_email_address", this::verifyEmail);
		server.services.put("welcome_message", this::welcome);
	}

	private String authenticate(StandInServer.Call call) {
		String userid = call.get("userid");
		if (userid.isEmpty() && call.get("userpassword").isEmpty()) {
			// a session for the registration that follows (ValidateUser)
			String sessionid = server.newSession(null);
			registrations.add(sessionid);
			return StandInServer.reply("errorcode", "0", "sessionid", sessionid);
		}
		Account account = server.account(userid);
		if (account == null || !account.password.equals(call.get("userpassword"))) {
			return StandInServer.reply("errorcode", "-1", "errormessage", "Invalid e-mail or password");
		}
		// the first login after registering opens the welcome screen, which verifies the address
		if (!account.verified && account.logins > 0) {
			return StandInServer.reply("errorcode", "-41", "errormessage", "Your e-mail address is not verified");
		}
		account.logins++;
		StringBuilder xml = new StringBuilder();
		xml.append(StandInServer.reply("errorcode", "0", "sessionid", server.newSession(account), "username", account.name(),
				"uniqueid", "U" + account.id, "md", "M" + account.id, "sex", StandInServer.nz(account.sex),
				"userimageurl", StandInServer.nz(account.data.get("userimageurl")), "twelvehourclock", "1",
				"arghon_address_lookup", "1", "showemailsetup", "0", "alarmhours", "2"));
		if (account.mustChangePassword) {
			xml.insert(xml.indexOf("</communicationResponse>"), "<changepassword>1</changepassword>");
		}
		return xml.toString();
	}

	private String register(StandInServer.Call call) {
		String email = call.get("email").trim();
		if (!registrations.contains(call.sessionid)) {
			return StandInServer.reply("errorcode", "-1", "errormessage", "No registration session");
		}
		if (!email.contains("@") || call.get("password").isEmpty()) {
			return StandInServer.reply("errorcode", "-3", "errormessage", "An e-mail address and a password are required");
		}
		if (server.account(email) != null) {
			return StandInServer.reply("errorcode", "-4", "errormessage", "An account with this e-mail address already exists");
		}
		Account account = server.newAccount(email, call.get("password"));
		account.firstname = call.get("firstname");
		account.lastname = call.get("lastname");
		account.sex = call.get("sex");
		account.birthday = call.get("birthday");
		account.postalcode = call.get("postalcode");
		account.verified = false;
		account.verificationCode = String.valueOf(100000 + random.nextInt(900000));
		server.mail(email, "Your verification code is " + account.verificationCode);
		return StandInServer.reply("errorcode", "1", "errormessage",
				"Your account was created. We sent a verification code to " + email + "; please log in to verify it.");
	}

	private String resetPassword(StandInServer.Call call) {
		Account account = server.account(call.get("userid"));
		String year = account == null || account.birthday == null ? "" : account.birthday.replaceAll("^(\\d{4}).*", "$1");
		if (account == null || !year.equals(call.get("birth_year").trim())) {
			return StandInServer.reply("errorcode", "-1", "errormessage", "No account matches this e-mail address and year of birth");
		}
		account.password = "T" + (100000 + random.nextInt(900000));
		account.mustChangePassword = true;
		server.mail(account.email, "Your temporary password is " + account.password);
		return StandInServer.reply("errorcode", "0", "errormessage", "");
	}

	private String changePassword(StandInServer.Call call) {
		Account account = call.account;
		if (account == null || !account.email.equalsIgnoreCase(call.get("userid").trim())) {
			return StandInServer.notLoggedIn();
		}
		if (!account.password.equals(call.get("password")) || call.get("newpassword").isEmpty()) {
			return StandInServer.reply("errorcode", "-1", "errormessage", "The password is incorrect");
		}
		account.password = call.get("newpassword");
		account.mustChangePassword = false;
		return StandInServer.reply("errorcode", "0", "errormessage", "");
	}

	private String verifyEmail(StandInServer.Call call) {
		Account account = call.account;
		if (account == null) {
			return StandInServer.notLoggedIn();
		}
		if (account.verified || call.get("verificatiocode").trim().equals(account.verificationCode)) {
			account.verified = true;
			return StandInServer.reply("errorcode", "0", "errormessage", "");
		}
		return StandInServer.reply("errorcode", "-1", "errormessage", "The verification code is not correct");
	}

	private String welcome(StandInServer.Call call) {
		Account account = call.account;
		if (account == null) {
			return StandInServer.notLoggedIn();
		}
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		String part = hour < 12 ? "morning" : hour < 18 ? "afternoon" : "evening";
		return StandInServer.reply("errorcode", "0", "message", "Good " + part + ", " + account.firstname
				+ ". Welcome! Ask me anything by typing or by tapping the microphone.");
	}
}
