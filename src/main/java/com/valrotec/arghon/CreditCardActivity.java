/*
 * Fetches the stored card once per fresh creation on a background thread and fills the form on the
 * UI thread, but only when the server answers with errorcode "0". saveCard checks every field and
 * gathers all failures into one message. Only when no failure remains does it build a <creditcard>
 * XML body, upload it on another thread and close the screen on success. The view fields are
 * looked up in onCreate, so showCard and saveCard depend on it having run first.
 */
package com.valrotec.arghon;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import utility.Request;

/**
 * The card PaymentActivity charges is kept on the server: this screen loads it with get_cc_data
 * and saves it with update_cc_data. The PIN entered here is the one PaymentActivity asks for.
 */
public class CreditCardActivity extends ArghonBaseActivity {

	/**
	 * Form widgets, bound once in onCreate; showCard writes them and saveCard reads them, so
	 * neither may run before those lookups.
	 */
	EditText etCardPassword, etCardnumber, etCardexpire, etCard3digit, etCardnameoncard;
	EditText etCardstreet, etCardcity, etCardstate, etCardzip;
	RadioButton rbVisaCard, rbMasterCard, rbAmexCard, rbDiscoverCard;
	CheckBox cbAgreement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView and its layout set
		// after it; the framework rejects the other order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_creditcard);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.contacts_edit_window_title);
		((TextView) findViewById(R.id.textWindowCaption)).setText(R.string.creditcard);
		findViewById(R.id.txtcancelEdit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.txtsaveContact).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveCard();
			}
		});

		etCardPassword = (EditText) findViewById(R.id.etCardPassword);
		etCardnumber = (EditText) findViewById(R.id.etCardnumber);
		etCardexpire = (EditText) findViewById(R.id.etCardexpire);
		etCard3digit = (EditText) findViewById(R.id.etCard3digit);
		etCardnameoncard = (EditText) findViewById(R.id.etCardnameoncard);
		etCardstreet = (EditText) findViewById(R.id.etCardstreet);
		etCardcity = (EditText) findViewById(R.id.etCardcity);
		etCardstate = (EditText) findViewById(R.id.etCardstate);
		etCardzip = (EditText) findViewById(R.id.etCardzip);
		rbVisaCard = (RadioButton) findViewById(R.id.rbVisaCard);
		rbMasterCard = (RadioButton) findViewById(R.id.rbMasterCard);
		rbAmexCard = (RadioButton) findViewById(R.id.rbAmexCard);
		rbDiscoverCard = (RadioButton) findViewById(R.id.rbDiscoverCard);
		cbAgreement = (CheckBox) findViewById(R.id.cbAgreement);

		// After a rotation the fields keep what was typed; the stored card is loaded only once.
		if (savedInstanceState == null) {
			// The request runs off the UI thread, and the reply is handed back through
			// runOnUiThread because only that thread may change the views.
			new Thread(new Runnable() {
				public void run() {
					final String responseText = Request.getCreditCardInfo(sessionid);
					// Any other code, including a missing one, leaves the form empty and shows no
					// message.
					if ("0".equals(Request.GetXMLNodeValue(responseText, "errorcode"))) {
						runOnUiThread(new Runnable() {
							public void run() {
								showCard(responseText);
							}
						});
					}
				}
			}).start();
		}
	}

	// The server never sends the PIN or the security code back, and the number only masked.
	void showCard(String card) {
		// Each radio button is set from its own comparison, so an unknown or missing type leaves
		// all four unchecked and getCardType then returns "".
		String type = nonNull(Request.GetXMLNodeValue(card, "cardtype"));
		rbVisaCard.setChecked("visa".equals(type));
		rbMasterCard.setChecked("mastercard".equals(type));
		rbAmexCard.setChecked("amex".equals(type));
		rbDiscoverCard.setChecked("discover".equals(type));
		etCardnumber.setText(Request.GetXMLNodeValue(card, "cardnumber"));
		etCardexpire.setText(Request.GetXMLNodeValue(card, "expiration"));
		etCardnameoncard.setText(Request.GetXMLNodeValue(card, "nameoncard"));
		etCardstreet.setText(Request.GetXMLNodeValue(card, "street"));
		etCardcity.setText(Request.GetXMLNodeValue(card, "city"));
		etCardstate.setText(Request.GetXMLNodeValue(card, "state"));
		etCardzip.setText(Request.GetXMLNodeValue(card, "zip"));
	}

	/**
	 * Checks in the fixed order visa, mastercard, amex, discover and returns the first checked
	 * one, or "" when none is; saveCard treats "" as no selection.
	 */
	String getCardType() {
		return rbVisaCard.isChecked() ? "visa" : (rbMasterCard.isChecked() ? "mastercard"
				: (rbAmexCard.isChecked() ? "amex" : (rbDiscoverCard.isChecked() ? "discover" : "")));
	}

	public void saveCard() {
		// Every failed check appends its message instead of returning, so the user sees all
		// problems at once; a non-empty result stops the save.
		String MsgBuilder = "";
		if ("".equals(getCardType()))
			MsgBuilder += getResources().getString(R.string.nocardtypeselected) + "\n";
		// Spaces and dashes are removed first, so "1234 5678-9012 3456" becomes 16 digits and
		// passes, while 12 or 20 digits, or any letter, fail.
		if (!etCardnumber.getText().toString().replaceAll("[ -]", "").matches("[0-9]{13,19}"))
			MsgBuilder += getResources().getString(R.string.invalidcardnumber) + "\n";
		// Accepts only MM/YY: a month from 01 to 12 with its leading zero, a slash and two digits,
		// so "1/30" and "13/30" both fail.
		if (!etCardexpire.getText().toString().trim().matches("(0[1-9]|1[0-2])/[0-9]{2}"))
			MsgBuilder += getResources().getString(R.string.invalidcardexpiredate) + "\n";
		if (!etCard3digit.getText().toString().trim().matches("[0-9]{3,4}"))
			MsgBuilder += getResources().getString(R.string.invalidccv) + "\n";
		if ("".equals(etCardnameoncard.getText().toString().trim()))
			MsgBuilder += getResources().getString(R.string.invalidnameoncard) + "\n";
		if ("".equals(etCardstreet.getText().toString().trim()) || "".equals(etCardzip.getText().toString().trim()))
			MsgBuilder += getResources().getString(R.string.invalidcc_address) + "\n";
		// The PIN is checked and later sent untrimmed, unlike the other fields, so spaces count as
		// part of it.
		if ("".equals(etCardPassword.getText().toString()))
			MsgBuilder += getResources().getString(R.string.arghonpaymentPinRequired) + "\n";
		if (!cbAgreement.isChecked())
			MsgBuilder += getResources().getString(R.string.card_warn);

		if (!"".equals(MsgBuilder)) {
			// Most messages end in "\n"; trim drops the trailing one before the text is shown.
			ShowOkMesage(MsgBuilder.trim());
			return;
		}

		// The number is sent without separators, in the same form that was validated above.
		final String cardxml = "<creditcard>\r\n"
				+ Request.createXmlNodeMini("cardtype", getCardType())
				+ Request.createXmlNodeMini("cardnumber", etCardnumber.getText().toString().replaceAll("[ -]", ""))
				+ Request.createXmlNodeMini("expiration", etCardexpire.getText().toString().trim())
				+ Request.createXmlNodeMini("ccv", etCard3digit.getText().toString().trim())
				+ Request.createXmlNodeMini("nameoncard", etCardnameoncard.getText().toString().trim())
				+ Request.createXmlNodeMini("street", etCardstreet.getText().toString().trim())
				+ Request.createXmlNodeMini("city", etCardcity.getText().toString().trim())
				+ Request.createXmlNodeMini("state", etCardstate.getText().toString().trim())
				+ Request.createXmlNodeMini("zip", etCardzip.getText().toString().trim())
				+ Request.createXmlNodeMini("pin", etCardPassword.getText().toString())
				+ "</creditcard>";
		showProgressDialog("");
		new Thread(new Runnable() {
			public void run() {
				String responseText = Request.uploadCreditCardInfo(sessionid, cardxml);
				String errorcode = Request.GetXMLNodeValue(responseText, "errorcode");
				// The dialog is hidden before the branch so that it closes in all three outcomes.
				HideProgressDialog();
				// A reply without a readable errorcode is reported as a server communication
				// error; any other non-zero code shows the server's errormessage instead.
				if (errorcode == null) {
					ShowToastMessage(R.string.servercomerror);
				} else if ("0".equals(errorcode)) {
					ShowToastMessage(R.string.creditcardsaved);
					// Only success closes the screen; a failure keeps it open so the entries can
					// be corrected.
					finish();
				} else {
					ShowOkMesage(nonNull(Request.GetXMLNodeValue(responseText, "errormessage")));
				}
			}
		}).start();
	}
}
