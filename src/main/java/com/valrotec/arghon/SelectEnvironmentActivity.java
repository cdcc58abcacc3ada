/*
 * Lets the user pick which back-end environment (live, demo, test or dev) the app uses, stored as
 * default_environment in the m_pref shared preferences. onCreate checks the radio that matches the
 * stored value. Saving takes two presses of Save: the first only checks the typed password and
 * reveals the environment choices, and a later press writes the checked choice, calls
 * setCommunicationsURL and closes the screen.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class SelectEnvironmentActivity extends ArghonBaseActivity {

	RadioButton radio_live;
	RadioButton radio_demo;
	RadioButton radio_test;
	RadioButton radio_dev;
	EditText txtPassword;
	LinearLayout environment_layer;
	LinearLayout password_layout;
	/**
	 * Gates btnSave_Click: stays false until a correct password unlocks the choice, and onCreate
	 * resets it, so a recreated activity asks for the password again.
	 */
	boolean      passwordOk;
	/**
	 * Taken from the in_registration extra, and false when the extra is absent.
	 */
	boolean      calledFromRegisterActivity;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_environment);
		
		radio_live = (RadioButton)findViewById(R.id.radio_live);
		radio_dev  = (RadioButton)findViewById(R.id.radio_dev);
		radio_demo = (RadioButton)findViewById(R.id.radio_demo);
		radio_test = (RadioButton)findViewById(R.id.radio_test);
		txtPassword = (EditText)findViewById(R.id.txtPassword);
		environment_layer = (LinearLayout)findViewById(R.id.environment_layer);
		password_layout = (LinearLayout)findViewById(R.id.password_layout);
		
		passwordOk = false;
		
		Intent thisIntent = getIntent();
		calledFromRegisterActivity =  thisIntent.getBooleanExtra("in_registration", false);
		
		// Falls back to live when nothing is stored; an unrecognised stored value leaves every
		// radio unchecked.
		String def_env = m_pref.getString("default_environment", "live");
		if("live".equals(def_env)) {
			radio_live.setChecked(true);
		} else if("demo".equals(def_env)) {
			radio_demo.setChecked(true);
		} else if("test".equals(def_env)) {
			radio_test.setChecked(true);
		} else if("dev".equals(def_env)) {
			radio_dev.setChecked(true);
		}
	}
	
	public void btnCancel_Click(View v) {
		finish();
	}
	
	public void btnSave_Click(View v) {
		
		// First step: unlock the environment choice with the system password
		if(!passwordOk) {
			String ss = txtPassword.getText().toString();
			// Either of two fixed passwords unlocks the choice, but only the second also shows the
			// test radio, so test otherwise stays hidden.
			if( ss.equals("<system-password>") || ss.equals("<test-password>") ) {
				passwordOk = true;
				environment_layer.setVisibility(View.VISIBLE);
				if(ss.equals("<test-password>")) {
					radio_test.setVisibility(View.VISIBLE);
				}
				password_layout.setVisibility(View.GONE);
			} else {
				ShowToastMessage(R.string.incorrect_system_pwd);
			}
			return;
		}
		
		// If no radio is checked, nothing is put and the stored environment stays as it was;
		// commit writes synchronously, so the value is saved before setCommunicationsURL is
		// called.
		SharedPreferences.Editor editor = m_pref.edit();
		
		if(radio_live.isChecked()) {
			editor.putString("default_environment", "live");
		} else if(radio_demo.isChecked()) {
			editor.putString("default_environment", "demo");
		} else if(radio_test.isChecked()) {
			editor.putString("default_environment", "test");
		} else if(radio_dev.isChecked()) {
			editor.putString("default_environment", "dev");
		}
		editor.commit();
		
		this.setCommunicationsURL();
		
		finish();
	}

}
