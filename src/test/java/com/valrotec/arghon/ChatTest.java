package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import utility.Intraction;
import utility.Request;

/** Chat sessions, circle invitations and shared answers (jobs C1-C6) between accounts. */
public class ChatTest extends ArghonTestCase {

	StandInServer.Account ann, bob;
	String annSession, bobSession;
	CommunicationActivity screen;

	@Before
	public void friends() {
		ann = server.newAccount("ann" + server.newId() + "@example.com", "pw");
		ann.firstname = "Ann";
		bob = server.newAccount("bob" + server.newId() + "@example.com", "pw");
		bob.firstname = "Bob";
		annSession = server.newSession(ann);
		bobSession = server.newSession(bob);
		invite(annSession, bob);
		Request.sendInviteResponse(bobSession, String.valueOf(ann.id), "2");
	}

	@After
	public void close() {
		if (screen != null) {
			screen.chatSessionManager.cancelTimer();
		}
		CommunicationActivity.mca = null;
	}

	static void invite(String session, StandInServer.Account member) {
		Request.importInteractiveContacts(session, "<contact><invitedmemberid>" + member.id + "</invitedmemberid><message>Join my circle</message><nickname/><interactive>1</interactive></contact>");
	}

	/** The contact id under which the owner keeps the member. */
	static String contactOf(StandInServer.Account owner, StandInServer.Account member) {
		for (java.util.Map.Entry<String, StandInServer.Account> e : server.contactMembers.apply(owner).entrySet()) {
			if (e.getValue() == member) {
				return e.getKey();
			}
		}
		return null;
	}

	CommunicationActivity open(String session) {
		prefs().edit().putString("key_Session_Id", session).commit();
		screen = Robolectric.buildActivity(CommunicationActivity.class, new Intent().putExtra("authenticate_success", true)).setup().get();
		return screen;
	}

	boolean shows(String text) {
		for (Intraction row : screen.interactionList) {
			if (row.getText().contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Ann's screen starts a session with Bob, as the contact picker returns him; the chat id. */
	String annStartsChat() {
		open(annSession);
		screen.findViewById(R.id.btnChatSessionIcon).performClick();
		Intent picker = nextStarted(screen);
		assertEquals(ContactSelectActivity.class.getName(), picker.getComponent().getClassName());
		Intent picked = new Intent().putExtra(ContactSelectActivity.SELECTION, "-" + contactOf(ann, bob)).putExtra(ContactSelectActivity.MESSAGE_TEXT, "Let's talk");
		shadowOf(screen).receiveResult(picker, ChatSessionManager.CHAT_SESSION_START, picked);
		assertTrue(waitFor(() -> screen.chatSessionManager.isChatSessionActive()));
		return screen.chatSessionManager.getChatSessionId();
	}

	@Test
	public void c1_startSessionWithOnlineContact() {
		String chat = annStartsChat();
		assertTrue(waitFor(() -> shows(screen.getString(R.string.invitationsent))));
		String status = Request.chatRespondToInvitation(bobSession, chat, "1", "hi", "");
		assertTrue(status.contains("<chatstatus>0</chatstatus>"));
		assertTrue(status.contains("Ann (Active)"));
	}

	@Test
	public void c2_invitationIsDeclinedOrAccepted() {
		String first = Request.GetXMLNodeValue(Request.chatStartSession(annSession, contactOf(ann, bob), "0", "Chat?"), "chat_session_id");
		open(bobSession);
		Intent invitation = nextStarted(screen);
		assertEquals(ChatSessionInviter.class.getName(), invitation.getComponent().getClassName());
		assertEquals(first, invitation.getStringExtra(ChatSessionInviter.CHAT_SESSION_ID));
		Robolectric.buildActivity(ChatSessionInviter.class, invitation).setup().get().btnDecline_Click(null);
		assertTrue(waitFor(() -> Request.chatGetSessionMemberStatus(annSession, first).contains("Bob (Declined)")));
		assertTrue(Request.chatGetMessages(annSession, first).contains("Bob declined the invitation"));

		String chat = Request.GetXMLNodeValue(Request.chatStartSession(annSession, contactOf(ann, bob), "0", "Again?"), "chat_session_id");
		Robolectric.buildActivity(ChatSessionInviter.class, new Intent().putExtra(ChatSessionInviter.CHAT_SESSION_ID, chat)
				.putExtra(ChatSessionInviter.INVITE_MESSAGE, "Again?")).setup().get().btnJoin_Click(null);
		assertTrue(waitFor(() -> chat.equals(screen.chatSessionManager.getChatSessionId())));
		assertTrue(Request.chatGetSessionMemberStatus(annSession, chat).contains("Bob (Active)"));
	}

	@Test
	public void c3_messagesAndImagesGoBothWays() throws Exception {
		String chat = annStartsChat();
		Request.chatRespondToInvitation(bobSession, chat, "1", "", "");
		((EditText) screen.findViewById(R.id.txtInputText)).setText("Hello Bob");
		screen.findViewById(R.id.btnSendText).performClick();
		assertTrue(waitFor(() -> Request.chatGetMessages(bobSession, chat).contains("<message>Hello Bob</message>")));

		Request.chatSendMessage(bobSession, chat, "Hi Ann", null);
		screen.chatSessionManager.getChatMessagesFromServer();
		assertTrue(waitFor(() -> shows("Hi Ann")));

		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		screen.chatSessionManager.previewImageToSend(picture.getPath());
		screen.findViewById(R.id.txtsendimage).performClick();
		assertTrue(waitFor(() -> Request.chatGetMessages(bobSession, chat).contains("media/")));

		// an empty message is not passed on
		Request.chatSendMessage(annSession, chat, " ", null);
		assertFalse(Request.chatGetMessages(bobSession, chat).contains("<chatmsg>"));
	}

	@Test
	public void c4_panelShowsMembersHandsHostOverAndEnds() {
		String chat = annStartsChat();
		Request.chatRespondToInvitation(bobSession, chat, "1", "", "");
		StandInServer.Account cy = server.newAccount("cy" + server.newId() + "@example.com", "pw");
		cy.firstname = "Cy";
		invite(annSession, cy);
		Request.sendInviteResponse(server.newSession(cy), String.valueOf(ann.id), "2");
		String cySession = server.newSession(cy);
		Request.chatStartSession(annSession, contactOf(ann, cy), chat, "");
		Request.chatRespondToInvitation(cySession, chat, "1", "", "");

		screen.findViewById(R.id.btnChatSessionIcon).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.chatsessionelayout).getVisibility());
		ListView members = (ListView) screen.findViewById(R.id.lstchatmembersList);
		assertTrue(waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 3));

		screen.findViewById(R.id.btntogglePrivaty).performClick();
		assertEquals("P", screen.getChatSessionPrivacyFlag());
		screen.findViewById(R.id.btntogglePrivaty).performClick();

		View bobRow = members.getAdapter().getView(1, null, members);
		((RadioButton) bobRow.findViewById(R.id.radio_make_host)).performClick();
		// with a successor chosen the host leaves instead of ending the session
		screen.findViewById(R.id.btn_leave_chat_session).performClick();
		assertTrue(waitFor(() -> Request.chatGetSessionMemberStatus(bobSession, chat).contains("<host>1</host>")));
		assertFalse(screen.chatSessionManager.isChatSessionActive());

		// the new host ends the session: the others' next poll finds it gone
		Request.chatEndSession(bobSession, chat, "0");
		assertTrue(Request.chatGetMessages(cySession, chat).contains("<chatstatus>-2</chatstatus>"));
	}

	@Test
	public void c5_circleInvitationAndSharedAnswers() {
		StandInServer.Account dee = server.newAccount("dee" + server.newId() + "@example.com", "pw");
		dee.firstname = "Dee";
		invite(annSession, dee);
		String deeSession = server.newSession(dee);
		prefs().edit().putString("key_Session_Id", deeSession).commit();
		CircleInvitationsActivity invitations = Robolectric.buildActivity(CircleInvitationsActivity.class).setup().get();
		ListView list = (ListView) invitations.findViewById(R.id.lstMessages);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		list.getAdapter().getView(0, null, list).findViewById(R.id.txtacceptinvite).performClick();
		assertTrue(waitFor(() -> contactOf(dee, ann) != null && contactOf(ann, dee) != null));

		Request.shareInformation(annSession, "-" + contactOf(ann, bob), "<shareinfo><text>The answer is 42</text><question>What is it?</question></shareinfo>");
		open(bobSession);
		screen.findViewById(R.id.btnShareConversationIcon).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sharelayout).getVisibility());
		ListView shared = (ListView) screen.findViewById(R.id.sharedAnswersList);
		assertTrue(waitFor(() -> shared.getAdapter() != null && shared.getAdapter().getCount() == 1));
		shared.getAdapter().getView(0, null, shared).performClick();
		assertTrue(waitFor(() -> shows("The answer is 42")));
		assertEquals("What is it?", screen.interactionList.get(screen.interactionList.size() - 1).getQuestion());

		shared.getAdapter().getView(0, null, shared).findViewById(R.id.item_delete).performClick();
		assertTrue(waitFor(() -> !Request.getSharedInformation(bobSession, "displaylist").contains("<share>")));
	}

	@Test
	public void c6_countersShowOnlineInvitationsSharesAndMessages() {
		StandInServer.Account eve = server.newAccount("eve" + server.newId() + "@example.com", "pw");
		invite(server.newSession(eve), bob);
		Request.shareInformation(annSession, "-" + contactOf(ann, bob), "<shareinfo><text>x</text></shareinfo>");
		Request.chatGetMessages(annSession, "none");
		open(bobSession);
		assertTrue(waitFor(() -> "1".contentEquals(((android.widget.TextView) screen.findViewById(R.id.txtContactsOnlineCount)).getText())
				&& "2".contentEquals(((android.widget.TextView) screen.findViewById(R.id.txtCircleInviteCount)).getText())));
	}
}
