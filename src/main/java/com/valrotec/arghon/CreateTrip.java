/*
 * Lets the user set up a ride order: a pickup and a drop-off address, each held as address text
 * plus latitude/longitude strings and a marker on a Google map, along with passenger count,
 * service type and wheelchair option; it then sends the order and hands a result back to the
 * caller. Addresses come from the intent, from a recent-address history passed in and out as an
 * extra, from the device position, from long presses on the map, from picks in the two history
 * lists, or from typed text that is resolved when its field loses focus. Typed text goes to one of
 * three lookups chosen by addressLookupSource. Each lookup runs on a background thread, writes the
 * shared address fields and posts text and marker updates back with runOnUiThread. While a typed
 * lookup runs, processingAddress stops back, cancel and order from acting, and the markers must be
 * created by initMapMarkers before positionMarkers or a long press can move them.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import utility.GPSTracker;
import utility.General;
import utility.HtmlEmoticonImageHelper;
import utility.Request;

/**
 * Activity that is its own map long-press listener. A long press places whichever of the two
 * markers belongs to the field last marked active.
 */
public class CreateTrip extends FragmentActivity 
    						  implements GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener { 
    		
	/**
	 * Result code passed to setResult when the server accepts the order, together with the
	 * callback value and the updated address history.
	 */
	public final static int 		TRIP_CREATED = 19293;

	/**
	 * Locality of the current position as ';'-separated fields, read by mergeAddress, where fields
	 * 1, 2 and 4 are used. It is filled from a matching history entry or from the second part of a
	 * mode 2 reverse lookup.
	 */
	String							base_address = "";
	String							destination_latitude = "";
	String							destination_longitude = "";
	String							destination_address = "";
	String							pickup_latitude = "";
	String							pickup_longitude = "";
	String							pickup_address = "";
	/**
	 * Up to six entries, newest first, each "address\nlat;lng", joined by backspace characters
	 * ("\b"). It arrives and leaves as the "addresshistory" intent extra.
	 */
	String							addressHistory = "";
	/**
	 * Sent as "waitminutes". It changes only when the user accepts the server's offer in the error
	 * code 2 dialog.
	 */
	String							waitMinutes = "10";  
	String							sessionid = "";
	/**
	 * Lookup mode from the intent: "1" or "2" changes how addresses starting with a listed word
	 * are routed in addressLookupSource.
	 */
	String 							arghon_address_lookup = "";
	/**
	 * Which field a map long press fills. Focus changes and the two list toggles set these flags.
	 */
	Boolean							pickupFieldActive = true;
	Boolean							dropoffFieldActive = false;
	/**
	 * True from the moment a typed address is handed to a lookup thread until that thread ends.
	 * Back, cancel and order do nothing while it is set.
	 */
	Boolean							processingAddress = false;
	GPSTracker 						m_gps;
	Marker 							pickupMarker;
	Marker 							dropoffMarker;
	EditText 						txtpassengercount;
	EditText 						txtpickupaddress;
	EditText 						txtdropoffaddress;
	RadioButton 					black_car;
	RadioButton 					taxi;
	CheckBox 						wheelchair;

	RelativeLayout 					pickup_input_area;
	RelativeLayout 					dropoff_input_area;
	
	private GoogleMap 				mMap;
	ListView  						dropoff_List;
	ListView  						pickup_List;
	
	/**
	 * Backing list shared by both history adapters, so the pickup and drop-off lists always show
	 * the same entries.
	 */
	private List<String> pastAddressList = new ArrayList<String>();

	/**
	 * Turns missing intent extras or XML nodes into "", because the rest of the code tests
	 * emptiness with "".equals rather than null checks.
	 */
	protected String nonNull(String value) { return (value == null) ? "" : value; }


	/**
	 * A Toast can only be LENGTH_SHORT or LENGTH_LONG, so this shows a short toast and shows it
	 * again on every one-second tick for 6 seconds to keep the message up longer. The message is
	 * rendered as HTML, with images supplied by HtmlEmoticonImageHelper.
	 */
	public void ShowToastMessageLong(String msg)
	{
		
		runOnUiThread(new Runnable() {
		    
			public void run() {
				HtmlEmoticonImageHelper imagegetter = new HtmlEmoticonImageHelper(getApplicationContext());
				final Toast tag = Toast.makeText(getBaseContext(),Html.fromHtml(msg, imagegetter, null),
							Toast.LENGTH_SHORT);
                tag.show();
                // Ticks arrive about every 1000 ms, so the toast is re-shown roughly six times
                // plus once in onFinish. The timer is started inside runOnUiThread, so its
                // callbacks run on the main thread.
                new CountDownTimer(6000, 1000){

                    public void onTick(long millisUntilFinished) 
                    {
                        tag.show();
                    }

                    public void onFinish() 
                    {
                        tag.show();
                    }

                }.start();

			}
		});
	}
	
	
	/**
	 * Same re-show technique as ShowToastMessageLong, but for 10 seconds. It is used for the error
	 * code 1 message from the order request.
	 */
	public void ShowToastMessageVeryLong(String msg)
	{
		
		runOnUiThread(new Runnable() {
		    
			public void run() {
				HtmlEmoticonImageHelper imagegetter = new HtmlEmoticonImageHelper(getApplicationContext());
				final Toast tag = Toast.makeText(getBaseContext(),Html.fromHtml(msg, imagegetter, null),
							Toast.LENGTH_SHORT);
                tag.show();
                new CountDownTimer(10000, 1000){

                    public void onTick(long millisUntilFinished) 
                    {
                        tag.show();
                    }

                    public void onFinish() 
                    {
                        tag.show();
                    }

                }.start();

			}
		});
	}
	
	
	
	/**
	 * One LENGTH_LONG toast with the HTML message, centred vertically and shifted 200 pixels down.
	 * It can be called from any thread because it posts to the UI thread.
	 */
	public void ShowToastMessage(String msg)
	{
		
		runOnUiThread(new Runnable() {
		    
			public void run() {
				HtmlEmoticonImageHelper imagegetter = new HtmlEmoticonImageHelper(getApplicationContext());
				Toast toast = Toast.makeText(getBaseContext(),Html.fromHtml(msg, imagegetter, null),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 200);
				toast.show();
			}
		});
	}
	
	
	/**
	 * Looks for the history entry closest to the current GPS position within 80 units of the
	 * distance helper. If found, it sets the pickup text, coordinates and base_address from that
	 * entry and returns true. It returns false on empty history, when no entry is close enough, or
	 * when the chosen entry has neither 4 nor 5 address fields.
	 */
	boolean findCurrentAddAddressFromHistory()
	{
		long distance1;
		long distance2 = 999999;
		int activerow = -1;
		
    	if ("".equals(addressHistory))
    		return false;
    	
    	// Entries are separated by backspace characters; within an entry, "\n" separates the
    	// address from "lat;lng".
    	String s[] = addressHistory.split("\b");
    	for(int i = 0; i < s.length; i++) {
    		try
    		{
    			String[] supplements = s[i].split("\n");
    			String latlng[] = supplements[1].split(";");
    			
    			double latitude = Double.parseDouble(latlng[0]);
    			double longitude = Double.parseDouble(latlng[1]);
    			
    			distance1 = General.calculateDistanceInMetersFromLatLong(latitude, longitude, 
    					m_gps.getLatitude(), m_gps.getLongitude());
    			
    			// Keeps only the nearest entry under 80. For example, entries at 120, 50 and 30
    			// leave activerow on the third entry with distance2 = 30. Malformed entries throw,
    			// get logged in the catch, and are skipped.
    			if (distance1 < 80 && distance1 < distance2)
    			{
    				activerow = i;
    				distance2 = distance1;
    			}
    			
    		}catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	
    	if (activerow != -1)
    	{
    		String[] ad = s[activerow].split("\n");
    		String[] latlng = ad[1].split(";");
    		// Normalises the separators to a bare ';'. For example, "a, b, c d, e" first becomes
    		// "a,b,c d,e" and then splits into ["a", "b", "c d", "e"], which has four fields.
    		String[] k = ad[0].replaceAll(", ", ",").replaceAll(",", ";").replaceAll("; ", ";").replaceAll(" ;", ";").split(";");
    		// Four fields whose third contains a space: that space is turned into a field
    		// separator, so "a;b;c d;e" becomes the five-field base_address "a;b;c;d;e" that
    		// mergeAddress expects.
    		if (k.length == 4 && k[2].indexOf(" ") != -1)
    		{
    			base_address = pickup_address = ad[0];
    			pickup_latitude  = latlng[0];
    			pickup_longitude = latlng[1];
    			pickup_address   = ad[0].replaceAll(";", ", ");
    			base_address = k[0] + ";" + k[1] + ";" + k[2].replace(" ", ";") + ";" + k[3];
    			return true;
    		}
    		else if (k.length == 5)
    		{
    			// Five fields are already in the shape mergeAddress reads. The stored text is kept
    			// as base_address with only its separators normalised, and shown with ", " for
    			// display.
    			pickup_address = ad[0].replaceAll(";", ", ");
    			base_address = ad[0].replaceAll(",", ";").replaceAll("; ", ";").replaceAll(" ;", ";");
    			pickup_latitude  = latlng[0];
    			pickup_longitude = latlng[1];
    			return true;
    		}
    	}

    	return false;
	}
	
	
	
	/**
	 * Prepends an entry to addressHistory. The duplicate test is a case-insensitive substring
	 * search over the whole history string, so an address contained in any existing entry's text
	 * is not added again.
	 */
	void addAddress(String address, String latitude, String longitude)
	{
		// avoids that the same address is inserted twice
		if (addressHistory.toLowerCase(Locale.getDefault()).indexOf(address.toLowerCase(Locale.getDefault())) == -1)
		{
	    	if ("".equals(addressHistory))
	    		addressHistory = address + "\n" + latitude + ";" + longitude;
	    	else
	    	{
	    		// New entries go to the front, so when orderTaxi adds destination and then pickup,
	    		// the pickup ends up as the newest entry.
	    		addressHistory = address + "\n" + latitude + ";" + longitude + "\b" + addressHistory;
	    		String s[] = addressHistory.split("\b");
	    		// Keeps the six newest entries. For example, adding a seventh gives s.length == 7,
	    		// and the rebuilt string holds s[0] to s[5], dropping the oldest.
	    		if (s.length > 6)
	    		{
	    			addressHistory = "";
	    			for(int i = 0; i < 6; i++)
	    			{
	    				if (i == 0)
	    					addressHistory = s[0];
	    				else
	    					addressHistory += ("\b" + s[i]);
	    			}
	    		}
	    	}
		}
	}
	
	
	
	
	
	/**
	 * List adapter over pastAddressList, used for both the pickup and the drop-off history lists.
	 */
	private class AddressListAdapter extends ArrayAdapter<String> {
		public AddressListAdapter() {
			super(CreateTrip.this, R.layout.list_item_generic, pastAddressList);
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			
			// Shows only the address part of the "address\nlat;lng" entry.
			String address = pastAddressList.get(position).split("\n")[0];
			
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(R.layout.list_item_generic, parent, false);
			}
			
			TextView txtText = (TextView) itemView.findViewById(R.id.txttext);
			TextView txtexternal_command = (TextView) itemView.findViewById(R.id.txtexternal_command);
			txtText.setText(address);
			// The full entry is stored in a second text view so the click handler can read the
			// coordinates back from the row itself.
			txtexternal_command.setText(pastAddressList.get(position));
			
			
			itemView.setOnClickListener( new View.OnClickListener() {
				
			    @Override
			    public void onClick(View v)  {
			        TextView txtexternal_command = (TextView ) v.findViewById(R.id.txtexternal_command);
			        
	    			// The list is identified by its layout surroundings: if the row's grandparent
	    			// view contains the drop-off text field, the pick sets the destination,
	    			// otherwise it sets the pickup. Changing the layout nesting changes which
	    			// field a pick fills.
	    			View vp = (View) v.getParent().getParent();
	        		String address[] = txtexternal_command.getText().toString().split("\n");
	        		
	        		// Sets the address and coordinates directly from the stored entry, with no
	        		// lookup, then moves the markers and hides the list.
	        		if (vp.findViewById(R.id.txtdropoffaddress) != null)
	        		{
	        			destination_address = address[0];
	        			destination_latitude = address[1].split(";")[0];
	        			destination_longitude = address[1].split(";")[1];
	        			positionMarkers();
	            		txtdropoffaddress.setText(destination_address);
	            		dropoff_List.setVisibility(View.GONE);
	        		}
	        		else
	        		{
	        			pickup_address = address[0];
	        			pickup_latitude = address[1].split(";")[0];
	        			pickup_longitude = address[1].split(";")[1];
	        			positionMarkers();
	            		txtpickupaddress.setText(pickup_address);
	            		pickup_List.setVisibility(View.GONE);
	        		}
	        		
			    }  
			});  
			
	        return itemView;
		}
	}
	
	
	
	
	/**
	 * Copies each history entry into pastAddressList and attaches a new adapter to each list on
	 * the UI thread. It does nothing when the history is empty and is called once, from onCreate.
	 */
	private void populateListView()
	{
		if ("".equals(addressHistory))
			return;

    	String s[] = addressHistory.split("\b");
    	for(int i = 0; i < s.length; i++) {
    		pastAddressList.add(s[i]);
    	}
		
    	runOnUiThread(new Runnable() {
		    
			public void run() {
	 		   pickup_List.setAdapter(new AddressListAdapter());
			   dropoff_List.setAdapter(new AddressListAdapter());
			}
		});
    	
	}
	
	
	
	
	public void slideoutOnLeftSide()
    {
    	// overridePendingTransition must follow finish() straight away to take effect, which is
    	// why every caller runs it right after finishing.
    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
	
	
	
	/**
	 * Creates both markers once; later calls do nothing because pickupMarker is no longer null.
	 * This matters because onCreate calls it twice on the restore path.
	 */
	void initMapMarkers()
	{
		if (pickupMarker == null)
		{
			String pickup = getResources().getString(R.string.pickup_address);
			String dropoffp = getResources().getString(R.string.pickup_address);
			LatLng currentloc = new LatLng(m_gps.getLatitude(), m_gps.getLongitude());
	        // Centres the map on the GPS position at zoom 14, with the pickup marker there (hue
	        // 180).
	        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentloc , 14.0f));
	        pickupMarker = mMap.addMarker(new MarkerOptions()
					.position(currentloc)
					.title(pickup).snippet(pickup)
					.icon(BitmapDescriptorFactory.defaultMarker(180.0f)));

			// The drop-off marker (hue 0) starts at 0,0 and is moved only once destination
			// coordinates are set and positionMarkers runs.
			LatLng droploc     = new LatLng(0, 0);
			dropoffMarker = mMap.addMarker(new MarkerOptions()
					.position(droploc)
					.title(dropoffp).snippet(dropoffp)
					.icon(BitmapDescriptorFactory.defaultMarker(0.0f)));
		}
	}
	
	
	
	
	/**
	 * Moves each marker whose latitude string is non-empty, and when both are set, picks a zoom
	 * level from the distance between them. It must run on the UI thread, and only after
	 * initMapMarkers.
	 */
	void positionMarkers()
	{
		
		if (!"".equals(pickup_latitude))
		{
			LatLng point = new LatLng(Double.parseDouble(pickup_latitude), Double.parseDouble(pickup_longitude));
			pickupMarker.setPosition(point);
		}
		
		if (!"".equals(destination_latitude))
		{
			LatLng point = new LatLng(Double.parseDouble(destination_latitude), Double.parseDouble(destination_longitude));
			dropoffMarker.setPosition(point);
		}
		
		
		if (!"".equals(pickup_latitude) && !"".equals(destination_latitude))
		{
			// The helper's result is divided by 1000 before it is compared with the zoom
			// thresholds.
			double distance = General.calculateDistanceInMetersFromLatLong(
					Double.parseDouble(pickup_latitude),
					Double.parseDouble(pickup_longitude),
					Double.parseDouble(destination_latitude),
					Double.parseDouble(destination_longitude)) / 1000;
			
			// Larger separation gives a wider view. For example, a value of 4.2 fails the >10 and
			// >6 tests, passes >3, and zooms to 13; a value of 2 falls through to 14.
			if (distance > 10)
				mMap.animateCamera(CameraUpdateFactory.zoomTo(10.0f));
			else if (distance > 6)
				mMap.animateCamera(CameraUpdateFactory.zoomTo(11.0f));
			else if (distance > 3)
				mMap.animateCamera(CameraUpdateFactory.zoomTo(13.0f));
			else 
			{
				mMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f));
				// animateCamera only starts an animation, so this reads the zoom as it was before
				// the call. If that was below 13, the camera jumps to the midpoint of the two
				// points at zoom 14.
				if (mMap.getCameraPosition().zoom < 13.0f)
				{
					LatLng point = new LatLng(
							(Double.parseDouble(pickup_latitude)  + Double.parseDouble(destination_latitude)) / 2,
							(Double.parseDouble(pickup_longitude) + Double.parseDouble(destination_longitude)) / 2);
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 14.0f));
				}
			}
				
		}
		
	}
	

	@Override  
	public void onMapClick(LatLng point) {  

	} 
	

	/**
	 * Places the marker of the active field at the pressed point, stores its coordinates right
	 * away, and fetches the address text on a new thread with mode 1. If neither field is active,
	 * nothing changes apart from hiding the lists.
	 */
	@Override
	public void onMapLongClick(LatLng point) {
		final Double lat = point.latitude;
		final Double lng = point.longitude;
		dropoff_List.setVisibility(View.GONE);
		pickup_List.setVisibility(View.GONE);
		
		if (pickupFieldActive)
		{
			pickupMarker.setPosition(point);
			pickup_latitude = lat.toString();
			pickup_longitude = lng.toString();
			
			(new Thread(new Runnable() {
			    @Override
			    public void run(){
			    	// Runs off the main thread because Request.getLocationAddress is a network
			    	// lookup; only the text field update is posted back to the UI thread.
			    	pickup_address = Request.getLocationAddress(lat.toString(), lng.toString(), 1);
			    	runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	txtpickupaddress.setText(pickup_address);
						}
			    	});
			    
			    }
			})).start();
		}
		else if (dropoffFieldActive)
		{
			dropoffMarker.setPosition(point);
			destination_latitude = lat.toString();
			destination_longitude = lng.toString();

			(new Thread(new Runnable() {
			    @Override
			    public void run(){
			    	destination_address = Request.getLocationAddress(lat.toString(), lng.toString(), 1);
			    	runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	txtdropoffaddress.setText(destination_address);
						}
			    	});
					 
			    }
			})).start();
		}
		
	}

	
	

	/**
	 * Accepts every lookup result that has more than three comma-separated parts. For shorter
	 * results it requires at least one word of the typed text's first comma part to occur in the
	 * result's first part. For example, typed "central station, x" against "Central Station, Town"
	 * matches on "central" and returns true.
	 */
	public boolean isFullAddress(String editedAddress, String secondaryAddress)
	{
		boolean fits = true;
		String s = secondaryAddress.toLowerCase(Locale.getDefault());
		String s1 = editedAddress.toLowerCase(Locale.getDefault());
		String adp[] = s.split(",");
		if (adp.length <= 3) // short address. Check if the name of the location is contained in the edited address.
		{
			String search[] = s1.split(",")[0].split(" ");
			fits = false;
			for(int i = 0; i < search.length; i++)
			{	
				if (adp[0].indexOf(search[i]) != -1)
				{
					fits = true;
					break;
				}
			}
		}
		return fits;
	}
	
	
	
	// the address will be left unchanged if it can't be found
	void getAddress(String address, boolean destination)
	{
		// Runs on a lookup thread. The response is "lat,lng;address" or "", and UI updates are
		// posted back with runOnUiThread.
		String response = Request.getLatLngFromAddress(address);

		if (!"".equals(response))
		{
			String addressparts[] = response.split(";"); // latlon ; address
			String latlng[] = addressparts[0].split(",");
			
			// A non-empty response that isIsFullAddress rejects changes nothing, so the previous
			// address and coordinates stay.
			if (isFullAddress(address, addressparts[1]))
			{
				if (destination)
				{
					destination_address = addressparts[1];
					destination_latitude = latlng[0];
					destination_longitude = latlng[1];
					runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	 txtdropoffaddress .setText(destination_address);
					    	 positionMarkers();
						}
					});
					 	
				}
				else
				{
					pickup_address = addressparts[1];
					pickup_latitude = latlng[0];
					pickup_longitude = latlng[1];
					runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	txtpickupaddress.setText(pickup_address);
					    	positionMarkers();
						}
					});
				}
			}
		}
		else
		{
			// On no result, only the coordinates are cleared. The address text stays, and
			// orderTaxi then fails to parse the empty coordinates and reports the distance as too
			// short.
			if (destination)
			{
				destination_latitude = "";
				destination_longitude = "";
			}
			else
			{

				pickup_latitude = "";
				pickup_longitude = "";
			}
		}
	}
	
	
	
	/**
	 * Looks the typed text up with the server, passing the session and current GPS position. Error
	 * code "0" means success; any other code, including a missing one, clears that side's
	 * coordinates.
	 */
	void getArghonAddress(String address, boolean destination)
	{
		String response = Request.lookupAddress(sessionid, address, m_gps.getLatitudeString(), m_gps.getLongitudeString());
		String errorcode = Request.GetXMLNodeValue(response, "errorcode");
	
		if ("0".equals(errorcode))
		{	
			if (destination)
			{
				// Latitude and longitude go through nonNull, so positionMarkers sees "" rather
				// than null and skips the marker when they are absent. The address is not wrapped
				// this way.
				destination_address = Request.GetXMLNodeValue(response, "address");
				destination_latitude = nonNull(Request.GetXMLNodeValue(response, "latitude"));
				destination_longitude = nonNull(Request.GetXMLNodeValue(response, "longitude"));
				runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				    	 txtdropoffaddress .setText(destination_address);
				    	 positionMarkers();
					}
				});
				 	
			}
			else
			{
				pickup_address = Request.GetXMLNodeValue(response, "address");
				pickup_latitude = nonNull(Request.GetXMLNodeValue(response, "latitude"));
				pickup_longitude = nonNull(Request.GetXMLNodeValue(response, "longitude"));
				runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				    	txtpickupaddress.setText(pickup_address);
				    	positionMarkers();
					}
				});
			}
		}
		else
		{
			if (destination)
			{
				destination_latitude = "";
				destination_longitude = "";
			}
			else
			{

				pickup_latitude = "";
				pickup_longitude = "";
			}
		}
	}
	
	

	/**
	 * Lowercases the typed address and adds missing locality parts from base_address, whose ';'
	 * fields 1, 2 and 4 are taken as city, postal code and country. Without a base address of five
	 * fields (not yet looked up, or not kept over a rebuild) the typed text is returned as it is.
	 */
	String mergeAddress(String s, String base_address)
	{
		// " " at start and end of string is to make comparison availabe for start and end strings
		String orig = s;
		String s1 = (" " + s.toLowerCase(Locale.getDefault()).trim() + " ").replaceAll(",", " ");
		// The typed text is padded with spaces and has commas turned into spaces, so a padded
		// city, postal code or country matches only as whole words, including at the start or end.
		// For example, "Main St 5" becomes " main st 5 ".
		String addressparts[] = base_address.toLowerCase(Locale.getDefault()).split(";");
		if (addressparts.length < 5)
			return orig;
		String c = " " + addressparts[1].trim() + " ";
		String p = " " + addressparts[2].trim() + " ";
		String country = " " + addressparts[4].trim() + " ";
		
		// Nothing is added when the country or postal code is already typed. If only the city is
		// present, the text after it is cut off and the country appended. If neither is present,
		// the postal code and country are appended. For example, with base
		// "x;springfield;12345;y;usa", "Main St 5" becomes "Main St 5,  12345 ,  usa ", because
		// the padded parts keep their spaces.
		if (!(s1.indexOf(country) != -1 || s1.indexOf(p) != -1))
		{
			if (s1.indexOf(c) != -1)
			{
				// drop what follows the city name and append the country
				String state = "";
				// The limit -1 keeps trailing empty parts, so substring[1] always exists once the
				// city was found. For example, " main st 5 springfield il " yields "il ", and the
				// result is "main st 5 springfield,  usa ".
				String substring[] = s1.split(c, -1);
				state = substring[1];
				orig = s1.replace(state, "").replace("  ", " ").trim() + ", " + country;
			}
			else // no city name, no postal code
				orig += (", " + p + ", " + country);
		}
		
		return orig;
	}
	
	
	
	// 1: use same city code, 2: use google search, 3: use arghon lookup
	int addressLookupSource(String address)
	{
		// Returns 0 when the cleaned text is empty. No lookup case matches 0, so the focus
		// listeners just clear processingAddress.
		int operation = 0;
		// Each resource list is wrapped in "\n", so a word is looked up as "\nword\n" and only
		// matches a whole line of the list.
		String abbrev = "\n" + getResources().getString(R.string.street_abbreviations) + "\n";
		String place_name_filter = "\n" + getResources().getString(R.string.place_name_filter) + "\n";
		String nearest = "\n" + getResources().getString(R.string.nearest) + "\n";
		String familynames = "\n" + getResources().getString(R.string.familynames) + "\n";

		// Drops commas, turns dots into spaces, collapses double spaces, trims and lowercases. For
		// example, "St. Main, 5" becomes "st main 5".
		String address1 = address.replaceAll(",", "").replaceAll("\\.", " ").replaceAll("  ", " ").trim().toLowerCase(Locale.getDefault());
		if (!"".equals(address1))
		{
			// Cleaned input of 3 or 4 characters always goes to the server lookup. Lengths 1 and 2
			// fall through to the word checks.
			if (address1.length() >= 3 && address1.length() <= 4) // short input goes to the arghon lookup
				operation = 3;
			else
			{
				// address starting with "nearest" or family name cannot be geocoded with Google.
				String[] addressParts = address1.split(" ");

				int partCount = 0;
				// Only the first two words are checked against the nearest and family-name lists.
				while((partCount < 2) && (partCount < addressParts.length))
				{
					// In mode "2", a listed word always means the server lookup. In mode "1", it
					// means a plain geocode when the last word is a place name that is not a
					// street abbreviation, and the server lookup otherwise. In any other mode
					// these words are ignored.
					if ("2".equals(arghon_address_lookup) 
							&& (nearest.indexOf("\n" + addressParts[partCount] + "\n") != -1
							|| familynames.indexOf("\n" + addressParts[partCount] + "\n") != -1))
						return 3;
					else if ("1".equals(arghon_address_lookup) 
							&& (nearest.indexOf("\n" + addressParts[partCount] + "\n") != -1
							|| familynames.indexOf("\n" + addressParts[partCount] + "\n") != -1))
					{
						if (place_name_filter.indexOf("\n" + addressParts[addressParts.length - 1] + "\n") != -1
							&& abbrev.indexOf("\n" + addressParts[addressParts.length - 1] + "\n") == -1)
						{
						   return 2;
						}
						return 3;
					}
					partCount++;
				}
				
				// Without such a word, a last word that is a place name (and not a street
				// abbreviation) is geocoded as typed; anything else is first completed with the
				// local city, postal code and country by mergeAddress.
				if (place_name_filter.indexOf("\n" + addressParts[addressParts.length - 1] + "\n") != -1
					&& abbrev.indexOf("\n" + addressParts[addressParts.length - 1] + "\n") == -1)
				{
					operation = 2;
				}
				else
					operation = 1;
			}
		}
		
		return operation;
	}
	
	

	
	public void img_backbutton_click(View v)
	{
		finish();
	}
	
	
	
	
	/**
	 * The custom title feature must be requested before setContentView and filled after it, which
	 * fixes the order of the first lines here.
	 */
	@Override                                 
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.activity_createtrip);   
    	

	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_save_cancel_button);
	    
	    TextView textSave = (TextView) findViewById(R.id.textSave);
	    TextView textCancel = (TextView) findViewById(R.id.textCancel);
	    TextView textWindowCaption = (TextView) findViewById(R.id.textWindowCaption);
	    textSave.setText(R.string.order);
	    textCancel.setText(R.string.close);
	    textWindowCaption.setText(R.string.createtrip);
    	// The Order and Close texts in the custom title bar act as the buttons. Close, like the
    	// back key, is ignored while a lookup is running.
    	mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    	mMap.setOnMapLongClickListener(this);
        
    	((TextView)findViewById(R.id.textSave)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	btnCreateTrip_Click(v);
		    }
		});
    	
    	((TextView)findViewById(R.id.textCancel)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (!processingAddress)
		    	{
					finish();
					slideoutOnLeftSide();
		    	}
		    }
		});

    	m_gps = GPSTracker.createGPS(this);
    	
        txtpassengercount = (EditText) findViewById(R.id.txtpassengercount);
        txtpickupaddress = (EditText) findViewById(R.id.txtpickupaddress);
        txtdropoffaddress = (EditText) findViewById(R.id.txtdropoffaddress);
        black_car = (RadioButton) findViewById(R.id.black_car);
        taxi = (RadioButton) findViewById(R.id.taxi);
        wheelchair = (CheckBox) findViewById(R.id.wheelchair);
        
        pickup_input_area = (RelativeLayout)findViewById(R.id.pickup_input_area);
        dropoff_input_area = (RelativeLayout)findViewById(R.id.dropoff_input_area);
		dropoff_List = (ListView) findViewById(R.id.dropoff_List);
		pickup_List = (ListView) findViewById(R.id.pickup_List);

		
		// History and session id are read on every creation, whether the activity is new or
		// restored.
		addressHistory = nonNull(getIntent().getStringExtra("addresshistory"));
		sessionid = nonNull(getIntent().getStringExtra("sessionid"));
		txtpickupaddress.requestFocus();
        
		// On a rebuild, fields, choices and coordinates come from the bundle, and the markers are
		// placed right away. base_address is not in the bundle, so mergeAddress gets "" and
		// returns typed text unchanged until it is set again.
		if (savedInstanceState != null)
		{
        	txtpassengercount.setText  (savedInstanceState.getString("txtpassengercount"));
        	txtpickupaddress.setText   (savedInstanceState.getString("txtpickupaddress"));
        	txtdropoffaddress.setText  (savedInstanceState.getString("txtdropoffaddress"));
        	black_car.setChecked       (savedInstanceState.getBoolean("black_car", false));
        	// The taxi button is derived as the opposite of the saved black_car flag; the saved
        	// "taxi" value is not read.
        	taxi.setChecked            (!savedInstanceState.getBoolean("black_car", false));
        	wheelchair.setChecked      (savedInstanceState.getBoolean("wheelchair", false));
        	destination_latitude = savedInstanceState.getString("destination_latitude");
        	destination_longitude = savedInstanceState.getString("destination_longitude");
        	destination_address = savedInstanceState.getString("destination_address");
        	pickup_latitude = savedInstanceState.getString("pickup_latitude");
        	pickup_longitude = savedInstanceState.getString("pickup_longitude");
        	pickup_address = savedInstanceState.getString("pickup_address");
    		arghon_address_lookup = savedInstanceState.getString("arghon_address_lookup");
    		processingAddress = savedInstanceState.getBoolean("processingAddress", false);

    		initMapMarkers();
    	    positionMarkers();
		}
		else
		{
			// On a fresh start, the destination comes from the "formatteddata" XML, or failing
			// that from the "mapcoordinates" XML (using its "maptitle" as the address). Either way
			// only the text and fields are set; the marker moves at the next positionMarkers call.
			String formatteddataXML = nonNull(getIntent().getStringExtra("formatteddata"));
			String mapcoordinates = nonNull(getIntent().getStringExtra("mapcoordinates"));
	    	arghon_address_lookup = nonNull(getIntent().getStringExtra("arghon_address_lookup"));
	    	
	    	if (!"".equals(formatteddataXML))
	    	{
	    		destination_latitude = nonNull(Request.GetXMLNodeValue(formatteddataXML, "latitude"));
	    		destination_longitude = nonNull(Request.GetXMLNodeValue(formatteddataXML, "longitude"));
	    		destination_address = nonNull(Request.GetXMLNodeValue(formatteddataXML, "address"));
		    	txtdropoffaddress.setText(destination_address);
	    	}
	    	else if (!"".equals(mapcoordinates))
	    	{
	    		destination_latitude = nonNull(Request.GetXMLNodeValue(mapcoordinates, "latitude"));
	    		destination_longitude = nonNull(Request.GetXMLNodeValue(mapcoordinates, "longitude"));
	    		destination_address = nonNull(Request.GetXMLNodeValue(mapcoordinates, "maptitle"));
		    	txtdropoffaddress.setText(destination_address);
	    	}
	    	
	    	
	    	// pickup address
	    	pickup_latitude = m_gps.getLatitudeString();
	    	pickup_longitude = m_gps.getLongitudeString();
	    	
	    	// Pickup coordinates start at the GPS position. A nearby history entry supplies the
	    	// text and base_address at once; otherwise a mode 2 reverse lookup runs on a thread.
	    	if (findCurrentAddAddressFromHistory()) 
	    		txtpickupaddress.setText(pickup_address);
	    	else
	    	{
	                (new Thread(new Runnable() {
					    @Override
					    public void run(){
					    	// Mode 2 returns two parts separated by a backspace character: the
					    	// display address first, then the ';'-separated base address.
					    	base_address = Request.getLocationAddress(m_gps.getLatitude().toString(), m_gps.getLongitude().toString(), 2);
					    	pickup_address = base_address.split("\b")[0];
					    	base_address = base_address.split("\b")[1];
					    	
							runOnUiThread(new Runnable() {
							    @Override
							    public void run() {
							    	txtpickupaddress.setText(pickup_address);
								}
							});
					    }
					})).start();
	    	}
		}
		

        // Runs on both paths. On the restore path the markers already exist, so this
        // initMapMarkers call does nothing.
        populateListView();
		initMapMarkers();

        txtpickupaddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	public void onFocusChange(View v, boolean hasFocus){
        		final String address = txtpickupaddress.getText().toString().trim();
        		
        		// Gaining focus records the current text as the pickup address, so that on leaving
        		// the field a lookup runs only if the text was edited.
        		if (hasFocus){
        			pickup_address = address;
        			pickupFieldActive = true;
        			pickup_input_area.setBackground(General.getDrawable(getApplicationContext(), R.drawable.textinputborder_green));
        			dropoff_input_area.setBackground(General.getDrawable(getApplicationContext(), R.drawable.textinputborder));
        		}
        		else {
        			pickupFieldActive = false;
        			pickup_input_area.setBackground(General.getDrawable(getApplicationContext(), R.drawable.textinputborder));
        			
        			// The comparison ignores case, so changing only capitalisation starts no
        			// lookup. Emptying the field clears the address but keeps the coordinates.
        			if (!pickup_address.equalsIgnoreCase(address))
        			{
        				if ("".equals(address))
  		    			{
	    					pickup_address = "";
	    				}
        				else 
        				{
        					// Set before the thread starts, so back, cancel and order are blocked
        					// from the moment the field loses focus until the lookup ends.
        					processingAddress = true;
		    				(new Thread(new Runnable() {
					            @Override
								public void run(){
					    			// 1 completes the text with the local locality and geocodes
					    			// it, 2 geocodes the text as typed, and 3 asks the server; 0
					    			// does nothing.
					    			switch(addressLookupSource(address))
					    			{
						    			case 1:
						    				getAddress(mergeAddress(address, base_address), false);
						    				break;
						    			case 2:
						    				getAddress(address, false);
						    				break;
						    			case 3:
						    		    	getArghonAddress(address, false);
						    		    	break;
					    			}
					    			processingAddress = false;
					            }
					        })).start();
        				}
	    			}
        		}
        	}
        });
        
        // Same flow as the pickup listener but for the destination, with a red border and the
        // destination flag passed to the lookups.
        txtdropoffaddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	public void onFocusChange(View v, boolean hasFocus){
        		final String address = txtdropoffaddress.getText().toString().trim();
        		
        		if (hasFocus){
        			dropoffFieldActive = true;
        			destination_address = txtdropoffaddress.getText().toString();
        			dropoff_input_area.setBackground(General.getDrawable(getApplicationContext(), R.drawable.textinputborder_red));
        			pickup_input_area.setBackground(General.getDrawable(getApplicationContext(), R.drawable.textinputborder));
        		}
        		else {
        			dropoffFieldActive = false;
        			dropoff_input_area.setBackground(General.getDrawable(getApplicationContext(), R.drawable.textinputborder));
        			
        			if (!destination_address.equalsIgnoreCase(address))
        			{
        				if ("".equals(address))
	    				{
	    					destination_address = "";
	    				}
        				else
        				{
		    				processingAddress = true;
		    				(new Thread(new Runnable() {
					            @Override
								public void run(){
					    			switch(addressLookupSource(address))
					    			{
						    			case 1:
						    				getAddress(mergeAddress(address, base_address), true);
						    				break;
						    			case 2:
						    				getAddress(address, true);
						    				break;
						    			case 3:
						    		    	getArghonAddress(address, true);
						    		    	break;
					    			}
					    			processingAddress = false;
					            }
					        })).start();
        				}
	    			}
        		}
        	}
        });
        
	}

	
	
	
	
	
	/**
	 * Saves the field texts, both coordinate pairs, both addresses, the lookup mode and the three
	 * choices. onCreate reads the same keys, except "taxi", which it derives from "black_car".
	 */
	@Override                                 
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	savedInstanceState.putString("txtpassengercount", txtpassengercount.getText().toString());
    	savedInstanceState.putString("txtpickupaddress", txtpickupaddress.getText().toString());
    	savedInstanceState.putString("txtdropoffaddress",txtdropoffaddress.getText().toString());
    	savedInstanceState.putString("destination_latitude", destination_latitude);
    	savedInstanceState.putString("destination_longitude", destination_longitude);
    	savedInstanceState.putString("destination_address", destination_address);
    	savedInstanceState.putString("pickup_latitude", pickup_latitude);
    	savedInstanceState.putString("pickup_longitude", pickup_longitude);
    	savedInstanceState.putString("pickup_address", pickup_address);
    	savedInstanceState.putString("arghon_address_lookup", arghon_address_lookup);
    	savedInstanceState.putBoolean("black_car", black_car.isChecked());
    	savedInstanceState.putBoolean("taxi", taxi.isChecked());
    	savedInstanceState.putBoolean("wheelchair", wheelchair.isChecked());
    }
	
	
    
	
	/**
	 * Makes the pickup the field a long press fills and toggles its history list. The border is
	 * highlighted only when the list is opened.
	 */
	public void toggle_pickup_list_click(View v)
	{
		dropoffFieldActive = false;
		pickupFieldActive = true;
        
    	if (pickup_List.getVisibility() == View.GONE)
    	{
    		pickup_input_area.setBackground(General.getDrawable(getApplicationContext(), R.drawable.textinputborder_green));
    		dropoff_input_area.setBackground(General.getDrawable(getApplicationContext(), R.drawable.textinputborder));
    		pickup_List.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		pickup_List.setVisibility(View.GONE);		
    	}
	}
	
	
	
	/**
	 * Drop-off counterpart of toggle_pickup_list_click, with the red border.
	 */
	public void toggle_dropoff_list_click(View v)
	{
		dropoffFieldActive = true;
		pickupFieldActive = false;
		
    	if (dropoff_List.getVisibility() == View.GONE)
    	{
    		dropoff_input_area.setBackground(General.getDrawable(getApplicationContext(), R.drawable.textinputborder_red));
    		pickup_input_area.setBackground(General.getDrawable(getApplicationContext(), R.drawable.textinputborder));
    		dropoff_List.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		dropoff_List.setVisibility(View.GONE);		
    	}
	}
	
	
	
	/**
	 * The back key is ignored while a typed address lookup is still running.
	 */
	@Override
	public void onBackPressed() 
	{
		if (!processingAddress)
		{
			super.onBackPressed();
			slideoutOnLeftSide();
		}
	}
	
	
	
	
	/**
	 * Builds the XML order body from the current fields. Service type is "limousine" when the
	 * black car option is checked, otherwise "taxi"; wheelchair access is sent as "1" or "0";
	 * "ulatitude"/"ulongitude" carry the device position at send time.
	 */
	public String createRequestPayload()
	{

        final String strPayload = "<request>\r\n"
        	+ Request.createXmlNodeMini("destination_address", destination_address)
        	+ Request.createXmlNodeMini("destination_latitude", destination_latitude)
        	+ Request.createXmlNodeMini("destination_longitude", destination_longitude)
        	+ Request.createXmlNodeMini("pickup_address", pickup_address) 
        	+ Request.createXmlNodeMini("pickup_latitude", pickup_latitude) 
        	+ Request.createXmlNodeMini("pickup_longitude", pickup_longitude) 
        	+ Request.createXmlNodeMini("service_type", black_car.isChecked() ? "limousine" : "taxi")
        	+ Request.createXmlNodeMini("waitminutes", waitMinutes)
        	+ Request.createXmlNodeMini("ulatitude", m_gps.getLatitudeString()) 
        	+ Request.createXmlNodeMini("ulongitude", m_gps.getLongitudeString())
        	+ Request.createXmlNodeMini("passenger_count", txtpassengercount.getText().toString())
        	+ Request.createXmlNodeMini("wheelchair_access", wheelchair.isChecked() ? "1" : "0")
        	+ "</request>\r\n";
        
        return strPayload;
	}
	
	
	
	
	
    /** Called when the user clicks the "Order" button */
	public void btnCreateTrip_Click(View v) {
		orderTaxi();
	}

	/**
	 * Checks passenger count, pickup and destination in that order, showing the first missing
	 * item. It then requires the two points to be at least 200 apart and sends the order on a new
	 * thread. It also runs again when the user accepts the wait-time offer.
	 */
	public void orderTaxi() {

		
		if (!processingAddress)
		{
			
			double distance = 0;
			
			if ("".equals(txtpassengercount.getText().toString()))
				ShowToastMessage(getResources().getString(R.string.passengercount_missing));
			else if ("".equals(pickup_address))
				ShowToastMessage(getResources().getString(R.string.pickup_address_missing));
			else if ("".equals(destination_address))
				ShowToastMessage(getResources().getString(R.string.dropoff_address_missing));
			else
			{
				try
				{
					// Any empty or invalid coordinate throws here and leaves distance at 0. The
					// finally block still runs, so the user gets the too-short message instead of
					// an order.
					distance =  General.calculateDistanceInMetersFromLatLong(
							Double.parseDouble(pickup_latitude),
							Double.parseDouble(pickup_longitude),
							Double.parseDouble(destination_latitude),
							Double.parseDouble(destination_longitude));

				}catch (Exception e){ e.printStackTrace();}
				finally {
					if (distance < 200)
						ShowToastMessage(getResources().getString(R.string.pickup_dropoff_distance_short));
					else
					{
					    (new Thread(new Runnable() {
							@Override
							public void run(){
								
								// Runs on a background thread, so every reply path below shows its
								// message through helpers or runOnUiThread.
								final String payload = createRequestPayload();
								
								final String responseText = Request.orderTaxi(sessionid, payload);
						    	final String errorcode = Request.GetXMLNodeValue(responseText, "errorcode");
						    	final String errormessage = Request.GetXMLNodeValue(responseText, "errormessage");
						    	final String available_minutes = Request.GetXMLNodeValue(responseText, "available_minutes");
						    	String callback = Request.GetXMLNodeValue(responseText, "callback");
						    	
								// A missing errorcode node is reported as the system being
								// unavailable.
								if (errorcode == null)
									ShowToastMessage(getResources().getString(R.string.systemunavailable));
						    	else
						    	{
						    		int error = Integer.parseInt(errorcode);
									
						    		// Code 1 shows the server's message as a 10-second toast, 2
						    		// offers a different wait time, 0 completes the order, and any
						    		// other number means unavailable.
						    		if (error == 1)
						    			ShowToastMessageVeryLong(errormessage);
						    		else if (error >= 0 && error <= 2)
						    		{
						    			if (error == 2)
						    			{
											runOnUiThread(new Runnable() {
											    @Override
											    public void run() {
											    	
											        AlertDialog.Builder builder = new AlertDialog.Builder(CreateTrip.this);
											        builder.setTitle(R.string.arghon_aie);
											        builder.setMessage(Html.fromHtml(errormessage));
											        builder.setPositiveButton(
											        	getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
											            @Override
											            public void onClick(DialogInterface dialog, int id) {
											            	// Accepting stores the offered minutes and resubmits
											            	// the whole order with them through orderTaxi.
											            	waitMinutes = available_minutes;
											            	orderTaxi();
											            }
											        });
											        
											        builder.setNegativeButton(
												        	getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
											            @Override
											            public void onClick(DialogInterface dialog, int id) {
										                	dialog.cancel();   	
											            }
											        });

											        AlertDialog alert = builder.create();
											        alert.show();
											    }
											});
						    			}
						    			else
						    			{
							            	// Both addresses are added to the history before
							            	// setResult, so the history sent back to the caller
							            	// includes this trip.
							            	addAddress(destination_address, destination_latitude, destination_longitude);
							            	addAddress(pickup_address, pickup_latitude, pickup_longitude);
							            	
							            	Intent intent = new Intent();
							            	intent.putExtra("callback", callback);
							            	intent.putExtra("addresshistory", addressHistory);
							            	// The result is set now, while the activity finishes
							            	// only when the user confirms the server's message.
							            	setResult(TRIP_CREATED, intent);
											runOnUiThread(new Runnable() {
											    @Override
											    public void run() {
											        AlertDialog.Builder builder = new AlertDialog.Builder(CreateTrip.this);
											        builder.setTitle(R.string.arghon_aie);
											        builder.setMessage(Html.fromHtml(errormessage));
											        builder.setPositiveButton(
											        	getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
											            @Override
											            public void onClick(DialogInterface dialog, int id) {
											                   	finish();
											        			slideoutOnLeftSide();
											            }
											        });
											        
											        AlertDialog alert = builder.create();
											        alert.show();
											    }
											});
							            	
						    			}
						    		}
						    			else
						    				ShowToastMessage(getResources().getString(R.string.systemunavailable));
						    	}
						    
							 }
							})).start();
					}
				}
			}
		}
	}

}
