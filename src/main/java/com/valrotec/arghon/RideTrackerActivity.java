/*
 * Shows a Google map for a ride or a destination, either drawing fixed markers and a coloured
 * route from XML passed in the launching intent, or following a vehicle live when that XML carries
 * a tracked item id. onCreate reads the intent extras, which saved state overrides on recreation.
 * onResume draws the map once, guarded by mapDrawn, and restarts tracking, while onDestroy stops
 * it. The inner tracker polls the server on a fresh thread through a one-shot Timer that re-arms
 * only after a successful reply, updates markers and a driver panel on the UI thread, and pulses
 * the vehicle marker with a second Timer. The activity and the tracker both read and write
 * routepoints, sessionid and the map.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.StringReader;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.GPSTracker;
import utility.General;
import utility.HtmlCustomImageGetter;
import utility.Request;

public class RideTrackerActivity extends FragmentActivity {
	private GoogleMap mMap;
	GPSTracker m_gps;
	/**
	 * formatteddataXML, mapcoordinates and mapscale come from intent extras and are never null
	 * after onCreate; mylocationString is reloaded on each resume.
	 */
	String mylocationString="";String formatteddataXML="";String mapcoordinates="";String mapscale;
	VehicleTracker tracker=null;
	Bitmap userBitmap = null;
	/**
	 * Destination used when no location XML exists: taken from the intent extras, else the GPS
	 * fix, and replaced by saved state on recreation.
	 */
	Double latitude = 0.0;
	Double longitude = 0.0;
	Marker locationMarker;
	/**
	 * Newline-separated route lines drawn by drawRoute; empty means no route, and the tracker
	 * fills it at most once when the trip reaches to_destination.
	 */
	String routepoints="";
	String sessionid = "";
	String deviceType;
	/**
	 * Set after the first resume that has a map, so markers and route are added only once while
	 * tracking restarts on every resume.
	 */
	boolean mapDrawn=false;

    /**
     * Posts to the UI thread so it can be called from background threads.
     */
    public void ShowOkMesage(final String message){
    	runOnUiThread(new Runnable() {
    		public void run() {
    			AlertDialog.Builder builder = new AlertDialog.Builder(RideTrackerActivity.this);
    			builder.setTitle("Arghon!");
    			builder.setMessage(message);
    			builder.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.cancel();
    				}
    			});
    			AlertDialog alert = builder.create();
    			alert.show();
    	
    			}});
    }
    
    /**
     * Posts to the UI thread because the tracker calls it from its network thread; the toast sits
     * near the top, 200 px down.
     */
    public void ShowToastMessage(final String nsg){
        runOnUiThread(new Runnable() {
            public void run() {
	            Toast toast = Toast.makeText(getApplicationContext(), nsg, Toast.LENGTH_SHORT);
	            toast.setGravity(Gravity.TOP, 0, 200);
	            toast.show();
            }});
    }
    /**
     * Maps null to "" so the later "".equals checks treat a missing extra or XML node as empty.
     */
    String nonNull( String s ){
    	return (s == null) ? "" : s;
    }
    /**
     * Only these four values are saved; the other inputs are read from the intent again in
     * onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	savedInstanceState.putDouble("latitude", latitude);
    	savedInstanceState.putDouble("longitude", longitude);
    	savedInstanceState.putString("routepoints",routepoints);
    	savedInstanceState.putString("sessionid",sessionid);
    }       

   /**
    * Takes a View so it can act as a click handler; it just closes the activity.
    */
   public void img_backbutton_click(View v){
	   finish();
   }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView and its layout set afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_ride_tracker);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.ride_tracker_window_title);
        m_gps=GPSTracker.createGPS(this);
        // Without Play Services the activity shows a message and finishes; returning here leaves
        // mMap null, so onResume skips all drawing.
        if( GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
        	General.showMessageThenFinish(this, getResources().getString(R.string.nogoogle_play_service));
        	return;
        }

        View txtCancel=findViewById(R.id.textCancel);
        txtCancel.setOnClickListener(new View.OnClickListener() {			 
			@Override
			public void onClick(View v1) {
				finish();
			}
		});        
        deviceType=General.getDeviceType(this);
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Starts the camera at the GPS fix; onResume or the tracker moves it later.
		LatLng point = new LatLng(m_gps.getLatitude(),m_gps.getLongitude());
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point,14));
		userBitmap=BitmapFactory.decodeResource(this.getResources(), R.drawable.walking);
		
		sessionid=getIntent().getStringExtra("sessionid");
		formatteddataXML=nonNull(getIntent().getStringExtra("formatteddata"));
		mapcoordinates=nonNull(getIntent().getStringExtra("mapcoordinates"));
		mapscale=nonNull(getIntent().getStringExtra("mapscale"));
		// Route points are read only when formatted XML was passed.
		if(!"".equals(formatteddataXML))
			routepoints=nonNull(Request.GetXMLNodeValue(formatteddataXML, "routepoints"));

		// Both coordinates are parsed when the latitude extra is non-empty; a malformed value
		// throws NumberFormatException out of onCreate.
		if(!"".equals(nonNull(getIntent().getStringExtra("latitude")))){
			latitude=Double.parseDouble(getIntent().getStringExtra("latitude"));
			longitude=Double.parseDouble(getIntent().getStringExtra("longitude"));
		}else{
			latitude=m_gps.getLatitude();
			longitude=m_gps.getLongitude();
		}
        // Applied after the intent values so a recreated activity keeps its saved position,
        // session and route.
        if (savedInstanceState != null) {
    		latitude=savedInstanceState.getDouble("latitude");
    		longitude=savedInstanceState.getDouble("longitude");
    		sessionid=savedInstanceState.getString("sessionid");
    		routepoints=savedInstanceState.getString("routepoints");
        }
        // Tracking mode needs a non-empty trackeditemid; the tracker binds views from the layout,
        // so this must run after setContentView.
        if(!"".equals(nonNull(Request.GetXMLNodeValue(formatteddataXML, "trackeditemid"))))
        	tracker=this.new VehicleTracker(mMap,formatteddataXML);
}
    // Each line of routepoints is "color;lat,lng;lat,lng;..." and is drawn as connected segments
    private void drawRoute(){
    	// Null or strings under 10 characters draw nothing.
    	if(routepoints==null || routepoints.length()<10)return;
        	// Map calls run on the UI thread because updateLocation calls this from the tracker's
        	// network thread.
        	runOnUiThread(new Runnable() {
        		public void run() {
	    	try {
		    	String[] alllines=routepoints.split("\n");
		    	Double dlat,dlng;
		    	for(int l=0;l<alllines.length;l++){
		    		// The first field is the colour; a line with fewer than three fields lacks two
		    		// points and is skipped.
		    		String[] pointlist=alllines[l].split(";");
		    		String color=pointlist[0];
			    	if(pointlist.length<3)continue;
		     		String xy[]=pointlist[1].split(",");
		     		dlat=Double.parseDouble(xy[0]);
		     		dlng=Double.parseDouble(xy[1]);
		     		// Each point joins to the one before it, so "#FF0000;1,2;3,4;5,6" gives two 8
		     		// px segments, 1,2 to 3,4 and 3,4 to 5,6.
		     		for(int i=2;i<pointlist.length;i++){
			     		xy=pointlist[i].split(",");
			     		Double slat=Double.parseDouble(xy[0]);
			     		Double slng=Double.parseDouble(xy[1]);
				        mMap.addPolyline(new PolylineOptions()
				            .add(new LatLng(dlat, dlng), new LatLng(slat, slng))
				            .width(8)
				            .color(Color.parseColor(color)));
				        dlat =slat;
				      	dlng=slng;
			      	}
		    	}
	    	} catch (Exception e) {
				e.printStackTrace();
			}}});
    }

    public void onPause(){
    	super.onPause();
    }
    public void onDestroy(){
    	// Cancels both tracker timers so no poll or pulse runs after the activity is gone.
    	if(tracker!=null)tracker.stopTracking();
    	super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	mylocationString=getResources().getString(R.string.mylocation);
		if (mMap != null) {
			// The route is drawn only on the first draw; a route the tracker finds later is drawn
			// by updateLocation instead.
			if(!mapDrawn && !"".equals(routepoints))
				drawRoute();
			// getTrackingPosition replaces any pending timer, so repeated resumes keep a single
			// poll scheduled; onPause does not stop polling.
			if(tracker!=null){
				tracker.startTracking();
			}else if(!mapDrawn){
				LatLng currentloc = new LatLng(m_gps.getLatitude(),m_gps.getLongitude());
	        	// The fallback default marker uses hue 120 (green) when the walking bitmap failed
	        	// to decode.
	        	if(userBitmap==null)
	        		mMap.addMarker(new MarkerOptions().position(currentloc).title(General.cleanupTextForSpeach(mylocationString)).snippet(General.cleanupTextForSpeach(mylocationString)).icon(BitmapDescriptorFactory.defaultMarker(120.0F)));
	        	else
	        		mMap.addMarker(new MarkerOptions().position(currentloc).title(mylocationString).snippet(mylocationString).icon(BitmapDescriptorFactory.fromBitmap(userBitmap)));
				String maptitle = "";
				// Formatted XML with a latitude node supplies location markers and its own
				// mapscale; otherwise one destination marker is drawn.
				if (!"".equals(formatteddataXML) && Request.GetXMLNodeValue(formatteddataXML, "latitude") != null) {
					loadLocations(formatteddataXML, currentloc);
					mapscale = nonNull(Request.GetXMLNodeValue(formatteddataXML, "mapscale"));
				}else {
					Double mapLatitude = latitude;
					Double mapLongitude = longitude;
					// mapcoordinates takes priority over the latitude and longitude fields; a
					// missing coordinate node makes parseDouble throw.
					if (!"".equals(mapcoordinates)) {
						maptitle = General.cleanupTextForSpeach(nonNull(Request.GetXMLNodeValue(mapcoordinates, "maptitle")));
						mapLatitude = Double.parseDouble(Request.GetXMLNodeValue(mapcoordinates, "latitude"));
						mapLongitude = Double.parseDouble(Request.GetXMLNodeValue(mapcoordinates, "longitude"));
						mapscale = nonNull(Request.GetXMLNodeValue(mapcoordinates, "mapscale"));
					}
					// The title falls back to the answer node and then to the destination string
					// resource.
					if ("".equals(maptitle)) {
						if (!"".equals(formatteddataXML))
							maptitle = General.cleanupTextForSpeach(nonNull(Request.GetXMLNodeValue(formatteddataXML, "answer")));
						else
							maptitle = General.cleanupTextForSpeach(getResources().getString(R.string.thedestination));
					}
					LatLng point = new LatLng(mapLatitude, mapLongitude);
					// Red marker (hue 0) with the camera at zoom 10 before the scale animation
					// below.
					mMap.addMarker(new MarkerOptions().position(point).title(maptitle).snippet(maptitle).icon(BitmapDescriptorFactory.defaultMarker(0.0F)));
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 10));
				}
				// The scale name picks the zoom reached in 2000 ms and keeps the current centre:
				// "city" gives 13, while empty or unknown names give 11.
				if ("street".equals(mapscale)) {
					mMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
				} else if ("local".equals(mapscale)) {
					mMap.animateCamera(CameraUpdateFactory.zoomTo(14), 2000, null);
				} else if ("city".equals(mapscale)) {
					mMap.animateCamera(CameraUpdateFactory.zoomTo(13), 2000, null);
				} else if ("state".equals(mapscale)) {
					mMap.animateCamera(CameraUpdateFactory.zoomTo(8), 2000, null);
				} else if ("region".equals(mapscale)) {
					mMap.animateCamera(CameraUpdateFactory.zoomTo(6), 2000, null);
				} else if ("country".equals(mapscale)) {
					mMap.animateCamera(CameraUpdateFactory.zoomTo(4), 2000, null);
				} else if ("world".equals(mapscale)) {
					mMap.animateCamera(CameraUpdateFactory.zoomTo(2), 2000, null);
				} else {
					mMap.animateCamera(CameraUpdateFactory.zoomTo(11), 2000, null);
				}
			}
			// Set in tracking mode too, so the static markers are never drawn later.
			mapDrawn=true;
		}
    }
    /**
     * Parses the XML with DOM and adds a marker for each location element. It returns the distance
     * in yards from point to the first location, or null when there is no location, point is null
     * or parsing fails.
     */
    Long loadLocations(String xml,LatLng point){
    	Long distance=null;
    	try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
           InputSource is = new InputSource(new StringReader(xml));
			Document doc = builder.parse(is);
			if (doc != null) {
				NodeList list = doc.getElementsByTagName("location");
				if (list != null){
					for (int i = 0; i < list.getLength(); i++) {
						Element n = (Element) list.item(i);
						String title = nonNull(Request._xmlNodeValue(n, "title"));
						String description = General.cleanupTextForSpeach(Request._xmlNodeValue(n, "description"));
						String iconurl =  nonNull(Request._xmlNodeValue(n, "iconurl"));
						// A missing coordinate throws, which the catch handles; later locations
						// are skipped and earlier markers remain.
						double latitude = Double.parseDouble(Request._xmlNodeValue(n, "latitude"));
						double longitude = Double.parseDouble(Request._xmlNodeValue(n, "longitude"));
						LatLng location = new LatLng(latitude, longitude);
						LatLng location2 = new LatLng(latitude, longitude);
						// Empty iconurl or a failed bitmap fetch gives the red default marker;
						// otherwise the fetched bitmap is the icon.
						if("".equals(iconurl))
							mMap.addMarker(new MarkerOptions().position(location).title(title).snippet(description).icon(BitmapDescriptorFactory.defaultMarker(0.0F)));
						else{
							Bitmap bmp = HtmlCustomImageGetter.getBitmap(this, iconurl);
							if(bmp!=null)
								mMap.addMarker(new MarkerOptions().position(location).title(title).snippet(description).icon(BitmapDescriptorFactory.fromBitmap(bmp)));
							else
								mMap.addMarker(new MarkerOptions().position(location).title(title).snippet(description).icon(BitmapDescriptorFactory.defaultMarker(0.0F)));
						}
						// distance doubles as a first-item flag; when point is null it stays null,
						// so the camera moves for every location and the last one wins.
						if(distance == null){
							if(point!=null){
								// The coordinates are narrowed to float before the distance call.
								distance = calculateDistancesInYards((float)latitude,(float)longitude,point.latitude,point.longitude);
							}
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location2, 30));
						}
					}
					return distance;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return distance;
    }
    /**
     * Haversine distance on a sphere of radius 3956 miles, converted at 1760 yards per mile and
     * truncated: one degree of latitude gives about 3956 × 0.017453 × 1760 ≈ 121,519 yards.
     */
    public long calculateDistancesInYards(double lat1, double lon1, double lat2, double lon2) { 
        float R = 3956f; // Radius of the earth in miles 
        float dLat = (float) Math.toRadians(lat2-lat1); 
        float dLon =(float) Math.toRadians(lon2-lon1); 
        double a = 
          Math.sin(dLat/2) * Math.sin(dLat/2) + 
          Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * 
          Math.sin(dLon/2) * Math.sin(dLon/2); 
        // c is the central angle in radians; the atan2 form stays stable for near and antipodal
        // points.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
        double d = R * c * 1760; //in yards
        return (long)d; 
    }
     
 
    /**
     * Holds the state of one tracked vehicle. startTracking schedules the first poll, each
     * successful reply schedules the next, and stopTracking sets a flag that blocks any further
     * scheduling.
     */
    class VehicleTracker{
    	String title="";
    	String trackerId="";
    	String type="";
    	String description="";
    	String status="";
    	String driver_name="";
    	String driver_phone="";
    	/**
    	 * Makes the arrival sound play only once per tracker.
    	 */
    	Boolean audioSoundPlayed = false;
    	/**
    	 * Index 0 to 3 into the four pulse bitmaps.
    	 */
    	int imageSequence=0;
        private Timer m_imageTimer = null;
        private Timer m_trackingTimer = null;
        /**
         * First poll waits 1 s; every reply replaces this with the server's trackingfrequency.
         */
        private long updateFrequencySeconds=1;
        /**
         * Once true it is never reset, so a stopped tracker cannot restart.
         */
        private boolean trackingStopped=false;
        Bitmap trackedItemBitmap0=null,trackedItemBitmap1=null,trackedItemBitmap2=null,trackedItemBitmap3=null;
        public String getTrackerId(){
        	return trackerId;
        }
        /**
         * Cancels only the pulse timer; polling is left running.
         */
        public void stopRunning(){
    	      if (m_imageTimer!=null) {
		          m_imageTimer.cancel();
		          m_imageTimer = null;
		      }
      	}
		// Cycles the tracked item's marker through four icons to make it pulse
		private Boolean pulseImage(){
			// Replaces any running pulse timer so only one cycles the icon.
			if (m_imageTimer!=null) {
		          stopRunning();
		      }
		      	m_imageTimer = new Timer();
		      	// Every 550 ms, after a first 550 ms delay, the icon steps 0,1,2,3,0 on the UI
		      	// thread; before the marker exists each tick does nothing.
		      	m_imageTimer.schedule(new TimerTask() {
		      	public void run() {
		      		try {
		      			runOnUiThread(new Runnable() {
		      			public void run() {
		      				if(marker!=null){
			       				switch (imageSequence) {
								case 0:
			      					marker.setIcon(BitmapDescriptorFactory.fromBitmap(trackedItemBitmap0));
									break;
								case 1:
			      					marker.setIcon(BitmapDescriptorFactory.fromBitmap(trackedItemBitmap1));
		      						break;
								case 2:
			      					marker.setIcon(BitmapDescriptorFactory.fromBitmap(trackedItemBitmap2));
		      						break;
								default:
			      					marker.setIcon(BitmapDescriptorFactory.fromBitmap(trackedItemBitmap3));
									break;
								}
			       				imageSequence++;
			       				if(imageSequence==4)imageSequence=0;
		      				}
		      			}});
		      		} catch (Exception e) {
		      			e.printStackTrace();
		      		}
		      	}
		      	}, 550,550);
		      	return true;
		      }    	
		/**
		 * Synchronized with stopTracking so a stop cannot land between the flag check and
		 * scheduling. It schedules one poll after updateFrequencySeconds × 1000 ms, e.g. 5000 ms
		 * for a frequency of 5.
		 */
		public synchronized Boolean getTrackingPosition(){
		      if (trackingStopped) return false;
		      if (m_trackingTimer!=null) {
		      	killSyncTimer();
		      }
		      	m_trackingTimer = new Timer();
		      	m_trackingTimer.schedule(new TimerTask() {
		      	public void run() {
		      			try {
		      				// An empty message makes this a plain position poll.
		      				updateTrackingFromServer("");
		      			} catch (Exception e) {
		      				e.printStackTrace();
		      			}
		      	}
		      	}, updateFrequencySeconds*1000);
		      	return true;
		      }

		TextView txtoldmessage;
		EditText txtmessage;
    	Button btnCancelMessage,btnSend;
    	View messenger;
    	CircleImageView messageicon,phone;
    	TextView taxiinfo;
		/**
		 * Reads status, type, description and id from the launch XML; title is set only for taxi
		 * or limousine and stays "" otherwise. It binds the messaging views, and the marker stays
		 * null until the first successful reply.
		 */
		public VehicleTracker(GoogleMap mMap,String xmlParam){
	    	status=nonNull(Request.GetXMLNodeValue(xmlParam, "status"));
	    	type=nonNull(Request.GetXMLNodeValue(xmlParam, "trackeditemtype"));
	    	if("taxi".equalsIgnoreCase(type))
	    		title=getResources().getString(R.string.yourtaxi);
	    	else if("limousine".equalsIgnoreCase(type))
	    		title=getResources().getString(R.string.yourlimo);
	    	description=nonNull(Request.GetXMLNodeValue(xmlParam, "description"));
	    	trackerId=nonNull(Request.GetXMLNodeValue(xmlParam, "trackeditemid"));
	    	trackedItemBitmap0=BitmapFactory.decodeResource(getResources(), R.drawable.tracking0);
	    	trackedItemBitmap1=BitmapFactory.decodeResource(getResources(), R.drawable.tracking1);
	    	trackedItemBitmap2=BitmapFactory.decodeResource(getResources(), R.drawable.tracking2);
	    	trackedItemBitmap3=BitmapFactory.decodeResource(getResources(), R.drawable.tracking3);
	    	
	    	TextView textWindowCaption=(TextView)findViewById(R.id.textWindowCaption);
	    	textWindowCaption.setText(getResources().getString(R.string.tracking_info));
	    
	    	messenger=findViewById(R.id.messenger);
	    	txtoldmessage=(TextView)findViewById(R.id.txtoldmessage);
			txtmessage=(EditText)findViewById(R.id.txtmessage);
	    	btnCancelMessage=(Button)findViewById(R.id.btnCancelMessage);
	    	btnSend=(Button)findViewById(R.id.btnSend);
	    	messageicon=(CircleImageView)findViewById(R.id.messageicon);
	    	phone=(CircleImageView)findViewById(R.id.phone);
	    	taxiinfo=(TextView)findViewById(R.id.taxiinfo);

	    	// The message icon is shown only in tracking mode.
	    	messageicon.setVisibility(View.VISIBLE);
	    	phone.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					// Spaces and hyphens are removed from the number; resolveActivity guards
					// against no app handling the call intent.
					String uri = "tel:" + driver_phone.replaceAll(" ","").replaceAll("-","") ;
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(uri));
					if (intent.resolveActivity(getPackageManager()) != null) {
					    startActivity(intent);
					}
				}
		    });
	    	messageicon.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					messenger.setVisibility(View.VISIBLE);
		    		txtoldmessage.setText("");
		    		txtmessage.setText("");
				}
		    });
	    	btnCancelMessage.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					messenger.setVisibility(View.GONE);
		    		txtmessage.setText("");
		    		txtoldmessage.setText("");
				}
		    });
	    	// Empty text only shows a toast and keeps the composer open; otherwise the text goes
	    	// out with a poll, whose success replaces the pending poll timer.
	    	btnSend.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					if("".equals(txtmessage.getText().toString())){
						ShowToastMessage(getResources().getString(R.string.messagenotentered));
						return;
					}
					updateTrackingFromServer(txtmessage.getText().toString());
		    		txtmessage.setText("");
		    		txtoldmessage.setText("");
					messenger.setVisibility(View.GONE);
					ShowToastMessage(getResources().getString(R.string.messagesent));
				}
		    });
	    	
	    	marker=null;
		}
		int counter=0;
		/**
		 * A non-null message is shown with a bold driver prefix and the button reads reply; null
		 * hides the old text. Either way the composer opens.
		 */
		void launchMessenger(String msg){
			if(msg != null){
				msg="<b>"+ getResources().getString(R.string.drivermessage) +"</b> "+msg;
				txtoldmessage.setText(Html.fromHtml(msg, null, null));
				txtoldmessage.setVisibility(View.VISIBLE);
				btnSend.setText(getResources().getString(R.string.reply));
			}
			else{
				txtoldmessage.setVisibility(View.GONE);
				btnSend.setText(getResources().getString(R.string.send));
			}
			messenger.setVisibility(View.VISIBLE);
		}
		
		private void killSyncTimer() {
			if(m_trackingTimer!=null){
			      	m_trackingTimer.cancel();
			      	m_trackingTimer=null;
			  }
		  }
		 /**
		  * Each call sends the session, tracker id, optional message, the user's GPS fix and
		  * device type on a new thread. No errorcode (a failed or malformed reply) shows an error
		  * and finishes. "0" updates the map and schedules the next poll; any other code shows its
		  * toast or payment screen and finishes.
		  */
		 public void updateTrackingFromServer(final String messageToDriver){
			 new Thread(new Runnable() {
				 	public void run() {
		        		String responseXml=Request.getTrackedItem(sessionid,trackerId,messageToDriver,m_gps.getLatitude(),m_gps.getLongitude(),deviceType);
		        		String errorcode=Request.GetXMLNodeValue(responseXml,"errorcode");
		        		if(errorcode==null){
		        			ShowToastMessage(getResources().getString(R.string.servercomerror));
		        			finish();
		        		}else{
			        		if ("0".equals(errorcode)) {
				        		updateLocation(responseXml);
				        		getTrackingPosition();
			        		}
			        		else{
			        			if(Integer.parseInt(errorcode)==-20001)
			        				ShowToastMessage(getResources().getString(R.string.tripended));
			        			else if( Integer.parseInt(errorcode)==-20002) 
			        				ShowToastMessage(getResources().getString(R.string.tripcanceled));
					        	else if( Integer.parseInt(errorcode)==-20003){
					        		// The payment_info subtree goes to PaymentActivity, started
					        		// through CommunicationActivity.mca with request code 0, so
					        		// the result is delivered to that activity.
					        		Document xmlDoc = Request.GetXMLDocumentObject(responseXml);
					        		String formattedAnswer=Request.GetXMLNodeTree(xmlDoc,"payment_info");
									Intent i = new Intent(getApplicationContext(),PaymentActivity.class);
									i.putExtra("formattedAnswer", formattedAnswer);
					        		CommunicationActivity.mca.startActivityForResult(i, 0);
					        	}
			        			else
			        				ShowToastMessage(Request.GetXMLNodeValue(responseXml,"errormessage"));
			        			finish();
			        		}
		        		}}
			 		}).start();
		   }

		/**
		 * The first poll runs after the current frequency, 1 s on a new tracker.
		 */
		public void startTracking(){
			getTrackingPosition();
		}
		public synchronized void stopTracking(){
			trackingStopped=true;
			killSyncTimer();
			stopRunning();
		}
		/**
		 * Runs on the network thread, so view and marker changes are posted below. The HTML panel
		 * text depends on status: received and to_pickup show arrival minutes, at_pickup shows
		 * arrival, and any other status shows a shorter heading-to-destination line.
		 */
		public void updateLocation(final String xmlParam){
			double latitude = Double.parseDouble(Request.GetXMLNodeValue(xmlParam, "latitude"));
			double longitude = Double.parseDouble(Request.GetXMLNodeValue(xmlParam, "longitude"));
	    	String messages=nonNull(Request.GetXMLNodeValue(xmlParam, "messages"));
	    	String arrival=nonNull(Request.GetXMLNodeValue(xmlParam, "arrival_minutes"));
	    	status=nonNull(Request.GetXMLNodeValue(xmlParam, "status"));
	    	// Sets the delay before the next poll.
	    	updateFrequencySeconds=Integer.parseInt(Request.GetXMLNodeValue(xmlParam, "trackingfrequency"));
	    	driver_phone=nonNull(Request.GetXMLNodeValue(xmlParam, "driver_phone"));
	    	driver_name=nonNull(Request.GetXMLNodeValue(xmlParam, "driver_name"));
	    	
	    	if("received".equals(status) || "to_pickup".equals(status))
		    	driver_name="<b>"+nonNull(Request.GetXMLNodeValue(xmlParam, "description"))+"</b>, "+getResources().getString(R.string.driver)+"<b> " +driver_name+",</b><br/>"+getResources().getString(R.string.phone)+": <b>"+driver_phone+"</b>, "+getResources().getString(R.string.ratevehicle)+"<b> "+nonNull(Request.GetXMLNodeValue(xmlParam, "vehiclenumber"))+"</b><br/>"+ getResources().getString(R.string.arrives)+": <b>"+arrival+" "+ getResources().getString(R.string.minutes)+"</b>";
	    	else if("at_pickup".equals(status))
	    		driver_name="<b>"+nonNull(Request.GetXMLNodeValue(xmlParam, "description"))+"</b>, "+getResources().getString(R.string.driver)+"<b> " +driver_name+",</b><br/>"+getResources().getString(R.string.phone)+": <b>"+driver_phone+"</b>, "+getResources().getString(R.string.ratevehicle)+"<b> "+nonNull(Request.GetXMLNodeValue(xmlParam, "vehiclenumber"))+"</b><br/>"+getResources().getString(R.string.status)+": <b>"+getResources().getString(R.string.ride_has_arrived)+"</b>";
	    	else
	    		driver_name="<b>"+nonNull(Request.GetXMLNodeValue(xmlParam, "description"))+"</b>, "+getResources().getString(R.string.driver)+":<b> " +driver_name+"</b><br/>"+getResources().getString(R.string.status)+": <b>"+getResources().getString(R.string.to_destination)+"</b>";
    		runOnUiThread(new Runnable() {
    		public void run() {
    	    	if(driver_name!=""){
    	    		phone.setVisibility(View.VISIBLE);
    	    		taxiinfo.setVisibility(View.VISIBLE);
    	    		taxiinfo.setText(Html.fromHtml(driver_name,null,null));
    	    	}
    	    	// The vehicle is drawn 0.001 degrees, about 111 m, south of its reported latitude.
    	    	LatLng upoint = new LatLng(m_gps.getLatitude()-0.0000,m_gps.getLongitude());
    	    	LatLng tpoint = new LatLng(latitude-0.001,longitude);
    	    	// The first successful reply creates both markers; later replies only move them.
    	    	if(marker==null)
    				createMarker(latitude, longitude);
				marker.setPosition(tpoint);
				userMarker.setPosition(upoint);
				// A non-empty messages node opens the composer showing the driver's text.
				if(!"".equals(messages)){
					launchMessenger(messages);
					counter=5;
				}
    		}});
			// Plays once, the first time the status is at_pickup.
			if(!audioSoundPlayed && "at_pickup".equals(status)){
				audioSoundPlayed=true;
				General.rideArrivealSound(getApplicationContext());
			}
			// The server route is taken only when none is loaded yet, so it is drawn at most once.
			if("to_destination".equals(status)){
				String rp = nonNull(Request.GetXMLNodeValue(xmlParam, "routepoints"));
				if(!"".equals(rp) && "".equals(routepoints)){
					routepoints=rp;
					drawRoute();
				}
			}
		}

    	/**
    	 * Vehicle and user markers are created together in createMarker and moved on each reply.
    	 */
    	Marker marker;
    	Marker  userMarker;
		/**
		 * Adds the vehicle marker with the pulse started, then the user's marker, and centres the
		 * camera at zoom 14 halfway between them, e.g. user (10,20) and vehicle (12,22) give
		 * (11,21).
		 */
		private void createMarker(double latitude, double longitude) {
    		LatLng point = new LatLng(latitude-0.0000, longitude);
			marker = mMap.addMarker(new MarkerOptions().position(point).title(title).snippet(description).icon(BitmapDescriptorFactory.fromBitmap(trackedItemBitmap1)));
			pulseImage();
	    	LatLng point2 = new LatLng(m_gps.getLatitude()-0.0000,m_gps.getLongitude());
			userMarker = mMap.addMarker(new MarkerOptions().position(point2).title(title).snippet(description).icon(BitmapDescriptorFactory.fromBitmap(userBitmap)));
			
			double x=(m_gps.getLatitude()+latitude)/2.0;
			double y=(m_gps.getLongitude()+longitude)/2.0;
			LatLng npoint = new LatLng(x,y);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(npoint,14));
		}
    }
}
