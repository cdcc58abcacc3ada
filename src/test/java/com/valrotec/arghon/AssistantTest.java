/*
 * Robolectric tests that drive the conversation screen, CommunicationActivity, from a signed-in
 * account through typed and spoken questions to the rows, sounds and screens its answers produce.
 * Each test builds the screen through open(), asks with ask() or feeds recognizer results through
 * speak(), and polls with waitFor until interactionList holds the expected rows. Rows are read
 * back through rowView as the list lays them out. A tapped view is followed by reading the next
 * started intent and building the target activity from it. Results are handed back by hand with
 * receiveResult. The shared controller and screen fields are torn down after every test.
 */
package com.valrotec.arghon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import utility.Intraction;
import utility.Request;

public class AssistantTest extends ArghonTestCase {

	/**
	 * Set by open(), or directly in the widget test. It stays null in tests that never build the
	 * conversation screen, which is why closeScreen checks it.
	 */
	ActivityController<CommunicationActivity> controller;
	CommunicationActivity screen;
	StandInServer.Account user;

	/**
	 * The account is signed in before the activity is built so the screen has a session to use.
	 * setup() takes the activity through create, start and resume, so its views and list exist
	 * when the screen is returned.
	 */
	CommunicationActivity open() {
		user = signIn("asker@example.com");
		Intent intent = new Intent().putExtra("authenticate_success", true);
		controller = Robolectric.buildActivity(CommunicationActivity.class, intent).setup();
		return screen = controller.get();
	}

	@After
	public void closeScreen() {
		// Null when a test never built the screen, as in the picture-fetching test.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Asks by typing and waits for the answer rows; returns the first of them. */
	int ask(String question) {
		// The count before sending fixes where the new rows go: the question at index before and
		// its first answer at before + 1. The wait therefore needs at least before + 2 rows.
		// Example: with an empty list, before is 0, the wait ends at size 2 and 1 is returned.
		int before = screen.interactionList.size();
		((EditText) screen.findViewById(R.id.txtInputText)).setText(question);
		screen.findViewById(R.id.btnSendText).performClick();
		assertTrue(waitFor(() -> screen.interactionList.size() > before + 1));
		return before + 1;
	}

	/** A view of a row as the conversation list lays it out, scrolled to as a user would. */
	View rowView(int row, int id) {
		// findViewById returns null when the row's layout has no view with that id; the joke row's
		// missing flight view relies on this.
		return onScreen(screen.lstConversaction, row).findViewById(id);
	}

	@Test
	public void typedQuestionIsAnswered() {
		// Two adapter rows, the question and its answer, must survive recreate(), which replaces
		// the activity instance as a configuration change would; screen is reassigned to the new
		// instance.
		open();
		int row = ask("what is the time");
		assertEquals("USER", screen.interactionList.get(row - 1).getType());
		assertEquals("You asked: what is the time", screen.interactionList.get(row).getText());
		assertEquals(2, screen.lstConversaction.getAdapter().getCount());
		screen = controller.recreate().get();
		assertEquals(2, screen.lstConversaction.getAdapter().getCount());
	}

	@Test
	public void handsFreeWakePhraseQuestionIsAnsweredAloud() {
		// The microphone permissions are granted before the screen is built so the speech button
		// can start listening.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
		// The hands-free setting is in place only while open() builds the screen and is removed
		// right after.
		prefs().edit().putBoolean("handsfree_mode", true).commit();
		open();
		prefs().edit().remove("handsfree_mode").commit();
		screen.findViewById(R.id.btnTakeSpeech).performClick();
		// The wake word leads the spoken words; the question row at index 0 holds only what
		// follows it.
		speak("Arghon what is the weather in Paris");
		assertTrue(waitFor(() -> screen.interactionList.size() == 2));
		assertEquals("what is the weather in Paris", screen.interactionList.get(0).getText());
		Intraction answer = screen.interactionList.get(1);
		assertTrue(answer.isWeather());
		assertTrue(((android.widget.TextView) rowView(1, R.id.txtcity)).getText().toString().equals("Paris"));
		// The answer is also read aloud, and only the opening of the spoken text is checked.
		assertTrue(shadowOf(screen.tts).getLastSpokenText().startsWith("The weather in Paris"));
		// once the answer is spoken the microphone listens again
		Intent asked = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
		// The engine reports ready before the utterance with id "arghon" finishes. The recognizer
		// intent captured earlier is compared by reference, so a fresh listen request shows up as
		// a different intent object.
		screen.onInit(android.speech.tts.TextToSpeech.SUCCESS); // the engine is ready
		shadowOf(screen.tts).getUtteranceProgressListener().onDone("arghon");
		assertTrue(waitFor(() -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != asked));
	}

	@Test
	public void tappedListOptionIsAskedNext() {
		open();
		int row = ask("give me a list of options: red, green, blue");
		// The answer row is the list header, typed ListStart. Options follow one per row, so
		// green, the second of red, green and blue, sits at row + 2.
		assertEquals("ListStart", screen.interactionList.get(row).getType());
		assertEquals("green", screen.interactionList.get(row + 2).getText());
		// Tapping an option asks it as a new question. That question lands at row + 4, after blue
		// at row + 3, and its answer at row + 5, giving row + 6 rows in all.
		rowView(row + 2, R.id.txttext).performClick();
		assertEquals("green", screen.interactionList.get(row + 4).getText());
		assertTrue(waitFor(() -> screen.interactionList.size() == row + 6));
		assertEquals("You chose green.", screen.interactionList.get(row + 5).getText());
	}

	@Test
	public void answerPictureOpensLargeAndZooms() {
		open();
		int row = ask("show me a picture of a cat");
		android.widget.ImageView picture = (android.widget.ImageView) rowView(row, R.id.item_image1);
		assertTrue(waitFor(() -> picture.getDrawable() != null)); // tapped once it shows
		picture.performClick();
		// The tap starts the large-image screen with the row's first image address as IMAGE_URL,
		// and the viewer is built from that intent.
		Intent large = nextStarted(screen);
		assertEquals(screen.interactionList.get(row).getImageSrc1(), large.getStringExtra(LargeImageActivity.IMAGE_URL));
		LargeImageActivity viewer = Robolectric.buildActivity(LargeImageActivity.class, large).setup().get();
		// The viewer's content view gets a SandboxView as its first child; saving is tapped only
		// after that appears.
		assertTrue(waitFor(() -> ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0) instanceof bornander.SandboxView));
		viewer.findViewById(R.id.textSave).performClick();
		// Saving is confirmed by a toast whose text is the savedimagepath string.
		assertEquals(viewer.getString(R.string.savedimagepath), ShadowToast.getTextOfLatestToast());
	}

	/** A page's picture that no resource stands for is fetched at the address the page gives, in its own case and type. */
	@Test
	public void pagePictureIsFetchedAtItsOwnAddress() throws Exception {
		// A blank 40 by 30 PNG is stored under a name whose case and extension, .JPG, differ from
		// its content. The drawable getter and the static bitmap getter must both read back the
		// true width and height from the returned address.
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		String photo = server.storeMedia("Photo.JPG", png.toByteArray());
		android.app.Application app = RuntimeEnvironment.getApplication();
		assertEquals(40, new utility.HtmlCustomImageGetter(app).getDrawable(photo).getBounds().width());
		assertEquals(30, utility.HtmlCustomImageGetter.getBitmap(app, photo).getHeight());
	}

	@Test
	public void answerSoundPlaysAndVideoPageOpens() {
		open();
		int row = ask("play me a sound");
		rowView(row, R.id.audio_image).performClick();
		Intent play = nextStarted(screen);
		assertEquals("audio", play.getStringExtra("mediaType"));
		String url = play.getStringExtra("mediaUrl");
		// Robolectric's MediaPlayer prepares only data sources registered with it. The exact URL
		// from the intent is registered with a 1000 ms duration and no preparation delay before
		// the player screen is built.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, play).setup().get();
		assertTrue(player.isPlaying());
		// A video answer opens in ExternalHtmlViewer with the row's video URL, not in the media
		// player.
		row = ask("show me a video");
		rowView(row, R.id.video_image).performClick();
		Intent page = nextStarted(screen);
		assertEquals(ExternalHtmlViewer.class.getName(), page.getComponent().getClassName());
		assertEquals(screen.interactionList.get(row).getVideoUrl(), page.getStringExtra("mediaUrl"));
	}

	@Test
	public void answerDetailIsSharedWithContacts() {
		open();
		// newId keeps the friend's address unique across tests that share the server.
		StandInServer.Account friend = server.newAccount("friend" + server.newId() + "@example.com", "pw");
		friend.firstname = "Fran";
		// The friend is invited from the asker's session, then answers from the friend's own
		// session, so the two are contacts before anything is shared.
		ChatTest.invite(screen.sessionid, friend);
		String friendSession = server.newSession(friend);
		utility.Request.sendInviteResponse(friendSession, String.valueOf(user.id), "2");
		// a text answer's detail shares it as well as one with pictures
		int row = ask("tell me a joke");
		// Tapping the answer row opens its detail screen, which is built from the started intent.
		shadowOf(screen.lstConversaction).performItemClick(row);
		ResponseDetailActivity details = Robolectric.buildActivity(ResponseDetailActivity.class, nextStarted(screen)).setup().get();
		details.findViewById(R.id.imgShareConversation).performClick();
		// The contact is picked by the label the contact picker shows for it, trailing space
		// included.
		ChatTest.pick(details, nextStarted(details), "Fran ");
		assertTrue(waitFor(() -> "Information shared.".equals(ShadowToast.getTextOfLatestToast())));
		// The friend's session finds the asked question in its shared displaylist.
		assertTrue(utility.Request.getSharedInformation(friendSession, "displaylist").contains("tell me a joke"));
	}

	void speak(String words) {
		// The words become the only recognition result and are delivered to the latest recognizer
		// as if spoken. The screen must already have created a recognizer, or there is none to
		// deliver to.
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
	}

	@Test
	public void dictatedMemoIsSaved() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
		open();
		// Asking for a memo opens the memo editor with the words after "about" as its title, and
		// sets m_memotaker.
		ask("take a memo about groceries");
		assertTrue(waitFor(() -> screen.m_memotaker != null));
		assertEquals("groceries", ((TextView) screen.findViewById(R.id.txtMemoTitle)).getText().toString());
		speak("buy milk");
		// Each result adds to the dictation: the spoken "comma" becomes punctuation and the end
		// phrase closes the text with a period. The saved value is the title and body on separate
		// lines.
		speak("comma");
		speak("eggs");
		speak("end of memo");
		assertTrue(waitFor(() -> user.data.containsValue("groceries\nbuy milk, eggs.")));
		assertEquals(View.GONE, screen.findViewById(R.id.memoEditor).getVisibility());

		// a cancelled memo is not saved, and no new memo opens
		int saved = user.data.size();
		ask("take a memo about chores");
		assertTrue(waitFor(() -> screen.m_memotaker != null));
		speak("cancel the memo");
		assertTrue(waitFor(() -> screen.interactionList.get(screen.interactionList.size() - 1).getText().startsWith("The dictation was cancelled")));
		assertEquals(View.GONE, screen.findViewById(R.id.memoEditor).getVisibility());
		assertNull(screen.m_memotaker);
		assertEquals(saved, user.data.size());
	}

	@Test
	public void followUpScreensSendTheirCommand() {
		open();
		// A left-to-right swipe on the conversation list opens QuickAccess.
		screen.onSwipeLeftToRight(screen.lstConversaction);
		Intent quick = nextStarted(screen);
		QuickAccess services = Robolectric.buildActivity(QuickAccess.class, quick).setup().get();
		services.findViewById(R.id.moviebutton).performClick();
		// The movie button's result code and data are passed back to the conversation screen,
		// which asks the matching question.
		shadowOf(screen).receiveResult(quick, shadowOf(services).getResultCode(), shadowOf(services).getResultIntent());
		assertTrue(waitFor(() -> screen.interactionList.size() == 1));
		assertEquals("You asked: what movies are playing nearby", screen.interactionList.get(0).getText());
		screen.findViewById(R.id.flight_button).performClick();
		Intent tracker = nextStarted(screen);
		// The flight screen is built from the intent the flight button started; its number and
		// date fields are filled before tracking.
		FlightTrackerActivity flights = Robolectric.buildActivity(FlightTrackerActivity.class, tracker).setup().get();
		((TextView) flights.findViewById(R.id.txtflight1)).setText("AR1234");
		((TextView) flights.findViewById(R.id.txtFlight1Date)).setText("2031/05/06");
		flights.findViewById(R.id.btTrackFlight).performClick();
		shadowOf(screen).receiveResult(tracker, shadowOf(flights).getResultCode(), shadowOf(flights).getResultIntent());
		assertTrue(waitFor(() -> screen.interactionList.size() == 2));
		// The date typed with slashes comes back dash-separated in the answer text.
		assertEquals("Flight AR1234 is delayed on 2031-05-06.", screen.interactionList.get(1).getAnswerForDisplay());

		// a reminder goes off; the announcement's button hands its follow-up to the main screen
		standin.MessageServices.addReminder(user, "reminder", "Time for the forecast", new java.util.Date(), "what is the weather in Rome");
		android.app.Application app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
		app.sendBroadcast(new Intent(app, ArghonAlarmActivity.class));
		assertTrue(waitFor(() -> alarms.peekNextScheduledAlarm() != null));
		new NotificationDisplayActivity().onReceive(app, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
		// The notification starts the announcement screen. Its navigate button starts an intent
		// that is handed to the still-open conversation screen as a new intent, so the follow-up
		// is asked there.
		AnnouncementActivity announcement = Robolectric.buildActivity(AnnouncementActivity.class, nextStarted(screen)).setup().get();
		announcement.findViewById(R.id.btnNavigate).performClick();
		controller.newIntent(nextStarted(announcement));
		assertTrue(waitFor(() -> screen.interactionList.size() == 3));
		// The weather answer is the third row.
		assertTrue(screen.interactionList.get(2).getText().startsWith("The weather in Rome"));
	}

	@Test
	public void mainMenuAndBottomBarOpenTheirScreens() {
		open();
		// items and screens are parallel arrays: menu item i must start the activity at index i.
		int[] items = { R.id.userProfile, R.id.ApplicationSettings, R.id.managedevice, R.id.onetimeAccessCode, R.id.mapLocation, R.id.viewPermission, R.id.neuron_subscription };
		Class<?>[] screens = { UserProfileActivity.class, ArghonSettingsActivity.class, DeviceControlManagerActivity.class, BusinessTempCodeActivity.class, MapALocationActivity.class, PermissionsActivity.class, NeuronSubscribeActivity.class };
		for (int i = 0; i < items.length; i++) {
			chooseFromMenu(screen, items[i]);
			assertEquals(screens[i].getName(), nextStarted(screen).getComponent().getClassName());
		}
		int[] buttons = { R.id.btnMessanger, R.id.btnContacts, R.id.btnCircleInvite };
		// The bottom-bar buttons reuse the screens variable for their own parallel list.
		screens = new Class<?>[] { MessengerActivity.class, ContactsActivity.class, CircleInvitationsActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted(screen).getComponent().getClassName());
		}
		// The tickets item asks rather than opens a screen: its answer is the second row.
		chooseFromMenu(screen, R.id.listtickets);
		assertTrue(waitFor(() -> screen.interactionList.size() == 2));
		assertEquals("You have no tickets.", screen.interactionList.get(1).getText());
		// Clearing the window leaves the adapter empty.
		chooseFromMenu(screen, R.id.clearwindow2);
		assertEquals(0, screen.lstConversaction.getAdapter().getCount());
		// Logging out starts the login screen, finishes this one and removes the saved password
		// from the preferences.
		chooseFromMenu(screen, R.id.logout);
		assertEquals(LoginActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		assertTrue(screen.isFinishing() && !prefs().contains("sPassword"));
	}

	@Test
	public void menuPanelReturnsTheChosenItem() {
		open();
		// The menu button opens MenuActivity with the main menu shown and the contact menu hidden.
		screen.findViewById(R.id.btnMenuButton).performClick();
		Intent panel = nextStarted(screen);
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, panel).setup();
		assertEquals(View.VISIBLE, menu.get().findViewById(R.id.mainmenu).getVisibility());
		assertEquals(View.GONE, menu.get().findViewById(R.id.contactmenu).getVisibility());
		// closed with back, the menu returns nothing and opens again
		menu.get().onBackPressed();
		shadowOf(screen).receiveResult(panel, shadowOf(menu.get()).getResultCode(), shadowOf(menu.get()).getResultIntent());
		menu.pause().stop().destroy();
		chooseFromMenu(screen, R.id.neuron_subscription);
		assertEquals(NeuronSubscribeActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
	}

	@Test
	public void widgetMicrophoneOpensTheScreenListening() {
		// No open() here: the account is signed in, and the screen is built from the intent the
		// widget's microphone starts.
		user = signIn("asker@example.com");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int widget = widgets.createWidget(ArghonWidgetProvider.class, R.layout.activity_homescreen_widget);
		widgets.getViewFor(widget).findViewById(R.id.microphone).performClick();
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The widget marks the launch with LAUNCH_VOICE set to "1".
		assertEquals("1", launch.getStringExtra("LAUNCH_VOICE"));
		// controller is assigned so closeScreen tears this screen down too.
		screen = (controller = Robolectric.buildActivity(CommunicationActivity.class, launch).setup()).get();
		assertTrue(waitFor(() -> screen.isAuthenticated()));
		// the microphone, allowed when the screen asks, listens
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
		// The permission is granted first, and then the screen's permission callback reports it
		// granted; after that a recognizer request must exist.
		screen.onRequestPermissionsResult(ArghonBaseActivity.permission.ACCESS_MICROPHONE, new String[] { Manifest.permission.RECORD_AUDIO },
				new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
	}

	@Test
	public void eachAnswerKindHasItsRow() {
		open();
		int row = ask("track flight BA 286");
		assertEquals("USER", screen.interactionList.get(row - 1).getType());
		// The question row shows the signed-in user's name.
		assertEquals(user.name(), ((TextView) rowView(row - 1, R.id.txtusername)).getText().toString());
		// The spoken flight number loses its space: BA 286 becomes BA286.
		assertEquals("BA286", ((TextView) rowView(row, R.id.txtflight)).getText().toString());
		assertEquals("Flight BA286 is delayed.", ((TextView) rowView(row, R.id.txttext)).getText().toString());
		row = ask("show me a map of here");
		View map = rowView(row, R.id.item_map_image);
		assertEquals(View.VISIBLE, map.getVisibility());
		// Tapping the map starts RideTrackerActivity with mapscale set to city.
		map.performClick();
		Intent tracker = nextStarted(screen);
		assertEquals(RideTrackerActivity.class.getName(), tracker.getComponent().getClassName());
		assertEquals("city", tracker.getStringExtra("mapscale"));
		row = ask("tell me a joke");
		// A plain text answer hides the image wrapper and has no flight view in its layout.
		assertEquals(View.GONE, rowView(row, R.id.lay_imagewrapper).getVisibility());
		assertEquals(null, rowView(row, R.id.txtflight));
	}

	@Test
	public void listOptionsWithoutCommandOrExpiredDoNothing() {
		open();
		// A response is fed straight in with two list options: one whose command carries @expire@
		// and one with no command at all. It ends with three rows.
		screen.processArghonResponse("when", "<communicationResponse><payload><interactionresponse><answer><list>"
				+ "<item><text>Now</text><command>book now @expire@</command></item><item><text>Later</text></item>"
				+ "</list></answer><comments/></interactionresponse></payload></communicationResponse>", false, false, "");
		assertTrue(waitFor(() -> screen.interactionList.size() == 3));
		// Row 2 has no click listener, so performClick returns false.
		assertEquals(false, rowView(2, R.id.txttext).performClick());
		ask("something else");
		// After another question adds two rows, tapping row 1 asks nothing; the count stays at 5,
		// three rows plus one question and its answer.
		rowView(1, R.id.txttext).performClick();
		assertEquals(5, screen.interactionList.size());
	}

	@Test
	public void privateQuestionsStayOutOfTheChatSession() {
		open();
		// Joins the chat session "77" so later questions go to it.
		screen.chatSessionManager.resumeChatSession("77");
		int row = ask("Arghon, hello everyone");
		// A question addressed to the assistant within the chat has an empty privacy flag.
		assertEquals("", screen.interactionList.get(row).getPrivacy());
		screen.findViewById(R.id.btntogglePrivaty).performClick();
		// The toggle sets the session's privacy flag to P, and both the question and its answer
		// carry it. The answer row shows the privacy icon.
		assertEquals("P", screen.getChatSessionPrivacyFlag());
		row = ask("hello me");
		assertEquals("P", screen.interactionList.get(row - 1).getPrivacy());
		assertEquals("P", screen.interactionList.get(row).getPrivacy());
		assertEquals(View.VISIBLE, rowView(row, R.id.privacy_image).getVisibility());
	}

	@Test
	public void emptyQuestionIsNotSentAndEmptySpeechIsAskedBack() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
		open();
		((EditText) screen.findViewById(R.id.txtInputText)).setText("   ");
		// Whitespace-only text is not sent, so no row is added.
		screen.findViewById(R.id.btnSendText).performClick();
		assertEquals(0, screen.interactionList.size());
		screen.findViewById(R.id.btnTakeSpeech).performClick();
		// An empty recognition result still adds a question row, and the answer asks the user what
		// they want.
		speak("");
		assertTrue(waitFor(() -> screen.interactionList.size() == 2));
		assertEquals("What would you like to ask?", screen.interactionList.get(1).getText());
	}

	/** The assistant's commands run on the phone's network (search, read, switch) and their results go back to it. */
	@Test
	public void networkAnswerRunsOnTheLocalNetworkAndReportsBack() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// An active, connected Wi-Fi network is reported so the local-network commands run.
		shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		standin.SsdpStandIn lamp = new standin.SsdpStandIn("Hall lamp", "L-100");
		// Discovery is pointed at the lamp's address; this is a static field, so it is set before
		// the screen is built.
		utility.UPnPDiscovery.ssdp_address = lamp.address();
		// the phone is on the lamp's network
		android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		// The phone's Wi-Fi address is the lamp's host, placing both on one network.
		shadowOf(wifi).setInetAddress(java.net.InetAddress.getByName(new java.net.URL(lamp.url()).getHost()));
		shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setConnectionInfo(wifi);
		// Reads the text of the newest row each time it is called, so waitFor sees rows added
		// later.
		java.util.function.Supplier<String> last = () -> screen.interactionList.get(screen.interactionList.size() - 1).getText();
		try {
			open();
			int row = ask("find the devices on my network");
			assertEquals("Looking for devices on your network.", screen.interactionList.get(row).getText());
			// The first answer only says the search began; the device list arrives as a later row.
			assertTrue(waitFor(() -> last.get().equals("I found these devices on your network: Hall lamp.")));
			ask("is the hall lamp on?");
			assertTrue(waitFor(() -> last.get().equals("The Hall lamp is off.")));
			ask("switch on the hall lamp");
			assertTrue(waitFor(() -> last.get().equals("The Hall lamp is on.")));
			// a host named, not numbered, is no address on this network, whatever its name begins with
			String named = "http_cmd:gethttp_url:http://127.0.lamp.example/powerhttp_contenttype:text/xmlhttp_data:";
			// The command goes out base64-encoded; the callback prefix is stripped before decoding
			// the reply.
			String answer = Request.sendHTTPLocal(Request.Base64EncodeString(named), screen).replace("http_callback: ", "");
			assertEquals("UNAUTHORIZED REQUEST", Request.Base64DecodeString(answer));
		} finally {
			// Stopped in finally so the lamp's listener ends even when an assertion fails.
			lamp.stop();
		}
	}
}
