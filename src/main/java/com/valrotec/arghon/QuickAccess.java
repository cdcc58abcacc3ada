/*
 * Shows a services screen whose actions either hand a command string back to the screen that
 * started it or open another screen directly. Several shortcut buttons and the flight-tracking
 * form all end in sendBackResult. That method puts the command under the "callback" extra with
 * result code QUICKACCESS_CODE and closes this screen. The taxi button instead starts CreateTrip
 * through CommunicationActivity.mca. The payment-code lookup queries the server on a worker thread
 * before opening PaymentActivity. onCreate must bind every view field before any click handler
 * reads them.
 */
package com.valrotec.arghon;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import utility.GPSTracker;
import utility.General;
import utility.Request;

public class QuickAccess extends ArghonBaseActivity {

    /**
     * Sent as the result code instead of RESULT_OK, so the caller can tell that a quick-access
     * command came back.
     */
    public static int QUICKACCESS_CODE = 1992;

    /**
     * Created in onCreate and read only by the payment lookup, whose request carries the current
     * latitude and longitude strings.
     */
    GPSTracker m_gps;

    EditText txtArghonPayCode;
    Button btFindArghonPayTransaction;

    /**
     * Holds up to two flight numbers, each with an optional date; btnFlightTracker_Click joins
     * them into one command.
     */
    EditText txtflight1;
    EditText txtflight2;
    EditText txtFlight1Date;
    EditText txtFlight2Date;
    Button btTrackFlight;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_quick_access);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.window_basic_title);
        TextView textHeader = (TextView) findViewById(R.id.textWindowCaption);
        textHeader.setText(R.string.services);
        m_gps=GPSTracker.createGPS(this);

        txtArghonPayCode=(EditText)findViewById(R.id.txtArghonPayCode);
        btFindArghonPayTransaction=(Button)findViewById(R.id.btFindArghonPayTransaction);
        txtflight1=(EditText)findViewById(R.id.txtflight1);
        txtflight2=(EditText)findViewById(R.id.txtflight2);
        txtFlight1Date=(EditText)findViewById(R.id.txtFlight1Date);
        txtFlight2Date=(EditText)findViewById(R.id.txtFlight2Date);

        btTrackFlight=(Button)findViewById(R.id.btTrackFlight);

        // Routes touches on the flight area, and below on the scroll view and shortcut buttons, to
        // this activity's inherited touch handling.
        findViewById(R.id.flight_layout).setOnTouchListener(this);

        View taxibutton = (View) findViewById(R.id.taxibutton);
        View starbucksbutton = (View) findViewById(R.id.starbucksbutton);
        View moviebutton = (View) findViewById(R.id.moviebutton);
        View weatherbutton4days = (View) findViewById(R.id.weatherbutton);
        View gasstationsButton = (View) findViewById(R.id.gasstationsbutton);

        ScrollView scrollview = (ScrollView) findViewById(R.id.windowview);
        scrollview.setOnTouchListener(this);

        moviebutton.setOnTouchListener(this);
        gasstationsButton.setOnTouchListener(this);
        taxibutton.setOnTouchListener(this);
        weatherbutton4days.setOnTouchListener(this);
        starbucksbutton.setOnTouchListener(this);

        taxibutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one taxi ride can be tracked: any non-empty stored callback string blocks a
                // new trip and shows a toast instead.
                if (!"".equals(nonNull(m_pref.getString("taxiride_callback_string",     //taxi ride call status
                        ""
                )))) {
                    ShowToastMessage(R.string.only_one_ride_tracking);
                } else {
                    // Starts CreateTrip from CommunicationActivity.mca, so that activity receives
                    // the trip result; this screen finishes right after.
                    Intent intent = new Intent(getApplicationContext(),
                            CreateTrip.class);
                    // The address lookup setting falls back to "0", and the address history to
                    // null, when they were never stored.
                    intent.putExtra("arghon_address_lookup", m_pref.getString("arghon_address_lookup", "0"));
                    intent.putExtra("addresshistory", m_pref.getString("addresshistory", null));
                    intent.putExtra("sessionid", sessionid);
                    CommunicationActivity.mca.startActivityForResult(intent, 0);
                    finish();
                    slideInOnLeftSide();
                }
            }
        });

        // Each of the following buttons only maps to a command string from resources; the caller
        // that reads the callback extra decides what the command does.
        moviebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBackResult(getResources().getString(R.string.movie_command));
            }
        });

        weatherbutton4days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBackResult(getResources().getString(R.string.weather_4day_command));
            }
        });

        starbucksbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBackResult(getResources().getString(R.string.starbucks_command));
            }
        });

        gasstationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBackResult(getResources().getString(R.string.nearest_gas_stations));
            }
        });

    }

    /**
     * Used for every command, not only gas stations: the string goes under "callback" with
     * QUICKACCESS_CODE, then the screen closes with the left-side slide-out.
     */
    private void sendBackResult(String gasStationCommand) {
        Intent intent = new Intent();
        intent.putExtra("callback", gasStationCommand);
        setResult(QUICKACCESS_CODE, intent);
        finish();
        slideoutOnLeftSide();
    }

    /**
     * Closes the screen without calling setResult, so the caller gets the default canceled result
     * and no callback extra.
     */
    @Override
    public void onSwipeRightToLeft(View view) {
        finish();
        slideoutOnLeftSide();
    }

    public void btnFindArghonPayTransaction_Click(View v) {
        String s=txtArghonPayCode.getText().toString();
        // Codes shorter than three characters are rejected locally; for example, "12" shows a
        // toast and sends no request.
        if(s.length()<3){
            ShowToastMessage(R.string.arghonpay_code_size);
        }
        else{
            showProgressDialog("");
            // The network call runs off the UI thread; the text box is read again inside it, so
            // the code sent is whatever the box holds when the thread runs.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String responseText = Request.getArghonPayInvoice(sessionid,
                            txtArghonPayCode.getText().toString(),
                            m_gps.getLatitudeString(),
                            m_gps.getLongitudeString());
                    String errorcode = Request
                            .GetXMLNodeValue(responseText, "errorcode");
                    String total = Request
                            .GetXMLNodeValue(responseText, "total");
                    String search_response=Request.GetXMLNodeValue(responseText,"search_response");
                    // Hidden before any branch, so the progress dialog closes on success and
                    // failure alike.
                    HideProgressDialog();
                    if (responseText == null) {
                        ShowToastMessage(R.string.errorDownload);
                    } else if ((total != null) && (errorcode != null)
                            && (errorcode.equals("0"))) {
                        // Success needs a total node and an errorcode of exactly "0"; the response
                        // subtree is then handed to PaymentActivity as text.
                        String formattedAnswer=Request.GetXMLNodeTree(Request.GetXMLDocumentObject(responseText), "response");
                        Intent intent = new Intent(getApplicationContext(),
                                PaymentActivity.class);
                        intent.putExtra("formattedAnswer",formattedAnswer);
                        // The payment's result goes on to the screen that opened this one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                        finish();
                    } else {
                        // A search_response of "1" means the bill code was not found; any other
                        // failure, including a missing node, shows the generic download error.
                        if("1".equals(search_response)){
                            ShowToastMessage(R.string.invalid_billcode);
                        }
                        else{
                            ShowToastMessage(R.string.errorDownload);
                        }
                    }

                }
            }).start();
        }
    }


    /**
     * Presets the picker from the first flight-date box by passing its text through cleanupDate
     * and pareseDate, then writes the chosen date back as year/month/day through cleanupDate.
     */
    public void btnDate1_Click(View v){
        Calendar c=General.pareseDate(General.cleanupDate(txtFlight1Date.getText().toString()));
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener dpd=new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // the picker's month is zero-based
                Integer i1 = year;
                // For example, a picked month index of 4 becomes "5" in the text.
                Integer i2 = monthOfYear+1;
                Integer i3 = dayOfMonth;
                txtFlight1Date.setText(General.cleanupDate(i1.toString()+"/"+i2.toString()+"/"+i3.toString()));
            }
        };
        DatePickerDialog mDatePicker=new DatePickerDialog(this,dpd,mYear, mMonth, mDay);
        mDatePicker.setCancelable(true);
        mDatePicker.setCanceledOnTouchOutside(true);
        mDatePicker.setTitle(R.string.date);
        mDatePicker.show();
    }
    /**
     * Works like btnDate1_Click, but reads and writes the second flight-date box.
     */
    public void btnDate2_Click(View v){
        Calendar c=General.pareseDate(General.cleanupDate(txtFlight2Date.getText().toString()));
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener dpd=new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // the picker's month is zero-based
                Integer i1 = year;
                Integer i2 = monthOfYear+1;
                Integer i3 = dayOfMonth;
                txtFlight2Date.setText(General.cleanupDate(i1.toString()+"/"+
                        i2.toString()+"/"+i3.toString()));
            }
        };
        DatePickerDialog mDatePicker=new DatePickerDialog(this,dpd,mYear, mMonth, mDay);
        mDatePicker.setCancelable(true);
        mDatePicker.setCanceledOnTouchOutside(true);
        mDatePicker.setTitle(R.string.date);
        mDatePicker.show();
    }

    public void btnFlightTracker_Click(View v){
        String flight_no1=txtflight1.getText().toString().trim();
        String flight_no2=txtflight2.getText().toString().trim();
        // Flight one needs at least five characters after trimming; flight two may be empty but
        // otherwise also needs five. For example, "AB12" fails, while "AB123" with an empty second
        // box passes.
        if(flight_no1.length()<5 || ("".equals(flight_no2) ? false:flight_no2.length()<5)){
            ShowToastMessage(R.string.flight_no_invalid);
        }
        else{
            // A date is appended after a semicolon only when its box holds more than six
            // characters, so short or empty dates are dropped.
            if(txtFlight1Date.getText().toString().length()>6){
                flight_no1=flight_no1+";"+txtFlight1Date.getText().toString();
            }
            // The length check here matters only when flight two is non-empty, since the
            // validation above already rejected short non-empty values.
            if(flight_no2.length()>=5){
                if(txtFlight2Date.getText().toString().length()>6){
                    flight_no2=flight_no2+";"+txtFlight2Date.getText().toString();
                }
            }
            // Two flights are joined with a comma; for example, AB123 with date text D and CD4567
            // without a date give "AB123;D,CD4567".
            if(!"".equals(flight_no2)){
                flight_no1=flight_no1+","+flight_no2;
            }

            // The caller gets the fixed internal_command prefix followed by the joined flight
            // list.
            sendBackResult("internal_command: trackflight: " + flight_no1);
        }
    }

}
