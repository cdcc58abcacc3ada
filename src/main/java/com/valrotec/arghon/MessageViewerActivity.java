package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.List;

import utility.ChatMessage;
import utility.Request;

///////////////////////////////////////////////////////////////////////////////////////
//
// PURPOSE
//   Display the contents of a list of ChatMessages.java
//
//  INPUT
//   String MESSAGE_LIST   				= "messageList";   - ArrayList<ChatMessage.java>
//   String DELETED_MESSAGES       		= "deleteMessagesList"; - deleted messages ids
//   String MESSAGE_POSITION      			= "messagepos"; - which message to display
//   String MESSAGE           			= "message"; - message passed to the message editor.
//
//   values are programed to allow object/s to be serialized
//
//   CALLS
//      MessageEditorActivity
//      LargeImageActivity
//
//////////////////////////////////////////////////////////////////////////////////////////
public class MessageViewerActivity extends ArghonBaseActivity {
	/**
	 * These keys must match those used by MessageEditorActivity and the caller of this activity.
	 */
	private static String DELETED_MESSAGES = "deleteMessagesList";
	private static String MESSAGE_LIST     = "messageList";
	private static String MESSAGE_POSITION = "messagepos";
	private static String MESSAGE            = "message";
	
	private static int MESSAGE_VIEWER_ENDED = 2;
	/**
	 * Must equal MessageEditorActivity.MESSAGE_ADDED.
	 */
	private static int MESSAGE_ADDED = 3;
	
	/**
	 * Number of uploads still running; the screen is not closed while it is above zero.
	 */
	private int uploadingInProgress = 0;
	/**
	 * Set once a close was asked for during an upload; the last upload to finish then closes the
	 * screen.
	 */
	private Boolean closeActivityPending = false;
	
	private List<ChatMessage> messageList = new ArrayList<ChatMessage>();
	private ArrayList<String> deletedMesssagesIds = new ArrayList<String>();
	
    private int messagePos = 0;


    // Returns an array of serialized strings
    protected ArrayList<String> serializeOut ()
    {
    	// Keeps list order, so serializeIn rebuilds the same positions.
    	ArrayList<String> msgListSer = new ArrayList<String>();

    	for(ChatMessage m:messageList ){
    	   	msgListSer.add(m.serialize());
    	}
    	
    	return msgListSer;
    }
    
    /**
     * Appends to the current list without clearing it; the argument must not be null.
     */
    protected void serializeIn (ArrayList<String> msgListSer )
    {
       for(String s:msgListSer){
        	messageList.add(new ChatMessage(s));
        }
    }

    protected void returnResultToParentActivity(){
    	// Return the remaining messages and the deleted ids to the caller
        Intent intent = new Intent();
    	intent.putStringArrayListExtra(MESSAGE_LIST, serializeOut());
    	intent.putStringArrayListExtra(DELETED_MESSAGES, deletedMesssagesIds);

        // Result code 2 tells the caller to read the remaining list and the deleted ids.
        setResult(MESSAGE_VIEWER_ENDED, intent);
    }

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_viewer);
		// Setup a message object
	    pendingUploadMessage =  new ChatMessage("");

	    // NEED TO KEEP THIS INSTANCE STATE ROUTINE.
	    // If we return an object from serilaize (eg when adding a new message)
	    // This will wipe the messagelist after we add a message IF we don't do this

		if (savedInstanceState != null) {
			messagePos = savedInstanceState.getInt(MESSAGE_POSITION);
			serializeIn ( savedInstanceState.getStringArrayList(MESSAGE_LIST));
			// Deleted ids are optional in saved state; the empty list is kept when absent.
			ArrayList<String> savedDeletedIds = savedInstanceState.getStringArrayList(DELETED_MESSAGES);
			if (savedDeletedIds != null) {
				deletedMesssagesIds = savedDeletedIds;
			}
		}
		else {
			// Get the position of the message to display and the message list
			messagePos = this.getIntent().getIntExtra(MESSAGE_POSITION, 0);
			serializeIn ( this.getIntent().getStringArrayListExtra(MESSAGE_LIST));
		} 

		// If message pos == -1 we send the user directly to the Message Editor.
		//     We assume that the user has selected the ADD button on the page.
		// 
		//     Set a dummy object if we have no messages to display
		if (messagePos == -1) {
			// Position -1 means the caller asked to add a message. The first message is shown only
			// if one exists, then the editor opens and the position is reset to 0.
			if ( messageList.size() != 0 ) {
				displayCurrentMessage( 0 );
			}

			// Open the message edit window with an empty message
		    ChatMessage message =  new ChatMessage("");
			
			Intent i = new Intent(this, MessageEditorActivity.class);
			i.putExtra(MESSAGE, message.serialize());
			startActivityForResult(i,0);
			messagePos = 0;
		} else  {
			displayCurrentMessage( messagePos );
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(MESSAGE_POSITION, messagePos);
		outState.putStringArrayList(DELETED_MESSAGES, deletedMesssagesIds);
		outState.putStringArrayList(MESSAGE_LIST, serializeOut());
	}
	

	// displays the item at this position in the array list
	void displayCurrentMessage(int messageno){
		// Dispalys current message item
        ImageView user_image = (ImageView)findViewById(R.id.user_image);
        ImageView message_image = (ImageView)findViewById(R.id.message_image);

        TextView txtusername = (TextView)findViewById(R.id.txtusername);
        TextView txttimestamp = (TextView)findViewById(R.id.txttimestamp);
        TextView txtMessage = (TextView)findViewById(R.id.txtMessage);
        TextView btnShowImage = (TextView)findViewById(R.id.btnShowImage);

        // Mark the message as read
        messageList.get(messageno).setReadStatus("NR");
        
        ChatMessage message = messageList.get(messageno);
        
        txtusername.setText(message.getSenderName());
        txtMessage.setText(message.getMessage());
        txttimestamp.setText(message.getTimestamp());
        
        // Always hide the message image on display of message
        message_image.setVisibility(View.GONE);
        
        if ( "".equals(message.getImageUrl())){
        	btnShowImage.setVisibility(View.GONE);
        } else {
        	btnShowImage.setVisibility(View.VISIBLE);
        }
        
    	if (!"".equals(message.getSenderImageUrl())){
    		UrlImageViewHelper.setUrlDrawable(user_image, message.getSenderImageUrl(), 0, imagecachehours);
        }
        else {
        	// Without a sender image the picture falls back by sex: "F" shows the woman drawable,
        	// anything else the man drawable.
        	if (message.getSex().equalsIgnoreCase("F")){
        		user_image.setImageResource(R.drawable.woman);
        	} else {
        		user_image.setImageResource(R.drawable.man);
        	}	
        }
	}
	
	
	void ShowUploading(){
		// Posted to the UI thread because it is called from the upload thread.
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
		        TextView txtUploading = (TextView)findViewById(R.id.txtUploading);
				txtUploading.setVisibility(View.VISIBLE);
			}});
		}

	void hideUploading(){
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
		        TextView txtUploading = (TextView)findViewById(R.id.txtUploading);
				txtUploading.setVisibility(View.GONE);
		}});
	}

	void sendUserMessage(){
		// NB ChatMessage is already set.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The thread reads pendingUploadMessage when it runs, not when sendUserMessage was
				// called.
				if (pendingUploadMessage != null){
					ShowUploading();
					uploadingInProgress++;
					String responseXml;

					// Plain text messages are sent as XML, messages with an image as a form upload
					if ("".equals(pendingUploadMessage.getImageFilePath())) {
						responseXml = Request.sendUserMessages(sessionid, pendingUploadMessage.createUploadMessageXml());
					} else {
						responseXml = Request.uploadImageAsForm(
								pendingUploadMessage.getImageFilePath(), 
								sessionid,
								"send_usermessages",
						        pendingUploadMessage.getReceiverName(),
						        pendingUploadMessage.getMessage(),
						        pendingUploadMessage.getMemberid()
								);
					}
					
					uploadingInProgress--;
					
					// May still be messages pending - so hide and show messages
					hideUploading();

					// Once a close is pending, the upload that brings the counter back to zero
					// finishes the screen.
					if (closeActivityPending && uploadingInProgress==0){
						finish();
					}
				}
			}
		}).start();
	}
		

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The editor has sent the message it returns; other results, such as a cancelled
		// editor, are ignored.
		if (resultCode == MESSAGE_ADDED){
	        pendingUploadMessage.serializeIn(data.getStringExtra(MESSAGE));
		}
	 }

	ChatMessage pendingUploadMessage = null;
	
	@Override
	public void onBackPressed() {
		// Further back presses while a close is pending only repeat the wait message.
		if (closeActivityPending) {
			ShowToastMessage(getResources().getString(R.string.uploadingimagewait));
		} else {
			if (uploadingInProgress != 0){
				// The result is set now so it is already in place when the last upload calls
				// finish().
				closeActivityPending = true;
				ShowToastMessage(getResources().getString(R.string.uploadingimagewait));
				returnResultToParentActivity();
			} else {
				returnResultToParentActivity();
				super.onBackPressed();
			}
		}
	}
	
    public void btnShowImage_Click(View v){
    	if (messageList.isEmpty()) return;
    	final ImageView message_image = (ImageView)findViewById(R.id.message_image);
    	final TextView btnShowImage = (TextView)findViewById(R.id.btnShowImage);
        
        ChatMessage m = messageList.get(messagePos);
        
        message_image.setVisibility(View.VISIBLE);
        btnShowImage.setVisibility(View.GONE);
 
        UrlImageViewHelper.setUrlDrawable(message_image, m.getImageUrl(), 0, imagecachehours);
        message_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (messageList.isEmpty()) return;
				// The position is read again at click time, so it follows navigation done since
				// the image was shown.
				ChatMessage m = messageList.get(messagePos);
				if (m!= null) {
		    		Intent i = new Intent(getApplicationContext(), LargeImageActivity.class);
		        	i.putExtra("imageUrl", m.getImageUrl());
		        	i.putExtra("imageCaption", "");
		        	startActivity(i);
		    	}
			}
		});
    }

    public void btnNext_Click(View v){
    	// Keeps messagePos inside the list; at either end the click does nothing.
    	if (messagePos+1 < messageList.size()) {
    		messagePos++;
       		displayCurrentMessage(messagePos);
    	}
    }

    public void btnPrev_Click(View v){
    	if (messagePos > 0) { 	
    		messagePos--;
       		displayCurrentMessage(messagePos);
    	}
    }

    public void btnDelete_Click(View v){
    		// Don't allow any more messages to be deleted
    	    if (!closeActivityPending && !messageList.isEmpty()) {
	        	ChatMessage message = messageList.get(messagePos);
	        	
	        	// Add to list of those to be deleted when message list is returned
	        	deletedMesssagesIds.add(message.getMessageid());
	        	// opened from a notification, no screen takes that list: the message is deleted here
	        	final ChatMessage deleted = message;
	        	new Thread(new Runnable() {
	        		public void run() {
	        			Request.getUserMessageHistory(sessionid, deleted.getReceiverName(), "0", deleted.getMessageid(), false, deleted.getGroupid());
	        		}
	        	}).start();
	        	messageList.remove( messagePos );
	        	  
	        	// Advance to next message
	        	if (messagePos >= messageList.size()){
	        		messagePos = messageList.size() - 1;
	        	}
	        	
	        	if (messagePos != -1){
		       		// Move to next message (if it exists)
	        		displayCurrentMessage(messagePos); 
	       		} else {
	       			// We are removing the last message so remove the page
	       			returnResultToParentActivity();
     	    		// The result is already set, so the screen closes now or when the last upload
     	    		// ends.
     	    		if (uploadingInProgress != 0){
	       		        // Disable page until return.
	       				closeActivityPending = true;
	       				ShowToastMessage(getResources().getString(R.string.uploadingimagewait));
	       			} else {
	       				finish();
	       			}
	       			
	       			// Move to message list - delete the message on return
	        	}
    	    }
    }

    public void btnAdd_Click(View v){
	    ChatMessage message =  new ChatMessage("");
    	
    	// start message editor
		Intent i = new Intent(this, MessageEditorActivity.class);
		i.putExtra(MESSAGE, message.serialize());
		startActivityForResult(i,0);
    }

    public void btnReply_Click(View v){
		if (messageList.isEmpty()) return;
		ChatMessage om  = messageList.get(messagePos);
	    ChatMessage message =  new ChatMessage("");
		
		
		// For a reply, member and sender ids swap places and the original sender becomes the
		// receiver.
		message.setMemberid(om.getSenderid());
	    message.setSenderid(om.getMemberid());
	    message.setMessage(ChatMessage.encodeURIComponent(om.getMessage()));
	    message.setReceiverName(om.getSenderName());
		
		// Send the orignal message (serialized)to the message editor
		message.setMessage(ChatMessage.encodeURIComponent(
			 "\r\n\r\n\r\n" + getResources().getString(R.string.originalmessage) + om.getTimestamp() +
			 "\r\n\r\n" + message.getMessage()));
				
		// Set the view state to the message editor
		Intent i = new Intent(this,MessageEditorActivity.class);
		i.putExtra(MESSAGE, message.serialize());
		startActivityForResult(i,0);

    }
}
