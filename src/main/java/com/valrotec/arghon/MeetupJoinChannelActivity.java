/*
 * Lets the user join a private meetup channel with an access code. btnJoine_Click normalises and
 * checks the code, uploadResult sends it on a worker thread, and the server's message is shown on
 * the UI thread. When the response code is "0", the organisation id and name go back to the caller
 * under RETURN_ID and RETURN_NAME with result code CHANNEL_ADDED, and the screen closes.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import utility.Request;

public class MeetupJoinChannelActivity extends ArghonBaseActivity {

	EditText txtMeetupAccessCode;
	TextView txtMeetupSubscribeResult;
	String responsemessage;	
	/**
	 * Custom result code passed to setResult after a successful join.
	 */
	public static int CHANNEL_ADDED = -191;
	public static String RETURN_ID = "orgid";
	public static String RETURN_NAME = "orgname";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_meetup_subscribe_channel);		
		
		txtMeetupAccessCode = (EditText)findViewById(R.id.txtMeetupAccessCode);
		txtMeetupSubscribeResult = (TextView)findViewById(R.id.txtMeetupSubscribeResult);
		if(savedInstanceState!=null){
			txtMeetupAccessCode.setText(savedInstanceState.getString("txtMeetupAccessCode"));			
		}			
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("txtMeetupAccessCode", txtMeetupAccessCode.getText().toString()); 
	}
	
	void uploadResult(final String accesscode){
		showProgressDialog("");
		Thread thread = new Thread(new Runnable(){

		    public void run() {
		    	String responseXml = "";
		    	responseXml = Request.JoinMeetupPrivateChannel(sessionid, accesscode);		   
		    	
		    	HideProgressDialog();
		    	final String responsecode = Request.GetXMLNodeValue(responseXml, "responsecode");
		    	responsemessage = Request.GetXMLNodeValue(responseXml, "responsemessage");
		    	final String organization_id = Request.GetXMLNodeValue(responseXml, "organization_id");
		    	final String organization_name = Request.GetXMLNodeValue(responseXml, "organization_name");
		    	
		    	runOnUiThread( new Runnable(){
		    		@Override
					public void run() {
						// When no response code was read, the cannot-reach-server text is shown.
						// Any other code shows the server message, and only "0" closes the screen.
						if(responsecode==null)
							txtMeetupSubscribeResult.setText(R.string.unabletocontactserver);
						else{
							txtMeetupSubscribeResult.setText(responsemessage);
							if("0".equals(responsecode)){
								Intent intent = new Intent();
								intent.putExtra(RETURN_ID,organization_id);			
								intent.putExtra(RETURN_NAME, organization_name);
								setResult(CHANNEL_ADDED, intent);
								finish();
							}
							
						}
					}
		    	});		    		    	
		    	
		    }
		});
		
		thread.start();
	}
	
	public void btnCancel_Click(View v){
		finish();
	}
	public void btnJoine_Click(View v){
		
		
		String s= txtMeetupAccessCode.getText().toString();
		// A code with no dash and at least 10 characters gets dashes after its third and sixth
		// characters, so "1234567890" becomes "123-456-7890".
		if(s.indexOf('-')==-1 && s.length() >= 10){
			s = s.substring(0, 3) + "-" + s.substring(3, 6) + "-" +  s.substring(6);
			txtMeetupAccessCode.setText(s);
			
		}
					
		
		// Accepted lengths are 12 to 15 characters including dashes. The field text, which may
		// have just been reformatted, is what gets sent.
		if(s.length()<12 || s.length() > 15)
			((TextView)findViewById(R.id.txtMeetupSubscribeResult)).setText(R.string.meetupbad_access_chanelcode);
		else
			uploadResult(txtMeetupAccessCode.getText().toString());
	}

}
