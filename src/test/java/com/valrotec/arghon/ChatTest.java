package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import utility.Intraction;
import utility.Request;

/** Chat sessions, circle invitations and shared answers between accounts. */
public class ChatTest extends ArghonTestCase {

	/**
	 * Set up again for every test by friends; the accounts' firstnames are what the picker rows
	 * and the member status strings such as "Bob (Active)" are matched against.
	 */
	StandInServer.Account ann, bob;
	String annSession, bobSession;
	/**
	 * Kept so tests can pause, resume or destroy the current screen; screen is the one that shows
	 * and close read.
	 */
	ActivityController<CommunicationActivity> controller;
	CommunicationActivity screen;

	@Before
	public void friends() {
		// Each e-mail takes a fresh id from server.newId, so accounts made by different tests
		// never share an address.
		ann = server.newAccount("ann" + server.newId() + "@example.com", "pw");
		ann.firstname = "Ann";
		bob = server.newAccount("bob" + server.newId() + "@example.com", "pw");
		bob.firstname = "Bob";
		annSession = server.newSession(ann);
		bobSession = server.newSession(bob);
		// Ann's invitation followed by Bob's response is the exchange that later contactOf lookups
		// between Ann and Bob rely on.
		invite(annSession, bob);
		Request.sendInviteResponse(bobSession, String.valueOf(ann.id), "2");
	}

	@After
	public void close() {
		// screen stays null if a test never opened one; otherwise the chat manager's timer is
		// cancelled so it doesn't keep firing after the test.
		if (screen != null) {
			screen.chatSessionManager.cancelTimer();
		}
		CommunicationActivity.mca = null;
	}

	/**
	 * Sends the invitation as a contact XML record holding the member's id, a fixed message and
	 * the interactive flag set to 1.
	 */
	static void invite(String session, StandInServer.Account member) {
		Request.importInteractiveContacts(session, "<contact><invitedmemberid>" + member.id + "</invitedmemberid><message>Join my circle</message><nickname/><interactive>1</interactive></contact>");
	}

	/** The contact id under which the owner keeps the member. */
	static String contactOf(StandInServer.Account owner, StandInServer.Account member) {
		// Matches accounts by identity (==) rather than equals, and returns the first key found;
		// null means the owner doesn't yet hold the member, which circleInvitationAndSharedAnswers
		// polls on.
		for (java.util.Map.Entry<String, StandInServer.Account> e : server.contactMembers.apply(owner).entrySet()) {
			if (e.getValue() == member) {
				return e.getKey();
			}
		}
		return null;
	}

	CommunicationActivity open(String session) {
		// commit writes synchronously, so the session is stored before the activity is built and
		// starts up.
		prefs().edit().putString("key_Session_Id", session).commit();
		controller = Robolectric.buildActivity(CommunicationActivity.class, new Intent().putExtra("authenticate_success", true)).setup();
		return screen = controller.get();
	}

	/** In the contact picker the caller opened: ticks the contact shown under that name (and types the note, if given), then Done, which hands the choice back. */
	static void pick(Activity caller, Intent picker, String name, String... note) {
		// The picker is built from the very intent the caller started. Only the first vararg is
		// used as the note; no note leaves the message field untouched.
		ContactSelectActivity select = Robolectric.buildActivity(ContactSelectActivity.class, picker).setup().get();
		if (note.length > 0) {
			type(select, R.id.etmessage, note[0]);
		}
		// Names are passed as shown in the row, e.g. "Bob " with its trailing space.
		row(select.findViewById(R.id.lstContactList), R.id.checkBox1, name).findViewById(R.id.checkBox1).performClick();
		select.findViewById(R.id.btnDone).performClick();
		// Without handing the picker's result code and intent back, the caller's result handling
		// would never run and the choice would be lost.
		shadowOf(caller).receiveResult(picker, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	/**
	 * A substring match over every interaction row; an empty list gives false.
	 */
	boolean shows(String text) {
		for (Intraction row : screen.interactionList) {
			if (row.getText().contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Ann's screen starts a session with Bob, picked among her online contacts; the chat id. */
	String annStartsChat() {
		open(annSession);
		// The chat icon opens the contact picker, and Bob is chosen there; waitFor then waits
		// until the manager reports an active session before its id is read.
		screen.findViewById(R.id.btnChatSessionIcon).performClick();
		pick(screen, nextStarted(screen), "Bob ");
		assertTrue(waitFor(() -> screen.chatSessionManager.isChatSessionActive()));
		return screen.chatSessionManager.getChatSessionId();
	}

	@Test
	public void startSessionWithOnlineContact() {
		String chat = annStartsChat();
		assertTrue(waitFor(() -> shows(screen.getString(R.string.invitationsent))));
		// Bob answers the invitation directly; the returned status must show chat status 0 and
		// list Ann as active.
		String status = Request.chatRespondToInvitation(bobSession, chat, "1", "hi", "");
		assertTrue(status.contains("<chatstatus>0</chatstatus>"));
		assertTrue(status.contains("Ann (Active)"));
	}

	// the app's clock (utility.General) is the test's, which starts at 0
	@Config(instrumentedPackages = "utility")
	@Test
	public void invitationIsDeclinedOrAccepted() {
		// The first session is started through Request before Bob's screen exists, so opening that
		// screen finds the pending invitation and starts ChatSessionInviter for it.
		String first = Request.GetXMLNodeValue(Request.chatStartSession(annSession, contactOf(ann, bob), "0", "Chat?"), "chat_session_id");
		open(bobSession);
		Intent invitation = nextStarted(screen);
		assertEquals(ChatSessionInviter.class.getName(), invitation.getComponent().getClassName());
		assertEquals(first, invitation.getStringExtra(ChatSessionInviter.CHAT_SESSION_ID));
		Robolectric.buildActivity(ChatSessionInviter.class, invitation).setup().get().findViewById(R.id.btnDecline).performClick();
		// Ann's side sees the decline both in the member status and as a chat message.
		assertTrue(waitFor(() -> Request.chatGetSessionMemberStatus(annSession, first).contains("Bob (Declined)")));
		assertTrue(Request.chatGetMessages(annSession, first).contains("Bob declined the invitation"));

		// the main screen, back from under the invitation, looks for invitations again, still five minutes on
		ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
		// Each advance is more than five minutes: with the clock at 0, the resume happens at 6
		// minutes and the second invitation goes out at 12.
		controller.pause().resume();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
		String chat = Request.GetXMLNodeValue(Request.chatStartSession(annSession, contactOf(ann, bob), "0", "Again?"), "chat_session_id");
		invitation = nextStarted(screen);
		assertEquals("Again?", invitation.getStringExtra(ChatSessionInviter.INVITE_MESSAGE));
		Robolectric.buildActivity(ChatSessionInviter.class, invitation).setup().get().findViewById(R.id.btnJoin).performClick();
		// Joining is confirmed by Bob's manager taking over the new chat id, and Ann's status list
		// then shows him active.
		assertTrue(waitFor(() -> chat.equals(screen.chatSessionManager.getChatSessionId())));
		assertTrue(Request.chatGetSessionMemberStatus(annSession, chat).contains("Bob (Active)"));
	}

	@Test
	public void messagesAndImagesGoBothWays() throws Exception {
		String chat = annStartsChat();
		Request.chatRespondToInvitation(bobSession, chat, "1", "", "");
		((EditText) screen.findViewById(R.id.txtInputText)).setText("Hello Bob");
		screen.findViewById(R.id.btnSendText).performClick();
		assertTrue(waitFor(() -> Request.chatGetMessages(bobSession, chat).contains("<message>Hello Bob</message>")));

		Request.chatSendMessage(bobSession, chat, "Hi Ann", null);
		assertTrue(waitFor(() -> shows("Hi Ann")));
		// Bob asks the assistant in the session: Ann's screen shows its answer
		Request.talkToAssistant(bobSession, "", "Arghon, what is the weather in Paris", false, "0", "0", "", chat, "");
		assertTrue(waitFor(() -> shows("The weather in Paris")));

		// A real 4×4 JPEG in the cache directory gives the image picker result a file it can read.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		screen.findViewById(R.id.btnAttachFielToSend).performClick();
		// The attach button opens a dialog; its positive button leads to the image picker.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A one-element array lets the lambda keep the intent it finds. Each
		// getNextStartedActivity call consumes one started intent, so anything before the
		// GET_CONTENT one is skipped.
		Intent[] pickImage = new Intent[1];
		assertTrue(waitFor(() -> (pickImage[0] = shadowOf(screen).getNextStartedActivity()) != null && Intent.ACTION_GET_CONTENT.equals(pickImage[0].getAction())));
		shadowOf(screen).receiveResult(pickImage[0], Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		screen.findViewById(R.id.txtsendimage).performClick();
		assertTrue(waitFor(() -> Request.chatGetMessages(bobSession, chat).contains("media/")));

		// an empty message is not passed on
		Request.chatSendMessage(annSession, chat, " ", null);
		assertFalse(Request.chatGetMessages(bobSession, chat).contains("<chatmsg>"));
	}

	@Test
	public void panelShowsMembersHandsHostOverAndEnds() {
		String chat = annStartsChat();
		Request.chatRespondToInvitation(bobSession, chat, "1", "", "");
		// Cy is linked to Ann the same way friends links Bob; the first session answers Ann's
		// invitation, and a second one is kept for Cy's chat calls.
		StandInServer.Account cy = server.newAccount("cy" + server.newId() + "@example.com", "pw");
		cy.firstname = "Cy";
		invite(annSession, cy);
		Request.sendInviteResponse(server.newSession(cy), String.valueOf(ann.id), "2");
		String cySession = server.newSession(cy);

		screen.findViewById(R.id.btnChatSessionIcon).performClick();
		// Tapping the chat icon again while a session runs shows the session panel.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.chatsessionelayout).getVisibility());
		// the panel invites more people
		screen.findViewById(R.id.btnChatInviteIcon).performClick();
		pick(screen, nextStarted(screen), "Cy ");
		assertTrue(waitFor(() -> Request.chatGetSessionMemberStatus(annSession, chat).contains("Cy (Invited)")));
		Request.chatRespondToInvitation(cySession, chat, "1", "", "");
		ListView members = (ListView) screen.findViewById(R.id.lstchatmembersList);
		// Three members once Cy joins: Ann, Bob and Cy.
		assertTrue(waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 3));

		// Privacy goes on ("P") and is turned off again, so the rest of the test runs in a public
		// session.
		screen.findViewById(R.id.btntogglePrivaty).performClick();
		assertEquals("P", screen.getChatSessionPrivacyFlag());
		screen.findViewById(R.id.btntogglePrivaty).performClick();

		// Ann's own row hides the make-host choice; choosing it on Bob's row names him the
		// successor.
		assertEquals(View.GONE, row(members, R.id.txtText, "Ann (Active)").findViewById(R.id.radio_make_host).getVisibility());
		row(members, R.id.txtText, "Bob (Active)").findViewById(R.id.radio_make_host).performClick();
		// with a successor chosen the host leaves instead of ending the session
		screen.findViewById(R.id.btn_leave_chat_session).performClick();
		// Bob's status reads host 1, and Ann's manager no longer holds an active session.
		assertTrue(waitFor(() -> Request.chatGetSessionMemberStatus(bobSession, chat).contains("<host>1</host>")));
		assertFalse(screen.chatSessionManager.isChatSessionActive());

		// the new host ends the session: the others' next poll finds it gone
		Request.chatEndSession(bobSession, chat, "0");
		assertTrue(Request.chatGetMessages(cySession, chat).contains("<chatstatus>-2</chatstatus>"));
	}

	@Test
	public void afterAPrivateSessionEndsTheNextIsPublicAndAGuestMayLeave() {
		annStartsChat();
		screen.findViewById(R.id.btnChatSessionIcon).performClick();
		// The session is made private and then ended from the panel, before Bob starts a new one.
		screen.findViewById(R.id.btntogglePrivaty).performClick();
		screen.findViewById(R.id.txtendchatsession).performClick();
		String chat = Request.GetXMLNodeValue(Request.chatStartSession(bobSession, contactOf(bob, ann), "0", "Chat?"), "chat_session_id");
		Robolectric.buildActivity(ChatSessionInviter.class, nextStarted(screen)).setup().get().findViewById(R.id.btnJoin).performClick();
		assertTrue(waitFor(() -> chat.equals(screen.chatSessionManager.getChatSessionId())));
		// The private setting of the ended session doesn't carry into the next one.
		assertFalse(((CheckBox) screen.findViewById(R.id.btntogglePrivaty)).isChecked());
		// the member list that shows the guest's leave button arrives after the session id
		assertTrue(waitFor(() -> screen.findViewById(R.id.btn_leave_chat_session).getVisibility() == View.VISIBLE));
	}

	@Test
	public void circleInvitationAndSharedAnswers() {
		// Ann's picture is stored as empty media; the invitation row's image must open that same
		// URL.
		ann.data.put("userimageurl", server.storeMedia("ann.png", new byte[0]));
		StandInServer.Account dee = server.newAccount("dee" + server.newId() + "@example.com", "pw");
		dee.firstname = "Dee";
		invite(annSession, dee);
		String deeSession = server.newSession(dee);
		// Dee's session is written directly, since CircleInvitationsActivity is built without
		// going through open.
		prefs().edit().putString("key_Session_Id", deeSession).commit();
		CircleInvitationsActivity invitations = Robolectric.buildActivity(CircleInvitationsActivity.class).setup().get();
		ListView list = (ListView) invitations.findViewById(R.id.lstMessages);
		View invite = row(list, R.id.txtusername, "Ann");
		invite.findViewById(R.id.user_image).performClick();
		assertEquals(ann.data.get("userimageurl"), nextStarted(invitations).getStringExtra(LargeImageActivity.IMAGE_URL));
		// Accepting links both ways; contactOf returns null until each side holds the other.
		invite.findViewById(R.id.txtacceptinvite).performClick();
		assertTrue(waitFor(() -> contactOf(dee, ann) != null && contactOf(ann, dee) != null));

		// Ann shares an answer with Bob from her conversation
		open(annSession);
		type(screen, R.id.txtInputText, "show me a picture of the sea");
		screen.findViewById(R.id.btnSendText).performClick();
		// Waits for two rows in the conversation before tapping the answer row's share control.
		assertTrue(waitFor(() -> screen.interactionList.size() == 2));
		row(screen.lstConversaction, R.id.txttext, "Here is a picture for: show me a picture of the sea").findViewById(R.id.share_wrapper).performClick();
		pick(screen, nextStarted(screen), "Bob ", "Our beach");
		assertTrue(waitFor(() -> "Information shared.".equals(ShadowToast.getTextOfLatestToast())));
		// Ann's screen is destroyed before Bob's opens because open replaces controller and
		// screen, and close only stops the timer of the last one.
		controller.pause().stop().destroy();

		open(bobSession);
		screen.findViewById(R.id.btnShareConversationIcon).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sharelayout).getVisibility());
		ListView shared = (ListView) screen.findViewById(R.id.sharedAnswersList);
		// The shared answer is listed under the sharer's name and the note; tapping it puts the
		// answer and its original question into Bob's conversation.
		row(shared, R.id.txttext, "Ann: Our beach").performClick();
		assertTrue(waitFor(() -> shows("Here is a picture for: show me a picture of the sea")));
		assertEquals("show me a picture of the sea", screen.interactionList.get(screen.interactionList.size() - 1).getQuestion());

		row(shared, R.id.txttext, "Ann: Our beach").findViewById(R.id.item_delete).performClick();
		// Deleting the row removes the share on the server, so Bob's display list has no share
		// element left.
		assertTrue(waitFor(() -> !Request.getSharedInformation(bobSession, "displaylist").contains("<share>")));
	}

	@Test
	public void countersShowOnlineInvitationsSharesAndMessages() {
		StandInServer.Account eve = server.newAccount("eve" + server.newId() + "@example.com", "pw");
		invite(server.newSession(eve), bob);
		// The recipient is given as "-" plus Ann's contact id for Bob, the form
		// ContactSelectActivity returns in pickContactsForAChat.
		Request.shareInformation(annSession, "-" + contactOf(ann, bob), "<shareinfo><text>x</text></shareinfo>");
		MessagesTest.send(ann, bob, "See you");
		// Dee, online, declined Bob's invitation: she isn't counted
		StandInServer.Account dee = server.newAccount("dee" + server.newId() + "@example.com", "pw");
		invite(bobSession, dee);
		Request.sendInviteResponse(server.newSession(dee), String.valueOf(bob.id), "0");
		open(bobSession);
		// All three counters are read in one wait, as they may arrive in separate loads.
		assertTrue(waitFor(() -> "1".contentEquals(((android.widget.TextView) screen.findViewById(R.id.txtContactsOnlineCount)).getText())
				&& "2".contentEquals(((android.widget.TextView) screen.findViewById(R.id.txtCircleInviteCount)).getText())
				&& "1".contentEquals(((android.widget.TextView) screen.findViewById(R.id.txtMessageCount)).getText())));
		// nor is Ann once she turns "Can see when I am online" off for Bob
		server.contactFields.apply(ann, bob).put("enablechat", "0");
		// The resume reloads the counters; with Ann no longer counted, the online counter is
		// hidden.
		controller.pause().resume();
		assertTrue(waitFor(() -> screen.findViewById(R.id.txtContactsOnlineCount).getVisibility() == View.GONE));
	}
}
