/*
 * Shows one meetup and lets the user join it, update an existing subscription's notification
 * settings, or remove that subscription. On a fresh start it reads the meetup and subscription ids
 * from the intent and downloads the details on a background thread, parsing the XML reply into
 * fields. After recreation those fields come from the saved bundle instead. setFieldValues copies
 * the fields into the views on the UI thread. The spinners are stored as positions that helper
 * methods map to and from the server's string codes, and Save and Cancel both go through
 * uploadResult.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import utility.CalendarUtil;
import utility.Request;

public class MeetupSubscribeActivity extends ArghonBaseActivity {

	/**
	 * Intent extra keys used both for the incoming ids and for the returned result.
	 */
	public static String MEETUP_ID="meetupid";
	public static String MEETUP_SUBSCRIPTIONID="meetup_subscriptionid";
	/**
	 * Result codes set by uploadResult: removed after Cancel, added after a first-time Save.
	 */
	public static int SUBSCRIPTION_REMOVED=-11;
	public static int SUBSCRIPTION_ADDED=-12;
	
	Spinner spMeetupNotification;
	Spinner spMeetupFrequency;
	TextView txtMeetupName;
	TextView txtMeetupType;
	TextView txtMeetupLocation;
	TextView txtMeetupDescription;
	TextView txtMeetupDate;
	/**
	 * "0" means the user has no subscription to this meetup yet; setFieldValues and uploadResult
	 * both branch on it.
	 */
	String meetupid="0";
	String meetup_subscriptionid="0";
	String meetupName="",meetupType="",meetupLocation="",meetupDescription="",meetupDate="";
	/**
	 * These hold spinner positions, not server codes; the helper methods below convert between the
	 * two.
	 */
	Integer meetupNotification=0;
	Integer meetupFrequency=0;
	TextView textSave;
	TextView textCancel;
	
	/**
	 * Server notification codes are 0, 1, 2 and 4, so "4" maps to position 3; any other value,
	 * including null, selects position 0.
	 */
	int getNotificationTypeSelection(String sNotificationType){
		int pos=0;
		if ("0".equals(sNotificationType))
			pos=0;
		else if ("1".equals(sNotificationType))
			pos=1;
		else if ("2".equals(sNotificationType))
			pos=2;
		else if ("4".equals(sNotificationType))
			pos=3;
		return pos;
	}
		
	/**
	 * Reverse of getNotificationTypeSelection; an out-of-range position falls back to "4".
	 */
	String getNotificationTypeToValue(int pos){
		String vs="4";
		switch (pos){
			case 0:
				vs="0";
				break;
			case 1:
				vs="1";
				break;
			case 2:
				vs="2";
				break;
			case 3:
				vs="4";
				break;
		}
		return vs;
	}
	
	/**
	 * Frequency codes "0", "-1" and "1" take positions 0, 1 and 2 in that order, so "-1" gives 1;
	 * unknown codes give 0.
	 */
	int getNotificationFrequencySelection(String sFreq){
		int pos=0;
		if ("0".equals(sFreq))
			pos=0;
		else if ("-1".equals(sFreq))
			pos=1;
		else if ("1".equals(sFreq))
			pos=2;
		return pos;
	}
	
	/**
	 * Reverse of getNotificationFrequencySelection, giving "0" for positions outside 0–2.
	 */
	String getNotificationFrequencyValue(int pos){
		String vs="0";
		switch (pos){
			case 0:
				vs="0";
				break;
			case 1:
				vs="-1";
				break;
			case 2:
				vs="1";
				break;
		}
		return vs;
	}
		
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView, and its layout is set
		// right after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_meetup_subscribe);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.meetup_edit_window_title);
		TextView tview=(TextView)findViewById(R.id.textWindowCaption);
		tview.setText(R.string.meetupsubscription);
		
		textSave=(TextView)findViewById(R.id.textSave);
		textCancel=(TextView)findViewById(R.id.textCancel);
		txtMeetupName=(TextView)findViewById(R.id.txtMeetupName);
		txtMeetupType=(TextView)findViewById(R.id.txtMeetupType);
		txtMeetupLocation=(TextView)findViewById(R.id.txtMeetupLocation);
		txtMeetupDescription=(TextView)findViewById(R.id.txtMeetupDescription);
		txtMeetupDate=(TextView)findViewById(R.id.txtMeetupDate);
		spMeetupNotification=(Spinner)findViewById(R.id.spMeetupNotification);
		spMeetupFrequency=(Spinner)findViewById(R.id.spMeetupFrequency);
		textSave=(TextView)findViewById(R.id.textSave);
		textCancel=(TextView)findViewById(R.id.textCancel);
		
		textSave.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				uploadResult(true);
		    }
		});
		
		textCancel.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				uploadResult(false);
		    }
		});
		
		// After recreation the saved fields are shown directly and no download is made.
		if (savedInstanceState!=null){
			meetupName=savedInstanceState.getString("meetupName");
			meetupType=savedInstanceState.getString("meetupType");
			meetupLocation=savedInstanceState.getString("meetupLocation");
			meetupDescription=savedInstanceState.getString("meetupDescription");
			meetupDate=savedInstanceState.getString("meetupDate");
			meetupNotification=savedInstanceState.getInt("spMeetupNotification");
			meetupFrequency=savedInstanceState.getInt("spMeetupFrequency");
			meetupid=savedInstanceState.getString("meetupid");
			meetup_subscriptionid=savedInstanceState.getString("meetup_subscriptionid");
			setFieldValues();
		}else{
			meetupid=getIntent().getStringExtra(MEETUP_ID);
			meetup_subscriptionid=getIntent().getStringExtra(MEETUP_SUBSCRIPTIONID);
			downloadMeetup();
		}
	}
	
	/**
	 * Spinner positions are read on the calling thread before the worker starts. The worker sends
	 * the request, then picks one of three paths depending on which button was pressed and whether
	 * a subscription already exists.
	 */
	void uploadResult(final boolean save){
		meetupNotification=spMeetupNotification.getSelectedItemPosition();
		meetupFrequency=spMeetupFrequency.getSelectedItemPosition();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (save){	
					final String responseXml=Request.subscribeTo_a_Meetup(sessionid, meetupid, meetup_subscriptionid, getNotificationTypeToValue(meetupNotification), getNotificationFrequencyValue(meetupFrequency));
					// Saving an existing subscription refreshes the calendar and finishes without
					// setting a result, so no ids are returned on this path.
					if (! "0".equals(meetup_subscriptionid)){
						CalendarUtil.updateCalendarNow();
						finish();
						return;
					}
					// A first-time Save takes the new subscription id from the reply and uses "0"
					// if that node is missing.
					meetup_subscriptionid=Request.GetXMLNodeValue(responseXml, "meetup_subscriptionid");
				    if (meetup_subscriptionid==null){
				    	meetup_subscriptionid="0";
				    }
				}
				else{
					// Cancel deletes the subscription and refreshes the calendar, then returns
					// with SUBSCRIPTION_REMOVED below.
					Request.deleteMeetupSubscription(sessionid, meetup_subscriptionid);
					CalendarUtil.updateCalendarNow();
				}
						
				Intent i=new Intent();
				i.putExtra(MEETUP_ID, meetupid);
				i.putExtra(MEETUP_SUBSCRIPTIONID, meetup_subscriptionid);
				setResult(save?SUBSCRIPTION_ADDED:SUBSCRIPTION_REMOVED,i);					
				finish();
				
			}
		}).start();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    // Positions are read again from the spinners because these fields are otherwise only
	    // updated on download or upload.
	    meetupNotification=spMeetupNotification.getSelectedItemPosition();
	    meetupFrequency=spMeetupFrequency.getSelectedItemPosition();
		savedInstanceState.putInt("spMeetupNotification",meetupNotification);
		savedInstanceState.putInt("spMeetupFrequency",meetupFrequency);
		savedInstanceState.putString("meetupid",meetupid);
		savedInstanceState.putString("meetup_subscriptionid",meetup_subscriptionid);
		savedInstanceState.putString("meetupName",meetupName);
		savedInstanceState.putString("meetupLocation",meetupLocation);
		savedInstanceState.putString("meetupDescription",meetupDescription);
		savedInstanceState.putString("meetupType",meetupType);
		savedInstanceState.putString("meetupDate",meetupDate);
	}
	
	/**
	 * Runs on the UI thread because downloadMeetup calls it from its worker thread. It hides the
	 * loading label and fills the views. When there is no subscription ("0") it hides Cancel and
	 * labels Save as join; otherwise Save is labelled update.
	 */
	protected void setFieldValues(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView textView=(TextView)findViewById(R.id.txtLoadingContact);
				textView.setVisibility(View.GONE);				
				txtMeetupName.setText(meetupName);
				txtMeetupType.setText(MeetupActivity.getMeetupTypeText(meetupType));
				txtMeetupLocation.setText(meetupLocation);
				txtMeetupDescription.setText(meetupDescription);
				txtMeetupDate.setText(meetupDate);
				spMeetupNotification.setSelection(meetupNotification);
				spMeetupFrequency.setSelection(meetupFrequency);
				if ("0".equals(meetup_subscriptionid)){
					textCancel.setVisibility(View.GONE);
					textSave.setText(R.string.meetupjoin);
				}else
					textSave.setText(R.string.update);
			}
		});
		
	}
	
	/**
	 * The loading label is shown on the calling thread before the request starts, and
	 * setFieldValues hides it when the worker is done.
	 */
	void downloadMeetup(){
		TextView textView=(TextView)findViewById(R.id.txtLoadingContact);
		textView.setVisibility(View.VISIBLE);				
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String responseXml=Request.getMeetupSubscriptions(sessionid, meetupid, meetup_subscriptionid);
				// A null reply skips parsing, so the fields keep their earlier values when they
				// are shown.
				if (responseXml!=null){
					try {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						try {
							// refuse DOCTYPE declarations so no external entities get resolved
							factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (ParserConfigurationException e) {
							// parser does not support the feature; keep its defaults
						}
				        DocumentBuilder builder;
						builder = factory.newDocumentBuilder();
				        InputSource is = new InputSource(new StringReader(responseXml));
					    Document doc =builder.parse(is);
					    if (doc!=null){
					    	// Each value is read by node name from the parsed document; the date
					    	// line joins start date, start time and end time as "<date> at <start>
					    	// to <end>".
					    	meetupType=Request._xmlNodeValue(doc,"category");
					    	meetupName=Request._xmlNodeValue(doc,"subject");
					    	meetupLocation=Request._xmlNodeValue(doc,"location");
					    	meetupDescription=Request._xmlNodeValue(doc, "description");
					    	meetupDate=Request._xmlNodeValue(doc,"startdate")+" at ";
					    	meetupDate+=Request._xmlNodeValue(doc,"tstart")+" to ";
					    	meetupDate+=Request._xmlNodeValue(doc,"tend");
					    	// Server codes are converted to spinner positions here so
					    	// setFieldValues can select them directly.
					    	meetupNotification=getNotificationTypeSelection(Request._xmlNodeValue(doc, "subscribe_notification"));
					    	meetupFrequency=getNotificationFrequencySelection(Request._xmlNodeValue(doc, "subscribefrequency"));
					    }
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
				}
				// Runs whether or not the download worked, which also hides the loading label.
				setFieldValues();
			}
		}).start();
	}

}
