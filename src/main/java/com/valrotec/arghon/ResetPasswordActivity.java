/*
 * Handles a password reset: the user enters an email and birth year, the input is checked, and the
 * pair is sent to the server on a background thread. The server's XML reply decides the outcome.
 * Errorcode "0" shows a temporary-password notice, and dismissing it opens LoginActivity with a
 * confirmation message. Any other reply shows the server's error text. The login link and the back
 * key both leave this screen, and back also finishes the screen held in CommunicationActivity.mca.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import utility.General;
import utility.Request;

public class ResetPasswordActivity extends ArghonBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpwd);
		
		TextView txtLogin = (TextView)findViewById(R.id.txtLogin);
		// Goes back to the login screen with a slide animation and finishes this one, so it is not
		// left on the back stack.
		txtLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
				finish();
				
			}
		});

	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // This static reference holds another open screen; when it is set, that screen is closed
	    // too, so back does not return to it.
	    if (CommunicationActivity.mca != null)
	    	CommunicationActivity.mca.finish();

	}

	public void btnLogin_Click(View v)
	{
		// ShowMsg becomes 1 once any required field is empty, and MsgBuilder collects one line for
		// each empty field.
		int ShowMsg=0;
    	String MsgBuilder="";
    	
    	EditText txtEmailId = (EditText)findViewById(R.id.txtEmailId);
		EditText txtYearBorn = (EditText)findViewById(R.id.txtYearBorn);

		if (txtEmailId.getText().toString().equals(""))
		{
			ShowMsg=1;
			MsgBuilder +=  getResources().getString(R.string.emailrequired) + "\n";  
		}
		if (txtYearBorn.getText().toString().equals(""))
		{
			ShowMsg=1;
			MsgBuilder +=  getResources().getString(R.string.yearborrequired) + "\n";  
		}
		
		// Email format is checked before the required-field flag, so an invalid email shows only
		// its own toast. Example: a valid email with an empty year skips this branch, and the next
		// branch shows the year-required line.
		if (!General.isValidEmail(txtEmailId.getText().toString()))
		{
			ShowToastMessage(getResources().getString(R.string.emailinvalid));
			
		}
		else if (ShowMsg==1)
		{
			ShowToastMessage(MsgBuilder);
		}
		else
		{
			ResetPassword();
		}

	}

	public void ResetPassword() 
	{
		showProgressDialog(getResources().getString(R.string.pleasewait));
		
		// The request runs off the UI thread, and the fields are read inside it, so it sends
		// whatever they hold when the thread runs.
		new Thread(new Runnable() 
		{
			// The reply is held on the Runnable so the UI-thread runnables below can read it.
			String responseText;
			public void run() 
			{
				EditText txtEmailId = (EditText)findViewById(R.id.txtEmailId);
				EditText txtYearBorn = (EditText)findViewById(R.id.txtYearBorn);
				
				responseText = Request.ResetPassword(txtEmailId.getText().toString(), txtYearBorn.getText().toString());
				HideProgressDialog();

				String errorcode = Request.GetXMLNodeValue(responseText, "errorcode");
				// The reset succeeds only when the reply's errorcode node is exactly "0"; a
				// missing node falls to the error branch.
				if ("0".equals(errorcode))
				{
					ResetPasswordActivity.this.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
							builder.setTitle(getResources().getString(R.string.arghonmessage));
							builder.setMessage(getResources().getString(R.string.temprorarypasswordmsg));
							builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id) 
								{
									dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();
							// Pressing OK cancels the dialog, which also dismisses it, so the move
							// to the login screen happens here on any dismissal.
							alert.setOnDismissListener(new DialogInterface.OnDismissListener() 
							{
								public void onDismiss(DialogInterface dialog) 
								{
									Intent i = new Intent(getApplicationContext(), LoginActivity.class);
									i.putExtra("sMessage",getResources().getString(R.string.resetemailsent));
									startActivity(i);
									overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
									finish();
								}
							});
							alert.show();
						
						}
					});
					
				}
				else
				{
					ResetPasswordActivity.this.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							String message = Request.GetXMLNodeValue(responseText, "errormessage");
							// A reply without an errormessage node gets the generic failure text.
							if (message == null)
								message = getResources().getString(R.string.unabletocompleteaction);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
							builder.setTitle(getResources().getString(R.string.arghonmessage));
							builder.setMessage(message);
							builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id) 
								{
									dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				
					
				}
			}
		}).start();
	}

	
}
