package com.valrotec.arghon;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import utility.CalendarSyncSettings;
import utility.CalendarUtil;
import utility.General;

public class ArghonSettingsActivity extends ArghonBaseActivity {
	public static int SETTINGS_UPDATED = 99;
	private static int CALENDAR_SELECTED = 3;
	private static String CALENDAR_NAME = "sync_calendarname";
	private static final String CALENDAR_SYNC_INFO = "sync_calendar_info";
	
	TextView txtsync_calendarname;
	TextView txtselectuser_calendar;
	CheckBox cbCheckScheduleOnStartup;
	CheckBox cbShowFlightTrackOnMainPage;
	CheckBox cbShowTaxiBookerOnMainPage;
	CheckBox cbCheckAlarmLockedPage;
	CheckBox cbenablegreeting;
	CheckBox cbautoplayvideo;
	RadioButton radioBlackButtonSelected;
	RadioButton radioOrangeButtonselected;
	RadioButton radioDisplayDirections;
	RadioButton radioLaunchNavigation;
	RadioButton radio_alarm_vibrate;
	RadioButton radio_alarm_sound_only; 
	RadioButton radio_alarm_sound_and_vibrate;
	RadioButton radio_announce_none;
	RadioButton radio_announce_sound;
	EditText etImageCachingHours;
	CheckBox cbSpeakStartupSchedule;
	CheckBox cbSpellCheckText;
	CheckBox cbSpeechAutoAcknowledge;
	CheckBox cbSpeechHandsfreemode;
	CheckBox cbSpeechMikeAudioPrompt;
	CheckBox cbCheckVoiceReminders;
	CheckBox cbCheckVoiceWakeup;
	
	void attachScreenControlsToClassVariables() {
		txtsync_calendarname = (TextView) findViewById(R.id.txtsync_calendarname);
		txtselectuser_calendar = (TextView) findViewById(R.id.txtselectuser_calendar);
		radioDisplayDirections= (RadioButton) findViewById(R.id.radioDisplayDirections);
		radioLaunchNavigation= (RadioButton) findViewById(R.id.radioLaunchNavigationd);
		cbCheckScheduleOnStartup = (CheckBox) findViewById(R.id.cbCheckScheduleOnStartup);
		radioBlackButtonSelected= (RadioButton) findViewById(R.id.radioBlackButtonSelected1);//Do not edit
		radioOrangeButtonselected= (RadioButton) findViewById(R.id.radioOrangeButtonselected);
		radio_announce_none = (RadioButton) findViewById(R.id.radio_announce_none);
	    radio_announce_sound = (RadioButton) findViewById(R.id.radio_announce_sound);
	    etImageCachingHours = (EditText) findViewById(R.id.etImageCachingHours);
	    cbautoplayvideo= (CheckBox) findViewById(R.id.cbautoplayvideo);
	    cbSpeakStartupSchedule= (CheckBox) findViewById(R.id.cbSpeakStartupSchedule);
	    cbSpellCheckText= (CheckBox) findViewById(R.id.cbSpellCheckText);
	    cbSpeechAutoAcknowledge= (CheckBox) findViewById(R.id.cbSpeechAutoAcknowledge);
	    cbSpeechHandsfreemode= (CheckBox) findViewById(R.id.cbSpeechHandsfreemode);
	    cbSpeechMikeAudioPrompt= (CheckBox) findViewById(R.id.cbSpeechMikeAudioPrompt);
	    radio_alarm_vibrate= (RadioButton) findViewById(R.id.radio_alarm_vibrate);
	    radio_alarm_sound_only= (RadioButton) findViewById(R.id.radio_alarm_sound_only);
	    radio_alarm_sound_and_vibrate= (RadioButton) findViewById(R.id.radio_alarm_sound_and_vibrate);
	    cbCheckVoiceReminders = (CheckBox) findViewById(R.id.cbCheckVoiceReminders);
	    cbCheckVoiceWakeup = (CheckBox) findViewById(R.id.cbCheckVoiceWakeup);
	    cbCheckAlarmLockedPage = (CheckBox) findViewById(R.id.cbCheckAlarmLockedPage);
	    cbShowFlightTrackOnMainPage = (CheckBox) findViewById(R.id.cbShowFlightTrackOnMainPage);
	    cbShowTaxiBookerOnMainPage = (CheckBox) findViewById(R.id.cbShowTaxiBookerOnMainPage);
	    cbenablegreeting = (CheckBox) findViewById(R.id.cbenablegreeting);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.activity_settings); //Do not edit this line.
	    getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.settings_window_title);
        
	    initMenu(findViewById(R.id.btnMenuButton), 5);
		
	    TextView textWindowCaption  = (TextView)findViewById(R.id.textWindowCaption);
		TextView textSave  = (TextView)findViewById(R.id.textSave);
        TextView textCancel  = (TextView)findViewById(R.id.textCancel);
        TextView public_id  = (TextView)this.findViewById(R.id.public_id);
		public_id.setText(m_pref.getString("uniqueid", ""));
		textWindowCaption.setText("Settings");;
	
		initSwipe();
	    textSave.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				saveData();
				returnExitStatusToCaller();
				finish();
	        }
	    });
	    textCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
	        }
	    });
		
	    attachScreenControlsToClassVariables();
	    
	    Integer imagecachehours = m_pref.getInt("imagecachehours", 6);
	    String serialisedstring = m_pref.getString(CALENDAR_SYNC_INFO, "");
	    CalendarSyncSettings obj = new CalendarSyncSettings();
	    obj.serializeIn(serialisedstring);
	    String sync_calendarname = obj.getCalendarName();
	    if ("".equals(sync_calendarname)) {
	    	sync_calendarname = getResources().getString(R.string.nocalendartisync);
	    }

	    etImageCachingHours.setText(imagecachehours.toString());	   
	    txtsync_calendarname.setText(sync_calendarname);
	    cbCheckVoiceReminders.setChecked(m_pref.getBoolean("voicereminders", true));
	    cbCheckVoiceWakeup.setChecked(m_pref.getBoolean("voicewakeup", true));
	   
	    boolean autoplayvideo = m_pref.getBoolean("autoplayvideo", false);
		cbautoplayvideo.setChecked(autoplayvideo);
		
		boolean onstartcheckschedule = m_pref.getBoolean("onstartcheckschedule", true);
	    cbCheckScheduleOnStartup.setChecked(onstartcheckschedule);

	    boolean onstartcheckschedule_voice = m_pref.getBoolean("onstartcheckschedule_voice", true);
	    cbSpeakStartupSchedule.setChecked(onstartcheckschedule_voice);
	    boolean autocorrect = m_pref.getBoolean("spellcheck_typed_text", false);
	    cbSpellCheckText.setChecked(autocorrect);

	    boolean auto_acknowledge = m_pref.getBoolean("auto_acknowledge", true);
	    cbSpeechAutoAcknowledge.setChecked(auto_acknowledge);
	   
	    boolean handsfree_mode = m_pref.getBoolean("handsfree_mode", false);
		cbSpeechHandsfreemode.setChecked(handsfree_mode);
	   
	    boolean autoprompt= m_pref.getBoolean("autoprompt", false);
	    cbSpeechMikeAudioPrompt.setChecked(autoprompt);
	   
	    boolean cbCheckAlarmLockedPageVal= m_pref.getBoolean("cbCheckAlarmLockedPage", true);
		cbCheckAlarmLockedPage.setChecked(cbCheckAlarmLockedPageVal);

		boolean cbShowFlightTrackOnMainPageVal= m_pref.getBoolean("flighton_mainpage", true);
		cbShowFlightTrackOnMainPage.setChecked(cbShowFlightTrackOnMainPageVal);
		
		boolean cbShowTaxiBookerOnMainPageVal= m_pref.getBoolean("taxion_mainpage", false);
		cbShowTaxiBookerOnMainPage.setChecked(cbShowTaxiBookerOnMainPageVal);
		
		boolean cbenablegreetingVal= m_pref.getBoolean("enable_greetings", true);
		cbenablegreeting.setChecked(cbenablegreetingVal);
				
		radioOrangeButtonselected.setChecked(m_pref.getBoolean("use_orangesplash", false));
		radioBlackButtonSelected.setChecked(!m_pref.getBoolean("use_orangesplash", false));

		radioDisplayDirections.setChecked(m_pref.getBoolean("displaydirections", false));
		radioLaunchNavigation.setChecked(!m_pref.getBoolean("displaydirections", false)); 
		
		radio_announce_none.setChecked(m_pref.getInt("msg_anouncement_type", 1) == 0);
		radio_announce_sound.setChecked(m_pref.getInt("msg_anouncement_type", 1) == 1);
			    
		
        radio_alarm_vibrate.setEnabled(General.isPhone(this));
        radio_alarm_vibrate.setChecked(m_pref.getInt("alarm_notify_type", 3) == 1);
        radio_alarm_sound_only.setChecked(m_pref.getInt("alarm_notify_type", 3) == 2);
        radio_alarm_sound_and_vibrate.setChecked(m_pref.getInt("alarm_notify_type", 3) == 3);
				
		txtselectuser_calendar.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View arg0) {
		    	Intent i = new Intent(getApplicationContext(), SelectCalendarActivity.class);
		        startActivityForResult(i, CALENDAR_SELECTED);
		    }
		});
		
	}
	
	protected void saveData() {
		SharedPreferences.Editor editor = m_pref.edit();
		
		if (radio_alarm_vibrate.isChecked()) {
			editor.putInt("alarm_notify_type" , 1);
		}
		else if (radio_alarm_sound_only.isChecked()) {
			editor.putInt("alarm_notify_type" , 2);
		}
		else {
			editor.putInt("alarm_notify_type" , 3);
		}
	
		editor.putBoolean("voicereminders", cbCheckVoiceReminders.isChecked());
		editor.putBoolean("voicewakeup", cbCheckVoiceWakeup.isChecked());
		
		if (radio_announce_none.isChecked()) {
			editor.putInt("msg_anouncement_type" , 0);
		}
		else if (radio_announce_sound.isChecked()) {
			editor.putInt("msg_anouncement_type" , 1);
		}
		
		// Image cache hours are kept between 6 and 48.
		try {
		if (!"".equals(etImageCachingHours.getText().toString())
				&&
				(Integer.parseInt(etImageCachingHours.getText().toString()) >= 6)
		) {
			if (Integer.parseInt(etImageCachingHours.getText().toString()) > 48) {
				editor.putInt("imagecachehours" , 48);
			}
			else {
				editor.putInt("imagecachehours", Integer.parseInt(etImageCachingHours.getText().toString()));
			}
		}
		else {
			editor.putInt("imagecachehours" , 6);
		}
		} catch (NumberFormatException e) {
			editor.putInt("imagecachehours" , 6);
		}
		editor.putBoolean("displaydirections", radioDisplayDirections.isChecked());
		editor.putBoolean("autoplayvideo", cbautoplayvideo.isChecked());
		editor.putBoolean("use_orangesplash", radioOrangeButtonselected.isChecked());
		editor.putBoolean("onstartcheckschedule", cbCheckScheduleOnStartup.isChecked());
		editor.putBoolean("onstartcheckschedule_voice", cbSpeakStartupSchedule.isChecked());
		editor.putBoolean("spellcheck_typed_text", cbSpellCheckText.isChecked());
		editor.putBoolean("auto_acknowledge", cbSpeechAutoAcknowledge.isChecked());
		editor.putBoolean("handsfree_mode", cbSpeechHandsfreemode.isChecked());
		editor.putBoolean("autoprompt", cbSpeechMikeAudioPrompt.isChecked());
		editor.putBoolean("cbCheckAlarmLockedPage", cbCheckAlarmLockedPage.isChecked());
		editor.putBoolean("flighton_mainpage", cbShowFlightTrackOnMainPage.isChecked());
		editor.putBoolean("taxion_mainpage", cbShowTaxiBookerOnMainPage.isChecked());
		editor.putBoolean("enable_greetings", cbenablegreeting.isChecked());
	
		
		editor.commit();	
	}

	void returnExitStatusToCaller() {
		Intent intent = new Intent();
		setResult(SETTINGS_UPDATED, intent);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if((requestCode == CALENDAR_SELECTED) && (resultCode == Activity.RESULT_OK)) {
			TextView txtsync_calendarname = (TextView) findViewById(R.id.txtsync_calendarname);
		    txtsync_calendarname.setText(data.getStringExtra(CALENDAR_NAME));	
		}	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		return  onMenuSelected(item.getItemId());
	}
	
	@Override
	public boolean onMenuSelected(int menuitemid) {
		Intent setupIntent;
		
		switch(menuitemid) {
		case R.id.updateCreditCard:
			setupIntent = new Intent(getApplicationContext(), CreditCardActivity.class);
		    startActivity(setupIntent);
		    this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case R.id.connect_arghon_home:
			setupIntent = new Intent(getApplicationContext(), ConnectToHomeServerActivity.class);
		    startActivity(setupIntent);
		    this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case R.id.emailSetupMenu:
			setupIntent = new Intent(getApplicationContext(), EmailSetupActivity.class);
			this.startActivity(setupIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case R.id.removeCalendaerSync:
			TextView txtsync_calendarname = (TextView) findViewById(R.id.txtsync_calendarname);
			txtsync_calendarname.setText(R.string.nocalendartisync);
			CalendarSyncSettings obj = new CalendarSyncSettings();
			// the running sync would otherwise write its own settings back
			CalendarUtil.killCalendarSyncTimer();
			SharedPreferences.Editor editor = m_pref.edit();
			editor.putString(CALENDAR_SYNC_INFO, obj.serialize());
			editor.commit();
			break;
		case R.id.saveSettings:
			saveData();
			returnExitStatusToCaller();
			finish();
			break;
		default:
			break;
		}		
		return true;
	}
	



	@Override
	public void onSwipeRightToLeft(View v) {
		saveData();
		returnExitStatusToCaller();
		finish();
		slideoutOnLeftSide();	
	}
	

}
