/*
 * Checks the e-mail verification code the user typed, then shows the server's welcome text and
 * leads on to the main screen. Each server call runs on a worker thread and posts its result back
 * to the UI thread, because views may only be changed there. The verification layout comes first;
 * showWelcome swaps in the welcome layout, whose next button opens CommunicationActivity.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import utility.Request;

/**
 * Shown at the first login after registering: verifies the e-mail address with the code the
 * server sent, then shows the server's welcome message and opens the main screen.
 */
public class WelcomeActivity extends ArghonBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_verification);
	}

	public void btnVerify_Click(View v) {
		final String code = ((EditText) findViewById(R.id.txtVerificationCode)).getText().toString().trim();
		// An empty code is rejected before any request is sent, so no progress dialog is shown for
		// it.
		if (code.length() == 0) {
			ShowToastMessage(R.string.verification_code_required);
			return;
		}
		showProgressDialog(getResources().getString(R.string.pleasewait));
		new Thread(new Runnable() {
			public void run() {
				String responseText = Request.verifyEmailAddress(sessionid, code, m_pref.getString("sUserid", ""));
				final String errorcode = Request.GetXMLNodeValue(responseText, "errorcode");
				final String errormessage = Request.GetXMLNodeValue(responseText, "errormessage");
				HideProgressDialog();
				runOnUiThread(new Runnable() {
					public void run() {
						// Only an errorcode of "0" counts as success; any other value, including
						// null, goes to the error branch.
						if ("0".equals(errorcode)) {
							ShowToastMessage(R.string.emailverifiedmsg);
							showWelcome();
						} else {
							// Falls back to a generic message when the server sends no error text.
							ShowOkMesage(errormessage == null || errormessage.length() == 0
									? getResources().getString(R.string.unabletocompleteaction) : errormessage);
						}
					}
				});
			}
		}).start();
	}

	void showWelcome() {
		// The welcome layout is set before the request starts, so txtwelcomeMessage exists by the
		// time the reply is posted.
		setContentView(R.layout.activity_welcome);
		new Thread(new Runnable() {
			public void run() {
				final String message = Request.GetXMLNodeValue(Request.getWelcomeMessage(sessionid, Request.deviceType), "message");
				runOnUiThread(new Runnable() {
					public void run() {
						((TextView) findViewById(R.id.txtwelcomeMessage)).setText(nonNull(message));
					}
				});
			}
		}).start();
	}

	public void btnNext_Click(View v) {
		Intent openMainActivity = new Intent(getApplicationContext(), CommunicationActivity.class);
		openMainActivity.putExtra("authenticate_success", true);
		startActivity(openMainActivity);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
		// Finishing this screen keeps the back button from returning to verification.
		finish();
	}
}
