/*
 * Plain JUnit checks, without Robolectric, of the static helpers in General and Request: date
 * cleanup, parsing and validity, e-mail checks, XML node reading and escaping, and the building of
 * XML nodes and form parameters.
 */
package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

import utility.General;
import utility.Request;

/** The date, e-mail and XML rules the account and other jobs rest on. */
public class GeneralRulesTest {

	@Test
	public void datesAreNormalisedAndBirthDatesMustBePast() {
		// Month and day are padded to two digits, and the slash separators are kept.
		assertEquals("1990/04/05", General.cleanupDate("1990/4/5"));
		Calendar c = General.pareseDate("1990/4/5");
		assertEquals(1990, c.get(Calendar.YEAR));
		// Calendar months count from zero, so April is compared with Calendar.APRIL and not with
		// 4.
		assertEquals(Calendar.APRIL, c.get(Calendar.MONTH));
		assertEquals(5, c.get(Calendar.DAY_OF_MONTH));
		// unreadable text gives today, never null
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), General.pareseDate("").get(Calendar.YEAR));

		// The first of January of next year lies in the future, so it fails only when a past date
		// is required, which is when the second argument is true.
		int next = Calendar.getInstance().get(Calendar.YEAR) + 1;
		assertTrue(General.isValidDate("1990/04/05", true));
		assertFalse(General.isValidDate(next + "/01/01", true));
		assertTrue(General.isValidDate(next + "/01/01", false));
		// Month 13 and day 40 fail even when future dates are allowed.
		assertFalse(General.isValidDate("1990/13/40", false));
		assertFalse(General.isValidDate("", false));
	}

	@Test
	public void emailCheck() {
		assertTrue(General.isValidEmail("ann.smith@example.com"));
		assertFalse(General.isValidEmail(""));
		assertFalse(General.isValidEmail("ann@"));
		assertFalse(General.isValidEmail("ann example.com"));
	}

	@Test
	public void xmlNodesAreReadAndValuesEncoded() {
		String reply = "<communicationResponse><errorcode>0</errorcode><item><name>a</name></item><item><name>b</name></item></communicationResponse>";
		assertEquals("0", Request.GetXMLNodeValue(reply, "errorcode"));
		// The index counts matches from zero, so 1 gives the name in the second item.
		assertEquals("b", Request.GetXMLNodeValueItem(reply, "name", 1));
		// A missing tag or a null reply gives null, not an empty string.
		assertNull(Request.GetXMLNodeValue(reply, "missing"));
		assertNull(Request.GetXMLNodeValue(null, "errorcode"));
		assertEquals("&lt;a&gt; &amp; &quot;b&quot;", Request.xmlEncode("<a> & \"b\""));
		// An empty value still gives a self-closed tag, indented by a tab and ended by CRLF, while
		// the mini form drops the node completely.
		assertEquals("\t<x/>\r\n", Request.createXmlNode("x", ""));
		assertEquals("", Request.createXmlNodeMini("x", ""));
		// optional form values without a value are left out
		assertEquals("", Request.createHTTPParam("chat_session_id", "", false));
		// A non-empty value is prefixed with an ampersand and URL-encoded, so the space becomes a
		// plus.
		assertEquals("&message=a+b", Request.createHTTPParam("message", "a b", false));
	}
}
