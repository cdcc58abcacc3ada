/*
 * Calls through reflection each public Request method that returns a String, takes at least two
 * parameters and has a String first, with the signed-in session as that first argument. Each reply
 * holding a communicationResponse must not report an unknown service, and more than 60 replies
 * must come back.
 */
package com.valrotec.arghon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import utility.Request;

/** Job R1: every public Request call that names a service gets its answer from the stand-in. */
public class RequestCallsTest extends ArghonTestCase {

	@Test
	public void everyServiceCallIsAnswered() throws Exception {
		signIn("caller@example.com");
		String session = prefs().getString("key_Session_Id", "");
		int answered = 0;
		for (Method method : Request.class.getDeclaredMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!Modifier.isPublic(method.getModifiers()) || method.getReturnType() != String.class || types.length < 2 || types[0] != String.class) {
				continue;
			}
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				// Filler by type: "1" for a String, false for a boolean, 0.0 for a double, 0 for
				// an int, and the application as the context for anything else.
				args[i] = types[i] == String.class ? "1" : types[i] == Boolean.class || types[i] == boolean.class ? Boolean.FALSE
						: types[i] == Double.class || types[i] == double.class ? (Object) 0.0 : types[i] == int.class ? (Object) 0
						: RuntimeEnvironment.getApplication();
			}
			args[0] = session;
			String reply = (String) method.invoke(null, args);
			// Replies without a communicationResponse element are neither counted nor checked.
			if (reply != null && reply.contains("<communicationResponse")) {
				answered++;
				assertFalse(method.getName() + ": " + reply, reply.contains("Unknown service"));
			}
		}
		assertTrue("calls answered: " + answered, answered > 60);
	}
}
