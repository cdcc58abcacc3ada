/*
 * Base activity that the app's screens extend to share preferences, session state, permission
 * handling, the pop-up menu and UI helpers. onCreate opens one private preferences file and copies
 * the session id, user details, image cache lifetime and video setting into fields, and
 * onNewIntent reloads them when the activity is reused. The first activity created in the process
 * also points the static Request URL at the environment stored in preferences. checkPermission
 * either confirms a grant or starts an explanation, a settings screen or a system request, whose
 * answer comes back through onRequestPermissionsResult. The menu opens for a result that
 * onActivityResult turns into an onMenuSelected call, and reLogin uses stored credentials to get a
 * fresh session.
 */
package com.valrotec.arghon;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import utility.ActivitySwipeDetector;
import utility.GPSTracker;
import utility.General;
import utility.Request;
import utility.SwipeInterface;

/**
 * Touch events on the view set up by initSwipe are passed to an ActivitySwipeDetector, which is
 * given this activity as its SwipeInterface; the swipe callbacks here do nothing until a subclass
 * overrides them.
 */
public class ArghonBaseActivity extends Activity implements View.OnTouchListener, SwipeInterface {


    /**
     * Used twice: as the request code when initMenu starts MenuActivity, and as the result code
     * onActivityResult looks for before reading the chosen item from the returned intent.
     */
    public static final int MENU_ITEM_SELECTED = 12321;

    /**
     * Menu identifiers; initMenu sends the one it is given to MenuActivity under the MENU_TYPE
     * extra.
     */
    public static final int MENU_MAIN = 1;
    public static final int MENU_CONTACTS = 2;
    public static final int MENU_MESSAGE_HISTORY = 3;
    public static final int MENU_MESSAGE = 4;
    public static final int MENU_SETTINGS = 5;
    public static final int MENU_MEETUPS = 6;
    public static final int MENU_CONTACT_EDIT = 7;


    /**
     * Extra keys: MENU_TYPE goes out with the menu intent, and RESULTCODE is read from the intent
     * the menu returns.
     */
    private static final String MENU_TYPE = "menutype";
    private static final String RESULTCODE = "resultcode";

    /**
     * Name of the SharedPreferences file that onCreate opens through the application context, so
     * every subclass reads and writes the same file.
     */
    public static final String PRIVATE_RESOURCE_ID = "com.valrotec.com.arghon.app";

    /**
     * onCreate replaces this with the stored hour count times 3,600,000; with the stored default
     * of 6 hours that gives 21,600,000 ms.
     */
    public long imagecachehours = 64800000; // default for 18 hours in millseconds

    /**
     * Passed as the mode to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
     */
    public static final int PRIVATE_MODE = 0;

    /**
     * Set in onCreate; every method that reads it, including onNewIntent, checkPermission and
     * reLogin, needs onCreate to have run first.
     */
    protected SharedPreferences m_pref;


    /**
     * Set by both show methods and cleared by HideProgressDialog, so null means no dialog is known
     * to be showing.
     */
    ProgressDialog m_pd;
    /**
     * Held in a field rather than a local so the runnable posted by showThreaProgressDialog can
     * read it when it runs later on the UI thread.
     */
    protected String m_pdmsg;
    /**
     * Read from "key_Session_Id"; it stays null until a login has stored one, and reLogin replaces
     * it with the new session.
     */
    protected String sessionid;
    /**
     * Static, so it is shared by every instance in the process; once the first onCreate or
     * onNewIntent sets it, later changes to "default_environment" do not reach
     * Request.default_url, because nothing here clears it.
     */
    private static boolean dbInit = false;
    /**
     * Each id is passed to requestPermissions as the request code and matched again in
     * onRequestPermissionsResult, so the values must stay distinct.
     */
    public static final class permission {
        public static final int ACCESS_LOCATION = 10341;
        public static final int ACCESS_PHONE = 10342;
        public static final int ACCESS_MICROPHONE = 10343;
        public static final int ACCESS_CONTACTS = 10344;
        public static final int ACCESS_SYSTEM_ALERT = 10345;
        public static final int ACCESS_CALENDAR = 10346;
        public static final int ACCESS_CAMERA = 10347;
        public static final int ACCESS_SMS = 10348;
        public static final int ACCESS_STORAGE = 10349;
    }

    /**
     * Created in onCreate; onTouch calls it directly, so touches must not be routed here before
     * onCreate.
     */
    private ActivitySwipeDetector swipeDetector;

    /**
     * Result code onActivityResult reacts to by reloading the image cache lifetime and the
     * autoplay flag.
     */
    public static final int SETTINGS_CHANGED = 99; // ArghonSettingsActivity.SETTINGS_UPDATED


    /**
     * Written by initMenu and read when the menu view is clicked, so the type from the latest
     * initMenu call is the one sent.
     */
    int viewMenuType = 0;
    /**
     * Blocks a second MenuActivity launch while one is open, as from a double tap;
     * onActivityResult clears it for any result, including a cancel.
     */
    private boolean menuLaunched = false;

    /**
     * Copies of preference values filled in onCreate and onNewIntent; the string fields other than
     * A_mid become null when the key is absent.
     */
    public String A_mid = "";
    public String User = "";
    public String usersex = "";
    public String userimageUrl = "";
    /**
     * Boxed Booleans; both start false and onCreate and onResume give them values.
     */
    public Boolean autoplayvideo = false;
    public Boolean isOnWireless = false;


    public boolean onMenuSelected(int menuitemid) {
        // Override in sub-class to receive menu selection these values
        return false;
    }

    /**
     * Returns null when no session id has been stored.
     */
    public String getSessionId() {
        return sessionid;
    }

    /**
     * Turns null into an empty string so callers can concatenate or compare without a null check.
     */
    protected String nonNull(String value) {
        if (value == null)
            return "";
        return value;
    }


    /**
     * Returns the detector's answer; true tells the view that the event was consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return swipeDetector.onTouch(v, event);
    }


    /**
     * Lets subclasses tell whether the menu activity is currently open.
     */
    protected boolean isMenuLaunched() {
        return menuLaunched;
    }


    /**
     * Rechecked on each resume, since the connection may change while the activity is in the
     * background.
     */
    @Override
    public void onResume() {
        super.onResume();
        // is this a wireless connection?
        isOnWireless = General.isWiFiConnected(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Need to override this in case the preferences have changed
        super.onNewIntent(intent);
        // Reads the same keys as onCreate, because a reused activity gets onNewIntent and not a
        // new onCreate.
        sessionid = m_pref.getString("key_Session_Id", null);

        imagecachehours = (m_pref.getInt("imagecachehours", 6) * 1000 * 60 * 60);

        User = m_pref.getString("sRealUsername", null);
        usersex = m_pref.getString("ssex", null);
        userimageUrl = m_pref.getString("userimageurl", null);
        autoplayvideo = m_pref.getBoolean("autoplayvideo", false);
        A_mid = m_pref.getString("a_mid", "");


        // Runs only when no earlier instance in this process has already chosen the server URL.
        if (!dbInit) {
            dbInit = true;
            setCommunicationsURL();
        }


    }


    // Get user permission for various services
    // Uses convention of Id per service stored in constants above
    public boolean checkPermission(int idPermission) {
        // Returns true only when the permission is already held or the device runs below API 23,
        // where permissions are granted at install. Otherwise it returns false and, at most once
        // per call, shows a first-time screen, an explanation, the overlay settings page or the
        // system request dialog; the user's answer arrives later, so callers must check again. Any
        // exception thrown along the way is printed and the result stays false.
        boolean permissionGranted = false;


        // Runtime permissions and checkSelfPermission came with API 23.
        if (Build.VERSION.SDK_INT >= 23) {

            boolean permissionCheck = false;
            boolean showShowReason = false;

            try {

                // Each case below replaces this with the permissions to request for its id.
                String[] permsNeeded = {""};


                switch (idPermission) {
                    case permission.ACCESS_CALENDAR:

                        // The check passes only when both read and write are granted.
                        permsNeeded = new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

                        if (checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                            permissionCheck = true;
                        else
                            permissionCheck = false;

                        break;
                    case permission.ACCESS_CAMERA:

                        permsNeeded = new String[]{Manifest.permission.CAMERA};

                        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                            permissionCheck = true;
                        else
                            permissionCheck = false;
                        break;
                    case permission.ACCESS_CONTACTS:

                        permsNeeded = new String[]{Manifest.permission.READ_CONTACTS};

                        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                            permissionCheck = true;
                        else
                            permissionCheck = false;
                        break;
                    case permission.ACCESS_LOCATION:

                        permsNeeded = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

                        // Both fine and coarse location must be granted for the check to pass; the
                        // request array names fine location.
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            permissionCheck = true;
                        else
                            permissionCheck = false;

                        // set GPS location easy access
                        GPSTracker.setPermissionAccess(permissionCheck);
                        break;

                    case permission.ACCESS_PHONE:

                        permsNeeded = new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

                        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                            permissionCheck = true;
                        else
                            permissionCheck = false;
                        break;
                    case permission.ACCESS_SMS:

                        permsNeeded = new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS};

                        if (checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
                            permissionCheck = true;
                        else
                            permissionCheck = false;
                        break;
                    case permission.ACCESS_MICROPHONE:

                        permsNeeded = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};

                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED)
                            permissionCheck = true;
                        else
                            permissionCheck = false;
                        break;

                    case permission.ACCESS_STORAGE:

                        permsNeeded = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};


                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            permissionCheck = true;
                        else
                            permissionCheck = false;
                        break;
                    case permission.ACCESS_SYSTEM_ALERT:


                        permsNeeded = new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW};

                        // Drawing over other apps is not granted through requestPermissions;
                        // Settings.canDrawOverlays reports it instead.
                        if (Settings.canDrawOverlays(this))
                            permissionCheck = true;
                        else
                            permissionCheck = false;
                        break;
                }



                // When the permission is missing, the code first works out whether Android advises
                // showing the user a reason before asking again.
                if (!permissionCheck) {


                    // shouldShowRequestPermissionRationale is true when the app asked before and
                    // the user denied without choosing not to be asked again.
                    switch (idPermission) {
                        case permission.ACCESS_CALENDAR:

                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR))
                                showShowReason = true;
                            break;
                        case permission.ACCESS_CAMERA:


                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                                showShowReason = true;
                            break;
                        case permission.ACCESS_CONTACTS:


                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS))
                                showShowReason = true;
                            break;
                        case permission.ACCESS_LOCATION:


                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
                                showShowReason = true;
                            break;

                        case permission.ACCESS_PHONE:


                            if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
                                showShowReason = true;
                            break;
                        case permission.ACCESS_SMS:


                            if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS))
                                showShowReason = true;
                            break;
                        case permission.ACCESS_MICROPHONE:


                            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.MODIFY_AUDIO_SETTINGS))
                                showShowReason = true;
                            break;

                        case permission.ACCESS_STORAGE:


                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                showShowReason = true;
                            break;
                        case permission.ACCESS_SYSTEM_ALERT:


                            if (shouldShowRequestPermissionRationale(Manifest.permission.SYSTEM_ALERT_WINDOW))
                                showShowReason = true;
                            break;
                    }


                    // Defaults to true, so the first time a reason is needed the full
                    // PermissionsActivity screen is shown; after that the flag is false and only
                    // the short explanation follows.
                    boolean showAtStartUp = ArghonBaseActivity.this.m_pref.getBoolean("first_permission_request", true);

                    // Order of outcomes: first-time screen, then an explanation, then the overlay
                    // settings page, and only otherwise the system request; when a reason is
                    // shown, no request is made in this call.
                    if (showShowReason && showAtStartUp) {
                        SharedPreferences.Editor ed = ArghonBaseActivity.this.m_pref.edit();
                        ed.putBoolean("first_permission_request", false);
                        // commit writes at once, so the flag is already stored before
                        // PermissionsActivity starts.
                        ed.commit();

                        // Show initial screen to users
                        Intent permissionIntent = new Intent(getApplicationContext(), PermissionsActivity.class);
                        startActivity(permissionIntent);
                    } else if (showShowReason) {

                        // Every id here gets an OK dialog except the overlay permission, which
                        // gets the repeated toast.
                        switch (idPermission) {
                            case permission.ACCESS_CALENDAR:
                                ArghonBaseActivity.this.ShowOkMesage(ArghonBaseActivity.this.getResources().getString(R.string.perm_Calendar));
                                break;
                            case permission.ACCESS_CAMERA:
                                ArghonBaseActivity.this.ShowOkMesage(ArghonBaseActivity.this.getResources().getString(R.string.perm_Camera));
                                break;
                            case permission.ACCESS_CONTACTS:
                                ArghonBaseActivity.this.ShowOkMesage(ArghonBaseActivity.this.getResources().getString(R.string.perm_Contacts));
                                break;
                            case permission.ACCESS_LOCATION:
                                ArghonBaseActivity.this.ShowOkMesage(ArghonBaseActivity.this.getResources().getString(R.string.perm_Location));
                                break;

                            case permission.ACCESS_PHONE:
                                ArghonBaseActivity.this.ShowOkMesage(ArghonBaseActivity.this.getResources().getString(R.string.perm_Telephone));
                                break;
                            case permission.ACCESS_SMS:
                                ArghonBaseActivity.this.ShowOkMesage(ArghonBaseActivity.this.getResources().getString(R.string.perm_SMS));
                                break;


                            case permission.ACCESS_MICROPHONE:
                                ArghonBaseActivity.this.ShowOkMesage(ArghonBaseActivity.this.getResources().getString(R.string.perm_Microphone));
                                break;

                            case permission.ACCESS_STORAGE:
                                ArghonBaseActivity.this.ShowOkMesage(ArghonBaseActivity.this.getResources().getString(R.string.perm_Storage));
                                break;
                            case permission.ACCESS_SYSTEM_ALERT:
                                ArghonBaseActivity.this.ShowToastPermissionMessage(R.string.perm_ALARM);
                                break;
                        }
                    } else if (idPermission == permission.ACCESS_SYSTEM_ALERT) {
                        // The package URI opens the overlay settings page for this app directly;
                        // the result is not reported back, so the next checkPermission call sees
                        // the new state.
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                    } else {
                        // The id is the request code, and onRequestPermissionsResult uses it to
                        // choose a message.
                        requestPermissions(permsNeeded, idPermission);
                    }
                } else
                    permissionGranted = true;

            } catch (Exception e) {
                // The exception is only printed; permissionGranted is still false.
                e.printStackTrace();
            }
        } else
            permissionGranted = true;

        return permissionGranted;
    }

    // Warn the user when a requested permission was denied
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is inspected. An empty array, which occurs when the request
        // is interrupted (as by a second request at once), is no answer. Storage and SMS denials
        // have no case here and produce no message.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Calendar, contacts, location and phone denials get an OK dialog; camera, microphone
            // and overlay denials get the repeated toast.
            switch (requestCode) {
                case permission.ACCESS_CALENDAR:
                    ShowOkMesage(getResources().getString(R.string.perm_Calendar));
                    break;
                case permission.ACCESS_CAMERA:
                    ShowToastPermissionMessage(R.string.perm_Camera);
                    break;
                case permission.ACCESS_CONTACTS:
                    ShowOkMesage(getResources().getString(R.string.perm_Contacts));
                    break;
                case permission.ACCESS_LOCATION:
                    ShowOkMesage(getResources().getString(R.string.perm_Location));
                    break;

                case permission.ACCESS_PHONE:
                    ShowOkMesage(getResources().getString(R.string.perm_Telephone));
                    break;
                case permission.ACCESS_MICROPHONE:
                    ShowToastPermissionMessage(R.string.perm_Microphone);
                    break;

                case permission.ACCESS_SYSTEM_ALERT:
                    ShowToastPermissionMessage(R.string.perm_ALARM);
                    break;
            }


        } else if (grantResults.length > 0 && requestCode == permission.ACCESS_LOCATION) {
            // the position may be read from now on
            GPSTracker.setPermissionAccess(true);
        }

    }


    /**
     * Initialization of all the window components ...
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // get preferences ... note must pass context here as well to sure get open
        // default preferences ...
        super.onCreate(savedInstanceState);
        // Going through the application context gives every activity the same preferences file.
        m_pref = getApplicationContext().getSharedPreferences(PRIVATE_RESOURCE_ID, PRIVATE_MODE);

        sessionid = m_pref.getString("key_Session_Id", null);

        // Stored as whole hours and turned into milliseconds: 6 hours becomes 6 * 1000 * 60 * 60 =
        // 21,600,000.
        imagecachehours = (m_pref.getInt("imagecachehours", 6) * 1000 * 60 * 60);

        User = m_pref.getString("sRealUsername", null);
        usersex = m_pref.getString("ssex", null);
        userimageUrl = m_pref.getString("userimageurl", null);
        autoplayvideo = m_pref.getBoolean("autoplayvideo", false);
        A_mid = m_pref.getString("a_mid", "");
        // Needs getApplicationContext, so it is created only after super.onCreate.
        swipeDetector = new ActivitySwipeDetector(getApplicationContext(), this);




        // Must come after m_pref is assigned, because setCommunicationsURL reads
        // "default_environment" from it.
        if (!dbInit) {
            dbInit = true;
            setCommunicationsURL();
        }

    }

    /**
     * Maps "dev", "demo" and "test" to their Request URLs; any other value, including a missing
     * key (read as "live"), selects the live URL. Request.default_url is static, so the choice
     * holds for the whole process.
     */
    void setCommunicationsURL() {
        String def_env = m_pref.getString("default_environment", "live");

        if ("dev".equals(def_env)) {
            Request.default_url = Request.dev_url;
        } else if ("demo".equals(def_env)) {
            Request.default_url = Request.demo_url;
        } else if ("test".equals(def_env)) {
            Request.default_url = Request.test_url;
        } else
            Request.default_url = Request.live_url;


    }

    /**
     * Subclasses call this after their layout is set; when the layout has no windowview, no
     * listener is attached and swipes are never seen.
     */
    public void initSwipe() {

        View v = findViewById(R.id.windowview);

        if (v != null)
            v.setOnTouchListener(this);
    }

    /**
     * Empty so subclasses override only the directions they need.
     */
    @Override
    public void onSwipeLeftToRight(View v) {

    }

    @Override
    public void onSwipeRightToLeft(View v) {

    }

    /**
     * Empty hook; subclasses that take speech input override it.
     */
    public void speechInputText(String speechText) {


    }


    /**
     * overridePendingTransition takes effect only when called right after startActivity or finish.
     * This pair is the same as slideInOnRightSide.
     */
    public void slideoutOnLeftSide() {
        // activity transition effects
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void slideInOnLeftSide() {
        // activity transition effects
        overridePendingTransition(R.anim.slide_in_leftside, R.anim.slide_right2);
    }

    public void slideoutOnRightSide() {
        // activity transition effects
        overridePendingTransition(R.anim.slide_in_leftside, R.anim.slide_out_right);
    }

    public void slideInOnRightSide() {
        // activity transition effects
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    /**
     * menuLaunched is cleared before anything else so the menu can reopen after any result,
     * including a cancelled one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        menuLaunched = false;

        if (resultCode == MENU_ITEM_SELECTED) {
            // The menu must return an intent with this result code; a missing extra gives 0, which
            // matches no MENU_ constant since they start at 1.
            int menuItemId = data.getIntExtra(RESULTCODE, 0);
            onMenuSelected(menuItemId);
        }
        else if (resultCode == ArghonBaseActivity.SETTINGS_CHANGED) {

            // Only these two settings are reloaded here; the other fields wait for onNewIntent or
            // a new onCreate.
            imagecachehours = (m_pref.getInt("imagecachehours", 6) * 1000 * 60 * 60);
            autoplayvideo = m_pref.getBoolean("autoplayvideo", false);
        }

    }


    /**
     * True while the keyguard (lock screen) restricts input.
     */
    public boolean isScreenLocked() {
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }


    /**
     * Shows the menu view and makes a click open MenuActivity for a result; with a null view only
     * the menu type is stored.
     */
    void initMenu(View v, int menuType) {
        viewMenuType = menuType;

        if (v != null) {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Skipped while a menu is already open.
                    if (!menuLaunched) {
                        Intent menuActivity = new Intent(getApplicationContext(), MenuActivity.class);
                        menuActivity.putExtra(MENU_TYPE, viewMenuType);
                        menuLaunched = true;
                        startActivityForResult(menuActivity, MENU_ITEM_SELECTED);

                    }

                }
            });
        }
    }

    /**
     * Can be called from a worker thread: the message is stored first, then the dialog is built on
     * the UI thread; a null or empty message becomes the loading text.
     */
    void showThreaProgressDialog(String msg) {
        if (msg == null || "".equals(msg)) {
            m_pdmsg = getResources().getString(R.string.loading);
        } else
            m_pdmsg = msg;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_pd = ProgressDialog.show(ArghonBaseActivity.this, "", m_pdmsg, true);

            }
        });
    }

    /**
     * Calls ProgressDialog.show directly, so it must run on the UI thread, unlike
     * showThreaProgressDialog.
     */
    void showProgressDialog(String msg) {
        if (msg == null || "".equals(msg)) {
            msg = getResources().getString(R.string.loading);
        }


        m_pd = ProgressDialog.show(this, "", msg, true);
    }

    public void HideProgressDialog() {
        // The null test runs on the UI thread, where the field is cleared, so two loads that end
        // together hide the dialog once.
        runOnUiThread(new Runnable() {
            public void run() {
                if (m_pd != null) {
                    m_pd.dismiss();
                    m_pd = null;
                }
            }
        });
    }


    /**
     * Joins the given message with the instruction text and re-shows the same short toast every
     * second for nine seconds and once more at the end, so it stays on screen well past one short
     * toast.
     */
    public void ShowToastPermissionMessage(final int messageId) {
        runOnUiThread(new Runnable() {
            public void run() {
                String msg = getResources().getString(messageId) + " " + getResources().getString(R.string.instructPermissions);
                final Toast toast =
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                // The y offset of -200 px places the toast above the vertical centre.
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, -200);

                toast.show();

                new CountDownTimer(9000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        toast.show();
                    }

                    public void onFinish() {
                        toast.show();
                    }

                }.start();

            }
        });
    }

    /**
     * Like the other toast helpers, it posts to the UI thread so worker threads can call it.
     */
    public void ShowToastMessageLong(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast =
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, -200);
                toast.show();
            }
        });
    }

    public void ShowToastMessage(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast =
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, -200);
                toast.show();
            }
        });
    }

    /**
     * Uses a string resource id instead of text; the Long variant below differs only in duration.
     */
    public void ShowToastMessage(final int messageId) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast =
                        Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, -200);
                toast.show();
            }
        });
    }

    public void ShowToastMessageLong(final int messageId) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast =
                        Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, -200);
                toast.show();
            }
        });
    }

    /**
     * Shows a dialog with the app title and one OK button that just cancels it; it posts to the UI
     * thread so it can be called from anywhere.
     */
    public void ShowOkMesage(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ArghonBaseActivity.this);
                builder.setTitle(R.string.arghon_aie);
                builder.setMessage(message)
                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }


    /**
     * Both button handlers simply close the activity.
     */
    public void img_hackbutton_click(View v) {


        finish();
    }


    public void img_backbutton_click(View v) {


        finish();
    }

    /**
     * Logs in again with the stored user id and password and returns true only when the server's
     * errorcode is "0". A null stored password returns false without calling Request. On success
     * the new session id, user details and several server settings are written to preferences;
     * A_mid and userimageUrl are picked up from there on the next onCreate or onNewIntent.
     */
    Boolean reLogin() {
        String errorcode = "";

        String responseText = "";

        String sUserName = m_pref.getString("sUserid", null);
        String sPassword = m_pref.getString("sPassword", null);

        if (sPassword != null) {

            // Get the session id
            try {
                // The session id argument is empty, so the server is asked for a new session.
                responseText = Request.Login(sUserName, sPassword, "");

                errorcode = Request.GetXMLNodeValue(responseText, "errorcode");

            } catch (Exception e) {
                // Any exception during login or parsing shows a toast and returns false, leaving
                // the stored session unchanged.
                ShowToastMessage(R.string.serialnumber);
                return false;
            }

            // A null or non-zero errorcode falls through to false and nothing is stored.
            if (errorcode != null && "0".equals(errorcode)) {


                SharedPreferences.Editor editor = m_pref.edit();

                User = Request.GetXMLNodeValue(responseText, "username");
                usersex = Request.GetXMLNodeValue(responseText, "sex");

                sessionid = Request.GetXMLNodeValue(responseText, "sessionid");
                editor.putString("key_Session_Id", sessionid);
                editor.putString("sRealUsername", User);
                editor.putString("ssex", usersex);
                editor.putString("a_mid", Request.GetXMLNodeValue(responseText, "md"));
                editor.putString("arghon_address_lookup", Request.GetXMLNodeValue(responseText, "arghon_address_lookup"));
                editor.putString("userimageurl", Request.GetXMLNodeValue(responseText, "userimageurl"));
                editor.putString("twelvehourclock", Request.GetXMLNodeValue(responseText, "twelvehourclock"));
                // commit writes at once, so other activities reading the same file see the new
                // session right away.
                editor.commit();

                return true;
            }
        }

        return false;
    }


}
