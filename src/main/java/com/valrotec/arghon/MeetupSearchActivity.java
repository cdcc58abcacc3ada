/*
 * Lets the user pick a date filter and a meetup type for a meetup list, and sends them back to the
 * calling activity. The incoming intent extras, or the saved bundle after recreation, fill two
 * spinners and three text fields. Choosing a date filter changes which extra rows are visible.
 * Helper methods convert spinner positions to and from the string codes carried in the extras, and
 * they use the same numbering as the visibility checks, so position 8 always means a custom date
 * range and 9 a name search. Saving checks the custom inputs, clears fields that do not apply,
 * builds a readable summary and finishes with FILTER_SELECTED.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;

import utility.General;

public class MeetupSearchActivity extends ArghonBaseActivity implements AdapterView.OnItemSelectedListener{
	/**
	 * Keys used both for the incoming extras read in onCreate and for the result extras written in
	 * btnSave_Click.
	 */
	public static String PARAM_DATE_FILTER="dateFilter";
	public static String PARAM_TYPE_FILTER="typeFilter";
	public static String PARAM_FROM_DATE="fromDate";
	public static String PARAM_TO_DATE="toDate";
	public static String PARAM_MEETUP_NAME="meetupName";
	public static String PARAM_FILTER_MSG="filterMsg";
	/**
	 * Result code given to setResult when a filter is saved; it is a custom negative value and
	 * differs from RESULT_OK.
	 */
	public static int FILTER_SELECTED=-121;
	
	Spinner spMeetupDateFilter;
	Spinner spMeetupType;
	TableRow rowMeetupFromDate;
	TableRow rowMeetupToDate;
	TableRow rowMeetupName;
	EditText txtMeetupFromDate;
	EditText txtMeetupToDate;
	EditText txtMeetupName;
	/**
	 * Working copies of the filter, filled from the intent in onCreate and overwritten from the
	 * widgets in btnSave_Click before they are returned.
	 */
	String dateFilter="";
	String typeFilter="";
	String fromDate="";
	String toDate="";
	String meetupName="";
	
	/**
	 * Maps a date filter code to its spinner position, e.g. "lastweek" gives 7; a null or unknown
	 * code falls back to 0, the same as "today".
	 */
	int getFilterTypeSelection(String sFilter){
		int pos=0;
		if ("today".equals(sFilter))
			pos=0;
		else if ("tomorrow".equals(sFilter))
			pos=1;
		else if ("thisweekend".equals(sFilter))
			pos=2;
		else if ("thisweek".equals(sFilter))
			pos=3;
		else if ("nextweek".equals(sFilter))
			pos=4;
		else if ("yesterday".equals(sFilter))
			pos=5;
		else if ("lastweekend".equals(sFilter))
			pos=6;
		else if ("lastweek".equals(sFilter))
			pos=7;
		else if ("customdate".equals(sFilter))
			pos=8;
		else if ("customname".equals(sFilter))
			pos=9;
		return pos;
	}
		
	/**
	 * Reverse of getFilterTypeSelection, so "nextweek" goes to 4 and back to "nextweek". A
	 * position outside 0–9 gives "thisweek", a different fallback from the one above.
	 */
	String getFilterTypeValue(int pos){
		String vs="thisweek";
		switch (pos){
			case 0:
				vs="today";
				break;
			case 1:
				vs="tomorrow";
				break;
			case 2:
				vs="thisweekend";
				break;
			case 3:
				vs="thisweek";
				break;
			case 4:
				vs="nextweek";
				break;
			case 5:
				vs="yesterday";
				break;
			case 6:
				vs="lastweekend";
				break;
			case 7:
				vs="lastweek";
				break;
			case 8:
				vs="customdate";
				break;
			case 9:
				vs="customname";
				break;
		}
		return vs;
	}
	
	/**
	 * Phrase placed after "for" in the summary message; positions 8 and 9 give an empty string
	 * because btnSave_Click builds their text itself and never calls this for them.
	 */
	String getFilterTypeValueDescription(int pos){
		String vs="this week";
		switch (pos){
			case 0:
				vs="today";
				break;
			case 1:
				vs="tomorrow";
				break;
			case 2:
				vs="this weekend";
				break;
			case 3:
				vs="this week";
				break;
			case 4:
				vs="next week";
				break;
			case 5:
				vs="yesterday";
				break;
			case 6:
				vs="last weekend";
				break;
			case 7:
				vs="last week";
				break;
			case 8:
				vs="";
				break;
			case 9:
				vs="";
				break;
		}
		return vs;
	}
	
	/**
	 * Position 0 stands for all types, so null, empty or unknown type codes select it; e.g.
	 * "party" gives 4.
	 */
	int getMeetupTypeSelection(String sType){
		int pos=0;
		if ("meetup".equals(sType))
			pos=1;
		else if ("studygroup".equals(sType))
			pos=2;
		else if ("movienight".equals(sType))
			pos=3;
		else if ("party".equals(sType))
			pos=4;
		else if ("rehearsal".equals(sType))
			pos=5;
		else if ("sportevent".equals(sType))
			pos=6;
		else if ("officialannouncement".equals(sType))
			pos=7;
		else if ("other".equals(sType))
			pos=8;
		return pos;
	}
		
	
	/**
	 * Reverse of getMeetupTypeSelection; position 0 and any out-of-range position both give "all".
	 */
	String getMeetupTypeValue(int pos){
		String vs="all";
		switch (pos){
			case 0:
				vs="all";
				break;
			case 1:
				vs="meetup";
				break;
			case 2:
				vs="studygroup";
				break;
			case 3:
				vs="movienight";
				break;
			case 4:
				vs="party";
				break;
			case 5:
				vs="rehearsal";
				break;
			case 6:
				vs="sportevent";
				break;
			case 7:
				vs="officialannouncement";
				break;
			case 8:
				vs="other";
				break;
		}
		return vs;
	}
	
	/**
	 * Plural noun that starts the summary message, e.g. position 4 gives "parties".
	 */
	String getMeetupTypeValueDescription(int pos){
		String vs="all types";
		switch (pos){
			case 0:
				vs="all types";
				break;
			case 1:
				vs="Meetups";
				break;
			case 2:
				vs="study groups";
				break;
			case 3:
				vs="movie nights";
				break;
			case 4:
				vs="parties";
				break;
			case 5:
				vs="rehearsals";
				break;
			case 6:
				vs="sport events";
				break;
			case 7:
				vs="official announcements";
				break;
			case 8:
				vs="others";
				break;
		}
		return vs;
	}

	/**
	 * Only the date filter spinner has this listener, so changing the type spinner never gets
	 * here. All three optional rows are hidden first, so moving away from a custom choice hides
	 * its rows again. The from/to rows are then shown for a custom range (8), or the name row for
	 * a name search (9).
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		rowMeetupName.setVisibility(View.GONE);
		rowMeetupFromDate.setVisibility(View.GONE);
		rowMeetupToDate.setVisibility(View.GONE);
		if (pos==8){
			rowMeetupFromDate.setVisibility(View.VISIBLE);
			rowMeetupToDate.setVisibility(View.VISIBLE);
		}else if (pos==9){
			rowMeetupName.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Nothing changes when the selection is cleared; the rows keep their current visibility.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
		super.onSaveInstanceState(outState);
		// Spinner positions and raw field text are saved instead of filter codes, and onCreate
		// restores them in the same form.
		outState.putInt("spMeetupDateFilter", spMeetupDateFilter.getSelectedItemPosition());
		outState.putInt("spMeetupType", spMeetupType.getSelectedItemPosition());
		outState.putString("txtMeetupName", txtMeetupName.getText().toString());
		outState.putString("txtMeetupFromDate", txtMeetupFromDate.getText().toString());
		outState.putString("txtMeetupToDate", txtMeetupToDate.getText().toString());
    }

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meetup_filter);
		
		spMeetupDateFilter=(Spinner)findViewById(R.id.spMeetupDateFilter);
		spMeetupType=(Spinner)findViewById(R.id.spMeetupType);
		// Only the date spinner drives row visibility; the type spinner gets no listener.
		spMeetupDateFilter.setOnItemSelectedListener(this);
		
		rowMeetupName=(TableRow) findViewById(R.id.rowMeetupName);
		rowMeetupFromDate=(TableRow)findViewById(R.id.rowMeetupFromDate);
		rowMeetupToDate=(TableRow)findViewById(R.id.rowMeetupToDate);
		
		txtMeetupName=(EditText)findViewById(R.id.txtMeetupName);
		txtMeetupFromDate=(EditText)findViewById(R.id.txtMeetupFromDate);
		txtMeetupToDate=(EditText)findViewById(R.id.txtMeetupToDate);
		
		// A restored bundle takes priority over the intent, so recreation keeps the user's unsaved
		// edits instead of resetting them to the caller's filter.
		if (savedInstanceState!=null){
			spMeetupType.setSelection(savedInstanceState.getInt("spMeetupType"));
			spMeetupDateFilter.setSelection(savedInstanceState.getInt("spMeetupDateFilter"));
			txtMeetupName.setText(savedInstanceState.getString("txtMeetupName"));
			txtMeetupFromDate.setText(savedInstanceState.getString("txtMeetupFromDate"));
			txtMeetupToDate.setText(savedInstanceState.getString("txtMeetupToDate"));
		}else{
			dateFilter=getIntent().getStringExtra(PARAM_DATE_FILTER);
			typeFilter=getIntent().getStringExtra(PARAM_TYPE_FILTER);
			fromDate=getIntent().getStringExtra(PARAM_FROM_DATE);
			toDate=getIntent().getStringExtra(PARAM_TO_DATE);
			meetupName=getIntent().getStringExtra(PARAM_MEETUP_NAME);
			// With no date filter extra, a custom date range with the literal dates below is
			// preloaded; the empty type code selects position 0.
			if (dateFilter==null){
				dateFilter="customdate";
				typeFilter="";
				fromDate="02.26/2014";
				toDate="2014-02.28";
				meetupName="";
			}
			spMeetupType.setSelection(getMeetupTypeSelection(typeFilter));
			spMeetupDateFilter.setSelection(getFilterTypeSelection(dateFilter));
			txtMeetupName.setText(meetupName);
			txtMeetupFromDate.setText(fromDate);
			txtMeetupToDate.setText(toDate);
		}
		// Applies the visibility rule of onItemSelected to the starting position; this step only
		// ever makes rows visible and never hides any.
		int pos=spMeetupDateFilter.getSelectedItemPosition();
		if (pos==8){
			rowMeetupFromDate.setVisibility(View.VISIBLE);
			rowMeetupToDate.setVisibility(View.VISIBLE);
		}else if (pos==9){
			rowMeetupName.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Finishes without setting a result, so no filter extras are returned.
	 */
	public void btnCancelClick(View sender)
	{
		finish();
	}
	
	public void btnSave_Click(View sender){
		int fpos=spMeetupDateFilter.getSelectedItemPosition();
		int tpos=spMeetupType.getSelectedItemPosition();
		// A custom range needs both dates to pass General.isValidDate, and a name search needs at
		// least 9 characters, so an 8-character name is rejected. On failure a toast names the
		// problem and the method returns without finishing.
		if (fpos==8){
			if (!General.isValidDate(txtMeetupFromDate.getText().toString(),false)){
				ShowToastMessage(R.string.meetup_fromdate_missing_error);
				return;
			}
			if (!General.isValidDate(txtMeetupToDate.getText().toString(),false)){
				ShowToastMessage(R.string.meetup_todate_missing_error);
				return;
			}
		}else if (fpos==9){
			if (txtMeetupName.getText().toString().length()<9){
				ShowToastMessage(R.string.meetup_namelength_error);
				return;
			}
		}
		dateFilter=getFilterTypeValue(fpos);
		typeFilter=getMeetupTypeValue(tpos);
		// Both dates go through General.cleanupDate even when they are not used; the branches
		// below blank whatever does not apply to the chosen filter.
		fromDate=General.cleanupDate(txtMeetupFromDate.getText().toString());
		toDate=General.cleanupDate(txtMeetupToDate.getText().toString());
		meetupName=txtMeetupName.getText().toString();
		
		// Builds the summary: type position 4 with date position 1 gives "parties for tomorrow.",
		// and type position 1 with a name search for chess club gives "Meetups for name=\"chess
		// club\".".
		String showing=getMeetupTypeValueDescription(tpos);
		if (fpos==9){
			showing+=" for name=\""+meetupName+"\".";
			fromDate="";
			toDate="";
		}else if (fpos==8){
			showing+=" between "+fromDate+" and "+toDate+".";
			meetupName="";
		}else{
			showing+=" for "+getFilterTypeValueDescription(fpos)+".";
			fromDate="";
			toDate="";
			meetupName="";
		}
		// save
		Intent i=new Intent();
		i.putExtra(PARAM_DATE_FILTER, dateFilter);
		i.putExtra(PARAM_TYPE_FILTER, typeFilter);
		i.putExtra(PARAM_FROM_DATE, fromDate);
		i.putExtra(PARAM_TO_DATE, toDate);
		i.putExtra(PARAM_MEETUP_NAME, meetupName);
		i.putExtra(PARAM_FILTER_MSG, showing);
		// The result intent carries all five filter values plus the summary, with empty strings
		// for fields that do not apply.
		setResult(FILTER_SELECTED,i);					
	    finish();
	}
	
}
