/*
 * Handles sign-in: it checks the email and password fields, then sends them to the server on a
 * worker thread and reads the XML reply. A reply with errorcode 0 is unpacked into shared
 * preferences and a background checker is started. The user then moves to a welcome screen when
 * the stored verifying flag is set, or to the main communication screen otherwise. Any other reply
 * shows an alert. The screen also shows an incoming message or a forgot-password link, and
 * prefills the email from the intent or from saved preferences.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import utility.CalendarUtil;
import utility.GPSTracker;
import utility.General;
import utility.Request;

public class LoginActivity extends ArghonBaseActivity {

	EditText txtEmailId;
	EditText txtPwd;
	String message = "";
	String email = "";
	String password = "";
	String verificationcode = "";
	Boolean verifying = false;
	TextView txtMessage;
	GPSTracker gps;

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// CommunicationActivity keeps a static reference to an instance; finishing it here means
		// going back from the login screen also closes that screen when one is open.
		if (CommunicationActivity.mca != null)
			CommunicationActivity.mca.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		return onMenuSelected(item.getItemId());
	}

	/**
	 * Returns true for every id, handled or not; only the system item opens the environment
	 * selection screen.
	 */
	@Override
	public boolean onMenuSelected(int menuitemid) {

		switch(menuitemid) {
			case R.id.system:
				Intent setupIntent = new Intent(getApplicationContext(), SelectEnvironmentActivity.class);
				startActivity(setupIntent);
				break;
		}

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountlogin);
		gps = GPSTracker.createGPS(this);
		checkPermission(permission.ACCESS_LOCATION);
		checkPermission(permission.ACCESS_PHONE);
		message = getIntent().getStringExtra("sMessage");
		email = getIntent().getStringExtra("email");
		
		if(message == null)
		{
			message = "";
		}
				
		txtEmailId = (EditText) findViewById(R.id.txtEmailId);
		txtPwd = (EditText) findViewById(R.id.txtPwd);
		txtMessage = (TextView) findViewById(R.id.txtMessage);
		// Read once here, this flag decides where a successful login goes, even though Login()
		// later stores false.
		verifying = m_pref.getBoolean("verifying", false);
		
        txtPwd.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               // Enter, Done or Next on the password field submits the form. Returning false
               // leaves the keyboard's default handling in place.
               if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ) ||
            		   (actionId == EditorInfo.IME_ACTION_DONE) ||
            		   (actionId == EditorInfo.IME_ACTION_NEXT)) {
            	   btnLogin_Click(v);
               }
               return false;
            }
         });
			
		// An email passed in the intent takes priority over the last saved user id.
		if(email != null)
		{			
			txtEmailId.setText(email);
		}
		else 
		{		
			txtEmailId.setText(m_pref.getString("sUserid", ""));
		}
		
		// A message longer than 20 characters is shown as HTML and hides the forgot-password link.
		// A 15-character message, for example, is not displayed, and the link stays active.
		if (message.length()> 20)
		{
			if (message.length() > 10 )
			txtMessage.setText(Html.fromHtml(message));
		
			findViewById(R.id.txtForgetPassword).setVisibility(View.INVISIBLE);
		}
		else
		{
			TextView txtForgetPassword = (TextView) findViewById(R.id.txtForgetPassword);
			txtForgetPassword.setPaintFlags(txtForgetPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			txtForgetPassword.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), ResetPasswordActivity.class);

					startActivity(i);
					overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
					finish();
					
				}
			});
		}
		
		
	}

	public void btnCreateUser_Click(View v)
	{
		Intent openMainActivity = new Intent(this, RegistrationActivity.class);
		startActivity(openMainActivity);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
		finish();
    	return;
	}
	

	/**
	 * Each failed check appends its own line, so several problems appear together in one toast,
	 * and the server is contacted only when none fail.
	 */
	public void btnLogin_Click(View v) 
	{
		String MsgBuilder = "";
		
		if(txtEmailId.getText().toString().equals(""))
		{
			MsgBuilder = MsgBuilder + getResources().getString(R.string.emailrequired) + "\n";
		}
		
		if(txtPwd.getText().toString().equals(""))
		{
			MsgBuilder = MsgBuilder + getResources().getString(R.string.passwordrequired) + "\n";
		}
		
		if(!General.isValidEmail(txtEmailId.getText().toString()))
		{
			MsgBuilder = MsgBuilder + getResources().getString(R.string.emailinvalid) + "\n";
		}
		
		if(!"".equals(MsgBuilder))
		{
			ShowToastMessage(MsgBuilder);
		}
		else{
			// Copied into fields because the worker thread in Login() reads email and password
			// from there.
			password = txtPwd.getText().toString();
			email = txtEmailId.getText().toString();	
			Login();
			return;
		}
	}
	
	public void Login()
	{
		showProgressDialog("");
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread; the third argument is passed as an empty string.
				String responseText = Request.Login(email, password, "");

				String errorcode = Request.GetXMLNodeValue(responseText, "errorcode");
				// Hidden before branching, so the progress dialog closes on success and on failure
				// alike.
				HideProgressDialog();
				if (errorcode != null && errorcode.equals("0")) {
					
					SharedPreferences.Editor editor = m_pref.edit();

					editor.putString("key_Session_Id", Request.GetXMLNodeValue(responseText, "sessionid"));
					editor.putString("sRealUsername", Request.GetXMLNodeValue(responseText, "username"));
					editor.putString("uniqueid", Request.GetXMLNodeValue(responseText, "uniqueid"));
					editor.putString("ssex", Request.GetXMLNodeValue(responseText, "sex"));
					editor.putString("a_mid", Request.GetXMLNodeValue(responseText, "md"));
					editor.putString("userimageurl", Request.GetXMLNodeValue(responseText, "userimageurl"));
					editor.putString("twelvehourclock", Request.GetXMLNodeValue(responseText, "twelvehourclock"));
					// Stored as true only when the node reads exactly "1"; a missing node gives
					// false.
					editor.putBoolean("showemailsetup", "1".equals(Request.GetXMLNodeValue(responseText, "showemailsetup")));
					editor.putString("arghon_address_lookup", Request.GetXMLNodeValue(responseText, "arghon_address_lookup"));
					editor.putString("sUserid", txtEmailId.getText().toString());
					editor.putString("sPassword", txtPwd.getText().toString());
					editor.putBoolean("verifying", false);

					// Home server location and connect info are pushed to GPSTracker only when a
					// home server was saved earlier. The port defaults to 1753 and the coordinates
					// to 0.
					if (m_pref.getString("homeserver", null) != null) {
						GPSTracker.setHomeServerLocation(m_pref.getFloat("home_latitude", 0.0f),
								m_pref.getFloat("home_longitude", 0.0f));

						GPSTracker.setHomeServerConnectInfo(m_pref.getString("homeserver",""), 
								m_pref.getInt("homeserverport",1753), 
								m_pref.getString("homenetworkid",""));
					}
					
					// Committed before the checker and the next screens start, so they see the new
					// session values.
					editor.commit();

					// the background check of reminders and messages, as the app's start sets it up
					new ArghonAlarmActivity().createActivityChecker(getApplicationContext(), m_pref.getInt("alarmHours", 2), m_pref, gps);

					// Users still in verification skip the calendar sync and location checker and
					// go to the welcome screen instead.
					if (verifying)
					{
						Intent setupIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
						startActivity(setupIntent);
						overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
						finish();
					}
					else
					{
						CalendarUtil.createCalendarSyncTimer(getApplicationContext());
						
						LocationTrackerActivity.createLocationChecker(getApplicationContext(), 0L);

						Intent openMainActivity = new Intent(LoginActivity.this, CommunicationActivity.class);
						openMainActivity.putExtra("authenticate_success", true);

						startActivity(openMainActivity);
						overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

						// Only the presence of the node matters, not its value. The password
						// screen opens on top of the communication screen and receives the new
						// session id.
						if(Request.GetXMLNodeValue(responseText, "changepassword") != null)
						{
							Intent i = new Intent(LoginActivity.this, ChangePasswordActivity.class);

							i.putExtra("sEmail","1");	
							i.putExtra("key_Session_Id", Request.GetXMLNodeValue(responseText, "sessionid"));
							startActivity(i);
							overridePendingTransition(R.anim.slide_in_up, R.anim.slide_right);
						}
						
						finish();
					}
				}else{

						// Only errorcode -41 means an unverified email. Every other code,
						// including a missing one, is reported as invalid email or password.
						final boolean invalidEmailError = errorcode != null && errorcode.equals("-41");
						
						// The alert must be built on the UI thread because this code runs on the
						// worker thread.
						runOnUiThread(new Runnable() {
							@Override
								public void run() {			
										AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);			                 
										builder.setTitle(LoginActivity.this.getResources().getString(R.string.arghonmessage));			                 
										if (invalidEmailError)
										{
											builder.setMessage(LoginActivity.this.getResources().getString(R.string.unverifiedemail));			                 
										}
										else
										{
											builder.setMessage(LoginActivity.this.getResources().getString(R.string.invalidemailorpassword) +"\r\n" + LoginActivity.this.getResources().getString(R.string.accessdenied));
										}
										builder.setPositiveButton("Retry", 
												   new DialogInterface.OnClickListener() {
											          @Override
											          public void onClick(DialogInterface dialog, int id) {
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
		
		return;

	}

}
