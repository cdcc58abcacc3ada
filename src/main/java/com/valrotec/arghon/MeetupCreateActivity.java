/*
 * Lets the user create, edit or cancel one meetup. onCreate fills the form in one of three ways:
 * from the saved-instance bundle, from blank defaults for a new meetup, or from the server for an
 * existing id on a worker thread. setFieldValues then pushes the shared fields into the views on
 * the UI thread. Save and the confirmed Cancel both read the views back through getFieldValues and
 * validate them, then call the server on a worker thread and finish with a result code, the id and
 * a '\b'-joined display row. Spinner positions are stored as indexes and turned into server codes
 * by paired lookup methods.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.CalendarUtil;
import utility.General;
import utility.Request;

/**
 * The meetup* fields are the form's state. The UI thread, the worker threads and the
 * saved-instance bundle all read and write them.
 */
public class MeetupCreateActivity extends ArghonBaseActivity {
	
	/**
	 * Intent extra keys. MEETUP_ID and MEETUP_ORG_ID are read from the starting intent; MEETUP_ID
	 * and MEETUP_DATA are written into the result intent.
	 */
	public static String MEETUP_ID = "meetupid";
	public static String MEETUP_ORG_ID = "meetupcentral_org_id";
	public static String MEETUP_DATA = "meetupdata";	
	/**
	 * Result codes for setResult. uploadResult picks removed for a cancel, added when the id was
	 * "0" before saving, and updated otherwise.
	 */
	public static int MEETUP_REMOVED = -211;
	public static int MEETUP_ADDED = -212;
	public static int MEETUP_UPDATED = -214;
	
	EditText txtMeetupName;
	Spinner spMeetupType;
	EditText txtMeetupLocation;
	EditText txtMeetupDescription;
	EditText txtMeetupMaxAttendees;
	EditText txtMeetupDate;
	TextView txtMeetupTime;
	TextView txtMeetupTimeEnd;
	Spinner spMeetupSubscrbeNotificationType;
	Spinner spMeetupSubscrbeNotificationFrequency;
	Spinner spMeetupUnSubscrbeNotificationType;
	Spinner spMeetupUnSubscrbeNotificationFrequency;
	Spinner spMeetupCentrals;
	
	TextView title;
	TextView textSave;
	TextView textCancel;

	/**
	 * Parallel lists: the channel name at an index belongs to the id at the same index, and
	 * uploadResult uses the spinner position as that index.
	 */
	ArrayList<String> meetup_orglist = new ArrayList<String>();
	ArrayList<String> meetup_orgidlist = new ArrayList<String>();	
	
	/**
	 * A value of "0" or "-1" means no channel was given. The user then picks one from
	 * spMeetupCentrals, and uploadResult overwrites this with the chosen id.
	 */
	String meetupcentral_org_id = "";
	String meetupName = "";
	String meetupLocation = "";
	String meetupDescription = "";
	/**
	 * Kept as text. Validation accepts "-1" or any positive number.
	 */
	String meetupMaxAttendees = "-1";
	String meetupDate = "";
	/**
	 * Start and end times in the 24-hour "HH:mm:ss" form the pickers build, such as "09:05:00".
	 * The views show the 12-hour form from displayTime.
	 */
	String meetupTime = "";
	String meetupTimeEnd = "";
	
	/**
	 * These hold spinner positions, not server codes. The get...Value methods translate them for
	 * upload, and the get...Selection methods translate server codes back.
	 */
	Integer meetupType = 0;
	Integer meetupSubscrbeNotificationType = 0;
	Integer meetupSubscrbeNotificationFrequency = 0;
	Integer meetupUnSubscrbeNotificationType = 0;
	Integer meetupUnSubscrbeNotificationFrequency = 0;

	/**
	 * The id "0" marks a new meetup: Save gets the create caption, Cancel is hidden, and a save
	 * reports MEETUP_ADDED.
	 */
	String meetupid = "0";

	/**
	 * Maps a server category string to a spMeetupType position. Unknown or null strings fall back
	 * to 7, the same position as "other".
	 */
	int getMeetupTypeSelection(String displayData) {
		int type = 7; // default other
		if ("meetup".equals(displayData))
			type = 0;
		else if ("studygroup".equals(displayData))
			type = 1;
		else if ("movienight".equals(displayData))
			type = 2;
		else if ("party".equals(displayData))
			type = 3;
		else if ("rehearsal".equals(displayData))
			type = 4;
		else if ("sportevent".equals(displayData))
			type = 5;
		else if ("officialannouncement".equals(displayData))
			type = 6;
		else if ("other".equals(displayData))
			type = 7;

		return type;
	}
	
	/**
	 * Reverse of getMeetupTypeSelection. Positions outside 0-7 give "other", and case 7 falls into
	 * default with "other" already set.
	 */
	String getMeetupTypeValue(int type) {
		String data = "other";
		switch(type) {
		case 0:
			data = "meetup";
			break;
		case 1:
			data = "studygroup";
			break;
		case 2:
			data = "movienight";
			break;
		case 3:
			data = "party";
			break;
		case 4:
			data = "rehearsal";
			break;
		case 5:
			data = "sportevent";
			break;
		case 6:
			data = "officialannouncement";
			break;
		case 7:
			data = "other";
		default:
			break;
		}
		
		return data;
	}
	
	/**
	 * Turns a 24-hour "HH:mm..." string into 12-hour text. Noon stays 12PM, hour 0 becomes 12AM,
	 * and null or input shorter than five characters gives "". Only the hour is parsed, so a
	 * non-numeric hour throws NumberFormatException.
	 */
	String displayTime(String datatime) {
		String time_ = "";
		if (datatime != null && datatime.length() >=5) {
			String[] time = datatime.split(":");
			Integer hours = Integer.parseInt(time[0]);
			if (hours > 12) {
				// Example: "13:05:00" splits into "13", "05" and "00". Since 13 > 12, the result
				// is "1:05PM"; the seconds part is dropped.
				time_ = (hours - 12) + ":" + time[1] + "PM";
			} 
			else if (hours == 12)
				time_ = hours.toString() + ":" + time[1] + "PM";			
			else if (hours == 0)
				time_ = "12:" + time[1] + "AM";
			else
				time_ = hours.toString() + ":" + time[1] + "AM";
		}		
		
		return time_;
	}
	
	/**
	 * Returns the time one hour later as "H:mm", without seconds or zero padding. For example,
	 * "08:30:00" gives "9:30". At hour 23 the sum 24 fails the check and the input comes back
	 * unchanged; null or short input gives "".
	 */
	String add1Hour(String time) {
		String endtime = time;
		if (time != null && time.length() >=5) {
			String[] mtime = time.split(":");
			Integer hours = Integer.parseInt(mtime[0]);
			hours++;
			if (hours <= 23) {
				endtime = hours.toString() + ":" + mtime[1];
			} 
		}
		else
			endtime = "";
			
		
		return endtime;
	}
	
	/**
	 * Maps a server notification code to a spinner position. "0", "1" and "2" keep their number
	 * and "4" maps to position 3; any other value, including null, gives 0.
	 */
	int getNotificationTypeSelection(String displayData) {
		int type = 0; 
		if ("0".equals(displayData))
			type = 0;
		else if ("1".equals(displayData))
			type = 1;
		else if ("2".equals(displayData))
			type = 2;	
		else if ("4".equals(displayData))
			type = 3;

		return type;
	}
	
	/**
	 * Reverse of getNotificationTypeSelection. Any position other than 0, 1 or 2 is sent as "4".
	 */
	String getNotificationTypeToValue(int notificationtype) {
		String data = "0";
		if (notificationtype == 0)
			data = "0";
		else if (notificationtype == 1) 
			data = "1";
		else if (notificationtype == 2)
			data = "2";
		else 
			data = "4";
			
		return data;
	}
	
	/**
	 * Spinner positions follow the codes in the order 0, -1, 1, 5, 10, 50. For example, "10" gives
	 * position 4, and an unknown or null code gives 0.
	 */
	int getNotificationFrequencySelection(String displayData) {
		int type = 0; 
		if ("0".equals(displayData))
			type = 0;
		else if ("-1".equals(displayData))
			type = 1;
		else if ("1".equals(displayData))
			type = 2;
		else if ("5".equals(displayData))
			type = 3;
		else if ("10".equals(displayData))
			type = 4;
		else if ("50".equals(displayData))
			type = 5;
		
		return type;
	}
	
	/**
	 * Reverse of getNotificationFrequencySelection. Position 5 and anything outside 0-4 give "50".
	 */
	String getNotificationFrequencyValue(int frequencyType) {
		String data = "0";
		switch (frequencyType) {
		case 0:
			data = "0";
			break;
		case 1:
			data = "-1";
			break;
		case 2:
			data = "1";
			break;
		case 3:
			data = "5";
			break;
		case 4:
			data = "10";
			break;
		default:
			data = "50";
		}
		
		return data;
	}
	
	public void btnSelectDate_Click(View v) {
		// The typed text is normalized by General.cleanupDate before parsing, and the parsed
		// Calendar seeds the picker's year, month and day.
		Calendar c = General.pareseDate(General.cleanupDate(txtMeetupDate.getText().toString()));			
		int mYear = c.get(Calendar.YEAR);
	    int mMonth = c.get(Calendar.MONTH);
	    int mDay = c.get(Calendar.DAY_OF_MONTH);
	    
	    DatePickerDialog mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
	            @Override
	            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
	                Integer year = selectedyear;
	                // DatePicker months start at zero, so one is added before writing; a pick of
	                // selectedmonth 0 is written as month 1.
	                Integer month = selectedmonth + 1;
	                Integer day = selectedday;
	                // The chosen date is built as year/month/day and passed through cleanupDate
	                // again, so typed and picked dates end up in the same form.
	                txtMeetupDate.setText(General.cleanupDate(year.toString() 
	                	+ "/" + month.toString() 
	                	+ "/" + day.toString()));
	            }
	        }, mYear, mMonth, mDay);
	   
	    mDatePicker.setCancelable(true);
	    mDatePicker.setCanceledOnTouchOutside(true);
	    mDatePicker.setTitle("Start Date");
	    mDatePicker.show();  
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// can only be set after it; requesting it later makes Android throw.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_meetup_create);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.meetup_edit_window_title); 
		title = (TextView)findViewById(R.id.textWindowCaption);
		title.setText(R.string.meetup);
		
		// The channel picker row is made visible further down, only when no channel id was given.
		TableRow spMeetupChannelRow = (TableRow) findViewById(R.id.spMeetupChannelRow) ;
		
		textSave = (TextView)findViewById(R.id.textSave);
		textCancel = (TextView)findViewById(R.id.textCancel);
		txtMeetupName = (EditText)findViewById(R.id.txtMeetupName);
		spMeetupType = (Spinner)findViewById(R.id.spMeetupType);
		txtMeetupLocation = (EditText)findViewById(R.id.txtMeetupLocation);
		txtMeetupDescription = (EditText)findViewById(R.id.txtMeetupDescription);
		txtMeetupMaxAttendees = (EditText)findViewById(R.id.txtMeetupMaxAttendees);
		txtMeetupDate = (EditText)findViewById(R.id.txtMeetupDate);
		txtMeetupTime = (TextView)findViewById(R.id.txtMeetupTime);
		txtMeetupTimeEnd = (TextView)findViewById(R.id.txtMeetupTimeEnd);
		spMeetupCentrals = (Spinner)findViewById(R.id.spMeetupCentrals);
		spMeetupSubscrbeNotificationType = (Spinner)findViewById(R.id.spMeetupSubscrbeNotificationType);
		spMeetupSubscrbeNotificationFrequency = (Spinner)findViewById(R.id.spMeetupSubscrbeNotificationFrequency);
		spMeetupUnSubscrbeNotificationType= (Spinner)findViewById(R.id.spMeetupUnSubscrbeNotificationType);
		spMeetupUnSubscrbeNotificationFrequency = (Spinner)findViewById(R.id.spMeetupUnSubscrbeNotificationFrequency);
		
		textSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validates and uploads with save=true; the activity finishes only when the server
				// accepts.
				uploadResult(true);
			}
		});
		
		textCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Yes runs uploadResult(false), which still validates the whole form before asking
				// the server to cancel. No only closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(MeetupCreateActivity.this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.cancelMeetupPrompt);
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								uploadResult(false);
							}
						});
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		
		txtMeetupTime.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// The picker is seeded from meetupTime when it has an hour and a minute, otherwise
		    	// from the current time.
		    	Calendar mcurrentTime = Calendar.getInstance();
		        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
		        int minute = mcurrentTime.get(Calendar.MINUTE);
		        
		        // An empty meetupTime splits into a single element, so the current time is kept.
		        String[] time = meetupTime.split(":");
		        if (time.length > 1) {
		        	hour = Integer.parseInt(time[0]);
		        	minute = Integer.parseInt(time[1]);
		        }
			        
		        // The last argument false opens the picker in 12-hour mode, matching displayTime.
		        TimePickerDialog mTimePicker = new TimePickerDialog(MeetupCreateActivity.this, new TimePickerDialog.OnTimeSetListener() {
		        @Override
		        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
		        	String meettime = "";
		        	// Hour and minute are zero-padded and ":00" seconds appended; hour 9 and
		        	// minute 5 become "09:05:00".
		        	if (selectedHour < 10)
		        		meettime = "0" + selectedHour + ":";
		        	else
		        		meettime = selectedHour + ":";
		        	
		        	if (selectedMinute < 10)
		        		meettime += "0" + selectedMinute + ":00";
		        	else
		        		meettime += selectedMinute + ":00";
		        	
	        		meetupTime = meettime;
		        	txtMeetupTime.setText(displayTime(meettime));
		        	
		        	//if end time is empty, auto fill end time
		        	if ("".equals(txtMeetupTimeEnd.getText().toString()) && !"".equals(meetupTime)) {
		        		meetupTimeEnd = add1Hour(meettime);
		        		txtMeetupTimeEnd.setText(displayTime(meetupTimeEnd));
		        	}
		        }          
		        }, hour, minute, false);
		        mTimePicker.setTitle("Start Time");
		        mTimePicker.show();
		    }
		});
		
		
		txtMeetupTimeEnd.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Works like the start-time picker but writes only meetupTimeEnd, so a later end
		    	// time is never changed by picking a new start.
		    	Calendar mcurrentTime = Calendar.getInstance();
		        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
		        int minute = mcurrentTime.get(Calendar.MINUTE);
		        
		        String[] time = meetupTimeEnd.split(":");
		        if (time.length > 1) {
		        	hour = Integer.parseInt(time[0]);
		        	minute = Integer.parseInt(time[1]);
		        }
			        
		        TimePickerDialog mTimePicker = new TimePickerDialog(MeetupCreateActivity.this, new TimePickerDialog.OnTimeSetListener() {
		        @Override
		        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
		        	String meettime = "";
		        	if (selectedHour < 10)
		        		meettime = "0" + selectedHour + ":";
		        	else
		        		meettime = selectedHour + ":";
		        	
		        	if (selectedMinute < 10)
		        		meettime += "0" + selectedMinute + ":00";
		        	else
		        		meettime += selectedMinute + ":00";
		        	
	        		meetupTimeEnd = meettime;
		        	txtMeetupTimeEnd.setText(displayTime(meettime));
		        }          
		        }, hour, minute, false);
		        mTimePicker.setTitle("End time");
		        mTimePicker.show();
		    }
		});
		
		// After a restart, the fields and both channel lists come back from the keys written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			meetupType = savedInstanceState.getInt("meetupType");
			meetupSubscrbeNotificationType = savedInstanceState.getInt("meetupSubscrbeNotificationType");
			meetupSubscrbeNotificationFrequency = savedInstanceState.getInt("meetupSubscrbeNotificationFrequency");
			meetupUnSubscrbeNotificationType = savedInstanceState.getInt("meetupUnSubscrbeNotificationType");
			meetupUnSubscrbeNotificationFrequency = savedInstanceState.getInt("meetupUnSubscrbeNotificationFrequency");
			meetup_orglist = savedInstanceState.getStringArrayList("meetup_orglist");
			meetup_orgidlist = savedInstanceState.getStringArrayList("meetup_orgidlist");
			
			meetupcentral_org_id = savedInstanceState.getString("meetupcentral_org_id");
			meetupid = savedInstanceState.getString("meetupid");
			meetupName = savedInstanceState.getString("meetupName");
			meetupLocation = savedInstanceState.getString("meetupLocation");
			meetupDescription = savedInstanceState.getString("meetupDescription");
			meetupMaxAttendees = savedInstanceState.getString("meetupMaxAttendees");
			meetupDate = savedInstanceState.getString("meetupDate");
			meetupTime = savedInstanceState.getString("meetupTime");
			meetupTimeEnd = savedInstanceState.getString("meetupTimeEnd");
			setFieldValues();
			// The adapter has to be rebuilt from the restored list before the saved position is
			// applied; before that there are no entries to select.
			displayMeetupOrganizations();
			spMeetupCentrals.setSelection(savedInstanceState.getInt("spMeetupCentrals"));
		} 
		else{
			// On a fresh start, a missing or "0" id means a new meetup with the field defaults,
			// and any other id is fetched. A non-numeric id makes Integer.parseInt throw.
			meetupid = getIntent().getStringExtra(MEETUP_ID);
	        meetupcentral_org_id = getIntent().getStringExtra(MEETUP_ORG_ID);
		        
			if (meetupid == null || Integer.parseInt(meetupid) == 0) {
				meetupid = "0";    
				setFieldValues();
			}
			else
				downloadMeetup();
		}
		
		// Runs on fresh starts and restarts alike. After a restart, loadOrganizations keeps the
		// restored selection by id when the new list arrives.
		if ("0".equals(meetupcentral_org_id) || "-1".equals(meetupcentral_org_id))
		{
			spMeetupChannelRow.setVisibility(View.VISIBLE);
			loadOrganizations();	
		}
	}

	 @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        outState.putInt("meetupType", meetupType);
	        outState.putInt("meetupSubscrbeNotificationType", meetupSubscrbeNotificationType);
	        outState.putInt("meetupSubscrbeNotificationFrequency", meetupSubscrbeNotificationFrequency);
	        outState.putInt("meetupUnSubscrbeNotificationType", meetupUnSubscrbeNotificationType);
	        outState.putInt("meetupUnSubscrbeNotificationFrequency", meetupUnSubscrbeNotificationFrequency);
	        // The channel position is read from the spinner itself, because no field tracks it.
	        outState.putInt("spMeetupCentrals", spMeetupCentrals.getSelectedItemPosition());
	        outState.putStringArrayList("meetup_orglist", meetup_orglist);
	        outState.putStringArrayList("meetup_orgidlist", meetup_orgidlist);
	        outState.putString("meetupcentral_org_id", meetupcentral_org_id);
	        outState.putString("meetupid", meetupid);
	        outState.putString("meetupName", meetupName);
	        outState.putString("meetupLocation", meetupLocation);
	        outState.putString("meetupDescription", meetupDescription);
	        outState.putString("meetupMaxAttendees", meetupMaxAttendees);
	        outState.putString("meetupDate", meetupDate);
	        outState.putString("meetupTime", meetupTime);
	        outState.putString("meetupTimeEnd", meetupTimeEnd);
	    }
	 
	 /**
	  * Fetches channels on a worker thread into fresh lists, filled in step for each "mo" element,
	  * keeping name and id at the same index. A null response or a parse error leaves them empty
	  * or partly filled. The shared lists are replaced and the adapter rebuilt on the UI thread
	  * afterwards.
	  */
	 void loadOrganizations() {
			final Runnable r = new Runnable() {
		        public void run() {
		        	// Runs on a worker thread because it makes a server request.
		        	String responseXml = Request.getAvailableMeetupChannelsAndOrganizations(sessionid, "0");
		        	final ArrayList<String> orgs = new ArrayList<String>();
		        	final ArrayList<String> ids = new ArrayList<String>();
		        	
		        	if (responseXml != null) {
		        		try {
							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
							DocumentBuilder db = dbf.newDocumentBuilder(); 
							InputSource is = new InputSource(); 
							is.setCharacterStream(new StringReader(responseXml)); 
							Document doc = db.parse(is);
							if(doc != null){
								NodeList list = doc.getElementsByTagName("mo");
								if (list != null) {      			     
									 for (int i = 0; i < list.getLength(); i++) {
										 Element n = (Element)list.item(i);
										 // Each display name gets the "Meetups @ " prefix. The id
										 // comes from the same "mo" element, so both lists grow
										 // together.
										 String meetupChannel = "Meetups @ " + Request._xmlNodeValue(n, "organizationname");
										 ids.add(Request._xmlNodeValue(n, "meetupcentral_org_id"));
										 orgs.add(meetupChannel);
									 }
								}
							}	        	    
						} catch (Exception e1) {
							e1.printStackTrace();
						}
		        	}
		        	
		        	runOnUiThread(new Runnable() {
						public void run() {
							// The id at the old position is remembered before the lists change, so
							// the selection follows the channel and not the index. For example, id
							// "7" at position 2 that arrives at position 0 is reselected at 0.
							int pos = spMeetupCentrals.getSelectedItemPosition();
							String selectedId = (pos >= 0 && pos < meetup_orgidlist.size()) ? meetup_orgidlist.get(pos) : null;
							meetup_orglist.clear();
							meetup_orglist.addAll(orgs);
							meetup_orgidlist.clear();
							meetup_orgidlist.addAll(ids);
							displayMeetupOrganizations();
							// When nothing was selected or the id is gone, the spinner keeps
							// whatever selection the new adapter gives it.
							int newPos = selectedId != null ? meetup_orgidlist.indexOf(selectedId) : -1;
							if (newPos >= 0)
								spMeetupCentrals.setSelection(newPos);
						}
					});
		        }
		    };
		    
		    Thread t = new Thread(r);
		    t.start();
		}
	 
	 void displayMeetupOrganizations() {
		    // Sets the spinner's adapter, so it must run on the UI thread; both callers ensure
		    // this.
		    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, meetup_orglist);
		    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spMeetupCentrals.setAdapter(dataAdapter);
		}
	 
	 /**
	  * Copies every view into the shared fields. When validate is true, it gathers every failure
	  * into one message dialog and returns false; with validate false it always returns true. The
	  * times are not read here, because the pickers already keep meetupTime and meetupTimeEnd.
	  */
	 protected Boolean getFieldValues(Boolean validate) {
		 String message = "";
		 meetupName = txtMeetupName.getText().toString();	        
	     meetupType = spMeetupType.getSelectedItemPosition();
	     meetupLocation = txtMeetupLocation.getText().toString();
	     meetupDescription = txtMeetupDescription.getText().toString();
	     meetupMaxAttendees = txtMeetupMaxAttendees.getText().toString();
	     meetupDate = txtMeetupDate.getText().toString();
	     meetupSubscrbeNotificationType = spMeetupSubscrbeNotificationType.getSelectedItemPosition();
	     meetupSubscrbeNotificationFrequency = spMeetupSubscrbeNotificationFrequency.getSelectedItemPosition();
	     meetupUnSubscrbeNotificationType = spMeetupUnSubscrbeNotificationType.getSelectedItemPosition();
	     meetupUnSubscrbeNotificationFrequency = spMeetupUnSubscrbeNotificationFrequency.getSelectedItemPosition();
	     
	     if(validate) {
	    	 // The channel check applies only when the user has to pick a channel. A position
	    	 // below 0 means the spinner has no selection, for example while the list is still
	    	 // empty.
	    	 if (("0".equals(meetupcentral_org_id) || "-1".equals(meetupcentral_org_id)) && spMeetupCentrals.getSelectedItemPosition() < 0)
	    		 message += getResources().getString(R.string.meetupchannel_invalid) + "\n";
	    	 	    	
	    	 //valid name
	    	 if (meetupName.length() < 10)
	    		 message += getResources().getString(R.string.meetupcreate_min_namelength) + "\n";
	    	 
	    	 //valid description
	    	 if (meetupDescription.length() < 10)
	    		 message += getResources().getString(R.string.meetupcreate_invalid_desc) + "\n";
	    	 
	    	//valid date
	    	if (!General.isValidDate(meetupDate, false)) 
	    		message += getResources().getString(R.string.meetupcreate_invalid_date) + "\n";
	    	
	    	//valid time
	    	if(meetupTime.length() < 4)
	    		 message += getResources().getString(R.string.meetupcreate_invalid_time) + "\n";
	    	 	    	 
	    	//valid time
	    	if(meetupTimeEnd.length() < 4)
	    		message += getResources().getString(R.string.meetupcreate_invalid_endtime) + "\n";
	    	
	    	//valid max attendees
	    	try {
	    		// Accepts -1 or any positive number: "0" and "-5" fail, while "-1" and "25" pass.
	    		// Text that is not an integer lands in the catch with the same message.
	    		if(meetupMaxAttendees.length() == 0 || Integer.parseInt(meetupMaxAttendees) == 0 || Integer.parseInt(meetupMaxAttendees) < -1)
	    			message += getResources().getString(R.string.meetupcreate_invalid_amount) + "\n";
	    	} catch (NumberFormatException e) {
	    		message += getResources().getString(R.string.meetupcreate_invalid_amount) + "\n";
	    	}
	    	 	    	 
	    	//date/time should be in future
	    	if (message.length() == 0) {
	    		meetupDate = General.cleanupDate(meetupDate);
	    		String datetime = meetupDate + " " + meetupTime;
	    		// The date and the "HH:mm:ss" start time are joined with a space for
	    		// General.isFutureDate.
	    		if (!General.isFutureDate(datetime))
	    			message = getResources().getString(R.string.meetupcreate_futuredate) + "\n";
	    	}
	    	
	    	if (message.length() > 0)
	    	{
	    		ShowOkMesage(message);
	    		return false;
	    	}
	     }
	    
	     return true;
	 }
	 
	 protected void setFieldValues() {
		 // Posts to the UI thread because downloadMeetup calls this from its worker thread.
		 runOnUiThread(new Runnable() {
				public void run() {
					txtMeetupName.setText(meetupName);
					spMeetupType.setSelection(meetupType);
					txtMeetupLocation.setText(meetupLocation);
					txtMeetupDescription.setText(meetupDescription);
					txtMeetupMaxAttendees.setText(meetupMaxAttendees);
					txtMeetupDate.setText(meetupDate);
					txtMeetupTime.setText(displayTime(meetupTime));
					txtMeetupTimeEnd.setText(displayTime(meetupTimeEnd));
					spMeetupSubscrbeNotificationType.setSelection(meetupSubscrbeNotificationType);
					spMeetupSubscrbeNotificationFrequency.setSelection(meetupSubscrbeNotificationFrequency);
					spMeetupUnSubscrbeNotificationType.setSelection(meetupUnSubscrbeNotificationType);
					spMeetupUnSubscrbeNotificationFrequency.setSelection(meetupUnSubscrbeNotificationFrequency);
					
					// A new meetup gets the create caption and a hidden Cancel, so the cancel
					// request can only be sent for an existing id.
					if ("0".equals(meetupid)) {
						textSave.setText(R.string.create);
						textCancel.setVisibility(View.GONE);
					}
					else 
						textSave.setText(R.string.update);
				}
			});
	}
	 
	/**
	 * Shows a progress dialog, then fetches and parses the meetup on a worker thread.
	 */
	void downloadMeetup() {
		this.showProgressDialog("");
		final Runnable r = new Runnable() {
	        public void run() {
	        	String responseXml = Request.getMeetup(sessionid, meetupid);
	        	if (responseXml != null) {
	        		try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
						DocumentBuilder db = dbf.newDocumentBuilder(); 
						InputSource is = new InputSource(); 
						is.setCharacterStream(new StringReader(responseXml)); 
						Document doc = db.parse(is);
						if(doc != null){
							// Server codes become spinner positions here, so these fields hold
							// positions like the rest of the form.
							meetupType = getMeetupTypeSelection(Request._xmlNodeValue(doc, "category"));
							meetupName = Request._xmlNodeValue(doc, "subject");
							meetupLocation = Request._xmlNodeValue(doc, "location");
							meetupDescription = Request._xmlNodeValue(doc, "description");
							meetupMaxAttendees = Request._xmlNodeValue(doc, "max_attendees");
							meetupDate = Request._xmlNodeValue(doc, "startdate");
							meetupTime = Request._xmlNodeValue(doc, "starttime");
							meetupTimeEnd = Request._xmlNodeValue(doc, "endtime");
							meetupSubscrbeNotificationType = getNotificationTypeSelection(Request._xmlNodeValue(doc, "subscribe_notification"));
							meetupSubscrbeNotificationFrequency = getNotificationFrequencySelection(Request._xmlNodeValue(doc, "subscribefrequency"));
							meetupUnSubscrbeNotificationType = getNotificationTypeSelection(Request._xmlNodeValue(doc, "unsubscribe_notification"));
							meetupUnSubscrbeNotificationFrequency = getNotificationFrequencySelection(Request._xmlNodeValue(doc, "unsubscribefrequency"));
						}	        	    
					} catch (Exception e1) {
						e1.printStackTrace();
					}
	        	}
	        	// Runs even after a null response or a parse error. The dialog then closes and
	        	// setFieldValues shows whatever the fields held, which are the defaults on a fresh
	        	// start.
	        	HideProgressDialog();
	        	setFieldValues();
	        }
	    };
	    
	    Thread t = new Thread(r);
	    t.start();
	}	 
	 
	 void uploadResult(boolean save) {
		    // A validation failure returns before any request is made or any thread is started.
		    if (!getFieldValues(true))
		    		return;
		    		    
		    if ("0".equals(meetupcentral_org_id) || "-1".equals(meetupcentral_org_id))
		    {
		    	// The chosen position indexes the parallel id list. This replaces "0" or "-1" for
		    	// good, so a retry after a server error skips both the channel check and this
		    	// lookup.
		    	meetupcentral_org_id = meetup_orgidlist.get(spMeetupCentrals.getSelectedItemPosition());
		    }
		    
			final Runnable r = new Runnable() {
		        public void run() {
		        	// Taken before the request, because a create replaces meetupid with the
		        	// server's id.
		        	Boolean bNew = "0".equals(meetupid);
		        	if(save) {
		        		// The same meetupDate fills both date arguments, and meetupid is "0" for a
		        		// create.
		        		String responseXml = Request.createMeetup(sessionid, 
		        									meetupid, 
		        									meetupcentral_org_id,
		        									getMeetupTypeValue(meetupType), 
		        									meetupName, 
		        									meetupLocation, 
		        									meetupDate, 
		        									meetupDate, 
		        									meetupTime, 
		        									meetupTimeEnd, 
		        									"0", 
		        									meetupDescription, 
		        									meetupMaxAttendees, 
		        									getNotificationTypeToValue(meetupSubscrbeNotificationType), 
		        									getNotificationFrequencyValue(meetupSubscrbeNotificationFrequency), 
		        									getNotificationTypeToValue(meetupUnSubscrbeNotificationType), 
		        									getNotificationFrequencyValue(meetupUnSubscrbeNotificationFrequency));
		        		// A refused or failed request is shown, and the screen stays with what was typed.
		        		if (!"0".equals(Request.GetXMLNodeValue(responseXml, "errorcode"))) {
		        			String error = Request.GetXMLNodeValue(responseXml, "errormessage");
		        			// When the response has no errormessage node, the generic server-error
		        			// string is shown instead.
		        			ShowOkMesage(error != null ? error : getResources().getString(R.string.servercomerror));
		        			return;
		        		}
		        		if (bNew) { // create
		        			// An accepted response without a meetupid leaves the id at "0", and the
		        			// caller still receives MEETUP_ADDED.
		        			meetupid = Request.GetXMLNodeValue(responseXml, "meetupid");
		        			if (meetupid == null)
		        				meetupid = "0";
		        		}
		        		CalendarUtil.updateCalendarNow();
		        	} else {
		        		// The cancel response is not read, so the caller gets MEETUP_REMOVED
		        		// whatever the server answered.
		        		Request.cancelMeetup(sessionid, meetupid);
		        		CalendarUtil.updateCalendarNow();
		        	}
		        	
		        	//Pass data back: 
		        	Intent intent = new Intent();
		        	// The result holds the id (the server's id for a new meetup) and a display row
		        	// whose status is "active" for a save or "canceled" for a cancel.
		        	intent.putExtra(MEETUP_ID, meetupid);
		        	intent.putExtra(MEETUP_DATA, createMeetupDisplayData(save ? "active" : "canceled"));
		        	if(!save)
		        		setResult(MEETUP_REMOVED, intent);
		        	else if (bNew)
		        		setResult(MEETUP_ADDED, intent);
			        else
			        	setResult(MEETUP_UPDATED, intent);
		        	
		        	// Finishing returns the chosen result code and intent to the activity that
		        	// started this screen.
		        	finish();
		        }
		    };
		    
		    Thread t = new Thread(r);
		    t.start();
		}
	 
	/**
	 * Builds one list row of eleven fields joined by the backspace character '\b', in this fixed
	 * order: 0, id, 0, status, name, location, "date time", "active", category text, 1, channel
	 * id. For example, id "42" with status "active" starts "0\b42\b0\bactive\b...".
	 */
	String createMeetupDisplayData(String status) {
			String listitem = "0";
	        listitem += "\b" + meetupid;
	        listitem += "\b0";
	        listitem += "\b" + status;
	        listitem += "\b" + meetupName;
	        listitem += "\b" + meetupLocation;
	        // The date and the 12-hour start time share one field, for example the cleaned date
	        // followed by " 1:05PM".
	        listitem += "\b" + meetupDate + " " + displayTime(meetupTime);
	        listitem += "\bactive";
	        // The category text comes from MeetupActivity's lookup of the category string built
	        // from the meetupType position.
	        listitem += "\b" + MeetupActivity.getMeetupTypeText(getMeetupTypeValue(meetupType));
	        listitem += "\b1";
	        listitem += "\b" + meetupcentral_org_id; // meetupchannel id
	        
	        return listitem;
	 }
}
