/*
 * Lets the user enter up to two flight numbers, each with an optional date chosen in a calendar
 * dialog, and returns them to the calling activity as one command string. Each date button reads
 * its field through General's cleanup and parse helpers to preset the dialog, then writes the
 * chosen date back in cleaned form. The track button checks the numbers and joins each number to
 * its date with ";" and the two flights with ",". It then passes the text to setResult and closes.
 */
package com.valrotec.arghon;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import utility.General;

public class FlightTrackerActivity extends ArghonBaseActivity {
	
	/**
	 * Used as the result code in setResult, so the caller receives it as the resultCode in
	 * onActivityResult.
	 */
	public static int QUICKACCESS_CODE = 1992;
	TextView txtFlight1Date;
	TextView txtFlight2Date;
	TextView txtflight1;
	TextView txtflight2;
	Button btTrackFlight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_flight_tracker);
		// The fields are typed as TextView but cast to EditText, so these layout views must be
		// EditText or the cast throws.
		txtflight1 = (EditText) findViewById(R.id.txtflight1);
		txtflight2 = (EditText) findViewById(R.id.txtflight2);
		txtFlight1Date = (EditText) findViewById(R.id.txtFlight1Date);
		txtFlight2Date = (EditText) findViewById(R.id.txtFlight2Date);
		btTrackFlight = (Button) findViewById(R.id.btTrackFlight);
		
	}

	/**
	 * Finishes without calling setResult, so the caller gets the default cancelled result and no
	 * callback text.
	 */
	public void btnCancel_Click(View view)
	{
		finish();
	}
	
	/**
	 * Hands the text to the caller under the "callback" extra with QUICKACCESS_CODE, then closes
	 * this screen.
	 */
	private void sendBackResult(String sText)
	{
	    Intent intent = new Intent();
	    intent.putExtra("callback", sText);
	    setResult(QUICKACCESS_CODE, intent);
	    finish();
	}

	
	public void btnDate1_Click(View view)
	{
		// Presets the dialog with the date already in the first field, parsed after the same
		// cleanup used when writing it.
		Calendar c = General.pareseDate(General.cleanupDate(txtFlight1Date.getText().toString()));
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so it is
		// passed unchanged.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
        DatePickerDialog mDatePicker=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {


            @Override
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {

        		Integer y = selectedyear;
        		// The picker reports months from 0, so the third month arrives as 2 and is written
        		// as 3, giving year/3/day before cleanup.
        		Integer m = selectedmonth + 1;
        		Integer d = selectedday;
        		txtFlight1Date.setText(General.cleanupDate(y.toString() + "/" +  m.toString() + "/" + d.toString()));

            }
        },year, month, day);
       	mDatePicker.setCancelable(true);
        mDatePicker.setCanceledOnTouchOutside(true);
        mDatePicker.setTitle(com.valrotec.arghon.R.string.date);
        mDatePicker.show();
   	}
	
	/**
	 * Same flow as btnDate1_Click, but it reads and writes the second date field.
	 */
	public void btnDate2_Click(View view)
	{
		Calendar c = General.pareseDate(General.cleanupDate(txtFlight2Date.getText().toString()));
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
        DatePickerDialog mDatePicker=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {


            @Override
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {

        		Integer y = selectedyear;
        		Integer m = selectedmonth + 1;
        		Integer d = selectedday;
        		txtFlight2Date.setText(General.cleanupDate(y.toString() + "/" +  m.toString() + "/" + d.toString()));

            }
        },year, month, day);
       	mDatePicker.setCancelable(true);
        mDatePicker.setCanceledOnTouchOutside(true);
        mDatePicker.setTitle(com.valrotec.arghon.R.string.date);
        mDatePicker.show();
   	}

	/**
	 * For example "AB123" with a date field longer than 6 characters and a second flight "CD4567"
	 * with no date gives "internal_command: trackflight: AB123;<date>,CD4567".
	 */
	public void btnTracker_Click(View view)
	{
		String trackflight = txtflight1.getText().toString().trim();
		String trackflight2 = txtflight2.getText().toString().trim();

		// The first number needs at least 5 characters. The second may be empty or 5 or more, so a
		// 1 to 4 character second number rejects the whole entry.
		if (trackflight.length() >= 5 && ("".equals(trackflight2) || trackflight2.length() >= 5))
		{
			// A date is attached only when its field has more than 6 characters, so a blank or
			// short field leaves the number bare.
			if (txtFlight1Date.getText().toString().length() > 6) {
				trackflight += ";" + txtFlight1Date.getText().toString();
			}
			
			// A second date is attached only when there is a valid second number, so a date
			// without a number is dropped.
			if (trackflight2.length() >= 5 && txtFlight2Date.getText().toString().length() > 6) {
				trackflight2 += ";" + txtFlight2Date.getText().toString();
			}
			
			if (!"".equals(trackflight2)) {
				trackflight += "," + trackflight2;
			}
			sendBackResult("internal_command: trackflight: " + trackflight);
		}
		else
		{
			// On invalid input the screen stays open and nothing is sent back.
			ShowToastMessage(R.string.flight_no_invalid);
		}
	}
		

}
