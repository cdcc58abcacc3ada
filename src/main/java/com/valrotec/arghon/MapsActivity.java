/*
 * Shows a map with the user's position and either a set of destinations or a tracked vehicle whose
 * position is polled from a server. onCreate reads intent extras and saved state to choose the
 * mode, and onResume then draws static markers or starts tracking with getTrackingInfoFromServer
 * and the icon animation. The tracking timer fires once per arming: its task calls
 * getTrackingInfoFromServer in ARRIVAL_TRACKING or updateTrackingInfo otherwise, and both re-arm
 * it on their normal paths, so polling goes on until tracking_status becomes NO_TRACKING or
 * onDestroy sets trackingStopped. Server calls run on plain threads and write fields the UI thread
 * also reads, while map and view changes are posted through runOnUiThread.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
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

import java.io.StringReader;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.GPSTracker;
import utility.General;
import utility.HtmlCustomImageGetter;
import utility.Request;

public class MapsActivity extends FragmentActivity implements  OnInitListener {

	/**
	 * Title of the first marker; onResume sets it to the "my location" string, and it becomes the
	 * "your destination" string once the trip switches to destination tracking.
	 */
	String mylocationString = "";
	String formatteddataXML = "";
	String mapcoordinates = "";

	String mapscale;
	/**
	 * True once the arrival alert (button, sound, speech) has fired, so later polls that still
	 * carry acknowledge_arrival do not repeat it; kept across recreation.
	 */
	Boolean displayedArrivalPrompt = false;

	/**
	 * Position of the first marker: the device position at start, replaced by the last route point
	 * when the trip turns to destination tracking.
	 */
	double myLat = 0; 
	double myLng = 0;

	private TextToSpeech  tts;
	Boolean bspeechReady = false;

	public Boolean TimerSuspended = true;
	/**
	 * NO_TRACKING arms no timer, ARRIVAL_TRACKING polls the server for the vehicle position, and
	 * DESTINATION_TRACKING takes the device GPS position as the vehicle position.
	 */
	private static final int NO_TRACKING = 0;
	private static final int ARRIVAL_TRACKING = 1;
	private static final int DESTINATION_TRACKING = 2;
	/**
	 * Delay before the next single tracking poll; getTrackingInfoFromServer sets it to 9, 20 or
	 * 10.
	 */
	public long trackedTimeerFrequencyInSeconds = 10;
	public int tracking_status = NO_TRACKING;
	int errorcount=0;
	/**
	 * Position of the tracked item or destination marker, as opposed to myLat/myLng.
	 */
	Double latitude = 0.0;
	Double longitude = 0.0;

	String trackedItemTitle ="";
	String trackedItemID = "";
	String trackedItemType = "";
	String trackedItemDescription = "";  
	/**
	 * One or more routes separated by newlines, each written as "color;lat,lng;lat,lng..." as
	 * drawRoute reads it.
	 */
	String routepoints="";
	/**
	 * A non-empty value from the server means the ride waits for acknowledgement; the acknowledge
	 * click clears it once its request returns.
	 */
	String acknowledge_arrival = "";
	String sessionid = "";
	/**
	 * Set in onDestroy so that polls still running cannot arm a new timer through createSyncTimer.
	 */
	boolean trackingStopped = false;
	/**
	 * Keeps drawRoute from adding the same polylines again on every poll.
	 */
	boolean routeDrawn = false;

	/**
	 * Result code given to setResult when the server reports trackactive "-2", with the server's
	 * "callback" value as an extra.
	 */
	private static final int PAYMENT_RESPONSE = 1928;

	TextView acknowledge_arrivalbutton = null;
	TextView tracking_information = null;

	private GoogleMap mMap;                                    
	/**
	 * Static, so one timer is shared by every instance in the process; only the synchronized
	 * create and kill methods change it.
	 */
	private static Timer m_trackingTimer = null;

	GPSTracker m_gps;

	Bitmap trackedItemBitmap0 = null;
	Bitmap trackedItemBitmap1 = null;
	Bitmap trackedItemBitmap2 = null;
	Bitmap trackedItemBitmap3 = null;
	/**
	 * Index, 0 to 3, of the animation frame the next image tick will show.
	 */
	int imageIdDisplayed = 0;
	Bitmap userBitmap = null;
	Boolean isdemo = false;

	String nonNull(String value) {
		return  (value == null ? "" : value);
	}
	/**
	 * Instance that was resumed last; timer tasks reach the activity through it, and onDestroy
	 * sets it back to null.
	 */
	public static MapsActivity mpa = null;

	private static Timer m_imageTimer = null;

	public void killImageTimer() {
		if (m_imageTimer!=null) {
			m_imageTimer.cancel();
			m_imageTimer = null;
		}
	}

	/**
	 * Replaces any running animation, then every 550 ms, starting after 550 ms, posts to the UI
	 * thread a swap of trackingMarker's icon to the next of four bitmaps. Example: with
	 * imageIdDisplayed at 3 the default case shows bitmap 3 and the index wraps from 4 to 0.
	 */
	public Boolean createImageTimer() {

		if (m_imageTimer!=null) {
			killImageTimer();
		}

		m_imageTimer = new Timer();
		m_imageTimer.schedule(new TimerTask() {
			public void run() {
				try {

					runOnUiThread(new Runnable() {

						public void run() {

							// Without a tracking marker the frame index does not advance.
							if (mpa.trackingMarker !=null) {
								switch(imageIdDisplayed) {
								case 0:
									mpa.trackingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(trackedItemBitmap0));
									break;
								case 1:
									mpa.trackingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(trackedItemBitmap1));
									break;
								case 2:
									mpa.trackingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(trackedItemBitmap2));
									break;
								default:
									mpa.trackingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(trackedItemBitmap3));
									break;
								}

								imageIdDisplayed++;
								if (imageIdDisplayed==4) {
									imageIdDisplayed=0;
								}
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 550,550);

		return true;
	}


	/**
	 * Arms a single-shot task rather than a repeating one, so each poll must call this again to
	 * keep polling. Example: a frequency of 20 fires once after 20000 ms. Returns false when
	 * tracking was stopped or the mode is NO_TRACKING.
	 */
	public synchronized Boolean createSyncTimer() {

		// Checked before anything else, so after onDestroy not even the old timer is touched here.
		if (trackingStopped) return false;
		Boolean bCreated = false;
		if (m_trackingTimer!=null) {
			killSyncTimer();
		}

		if (tracking_status == NO_TRACKING) {
			bCreated = false;
		} else {
			m_trackingTimer = new Timer();
			m_trackingTimer.schedule(new TimerTask() {
				public void run() {
					try {

						// The mode is read when the task fires, not when it was armed, so a switch
						// to destination tracking during a poll takes effect on the next tick.
						if (tracking_status==ARRIVAL_TRACKING)  {
							// Get a location update from the web server
							mpa.getTrackingInfoFromServer();
						} else  {
							// update the tracked position on the map
							mpa.updateTrackingInfo();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, trackedTimeerFrequencyInSeconds * 1000);
			bCreated = true;
		}
		return(bCreated);
	}


	public synchronized void killSyncTimer() {
		if (m_trackingTimer!=null) {
			m_trackingTimer.cancel();
			m_trackingTimer = null;
		}
	}

	/**
	 * Posts to the UI thread, so the polling threads can call it; the toast sits at the top with a
	 * 200 pixel offset.
	 */
	public void ShowToastMessage(final String nsg) {
		runOnUiThread(new Runnable() {
			public void run() {

				Toast toast = Toast.makeText(getApplicationContext(), nsg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP,0,200);
				toast.show();
			}
		});
	}

	/**
	 * Posts a dialog to the UI thread whose single button just closes it.
	 */
	public void ShowOkMesage(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
				builder.setTitle("Arghon!");builder.setMessage(message);    
				builder.setNegativeButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	String deviceType;Marker locationMarker;Marker trackingMarker;

	/**
	 * The keys written here are read back in onCreate; bitmaps, markers, myLat and myLng are not
	 * saved and are rebuilt there.
	 */
	@Override
	protected void onSaveInstanceState (Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("errorcount",errorcount);
		savedInstanceState.putDouble("latitude",latitude);
		savedInstanceState.putDouble("longitude",longitude);
		savedInstanceState.putString("trackedItemDescription",trackedItemDescription);
		savedInstanceState.putString("trackedItemTitle",trackedItemTitle);
		savedInstanceState.putString("trackedItemID",trackedItemID);
		savedInstanceState.putString("trackedItemType",trackedItemType);
		savedInstanceState.putString("routepoints",routepoints);
		savedInstanceState.putLong("trackedTimeerFrequencyInSeconds",trackedTimeerFrequencyInSeconds);
		savedInstanceState.putInt("tracking_status",tracking_status);
		savedInstanceState.putString("sessionid",sessionid);

		savedInstanceState.putString("acknowledge_arrival",acknowledge_arrival);
		savedInstanceState.putBoolean("displayedArrivalPrompt",displayedArrivalPrompt);
		savedInstanceState.putBoolean("isdemo",isdemo);


	}  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);	

		// Created first because the acknowledge click and every poll read the device position from
		// it.
		m_gps = GPSTracker.createGPS(this);

		// onInit sets bspeechReady; the arrival announcement is spoken only after that.
		tts = new TextToSpeech(this, (OnInitListener) this); 

		int actualVersion = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		// On failure the rest of setup is skipped, so mMap stays null and onResume draws nothing.
		if (actualVersion != ConnectionResult.SUCCESS) {
			General.showMessageThenFinish(this, getResources().getString(R.string.nogoogle_play_service));
		} else {
			tracking_status = NO_TRACKING;
			userBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.walking); 

			acknowledge_arrivalbutton = (TextView) this.findViewById(R.id.acknowledge_arrivalbutton);
			tracking_information = (TextView) this.findViewById(R.id.tracking_information);

			// The acknowledgement request runs on its own thread because it goes over the network;
			// the button is hidden at once without waiting for the reply.
			acknowledge_arrivalbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Thread thread = new Thread(new Runnable() {
						public void run() {
							Request.getTrackedItem(sessionid, trackedItemID, trackedItemType+" acknowledgement", m_gps.getLatitude(),m_gps.getLongitude(),deviceType);
							acknowledge_arrival = "";

						}
					});  
					thread.start();

					acknowledge_arrivalbutton.setVisibility(View.GONE);
				}
			});

			sessionid = getIntent().getStringExtra("sessionid");

			formatteddataXML = nonNull(getIntent().getStringExtra("formatteddata"));
			mapcoordinates =  nonNull(getIntent().getStringExtra("mapcoordinates"));

			mapscale = nonNull(getIntent().getStringExtra("mapscale"));

			if (!"".equals(formatteddataXML)) {
				routepoints = nonNull(Request.GetXMLNodeValue(formatteddataXML, "routepoints"));
				trackedItemID = nonNull(Request.GetXMLNodeValue(formatteddataXML, "trackeditemid"));
				trackedItemType = nonNull(Request.GetXMLNodeValue(formatteddataXML, "trackeditemtype"));
			}

			// Target position comes from the latitude and longitude extras when present, otherwise
			// from the device position extras.
			if (!"".equals(nonNull(getIntent().getStringExtra("latitude")))) {
				latitude = Double.parseDouble(getIntent().getStringExtra("latitude"));
				longitude = Double.parseDouble(getIntent().getStringExtra("longitude"));
			} else {
				latitude =  Double.parseDouble(getIntent().getStringExtra("myLat"));
				longitude =  Double.parseDouble(getIntent().getStringExtra("myLng"));
			}


			trackedItemBitmap0 = BitmapFactory.decodeResource(getResources(), R.drawable.tracking0); 
			trackedItemBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.tracking1); 
			trackedItemBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.tracking2); 
			trackedItemBitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.tracking3); 

			myLat =  Double.parseDouble(getIntent().getStringExtra("myLat"));
			myLng =  Double.parseDouble(getIntent().getStringExtra("myLng"));

			SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
			mMap = mapFragment.getMap(); 

			// Restored values override the intent values read above, so a recreated activity
			// resumes the same mode, poll interval and arrival state.
			if (savedInstanceState!=null) {
				errorcount = savedInstanceState.getInt("errorcount");
				latitude = savedInstanceState.getDouble("latitude");
				longitude = savedInstanceState.getDouble("longitude");
				trackedItemTitle = savedInstanceState.getString("trackedItemTitle");
				trackedItemDescription = savedInstanceState.getString("trackedItemDescription");
				trackedItemID = savedInstanceState.getString("trackedItemID");
				trackedItemType = savedInstanceState.getString("trackedItemType");
				trackedTimeerFrequencyInSeconds = savedInstanceState.getLong("trackedTimeerFrequencyInSeconds");
				tracking_status = savedInstanceState.getInt("tracking_status");
				sessionid = savedInstanceState.getString("sessionid");
				routepoints = savedInstanceState.getString("routepoints");
				acknowledge_arrival = savedInstanceState.getString("acknowledge_arrival");
				displayedArrivalPrompt = savedInstanceState.getBoolean("displayedArrivalPrompt");
				isdemo = savedInstanceState.getBoolean("isdemo");
				deviceType = General.getDeviceType(this);

			} else {

				deviceType = General.getDeviceType(this);

				// A fresh start with a tracked item id begins arrival tracking. The title depends
				// on the type: "taxi" and "limousine", in any case, use string resources, and
				// other types show the type text itself.
				if (!"".equals(trackedItemID)) {

					tracking_status = ARRIVAL_TRACKING;
					trackedItemTitle = nonNull(Request.GetXMLNodeValue(mapcoordinates, "maptitle"));
					latitude = Double.parseDouble(Request.GetXMLNodeValue(mapcoordinates, "latitude"));
					longitude = Double.parseDouble(Request.GetXMLNodeValue(mapcoordinates, "longitude"));
					trackedItemBitmap0 = BitmapFactory.decodeResource(getResources(), R.drawable.tracking0); 
					trackedItemBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.tracking1); 
					trackedItemBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.tracking2); 
					trackedItemBitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.tracking3); 

					if ("taxi".equalsIgnoreCase(trackedItemType)) {
						trackedItemTitle = getResources().getString(R.string.yourtaxi)+"";
					} else if ("limousine".equalsIgnoreCase(trackedItemType)) {
						trackedItemTitle = getResources().getString(R.string.yourlimo)+"";
					} else {
						trackedItemTitle = trackedItemType;
					}
				}
			}

			// Own position falls back from GPS to the intent extras and then to the target
			// position; only the latitude is tested, so a latitude of exactly 0 counts as no
			// position.
			myLat = m_gps.getLatitude();
			myLng = m_gps.getLongitude();

			if (myLat==0) {
				myLat =  Double.parseDouble(getIntent().getStringExtra("myLat"));
				myLng = Double.parseDouble(getIntent().getStringExtra("myLng"));
			}

			if (myLat==0) {
				myLat=latitude;
				myLng=longitude;
			}


			// With no position from any source the activity closes.
			if (myLat==0) {
				finish();
			} else {
				// Shows the acknowledge button again if an arrival is still pending and its prompt
				// has already been shown.
				if (!"".equals(acknowledge_arrival) && displayedArrivalPrompt ) {
					acknowledge_arrivalbutton.setVisibility(View.VISIBLE);
				}
			}
		}
	} 

	/**
	 * Outside demo mode the tracked item takes the device GPS position and the server is only
	 * asked once the user is close. Example: 800 yards away re-arms the timer and returns; 300
	 * yards while in DESTINATION_TRACKING goes on to the server request.
	 */
	public void updateTrackingInfo() {
		if (!isdemo) {
			latitude = m_gps.getLatitude();
			longitude = m_gps.getLongitude();

			long distance = displayTracker();
			if (distance>500 || tracking_status!=DESTINATION_TRACKING) {
				createSyncTimer();
				return;
			}

		}

		Thread thread = new Thread(new Runnable() {
			public void run() {
				String resultXML = Request.getTrackedItem(sessionid, trackedItemID, trackedItemType+" status", m_gps.getLatitude(),m_gps.getLongitude(),deviceType);

				String errorcodeString=Request.GetXMLNodeValue(resultXML, "errorcode");

				// A missing errorcode node means the request failed; any other non-"0" code shows
				// a matching message and closes the activity.
				if (errorcodeString==null) {
					ShowToastMessage(getResources().getString(R.string.servercomerror));
					finish();
				} else if (!"0".equals(errorcodeString)) {
					if (Integer.parseInt(errorcodeString)== -20001) {
						ShowToastMessage(getResources().getString(R.string.tripended));
					} else if (Integer.parseInt(errorcodeString)== -20002) {
						ShowToastMessage(getResources().getString(R.string.tripcanceled));
					}	else {
						ShowToastMessage(Request.GetXMLNodeValue(resultXML, "errormessage"));
					}
					finish();
				} else {
					String trackingString = nonNull(Request.GetXMLNodeValue(resultXML, "trackactive"));

					// "-2" hands the server's callback back to the caller through the activity
					// result.
					if ("-2".equals(trackingString)) {
						Intent intent = new Intent();
						intent.putExtra("callback", Request.GetXMLNodeValue(resultXML, "callback"));
						setResult(PAYMENT_RESPONSE, intent);
						finish();
					} else {
						// In demo mode the server, not GPS, supplies the vehicle position.
						if (isdemo ) {
							latitude = Double.parseDouble(Request.GetXMLNodeValue(resultXML, "latitude"));
							longitude = Double.parseDouble(Request.GetXMLNodeValue(resultXML, "longitude"));
							displayTracker();
						}
					}
				}	
			}
		}); 
		thread.start();

		// Re-armed at once, while the request thread may still be running.
		createSyncTimer();
	}

	/**
	 * Asks the server for the vehicle status on a background thread, updates position, arrival
	 * state, route and poll interval from the reply, then redraws and re-arms the timer.
	 */
	public void getTrackingInfoFromServer() {

		Thread thread = new Thread(new Runnable() {
			public void run() {
				String resultXML = Request.getTrackedItem(sessionid, trackedItemID, trackedItemType+" status", m_gps.getLatitude(),m_gps.getLongitude(),deviceType);

				String errorcodeString=Request.GetXMLNodeValue(resultXML, "errorcode");

				if (errorcodeString==null) {
					ShowToastMessage(getResources().getString(R.string.servercomerror));
					finish();
				} else if (!"0".equals(errorcodeString)) {
					// Set before finishing so createSyncTimer arms nothing further.
					tracking_status = NO_TRACKING;

					if (Integer.parseInt(errorcodeString)== -20001) {
						ShowToastMessage(getResources().getString(R.string.tripended));
					} else if (Integer.parseInt(errorcodeString)== -20002) {
						ShowToastMessage(getResources().getString(R.string.tripcanceled));
					}	else {
						ShowToastMessage(Request.GetXMLNodeValue(resultXML, "errormessage"));
					}
					finish();
				} else {
					String trackingString = Request.GetXMLNodeValue(resultXML, "trackactive");
					String statusString = Request.GetXMLNodeValue(resultXML, "status");

					if ("-1".equals(trackingString)) {
						finish();
					} else if ("-2".equals(trackingString)) {
						Intent intent = new Intent();
						intent.putExtra("callback", Request.GetXMLNodeValue(resultXML, "callback"));
						setResult(PAYMENT_RESPONSE, intent);
						finish();
					} else {
						trackedItemDescription = Request.GetXMLNodeValue(resultXML, "description");
						latitude = Double.parseDouble(Request.GetXMLNodeValue(resultXML, "latitude"));
						longitude = Double.parseDouble(Request.GetXMLNodeValue(resultXML, "longitude"));

						acknowledge_arrival = nonNull(Request.GetXMLNodeValue(resultXML, "acknowledge_arrival"));

						// The alert fires once per arrival: the flag is set on the UI thread, and
						// the button, text, sound and speech follow there.
						if (!"".equals(acknowledge_arrival) && !displayedArrivalPrompt ) {
							runOnUiThread(new Runnable() {
								public void run() {

									displayedArrivalPrompt = true;
									acknowledge_arrivalbutton.setVisibility(View.VISIBLE);
									tracking_information.setText(getResources().getString(R.string.trackridetodestination));
									General.notificationSound(getApplicationContext());
									if (bspeechReady) {
										tts.speak(getResources().getString(R.string.yourride_has_arrived), TextToSpeech.QUEUE_FLUSH, null,null); 
									}
								}});} 


						// A trackactive of "1" polls every 9 seconds, anything else every 20.
						if ("1".equals(trackingString)) {
							trackedTimeerFrequencyInSeconds = 9;
						} else {
							trackedTimeerFrequencyInSeconds = 20;
						}

						// Once the trip heads to the destination, the mode switches, so the next
						// ticks go through updateTrackingInfo at a 10 second interval.
						if ("to_destination".equals(statusString)) {

							routepoints = nonNull(Request.GetXMLNodeValue(resultXML, "routepoints"));
							tracking_status = DESTINATION_TRACKING;

							trackedTimeerFrequencyInSeconds = 10;

							if (!"".equals(routepoints)) {
								if (!routeDrawn) { routeDrawn = true; drawRoute(); }

								String demoActivated = nonNull(Request.GetXMLNodeValue(resultXML, "demo"));
								if ("1".equals(demoActivated)) {
									isdemo = true;
								}

								// The last point of the route becomes the first marker. Example:
								// "#FF0000;1.0,2.0;3.0,4.0" splits into three parts, and "3.0,4.0"
								// gives myLat 3.0 and myLng 4.0.
								String [] routes = routepoints.split(";");
								if (routes.length>1) {
									String[] gps = routes[routes.length-1].split(",");
									myLat  = Double.parseDouble(gps[0]);
									myLng  = Double.parseDouble(gps[1]);
								}

								// Clearing the bitmap makes displayTracker switch the location
								// marker to a default icon with the destination title.
								userBitmap = null;
								mylocationString = getResources().getString(R.string.yourdestination);
								displayTracker();
								createSyncTimer();
							}

						} 
						createSyncTimer();
						displayTracker();
					}
				}	
			}
		}); 
		thread.start();
	}

	/**
	 * The distance is computed on the calling thread from the current fields and returned right
	 * away; the marker changes are posted and may apply later.
	 */
	protected long displayTracker() {

		long distance = calculateDistancesInYards(myLat,myLng, latitude,longitude);

		if (mMap != null) {  
			runOnUiThread(new Runnable() {
				public void run() {

					LatLng currentloc = new LatLng(myLat, myLng);
					// An existing marker is moved; only the first creation moves the camera, at
					// zoom 14.
					if (locationMarker!=null) {
						if (userBitmap == null) {
							locationMarker.setIcon(BitmapDescriptorFactory.defaultMarker(180f));
							locationMarker.setTitle(mylocationString);
						}
						locationMarker.setPosition(currentloc);         
					} else {
						mMap.moveCamera( CameraUpdateFactory.newLatLngZoom(currentloc , 14.0f) );
						if (userBitmap == null) {
							locationMarker = mMap.addMarker(new MarkerOptions().position(currentloc).title(General.cleanupTextForSpeach(mylocationString)).snippet(General.cleanupTextForSpeach(mylocationString)).icon(BitmapDescriptorFactory.defaultMarker(0f)));
						} else {
							locationMarker = mMap.addMarker(new MarkerOptions().position(currentloc).title(General.cleanupTextForSpeach(mylocationString)).snippet(General.cleanupTextForSpeach(mylocationString)).icon(BitmapDescriptorFactory.fromBitmap(userBitmap)));
						}
					}

					// The tracked marker is drawn 0.001 degree south of the reported latitude.
					LatLng destloc = new LatLng(latitude-0.001, longitude );
					if (trackingMarker!=null) {
						trackingMarker.setPosition(destloc);   
					} else {
						trackingMarker = mMap.addMarker(new MarkerOptions().position(destloc).title(General.cleanupTextForSpeach(trackedItemTitle)).snippet(General.cleanupTextForSpeach(trackedItemDescription)).icon(BitmapDescriptorFactory.fromBitmap (trackedItemBitmap1))); 
					}
				}});} 


		return distance;
	}

	/**
	 * Each route line's first field is a colour for Color.parseColor, and each following field is
	 * a "lat,lng" point; lines with fewer than two points are skipped. Example:
	 * "#FF0000;1,2;3,4;5,6" adds the segments 1,2 to 3,4 and 3,4 to 5,6, each 8 pixels wide. A
	 * parse failure ends drawing for the remaining lines, but the segments already added stay.
	 */
	private void drawRoute() {
		if (routepoints!=null  && routepoints.length() >= 10) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						String [] routes = routepoints.split("\n");
						for (int r=0; r<routes.length;r++) {
							String [] routeDetails = routes[r].split(";");

							String color = routeDetails[0];
							if (routeDetails.length >= 3) {
								String [] gps = routeDetails[1].split(",");
								Double lat1 = Double.parseDouble(gps[0]);
								Double lng1 = Double.parseDouble(gps[1]);

								for (int i=2; i<routeDetails.length; i++) {
									gps = routeDetails[i].split(",");
									Double lat2 = Double.parseDouble(gps[0]);
									Double lng2 = Double.parseDouble(gps[1]);

									mMap.addPolyline(new PolylineOptions() .add(new LatLng(lat1, lng1), new LatLng(lat2, lng2)) .width(8) .color(Color.parseColor(color)));
									lat1 = lat2;lng1 = lng2;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});} 
	}

	@Override
	public void onPause() {
		super.onPause();
		TimerSuspended = true;
	} 

	/**
	 * trackingStopped is set before the timer is killed, so a poll thread finishing in between
	 * cannot arm a new one.
	 */
	@Override
	public void onDestroy() {
		killImageTimer();
		trackingStopped = true;
		killSyncTimer();
		tts.shutdown();

		mpa = null;

		super.onDestroy();
	}

	@Override
	public void onInit(int arg0) {
		bspeechReady = true;
	}

	/**
	 * mpa is set before anything else, so timer ticks from this point reach this instance.
	 */
	@Override
	protected void onResume() {
		mpa = this;
		super.onResume();
		TimerSuspended = false;

		mylocationString = getResources().getString(R.string.mylocation);

		if (mMap != null) {  

			// Tracking mode: show the info text, draw the current positions, poll at once and
			// start the icon animation.
			if (!"".equals(trackedItemID)) {

				tracking_information.setVisibility(View.VISIBLE);
				displayTracker();
				getTrackingInfoFromServer();
				createImageTimer();

			} else {
				// Clears earlier markers so each resume does not stack duplicates.
				mMap.clear();
				if (!"".equals(routepoints)) {
					drawRoute();
				}

				LatLng currentloc = new LatLng(myLat, myLng);
				if (userBitmap == null) {
					mMap.addMarker(new MarkerOptions().position(currentloc).title(General.cleanupTextForSpeach(mylocationString)).snippet(General.cleanupTextForSpeach(mylocationString)).icon(BitmapDescriptorFactory.defaultMarker(120.0f)));
				} else {
					mMap.addMarker(new MarkerOptions().position(currentloc).title(mylocationString).snippet(mylocationString).icon(BitmapDescriptorFactory.fromBitmap(userBitmap)));
				}

				// Formatted data with a latitude node is drawn as a list of locations; otherwise
				// one destination marker comes from mapcoordinates or from latitude and longitude.
				if (!"".equals(formatteddataXML) && Request.GetXMLNodeValue(formatteddataXML, "latitude") != null) {
					loadLocations(formatteddataXML, myLat, myLng);
					mapscale = nonNull(Request.GetXMLNodeValue(formatteddataXML, "mapscale"));
				} else {

					Double lat = latitude;
					Double lng = longitude;
					String maptitle ="";

					if (!"".equals(mapcoordinates)) {
						maptitle = General.cleanupTextForSpeach(nonNull(Request.GetXMLNodeValue(mapcoordinates, "maptitle")));
						lat = Double.parseDouble(Request.GetXMLNodeValue(mapcoordinates, "latitude"));
						lng = Double.parseDouble(Request.GetXMLNodeValue(mapcoordinates, "longitude"));

						mapscale = nonNull(Request.GetXMLNodeValue(mapcoordinates, "mapscale"));
					}

					// Title fallback: the data's answer node, else the generic destination string.
					if ("".equals(maptitle)) {
						if (!"".equals(formatteddataXML)) {
							maptitle = General.cleanupTextForSpeach(nonNull(Request.GetXMLNodeValue(formatteddataXML, "answer")));
						} else {
							maptitle = General.cleanupTextForSpeach(getResources().getString(R.string.thedestination));
						}
					}

					LatLng destloc = new LatLng(lat, lng);

					mMap.addMarker(new MarkerOptions().position(destloc).title(maptitle).snippet(maptitle).icon(BitmapDescriptorFactory.defaultMarker(0f)));

					mMap.moveCamera( CameraUpdateFactory.newLatLngZoom(destloc , 10f) );
				}

				// The final zoom comes from the map scale word, animated over 2000 ms; an unknown
				// or empty scale uses 11.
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
		}
	}

	/**
	 * Parses the XML and adds a marker for each location element from its title, description,
	 * iconurl, latitude and longitude; an empty iconurl, or an icon that yields no bitmap, gets a
	 * default red marker. Returns the distance from the given position to the first location, or
	 * null when there is none or parsing fails.
	 */
	Long loadLocations (String xmlDoc, Double myLat, Double myLng) {
		Long distance = null;
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			try {
				// A parser that rejects this feature throws, and the catch lets parsing go on
				// without it.
				builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			InputSource s = new InputSource( new StringReader(xmlDoc) );
			Document doc = builder.parse(s);

			if (doc != null) {
				NodeList nl = doc.getElementsByTagName("location");

				if (nl != null) {
					for (int i = 0; i < nl.getLength(); i++)	{
						Element n = (Element) nl.item(i);        	
						String title = General.cleanupTextForSpeach(Request._xmlNodeValue(n, "title"));
						String description = General.cleanupTextForSpeach(Request._xmlNodeValue(n, "description"));
						String iconurl = Request._xmlNodeValue(n, "iconurl");

						double latitude = Double.parseDouble(Request._xmlNodeValue(n, "latitude"));
						double longitude = Double.parseDouble(Request._xmlNodeValue(n, "longitude"));

						LatLng location = new LatLng(latitude, longitude);

						LatLng first = location;

						if ("".equals(iconurl)) {
							mMap.addMarker(new MarkerOptions().position(location).title(title).snippet(description).icon(BitmapDescriptorFactory.defaultMarker(0f)));
						} else {
							Bitmap bmp =  HtmlCustomImageGetter.getBitmap(this, iconurl);
							if (bmp !=null) {
								mMap.addMarker(new MarkerOptions().position(location).title(title).snippet(description).icon(BitmapDescriptorFactory.fromBitmap (bmp))); 
							} else {
								mMap.addMarker(new MarkerOptions().position(location).title(title).snippet(description).icon(BitmapDescriptorFactory.defaultMarker(0f)));
							}
						}

						// Only the first location sets the distance and the camera; when myLat is
						// null the distance stays null and the camera moves for every location.
						if (distance==null) {
							if (myLat!=null) {
								distance = calculateDistancesInYards((float)latitude,(float)longitude,myLat.floatValue(),myLng.floatValue());
							}
							mMap.moveCamera( CameraUpdateFactory.newLatLngZoom(first , 30f) );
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
	 * Haversine distance using an earth radius of 3956 miles, converted at 1760 yards per mile.
	 * Example: a central angle c of 0.0001 radians gives 3956 * 0.0001 * 1760 = 696.26, truncated
	 * to 696 yards.
	 */
	public long calculateDistancesInYards(double lat0,double lon0,double lat1, double lon1) {

		double dLat = (float) Math.toRadians(lat1-lat0);
		double dLon = (float) Math.toRadians(lon1-lon0);

		double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(lat0)) * Math.cos(Math.toRadians(lat1)) * Math.sin(dLon/2) * Math.sin(dLon/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

		long r = 3956; // radius in miles
		long distance = (long) (r * c * 1760); //in yards

		return distance;
	}
}
