/*
 * Tests the map, taxi, ride-tracking, payment, reminder and access-code screens under Robolectric
 * against the test server of ArghonTestCase, with the geocoder redirected to that server before
 * each test. The helper at feeds a Location to the app's GPSTracker, and tests call it before they
 * sign in or open a screen, so the screens see that position from the start. The main screen's
 * controller is kept in main so that noMainScreen can tear it down and clear the static
 * CommunicationActivity.mca after each test. trip keeps the taxi intent so the order's result can
 * be routed back and the screen rebuilt. Results between activities are handed over by hand with
 * receiveResult, and waitFor guards every step whose work finishes in the background.
 */
package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MapServices;
import utility.GPSTracker;
import utility.Request;

/** Maps, taxi, ride tracking, payment, location reminders, business access code. */
public class MapsTest extends ArghonTestCase {

	@Before
	public void geocoderAtStandIn() {
		// Geocoding requests go to the test server; Request.geocode_url is static, so the setting
		// holds for every later call in the run.
		Request.geocode_url = server.url() + "geocode/xml";
	}

	ActivityController<CommunicationActivity> main;
	Intent trip;

	CommunicationActivity mainScreen() {
		// The controller is kept so that noMainScreen can take the screen through its end of life
		// after the test.
		main = Robolectric.buildActivity(CommunicationActivity.class, new Intent().putExtra("authenticate_success", true)).setup();
		return main.get();
	}

	@After
	public void noMainScreen() {
		if (main != null) {
			// The screen goes through pause, stop and destroy in that order, as the lifecycle
			// requires.
			main.pause().stop().destroy();
		}
		// mca is a static reference to the main screen, and clearing it keeps a screen from an
		// earlier test from being reached later, for example by waitForPayment.
		CommunicationActivity.mca = null;
	}

	/** The device position, as the location provider would report it. */
	static void at(double lat, double lng) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(1);
		l.setTime(System.currentTimeMillis());
		// The fix goes into the app's shared GPSTracker through its listener method, called
		// directly as the location provider would call it.
		GPSTracker.createGPS(RuntimeEnvironment.getApplication()).onLocationChanged(l);
	}

	static GoogleMap map(android.support.v4.app.FragmentActivity a) {
		// getMap returns the fragment's map at once rather than through a callback, and the screen
		// must hold that fragment under R.id.map.
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		waitFor(() -> true);
	}

	static void toast(Activity a, int id) {
		waitFor(() -> a.getString(id).equals(ShadowToast.getTextOfLatestToast()));
		// The test waits for the toast first and then asserts, so a mismatch reports the expected
		// text and the text actually shown.
		assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
	}

	static String point(com.google.android.gms.maps.model.LatLng p) {
		// Uses Java's double formatting, so 39.7990 prints as 39.799 and -89.6500 prints as
		// -89.65, which is how the expected points are written.
		return p.latitude + "," + p.longitude;
	}

	/** Asks the assistant by typing, opens the answer's detail and taps its map; returns the map screen. */
	static MapsActivity askAndOpenMap(CommunicationActivity screen, String question) {
		// The index of the answer's row is taken before sending: with n rows present, the question
		// lands at n and the answer at n + 1.
		int row = screen.interactionList.size() + 1;
		type(screen, R.id.txtInputText, question);
		click(screen, R.id.btnSendText);
		// Waits until at least two rows have been added, the question and its answer.
		assertTrue(waitFor(() -> screen.interactionList.size() > row));
		shadowOf(screen.lstConversaction).performItemClick(row);
		ResponseDetailActivity detail = Robolectric.buildActivity(ResponseDetailActivity.class, nextStarted(screen)).setup().get();
		// The detail screen must show the same text as the list row it was opened from.
		assertEquals(rowText(screen, row), text(detail, R.id.txttext));
		click(detail, R.id.item_map_image);
		return Robolectric.buildActivity(MapsActivity.class, nextStarted(detail)).setup().get();
	}

	/** Taps the map thumbnail of a row in the conversation list; returns the screen it starts. */
	static Intent tapListMap(CommunicationActivity screen, int row) {
		// The row's view is built fresh from the adapter, not taken from the screen, so a row
		// scrolled out of sight can still be tapped.
		screen.lstConversaction.getAdapter().getView(row, null, screen.lstConversaction).findViewById(R.id.item_map_image).performClick();
		return nextStarted(screen);
	}

	@Test
	public void answerMapsShowThePlaceAndRouteAsked() {
		at(39.7817, -89.6501);
		signIn("traveller@example.com");
		CommunicationActivity screen = mainScreen();
		GoogleMap map = map(askAndOpenMap(screen, "show me a map of the central station"));
		// Marker 1 holds the place that was asked for.
		assertEquals("Central Station", map.getMarkers().get(1).getTitle());
		assertEquals("39.8017,-89.6437", point(map.getMarkers().get(1).getPosition()));
		// The map thumbnail in the conversation list opens the same place in the ride tracker.
		map = map(Robolectric.buildActivity(RideTrackerActivity.class, tapListMap(screen, screen.interactionList.size() - 1)).setup().get());
		assertEquals("39.8017,-89.6437", point(map.getMarkers().get(1).getPosition()));

		map = map(askAndOpenMap(screen, "directions to the Grand Hotel"));
		assertEquals("Grand Hotel", map.getMarkers().get(1).getTitle());
		assertEquals("39.799,-89.65", point(map.getMarkers().get(1).getPosition()));
		// There are two polylines: the first starts at the position set by at, and the second ends
		// at the hotel.
		assertEquals(2, map.getPolylines().size());
		assertEquals("39.7817,-89.6501", point(map.getPolylines().get(0).getPoints().get(0)));
		assertEquals("39.799,-89.65", point(map.getPolylines().get(1).getPoints().get(1)));
		// The zoom must be exactly 13, with no tolerance.
		assertEquals(13f, map.getCameraPosition().zoom, 0);
		assertEquals("Here are the directions to Grand Hotel.", rowText(screen, screen.interactionList.size() - 1));
	}

	/** The text a row of the conversation list shows. */
	static String rowText(CommunicationActivity screen, int row) {
		return ((TextView) onScreen(screen.lstConversaction, row).findViewById(R.id.txttext)).getText().toString();
	}

	/** The map-a-location form of a new user, filled in for a bakery of that name at 12 Main Street. */
	static MapALocationActivity locationForm(String user, String name) {
		at(39.70, -89.60);
		signIn(user);
		MapALocationActivity a = Robolectric.buildActivity(MapALocationActivity.class).setup().get();
		// Typing starts only after the form has filled the street itself with NOT AVAILABLE from
		// the position, so the typed street comes after that fill.
		assertTrue(waitFor(() -> text(a, R.id.txtStreet).equals("NOT AVAILABLE")));
		type(a, R.id.txtLocationName, name);
		type(a, R.id.txtbusinestype, "Bakery");
		type(a, R.id.txtStreet, "12 Main Street");
		type(a, R.id.txtCity, "Springfield");
		type(a, R.id.txtStateprovince, "IL");
		type(a, R.id.txtPostalcode, "62701");
		return a;
	}

	@Test
	public void mapALocationWithPictureBuildingAndDepartment() throws Exception {
		MapALocationActivity a = locationForm("mapper@example.com", "Corner Bakery Shop");
		a.btnAttachimage_Click(null);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The positive answer starts a picker for a result, and its intent is needed to hand the
		// picture back.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		File picture = new File(a.getCacheDir(), "bakery.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// Three bytes are enough, because only the upload's name is checked below, not its
			// content.
			out.write(new byte[] { 1, 2, 3 });
		}
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		a.btnMapInside_Click(null);
		Intent inside = shadowOf(a).getNextStartedActivityForResult().intent;
		MapBuildingActivity building = Robolectric.buildActivity(MapBuildingActivity.class, inside).setup().get();
		// Each corner radio button is selected and then mapped, one after the other.
		for (int corner : new int[] { R.id.radioFrontRight, R.id.radioFrontLeft, R.id.radioRearLeft, R.id.radioRearRight }) {
			click(building, corner);
			building.btnMapit_Click(null);
		}
		building.btnMap_dept_Click(null);
		Intent deptIntent = shadowOf(building).getNextStartedActivityForResult().intent;
		MapBuildingDepartment dept = Robolectric.buildActivity(MapBuildingDepartment.class, deptIntent).setup().get();
		type(dept, R.id.txtDepartmentName, "Cakes");
		type(dept, R.id.txtFloorIsleNumber, "1");
		dept.btnMapit_Click(null);
		// The department's result goes back to the building screen by hand before the building is
		// saved.
		shadowOf(building).receiveResult(deptIntent, shadowOf(dept).getResultCode(), shadowOf(dept).getResultIntent());
		click(building, R.id.txtsaveContact);
		// BUILDING_MAP_COMPLETED is the building screen's result after the save, and it is then
		// handed back to the location form.
		assertEquals(MapBuildingActivity.BUILDING_MAP_COMPLETED, shadowOf(building).getResultCode());
		shadowOf(a).receiveResult(inside, shadowOf(building).getResultCode(), shadowOf(building).getResultIntent());

		click(a, R.id.txtsaveContact);
		toast(a, R.string.locationdatasaved);
		// The place is now known by name, at the position its typed address was found at.
		assertEquals("39.7817,-89.6501;12 Main Street, Springfield, IL 62701, USA", Request.getLatLngFromAddress("Corner Bakery Shop"));
		// The upload is stored under a key that ends in the picture's file name, after a prefix.
		assertTrue(server.media.keySet().stream().anyMatch(k -> k.endsWith("-bakery.jpg")));
	}

	@Test
	public void mapALocationWithoutPicture() {
		MapALocationActivity a = locationForm("mapper2@example.com", "Second Bakery");
		// the camera opened and left without a photo: the typed address still places it
		a.btnAttachimage_Click(null);
		answer(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		click(a, R.id.txtsaveContact);
		toast(a, R.string.locationdatasaved);
		assertEquals("39.7817,-89.6501;12 Main Street, Springfield, IL 62701, USA", Request.getLatLngFromAddress("Second Bakery"));
	}

	CreateTrip startTrip() {
		at(39.7817, -89.6501);
		signIn("rider@example.com");
		click(mainScreen(), R.id.taxi_button);
		// The taxi intent is kept in trip, so the order's result can later reach the main screen
		// and the screen can be rebuilt from it.
		CreateTrip a = Robolectric.buildActivity(CreateTrip.class, trip = nextStarted(main.get())).setup().get();
		// Waits until the screen has resolved a base address for the current position.
		assertTrue(waitFor(() -> !"".equals(a.base_address)));
		type(a, R.id.txtpassengercount, "2");
		return a;
	}

	void dropoff(CreateTrip a, String typed) {
		// Focus enters the drop-off field and then leaves it for the pick-up field, and the helper
		// waits until processingAddress is false again.
		a.findViewById(R.id.txtdropoffaddress).requestFocus();
		type(a, R.id.txtdropoffaddress, typed);
		a.findViewById(R.id.txtpickupaddress).requestFocus();
		assertTrue(waitFor(() -> !a.processingAddress));
	}

	/** A taxi from the main screen to the station, ordered. */
	CreateTrip order() {
		CreateTrip a = startTrip();
		// Only the partial text Cent is typed; orderTaxi checks the full station address the
		// lookup fills in.
		dropoff(a, "Cent");
		click(a, R.id.textSave);
		// Saving first asks for confirmation in a dialog, and the positive answer places the
		// order.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		answer(DialogInterface.BUTTON_POSITIVE);
		return a;
	}

	@Test
	public void orderTaxi() {
		CreateTrip a = order();
		assertEquals("Central Station, 1 Station Square, Springfield, IL 62701, USA", text(a, R.id.txtdropoffaddress));
		assertTrue(a.isFinishing());
		assertEquals(CreateTrip.TRIP_CREATED, shadowOf(a).getResultCode());
		// The result carries a callback command for the assistant and the address history.
		assertTrue(shadowOf(a).getResultIntent().getStringExtra("callback").startsWith("track ride "));
		assertTrue(shadowOf(a).getResultIntent().getStringExtra("addresshistory").startsWith("SERVICE NOT YET AVAILABLE"));
	}

	@Test
	public void addressNotFoundIsNotOrdered() {
		CreateTrip a = startTrip();
		dropoff(a, "Nowhere Hotel");
		// An address that is not found leaves the destination latitude empty, and saving then
		// shows the missing drop-off toast instead of ordering.
		assertEquals("", a.destination_latitude);
		click(a, R.id.textSave);
		toast(a, R.string.dropoff_address_missing);
	}

	@Test
	public void streetEndingInTheCityOrTypedAfterARebuildIsLookedUp() {
		// picked up here before, the rider's base address is this street's
		prefs().edit().putString("addresshistory", "12 Main Street, Springfield, IL 62701, USA\n39.7817;-89.6501").commit();
		CreateTrip a = startTrip();
		// Here the street is typed with its city at the end, and the helper only waits for the
		// lookup to finish.
		dropoff(a, "450 Oak Avenue Springfield");
		// rebuilt, the screen has no base address to merge; the street is looked up as typed
		CreateTrip rebuilt = Robolectric.buildActivity(CreateTrip.class, trip).setup().recreate().get();
		dropoff(rebuilt, "450 Oak Avenue");
		// The lookup gives postal code 62703, unlike the 62701 of the stored base address.
		assertEquals("450 Oak Avenue, Springfield, IL 62703, USA", text(rebuilt, R.id.txtdropoffaddress));
	}

	@Test
	public void trackRideMessageCallPayAndEnd() {
		CreateTrip order = order();
		// The ride id is the callback with its track ride prefix removed, and it is checked
		// against the payment's callback below.
		String ride = shadowOf(order).getResultIntent().getStringExtra("callback").replace("track ride ", "");
		// The order's callback goes to the assistant; the map of its answer opens the tracker.
		CommunicationActivity screen = main.get();
		// The order's result reaches the main screen as the reply to the trip intent, and the
		// assistant then adds exactly one row.
		shadowOf(screen).receiveResult(trip, shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
		assertTrue(waitFor(() -> screen.interactionList.size() == 1));
		assertEquals("Your taxi is on its way. Tap the map to track it.", rowText(screen, 0));
		Intent i = tapListMap(screen, 0);
		ActivityController<RideTrackerActivity> tracker = Robolectric.buildActivity(RideTrackerActivity.class, i).setup();
		RideTrackerActivity a = tracker.get();
		assertTrue(waitFor(() -> text(a, R.id.taxiinfo).contains("Sam Driver")));

		click(a, R.id.messageicon);
		type(a, R.id.txtmessage, "I wait at the door");
		click(a, R.id.btnSend);
		assertTrue(waitFor(() -> text(a, R.id.txtoldmessage).contains("I wait at the door")));

		android.content.pm.ResolveInfo dialer = new android.content.pm.ResolveInfo();
		dialer.activityInfo = new android.content.pm.ActivityInfo();
		dialer.activityInfo.packageName = "dialer";
		dialer.activityInfo.name = "Dialer";
		dialer.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		// A resolver is registered for this exact call intent, so the phone tap has an activity to
		// start.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550142")), dialer);
		click(a, R.id.phone);
		assertEquals("tel:5550142", shadowOf(a).getNextStartedActivity().getDataString());

		// Once the route is drawn, the main screen starts a payment and the tracker closes.
		assertTrue(waitFor(() -> map(a).getPolylines().size() > 0));
		Intent pay = waitForPayment();
		assertTrue(waitFor(a::isFinishing));
		tracker.destroy();

		// The ride's invoice is paid with the stored card; the ride has then ended.
		MapServices.approvePayments(server.account("rider@example.com"));
		storeCard();
		PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
		type(p, R.id.txtCardPin, "4321");
		// makePayment is called directly with a null view.
		p.makePayment(null);
		assertTrue(waitFor(() -> p.isFinishing()));
		// The callback names the paid ride as RIDE followed by the id taken from the order.
		assertEquals("payment done RIDE" + ride, shadowOf(p).getResultIntent().getStringExtra("callback"));
		// A tracker opened again on the same intent reports that the trip has ended, and then
		// closes.
		RideTrackerActivity again = Robolectric.buildActivity(RideTrackerActivity.class, i).setup().get();
		toast(again, R.string.tripended);
		assertTrue(waitFor(() -> again.isFinishing()));
	}

	static Intent waitForPayment() {
		// A one-element array lets the lambda keep the intent it found.
		Intent[] next = new Intent[1];
		// Starts are read from the static main screen, because the payment is started there and
		// not by the tracker.
		waitFor(() -> (next[0] = shadowOf(CommunicationActivity.mca).getNextStartedActivity()) != null);
		assertEquals(PaymentActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** A card with PIN 4321, stored through CreditCardActivity. */
	static void storeCard() {
		CreditCardActivity c = Robolectric.buildActivity(CreditCardActivity.class).setup().get();
		click(c, R.id.rbVisaCard);
		type(c, R.id.etCardnumber, "4111 1111 1111 1111");
		type(c, R.id.etCardexpire, "09/29");
		type(c, R.id.etCard3digit, "123");
		type(c, R.id.etCardnameoncard, "Pat Payer");
		type(c, R.id.etCardstreet, "12 Main Street");
		type(c, R.id.etCardzip, "62701");
		type(c, R.id.etCardPassword, "4321");
		click(c, R.id.cbAgreement);
		click(c, R.id.txtsaveContact);
		toast(c, R.string.creditcardsaved);
	}

	PaymentActivity findBill(QuickAccess q, String code) {
		type(q, R.id.txtArghonPayCode, code);
		click(q, R.id.btFindArghonPayTransaction);
		Intent pay = nextStarted(q);
		// The payment intent forwards its result, so the result reaches the screen that started
		// the services screen, not QuickAccess.
		assertTrue((pay.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		return Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
	}

	@Test
	public void payInvoiceByBillCode() {
		MapServices.approvePayments(signIn("payer@example.com"));
		storeCard();
		CommunicationActivity screen = mainScreen();
		// A left-to-right swipe on the conversation list opens the services screen.
		screen.onSwipeLeftToRight(screen.lstConversaction);
		Intent services = nextStarted(screen);
		PaymentActivity p = findBill(Robolectric.buildActivity(QuickAccess.class, services).setup().get(), "CB1842");
		assertEquals("$22.98 USD", text(p, R.id.txtTotal));
		type(p, R.id.txtCardPin, "4321");
		click(p, R.id.btnPay);
		assertTrue(waitFor(() -> p.isFinishing()));
		// The payment's result reaches the main screen through the services screen, and goes to the assistant.
		shadowOf(screen).receiveResult(services, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertTrue(waitFor(() -> screen.interactionList.size() == 1));
		assertEquals("Thank you, bill CB1842 is paid.", screen.interactionList.get(0).getText());
		// The stored card comes back masked.
		CreditCardActivity c = Robolectric.buildActivity(CreditCardActivity.class).setup().get();
		// The card number comes back masked to its last four digits.
		assertTrue(waitFor(() -> text(c, R.id.etCardnumber).equals("************1111")));
	}

	@Test
	public void billCodeAndCardRules() {
		signIn("declined@example.com");
		QuickAccess q = Robolectric.buildActivity(QuickAccess.class).setup().get();
		type(q, R.id.txtArghonPayCode, "CB");
		click(q, R.id.btFindArghonPayTransaction);
		// A two-letter code is refused for its length; the unknown code below has an accepted
		// length and is refused as an invalid bill.
		toast(q, R.string.arghonpay_code_size);
		type(q, R.id.txtArghonPayCode, "NOSUCHBILL");
		click(q, R.id.btFindArghonPayTransaction);
		toast(q, R.string.invalid_billcode);

		PaymentActivity p = findBill(q, "PRK077");
		type(p, R.id.txtCardPin, "4321");
		click(p, R.id.btnPay);
		// The failures come in order: first no stored card, then a wrong PIN, then a declined
		// payment.
		toast(p, R.string.ccnotfound);
		storeCard();
		type(p, R.id.txtCardPin, "1111");
		click(p, R.id.btnPay);
		toast(p, R.string.invalidccpassword);
		// Without the billing stand-in's approval a right PIN is still declined, and nothing is paid.
		type(p, R.id.txtCardPin, "4321");
		click(p, R.id.btnPay);
		toast(p, R.string.ccnotapproved);
		assertTrue(!p.isFinishing());
	}

	@Test
	public void locationReminderIsFetchedWhenInRange() {
		Context c = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		signIn("walker@example.com");
		CommunicationActivity screen = mainScreen();
		type(screen, R.id.txtInputText, "Remind me to buy bread when I get to Grand Hotel.");
		click(screen, R.id.btnSendText);
		assertTrue(waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null));
		// The stored entry holds the tab-delimited field 200 followed by the hotel's position.
		assertTrue(prefs().getString("trackedLocations", "").contains("\t200\t39.799,-89.65\t"));
		// The first check falls due about a minute later, within one second.
		assertEquals(60000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime(), 1000);

		at(40.45, -89.64); // about 72 km away: checked again in 15 minutes
		new LocationTrackerActivity().onReceive(c, new Intent());
		assertEquals(SystemClock.elapsedRealtime() + 15 * 60000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

		at(39.7995, -89.6505); // in range: the server hands out the reminder, which is scheduled now
		new LocationTrackerActivity().onReceive(c, new Intent());
		// Once the reminder is handed out, the list of tracked locations is empty.
		assertTrue(waitFor(() -> prefs().getString("trackedLocations", "").isEmpty()));
		ShadowAlarmManager.ScheduledAlarm due = shadowOf(alarms).getNextScheduledAlarm();
		// The due time is compared with wall-clock time here, not with elapsed realtime as above.
		assertTrue(due.triggerAtTime <= System.currentTimeMillis());
		assertTrue(shadowOf(due.operation).getSavedIntent().getStringExtra("alarmentry").contains("you have arrived at Grand Hotel. Your TYPE: buy bread."));
	}

	@Test
	public void businessAccessCode() {
		standin.StandInServer.Account account = signIn("business@example.com");
		BusinessTempCodeActivity a = Robolectric.buildActivity(BusinessTempCodeActivity.class).setup().get();
		// The test waits until the code is six characters long, and the code must be the start of
		// the value the server stored for the account.
		assertTrue(waitFor(() -> text(a, R.id.txttempaccesscode).length() == 6));
		assertTrue(account.data.get("business_access_code").startsWith(text(a, R.id.txttempaccesscode)));
		assertTrue(text(a, R.id.txtinstruction).contains("10 minutes"));
	}

	@Test
	public void flightTrackerReturnsCommand() {
		FlightTrackerActivity a = Robolectric.buildActivity(FlightTrackerActivity.class).setup().get();
		type(a, R.id.txtflight1, "UA1");
		a.btnTracker_Click(null);
		// UA1 is refused; with valid numbers both flights and the second flight's date come back
		// as one callback command.
		toast(a, R.string.flight_no_invalid);
		type(a, R.id.txtflight1, "UA1234");
		type(a, R.id.txtflight2, "DL5678");
		type(a, R.id.txtFlight2Date, "2026/12/24");
		a.btnTracker_Click(null);
		// The screen returns QUICKACCESS_CODE together with the command.
		assertEquals(FlightTrackerActivity.QUICKACCESS_CODE, shadowOf(a).getResultCode());
		assertEquals("internal_command: trackflight: UA1234,DL5678;2026/12/24", shadowOf(a).getResultIntent().getStringExtra("callback"));
	}
}
