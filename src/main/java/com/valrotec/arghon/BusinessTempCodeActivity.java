/*
 * Fetches a temporary business access code for the current session on a background thread, then
 * shows it with its instruction text, or shows an error toast and closes if the response has no
 * code. Saved instance state carries the two displayed texts across recreation so the request is
 * not repeated. The screen also closes itself whenever it stops.
 */
package com.valrotec.arghon;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import utility.Request;

public class BusinessTempCodeActivity extends ArghonBaseActivity {

    /**
     * Turns a missing XML node into an empty string so the emptiness check below can call equals
     * without a separate null test.
     */
    private String notNull(String Value)
    {
        return Value == null ? "" : Value;
    }

    TextView txttempaccesscode;
    TextView txtinstruction;
    /**
     * Written by the background thread before it posts the UI runnable that reads it.
     */
    String responseText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_temp_code);

        txttempaccesscode = (TextView)findViewById(R.id.txttempaccesscode);
        txtinstruction = (TextView)findViewById(R.id.txtinstruction);

        // On recreation the texts stored by onSaveInstanceState are restored and no new request is
        // made.
        if (savedInstanceState != null) {
            txttempaccesscode.setText(savedInstanceState.getString("txttempaccesscode"));
            txtinstruction.setText(savedInstanceState.getString("txtinstruction"));
        }
        else
        {
            Thread t3 = new Thread(new Runnable() {
                public void run() {
                    responseText = Request.getTempBusinessAccessCode(sessionid);

                    // Views may only be changed on the UI thread, so the response is handled in a
                    // runnable posted there.
                    runOnUiThread(new Runnable() {

                        public void run() {

                            // Show the access code, or an error if none was returned.
                            String ValidErrorcode = notNull(Request.GetXMLNodeValue(responseText, "accesscode"));
                            String Instrution  = notNull(Request.GetXMLNodeValue(responseText, "instruction"));

                            // An empty or absent accesscode node is the error case; the
                            // instruction text is shown only together with a code.
                            if(!"".equals(ValidErrorcode))
                            {
                                txttempaccesscode.setText(ValidErrorcode );
                                txtinstruction.setText(Instrution);
                            }
                            else
                            {
                                ShowToastMessage(R.string.businesscode_error);
                                finish();
                            }
                        }
                    });

                }
            });

            t3.start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("txttempaccesscode", txttempaccesscode.getText().toString());
        savedInstanceState.putString("txtinstruction", txtinstruction.getText().toString());
    }

    public void btnClose_Click(View v)
    {
       finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing in onStop means leaving the screen ends it, so a later visit starts with no
        // saved state and fetches a new code.
        finish();

    }


}
