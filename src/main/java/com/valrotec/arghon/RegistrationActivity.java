/*
 * Collects sign-up details, checks them locally, and registers the account with the server on a
 * worker thread. onCreate binds the text boxes and restores them from the saved bundle, and
 * onSaveInstanceState writes the same keys back. btnAccountRegister_Click runs the field checks
 * and, when every check passes, calls registerUser with the form values plus location and network
 * details. registerUser first obtains a session id, then sends the registration. On success it
 * opens LoginActivity; otherwise it reports the server's message.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

import utility.GPSTracker;
import utility.General;
import utility.Request;

public class RegistrationActivity extends ArghonBaseActivity {
    EditText txtFirstName;
    EditText txtLastName;
    EditText txtEmailAddress;
    EditText txtEmailAddress2;
    EditText txtPassword;
    EditText txtPassword2;
    EditText txtBirthdate;
    EditText txtSex;
    EditText txtPostalcode;
    EditText txtreferalcode;
    /**
     * Created at the end of onCreate; its latitude and longitude strings are read only when the
     * user submits.
     */
    GPSTracker gps;

    @Override
    public void onBackPressed() {
        // Leaving registration also finishes CommunicationActivity.mca when it exists, so backing
        // out here closes that screen too.
        super.onBackPressed();
        if (CommunicationActivity.mca != null) {
            CommunicationActivity.mca.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // Asks for the location and phone permissions up front; the register button checks the
        // phone permission again before doing anything.
        checkPermission(permission.ACCESS_LOCATION);
        checkPermission(permission.ACCESS_PHONE);

        //create editText object....and attach
        txtFirstName=(EditText)findViewById(R.id.txtFirstName);
        txtLastName=(EditText)findViewById(R.id.txtLastName);
        txtEmailAddress=(EditText)findViewById(R.id.txtEmailAddress);
        txtEmailAddress2=(EditText)findViewById(R.id.txtEmailAddress2);
        txtPassword=(EditText)findViewById(R.id.txtPassword);
        txtPassword2=(EditText)findViewById(R.id.txtPassword2);
        txtBirthdate=(EditText)findViewById(R.id.txtBirthdate);
        txtSex=(EditText)findViewById(R.id.txtSex);
        txtPostalcode=(EditText)findViewById(R.id.txtPostalcode);
        txtreferalcode=(EditText)findViewById(R.id.txtreferalcode);

        // After a restart the boxes are refilled from the bundle, under the same keys that
        // onSaveInstanceState writes.
        if(savedInstanceState!=null){
            txtFirstName.setText(savedInstanceState.getString("txtFirstName"));
            txtLastName.setText(savedInstanceState.getString("txtLastName"));
            txtEmailAddress.setText(savedInstanceState.getString("txtEmailAddress"));
            txtEmailAddress2.setText(savedInstanceState.getString("txtEmailAddress2"));
            txtPassword.setText(savedInstanceState.getString("txtPassword"));
            txtPassword2.setText(savedInstanceState.getString("txtPassword2"));
            txtBirthdate.setText(savedInstanceState.getString("txtBirthdate"));
            txtSex.setText(savedInstanceState.getString("txtSex"));
            txtPostalcode.setText(savedInstanceState.getString("txtPostalcode"));
            txtreferalcode.setText(savedInstanceState.getString("txtreferalcode"));
        }
        gps=GPSTracker.createGPS(this);
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Each text box is stored under its field name, matching the keys onCreate reads, so both
        // lists must change together.
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putString("txtFirstName",txtFirstName.getText().toString());//first name
        savedInstanceState.putString("txtLastName",txtLastName.getText().toString());//last name
        savedInstanceState.putString("txtEmailAddress",txtEmailAddress.getText().toString());//email address
        savedInstanceState.putString("txtEmailAddress2",txtEmailAddress2.getText().toString());//secondary email address
        savedInstanceState.putString("txtPassword",txtPassword.getText().toString());//password
        savedInstanceState.putString("txtPassword2",txtPassword2.getText().toString());//secondary password
        savedInstanceState.putString("txtBirthdate",txtBirthdate.getText().toString());//Birthdate
        savedInstanceState.putString("txtSex",txtSex.getText().toString());//sex
        savedInstanceState.putString("txtPostalcode",txtPostalcode.getText().toString());//postal code
        savedInstanceState.putString("txtreferalcode",txtreferalcode.getText().toString());//referral code

    }

    public void btnSelectDate_Click(View v) {
        // Presets the picker from the current birthdate text through cleanupDate and pareseDate;
        // the chosen date is written back as year/month/day through cleanupDate.
        Calendar c=General.pareseDate(General.cleanupDate(txtBirthdate.getText().toString()));
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener dpd=new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // the picker's month is zero-based
                Integer i1 = year;
                // For example, a picked month index of 0 is written as "1".
                Integer i2 = monthOfYear+1;
                Integer i3 = dayOfMonth;

                txtBirthdate.setText(General.cleanupDate(i1.toString()+"/"+
                        i2.toString()+"/"+i3.toString()));
            }
        };
        DatePickerDialog mDatePicker=new DatePickerDialog(this,dpd,mYear, mMonth, mDay);
        mDatePicker.setCancelable(true);
        mDatePicker.setCanceledOnTouchOutside(true);
        mDatePicker.setTitle("Birth Date");
        mDatePicker.show();
    }

    /**
     * Collects every problem found, one per line, and shows them in a single dialog. Registration
     * starts only when none were found. If the phone permission check fails, the button does nothing.
     */
    public void btnAccountRegister_Click(View v){
        //validation
        String MsgBuilder="";
        if(checkPermission(permission.ACCESS_PHONE)){
            // Each failing check appends one resource message plus a newline to MsgBuilder.
            if (txtFirstName.getText().toString().equals("")){
                MsgBuilder = MsgBuilder + getResources().getString(R.string.firstnamerequired) + "\n"; //first name
            }
            if (txtLastName.getText().toString().equals("")){
                MsgBuilder = MsgBuilder + getResources().getString(R.string.lastnamerequired) + "\n";   //last name
            }
            // The three email checks form one chain, so at most one email message is added: empty
            // takes precedence over invalid, and invalid over a mismatched confirmation.
            if (txtEmailAddress.getText().toString().equals("")){
                MsgBuilder = MsgBuilder + getResources().getString(R.string.emailrequired) + "\n"; //email
            }
            else if (!General.isValidEmail(txtEmailAddress.getText().toString())){
                MsgBuilder = MsgBuilder + getResources().getString(R.string.emailinvalid) + "\n"; //Invalid email
            }
            else if (!(txtEmailAddress2.getText().toString().equals(txtEmailAddress.getText().toString()))){
                MsgBuilder = MsgBuilder + this.getResources().getString(R.string.confirmemail_title_notmatch) + "\n";  //same email again
            }
            // Works the same way: an empty password reports only "required", and only a non-empty
            // one is compared with its confirmation.
            if (txtPassword.getText().toString().equals("")){
                MsgBuilder = MsgBuilder + this.getResources().getString(R.string.passwordrequired) + "\n";
            }
            else if (!(txtPassword.getText().toString().equals(txtPassword2.getText().toString()))){
                MsgBuilder = MsgBuilder + this.getResources().getString(R.string.passwordsnotidentical) + "\n";
            }
            // The birthdate is checked with isValidDate's second argument set to true, on the raw
            // box text.
            if (!General.isValidDate(txtBirthdate.getText().toString(),true)){
                MsgBuilder = MsgBuilder + this.getResources().getString(R.string.invalidbirthdate) + "\n";
            }
            // The sex field must be exactly "M" or "F"; the comparison is case-sensitive, so "m"
            // is rejected.
            if (!((txtSex.getText().toString().equals("M")) || (txtSex.getText().toString().equals("F")))){
                MsgBuilder = MsgBuilder +  this.getResources().getString(R.string.invalidsexfield) + "\n";
            }
            // Any text in MsgBuilder means at least one check failed, and all failures are shown
            // together in one dialog.
            if(!"".equals(MsgBuilder)){
                ShowOkMesage(MsgBuilder);
            }
            else{
                // Location is read at submit time, not when the screen opened.
                String lat = gps.getLatitudeString();
                String lon = gps.getLongitudeString();
                // The birthdate is passed through cleanupDate here, so the request carries that
                // form rather than the raw box text; the other boxes are sent as typed.
                registerUser(txtFirstName.getText().toString(),
                        txtLastName.getText().toString(),
                        txtSex.getText().toString(),
                        General.cleanupDate(txtBirthdate.getText().toString()),
                        txtPostalcode.getText().toString(),
                        lat,
                        lon,
                        General.getLocalIpAddress(this),
                        txtPassword.getText().toString(),
                        txtEmailAddress.getText().toString(),
                        txtreferalcode.getText().toString(),
                        General.getNetworkCountryName(this),
                        General.getNetworkCarrierName(this),
                        General.getNetworkPhoneNumber(this),
                        General.getNetworkCarrierID(this)
                );
            }
        }
    }

    /**
     * Shows a progress dialog and does both server calls on a new thread; every path hides the
     * dialog before reporting anything.
     */
    void registerUser(
            final String firstname
            ,final String lastname
            ,final String sex
            ,final String birthdate
            ,final String postalcode
            ,final String lat
            ,final String lon
            ,final String ipaddress
            ,final String password
            ,final String email
            ,final String referralcode
            ,final String networkCountryISO
            ,final String networkName
            ,final String phoneNumber
            ,final String networkid
    ){
        showProgressDialog("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Empty credentials are used to get a session id for the registration call; a null
                // id stops here with the failure toast.
                String Session_Id = Request.ValidateUser("","");
                if (Session_Id != null) {
                    // The argument order differs from this method's parameters: ipaddress comes
                    // before lat and lon, and two empty strings sit between the referral code and
                    // the network country.
                    String responseText = Request.RegisterUser(Session_Id,
                            firstname,
                            lastname,
                            sex,
                            birthdate,
                            postalcode,
                            ipaddress,
                            lat,
                            lon,
                            password,
                            email,
                            referralcode,
                            "",
                            "",
                            networkCountryISO,
                            networkName,
                            phoneNumber,
                            networkid
                    );
                    // The errorcode decides the branch below, and errormessage becomes the text
                    // shown on the login screen.
                    String errorcode = Request
                            .GetXMLNodeValue(responseText, "errorcode");
                    //"1" means record is successfully added
                    String errormessage=nonNull(Request.GetXMLNodeValue(responseText, "errormessage"));

                    HideProgressDialog();
                    // Whenever both the response and its errorcode exist, the raw response is
                    // saved under key_ResponseText; the failure branch reads its message back from
                    // there.
                    if (responseText != null && !(errorcode == null)) {
                        SharedPreferences.Editor editor = m_pref
                                .edit();
                        editor.putString("key_ResponseText",
                                responseText);
                        editor.commit();
                        // Only "1" counts as success; any other code, including "0", goes to the
                        // error dialog.
                        if ("1".equals(errorcode)) {
                            Intent intent = new Intent(RegistrationActivity.this,
                                    LoginActivity.class);
                            // An empty server message is replaced by the login_screen_msg
                            // resource, so the login screen always gets some text.
                            if("".equals(errormessage)){
                                errormessage=getResources().getString(R.string.login_screen_msg);
                            }
                            intent.putExtra("sMessage", errormessage);
                            intent.putExtra("email", email);
                            // Set before the login screen starts: it reads the flag in onCreate.
                            editor = m_pref.edit();
                            editor.putBoolean("verifying",
                                    true);
                            editor.commit();
                            startActivity(intent);
                            overridePendingTransition(
                                    R.anim.slide_left,
                                    R.anim.slide_right);
                            // finish follows startActivity, so pressing back on the login screen
                            // does not return to this form.
                            finish();
                        } else {
                            //display error message
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog must be built on the UI thread, hence
                                    // runOnUiThread; its message is the unseraccountnotcreated
                                    // text followed by the errormessage from the response just
                                    // saved.
                                    SharedPreferences pref = m_pref;
                                    String ErrorMsg = nonNull(Request
                                            .GetXMLNodeValue(
                                                    pref.getString(
                                                            "key_ResponseText",
                                                            null),
                                                    "errormessage"));
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            RegistrationActivity.this);
                                    builder.setTitle(R.string.arghonmessage);
                                    builder.setMessage(
                                            getResources()
                                                    .getString(
                                                            R.string.unseraccountnotcreated
                                                    )
                                                    + ErrorMsg);
                                    AlertDialog alert = builder
                                            .create();
                                    alert.show();
                                }
                            });
                        }
                    } else {
                        // A missing response or errorcode gives only the generic toast, and
                        // nothing is written to preferences.
                        ShowToastMessage(getResources()
                                .getString(
                                        R.string.unabletocreateaccount));
                    }
                } else {
                    // Without a session id no registration request is sent; the dialog is still
                    // hidden before the toast.
                    HideProgressDialog();
                    ShowToastMessage(getResources()
                            .getString(
                                    R.string.unabletocreateaccount));
                }
            }
        }).start();
    }

}
