/*
 * Checks the neuron subscription screen against the server from start to end: an empty list,
 * search and subscribe under a chosen name, the list of subscriptions, a rename refused for a
 * duplicate name then accepted, and a cancel. The helpers name and search act on the fields screen
 * and list, so the test must set both before calling them. The server's own list is read through a
 * separate session to confirm each change arrived.
 */
package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer.Account;
import utility.Request;

/** Neuron subscriptions: list, find, subscribe, rename (validated), cancel. */
public class NeuronSubscriptionTest extends ArghonTestCase {

	/**
	 * Set by the test before either helper runs; name reads the started dialog intent from it and
	 * hands the dialog's result back to it.
	 */
	NeuronSubscribeActivity screen;
	ListView list;

	/** Taps the row's button and answers the name dialog; returns the dialog's error text. */
	String name(int row, String name) {
		onScreen(list, row).findViewById(R.id.button).performClick();
		Intent ask = nextStarted(screen);
		NeuronSubscriptionDialogActivity dialog = Robolectric.buildActivity(NeuronSubscriptionDialogActivity.class, ask).setup().get();
		((EditText) dialog.findViewById(R.id.txtText)).setText(name);
		dialog.findViewById(R.id.btOkay).performClick();
		TextView error = dialog.findViewById(R.id.txtErrorMessage);
		// Waits for either outcome: an accepted name finishes the dialog, while a refused one
		// leaves it open with error text.
		waitFor(() -> dialog.isFinishing() || error.getText().length() > 0);
		if (dialog.isFinishing()) {
			// Only a finished dialog has a result. Handing it to the screen and idling the main
			// looper lets the screen act on it before the caller checks the list, and the empty
			// error text returned then means the name was accepted.
			shadowOf(screen).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
			shadowOf(Looper.getMainLooper()).idle();
		}
		return error.getText().toString();
	}

	static int subscriptions(String session) {
		// Counts items by splitting the list reply on <item>: a reply holding two items splits
		// into three pieces, giving 2, and one with none stays whole, giving 0.
		return Request.runNeuronSubscriptionCommand(session, "list", "", "").split("<item>").length - 1;
	}

	void search(String text) {
		((EditText) screen.findViewById(R.id.txtSearchText)).setText(text);
		screen.findViewById(R.id.btnsearchbutton).performClick();
	}

	@Test
	public void findSubscribeRenameAndCancel() {
		Account user = signIn("neurons@example.com");
		screen = Robolectric.buildActivity(NeuronSubscribeActivity.class).setup().get();
		list = screen.findViewById(R.id.lstContactList);
		assertTrue(waitFor(() -> list.getAdapter() != null));
		assertEquals(0, list.getAdapter().getCount());

		search("weather");
		assertTrue(MessagesTest.rows(list, 1));
		assertTrue(MessagesTest.text(list, 0, R.id.txttext).startsWith("Weather Watch"));
		assertEquals("", name(0, "sky"));
		search("traffic");
		// The adapter may still hold the earlier weather result, so this waits until the single
		// row is the traffic one.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 1 && MessagesTest.text(list, 0, R.id.txttext).startsWith("Traffic")));
		assertEquals("", name(0, "roads"));

		// closing the search (once the server has them) shows the subscriptions, the new ones too
		String sid = server.newSession(user);
		assertTrue(waitFor(() -> subscriptions(sid) == 2));
		screen.findViewById(R.id.img_closebutton).performClick();
		assertTrue(MessagesTest.rows(list, 2));
		// Row order isn't fixed, so the index of the row named roads is looked up.
		int roads = MessagesTest.text(list, 0, R.id.txttext).startsWith("roads") ? 0 : 1;
		// Renaming onto a name another subscription holds is refused, and the dialog stays open
		// with this message.
		assertEquals("The name sky is already used by another subscription.", name(roads, "sky"));
		assertEquals("", name(roads, "streets"));
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2 && (MessagesTest.text(list, 0, R.id.txttext) + MessagesTest.text(list, 1, R.id.txttext)).contains("streets")));

		onScreen(list, 0).findViewById(R.id.cancel_sub).performClick();
		MessagesTest.yes();
		assertTrue(MessagesTest.rows(list, 1));
		// the screen does not wait for the server's cancel
		assertTrue(waitFor(() -> subscriptions(sid) == 1));
		String left = Request.runNeuronSubscriptionCommand(sid, "list", "", "");
		// The row still shown tells which subscription was cancelled: if it starts with sky,
		// streets was removed and must be gone from the server's list, otherwise sky must be.
		assertFalse(left.contains(MessagesTest.text(list, 0, R.id.txttext).startsWith("sky") ? "streets" : "sky"));
	}
}
