/*
 * Screen where the user describes a place and uploads it. On a fresh start, getAddressOfLocation
 * reads the device position, looks up its address on a background thread and fills the edit boxes;
 * after recreation, onCreate restores the saved fields instead. The user can attach an image from
 * a file or the camera, and can map the building interior in MapBuildingActivity. registerLocation
 * validates the fields, then uploads on a background thread. The string fields mirror the edit
 * boxes: displayInfo copies them into the boxes, updateVariables copies them back, and
 * onSaveInstanceState keeps them across recreation.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import utility.CalendarUtil;
import utility.GPSTracker;
import utility.General;
import utility.Request;

public class MapALocationActivity extends ArghonBaseActivity {
    /**
     * Request codes for the two image sources, matched in onActivityResult; the building map
     * screen uses request code 0.
     */
    private static int SELECT_PICTURE=4;
    private static int CAMERA_PICTURE=5;
    private EditText txtLocationName,txtbuildingDescription,txtStreet,txtCity,txtStateprovince,txtPostalcode,txtbusinestype;
    private TextView txtImageAttached;
    private ArrayList<String> departments=new ArrayList<String>();
    /**
     * Empty means no interior has been mapped; onBackPressed only asks for confirmation when this
     * is non-empty.
     */
    private String building_internal_coordinates = "",sessionid;
    /**
     * countrycode has no edit box, so it changes only through the address lookup or restored
     * state, and updateVariables leaves it alone.
     */
    private String locationname="",description="",street="",city="",state="",postalcode="",countrycode="",imagefilePath="",businesstype="";
    /**
     * True when the last attached image came from the camera; registerLocation then skips
     * geocoding the typed address.
     */
    private Boolean camaraImage=false;

    void getAddressOfLocation(){
        sessionid=m_pref.getString("key_Session_Id",null);
        String lat,lon;
         GPSTracker gps=GPSTracker.createGPS(MapALocationActivity.this);
            if (gps.canGetLocation()) {
                lat = gps.getLatitudeString();
                lon = gps.getLongitudeString();
            } else {
                gps = new GPSTracker(MapALocationActivity.this);
                lat = gps.getLatitudeString();
                lon = gps.getLongitudeString();
            }
        ShowToastMessage(getResources().getString(R.string.loading));
        // Copied into final locals because the anonymous thread can only capture effectively final
        // variables.
        final String s1=lat, s2=lon;
        Thread thread = new Thread(){
            @Override
            public void run() {
                // The reply is read as street;city;state;postal code;country, e.g. "1 Main
                // St;Springfield;IL;62701;US" splits into five parts.
                String address =Request.getLocationAddress(s1, s2,0);
                String[] address_cmp=address.split(";");
               // With fewer than four parts, the address fields keep their previous values.
               if(address_cmp.length>3)
               {
                   street=address_cmp[0];
                   city=address_cmp[1];
                   state=address_cmp[2];
                   postalcode=address_cmp[3];
                   // split() drops a trailing empty country code
                   countrycode=address_cmp.length>4 ? address_cmp[4] : "";
               }
                // View reads must happen on the UI thread. The name, description and business type
                // the user already typed are captured first, so displayInfo does not overwrite
                // them with stale field values.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locationname=txtLocationName.getText().toString();
                        description=txtbuildingDescription.getText().toString();
                        businesstype=txtbusinestype.getText().toString();
                        displayInfo();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Wraps the updates in runOnUiThread, so it can be called from any thread; countrycode is not
     * shown anywhere.
     */
    void displayInfo(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtLocationName.setText(locationname);
                txtbuildingDescription.setText(description);
                txtStreet.setText(street);
                txtCity.setText(city);
                txtStateprovince.setText(state);
                txtPostalcode.setText(postalcode);
                txtbusinestype.setText(businesstype);
            }
        });
    }

    /**
     * The reverse of displayInfo; it reads views, so it must run on the UI thread, and
     * registerLocation calls it before validating.
     */
    void updateVariables(){
        locationname=txtLocationName.getText().toString();
        description=txtbuildingDescription.getText().toString();
        street=txtStreet.getText().toString();
        city=txtCity.getText().toString();
        state=txtStateprovince.getText().toString();
        postalcode=txtPostalcode.getText().toString();
        businesstype=txtbusinestype.getText().toString();
    }

 	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView, or Android throws.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.activity_map_location);
	    // The custom title layout supplies the caption and the Save and Cancel text views looked
	    // up next.
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.contacts_edit_window_title);
  	    TextView title= (TextView) findViewById(R.id.textWindowCaption);
  	    TextView textSave= (TextView) findViewById(R.id.txtsaveContact);
  	    TextView textCancel= (TextView) findViewById(R.id.txtcancelEdit);
        title.setText(R.string.maplocationtitle);
  	    textCancel.setOnClickListener(new OnClickListener()  {
  	        public void onClick(View v) {
  	        	finish();
  	        }
  	    });
         textSave.setOnClickListener(new OnClickListener()  {
          public void onClick(View v) {
              registerLocation();
          }
  	    });
         txtLocationName = (EditText) findViewById(R.id.txtLocationName);
         txtbuildingDescription = (EditText) findViewById(R.id.txtbuildingDescription);
         txtImageAttached = (TextView) findViewById(R.id.txtImageAttached);
         txtStreet = (EditText) findViewById(R.id.txtStreet);
         txtCity = (EditText) findViewById(R.id.txtCity);
         txtStateprovince = (EditText) findViewById(R.id.txtStateprovince);
         txtPostalcode = (EditText) findViewById(R.id.txtPostalcode);
         txtbusinestype = (EditText) findViewById(R.id.txtbusinestype);

	    // After recreation the saved fields are reused, so neither the GPS lookup nor the intro
	    // message is repeated.
	    if(savedInstanceState!=null) {
	    	camaraImage=savedInstanceState.getBoolean("camaraImage");
	    	imagefilePath=savedInstanceState.getString("imagefilePath");
            locationname=savedInstanceState.getString("locationname");
            description=savedInstanceState.getString("description");
            street=savedInstanceState.getString("street");
            city=savedInstanceState.getString("city");
            state=savedInstanceState.getString("state");
            postalcode=savedInstanceState.getString("postalcode");
            countrycode=savedInstanceState.getString("countrycode");
            businesstype=savedInstanceState.getString("businesstype");
            building_internal_coordinates=savedInstanceState.getString("building_internal_coordinates");
            departments=savedInstanceState.getStringArrayList("departments");
            displayInfo();
        }
        else {
            getAddressOfLocation();
            // The intro message shows on the first two fresh opens only: a count of 0 becomes 1
            // and shows, 1 becomes 2 and shows, and at 2 it stops.
            int showcount = m_pref.getInt("showmap_into", 0);
            if (showcount < 2) {
                showcount++;
                SharedPreferences.Editor editor = m_pref.edit();
                editor.putInt("showmap_into", showcount);
                editor.commit();
                ShowOkMesage(getResources().getString(R.string.map_into_information));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys here must match the ones read back in onCreate.
        savedInstanceState.putBoolean("camaraImage",camaraImage);
        savedInstanceState.putString("imagefilePath",imagefilePath);
        savedInstanceState.putString("locationname",locationname);
        savedInstanceState.putString("description",description);
        savedInstanceState.putString("street",street);
        savedInstanceState.putString("city",city);
        savedInstanceState.putString("state",state);
        savedInstanceState.putString("postalcode",postalcode);
        savedInstanceState.putString("countrycode",countrycode);
        savedInstanceState.putString("businesstype",businesstype);
        savedInstanceState.putString("building_internal_coordinates",building_internal_coordinates);
        savedInstanceState.putStringArrayList("departments",departments);
    }

    public void btnAttachimage_Click(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.chooseimagesource);
        // The positive button picks a file and the negative button opens the camera; both answers
        // return to onActivityResult.
        builder.setPositiveButton("File", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                //File Transfer choosen
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, SELECT_PICTURE);
            }
        });
        builder.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Without an output extra, the camera app returns only a small bitmap in the
                // "data" extra, which onActivityResult reads.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, CAMERA_PICTURE);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void btnMapInside_Click(View v){
        // Passes the current interior data so mapping continues from what was drawn before.
        Intent intent = new Intent(getApplicationContext(),MapBuildingActivity.class);
        intent.putExtra("coordinates",building_internal_coordinates);
        intent.putStringArrayListExtra("departments", departments);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode== SELECT_PICTURE||requestCode==CAMERA_PICTURE) && resultCode == RESULT_OK)
        {
            // a photo taken here places the location where the phone is
            camaraImage=(requestCode==CAMERA_PICTURE);
            if(requestCode==CAMERA_PICTURE)
            {
                // The returned bitmap is written to a file, so an image from either source ends up
                // as a file path.
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                imagefilePath=General.getSaveBitmapReturnFullPath(this, imageBitmap, false);
            }
            else {
                Uri uri = data.getData();
                imagefilePath = General.getFilePathFromURL(this, uri);
            }

            // The label signals to the user that an image is attached.
            txtImageAttached.setVisibility(View.VISIBLE);
        }
        // Only the result code is checked, so this branch applies whatever request code the result
        // came back with.
        if(resultCode==MapBuildingActivity.BUILDING_MAP_COMPLETED)
        {
            building_internal_coordinates=data.getStringExtra("coordinates");
            departments = data.getStringArrayListExtra("departments");
        }
    }
    public void registerLocation(){
        // Captured before updateVariables, so these hold the looked-up or restored values.
        // Comparing them afterwards tells whether the user edited the city or postal code.
        final String tempcity=city, tempZip=postalcode;
        final GPSTracker gps=GPSTracker.createGPS(this);
        updateVariables();
        String MsgBuilder = "";
        // A location name needs at least 7 characters.
        if (locationname.length() < 7)
            MsgBuilder += getResources().getString(R.string.locationnameshort) + "\n";
        if("".equals(businesstype))
            MsgBuilder +=getResources().getString(R.string.map_business_type_missing) + "\n";
        // An empty country code also matches, because indexOf("") returns 0, so a street of at
        // least 4 characters is then required.
        if (",US,UK,CA,AU,NZ,".indexOf(countrycode)!=-1&&street.length()<4)
                MsgBuilder += getResources().getString(R.string.missingstreet) + "\n";
        if ("".equals(city))
            MsgBuilder += getResources().getString(R.string.missingcity) + "\n";
        if("".equals(state))
            MsgBuilder +=getResources().getString(R.string.invalidstate) + "\n";
        // Same country test as for the street: the postal code needs at least 4 characters.
        if (",US,UK,CA,AU,NZ,".indexOf(countrycode)!=-1&&postalcode.length()<4)
            MsgBuilder +=getResources().getString(R.string.postalcode_missing) ;

        // Any message blocks the upload and keeps the screen open so the user can correct the
        // fields.
        if (!"".equals(MsgBuilder))
        {
            ShowOkMesage(MsgBuilder);
        }
        else{
            // Device coordinates are read here, before the thread starts; they are used unless the
            // typed address gets geocoded.
            final String lat=gps.getLatitudeString();
            final String lon=gps.getLongitudeString() ;
            new Thread(){
                public void run(){
                    String latitude = lat, longitude = lon;
                    // The typed address is geocoded only when the image did not come from the
                    // camera and the city or postal code was edited.
                    if(!camaraImage&&(!tempcity.equals(city) || !tempZip.equals(postalcode))){// Look up latitude and longitude from the entered address
                        // E.g. "1 Main St,Springfield,IL,62701"; the country code is appended only
                        // when the postal code is empty.
                        String location=street+","+city+","+state;
                        if(!"".equals(postalcode))
                            location+=","+postalcode;
                        else
                            location+=","+countrycode;
                        location= Request.getLatLngFromAddress(location);
                        // An empty lookup result keeps the device coordinates. A non-empty result
                        // is read as "lat,lng;address", for example "45.5,-73.6;1 Main St".
                        if(!"".equals(location)){
                            String[] core=location.split(";")[0].split(",");
                            latitude = core[0];
                            longitude = core[1];
                        }
                    }
                    // Joins departments with '|', e.g. ["Sales","HR"] becomes "Sales|HR"; an empty
                    // list gives "".
                    String departmentlist="";
                    if(departments.size()>0) {
                        int imax=departments.size();
                        for (int i = 0; i < imax; i++){
                            if(i==0)
                                departmentlist=departments.get(i);
                            else
                                departmentlist+='|'+departments.get(i);
                        }
                    }

                    // The session id is refreshed before the upload rather than reusing the one
                    // read in getAddressOfLocation.
                    sessionid = CalendarUtil.refreshSessionid(m_pref);
                    // The address is sent semicolon-joined in the same order the reverse lookup
                    // returns it.
                    String resultXML = Request.uploadMappedLocation(imagefilePath, sessionid, "map_user_location", latitude, longitude, "", locationname, street+';'+city+';'+state+';'+postalcode+';'+countrycode, description, building_internal_coordinates,departmentlist);
                    if(resultXML!=null){
                         // An errorcode of "0" means success; any other value shows the server's
                         // error message. A null reply is reported as a communication error.
                         if(!"0".equals(Request.GetXMLNodeValue(resultXML, "errorcode"))){
                            ShowToastMessage(General.notNullString(Request.GetXMLNodeValue(resultXML, "errormessage")));
                        }
                        else
                             ShowToastMessage(getResources().getString(R.string.locationdatasaved));
                    }
                    else
                        ShowToastMessage(getResources().getString(R.string.servercomerror));
                }
            }.start();
            // finish does not wait for the upload thread, so the screen closes while the upload is
            // still running.
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // With no interior mapped, back works normally; otherwise a dialog asks whether to leave,
        // where Exit finishes the screen and Cancel stays.
        if("".equals(building_internal_coordinates))
            super.onBackPressed();
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(MapALocationActivity.this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.map_should_abondon_changes);
            builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
