/*
 * Collects a comment and an optional image for a meetup, sends them through Request on a
 * background thread and returns a "\b"-separated list item to the caller with result code
 * MEETUP_COMMENT_ADDED. The image comes either from a file picker, whose content URI is resolved
 * to a path, or from the camera, which writes to a path chosen when it starts. The comment text,
 * file names and meetup id are saved to the bundle so they survive recreation.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import utility.General;
import utility.Request;

public class MeetupAddCommentsActivity extends ArghonBaseActivity {
	EditText txtMeetupComment;
	TextView txtAttachedMessage;

	public static String MEETUP_ID = "meetupid";

	/**
	 * A negative value keeps this result code apart from RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static int MEETUP_COMMENT_ADDED = -419;

	/**
	 * An empty string means no attachment. Every check tests length > 0.
	 */
	String attachedFilename = "";
	String cameraFilename = "";
	String comment = "";
	String meetupid = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meetup_add_comment);

		txtMeetupComment = (EditText) findViewById(R.id.txtMeetupComment);
		txtAttachedMessage = (TextView) findViewById(R.id.txtAttachedMessage);

		// Saved state wins over the intent. If the extra is missing, meetupid becomes null.
		if(savedInstanceState != null) {
			attachedFilename = savedInstanceState.getString("attachedFilename");
			cameraFilename = savedInstanceState.getString("cameraFilename");
			meetupid = savedInstanceState.getString("meetupid");
			comment = savedInstanceState.getString("comment");
			txtMeetupComment.setText(comment);
		}
		else
			meetupid = getIntent().getStringExtra(MEETUP_ID);
		
		if (attachedFilename.length() > 0) txtAttachedMessage.setVisibility(View.VISIBLE);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);  
        savedInstanceState.putString("comment", txtMeetupComment.getText().toString());
        savedInstanceState.putString("attachedFilename", attachedFilename);
        savedInstanceState.putString("cameraFilename", cameraFilename);
        savedInstanceState.putString("meetupid", meetupid);
    }
	

	public void btnCancel_Click(View v) {
		finish();
	}

	public void btnSave_Click(View v) {
		comment = txtMeetupComment.getText().toString();
		// Text shorter than three characters is rejected: "ok" is refused and "yes" is sent.
		if (comment.length() < 3)
			ShowOkMesage(getResources().getString(R.string.commentLength));
		else {
			// The network calls run off the UI thread.
			new Thread(new Runnable() {
				public void run() {
					if (attachedFilename.length() > 0)
						Request.addMeetupCommentAndImage(attachedFilename,
								sessionid, meetupid, comment, "0");
					else {
						// Without an attachment, the thread waits for the server's reply, takes
						// the commentid from it, then sets the result and finishes from the
						// background thread.
						String result = Request.addMeetupComment(sessionid,
								meetupid, comment);
			
						Intent intent = new Intent();
						
						// Nine fields joined by "\b": "0", comment id, "1", timestamp, text, an
						// empty image slot, user name, sex and user image URL. For example:
						// "0\b57\b1\b<time>\bhi there\b\bname\bM\b".
						String listitem = "0";
						listitem += "\b" + Request.GetXMLNodeValue(result, "commentid");
						listitem += "\b1"; 
						listitem += "\b" + General.currentDateTimeString();
						listitem += "\b" + comment;
						listitem += "\b"; 
						listitem += "\b" + m_pref.getString("sRealUsername", "Unknown");
						listitem += "\b" + m_pref.getString("ssex", "M");
						listitem += "\b" + m_pref.getString("userimageurl", "");

						intent.putExtra("listitem", listitem);
						setResult(MEETUP_COMMENT_ADDED, intent);
						finish();
					}
				}
			}).start();
			
			// With an attachment the upload continues in the background; return a placeholder item right away
			if (attachedFilename.length() > 0) {
				Intent intent = new Intent();
				
				String listitem = "0";
				// The comment id is "0" because the server has not answered yet, and the image
				// slot holds "loading_image".
				listitem += "\b0"; 
				listitem += "\b1"; 
				listitem += "\b" + General.currentDateTimeString();
				listitem += "\b" + comment;
				listitem += "\bloading_image"; 
				listitem += "\b" + m_pref.getString("sRealUsername", "Unknown");
				listitem += "\b" + m_pref.getString("ssex", "M");
				listitem += "\b" + m_pref.getString("userimageurl", "");

				intent.putExtra("listitem", listitem);
				setResult(MEETUP_COMMENT_ADDED, intent);
				finish();
			}
		}
	}

	/**
	 * The file picker's request code; its result is a content URI resolved to a file path. The
	 * camera writes to the file named when it is started, so its result carries no URI.
	 */
	private static int SELECT_PICTURE = 4;
	private static int CAMERA_PICTURE = 5;

	/**
	 * "File" opens a picker for any image type, and "Camera" starts a capture.
	 */
	public void imgAttachFile_Click(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.chooseimagesource);
		builder.setPositiveButton("File",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						startActivityForResult(intent, SELECT_PICTURE);
					}
				});
		builder.setNegativeButton("Camera",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// The target path is kept now because the camera result carries no URI. It
						// is also saved in the bundle in case the activity is recreated while the
						// camera is open.
						cameraFilename = General.startCameraImageCapture(MeetupAddCommentsActivity.this, CAMERA_PICTURE);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture leaves any earlier attachment in place.
		if (requestCode == CAMERA_PICTURE && resultCode == RESULT_OK) {
			attachedFilename = cameraFilename;
			txtAttachedMessage.setVisibility(View.VISIBLE);
		} else if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
			// If any step fails (no cursor, no row, no DATA column or a null path), the method
			// returns with the attachment unchanged. The finally block still closes the cursor.
			Uri u = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(u, filePathColumn, null,
					null, null);
			if (cursor == null) return;
			try {
				if (!cursor.moveToFirst()) return;

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String path = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
				if (path == null) return;
				attachedFilename = path;
			} finally {
				cursor.close();
			}
			// Reached only after a path has been stored, because every earlier return skips it.
			txtAttachedMessage.setVisibility(View.VISIBLE);

		}
	}
}
