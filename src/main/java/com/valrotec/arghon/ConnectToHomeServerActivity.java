/*
 * Lets the user enter a home server address and network id, opens a connection through
 * ClientSocket, and, once that succeeds, stores the current GPS position and connection details as
 * the home location. btnLogin_Click checks both fields, keeps their values in fields and starts
 * the connection on port 1753. authenticationSuccess then writes those same fields, plus the
 * ClientSocket port and GPS coordinates, to preferences and GPSTracker, so it depends on
 * btnLogin_Click having run first. The public static mca exposes the live instance and is cleared
 * in onDestroy.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import utility.GPSTracker;

public class ConnectToHomeServerActivity extends ArghonBaseActivity {
	EditText txthomeserveraddress,txtNetworkId;
	/**
	 * Public static handle to the running screen; it is null before onCreate and after onDestroy,
	 * so any user of it has to check for null.
	 */
	public static ConnectToHomeServerActivity mca = null;
	GPSTracker gps;
	TextView txtMessage;
	String homeserver_address = "";
	String home_network_ref_id = ""; 
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		mca = null;
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_connect);
		mca = this;
		// authenticationSuccess reads the home coordinates from this tracker, so it must exist
		// before any connection attempt.
		gps = GPSTracker.createGPS(this);
		txthomeserveraddress=(EditText)findViewById(R.id.txthomeserveraddress);
		txtNetworkId=(EditText)findViewById(R.id.txtNetworkId);
		// Prefills the address saved by a previous successful connection; the network id is not
		// prefilled.
		txthomeserveraddress.setText(m_pref.getString("homeserver", ""));
	}
	
	public void authenticationSuccess(){
		ShowToastMessage(R.string.homeserver_connect_success);
		SharedPreferences.Editor editor=m_pref.edit();
		// SharedPreferences has no double type, so the coordinates are narrowed to float before
		// storing.
		editor.putFloat("home_latitude", gps.getLatitude().floatValue());
		editor.putFloat("home_longitude", gps.getLongitude().floatValue());
		editor.putString("homeserver", homeserver_address);
		editor.putInt("homeserverport", ClientSocket.getServerPortNumber());			
		editor.putString("homenetworkid", home_network_ref_id);
		// commit writes synchronously, so the values are on disk before finish closes the screen.
		editor.commit();
		// The static GPSTracker state is set as well as the preferences, with the unnarrowed
		// coordinates and the address as ClientSocket reports it.
		GPSTracker.setHomeServerLocation(gps.getLatitude(), gps.getLongitude());
		GPSTracker.setHomeServerConnectInfo(ClientSocket.getServerAddress(), ClientSocket.getServerPortNumber(),ClientSocket.getHomeNetworkdID());
		finish();
	}
	/**
	 * Only a toast is shown; the screen stays open so the user can correct the fields and retry.
	 */
	public void authenticationFailed(){
		ShowToastMessage(R.string.homeserver_cannot_connect);
	}	
	public void displayServerConnectionErrorMessage()
	{
		 // The dialog is built inside runOnUiThread because dialogs must be created and shown on
		 // the UI thread, and this method may be called from another thread.
		 runOnUiThread(new Runnable() {
			@Override
		    public void run() { 
		        AlertDialog.Builder builder = new AlertDialog.Builder(ConnectToHomeServerActivity.this);
	
		    	// 2. Chain together various setter methods to set the dialog characteristics
		    	builder.setTitle(getResources().getString(R.string.arghonmessage));
		    	builder.setMessage(getResources().getString(R.string.homeserver_cannot_connect)+"\r\n"+ getResources().getString(R.string.accessdenied));
		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    	         public void onClick(DialogInterface dialog, int id)
		    	             {
		    	                dialog.cancel();
		    	             }
		    	         });

		    	// 3. Get the AlertDialog from create()
		    	AlertDialog alert = builder.create();
		    	alert.show();
		    } 
		    
		});		
	}	
	
	/**
	 * 
	 * Method Name   : btnLogin_Click
	 * Description   :Event Handler for Login button.
	 * Parameters  -  View v
	 * Return Result -  Void
*/
	public void btnLogin_Click(View v)
	{			
			// Messages are accumulated so a single toast reports every missing field; with both
			// fields empty it holds two lines.
			String MsgBuilder = "";
			if (txthomeserveraddress.getText().toString().equals("")) {
				MsgBuilder = MsgBuilder + getResources().getString(R.string.homeserver_address_rneeded) + "\n";
			}

			if (txtNetworkId.getText().toString().equals("")) {
				MsgBuilder = MsgBuilder + getResources().getString(R.string.network_id_required) + "\n";
			}

			// Any non-empty text means a field was missing, and the method returns before any
			// connection is attempted.
			if (!("").equals(MsgBuilder)) {
				ShowToastMessage(MsgBuilder);
				return;
			}

			// Kept in fields so authenticationSuccess later stores exactly the values that were
			// submitted.
			homeserver_address = txthomeserveraddress.getText().toString();
			home_network_ref_id = txtNetworkId.getText().toString(); 
			// The port is fixed at 1753 and the application context is passed rather than the
			// activity; nothing is returned here.
			ClientSocket.createConnectionUID(homeserver_address,1753,home_network_ref_id, getApplicationContext());
	}


}
