package com.valrotec.arghon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the announcement notification: brings the app forward, to the main screen when it
 * is open and otherwise through the splash screen, which logs in first.
 */
public class ArghonLauncher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i;
		if (CommunicationActivity.mca != null) {
			i = new Intent(this, CommunicationActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		else
			i = new Intent(this, Splash.class);
		startActivity(i);
		finish();
	}
}
