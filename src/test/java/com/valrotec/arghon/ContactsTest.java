package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInContactsProvider;
import standin.StandInServer;
import utility.ArghonContact;
import utility.Request;

public class ContactsTest extends ArghonTestCase {

	/**
	 * The signed-in user's session id, used for every direct Request call in the tests.
	 */
	private String session;

	@Before
	public void signInAnn() {
		// The static field is cleared so no value left by an earlier test is present when this one
		// starts.
		CommunicationActivity.mca = null;
		signIn("ann" + server.newId() + "@example.org");
		session = prefs().getString("key_Session_Id", null);
	}

	/** A contact saved on the stand-in for the signed-in user; returns its id. */
	private String saveContact(String firstname, String email, boolean interactive) {
		ArghonContact contact = new ArghonContact();
		contact.setFirstname(firstname);
		contact.setLastname("Test");
		contact.setEmail(email);
		contact.setIsInteractive(interactive);
		return Request.GetXMLNodeValue(Request.saveUserContact(session, contact.getAsXML()), "contactid");
	}

	private String contactList() {
		return Request.getUserContacts(session, null, "2");
	}

	/**
	 * Registers an account that isn't yet the user's contact; lastname "Member" gives names such
	 * as "Zebulon Member", and the fresh id keeps the e-mail unique.
	 */
	private static StandInServer.Account member(String firstname) {
		StandInServer.Account member = server.newAccount(firstname.toLowerCase() + server.newId() + "@example.org", "secret1");
		member.firstname = firstname;
		member.lastname = "Member";
		return member;
	}

	private static View row(Activity activity, int list, int position) {
		return onScreen((ListView) activity.findViewById(list), position);
	}

	/**
	 * -1 rather than 0 while the list has no adapter, so a wait for 0 rows can't pass before
	 * loading.
	 */
	private static int rows(Activity activity, int list) {
		ListView view = (ListView) activity.findViewById(list);
		return view.getAdapter() == null ? -1 : view.getAdapter().getCount();
	}

	/**
	 * A null intent becomes an empty one, as buildActivity needs an intent to give the activity.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent == null ? new Intent() : intent).setup().get();
	}

	/** Taps the contact's row and its "update" action; returns the editor that opens. */
	private static ContactEditorActivity edit(ContactsActivity contacts, int position) {
		row(contacts, R.id.lstContactList, position).performClick();
		contacts.findViewById(R.id.eupdate_contact).performClick();
		// The editor is built from the intent the list started for a result, so back can hand its
		// result to that same request.
		return start(ContactEditorActivity.class, shadowOf(contacts).getNextStartedActivityForResult().intent);
	}

	/** Hands the result of a screen the list opened back to the list. */
	private static void back(ContactsActivity contacts, Activity screen) {
		// The screen's own intent serves as the request intent, which only matches if the screen
		// was built from the intent the list started. Idling the main looper lets work posted by
		// the list's result handling finish before the next assertion.
		shadowOf(contacts).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsContactsAndOffersChatWithAnOnlineMember() {
		StandInServer.Account bob = member("Bob");
		// Marking Bob as seen just now makes him count as online.
		server.lastSeen.put(bob.id, System.currentTimeMillis());
		saveContact("Carol", "carol@example.org", true);
		// Carol is interactive and has no account; Bob's contact carries his account e-mail, and
		// his row is at position 1.
		String bobId = saveContact("Bob", bob.email, false);
		ContactsActivity contacts = start(ContactsActivity.class, null);
		assertTrue(waitFor(() -> rows(contacts, R.id.lstContactList) == 2));
		// an interactive contact is offered a message instead of an invitation
		row(contacts, R.id.lstContactList, 0).performClick();
		assertEquals(View.GONE, contacts.findViewById(R.id.einvite_contact).getVisibility());
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.emessage_contact).getVisibility());
		// an edit keeps Bob a member who is online
		ContactEditorActivity editor = edit(contacts, 1);
		assertTrue(waitFor(() -> "Bob".equals(((EditText) editor.findViewById(R.id.txtFirstname)).getText().toString())));
		editor.findViewById(R.id.txtsaveContact).performClick();
		back(contacts, editor);
		View bobRow = row(contacts, R.id.lstContactList, 1);
		assertEquals("Bob Test", ((TextView) bobRow.findViewById(R.id.txtusername)).getText().toString());
		bobRow.performClick();
		// The chat action shows for Bob, the member who is online.
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.echat_with_contact).getVisibility());
		contacts.findViewById(R.id.echat_with_contact).performClick();
		// Choosing chat finishes the list with CHAT_SESSION_START and Bob's bare contact id,
		// unlike the "-"-prefixed id the picker returns in pickContactsForAChat.
		assertEquals(ChatSessionManager.CHAT_SESSION_START, shadowOf(contacts).getResultCode());
		assertEquals(bobId, shadowOf(contacts).getResultIntent().getStringExtra(ContactSelectActivity.SELECTION));
	}

	@Test
	public void searchAndInviteAMemberMakesThemAContact() {
		member("Zebulon");
		ContactsActivity contacts = start(ContactsActivity.class, null);
		// Zebulon isn't a contact yet, so the loaded list is empty.
		assertTrue(waitFor(() -> rows(contacts, R.id.lstContactList) == 0));
		// shorter than 4 characters: no search
		type(contacts, R.id.txtSearchText, "zeb");
		contacts.findViewById(R.id.btnsearchbutton).performClick();
		// The close bar stays hidden, showing no search ran for three characters.
		assertEquals(View.GONE, contacts.findViewById(R.id.rel_layout_searcbclosebar).getVisibility());
		type(contacts, R.id.txtSearchText, "zebulon");
		contacts.findViewById(R.id.btnsearchbutton).performClick();
		assertTrue(waitFor(() -> rows(contacts, R.id.lstContactList) == 1));
		row(contacts, R.id.lstContactList, 0).performClick();
		// Tapping a search result opens the invitation screen for a result, named after the
		// member.
		Intent invite = shadowOf(contacts).getNextStartedActivityForResult().intent;
		assertEquals("Zebulon Member", invite.getStringExtra("name"));

		ImportPersonActivity person = start(ImportPersonActivity.class, invite);
		type(person, R.id.txtNickname, "Zeb");
		person.findViewById(R.id.btnSendInvite).performClick();
		// Sending the invitation finishes the screen with CONTACT_IMPORTED, after which the server
		// lists Zebulon with status 3, as for Fay's pending invitation further down.
		assertTrue(waitFor(person::isFinishing));
		assertEquals(ImportPersonActivity.CONTACT_IMPORTED, shadowOf(person).getResultCode());
		assertTrue(contactList().contains("<firstname>Zebulon</firstname>"));
		assertTrue(contactList().contains("<status>3</status>"));

		shadowOf(contacts).receiveResult(invite, ImportPersonActivity.CONTACT_IMPORTED, shadowOf(person).getResultIntent());
		// Handed the invitation's result, the list reloads and still shows no row.
		assertTrue(waitFor(() -> rows(contacts, R.id.lstContactList) == 0));
	}

	@Test
	public void inviteFromTheContactListMarksTheRow() {
		StandInServer.Account dora = member("Dora");
		saveContact("Dora", dora.email, false);
		ContactsActivity contacts = start(ContactsActivity.class, null);
		assertTrue(waitFor(() -> rows(contacts, R.id.lstContactList) == 1));
		row(contacts, R.id.lstContactList, 0).performClick();
		contacts.findViewById(R.id.einvite_contact).performClick();
		Intent invite = shadowOf(contacts).getNextStartedActivityForResult().intent;
		// The invite action carries Dora's account id as memberid.
		assertEquals(String.valueOf(dora.id), invite.getStringExtra("memberid"));
		ImportPersonActivity person = start(ImportPersonActivity.class, invite);
		person.findViewById(R.id.btnSendInvite).performClick();
		assertTrue(waitFor(person::isFinishing));
		assertTrue(contactList().contains("<status>3</status>"));
		// the result of an invite from the contact list leaves the list as it is
		shadowOf(contacts).receiveResult(invite, ImportPersonActivity.CONTACT_IMPORTED, shadowOf(person).getResultIntent());
		// Checked at once, without waiting: the row count is unchanged right after the result.
		assertEquals(1, rows(contacts, R.id.lstContactList));
	}

	@Test
	public void addEditAndDeleteAContact() {
		// A groupid of 0 saves a new group; the reply holds the id the server gave it.
		String group = Request.GetXMLNodeValue(Request.saveContactGroup(session, "<group><groupname>Family</groupname><groupid>0</groupid></group>"), "groupid");
		ArghonContact fay = new ArghonContact();
		fay.setFirstname("Fay");
		fay.setEmail("fay@example.org");
		// Groups are kept as a comma-terminated id list, and a later save must return exactly this
		// string.
		fay.setGroups(group + ",");
		fay.setEnablechat("0");
		fay.setStatus("3");
		Request.saveUserContact(session, fay.getAsXML());
		ContactsActivity contacts = start(ContactsActivity.class, null);
		assertTrue(waitFor(() -> rows(contacts, R.id.lstContactList) == 1));
		contacts.findViewById(R.id.btnAddContact).performClick();
		ContactEditorActivity editor = start(ContactEditorActivity.class, shadowOf(contacts).getNextStartedActivityForResult().intent);
		type(editor, R.id.txtEmail, "erin@example.org");
		editor.findViewById(R.id.txtsaveContact).performClick();
		// Saving with only an e-mail is refused: the editor stays open and shows the firstname
		// toast.
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.firstnamerequired), ShadowToast.getTextOfLatestToast());
		type(editor, R.id.txtFirstname, "Erin");
		LinearLayout newGroups = (LinearLayout) editor.findViewById(R.id.linlayContactgroup);
		// Child 1 of the group layout is the Family checkbox, unticked for a new contact until it
		// is clicked.
		assertTrue(waitFor(() -> newGroups.getChildCount() == 2 && !((CheckBox) newGroups.getChildAt(1)).isChecked()));
		newGroups.getChildAt(1).performClick();
		editor.findViewById(R.id.txtsaveContact).performClick();
		back(contacts, editor);
		assertTrue(waitFor(() -> contactList().contains("<firstname>Erin</firstname>")));

		// the new row, edited at once, is the new contact
		ContactEditorActivity editor2 = edit(contacts, 1);
		assertTrue(waitFor(() -> "Erin".equals(((EditText) editor2.findViewById(R.id.txtFirstname)).getText().toString())));
		// The ticked group was saved with Erin and is shown ticked when she is edited again.
		assertTrue(((CheckBox) ((LinearLayout) editor2.findViewById(R.id.linlayContactgroup)).getChildAt(1)).isChecked());
		assertEquals("erin@example.org", ((EditText) editor2.findViewById(R.id.txtEmail)).getText().toString());
		type(editor2, R.id.txtFirstname, "Erina");
		editor2.findViewById(R.id.txtsaveContact).performClick();
		back(contacts, editor2);
		assertTrue(waitFor(() -> contactList().contains("<firstname>Erina</firstname>")));

		// saved again, Fay keeps her group, settings and pending invitation
		ContactEditorActivity editor3 = edit(contacts, 0);
		LinearLayout groups = (LinearLayout) editor3.findViewById(R.id.linlayContactgroup);
		assertTrue(waitFor(() -> groups.getChildCount() == 2 && ((CheckBox) groups.getChildAt(1)).isChecked()));
		editor3.findViewById(R.id.txtsaveContact).performClick();
		// The editor returns the saved contact as XML under CONTACT, parsed here to check the
		// values kept from Fay's original save.
		ArghonContact saved = new ArghonContact(shadowOf(editor3).getResultIntent().getStringExtra(ContactEditorActivity.CONTACT));
		assertEquals(group + ",", saved.getGroups());
		assertEquals("0", saved.getEnablechat());
		assertEquals("3", saved.getStatus());

		ContactEditorActivity editor4 = edit(contacts, 1);
		// Delete asks for confirmation; the looper is idled so the dialog exists before its
		// positive button is clicked.
		chooseFromMenu(editor4, R.id.delete_item);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(editor4::isFinishing));
		back(contacts, editor4);
		// One row is left right after the result; the server's removal of Erina is awaited
		// separately.
		assertEquals(1, rows(contacts, R.id.lstContactList));
		assertTrue(waitFor(() -> !contactList().contains("Erina")));
	}

	@Test
	public void inviteANonMemberFromOutside() {
		// Gus has a phone and no e-mail, which decides how the outside invitation is sent.
		ArghonContact gus = new ArghonContact();
		gus.setFirstname("Gus");
		gus.setLastname("Test");
		gus.setPhone("555-0142");
		String id = Request.GetXMLNodeValue(Request.saveUserContact(session, gus.getAsXML()), "contactid");
		// The editor is opened directly with the contact id and list position, without going
		// through the list.
		Intent edit = new Intent().putExtra(ContactEditorActivity.CONTACT, id).putExtra(ContactEditorActivity.POSITION, 0);
		ContactEditorActivity editor = start(ContactEditorActivity.class, edit);
		assertTrue(waitFor(() -> editor.findViewById(R.id.btnSendInvite).getVisibility() == View.VISIBLE));
		editor.findViewById(R.id.btnSendInvite).performClick();
		Intent next = shadowOf(editor).getNextStartedActivity();
		assertEquals("Gus Test", next.getStringExtra("inviteeName"));

		SendExInviteActivity invite = start(SendExInviteActivity.class, next);
		type(invite, R.id.txtInviteeEmail, "gus@example");
		invite.findViewById(R.id.btnSendExInvite).performClick();
		// "gus@example" is rejected with the e-mail toast, and the screen stays open.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(invite.getString(R.string.emailinvalid)));
		assertFalse(invite.isFinishing());
		// the contact has a phone and no e-mail: the invitation goes by text message
		type(invite, R.id.txtInviteeEmail, "");
		invite.findViewById(R.id.btnSendExInvite).performClick();
		assertTrue(waitFor(invite::isFinishing));
		// The server session records the outside invitation with Gus's phone number.
		assertTrue(server.sessions.get(session).data.get("external_invitations").contains("555-0142"));
	}

	@Test
	public void addEditAndDeleteGroups() {
		ContactGroupActivity groups = start(ContactGroupActivity.class, null);
		assertTrue(waitFor(() -> rows(groups, R.id.lstgroupList) == 0));
		// The group screen reuses the save id for its "Add Group" button.
		assertEquals("Add Group", ((TextView) groups.findViewById(R.id.txtsaveContact)).getText().toString());
		groups.findViewById(R.id.txtsaveContact).performClick();
		Intent add = shadowOf(groups).getNextStartedActivityForResult().intent;
		ContactGroupEditActivity edit = start(ContactGroupEditActivity.class, add);
		edit.findViewById(R.id.txtsaveContact).performClick();
		// A nameless group is refused with the group-name toast.
		assertEquals(edit.getString(R.string.groupnamerequired), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.txtgroupname, "Work");
		edit.findViewById(R.id.cbCansendmessage).performClick();
		edit.findViewById(R.id.txtsaveContact).performClick();
		shadowOf(groups).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Only the messages box was ticked, so the saved group shows enablemessages 1 alongside
		// the other fields in this exact order.
		assertTrue(waitFor(() -> Request.getContactGroups(session).contains("<groupname>Work</groupname><calendaraccess>N</calendaraccess><enablefiles>1</enablefiles><enablemessages>1</enablemessages>")));

		// the row is tapped once it shows the id the server gave, as the save's reply draws it
		assertTrue(waitFor(() -> !"0".equals(((TextView) row(groups, R.id.lstgroupList, 0).findViewById(R.id.txtrowid)).getText().toString())));
		View workRow = row(groups, R.id.lstgroupList, 0);
		workRow.performClick();
		Intent change = shadowOf(groups).getNextStartedActivityForResult().intent;
		ContactGroupEditActivity edit2 = start(ContactGroupEditActivity.class, change);
		type(edit2, R.id.txtgroupname, "Colleagues");
		edit2.findViewById(R.id.txtsaveContact).performClick();
		shadowOf(groups).receiveResult(change, shadowOf(edit2).getResultCode(), shadowOf(edit2).getResultIntent());
		assertTrue(waitFor(() -> Request.getContactGroups(session).contains("<groupname>Colleagues</groupname>")));

		// Ticking a row and tapping the cancel-edit control deletes that group; the server then
		// holds no group element.
		row(groups, R.id.lstgroupList, 0).findViewById(R.id.checkBox1).performClick();
		groups.findViewById(R.id.txtcancelEdit).performClick();
		assertTrue(waitFor(() -> !Request.getContactGroups(session).contains("<group>")));
	}

	@Test
	public void pickContactsForAChat() {
		String hal = saveContact("Hal", "hal@example.org", false);
		// The picker is asked for the CHAT_SESSION_START return code, no filter, the message field
		// and the caption "Who?".
		Intent pick = new Intent().putExtra(ContactSelectActivity.SELECTION_RETURN_CODE, ChatSessionManager.CHAT_SESSION_START)
				.putExtra(ContactSelectActivity.FILTER, ContactSelectActivity.FILTER_NONE).putExtra(ContactSelectActivity.RETURN_NAME, false)
				.putExtra(ContactSelectActivity.MESSAGE_FIELD_ACTION, true).putExtra(ContactSelectActivity.CAPTION, "Who?");
		ContactSelectActivity select = start(ContactSelectActivity.class, pick);
		assertTrue(waitFor(() -> rows(select, R.id.lstContactList) == 1));
		row(select, R.id.lstContactList, 0).findViewById(R.id.checkBox1).performClick();
		type(select, R.id.etmessage, "Chat now?");
		select.findViewById(R.id.btnDone).performClick();
		assertEquals(ChatSessionManager.CHAT_SESSION_START, shadowOf(select).getResultCode());
		Intent result = shadowOf(select).getResultIntent();
		// Hal's contact id comes back with a leading "-", together with his full name and the
		// typed note.
		assertEquals("-" + hal, result.getStringExtra(ContactSelectActivity.SELECTION));
		assertEquals("Hal Test", result.getStringExtra(ContactSelectActivity.SELECTION_NAME));
		assertEquals("Chat now?", result.getStringExtra(ContactSelectActivity.MESSAGE_TEXT));
	}

	@Test
	public void importThePhonesContacts() {
		// Registering the provider under ContactsContract.AUTHORITY routes the app's contact
		// queries to it.
		StandInContactsProvider phone = Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
		// Ivy has a mobile number and a work e-mail; Jon has neither.
		phone.addContact("Ivy", "Phone", "phone:" + Phone.TYPE_MOBILE + ":555-0101", "email:" + Email.TYPE_WORK + ":ivy@example.org");
		phone.addContact("Jon", "Nodata");
		prefs().edit().putString("uniqueid", "U7").commit();
		ContactsActivity contacts = start(ContactsActivity.class, null);
		assertTrue(waitFor(() -> rows(contacts, R.id.lstContactList) == 0));
		chooseFromMenu(contacts, R.id.ImportContacts);
		ImportPhoneContactsActivity phoneImport = start(ImportPhoneContactsActivity.class, nextStarted(contacts));
		// the user allows the screen to read the phone's contacts when it asks
		String[] asked = shadowOf(phoneImport).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_CONTACTS, asked[0]);
		// The grant is recorded on the application before the result callback runs, with the same
		// request code the screen used.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		phoneImport.onRequestPermissionsResult(shadowOf(phoneImport).getLastRequestedPermission().requestCode, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		// Jon, without phone or e-mail, isn't listed: only one row.
		assertTrue(waitFor(() -> rows(phoneImport, R.id.lstContacts) == 1));
		phoneImport.findViewById(R.id.btnImport).performClick();
		assertTrue(waitFor(phoneImport::isFinishing));
		back(contacts, phoneImport);
		assertTrue(waitFor(() -> rows(contacts, R.id.lstContactList) == 1));
		assertEquals("Ivy Phone", ((TextView) row(contacts, R.id.lstContactList, 0).findViewById(R.id.txtusername)).getText().toString());
		// The mobile number is stored as cellphone, with phone left empty and status 1.
		assertTrue(contactList().contains("<firstname>Ivy</firstname><lastname>Phone</lastname><status>1</status><sex></sex><phone></phone><cellphone>555-0101</cellphone>"));
		// The e-mail only shows in the single-contact query, made with the id from the list.
		assertTrue(Request.getUserContacts(session, Request.GetXMLNodeValue(contactList(), "contactid"), "").contains("<email>ivy@example.org</email>"));

		// the older screen starts with nothing selected and imports the same contact again
		SetupActivity setup = start(SetupActivity.class, null);
		assertTrue(waitFor(() -> rows(setup, R.id.lstContacts) == 1));
		setup.findViewById(R.id.btnSelectAll).performClick();
		setup.findViewById(R.id.btnImport).performClick();
		assertTrue(waitFor(setup::isFinishing));
		// Counts occurrences: splitting "a<contact>b" on "<contact>" gives 2 pieces, so 1 contact.
		// The second import adds no copy.
		assertEquals(1, contactList().split("<contact>").length - 1);
	}

	@Test
	public void viewAndEditTheProfile() {
		// The account behind the session, so the test can seed and check the profile on the server
		// side.
		StandInServer.Account ann = server.sessions.get(session);
		ann.lastname = "Old";
		// opened as the main menu opens it
		UserProfileActivity profile = start(UserProfileActivity.class, null);
		assertTrue(waitFor(() -> ann.email.equals(((TextView) profile.findViewById(R.id.txtUsername)).getText().toString())));
		assertEquals("Old", ((EditText) profile.findViewById(R.id.txtLastname)).getText().toString());
		type(profile, R.id.txtLastname, "");
		profile.findViewById(R.id.textSave).performClick();
		// An empty lastname is refused with its toast.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(profile.getString(R.string.lastnamerequired)));
		type(profile, R.id.txtLastname, "Newman");
		profile.findViewById(R.id.cbSendText_when_appt_comedue).performClick();
		profile.findViewById(R.id.textSave).performClick();
		// Ticking the appointment text option makes a cell carrier required, so this save is
		// refused too.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(profile.getString(R.string.cellcarrierrequired)));
		type(profile, R.id.txtCellphone, "555-0199");
		profile.findViewById(R.id.txtMobilenetwork).performClick();
		// The network list is opened and its second radio chosen; the reopened profile shows
		// "Verizon".
		profile.findViewById(R.id.radioNetwork2).performClick();
		type(profile, R.id.txtEmail1, "ann.work@example.org");
		type(profile, R.id.txthighschool1, "Central High");
		profile.findViewById(R.id.textSave).performClick();
		assertTrue(waitFor(profile::isFinishing));
		assertEquals("Newman", ann.lastname);
		assertEquals("2", ann.data.get("when_appt_comedue"));

		// A new profile screen shows what the save stored on the server.
		UserProfileActivity again = start(UserProfileActivity.class, null);
		assertTrue(waitFor(() -> "ann.work@example.org".equals(((EditText) again.findViewById(R.id.txtEmail1)).getText().toString())));
		assertEquals("Central High", ((EditText) again.findViewById(R.id.txthighschool1)).getText().toString());
		assertEquals("Verizon", ((TextView) again.findViewById(R.id.txtMobilenetwork)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.cbSendText_when_appt_comedue)).isChecked());

		// the picker hands over the picture as content
		Uri picture = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		// The content resolver gets four bytes to return for this URI, as a picker would hand over
		// a picture.
		shadowOf(again.getContentResolver()).registerInputStream(picture, new java.io.ByteArrayInputStream(new byte[] { 1, 2, 3, 4 }));
		again.findViewById(R.id.txtloadImage).performClick();
		Intent pick = shadowOf(again).getNextStartedActivityForResult().intent;
		shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		// The uploaded picture's URL ends up in preferences and matches the one on the server
		// account.
		assertTrue(waitFor(() -> prefs().getString("userimageurl", "").equals(ann.data.get("userimageurl"))));
	}
}
