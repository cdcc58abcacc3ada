/*
 * Shows and saves the member's private meetup channel. On a fresh start, loadOrganizations fetches
 * the channel info on a background thread and parses the first "mo" element into the string
 * fields. It then posts setFieldValues to the UI thread to fill the views. After a restart, the
 * fields come from the saved bundle instead. Save copies the views back through getFieldValues,
 * validates them, and uploadResult sends them on another thread, finishing with
 * MEETUP_CHANNEL_UPDATED when the server accepts. An org id of "0" marks that no channel exists
 * yet.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.Request;

public class MeetupCreateChannelActivity  extends ArghonBaseActivity {
	 public static String MEETUP_ORG_ID = "meetupcentral_org_id";
	 public static String MEETUP_CHANNEL_NAME = "meetup_channel_name";
	 EditText txtMeetupChannelName;
	 TextView txtMeetupAccessCode;
	 EditText txtmeetupDescription;
	 CheckBox checkDisableChannel;
	 TextView textSave;
	 TextView textCancel;
	 /**
	  * Result code given to setResult after a successful save, for the calling activity to compare
	  * against.
	  */
	 public static int MEETUP_CHANNEL_UPDATED = -314;
	 
	 
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, and the custom title layout can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.activity_meetup_create_organization);
		Window window = getWindow();
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.meetup_edit_window_title);
		((TextView) this.findViewById(R.id.textWindowCaption)).setText(R.string.meetupchannel);

		textSave = (TextView) this.findViewById(R.id.textSave);
		textCancel = (TextView) this.findViewById(R.id.textCancel);
		txtMeetupChannelName = (EditText) this.findViewById(R.id.txtMeetupChannelName);
		txtMeetupAccessCode = (TextView) this.findViewById(R.id.txtMeetupAccessCode);
		txtmeetupDescription = (EditText) this.findViewById(R.id.txtMeetupDescription);
		checkDisableChannel = (CheckBox) this.findViewById(R.id.checkDisableChannel);
		textCancel.setVisibility(View.GONE);
		textSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getFieldValues also copies the view text into the fields that uploadResult
				// sends, so it must run first even when validation passes.
				if (MeetupCreateChannelActivity.this.getFieldValues(true))
					MeetupCreateChannelActivity.this.uploadResult(MeetupCreateChannelActivity.this.checkDisableChannel.isChecked());
			}				
		});
		
		// Restoring from the bundle skips the server fetch; the org id is restored too, so a save
		// still targets the same channel.
		if (savedInstanceState != null) {
			meetupcentral_org_id = savedInstanceState.getString(MEETUP_ORG_ID);
			meetupChannelName = savedInstanceState.getString("meetupChannelName");
			meetupChannelCode = savedInstanceState.getString("meetupChannelCode");
			meetupDescription = savedInstanceState.getString("meetupDescription");
			channeldisabled = savedInstanceState.getBoolean("channeldisabled");
			checkDisableChannel.setChecked(channeldisabled);
			this.setFieldValues();
		} else {
			loadOrganizations();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(MEETUP_ORG_ID, meetupcentral_org_id);
		// Name and description come from the views because the user may have edited them; the
		// access code is only displayed, so its field is stored.
		savedInstanceState.putString("meetupChannelName",txtMeetupChannelName.getText().toString());
		savedInstanceState.putString("meetupDescription",txtmeetupDescription.getText().toString());
		savedInstanceState.putBoolean("channeldisabled",checkDisableChannel.isChecked());
		savedInstanceState.putString("meetupChannelCode", meetupChannelCode);
	}
	
	/**
	 * These fields are written by the loader thread and by getFieldValues, and read by the upload
	 * thread.
	 */
	String meetupcentral_org_id = "0";
	String meetupChannelName = "";
	String meetupChannelCode = "";
	String meetupDescription = "";
	Boolean channeldisabled = false;

	void setFieldValues() {
		txtMeetupChannelName.setText(meetupChannelName);
		txtMeetupAccessCode.setText(meetupChannelCode);
		txtmeetupDescription.setText(meetupDescription);
		checkDisableChannel.setChecked(channeldisabled);
		// "0" means no channel exists yet, so the screen creates one
		if ("0".equals(meetupcentral_org_id)) {
			// A channel that does not exist yet cannot be disabled, so the checkbox is hidden and
			// the save button reads as create.
			checkDisableChannel.setVisibility(View.GONE);
			textSave.setText(R.string.create);
		}
	}
	
	/**
	 * Returns false only when validate is true and a length rule fails. For example, with the box
	 * unchecked, a 10-character name passes but a 15-character description adds one line to the
	 * message and shows it. When the channel is being disabled, the length rules are skipped.
	 */
	protected Boolean getFieldValues(Boolean validate) {
		String message = "";
		meetupChannelName = txtMeetupChannelName.getText().toString();
		meetupChannelCode = txtMeetupAccessCode.getText().toString();
		meetupDescription = txtmeetupDescription.getText().toString();
		if (validate) {
			if (!checkDisableChannel.isChecked()) {
				if (meetupChannelName.length()<10) message += getResources().getString(R.string.meetupchannel_min_namelength)+"\n";
				if (meetupDescription.length()<20) message += getResources().getString(R.string.meetupchannel_min_descriptionlength)+"\n";
			}
			if (message.length()>0) {
				ShowOkMesage(message);
				return false;
			}
		}
		return true;
	}
	
	void uploadResult(final boolean disable) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				// status "0" disables the channel, "1" enables it
				String responseXml = Request.createMeetupPrivateChannel(sessionid, meetupcentral_org_id, meetupChannelName, meetupDescription, disable?"0":"1");
				// A refused or failed request is shown, and the screen stays with the user's changes.
				if (!"0".equals(Request.GetXMLNodeValue(responseXml, "errorcode"))) {
					// If the response has no errormessage value, the generic server error text is
					// shown instead.
					String error = Request.GetXMLNodeValue(responseXml, "errormessage");
					ShowOkMesage(error != null ? error : getResources().getString(R.string.servercomerror));
					return;
				}
				Intent resultIntent = new Intent();
				setResult(MEETUP_CHANNEL_UPDATED,resultIntent);
				finish();
			}
		})).start();
		
	}

	void loadOrganizations() {
		showProgressDialog("");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String responseXml=Request.getMemberMeetupChannelInfo(sessionid);
				
				if (responseXml!=null) {
					try {
			    		DocumentBuilderFactory dbp = DocumentBuilderFactory.newInstance();
			    		// refuse DOCTYPE declarations where the parser supports it
			    		try {
			    			dbp.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			    		} catch (ParserConfigurationException ignored) {
			    		}
				    	DocumentBuilder db = dbp.newDocumentBuilder();
				        InputSource is = new InputSource(new StringReader(responseXml));
				        
				        Document doc = db.parse(is);
				        if (doc!=null) { 
				    	  	// Only the first "mo" element is read; any others are ignored.
				    	  	NodeList nodes = doc.getElementsByTagName("mo");
				    	  	if (nodes!=null) {
					    	  	Element element = (Element)nodes.item(0);
					    	  	meetupcentral_org_id = Request._xmlNodeValue(element, "meetupcentral_org_id");
					    	  	meetupChannelName = Request._xmlNodeValue(element, "organizationname");
					    	  	meetupChannelCode = Request._xmlNodeValue(element, "accesscode");
					    	  	meetupDescription = Request._xmlNodeValue(element, "description");
					    	  	// Status "0" means disabled, which matches the mapping
					    	  	// uploadResult uses when saving.
					    	  	channeldisabled = "0".equals(Request._xmlNodeValue(element, "status"));
					    	  	
			    	  			// An empty id means the member has no channel yet. Resetting it to
			    	  			// "0" puts setFieldValues into create mode, and the access code
			    	  			// shows a not-yet-available text.
			    	  			if ("".equals(meetupcentral_org_id)) {
			    	  				meetupcentral_org_id = "0";
			    	  				meetupChannelCode = getResources().getString(R.string.notyet_available);
			    	  			}
				    	  	}
				        }
				    } catch (Exception e) { 
				    	// A parse error is only printed; the fields keep whatever values they
				    	// already had, and the views are still filled below.
				    	e.printStackTrace();
				    }
				}
				HideProgressDialog();
				// Views may only be changed on the UI thread, so setFieldValues is posted there
				// once the fields are set.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setFieldValues();
					}
				});
			}
		}).start();
		
	}	
	
}
