/*
 * Drives the messaging screens (inbox, thread, contact picker, single-message viewer and reply
 * editor) against the server held in server. Each test creates accounts and sessions, seeds
 * messages and contacts directly through Request calls, then works the screens and checks each
 * member's inbox or history as raw XML. Started screens are built by hand from the recorded
 * Intent, and their results are handed back with receiveResult. Message text comes back
 * percent-encoded in those replies, with a space as %20 and a percent sign as %25.
 */
package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer.Account;
import utility.ArghonContact;
import utility.ChatMessage;
import utility.GPSTracker;
import utility.General;
import utility.Request;

/** Inbox, thread, single message view and reply, against the stand-in. */
public class MessagesTest extends ArghonTestCase {

	/**
	 * System.nanoTime in the email keeps repeated names such as bob from colliding across tests.
	 * The first name is what rows and group names display.
	 */
	static Account member(String name) {
		Account account = server.newAccount(name + System.nanoTime() + "@example.com", "secret1");
		account.firstname = name;
		return account;
	}

	/**
	 * Sends through a new session of from. The receiver is written as "-" followed by the account
	 * id, the same form the thread Intent uses for a one-to-one partner.
	 */
	static void send(Account from, Account to, String text) {
		Request.sendUserMessages(server.newSession(from),
				"<uploadmessage>" + Request.createXmlNode("receiver", "-" + to.id) + Request.createXmlNode("message", text) + "</uploadmessage>");
	}

	/**
	 * Reads the member's messages through a new session of that account, whatever member is signed
	 * in.
	 */
	static String inbox(Account account) {
		return Request.getUserMessages(server.newSession(account), "0", "");
	}

	static String text(ListView list, int position, int id) {
		return ((TextView) onScreen(list, position).findViewById(id)).getText().toString();
	}

	/**
	 * Returns whether the list reached exactly count rows in time and leaves the assertion to the
	 * caller.
	 */
	static boolean rows(ListView list, int count) {
		return waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
	}

	/**
	 * Confirms the latest alert dialog. Callers use it right after an action that asks first, such
	 * as delete, recall or attach.
	 */
	static void yes() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The inbox's one thread, opened from the given inbox, once it shows its one message. */
	static MessageChainHistoryEditorActivity openThread(MessengerActivity inbox) {
		ListView inboxList = inbox.findViewById(R.id.lstMessages);
		assertTrue(rows(inboxList, 1));
		onScreen(inboxList, 0).performClick();
		MessageChainHistoryEditorActivity thread = open(MessageChainHistoryEditorActivity.class, nextStarted(inbox));
		assertTrue(rows((ListView) thread.findViewById(R.id.lstMessages), 1));
		return thread;
	}

	/** Makes the members interactive contacts of the owner, in that order. */
	static void contacts(Account owner, Account... members) {
		for (Account member : members) {
			ArghonContact contact = new ArghonContact();
			contact.setFirstname(member.firstname);
			contact.setEmail(member.email);
			contact.setIsInteractive(true);
			// Each contact is saved, as the XML from getAsXML, to the owner's list through a new
			// session of the owner.
			Request.saveUserContact(server.newSession(owner), contact.getAsXML());
		}
	}

	/**
	 * In the contact picker the thread opened, once it shows its two contacts: ticks the given rows
	 * (and the group box when asked), then Done, which hands the choice back to the thread.
	 */
	static ListView pick(MessageChainHistoryEditorActivity thread, boolean group, int... ticks) {
		Intent pick = nextStarted(thread);
		ContactSelectActivity select = open(ContactSelectActivity.class, pick);
		ListView contacts = select.findViewById(R.id.lstContactList);
		// Both callers set up exactly two contacts, so the picker must show two rows before any
		// box is ticked.
		assertTrue(rows(contacts, 2));
		for (int tick : ticks) {
			onScreen(contacts, tick).findViewById(R.id.checkBox1).performClick();
		}
		if (group) {
			select.findViewById(R.id.btncheckField).performClick();
		}
		select.findViewById(R.id.btnDone).performClick();
		// Delivering the picker's result is what applies the chosen recipients to the thread. The
		// returned list lets callers check tick states.
		shadowOf(thread).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		return contacts;
	}

	@Test
	public void inboxListsThreadsNewestFirstRefreshesOpensAndDeletes() {
		Account bob = member("bob"), carl = member("carl"), ann = signIn("ann@example.com");
		// message ids cross from three to four digits: they are compared as numbers
		while (server.newId() < 997) {
		}
		send(bob, ann, "first");
		send(carl, ann, "second");
		MessengerActivity inbox = open(MessengerActivity.class, null);
		ListView list = inbox.findViewById(R.id.lstMessages);
		assertTrue(rows(list, 2));
		// carl sent last, so carl's thread is row 0 and bob's is row 1.
		assertEquals("carl", text(list, 0, R.id.txtusername));
		assertEquals("first", text(list, 1, R.id.txtMessage));

		// a new message in bob's thread updates that thread's row
		send(bob, ann, "again");
		inbox.findViewById(R.id.btnRefreshButton).performClick();
		// The refresh updates bob's row in place instead of adding a new one, which is why the
		// count stays at two.
		assertTrue(waitFor(() -> "again".equals(text(list, 1, R.id.txtMessage))));
		assertEquals(2, list.getAdapter().getCount());

		// a reply in bob's thread brings the thread to the top with the newest message
		onScreen(list, 1).performClick();
		Intent open = nextStarted(inbox);
		// The thread Intent carries the partner as "-" plus the account id in the message's
		// receiver name.
		assertEquals("-" + bob.id, new ChatMessage(open.getStringExtra("message")).getReceiverName());
		MessageChainHistoryEditorActivity thread = open(MessageChainHistoryEditorActivity.class, open);
		ListView history = thread.findViewById(R.id.lstMessages);
		assertTrue(rows(history, 2));
		((EditText) thread.findViewById(R.id.txtMessage)).setText("see you");
		thread.findViewById(R.id.btnSend).performClick();
		assertTrue(rows(history, 3));
		text(history, 2, R.id.txttext);
		// Leaving the thread sets a result. Delivering it to the inbox reloads the inbox, which
		// brings bob's thread to the top.
		thread.onBackPressed();
		shadowOf(inbox).receiveResult(open, shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
		assertTrue(waitFor(() -> "see you".equals(text(list, 0, R.id.txtMessage))));

		// Row 1 is now carl's thread. Deleting it, once confirmed, clears it from the signed-in
		// member's inbox only; carl still has the message.
		onScreen(list, 1).findViewById(R.id.deletemessagethread).performClick();
		yes();
		assertTrue(rows(list, 1));
		assertFalse(inbox(ann).contains("second"));
		assertTrue(inbox(carl).contains("second"));
	}

	@Test
	public void threadShowsHistorySendsTextAndImageAndRecalls() throws Exception {
		Account bob = member("bob"), ann = signIn("ann2@example.com");
		send(bob, ann, "hi ann");
		// Dating the greeting 40 days back makes it old enough for the 30-day removal at the end
		// of the test.
		server.messages.backdate("hi ann", 40);
		MessageChainHistoryEditorActivity thread = openThread(open(MessengerActivity.class, null));
		ListView list = thread.findViewById(R.id.lstMessages);
		assertEquals("hi ann", text(list, 0, R.id.txttext));
		// Opening the thread marks the received message as read, with R in readstatus.
		assertTrue(inbox(ann).contains("<readstatus>R</readstatus>"));

		// text with '%' is sent as typed
		((EditText) thread.findViewById(R.id.txtMessage)).setText("50% off");
		thread.findViewById(R.id.btnSend).performClick();
		assertTrue(rows(list, 2));
		assertEquals("50% off", text(list, 1, R.id.txttext));
		// The thread shows the text as typed, while the recipient's copy holds it encoded.
		assertTrue(inbox(bob).contains("<message>50%25%20off</message>"));

		// The file's name is what the recipient's inbox later shows for the image.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write("picture".getBytes());
		}
		// Confirming leads to an ACTION_GET_CONTENT pick. Other screens may be recorded before it,
		// so started Intents are polled until that action turns up.
		thread.imgAttachFile_Click(null);
		yes();
		Intent[] pick = new Intent[1];
		// The one-element array lets the lambda keep the Intent it matched.
		assertTrue(waitFor(() -> (pick[0] = shadowOf(thread).getNextStartedActivity()) != null && Intent.ACTION_GET_CONTENT.equals(pick[0].getAction())));
		shadowOf(thread).receiveResult(pick[0], Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		thread.findViewById(R.id.txtsendimage).performClick();
		assertTrue(rows(list, 3));
		onScreen(list, 2);
		// The sent image's URL points to uploaded media.
		assertTrue(((ChatMessage) list.getAdapter().getItem(2)).getImageUrl().contains("/media/"));
		assertTrue(inbox(bob).contains("photo.png"));

		// recall the text message
		onScreen(list, 1).findViewById(R.id.img_recall).performClick();
		yes();
		// The recall drops the row here, and the sender's history checked next no longer holds the
		// text either.
		assertTrue(waitFor(() -> "Message recalled.".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(Request.getUserMessageHistory(server.newSession(bob), "-" + ann.id, "0", "", false, "").contains("50%25"));

		// the menu's "remove messages older than 30 days" deletes bob's old greeting for ann only
		chooseFromMenu(thread, R.id.messageRemove30days);
		// Only the backdated greeting leaves the list, so one row remains.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(waitFor(() -> !Request.getUserMessageHistory(server.newSession(ann), "-" + bob.id, "0", "", false, "").contains("hi ann")));
		assertTrue(Request.getUserMessageHistory(server.newSession(bob), "-" + ann.id, "0", "", false, "").contains("hi ann"));

		thread.onBackPressed();
		// After a delete or a recall, leaving the thread returns MESSAGE_DELETE_OR_RECALLED.
		assertEquals(MessageChainHistoryEditorActivity.MESSAGE_DELETE_OR_RECALLED, shadowOf(thread).getResultCode());
	}

	@Test
	public void newConversationWithTwoRecipientsMakesAGroup() {
		Account bob = member("bob"), carl = member("carl"), ann = signIn("ann3@example.com");
		contacts(ann, bob, carl);
		MessengerActivity inbox = open(MessengerActivity.class, null);
		// btnAdd_Click starts an empty thread for a new conversation.
		inbox.btnAdd_Click(null);
		MessageChainHistoryEditorActivity thread = open(MessageChainHistoryEditorActivity.class, nextStarted(inbox));
		// Ticks both contacts and the group box.
		pick(thread, true, 0, 1);
		((EditText) thread.findViewById(R.id.txtMessage)).setText("hello team");
		thread.findViewById(R.id.btnSend).performClick();
		ListView list = thread.findViewById(R.id.lstMessages);
		assertTrue(rows(list, 1));
		// The group name lists the sender's name first, then both recipients, separated by commas.
		assertTrue(inbox(bob).contains("<groupname>ann3, bob, carl</groupname>"));
		assertTrue(inbox(carl).contains("hello team"));

		// the pop-up menu's "remove recipients": the next send asks for recipients first
		thread.findViewById(R.id.btnMenuButton).performClick();
		Intent menu = nextStarted(thread);
		// Delivers the result the menu panel would return, MENU_ITEM_SELECTED with the item id
		// under resultcode, without building the panel.
		shadowOf(thread).receiveResult(menu, ArghonBaseActivity.MENU_ITEM_SELECTED, new Intent().putExtra("resultcode", R.id.messageRempveRecipients));
		((EditText) thread.findViewById(R.id.txtMessage)).setText("anyone?");
		// With the recipients removed, this send opens the picker instead of sending. After only
		// row 0 is ticked, the second send reaches that contact alone.
		thread.findViewById(R.id.btnSend).performClick();
		pick(thread, false, 0);
		thread.findViewById(R.id.btnSend).performClick();
		assertTrue(waitFor(() -> inbox(bob).contains("anyone?")));
		assertFalse(inbox(carl).contains("anyone?"));
	}

	@Test
	public void recipientAddedToAnOpenThreadMakesItAGroup() {
		Account bob = member("bob"), carl = member("carl"), ann = signIn("ann6@example.com");
		contacts(ann, bob, carl);
		send(bob, ann, "hi ann");
		MessengerActivity inbox = open(MessengerActivity.class, null);
		MessageChainHistoryEditorActivity thread = openThread(inbox);
		ListView list = thread.findViewById(R.id.lstMessages);
		// the picker shows bob, who is in the thread, ticked; carl is added
		thread.findViewById(R.id.add_recipients).performClick();
		ListView contacts = pick(thread, false, 1);
		// Row 0, the thread's existing partner, arrives ticked although only row 1 was clicked.
		assertTrue(((CheckBox) onScreen(contacts, 0).findViewById(R.id.checkBox1)).isChecked());
		((EditText) thread.findViewById(R.id.txtMessage)).setText("hello both");
		thread.findViewById(R.id.btnSend).performClick();
		assertTrue(rows(list, 2));
		assertEquals("hello both", text(list, 1, R.id.txttext));
		for (Account member : new Account[] { bob, carl }) {
			// Both recipients receive the message tagged with the three-member group name.
			assertTrue(inbox(member).matches(".*<message>hello both</message>.*<groupname>ann6, bob, carl</groupname>.*"));
		}
		// back in the inbox, bob's own thread stays beside the group's
		thread.onBackPressed();
		// The thread was started from the inbox with this same Intent, so it serves as the request
		// here.
		shadowOf(inbox).receiveResult(thread.getIntent(), shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
		// Two rows: the one-to-one thread and the new group thread.
		assertTrue(rows((ListView) inbox.findViewById(R.id.lstMessages), 2));
	}

	@Test
	public void waitingMessageOpensInViewerAndReplyIsSentOnce() throws Exception {
		Account bob = member("bob"), ann = signIn("ann4@example.com");
		send(bob, ann, "are you there?");
		General.InsideMessageScreen = false; // no message screen in front
		Context app = RuntimeEnvironment.getApplication();
		// the background check the app's start set up goes off
		new ArghonAlarmActivity().createActivityChecker(app, 2, prefs(), GPSTracker.createGPS(app));
		// Firing the scheduled alarm's PendingIntent runs the check now. It posts one notification
		// and records one waiting message in prefs.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1));
		assertEquals(1, prefs().getInt("messageWaitingCount", 0));
		Notification waiting = shadowOf(notifications).getAllNotifications().get(0);
		// The notification's content intent opens MessageViewerActivity on the waiting message.
		MessageViewerActivity viewer = open(MessageViewerActivity.class, shadowOf(waiting.contentIntent).getSavedIntent());
		assertEquals("are you there?", ((TextView) viewer.findViewById(R.id.txtMessage)).getText().toString());

		viewer.findViewById(R.id.reply_message).performClick();
		Intent edit = nextStarted(viewer);
		MessageEditorActivity editor = open(MessageEditorActivity.class, edit);
		// Reply fills in the recipient with the sender's first name.
		assertEquals("bob", ((EditText) editor.findViewById(R.id.txtsendto)).getText().toString());
		((EditText) editor.findViewById(R.id.txtMessage)).setText("yes, 100% here");
		// the typed text outlives the screen being rebuilt, as on turning the phone
		Bundle state = new Bundle();
		editor.onSaveInstanceState(state);
		// setup(state) restores the activity from the saved bundle, as a rebuilt activity would
		// be.
		editor = Robolectric.buildActivity(MessageEditorActivity.class, edit).setup(state).get();
		assertEquals("yes, 100% here", ((EditText) editor.findViewById(R.id.txtMessage)).getText().toString());
		editor.findViewById(R.id.txtsend_message).performClick();
		// Sending finishes the editor, and its result is handed to the viewer that started it.
		shadowOf(viewer).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertTrue(waitFor(() -> inbox(bob).contains("100%25")));
		String history = Request.getUserMessageHistory(server.newSession(bob), "-" + ann.id, "0", "", false, "");
		// Splitting on the encoded text and subtracting one from the number of pieces counts its
		// occurrences. One occurrence means the reply went out once.
		assertEquals(1, history.split("100%25").length - 1);

		// deleted in the viewer, the message leaves ann's thread
		viewer.btnDelete_Click(null);
		assertTrue(waitFor(() -> !Request.getUserMessageHistory(server.newSession(ann), "-" + bob.id, "0", "", false, "").contains("are you there?")));

		// Clears the message notifications that the check posted.
		ArghonAlarmActivity.removeMessageNotifications(app);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void messageStartedFromAContactReachesItsMemberInTheContactsThread() {
		Account bob = member("bob"), ann = signIn("ann5@example.com");
		ArghonContact contact = new ArghonContact();
		contact.setFirstname("Bobby");
		contact.setEmail(bob.email);
		contact.setIsInteractive(true);
		// contactid is the contact's id in the owner's list, not the member's account id.
		String id = Request.GetXMLNodeValue(Request.saveUserContact(server.newSession(ann), contact.getAsXML()), "contactid");
		ContactsActivity contacts = open(ContactsActivity.class, null);
		ListView list = contacts.findViewById(R.id.lstContactList);
		assertTrue(rows(list, 1));
		// Tapping the row selects the contact. emessage_contact then opens the inbox, which opens
		// the contact's thread in turn.
		onScreen(list, 0).performClick();
		contacts.findViewById(R.id.emessage_contact).performClick();
		MessengerActivity inbox = open(MessengerActivity.class, nextStarted(contacts));
		MessageChainHistoryEditorActivity thread = open(MessageChainHistoryEditorActivity.class, nextStarted(inbox));
		((EditText) thread.findViewById(R.id.txtMessage)).setText("hi bob");
		thread.findViewById(R.id.btnSend).performClick();
		assertTrue(rows((ListView) thread.findViewById(R.id.lstMessages), 1));
		assertTrue(inbox(bob).contains("hi bob"));
		// The sender's own copy records replyto as "-" plus the contact id.
		assertTrue(inbox(ann).contains("<replyto>-" + id + "</replyto>"));
	}
}
