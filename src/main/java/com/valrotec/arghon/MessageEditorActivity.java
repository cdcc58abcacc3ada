/*
 * Lets the user write a message, choose receivers and attach an image, then returns the message to
 * the caller and sends it to the server. All state sits in one ChatMessage field, rebuilt from a
 * serialized string taken from the saved state or from the launching intent. onSaveInstanceState
 * copies the typed text and receivers back into it so they survive the contact and image pickers.
 * onActivityResult merges the pickers' answers into the same object. sendMessage checks the input,
 * sets the result, starts a background send and closes the screen.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import utility.ChatMessage;
import utility.General;
import utility.Request;

///////////////////////////////////////////////////////////////////////////////////////
//
// PURPOSE
//
//    Editor to enter messages to send.
//    Input from MessageViewerActivity
//        message - serialized version of ChatMessage.java
//  OUTPUT
//      Return one ChatMessage.java
//
// INVOKES
//    ContactSelectActivity
//
///////////////////////////////////////////////////////////////////////////////////////
public class MessageEditorActivity extends  ArghonBaseActivity {
	/**
	 * Request codes for the image pickers; onActivityResult tells the gallery and camera branches
	 * apart by these values.
	 */
	private static int SELECT_PICTURE = 4;
	private static int CAMERA_PICTURE = 5;
	
	/**
	 * Result code that MessageViewerActivity checks in its onActivityResult before it reads the
	 * serialized message stored under MESSAGE.
	 */
	public static int MESSAGE_ADDED = 3;
	public static String MESSAGE = "message";
	
	private ChatMessage message;

	// View items
	EditText txtsendto;
	EditText txtMessage;
	TextView txtupload;
	TextView txtsend_message;
    ImageView imgSelectContactButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, and the custom title layout can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.activity_message_editor);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.messageedit_window_title);
		
		String m;
		
		// Use saved value if available.
		if (savedInstanceState != null) {
			// The saved state is checked first, so text typed before the activity was recreated
			// wins over the original intent extra.
			m = savedInstanceState.getString(MESSAGE);
		} else {
			// Get passed value
			Intent intent = getIntent();
			m = intent.getStringExtra(MESSAGE);
		}
		
        message = new ChatMessage(m);
		
		txtsendto = (EditText)findViewById(R.id.txtsendto);
		txtMessage = (EditText)findViewById(R.id.txtMessage);
		txtupload = (TextView)findViewById(R.id.txtupload);
		txtsend_message = (TextView)findViewById(R.id.txtsend_message);
		imgSelectContactButton = (ImageView)findViewById(R.id.imgSelectContactButton);
		
		initSwipe();
		
		txtsendto.setText(message.getReceiverName());
		txtMessage.setText(message.getMessage());
        // Shows the attachment label again when the restored message already carries an image
        // path, for example after an image was picked and the activity was recreated.
        if (!"".equals(message.getImageFilePath())) {
        	txtupload.setVisibility(View.VISIBLE);
        }
        

        txtsend_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

        imgSelectContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),ContactSelectActivity.class);
				intent.putExtra(ContactSelectActivity.FILTER, ContactSelectActivity.FILTER_INTERACTIVE);
				intent.putExtra(ContactSelectActivity.SELECTION, txtsendto.getText().toString());
				intent.putExtra(ContactSelectActivity.CAPTION, getResources().getString(R.string.selectreceivers));
				intent.putExtra(ContactSelectActivity.DONE_BUTTON_CAPTION, getResources().getString(R.string.done));
						
				//  Activity returns the selected receivers
				startActivityForResult(intent, 0);			}
		});
        
        // Permission request code
        checkPermission(permission.ACCESS_STORAGE);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Save state before call is broken by subactivity
    	
        super.onSaveInstanceState(outState);
        
        // Encoded for the same reason as in sendMessage, so that restoring from the saved state
        // gives back exactly the typed text.
        message.setMessage(ChatMessage.encodeURIComponent(txtMessage.getText().toString()));
        message.setReceiverName(txtsendto.getText().toString());
        outState.putString(MESSAGE, message.serialize());
    }        
	
	public void sendMessage(){
		// Both fields are required; on failure only a toast is shown and the screen stays open.
		if (txtsendto.getText().toString().equals("")){
			ShowToastMessage(getResources().getString(R.string.missingmessagerecipients));
		}
		else if(txtMessage.getText().toString().equals("")){
			ShowToastMessage(getResources().getString(R.string.messagenotentered));
		} else {
		
			// setMessage decodes text holding '%', so typed text goes in encoded
			message.setMessage(ChatMessage.encodeURIComponent(txtMessage.getText().toString()));
			message.setReceiverName(txtsendto.getText().toString());
			
			Intent intent = new Intent();
			
			// Return the message to the caller
	        intent.putExtra(MESSAGE, message.serialize());
	        
	        // The result is set before finish, so the caller receives the message even though the
	        // network send is still running.
	        setResult(MESSAGE_ADDED, intent);
	        
			// The send runs off the UI thread and keeps going after finish closes the screen, so
			// any error toast can appear after the editor is gone.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String responseXml;
					
					// Plain text messages are sent as XML, messages with an image as a form upload
					if ("".equals(message.getImageFilePath())) {
						responseXml = Request.sendUserMessages(sessionid, message.createUploadMessageXml());
					} else {
						responseXml = Request.uploadImageAsForm(
								message.getImageFilePath(), 
								sessionid,
								"send_usermessages",
								message.getReceiverName(),
								message.getMessage(),
								message.getMemberid()
								);
					}
					
					if (responseXml != null){
						String errorcode = Request.GetXMLNodeValue(responseXml, "errorcode") ;
						
						// A response without an errorcode node counts as a communication error;
						// "0" means success and shows nothing.
						if (errorcode == null) {
							ShowToastMessage(getResources().getString(R.string.servercomerror));
						} else {
							if (!"0".equals(errorcode)){
								// Any other code shows the server's errormessage, or the empty
								// string if that node is missing.
								ShowToastMessage(General.notNullString(Request.GetXMLNodeValue(responseXml, "errormessage") ));	
							} 
						}
		 			} else {
		 			 	ShowToastMessage(getResources().getString(R.string.servercomerror));
		 			} 
				}
			}).start();
			// Close current message screen
			finish();
		}
	}
	
	public void imgAttachFile_Click(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.chooseimagesource);
        builder.setPositiveButton("File",
        		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
			    		
				    	// Let the user select an image file
				    	Intent intent = new Intent();
			            intent.setType("image/*");
			            intent.setAction(Intent.ACTION_GET_CONTENT);
			            intent.addCategory(Intent.CATEGORY_OPENABLE);
				    	//Activity returns an object if an image is selected
				    	startActivityForResult(intent, SELECT_PICTURE);
					}
				});
        builder.setNegativeButton("Camera",
        		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Intent cameraintent = new Intent(
                                android.provider.MediaStore.ACTION_IMAGE_CAPTURE); 

                        startActivityForResult(cameraintent, CAMERA_PICTURE); 
					}
				});
        AlertDialog alert = builder.create();
        alert.show(); 
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	String imagefilename;
    	
    	// This is tested on the result code alone, before the request code, so any result
    	// returning CONTACT_SELECTED is treated as a receiver pick.
    	if (resultCode == ContactSelectActivity.CONTACT_SELECTED){
    		message.setReceiverName(data.getStringExtra(ContactSelectActivity.SELECTION));
    		txtsendto.setText(message.getReceiverName());
    	}
    	else if ((requestCode == SELECT_PICTURE && data != null) || ((requestCode == CAMERA_PICTURE) && (resultCode == -1))) {
    		// On camera we only get a resultcode of -1 (RESULT_OK)

    		if (requestCode == CAMERA_PICTURE) {
	    		// The camera returns a bitmap in the "data" extra rather than a file, so it is
	    		// first saved to get a path for the upload.
	    		Bitmap photo = (Bitmap) data.getExtras().get("data"); 
	    		// Save bitmap file and find out the name that was used
	    		imagefilename = General.getSaveBitmapReturnFullPath(this,photo, false);
    		} else {
	 			// The gallery returns a content Uri, which is resolved to a file path because the
	 			// form upload takes a path.
	 			Uri selectedImageUri = data.getData();
	
	    		// Resolve the selected content to a file path
	    		imagefilename = General.getFilePathFromURL(this, selectedImageUri);
    		}
    		
    		// Remember the image to upload with the message
    		message.setImageFilePath(imagefilename);
    		
    		// Show that we have selected a file
        	txtupload.setVisibility(View.VISIBLE);
    	} 
    } 
	
    public void btnCancel_Click(View v){
    	finish();
    }

	@Override
	public void onResume() {
		super.onResume();
		// The flag is true only while this screen is in the foreground; onPause clears it.
		General.InsideMessageScreen = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		General.InsideMessageScreen = false;		
	}
	
	@Override
	public void onSwipeLeftToRight(View v) {
		// The screen closes without setResult, so the caller gets RESULT_CANCELED and no message
		// is sent.
		finish();
		slideoutOnRightSide();
	}

}
