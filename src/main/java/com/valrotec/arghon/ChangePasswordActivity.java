/*
 * Lets the signed-in user change their password. The form starts with the stored password, checks
 * the three fields, then sends the change on a background thread using the stored user id and the
 * session id. If the errorcode is "0", the new password is written back to preferences and the
 * screen closes; otherwise a retry dialog appears. Field contents survive recreation through saved
 * instance state, and the screen closes itself when stopped.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import utility.Request;

public class ChangePasswordActivity extends ArghonBaseActivity {

    EditText txtPassword;
    EditText txtNewPassword;
    EditText txtConfirmPassword;
    /**
     * Read once in onCreate from the "sUserid" preference and may be null; it is sent with the
     * request and stored back on success.
     */
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);

        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtNewPassword = (EditText) findViewById(R.id.txtnewPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);

        String message = getIntent().getStringExtra("sMessage");
        email = m_pref.getString("sUserid", null);


        if (savedInstanceState != null) {
            txtPassword.setText(savedInstanceState.getString("txtPassword"));
            txtNewPassword.setText(savedInstanceState.getString("txtNewPassword"));
            txtConfirmPassword.setText(savedInstanceState.getString("txtConfirmPassword"));
        }
        else
        {
            // Only a fresh start fills in the stored password; a recreated screen keeps whatever
            // the user had typed, even a cleared field.
            txtPassword.setText(m_pref.getString("sPassword", null));
        }

        // Only a message longer than 20 characters is shown.
        if (message != null) {
            if (message.length() > 20) {
                TextView txtText = (TextView) findViewById(R.id.txtMessage);
                // The caller's message is parsed as HTML, so tags in it format the text instead of
                // showing literally.
                txtText.setText(Html.fromHtml(message));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("txtPassword", txtPassword.getText().toString());
        savedInstanceState.putString("txtNewPassword", txtNewPassword.getText().toString());
        savedInstanceState.putString("txtConfirmPassword", txtConfirmPassword.getText().toString());
    }

    /**
     * All three checks run before anything is reported, so the toast lists every failed rule on
     * its own line; for example, an empty current password plus a mismatched confirmation gives
     * two lines. Empty new and confirm fields still match, so only the new-password-required line
     * appears for them.
     */
    public void btnLogin_Click(View v) {
        // Validate new entries
        int ShowMsg = 0;
        String MsgBuilder = "";

        if (txtPassword.getText().toString().equals("")) {
            MsgBuilder = MsgBuilder + getResources().getString(R.string.passwordrequired) + "\n";
            ShowMsg = 1;
        }
        if (txtNewPassword.getText().toString().equals("")) {
            MsgBuilder =  MsgBuilder + getResources().getString(R.string.newpasswordrequired)+ "\n";
            ShowMsg = 1;
        }
        if (!txtConfirmPassword.getText().toString().equals(txtNewPassword.getText().toString())) {
            MsgBuilder =  MsgBuilder + getResources().getString(R.string.confirmpasswordnotidentical)+ "\n";
            ShowMsg = 1;
        }
        if (ShowMsg == 1) {
            ShowToastMessage(MsgBuilder);
        }
        else {
            // No validation errors so go ahead.
            Login();
        }
    }

    public void Login() {
        // The progress dialog is shown before the thread starts and is hidden on both the success
        // and the error path.
        showProgressDialog(getResources().getString(R.string.pleasewait));
        Thread t3 = new Thread(new Runnable() {
            public void run() {
                EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
                EditText txtNewPassword = (EditText) findViewById(R.id.txtnewPassword);

                String responseText = Request.ChangePassword(sessionid, email, txtPassword.getText().toString(), txtNewPassword.getText().toString());
                String errorcode = Request.GetXMLNodeValue(responseText, "errorcode");
                // Only an errorcode of exactly "0" counts as success; a missing node or any other
                // value leads to the error dialog.
                if (errorcode != null && errorcode.equals("0")) {
                    // Store password
                    SharedPreferences.Editor editor = m_pref.edit();
                    // The user id is saved with the new password so the stored pair stays
                    // consistent for later reads such as the prefill in onCreate.
                    editor.putString("sUserid", email);
                    editor.putString("sPassword", txtNewPassword.getText().toString());
                    editor.commit();

                    HideProgressDialog();
                    ShowToastMessage(R.string.passwordchanged);
                    finish();
                }
                else// if ERROR
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);

                            builder.setTitle("Arghon");
                            builder.setMessage(getResources().getString(R.string.incorrectemailoryear));
                            // Retry only closes the dialog; nothing is resent until the user
                            // submits the form again.
                            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            HideProgressDialog();
                        }
                    });
                }
            }
        });

        t3.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing on stop means a later visit starts fresh, with the field prefilled from the
        // password saved on success.
        finish();
    }
}
