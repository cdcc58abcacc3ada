/*
 * Shows a static about screen with a custom title bar and a close label that finishes the
 * activity. Opening it stores false for "firstTimeMeetupcentral" in the base class's preferences.
 */
package com.valrotec.arghon;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class MeetupAboutActivity extends ArghonBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_meetup_about);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.meetup_about_window_title);
		
		TextView textClose = (TextView) findViewById(R.id.textClose);
		textClose.setText(R.string.close);
		
		if (m_pref.getBoolean("firstTimeMeetupcentral", true)) {
			SharedPreferences.Editor editor = m_pref.edit();
			editor.putBoolean("firstTimeMeetupcentral", false);
			editor.commit();
		}
		
		textClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MeetupAboutActivity.this.finish();
			}
		});
	}
}
