/*
 * Runs a form that adds or edits an external email account in one of two modes. In the default
 * mode only the address and password go to the server, which chooses the server settings itself;
 * with manual setup checked, the incoming and outgoing server, port, security and protocol are
 * sent as well. onCreate fills the widgets from the launching Intent or the saved Bundle, and
 * loadConnection fetches stored settings on a worker thread and passes them to displayInfo.
 * btnNextClick validates through getInformation, which copies the widgets into the shared string
 * fields that the worker thread sends through Request; sendBackResult closes the screen once the
 * server returns code "0".
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import utility.Request;

public class EmailSetupActivity extends ArghonBaseActivity {
	
	/**
	 * Intent extra key for the account id, also used as a result extra key; null or "0" means
	 * there is no stored account to load.
	 */
	public static String EMAILID = "emailid";
	public static String EMAILADDRESS = "emailaddress";
	/**
	 * Result code that sendBackResult passes to setResult when an existing flow returns to its
	 * caller.
	 */
	public static int EMAIL_ADDED = 2938;
	
	/**
	 * 0 is default setup (address and password only) and 1 is manual setup; it is written by
	 * getInformation and loadConnection and read on the worker thread in btnNextClick and by
	 * displayInfo.
	 */
	int page = 0;
	LinearLayout layEmailUserName;
	LinearLayout layEmailManualSetupServer;
	EditText editemailaddress;
	EditText edituserrname; 
	EditText editpassword; 
	EditText outgoingserveraddress; 
	EditText outgoingportnumber; 
	EditText incomingseraddress; 
	EditText incomingportnumber; 
	CheckBox chShowPassword;
	CheckBox chManualSetup;
	Spinner spoutgoingsecurity;
	Spinner spincomingservertype;
	Spinner spincomingsecurity;
	TextView errormessage;
	Boolean isNewAccount;
	
	TextView txtimap_pathlabel;
	EditText edit_imap_path;
	/**
	 * Server-side account id; "0" marks a new account, and each validation response overwrites it
	 * with its emailid node.
	 */
	String emailid = "0";
	String username="";
	String  email="";
	String  password="";
	/**
	 * These strings carry values between getInformation, the worker threads and displayInfo; the
	 * defaults (POP3 on 995 with SSL, outgoing 465 with SSL) match the widget defaults set in
	 * onCreate.
	 */
	String  in_protocol="POP3";
	String  in_port="995";
	String  in_securitytype="SSL";
	String  in_serveraddress="";
	String in_imappath = "";
	String  out_port="465";
	String  out_securitytype="SSL";
	String  out_serveraddress="";
	TextView txtserveraddress;
	
	
	Button btnBackButton;
	Button btnNextButton;
	
	/**
	 * Turns a security name into the spinner position used by displayInfo: "SSL" gives 1, "TLS" 2,
	 * "StartTLS" 3, and anything else, including null, gives 0.
	 */
	int securityProtocol(String securityType){
		if( "SSL".equals(securityType))
			return 1;
		else if( "TLS".equals(securityType))
			return 2;
		else if( "StartTLS".equals(securityType))
			return 3;
		else
			return 0;
	}
	
	/**
	 * Shows the message in the inline error TextView instead of a dialog; posting through
	 * runOnUiThread lets the worker threads in loadConnection and btnNextClick call it.
	 */
	@Override
	public void ShowOkMesage(final String message)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				errormessage.setText(message);
			}	
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView and setFeatureInt after it, or
		// the custom title bar is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		setContentView(R.layout.activity_emailstup);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.window_basic_title);
		isNewAccount = false;
		layEmailUserName = (LinearLayout)findViewById(R.id.layEmailUserName);
		layEmailManualSetupServer = (LinearLayout)findViewById(R.id.layEmailManualSetupServer);
		errormessage = (TextView)findViewById(R.id.errormessage);
		editemailaddress = (EditText)findViewById(R.id.editemailaddress);
		edituserrname = (EditText)findViewById(R.id.edituserrname);
		editpassword = (EditText)findViewById(R.id.editpassword);
		chShowPassword = (CheckBox)findViewById(R.id.chShowPassword);
		chManualSetup = (CheckBox)findViewById(R.id.chManualSetup);
		outgoingserveraddress= (EditText)findViewById(R.id.outgoingserveraddress);
		outgoingportnumber= (EditText)findViewById(R.id.outgoingportnumber);
		spoutgoingsecurity = (Spinner) findViewById(R.id.spoutgoingsecurity);
		spincomingservertype= (Spinner) findViewById(R.id.spincomingservertype);
		incomingseraddress= (EditText)findViewById(R.id.incomingseraddress);
		incomingportnumber= (EditText)findViewById(R.id.incomingportnumber);
		spincomingsecurity= (Spinner) findViewById(R.id.spincomingsecurity);
		
		
		// Each watcher clears the error text as soon as the user edits one of these fields.
		editemailaddress.addTextChangedListener(new addListenerOnTextChange());
		editpassword.addTextChangedListener(new addListenerOnTextChange());
		edituserrname.addTextChangedListener(new addListenerOnTextChange());
		outgoingserveraddress.addTextChangedListener(new addListenerOnTextChange());
		incomingseraddress.addTextChangedListener(new addListenerOnTextChange());
		
		((TextView)findViewById(R.id.textWindowCaption)).setText(R.string.emailsetup);
		// Defaults for a new account; the restore branch and loadConnection below may overwrite
		// them.
		spincomingsecurity.setSelection(1);
		spoutgoingsecurity.setSelection(1);
		outgoingportnumber.setText("465");
		incomingportnumber.setText("995");
		spincomingservertype.setSelection(0);


		// First launch: the address and id come from the Intent. For an existing account the
		// stored settings are fetched from the server and arrive later, overwriting whatever is in
		// the fields by then.
		if (savedInstanceState == null)
		{
			emailid = getIntent().getStringExtra(EMAILID);
			email = getIntent().getStringExtra(EMAILADDRESS);
			isNewAccount = getIntent().getBooleanExtra("isNewAccount", false);
			if (isNewAccount ==null )
				isNewAccount = false;
			
			if (email != null)
			{
				edituserrname.setText(email);
				editemailaddress.setText(email);
			}
			if (emailid != null && !"0".equals(emailid))
			{
				loadConnection(emailid);
			}
		}

		// Recreation, for example after rotation: every widget is restored from the keys written
		// in onSaveInstanceState, and nothing is loaded from the server.
		if (savedInstanceState != null)
		{
			errormessage.setText(savedInstanceState.getString( "errormessage"));
			editemailaddress.setText(savedInstanceState.getString("editemailaddress"));
			edituserrname.setText(savedInstanceState.getString("edituserrname"));
			editpassword.setText(savedInstanceState.getString( "editpassword"));
			chShowPassword.setChecked(savedInstanceState.getBoolean("chShowPassword"));
			chManualSetup.setChecked(savedInstanceState.getBoolean("chManualSetup"));
			isNewAccount = savedInstanceState.getBoolean("isNewAccount");
			emailid = savedInstanceState.getString("emailid");
			outgoingserveraddress.setText(savedInstanceState.getString("outgoingserveraddress"));
			outgoingportnumber.setText(savedInstanceState.getString("outgoingportnumber"));
			spoutgoingsecurity.setSelection(savedInstanceState.getInt("spoutgoingsecurity"));
			spincomingservertype.setSelection(savedInstanceState.getInt("spincomingservertype"));
			incomingseraddress.setText(savedInstanceState.getString("incomingseraddress"));
			incomingportnumber.setText(savedInstanceState.getString("incomingportnumber"));
			spincomingsecurity.setSelection(savedInstanceState.getInt("spincomingsecurity"));

			// Layout visibility and the password input type are set in code rather than saved, so
			// they are reapplied from the restored checkboxes.
			if (chManualSetup.isChecked())
			{		
				layEmailUserName.setVisibility(View.VISIBLE);
				layEmailManualSetupServer.setVisibility(View.VISIBLE);
			}
				
				if (chShowPassword.isChecked()){
					editpassword.setInputType(EditorInfo.TYPE_CLASS_TEXT );
				}else{
					editpassword.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
				}
			
		}
		// Editing an existing account labels this button with the cancel string.
		if (emailid != null && !"0".equals(emailid) && !"".equals(emailid))
		{
			Button button = (Button)findViewById(R.id.btnCancel);
			button.setText(  getResources().getString(R.string.cancel));
		}
	}
	

	/**
	 * Loads the stored settings of account emailid. The request and the XML parse run on a new
	 * thread, and the progress dialog is hidden as soon as the response arrives. Only a document
	 * with a non-empty "email" node updates the fields and sets page to 1, so displayInfo opens
	 * the manual section. A parse failure only prints the stack trace and leaves the form as it
	 * was.
	 */
	protected void loadConnection(final String emailid) 
	{
		showProgressDialog(getResources().getString(R.string.synchronizing));
		new Thread(new Runnable() {
			public void run() {
				String responseXml = Request.getEmailConnectionInfo(sessionid,emailid);
				HideProgressDialog();
				if (responseXml != null)
				{
					try
					{
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						// Entity references in the server response are not expanded while parsing.
						dbf.setExpandEntityReferences(false);
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputSource is = new InputSource(new StringReader(responseXml));
						Document doc = db.parse(is);
						if (doc!=null && !"".equals(Request._xmlNodeValue(doc, "email"))){
							page=1;
							username = Request._xmlNodeValue(doc, "email");
							email = Request._xmlNodeValue(doc, "email");
							password = Request._xmlNodeValue(doc, "password");
							
							in_protocol= Request._xmlNodeValue(doc, "inprotocol");
							in_port = Request._xmlNodeValue(doc, "inport");
							in_securitytype = Request._xmlNodeValue(doc, "insecurity");
							in_serveraddress = Request._xmlNodeValue(doc, "inserver");
							out_port= Request._xmlNodeValue(doc, "outport");
							out_securitytype = Request._xmlNodeValue(doc, "outsecurity");
							out_serveraddress = Request._xmlNodeValue(doc, "outserver");
							displayInfo();
						}
					}
					catch( Exception e)
					{
						e.printStackTrace();	}
				}

			}
		}).start();
	}
	/**
	 * Copies the shared string fields into the widgets on the UI thread. With page 1 it checks
	 * manual setup and calls btnBackManualClick so the server sections are visible before they are
	 * filled. Protocol "POP3" selects position 0 and anything else selects 1; for example,
	 * in_securitytype "StartTLS" selects security position 3.
	 */
	void displayInfo(){
		runOnUiThread(new Runnable() {
			public void run() {

				if (page==1) {
					chManualSetup.setChecked(true);
					btnBackManualClick(chManualSetup);
				}
				editemailaddress.setText(email);
				editpassword.setText(password);
				edituserrname.setText(username);
				incomingseraddress.setText(in_serveraddress);
				incomingportnumber.setText(in_port);
				spincomingsecurity.setSelection(securityProtocol(in_securitytype));
				spincomingservertype.setSelection(("POP3".equals(in_protocol)) ? 0 : 1);
				outgoingserveraddress.setText(out_serveraddress);
				outgoingportnumber.setText(out_port);
				spoutgoingsecurity.setSelection(securityProtocol(out_securitytype));
			}
		});
	}
	/**
	 * Each key written here must match the key onCreate reads back, so adding a widget means
	 * changing both methods.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("page", page);
		savedInstanceState.putString("emailid", emailid);
		savedInstanceState.putString("errormessage", errormessage.getText().toString());
		savedInstanceState.putString("editemailaddress", editemailaddress.getText().toString());
		savedInstanceState.putString("edituserrname", edituserrname.getText().toString());
		savedInstanceState.putString("editpassword", editpassword.getText().toString());
		savedInstanceState.putBoolean("chShowPassword", chShowPassword.isChecked());
		savedInstanceState.putBoolean("chManualSetup", chManualSetup.isChecked());
		savedInstanceState.putBoolean("isNewAccount", isNewAccount);
		savedInstanceState.putString("outgoingserveraddress", outgoingserveraddress.getText().toString());
		savedInstanceState.putString("outgoingportnumber", outgoingportnumber.getText().toString());
		savedInstanceState.putInt("spoutgoingsecurity", spoutgoingsecurity.getSelectedItemPosition());
		savedInstanceState.putInt("spincomingservertype", spincomingservertype.getSelectedItemPosition());
		savedInstanceState.putString("incomingseraddress", incomingseraddress.getText().toString());
		savedInstanceState.putString("incomingportnumber", incomingportnumber.getText().toString());
		savedInstanceState.putInt("spincomingsecurity", spincomingsecurity.getSelectedItemPosition());

	}

	/**
	 * Switches the password field between plain and masked text, using the same input types that
	 * onCreate applies on restore.
	 */
	public void btnShowPasswordClick(View v){
		if (((CheckBox)findViewById(R.id.chShowPassword)).isChecked()){
			editpassword.setInputType(EditorInfo.TYPE_CLASS_TEXT );
		}else{
			editpassword.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}
	public void btnCancel_Click(View v){
		finish();
	}
	/**
	 * Shows the username and server layouts when manual setup is checked and hides them otherwise;
	 * displayInfo also calls it after checking the box in code.
	 */
	public void btnBackManualClick(View v){
		if (((CheckBox)findViewById(R.id.chManualSetup)).isChecked())
		{		layEmailUserName.setVisibility(View.VISIBLE);
		layEmailManualSetupServer.setVisibility(View.VISIBLE);
		
		}
		else{

			layEmailUserName.setVisibility(View.GONE);
			layEmailManualSetupServer.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Checks the form and, on success, copies the widgets into the shared fields that btnNextClick
	 * sends. It sets page from the manual checkbox first. Page 0 requires the address and
	 * password; page 1 also requires the username, both server addresses and both ports. Each
	 * empty field adds one line, so an empty password and username on page 1 give a two-line
	 * message. It returns false without changing the fields, and hideErrorMessage true keeps the
	 * message from being shown.
	 */
	Boolean getInformation(Boolean  hideErrorMessage){

		String MsgBuilder = "";
		// Cleared even when hideErrorMessage is true, so a silent check still removes an old
		// message.
		errormessage.setText("");

		if (((CheckBox)findViewById(R.id.chManualSetup)).isChecked())
			page=1;
		else
			page=0;


		if (page ==0){
			//email address
			if  (((EditText)findViewById(R.id.editemailaddress)).getText().toString().equals("")){
				MsgBuilder += getResources().getString(R.string.emailrequired) + "\n";
			}
			//password
			if (((EditText)findViewById(R.id.editpassword)).getText().toString().equals("")){
				MsgBuilder += getResources().getString(R.string.passwordrequired) + "\n";
			}
			//check message 
			if (!"".equals(MsgBuilder)){
				if (!hideErrorMessage)
					errormessage.setText(MsgBuilder);
				return false;
			}else
			{
				// In default mode only the three account strings are taken, and the server fields
				// keep their earlier values.
				username = edituserrname.getText().toString();
				email = editemailaddress.getText().toString();
				password = editpassword.getText().toString();
				
				return true;
			}
		}else{
			//email address
			if  (((EditText)findViewById(R.id.editemailaddress)).getText().toString().equals("")){
				MsgBuilder += getResources().getString(R.string.emailrequired) + "\n";
			}
			//password
			if (((EditText)findViewById(R.id.editpassword)).getText().toString().equals("")){
				MsgBuilder += getResources().getString(R.string.passwordrequired) + "\n";
			}
			//username
			if (((EditText)findViewById(R.id.edituserrname)).getText().toString().equals("")){
				MsgBuilder += getResources().getString(R.string.usernamerequired) + "\n";
			}
			//outgoingserver
			if (((EditText)findViewById(R.id.outgoingserveraddress)).getText().toString().equals("")){
				MsgBuilder += getResources().getString(R.string.outgoingserverrequired) + "\n";
			}
			//outgoingportnumber
			if  (((EditText)findViewById(R.id.outgoingportnumber)).getText().toString().equals("")){
				MsgBuilder += getResources().getString(R.string.outgoingserverportrequired) + "\n";
			}
			//incomingseraddress

			if  (((EditText)findViewById(R.id.incomingseraddress)).getText().toString().equals("")){
				MsgBuilder += getResources().getString(R.string.incomingserveraddressrequired) + "\n";
			}
			//incomingportnumber
			if (((EditText)findViewById(R.id.incomingportnumber)).getText().toString().equals("")){
				MsgBuilder += getResources().getString(R.string.incomingserverportrequired) + "\n";
			}



			//check message 
			if (!"".equals(MsgBuilder)){
				if (!hideErrorMessage)
					errormessage.setText(MsgBuilder);
				return false;
			}else

			{
				email = editemailaddress.getText().toString();
				password = editpassword.getText().toString();
				username = edituserrname.getText().toString();
				in_serveraddress= incomingseraddress.getText().toString();
				in_port= incomingportnumber.getText().toString() ;
				// The spinner item text is stored as it is, so the selected entry's text is what
				// gets sent.
				in_securitytype = spincomingsecurity.getSelectedItem().toString();
				in_protocol = spincomingservertype.getSelectedItem().toString();

				out_serveraddress= outgoingserveraddress.getText().toString();
				out_port= outgoingportnumber.getText().toString();
				out_securitytype = spoutgoingsecurity.getSelectedItem().toString();
				return true;
			}
			
			
		}




	}

	
	/**
	 * For a new account it opens CommunicationActivity with authenticate_success instead of
	 * returning a result; otherwise it returns the id and address to the caller under EMAIL_ADDED.
	 * Both paths finish this activity, and it is called from the worker thread in btnNextClick.
	 */
	protected void sendBackResult() {
		if(isNewAccount){
			Intent openMainActivity= new Intent(getApplicationContext(), CommunicationActivity.class);
			openMainActivity.putExtra("authenticate_success",true);
			startActivity(openMainActivity);
			finish();
		}else{
			Intent intent = new Intent();
			intent.putExtra(EMAILID, emailid);
			intent.putExtra(EMAILADDRESS, email);
			super.setResult(EMAIL_ADDED,  intent); 
			finish();
		}
	}
	/**
	 * For a new account, pressing Back also opens CommunicationActivity before the normal back
	 * handling finishes this screen.
	 */
	@Override
	public void onBackPressed() {
        
		if(isNewAccount){
			Intent openMainActivity= new Intent(getApplicationContext(), CommunicationActivity.class);
			openMainActivity.putExtra("authenticate_success",true);
			startActivity(openMainActivity);
		}
		super.onBackPressed();
	}
	/**
	 * Runs getInformation and, if the form passes, calls the server on a new thread with the
	 * values it copied. Page 0 sends only the address and password, and page 1 sends every server
	 * setting. Return code "0" means the account was accepted and sendBackResult runs; any other
	 * code shows returnmessage in the form.
	 */
	public void btnNextClick(View v){
		//check inforamation and call webservice
		if (getInformation(false))
		{
			showProgressDialog(getResources().getString(R.string.synchronizing));
			new Thread(new Runnable() {
				public void run() {
					if (page==0){
						String responseText = Request.validateExternalEmailAccountSettingsUseDefaults(sessionid , email , password , emailid);
						HideProgressDialog();
						// A non-zero errorcode shows the server's errormessage node; returncode is
						// checked only when errorcode is "0".
						String errorcode  = nonNull(Request.GetXMLNodeValue(responseText, "errorcode"));
						String returncode  = nonNull(Request.GetXMLNodeValue(responseText, "returncode"));
						String returnmessage  = nonNull(Request.GetXMLNodeValue(responseText, "returnmessage"));
						// The id from the response replaces emailid, which is sent again on the
						// next attempt.
						emailid = nonNull(Request.GetXMLNodeValue(responseText, "emailid"));
						if (responseText==null){
							ShowToastMessage(R.string.systemunavailable);
						}else if (!"0".equals(errorcode)){
							ShowOkMesage(Request.GetXMLNodeValue(responseText, "errormessage"));
						}else{
							if (returncode.equals("0"))
							{
								ShowToastMessage(R.string.email_account_setup_success);
								sendBackResult();
							}else
							{
								// When the default settings fail, the settings the server reports
								// are copied into the fields and shown by displayInfo. Page stays
								// 0 here, so the manual section is not opened for the user.
								ShowOkMesage(returnmessage );
								//store the server settings from the response
								in_protocol  = nonNull(Request.GetXMLNodeValue(responseText, "inprotocol"));
								in_port  = nonNull(Request.GetXMLNodeValue(responseText, "inport"));
								in_securitytype  = nonNull(Request.GetXMLNodeValue(responseText, "insecurity"));
								in_serveraddress  = nonNull(Request.GetXMLNodeValue(responseText, "inserver"));

								out_port  = nonNull(Request.GetXMLNodeValue(responseText, "outport"));
								out_securitytype  = nonNull(Request.GetXMLNodeValue(responseText, "outsecurity"));
								out_serveraddress  = nonNull(Request.GetXMLNodeValue(responseText, "outserver"));
								displayInfo();
							}

						}


					}else{
						String responseText = Request.validateExternalEmailAccountSettings(sessionid,  email, 
								password, 
								username, 
								in_port, 
								in_securitytype, 
								in_serveraddress, 
								in_protocol, 
								out_port , 
								out_securitytype, 
								out_serveraddress , 
								emailid);

						String returncode  = nonNull(Request.GetXMLNodeValue(responseText, "returncode"));
						String returnmessage  = nonNull(Request.GetXMLNodeValue(responseText, "returnmessage"));
						emailid = nonNull(Request.GetXMLNodeValue(responseText, "emailid"));
						// On this path the dialog is hidden only after the response has been read.
						HideProgressDialog();
						if (returncode.equals("0"))
						{
							ShowToastMessage(R.string.email_account_setup_success);
							sendBackResult();
						}else
							ShowOkMesage(returnmessage );



					}


				}
			}).start();
		}
	}

	/**
	 * Clears the inline error message after any edit to a watched field; the other two callbacks
	 * do nothing.
	 */
	public class addListenerOnTextChange implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			errormessage.setText("");

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}
}
