package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AssistantTest extends ArghonTestCase {

	CommunicationActivity open() {
		signIn("asker@example.com");
		Intent intent = new Intent().putExtra("authenticate_success", true);
		return Robolectric.buildActivity(CommunicationActivity.class, intent).setup().get();
	}

	void ask(CommunicationActivity screen, String question) {
		((EditText) screen.findViewById(R.id.txtInputText)).setText(question);
		screen.findViewById(R.id.btnSendText).performClick();
	}

	@Test
	public void typedQuestionIsAnswered() {
		CommunicationActivity screen = open();
		ask(screen, "what is the time");
		assertTrue(waitFor(() -> screen.interactionList.size() == 2));
		assertEquals("USER", screen.interactionList.get(0).getType());
		assertEquals("You asked: what is the time", screen.interactionList.get(1).getText());
		assertEquals(2, screen.lstConversaction.getAdapter().getCount());
	}
}
