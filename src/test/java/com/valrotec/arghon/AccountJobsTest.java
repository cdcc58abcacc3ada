/*
 * Drives the account screens end to end against the server that ArghonTestCase runs in the same
 * process: login from the splash and login screens, registration with its first-login
 * verification, password reset and change, and the environment selector behind the system
 * password. Each test builds activities with Robolectric, fills fields with type, calls the click
 * handlers directly, then follows nextStarted into the next screen. Results are checked both on
 * the screen (toasts, dialogs, text views) and in the server's account records and the app's
 * shared preferences.
 */
package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import utility.Request;

public class AccountJobsTest extends ArghonTestCase {

	/**
	 * Phone permissions are granted before each test so screens needing them do not stop at a
	 * permission request.
	 */
	@Before
	public void grantPhone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
	}

	/** The login screen as the given intent opens it (null: as the app's start does), filled in and sent. */
	private static LoginActivity logIn(Intent start, String email, String password) {
		// setup() carries the activity through create, start and resume; a null intent lets
		// Robolectric build its default one.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
		type(login, R.id.txtEmailId, email);
		type(login, R.id.txtPwd, password);
		login.btnLogin_Click(null);
		return login;
	}

	private static String started(Intent intent) {
		// Returns null when nothing was started; nextStarted skips intents without a component, so
		// getComponent is not null here.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void splashLogsInWithStoredPasswordAndOpensMainScreen() {
		// signIn stores a session, the user name and the password in the preferences, so Splash
		// logs in without showing the login screen.
		signIn("stored@example.com");
		Intent next = nextStarted(Robolectric.buildActivity(Splash.class).setup().get());
		assertEquals(CommunicationActivity.class.getName(), started(next));
		assertTrue(next.getBooleanExtra("authenticate_success", false));
	}

	@Test
	public void loginOpensMainScreenAndStoresTheSession() {
		server.newAccount("ann@example.com", "pw1234").firstname = "Ann";
		LoginActivity login = logIn(null, "ann@example.com", "pw1234");
		assertEquals(CommunicationActivity.class.getName(), started(nextStarted(login)));
		// The session id the app stored must map on the server to the account that logged in.
		assertTrue(server.sessions.get(prefs().getString("key_Session_Id", "")).email.equals("ann@example.com"));
		assertEquals("Ann", prefs().getString("sRealUsername", ""));
		// the reminder and message check is set up
		android.app.AlarmManager alarms = (android.app.AlarmManager) login.getSystemService(android.content.Context.ALARM_SERVICE);
		// Looks for an alarm whose pending intent targets ArghonAlarmActivity, the background
		// reminder and message check.
		assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> ArghonAlarmActivity.class.getName()
				.equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
	}

	@Test
	public void loginChecksFieldsAndAnswersWrongPasswordAndUnverifiedAccount() {
		// Empty fields are rejected with a toast before any server call; a malformed address gets
		// its own message.
		logIn(null, "", "");
		assertTrue(ShadowToast.getTextOfLatestToast().contains(RuntimeEnvironment.getApplication().getString(R.string.emailrequired)));
		logIn(null, "not-an-address", "x");
		assertTrue(ShadowToast.getTextOfLatestToast().contains(RuntimeEnvironment.getApplication().getString(R.string.emailinvalid)));

		server.newAccount("bob@example.com", "right1");
		logIn(null, "bob@example.com", "wrong1");
		assertTrue(dialogText().contains(RuntimeEnvironment.getApplication().getString(R.string.invalidemailorpassword)));

		StandInServer.Account carl = server.newAccount("carl@example.com", "pw5678");
		// An unverified account that has logged in before gets the unverified dialog, whereas the
		// registration test's first login goes to the welcome screen.
		carl.verified = false;
		carl.logins = 1;
		// Clears earlier dialogs so dialogText waits for this login's dialog instead of returning
		// the last one.
		ShadowAlertDialog.reset();
		logIn(null, "carl@example.com", "pw5678");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unverifiedemail), dialogText());
	}

	@Test
	public void registerThenFirstLoginVerifiesAddressAndWelcomes() {
		LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The registration screen is reached through the login screen's create-account button.
		start.btnCreateUser_Click(null);
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, nextStarted(start)).setup().get();
		type(registration, R.id.txtFirstName, "Dana");
		type(registration, R.id.txtLastName, "Smith");
		type(registration, R.id.txtEmailAddress, "dana@example.com");
		type(registration, R.id.txtEmailAddress2, "dana@example.com");
		type(registration, R.id.txtPassword, "pass99");
		type(registration, R.id.txtPassword2, "pass99");
		type(registration, R.id.txtBirthdate, "1990/04/05");
		type(registration, R.id.txtSex, "F");
		type(registration, R.id.txtPostalcode, "12345");
		registration.btnAccountRegister_Click(null);
		Intent back = nextStarted(registration);
		assertEquals(LoginActivity.class.getName(), started(back));
		StandInServer.Account dana = server.account("dana@example.com");
		assertEquals("1990/04/05", dana.birthday);

		// the login screen shows the server's message
		LoginActivity login = logIn(back, "dana@example.com", "pass99");
		assertTrue(((TextView) login.findViewById(R.id.txtMessage)).getText().toString().contains("verification code"));
		Intent first = nextStarted(login);
		assertEquals(WelcomeActivity.class.getName(), started(first));
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, first).setup().get();
		// Types a code that surely differs from the real one: "1" if the real code is "000000",
		// otherwise "000000".
		type(welcome, R.id.txtVerificationCode, "000000".equals(dana.verificationCode) ? "1" : "000000");
		welcome.btnVerify_Click(null);
		// The wrong code shows a dialog and leaves the account unverified.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(dana.verified);
		type(welcome, R.id.txtVerificationCode, dana.verificationCode);
		welcome.btnVerify_Click(null);
		// Only the right code verifies the account, after which the welcome text includes the
		// first name.
		assertTrue(waitFor(() -> welcome.findViewById(R.id.txtwelcomeMessage) != null
				&& ((TextView) welcome.findViewById(R.id.txtwelcomeMessage)).getText().toString().contains("Dana")));
		assertTrue(dana.verified);
		welcome.btnNext_Click(null);
		assertEquals(CommunicationActivity.class.getName(), started(nextStarted(welcome)));
	}

	@Test
	public void registrationRulesAndExistingAddress() {
		server.newAccount("taken@example.com", "pw");
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		type(registration, R.id.txtEmailAddress, "taken@example.com");
		type(registration, R.id.txtEmailAddress2, "other@example.com");
		// Submitted with most fields empty and mismatched addresses, so one dialog lists several
		// problems at once.
		registration.btnAccountRegister_Click(null);
		String problems = dialogText();
		assertTrue(problems.contains(registration.getString(R.string.firstnamerequired)));
		assertTrue(problems.contains(registration.getString(R.string.confirmemail_title_notmatch)));
		assertTrue(problems.contains(registration.getString(R.string.invalidsexfield)));

		for (int[] field : new int[][] { { R.id.txtFirstName }, { R.id.txtLastName } }) {
			type(registration, field[0], "Eve");
		}
		type(registration, R.id.txtEmailAddress2, "taken@example.com");
		type(registration, R.id.txtPassword, "p1");
		type(registration, R.id.txtPassword2, "p1");
		type(registration, R.id.txtBirthdate, "1980/01/01");
		type(registration, R.id.txtSex, "F");
		// Cleared so the duplicate-address dialog is read, not the earlier list of problems.
		ShadowAlertDialog.reset();
		registration.btnAccountRegister_Click(null);
		assertTrue(dialogText().contains("already exists"));
	}

	@Test
	public void resetSendsTemporaryPasswordThatMustBeChanged() {
		StandInServer.Account fay = server.newAccount("fay@example.com", "old123");
		fay.birthday = "1975/06/07";
		LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
		start.findViewById(R.id.txtForgetPassword).performClick();
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, nextStarted(start)).setup().get();
		type(reset, R.id.txtEmailId, "fay@example.com");
		// A wrong birth year matches no account and changes nothing.
		type(reset, R.id.txtYearBorn, "1974");
		reset.btnLogin_Click(null);
		assertTrue(dialogText().contains("No account matches"));

		type(reset, R.id.txtYearBorn, "1975");
		ShadowAlertDialog.reset();
		reset.btnLogin_Click(null);
		// the temporary-password notice shows, and the login screen opens once it is closed
		assertEquals(reset.getString(R.string.temprorarypasswordmsg), dialogText());
		// The reset screen stays open until its notice is closed with the positive button.
		assertFalse(reset.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = nextStarted(reset);
		assertEquals(LoginActivity.class.getName(), started(next));
		// The server has replaced the password; the test reads the temporary one from the account
		// record to log in with it.
		assertFalse("old123".equals(fay.password));

		LoginActivity login = logIn(next, "fay@example.com", fay.password);
		assertEquals(login.getString(R.string.resetemailsent), ((TextView) login.findViewById(R.id.txtMessage)).getText().toString());
		// the password change opens with the main screen
		java.util.Set<String> opened = new java.util.HashSet<>();
		opened.add(started(nextStarted(login)));
		opened.add(started(nextStarted(login)));
		assertTrue(opened.contains(ChangePasswordActivity.class.getName()));
		assertTrue(opened.contains(CommunicationActivity.class.getName()));
	}

	@Test
	public void changePasswordChecksConfirmationAndOldPassword() {
		StandInServer.Account gus = server.newAccount("gus@example.com", "oldpw1");
		gus.mustChangePassword = true;
		LoginActivity login = logIn(null, "gus@example.com", "oldpw1");
		// the change opens with the main screen
		Intent next = nextStarted(login);
		// If the main screen came first, the next started intent is the password change.
		next = CommunicationActivity.class.getName().equals(started(next)) ? nextStarted(login) : next;
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
		// The current password arrives filled in from the login.
		assertEquals(gus.password, ((EditText) change.findViewById(R.id.txtPassword)).getText().toString());
		type(change, R.id.txtnewPassword, "newpw1");
		// A confirmation differing from the new password is rejected with a toast before any
		// server call.
		type(change, R.id.txtConfirmPassword, "newpw2");
		change.btnLogin_Click(null);
		assertEquals(change.getString(R.string.confirmpasswordnotidentical), ShadowToast.getTextOfLatestToast().trim());

		// A wrong current password with a matching confirmation reaches the server and gets a
		// dialog.
		type(change, R.id.txtPassword, "wrong");
		type(change, R.id.txtConfirmPassword, "newpw1");
		change.btnLogin_Click(null);
		assertEquals(change.getString(R.string.incorrectemailoryear), dialogText());

		type(change, R.id.txtPassword, gus.password);
		change.btnLogin_Click(null);
		// On success the screen finishes, and the new password is stored both on the server and in
		// the preferences.
		assertTrue(waitFor(change::isFinishing));
		assertEquals("newpw1", gus.password);
		assertEquals("newpw1", prefs().getString("sPassword", ""));
	}

	@Test
	public void environmentOpensOnlyBehindTheSystemPassword() {
		// Starts in the live environment so the test can show the switch to test.
		prefs().edit().putString("default_environment", "live").commit();
		Request.default_url = Request.live_url;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// the menu is reached from the action bar, the login screen having no menu button
		assertNotNull(login.getActionBar());
		shadowOf(login).clickMenuItem(R.id.system);
		Intent system = nextStarted(login);
		assertEquals(SelectEnvironmentActivity.class.getName(), started(system));

		SelectEnvironmentActivity environment = Robolectric.buildActivity(SelectEnvironmentActivity.class, system).setup().get();
		type(environment, R.id.txtPassword, "guess");
		// A wrong system password gives a toast and leaves the environment choices hidden.
		environment.btnSave_Click(null);
		assertEquals(environment.getString(R.string.incorrect_system_pwd), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, environment.findViewById(R.id.environment_layer).getVisibility());

		type(environment, R.id.txtPassword, "<test-password>");
		environment.btnSave_Click(null);
		assertEquals(View.VISIBLE, environment.findViewById(R.id.radio_test).getVisibility());
		environment.findViewById(R.id.radio_test).performClick();
		// Saving with test chosen writes the preference and points Request.default_url at the test
		// URL.
		environment.btnSave_Click(null);
		assertEquals("test", prefs().getString("default_environment", ""));
		assertEquals(Request.test_url, Request.default_url);
	}
}
