/*
 * Shows a member whose id, name, image URL and sex arrive as intent extras, and lets the user
 * invite them with a message and a nickname. The invite button clears the cached contact list in
 * preferences and builds a single contact XML fragment. It posts that fragment on a background
 * thread through Request. An error code of "0" reports success, sets CONTACT_IMPORTED with the
 * list position, and finishes; any other code shows the returned error message and leaves the
 * screen open.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import utility.Request;

public class ImportPersonActivity extends ArghonBaseActivity {


	String memberid;
	Integer position;
	/**
	 * Result code; the "position" extra tells the caller which row was imported.
	 */
	public static int CONTACT_IMPORTED = 1;
	String nickname;
	String name;
	
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.activity_importperson);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_basic_title);
		TextView title = (TextView) findViewById(R.id.textWindowCaption);
		title.setText(R.string.inciteusertoyourcircle);

		// Defaults to -1 when the caller passed no position.
		position = getIntent().getIntExtra("position", -1);
		memberid = getIntent().getStringExtra("memberid");
		String imageUrl = getIntent().getStringExtra("imageUrl");
		// Spaces are added around the name before it replaces the "XXXX" placeholder in the
		// invitation text.
		String name = " " + getIntent().getStringExtra("name") + " ";
		String sex = getIntent().getStringExtra("sex");
		ImageView user_image = (ImageView) findViewById(R.id.user_image);

		TextView txtInfoMessage = (TextView) findViewById(R.id.txtInfoMessage);
		findViewById(R.id.windowView).setOnTouchListener(this);
		
		txtInfoMessage.setText(getResources().getString(R.string.invitetoyourcircle).replace("XXXX", name));

		// A non-empty URL loads the remote image, cached for imagecachehours. Otherwise "F" gets
		// the woman drawable and any other value keeps the layout's default image.
		if (!"".equals(imageUrl))
		{
		    UrlImageViewHelper.setUrlDrawable(user_image, imageUrl, 0, imagecachehours);
		}
		else
		{
			if (sex.equalsIgnoreCase("F")) {
				user_image.setImageResource(R.drawable.woman);
			}
		}
	}
 	
	
	/**
	 * Only sets the result; finishing is done by the caller of this method.
	 */
	public void notifyCallerOfResult()
	{
	    Intent intent = new Intent();
	    intent.putExtra("position", position);
	    setResult(CONTACT_IMPORTED, intent);
	}
	
	public void btnInvite_Click(View view)
	{
		String contacts = "<contact>";
		showProgressDialog(getResources().getString(R.string.importing));
    	
		TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
		TextView txtNickname = (TextView) findViewById(R.id.txtNickname);
    	SharedPreferences.Editor e = m_pref.edit();
    	// Writing null through the editor removes the key, so the cached contacts are discarded
    	// before the invite is posted.
    	e.putString("cached_contacts", null);
    	e.commit();
    	
		contacts += Request.createXmlNode("invitedmemberid",memberid);     	
		contacts += Request.createXmlNode("message",txtMessage.getText().toString());     	
		// Sends the literal flag "1" in the interactive node, alongside the member id, message and
		// nickname.
		contacts += Request.createXmlNode("interactive","1");     	
		contacts += Request.createXmlNode("nickname",txtNickname.getText().toString());     	

    	contacts += "</contact>";
    	
		class ContactExportThread extends Thread {
			String contactsXml;
			ContactExportThread (String contacts){
				contactsXml = contacts;
				
			}
		    /**
		     * Runs off the UI thread. Only an errorcode of exactly "0" counts as success, and any
		     * other value takes the error branch.
		     */
		    public void run() {
			  String responseXml = Request.importInteractiveContacts(sessionid, contactsXml);
			  if ("0".equals(Request.GetXMLNodeValue(responseXml, "errorcode")))
			  {
				  ShowToastMessage(getResources().getString(R.string.invitationsent));
				  HideProgressDialog();
				  notifyCallerOfResult();
				  finish();
			  }
			  else
			  {
				  ShowToastMessage(Request.GetXMLNodeValue(responseXml, "errormessage"));
				  HideProgressDialog();
			  }
			}
		}    		 
		ContactExportThread quePost = new ContactExportThread(contacts);
		quePost.start();
	}
    
	/**
	 * Swiping right closes the screen with a slide-out animation and sets no result.
	 */
	@Override
	public void onSwipeLeftToRight(View view)
    {
		finish();
		slideoutOnRightSide();    	
    }
	  
	
	
	
}
