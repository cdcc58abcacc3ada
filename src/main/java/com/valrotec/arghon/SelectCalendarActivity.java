/*
 * Lets the user choose which device calendar to sync. Calendars are read from the calendar
 * provider on a background thread into three parallel lists (name, id, owner). They are shown in a
 * list that ticks the calendar saved in the sync settings. Tapping a row stops the sync timer,
 * saves the chosen calendar into the settings in shared preferences, starts the timer again and
 * returns the calendar name to the caller. The lists survive recreation through the saved instance
 * state.
 */
package com.valrotec.arghon;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import utility.CalendarSyncSettings;
import utility.CalendarUtil;

public class SelectCalendarActivity extends ArghonBaseActivity
{

	/**
	 * This is the preference key for the serialized sync settings; CALENDAR_NAME is the result
	 * extra key for the chosen calendar's name.
	 */
	private static String  CALENDAR_SYNC_INFO = "sync_calendar_info";
	private static String  CALENDAR_NAME = "sync_calendarname";
	/**
	 * The three lists are parallel: one index is one calendar in all three, and the id list stores
	 * the provider's calendar _ID as text.
	 */
	private List <String> calendarListNames = new ArrayList<String>();
	private List <String> calendarListUrl = new ArrayList<String>();
	private List <String> calendarListOwner = new ArrayList<String>();
	private CalendarSyncSettings syncSetting = new CalendarSyncSettings();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_calendar);
		
		// Without read access nothing loads here; the list loads from onRequestPermissionsResult
		// once access is granted.
		boolean canRead = checkPermission(permission.ACCESS_CALENDAR);
		// An empty string means nothing has been saved, so syncSetting keeps its initial state.
		String caldatasyncdata = m_pref.getString(CALENDAR_SYNC_INFO, "");
        if (!"".equals(caldatasyncdata))
        	syncSetting.serializeIn(caldatasyncdata);
        
		// After recreation the lists come from the bundle, so the provider is not queried again.
		if (savedInstanceState != null)
		{
			// Restore value of members from saved state
			calendarListNames = savedInstanceState.getStringArrayList("calendarListNames");
			calendarListUrl = savedInstanceState.getStringArrayList("calendarListUrl");
			calendarListOwner = savedInstanceState.getStringArrayList("calendarListOwner");
			
			populateLIstView();
		}
	    else if (canRead)
	    	loadCalendarList();
	}

	/** Reads the device's calendars and lists them (once reading calendars is allowed). */
	void loadCalendarList()
	{
		    // The provider query runs off the UI thread, and the list view is filled only
		    // afterwards on the UI thread.
		    showProgressDialog(getResources().getString(R.string.loading));
			new Thread(new Runnable() 
			{
			   public void run() 
			   {
				    GetCalendarList();
					HideProgressDialog();

					SelectCalendarActivity.this.runOnUiThread(new Runnable() 
		     		{
					    public void run() 
					    {
					    	populateLIstView();
					    }
		     		});
	  		   }
			}).start();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is checked, and any request code leads to loading.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			loadCalendarList();
	    
	}
	

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) 
	{
	  // Save the calendar lists
	  super.onSaveInstanceState(savedInstanceState);

	  // These casts hold because the lists are created as ArrayList and restored with
	  // getStringArrayList.
	  savedInstanceState.putStringArrayList("calendarListNames", (ArrayList<String>)calendarListNames);
	  savedInstanceState.putStringArrayList("calendarListUrl", (ArrayList<String>)calendarListUrl);
	  savedInstanceState.putStringArrayList("calendarListOwner", (ArrayList<String>)calendarListOwner);

	}

	private void GetCalendarList()
	{
	    ContentResolver cr = getContentResolver();
	    Uri uri = CalendarContract.Calendars.CONTENT_URI;   
	    // Queries every column of every calendar, with no selection and no sort order.
	    Cursor cur = cr.query(uri, null, 
	    						null,null, null); 
	    	    
	    
	    int nameColumn = cur.getColumnIndex(CalendarContract.Calendars.NAME);
	    int idColumn = cur.getColumnIndex(CalendarContract.Calendars._ID);
	    int idownerAccount = cur.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT);
	    	
	    // Rows are appended, so the lists must start empty; each row adds to all three lists in
	    // the same order.
	    while (cur.moveToNext()) 
        {
            Long calID = 0l;
            calID = cur.getLong(idColumn);
            String displayname = cur.getString(nameColumn);
            String owner = cur.getString(idownerAccount);
            
            calendarListOwner.add(owner);
            calendarListNames.add(displayname);
            calendarListUrl.add(calID.toString());
	    }
	    cur.close();
	    
	    // With no calendars, the user gets a toast and the screen closes. Otherwise the caller
	    // shows the list on the UI thread.
	    if (calendarListUrl.size() ==0)
	    {
	    	ShowToastMessage(R.string.nocalendsars);
	    	finish();
	    }
	    	
	    
	    
	}
	
	private void populateLIstView()
	{
			ArrayAdapter<String> adapter = new ContactListAdapter();
			ListView list = (ListView) findViewById(R.id.lstCalendars);
			list.setAdapter(adapter);
		
	}
	
	
	private class ContactListAdapter extends ArrayAdapter <String> 
    {
	    public ContactListAdapter()
	    {
	    	// The adapter is backed by the names list, and getView reads the id and owner lists at
	    	// the same position.
	    	super(SelectCalendarActivity.this, R.layout.calendar_selectlist_item,calendarListNames);
	    }
	
	    @Override
	    public View getView(int position, View itemView, ViewGroup parent) 
	    {
	    	String name = calendarListNames.get(position);  
	    	String url = calendarListUrl.get(position);
	    	String owner = calendarListOwner.get(position);
	    	
	    	// Recycled rows are reused; every text, the tick and the listener are set again below,
	    	// so no old values remain.
	    	if (itemView == null)
	    	itemView = getLayoutInflater().inflate(R.layout.calendar_selectlist_item, parent, false);
	    	
	        TextView txtdisplayname = (TextView) itemView.findViewById(R.id.txtdisplayname);
	        TextView txtcalendarurl = (TextView) itemView.findViewById(R.id.txtcalendarurl);
	        TextView txtcalendarowner = (TextView) itemView.findViewById(R.id.txtcalendarowner);
	        ImageView img_green_check = (ImageView) itemView.findViewById(R.id.img_green_check);
	        
   
	        txtdisplayname.setText(name);
	        txtcalendarurl.setText(url);
	        txtcalendarowner.setText(owner);
	        
	        // The tick shows only on the row whose id equals the saved calendar id.
	        if (syncSetting.getCalendarID().equals( txtcalendarurl.getText().toString()))
	        	img_green_check.setVisibility(View.VISIBLE);
	        else
	        	img_green_check.setVisibility(View.GONE);
	        

			itemView.setOnClickListener(new View.OnClickListener() 
			{
				 @Override
				 public void onClick(View v) 
				 {
				     // The row's root view must be a RelativeLayout. Values are read back from its
				     // text views, which getView filled for this position.
				     RelativeLayout itemView = (RelativeLayout)v;
				     TextView txtdisplayname = (TextView) itemView.findViewById(R.id.txtdisplayname);
				     TextView txtcalendarurl = (TextView) itemView.findViewById(R.id.txtcalendarurl);
				     TextView txtcalendarowner = (TextView) itemView.findViewById(R.id.txtcalendarowner);


				     Intent intent = new Intent();
				     SharedPreferences.Editor editor = m_pref.edit();
				     
				     // The timer is stopped before the settings change, and a new one is created
				     // only after the new settings are stored.
				     CalendarUtil.killCalendarSyncTimer();
				     
				     // Choosing a different calendar resets the sync settings first; choosing the
				     // same one again keeps them.
				     if (!syncSetting.getCalendarID().equals(txtcalendarurl.getText().toString()))
				    	 syncSetting.reset();
				     
				     syncSetting.setCalendarID(txtcalendarurl.getText().toString());
				     syncSetting.setCalendarName(txtdisplayname.getText().toString());
				     syncSetting.setCalendarOwner(txtcalendarowner.getText().toString());
				     
				     editor.putString(CALENDAR_SYNC_INFO, syncSetting.serialize());
				     // commit writes synchronously, so the settings are stored before the timer is
				     // created.
				     editor.commit();
				     
				     CalendarUtil.createCalendarSyncTimer(getApplicationContext());
				     
				     
				     // The caller gets RESULT_OK and the display name under sync_calendarname.
				     intent.putExtra(CALENDAR_NAME,txtdisplayname.getText().toString());
				     setResult(RESULT_OK, intent);
				     finish();
  
				 }
			 });

	        return itemView;
	    }
    }

}
