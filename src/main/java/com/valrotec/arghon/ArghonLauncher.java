package com.valrotec.arghon;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of the announcement notification: brings the app forward.
 */
public class ArghonLauncher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
