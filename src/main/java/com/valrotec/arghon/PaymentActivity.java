/*
 * Shows a payment form built from an XML invoice passed in the launching intent, lets the user
 * adjust the amount, tip and ratings as far as the invoice allows, and submits a payment document
 * to the server. onCreate parses the "formattedAnswer" extra into string fields and flags, fills
 * or restores the widgets, and hides the sections the invoice does not enable. calculateTotal
 * recomputes the displayed total from the field texts when the amount or tip changes. makePayment
 * validates the input, builds the payment XML on a background thread, sends it, and then either
 * returns the callback text to the caller or reports the error. After repeated card failures, when
 * cash is enabled, it offers to switch to cash mode. The cash-mode flag and the failed-try counter
 * are shared by the dialogs, the card-update link and makePayment.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

import utility.General;
import utility.Request;

public class PaymentActivity extends ArghonBaseActivity {

	/**
	 * Result code passed to setResult when the server answers with error code 0; the result intent
	 * carries the callback text under "callback".
	 */
	public static final int PAYMENT_RESPONSE = 1928;
	
	/**
	 * Raw XML from the "formattedAnswer" intent extra; parsed in onCreate for display and parsed
	 * again in makePayment to copy the invoice identifiers into the payment.
	 */
	String formattedAnswer = "";
	/**
	 * Values read from the invoice XML as text; empty tip, tax, toll and amount become "0.00" in
	 * onCreate. tip holds a percentage, not an amount.
	 */
	String tax = "0.0";
	String tip = "0.0";
	String amount = "0.0";
	String total = "0.0";
	String toll="0.0";
	/**
	 * Multiplier from the transaction currency to the device currency; the value 1 means no
	 * conversion is shown and the exchange row is hidden.
	 */
	double exchangerate = 1;
	int rating = -1;
	
	Boolean edit_amount = false;
	Boolean edit_tip = false;
	Boolean edit_rating = false;
	/**
	 * When true, makePayment skips the PIN check and sends payment_method "cash". It is set by the
	 * cancel confirmation and by the cash prompt, and cleared by the card-update link and by
	 * declining the cash prompt.
	 */
	Boolean using_cashpayment = false;
	/**
	 * An invoice value of "1" or "2" lets repeated card failures offer cash payment.
	 */
	String enable_cash_payment = "";
	String localCurrencyCode = "USD";
	String transactionCurrencyCode = "USD";
	Boolean using_cash_payment =false;
	/**
	 * Counts card-error replies in the -168..-158 range while cash is enabled; from the third one
	 * on, the cash prompt is shown.
	 */
	int creditPaymentTries = 0;
	
	
	Button btnCancel;
	Button btnPay;
	EditText txtAmount;
	RadioGroup radio_tips;
	EditText txtTaxes;
	EditText txtCardPin;
	EditText txtToll;
	
	TextView txtTotal;
	
	EditText txtcomment;
	
	RadioButton radio_tipnone;
	RadioButton radio_tip10pct;
	RadioButton radio_tip15pct;
	RadioButton radio_tip20pct;
	RadioButton radio_drating1star;
	RadioButton radio_drating2star;
	RadioButton radio_drating3star;
	RadioButton radio_drating4star;
	RadioButton radio_drating5star;
	
	RadioButton radio_vrating1star;
	RadioButton radio_vrating2star;
	RadioButton radio_vrating3star;
	RadioButton radio_vrating4star;
	RadioButton radio_vrating5star;
	
	TextView exchangedisplay;
	
	
	//*********************************************************************
	void setDriverRating(int rating)
	{
		// Values outside 1..5, such as the 0 saved when nothing was checked, leave the group as it
		// is.
		switch(rating)
		{
			case 1:
				radio_drating1star.setChecked(true);
				break;
			case 2:
				radio_drating2star.setChecked(true);
				break;
			case 3:
				radio_drating3star.setChecked(true);
				break;
			case 4:
				radio_drating4star.setChecked(true);
				break;
			case 5:
				radio_drating5star.setChecked(true);
				break;
		}
	}//setDriverRating
	
	//*********************************************************************
	void setVehicleRating(int rating)
	{
		switch(rating)
		{
			case 1:
				radio_vrating1star.setChecked(true);
				break;
			case 2:
				radio_vrating2star.setChecked(true);
				break;
			case 3:
				radio_vrating3star.setChecked(true);
				break;
			case 4:
				radio_vrating4star.setChecked(true);
				break;
			case 5:
				radio_vrating5star.setChecked(true);
				break;
		}
	}//setVehicleRating
	
	//*********************************************************************
	int getDriverRating()
	{
		// The first checked button wins; 0 means no star is selected, which makePayment treats as
		// "not rated".
		int rating = 
		radio_drating1star.isChecked() ? 1 :
		(radio_drating2star.isChecked() ? 2 :
		 (radio_drating3star.isChecked() ? 3 :
		 (radio_drating4star.isChecked() ? 4 :
		 (radio_drating5star.isChecked() ? 5 : 0))));
		
		
		return rating;
	}//getDriverRating
	
	//*********************************************************************
	int getVehicleRating()
	{
		int rating = 
		radio_vrating1star.isChecked() ? 1 :
		(radio_vrating2star.isChecked() ? 2 :
		 (radio_vrating3star.isChecked() ? 3 :
		 (radio_vrating4star.isChecked() ? 4 :
		 (radio_vrating5star.isChecked() ? 5 : 0))));
		
		
		return rating;
	}//getVehicleRating
	
	//*********************************************************************
	double getTipPercent()
	{
		// The "none" button and an empty selection both yield 0.
		double tip = 
		radio_tip10pct.isChecked() ? 10 :
		(radio_tip15pct.isChecked() ? 15 :
		 (radio_tip20pct.isChecked() ? 20 : 0.0));
		
		return tip;
	}//getTipPercent
	
	//*********************************************************************
	Double validateDoubleValue(String value)
	{
		// Empty, null or unparsable input all give 0.0 instead of throwing.
		Double x=0.0;
		
		if(!("".equals(value)) && value!= null)
		{
			try
			{
				x = Double.parseDouble(value);
			}catch(Exception e)
			{
				//by default x=0;
			}
		}
		
		return x;
	}
	
	//*********************************************************************
	double calculateTotal(boolean returnTipOnly)
	{
		String s = "";
		double amount = General.getDouble(txtAmount.getText().toString());
		double tax = General.getDouble(txtTaxes.getText().toString());
		double toll = General.getDouble(txtToll.getText().toString());
		// The tip is a percentage of amount plus tax plus toll: amount 20, tax 2 and toll 3 at 15%
		// gives 25 * 15 / 100 = 3.75, for a total of 28.75.
		double tip = (amount+tax+toll) * getTipPercent()/100;
		
		Double total = amount + tax + toll + tip;
		
		// makePayment passes true to get only the tip amount without any view being updated.
		if (!returnTipOnly) {
			
			try {
				// An unknown code makes getInstance throw; the total is then shown without a
				// symbol.
				Currency c = Currency.getInstance(transactionCurrencyCode);
				s = c.getSymbol();	
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			txtTotal.setText(s + General.formatNativeDouble(total.toString(),true,true) + " " + transactionCurrencyCode);

			// The converted figure is written only when a rate other than 1 is set; with a rate of
			// 0.5, the 28.75 total becomes 14.375 before being formatted and labelled with the
			// device currency.
			if (exchangerate != 1) {
				double ttotal = total.doubleValue() * exchangerate;
				exchangedisplay.setText(General.formatNativeDouble(String.valueOf(ttotal),true,false) + " " +localCurrencyCode);
			}
			
		}
		return tip;
	}//calculateTotal
	
	//*********************************************************************
	void setTipPercent(double tip)
	{
		//select the tip radio button matching the percentage
				
		if(tip==0)
		{
			radio_tipnone.setChecked(true);
		}
		else if(tip==10)
		{
			radio_tip10pct.setChecked(true);
		}
		else if(tip==15)
		{
			radio_tip15pct.setChecked(true);
		}
		else if(tip==20)
		{
			radio_tip20pct.setChecked(true);
		}//else if
	
	}//setTipPercent
	
	
	//*********************************************************************
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_payment);
        
        
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnPay = (Button)findViewById(R.id.btnPay);
        txtAmount = (EditText)findViewById(R.id.txtAmount);
        radio_tips = (RadioGroup)findViewById(R.id.radio_tips);
        txtTaxes = (EditText)findViewById(R.id.txtTaxes);
        txtCardPin = (EditText)findViewById(R.id.txtCardPin);
        txtToll = (EditText)findViewById(R.id.txtToll);
        txtTotal = (TextView)findViewById(R.id.txtTotal);
        txtcomment = (EditText)findViewById(R.id.txtcomment);
        TextView txtMessage = (TextView)findViewById(R.id.txtMessage);
        TextView txtUpdateCreditCard = (TextView)findViewById(R.id.txtUpdateCreditCard);
        exchangedisplay = (TextView)findViewById(R.id.exchangedisplay);
        
        // The filter limits what can be typed or pasted into the amount and tax fields to the
        // pattern in CurrencyFormatInputFilter.
        txtAmount.setFilters(new InputFilter[] { new CurrencyFormatInputFilter() });
        txtTaxes.setFilters(new InputFilter[] { new CurrencyFormatInputFilter() });
        
        radio_tipnone = (RadioButton)findViewById(R.id.radio_tipnone);
        radio_tip10pct = (RadioButton)findViewById(R.id.radio_tip10pct);
        radio_tip15pct = (RadioButton)findViewById(R.id.radio_tip15pct);
        radio_tip20pct = (RadioButton)findViewById(R.id.radio_tip20pct);

        radio_drating1star = (RadioButton)findViewById(R.id.radio_drating1star);
        radio_drating2star = (RadioButton)findViewById(R.id.radio_drating2star);
        radio_drating3star = (RadioButton)findViewById(R.id.radio_drating3star);
        radio_drating4star = (RadioButton)findViewById(R.id.radio_drating4star);
        radio_drating5star = (RadioButton)findViewById(R.id.radio_drating5star);
        
        radio_vrating1star = (RadioButton)findViewById(R.id.radio_vrating1star);
        radio_vrating2star = (RadioButton)findViewById(R.id.radio_vrating2star);
        radio_vrating3star = (RadioButton)findViewById(R.id.radio_vrating3star);
        radio_vrating4star = (RadioButton)findViewById(R.id.radio_vrating4star);
        radio_vrating5star = (RadioButton)findViewById(R.id.radio_vrating5star);
        		
        LinearLayout lay_taxpwrapper = (LinearLayout)findViewById(R.id.lay_taxpwrapper);
        RelativeLayout lay_tipwrapper = (RelativeLayout)findViewById(R.id.lay_tipwrapper);
        LinearLayout lay_ratingwrapper = (LinearLayout)findViewById(R.id.lay_ratingwrapper);
        LinearLayout layexchange = (LinearLayout)findViewById(R.id.layexchange);
        LinearLayout lay_tollwrapper = (LinearLayout)findViewById(R.id.lay_tollwrapper);
        
        //local currency of the device
        Currency currency = Currency.getInstance(Locale.getDefault());
        // The device currency code labels the converted total in the exchange row.
        localCurrencyCode = currency.getCurrencyCode();
        
        //get data passed
    	formattedAnswer = nonNull(getIntent().getStringExtra("formattedAnswer"));
    	
    	// A null document leaves every field at its initial value: zero amounts, rate 1, all edit
    	// flags false and USD.
    	Document answerText = Request.GetXMLDocumentObject(formattedAnswer);
    	if(answerText!=null){
    		amount = nonNull(Request._xmlNodeValue(answerText, "amount"));
    		tax = nonNull(Request._xmlNodeValue(answerText, "tax"));
    		tip = nonNull(Request._xmlNodeValue(answerText, "tip_percent"));
    		toll = nonNull(Request._xmlNodeValue(answerText, "toll"));
    		total = nonNull(Request._xmlNodeValue(answerText, "total"));
    		
			// These defaults give the later Double.parseDouble calls on tip and toll a number when
			// the nodes are empty.
			if("".equals(tip)) tip = "0.00";
			if("".equals(tax)) tax = "0.00";
			if("".equals(toll)) toll = "0.00";
			if("".equals(amount)) amount="0.00";
			
			if (!"".equals(nonNull(Request._xmlNodeValue(answerText, "exchange_rate")))) {
				// The rate is only replaced when the node has text; otherwise it stays 1.
				exchangerate = Double.parseDouble(Request._xmlNodeValue(answerText, "exchange_rate"));
			}
			
    		edit_amount = "1".equals(nonNull(Request._xmlNodeValue(answerText, "edit_amount")));
    		edit_amount = "1".equals(nonNull(Request._xmlNodeValue(answerText, "edit_amount")));
    		edit_tip = "1".equals(nonNull(Request._xmlNodeValue(answerText, "edit_tip")));
    		edit_rating = "1".equals(nonNull(Request._xmlNodeValue(answerText, "edit_rating")));
    		enable_cash_payment = nonNull(Request._xmlNodeValue(answerText, "enable_cash_payment"));
    		// The server-supplied message is rendered as HTML.
    		txtMessage.setText(Html.fromHtml(nonNull(Request._xmlNodeValue(answerText, "answer"))));
    		transactionCurrencyCode = nonNull(Request._xmlNodeValue(answerText, "currency_code"));
    	}
    	
    	
    	// The invoice is parsed above on every creation, so the edit flags, enable_cash_payment
    	// and the toll string come from the intent even on restore. Only the widget contents,
    	// ratings, cash mode, rate and currency come from the bundle.
    	if (savedInstanceState != null) {
            // Restore value of members from saved state
        	txtAmount.setText(savedInstanceState.getString("txtAmount"));
        	txtTaxes.setText(savedInstanceState.getString("txtTaxes"));
        	txtToll.setText(savedInstanceState.getString("txtToll"));
        	setTipPercent(savedInstanceState.getDouble("txtTips"));
        	txtTotal.setText(savedInstanceState.getString("txtTotal"));
        	txtCardPin.setText(savedInstanceState.getString("txtCardPin"));
        	setDriverRating(savedInstanceState.getInt("driverrating"));
        	setVehicleRating(savedInstanceState.getInt("vehiclerating"));
        	txtcomment.setText(savedInstanceState.getString("txtcomment"));
        	using_cashpayment = savedInstanceState.getBoolean("using_cash_payment");
        	// The defaults of 1 and "USD" match the field initializers when the keys are missing.
        	exchangerate = savedInstanceState.getDouble("exchangerate",1);
        	transactionCurrencyCode = savedInstanceState.getString("transactionCurrencyCode", "USD");
    	}else {
    	
    	txtAmount.setText(amount);
		txtTaxes.setText(tax);
		txtToll.setText(toll);
		if (edit_tip) {
			// tip_percent is parsed as a number and mapped to a button; only 0, 10, 15 and 20
			// select one, and other percentages select nothing. When the tip is not editable, the
			// tip is forced to none and the invoice's tip_percent is not used.
			setTipPercent(Double.parseDouble(tip));
		}else
			setTipPercent(0.0d);
		
		// Fills txtTotal and the exchange row from the field texts just set; on restore, the saved
		// total text is used instead.
		calculateTotal(false);
    	
    	}//else
    	
    	if (exchangerate == 1) {
			layexchange.setVisibility(View.GONE);
		}
    	
    	// Totals are recomputed live only when something is editable. The tax and toll fields are
    	// disabled below, so the amount and the tip are the only inputs that can change.
    	if (edit_tip || edit_amount) {
	    	txtAmount.addTextChangedListener(new TextWatcher() {
	    		
	    		public void onTextChanged(CharSequence c, int start, int before, int count) {
				}
	    		
	    		public void beforeTextChanged(CharSequence c, int start, int count, int after) {
				}
	    		
	    		public void afterTextChanged(Editable c) {
					//show total
	    			calculateTotal(false);
				}
			});
	    	
	    	radio_tips.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	    		public void onCheckedChanged(final RadioGroup radioGroup, final int radioButtonID) {
	    			calculateTotal(false);
	    		}
	    	});
    	}//
    	
    	if (!edit_rating) {
    		lay_ratingwrapper.setVisibility(View.GONE);
		}
    	
    	// The taxes row is hidden when the field is empty or zero.
    	if(("".equals(txtTaxes.getText().toString())) || (Double.parseDouble(txtTaxes.getText().toString()) == 0))
    	{
    		lay_taxpwrapper.setVisibility(View.GONE);
    	}//if
    	if (!edit_tip) {
    		lay_tipwrapper.setVisibility(View.GONE);
		}
    	
    	txtToll.setEnabled(false);
    	txtTaxes.setEnabled(false);
    	if (!edit_amount) {
    		txtAmount.setEnabled(false);
		}
    	
    	// Uses the toll string from the invoice, not the field text.
    	if (Double.parseDouble(toll) == 0) {
    		lay_tollwrapper.setVisibility(View.GONE);
		}
    	
    	// Opening the card screen starts over: the failure count goes back to 0, and the button
    	// and mode return to card payment.
    	txtUpdateCreditCard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), CreditCardActivity.class);
        		startActivity(i);
        		creditPaymentTries = 0;
        		using_cashpayment = false;
        		btnPay.setText(R.string.pay);
			}
		});
        
    }//onCreate
    
  //********************************************************************  
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate; the tip is saved as a percentage,
        // and the ratings as 0..5 with 0 for none.
        outState.putString("txtAmount", txtAmount.getText().toString());
        outState.putString("txtTaxes", txtTaxes.getText().toString());
        outState.putString("txtToll", txtToll.getText().toString());
        outState.putDouble("txtTips", getTipPercent());
        outState.putString("txtTotal", txtTotal.getText().toString());
        outState.putString("txtCardPin", txtCardPin.getText().toString());
        outState.putInt("driverrating",getDriverRating());
        outState.putInt("vehiclerating",getVehicleRating());
        outState.putBoolean("using_cash_payment", using_cashpayment);
        outState.putString("txtcomment", txtcomment.getText().toString());
        
        outState.putDouble("exchangerate", exchangerate);
        outState.putString("transactionCurrencyCode", transactionCurrencyCode);
      }//onSaveInstanceState
    
  //********************************************************************  
    public void btnCancel_Click(View v) {
    	
    	// Builds and shows the confirmation dialog on the UI thread.
    	this.runOnUiThread(new Runnable() {
		    public void run() {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
    			builder.setTitle(R.string.app_name);
    			
    			builder.setMessage(getResources().getString(R.string.payment_cancel_prompt));
    			builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
    			    public void onClick(DialogInterface dialog, int id) {
    			    	// Confirming does not close the screen. It switches to cash mode and runs
    			    	// makePayment, so the PIN check is skipped and the payment goes out with
    			    	// payment_method "cash".
    			    	using_cashpayment = true;
    			    	makePayment(v);
    			    	
    			    }
    			 });
    			
    			builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
    			    public void onClick(DialogInterface dialog, int id) {
    			         dialog.cancel();
    			         
    			    }
    			});
    			
    			AlertDialog alert = builder.create();
        		
        		alert.show();
    	    
		    }//run
		});//runOnUiThread
    	
    }//btnCancel_Click
    
    
    
    @Override 
    public void onBackPressed() {
    	
    	// The back key shows the same confirmation as the cancel button instead of closing the
    	// screen.
    	btnCancel_Click(null);
    	
    }
  //********************************************************************   
    public class CurrencyFormatInputFilter implements InputFilter {

        /**
         * Accepts "0" or a number with no leading zero, then optional parts starting with '.', ','
         * or '\'', each followed by up to two digits. Every part is optional, so the empty string
         * also matches and clearing the field is allowed.
         */
        Pattern mPattern = Pattern.compile("(0|[1-9]+[0-9]*)?(\\.[0-9]{0,2})?(\\,[0-9]{0,2})?(\\'[0-9]{0,2})?");
        

        
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        	// Builds the text as it would read after the edit: the kept prefix, the new input and
        	// the kept suffix.
        	CharSequence firstRemovedStuff = dest.subSequence(0, dstart) + source.toString() + dest.subSequence(dend, dest.length());
        	
            Matcher matcher = mPattern.matcher(firstRemovedStuff);


            // Rejecting returns the replaced span of dest, so the old text stays. Typing "3" after
            // "12.57" would give "12.573", which fails, and the empty span returned means nothing
            // is inserted. Accepting returns null, which lets the edit through unchanged.
            if (!matcher.matches())
                //if stuff doesn't match the format our pattern follows
                //don't apply anything
                return dest.subSequence(dstart, dend);
            else
                //if stuff matches our format apply changes
                return null;
        }
    }//CurrencyFormatInputFilter
    
    public void makePayment(View v) {
    			
    	// Every failed check is collected, so one message lists all problems, each on its own
    	// line.
    	int ShowMsg = 0;
    	String MsgBuilder = "";

        if (!using_cashpayment) {
        	// The PIN is required only for card payment.
        	if ((txtCardPin.getText().toString().equals("")))
        	{
        		MsgBuilder = MsgBuilder + getResources().getString(R.string.arghonpaymentPinRequired) + "\n";
        		ShowMsg = 1;
        	}
		}
    	
		if (!General.isValidNumber(txtAmount.getText().toString(),false))
		{
			MsgBuilder = MsgBuilder + getResources().getString(R.string.amountrequired) + "\n";
			ShowMsg = 1;
			txtAmount.requestFocus();
		}
		
		if (edit_rating) {
    		// A rating of 1 or 2 stars for either the driver or the vehicle requires a comment.
    		// Since 0 means unrated and is not checked, driver 2 with vehicle 0 still requires a
    		// comment.
    		if (
    			(
    					getDriverRating() != 0 && getDriverRating() < 3) 
    					||
    					(getVehicleRating() != 0 && getVehicleRating() < 3
    				)
    		    )
    		{
    		
    			if ("".equals(txtcomment.getText().toString())) {
    				MsgBuilder = MsgBuilder + getResources().getString(R.string.commentrequired) + "\n";
        			ShowMsg = 1;
				}
    		}//if
		}

		if (ShowMsg == 1) {
			ShowToastMessage(MsgBuilder);
		}else {
			showProgressDialog("Please wait..");
			
			// The request runs on a separate thread; the progress dialog is hidden once the reply
			// arrives.
			Thread thread = new Thread(new Runnable() { public void run() {
				Double tip = calculateTotal(true);
				Integer driverrating = getDriverRating();
				Integer vehiclerating = getVehicleRating();
				
				//payment = totalinvoice + creditcard info
				Document doc = Request.GetXMLDocumentObject(formattedAnswer);
				String payment = "<payment>\r\n" + Request.createXmlNodeMini("paidby", nonNull(Request._xmlNodeValue(doc, "paidby")))+
				Request.createXmlNodeMini("businessid", nonNull(Request._xmlNodeValue(doc, "businessid")))+
				Request.createXmlNodeMini("transactionid", nonNull(Request._xmlNodeValue(doc, "transactionid")))+
				Request.createXmlNodeMini("invoiceid", nonNull(Request._xmlNodeValue(doc, "invoiceid")))+
				
				Request.createXmlNodeMini("currency_code", nonNull(Request._xmlNodeValue(doc, "currency_code")))+
				Request.createXmlNodeMini("purpose", nonNull(Request._xmlNodeValue(doc, "purpose")))+
				Request.createXmlNodeMini("amount",General.getDouble(txtAmount.getText().toString()).toString())+
				Request.createXmlNodeMini("tax",General.getDouble(txtTaxes.getText().toString()).toString())+
				Request.createXmlNodeMini("total", General.getDouble(txtTotal.getText().toString()).toString())+
				Request.createXmlNodeMini("toll", General.getDouble(txtToll.getText().toString()).toString())+
				Request.createXmlNodeMini("tip",tip.toString())+
				
				Request.createXmlNodeMini("pin",txtCardPin.getText().toString());
				
 				// payment_method follows the cash flag as it stands when the thread runs.
 				if (using_cashpayment) {
					payment += Request.createXmlNodeMini("payment_method", "cash");	
				}else {
					payment += Request.createXmlNodeMini("payment_method", "creditcard");
				}
				
				// Rating nodes are sent only for rated items, and the comment only when at least
				// one rating was given.
				if (driverrating != 0) {
					payment += Request.createXmlNodeMini("rating1", driverrating.toString());
				}
				
				if (vehiclerating != 0) {
					payment += Request.createXmlNodeMini("rating2", vehiclerating.toString());
				}
				if ((driverrating != 0) || (vehiclerating != 0)) {
					payment += Request.createXmlNodeMini("rating_comment", txtcomment.getText().toString());
				}

				payment += "</payment>";
				
				String answerText = Request.MakePayment(sessionid,payment);
				String errorcode = Request.GetXMLNodeValue(answerText, "errorcode");
				HideProgressDialog();
				
				// A reply with no errorcode node is reported as system unavailable.
				if (errorcode == null) {
					ShowToastMessage(getResources().getString(R.string.systemunavailable));
				}else 
				{
					// Codes -168 through -158 are card errors. Each one is counted while cash is
					// enabled, and once the count passes 2, the user is asked to pay by cash. The
					// specific message from the switch below is shown as well.
					if ((Integer.parseInt(errorcode) >= -168) && (Integer.parseInt(errorcode) <= -158))
					{
							if ("1".equals(enable_cash_payment) || "2".equals(enable_cash_payment)) {
									//keep track of failed credit card tries
									
									creditPaymentTries++;
									
									if (creditPaymentTries > 2) {
										runOnUiThread(new Runnable() {
										    public void run() {
										    	
										    	AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
								    			builder.setTitle(R.string.app_name);
								    			
								    			builder.setMessage(getResources().getString(R.string.payusingcashprompt));
								    			// Yes relabels the button and sets cash mode, so the
								    			// next makePayment skips the PIN and pays in cash;
								    			// the counter is not reset.
								    			builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
								    			    public void onClick(DialogInterface dialog, int id) {
								    			       //using cash payment
								    			    	btnPay.setText(R.string.paybycash);
								    			    	using_cashpayment = true;
								    			    }
								    			 });
								    			
								    			// No resets the counter, so three more card failures
								    			// are needed before the question is asked again.
								    			builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
								    			    public void onClick(DialogInterface dialog, int id) {
								    			         btnPay.setText(R.string.pay);
								    			         creditPaymentTries = 0;
								    			         using_cashpayment = false;
								    			         dialog.cancel();
								    			         
								    			    }
								    			});
								    			
								    			AlertDialog alert = builder.create();
								    	    	alert.show();
								    	    
										    }//run
										});  
									}
									
							}//
					}//if credit card error
										
					
					
					// Card codes map to specific messages; other nonzero codes show the server's
					// errormessage text.
					switch (Integer.parseInt(errorcode)) {
					case -158:
						ShowToastMessage(getResources().getString(R.string.ccnotfound));
						break;
					case -159:
						ShowToastMessage(getResources().getString(R.string.invalidccpassword));
						break;
					case -160:
						ShowToastMessage(getResources().getString(R.string.invalidccnumber));
						break;
					case -161:
						ShowToastMessage(getResources().getString(R.string.invalidpayamount));
						break;
					case -162:
						ShowToastMessage(getResources().getString(R.string.ccnotapproved));
						break;
					case -163:
						ShowToastMessage(getResources().getString(R.string.systemunavailable));
						break;
					case -164:
						ShowToastMessage(getResources().getString(R.string.invalidmethodcall));
						break;
					case -165:
						ShowToastMessage(getResources().getString(R.string.invalidexpirationdate));
						break;
					case -166:
						ShowToastMessage(getResources().getString(R.string.invalidccv));
						break;
					case -167:
						ShowToastMessage(getResources().getString(R.string.invalidcc_address));
						break;
					case -168:
						ShowToastMessage(getResources().getString(R.string.invalidcc_holdername));
						break;
					case 0:
						// On success, the callback text is read from the original invoice
						// document, not from the server reply. It is returned to the caller under
						// "callback" with PAYMENT_RESPONSE before the screen closes.
						answerText = nonNull(Request._xmlNodeValue(doc, "callback_success"));
						//section to return the answer to the calling method
						Intent intentResults = new Intent();
						intentResults.putExtra("callback", answerText);
						setResult(PaymentActivity.PAYMENT_RESPONSE, intentResults);
						finish();
						break;
					default:
						ShowOkMesage(Request.GetXMLNodeValue(answerText, "errormessage"));
						break;
					}//switch
				}//error code not null
			}});//thread
			
			
			thread.start();//start the thread
		}//showmessage	
    }//makePayment
	
}//PaymentActivity
