/*
 * Collects a name, email, phone and optional message for an invitation, validates them, builds an
 * invitation XML fragment and posts it on a background thread with the session id. The fields are
 * seeded from saved state when there is any, otherwise from intent extras. onSaveInstanceState
 * writes the current text of all four boxes under the same keys that onCreate reads, so edits
 * survive a recreation. Once the request returns, the activity finishes whatever the result.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import utility.General;
import utility.Request;

public class SendExInviteActivity extends ArghonBaseActivity {

    /**
     * Only the message keeps this empty default on a fresh start; the other three fields are
     * overwritten by intent extras, which are null when absent.
     */
    private String inviteeMessage="";
    private String inviteeName="";
    private String inviteeEmail="";
    private String inviteePhone="";
    EditText txtInviteeName;
    EditText txtInviteeEmail;
    EditText txtInviteeMessage;
    EditText txtInviteePhone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendexinvite);
        
        // Saved state takes priority over the intent. From the intent name, email and phone are
        // prefilled, so only the message starts empty.
        if (savedInstanceState != null) {
        	inviteeMessage = savedInstanceState.getString("inviteeMessage");
        	inviteeName = savedInstanceState.getString("inviteeName");
        	inviteeEmail = savedInstanceState.getString("inviteeEmail");
        	inviteePhone = savedInstanceState.getString("inviteePhone");
        } else {
        	Intent i = getIntent();
            inviteeName = i.getStringExtra("inviteeName");
            inviteeEmail = i.getStringExtra("inviteeEmail");
            inviteePhone = i.getStringExtra("inviteePhone");
        }
        
		txtInviteeName        = (EditText)findViewById(R.id.txtInviteeName);
		txtInviteeEmail       = (EditText)findViewById(R.id.txtInviteeEmail);
		txtInviteeMessage     = (EditText)findViewById(R.id.txtInviteeMessage);
		txtInviteePhone       = (EditText)findViewById(R.id.txtInviteePhone);
		initSwipe();
		txtInviteeName.setText(inviteeName);
		txtInviteeEmail.setText(inviteeEmail);
		txtInviteeMessage.setText(inviteeMessage);
		txtInviteePhone.setText(inviteePhone);
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // The text boxes are saved rather than the fields, so edits that were typed but not sent are
      // kept.
      savedInstanceState.putString("inviteeName", txtInviteeName.getText().toString());
      savedInstanceState.putString("inviteeEmail", txtInviteeEmail.getText().toString());
      savedInstanceState.putString("inviteeMessage", txtInviteeMessage.getText().toString());
      savedInstanceState.putString("inviteePhone", txtInviteePhone.getText().toString());
    }
    
    public void btnExCancel_Click(View v) {
		finish();
	}
    
    public void btnExInvite_Click(View v) {
		
		String message = "";
		inviteeName = txtInviteeName.getText().toString();
		inviteeEmail = txtInviteeEmail.getText().toString();
		inviteeMessage = txtInviteeMessage.getText().toString();
		inviteePhone = txtInviteePhone.getText().toString();
		// Errors accumulate one per line so that every problem appears in a single toast; for
		// example, an empty name together with a malformed email gives two lines.
		if(inviteeName.equals("")) {
			message += getResources().getString(R.string.inviteenamerequired) + "\r\n";
		} 
		// At least one of email or phone is required; the email is format-checked only when it is
		// given, and the phone is never checked.
		if(inviteeEmail.equals("") && inviteePhone.equals(""))  {
			message += getResources().getString(R.string.inviteenameemailrequired) + "\r\n";
		} else if( ! inviteeEmail.equals("") && ! General.isValidEmail(inviteeEmail)) {
			message += getResources().getString(R.string.emailinvalid) + "\r\n";
		}
		if( ! message.equals("")) {
			ShowToastMessage(message);
    	} else {
    		// Nodes are added in the order email, name, phone, message, and only the message goes
    		// through createXmlNodeMini.
    		message = "<invitation>";
    		message += Request.createXmlNode( "email", inviteeEmail);
    		message += Request.createXmlNode( "name",  inviteeName);
    		message += Request.createXmlNode( "phone",  inviteePhone);
    		message += Request.createXmlNodeMini( "message",  inviteeMessage);
    		message += "</invitation>";
    		// The network call runs off the UI thread, and the finished XML is handed in through
    		// the constructor.
    		class CIinviteThread extends Thread {
    		  String messages;
    		  
    		  CIinviteThread(String messages) {
  				  this.messages = messages;
  			  }
    	      @Override
    	      public void run() {
    	    	  String response = Request.sendExternalInvitation(sessionid, messages);
    	    	  // A null response counts as a failure and shows no toast, but finish still runs,
    	    	  // so the screen closes either way.
    	    	  if(response != null) {
    	    		  ShowToastMessage(getResources().getString(R.string.messagesent));
    	    	  }
    	    	  finish();
    	      }
    		}
    		CIinviteThread quePost = new CIinviteThread(message);
    		quePost.start();
    	}
	}
}
