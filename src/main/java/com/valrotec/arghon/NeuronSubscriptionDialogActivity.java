/*
 * Dialog that asks for a name, tidies spaces around semicolons, checks non-empty text with the
 * server's "validate" command, and returns it in the TEXT extra. The result code is the ACTION
 * value the caller passed in.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import utility.Request;

public class NeuronSubscriptionDialogActivity extends ArghonBaseActivity {

	
	public static String TEXT = "text";
	public static String ACTION = "action";	
	public static String MESSAGE ="msg";
	public static int NEURON_TB_REMOVED = 4;
	public static int NEURON_TB_ADDED = 5;	
	public static int NEURON_TB_RENAME = 6;
	Button btOkay;
	TextView txtMessage;
	TextView txtErrorMessage;
	EditText txtText;
	int m_action; 
	String realid;		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_neuron_subscribe_dialog);	
		txtErrorMessage = (TextView)findViewById(R.id.txtErrorMessage);
		txtMessage = (TextView)findViewById(R.id.txtMessage);
		txtText = (EditText)findViewById(R.id.txtText);
		btOkay = (Button)findViewById(R.id.btOkay);
		
		// Becomes the result code; 0 when the extra is absent, which the caller treats as
		// cancelled.
		m_action = getIntent().getIntExtra(ACTION, 0);
		txtMessage.setText(getIntent().getStringExtra(MESSAGE));
		realid =  getIntent().getStringExtra("realid");		
	}
	
	public void btnCancel_Click(View v) {
		finish();
	}	
	
	
	public void btnOkay_Click(View v) {
		final NeuronSubscriptionDialogActivity activity=this;	
		// Example: "a ; b " becomes "a; b ", then "a;b ", then "a;b" after trim.
		final String text = txtText.getText().toString().replaceAll(" ;",";").replaceAll("; ",";").trim();
		if("".equals(text)){ // Empty text is returned without server validation
			Intent intent = new Intent();
			intent.putExtra(TEXT, text);
			setResult(m_action, intent);
			finish();
		}else{
			new Thread(new Runnable(){
				public void run(){
					// Sends the text with realid; an "accuracy" of "1" accepts the name, and any
					// other value keeps the dialog open.
					String xml = Request.runNeuronSubscriptionCommand(sessionid, "validate", text, realid);					
					String strAccuracy = Request.GetXMLNodeValue(xml,"accuracy");
					final String strMessage = Request.GetXMLNodeValue(xml,"message");
					if ("1".equals(strAccuracy)){
						Intent intent = new Intent();
						intent.putExtra(TEXT, text);
						activity.setResult(m_action, intent);					
						finish();
					}else{
						runOnUiThread(new Runnable(){
							public void run(){
								// The server's "message" is shown on the main thread, so the user
								// can edit and try again.
								txtErrorMessage.setText(strMessage);
							}
						});						
					}
				}
			}).start();
		}
	}	

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop closes the dialog whenever it leaves the screen; with no result set,
		// the caller gets 0.
		finish();
	}
	

}
