/*
 * Runs the main conversation screen. Typed or spoken questions become USER rows and go to the
 * assistant on worker threads through MakeCommunicationRequest, and processArghonResponse turns
 * each reply into answer rows, speaks it and may start listening again. interactionList is the
 * shared state: rows are added on the UI thread, and populateConversationLIstView then refreshes
 * the adapter and scrolls. When a chat session is on, ChatSessionManager's state decides whether a
 * question also goes to the session and whether its rows carry the "P" privacy flag. Results from
 * other screens come back through onActivityResult into the same paths, and the managers and rows
 * survive rotation through onRetainNonConfigurationInstance.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;

import utility.ConversationLogAdapter;
import utility.CustomSurfaceView;
import utility.GPSTracker;
import utility.General;
import utility.Intraction;
import utility.Request;
import utility.comment;
import utility.communicationResponse;
import utility.interactionresponse;
import utility.item;

/**
 * The main screen: the conversation with the assistant, chat sessions and shared answers.
 */
public class CommunicationActivity extends ArghonBaseActivity implements TextToSpeech.OnInitListener {

	/**
	 * How a question travels when a chat session is on: normal posts it to the session unless the
	 * session is private, forcePrivate never does, listType follows the privacy of the tapped
	 * option.
	 */
	public enum PrivacyTransportRule { normal, forcePrivate, listType }

	/**
	 * Set in onCreate and cleared in onDestroy, so ArghonLauncher can tell whether this screen is
	 * open and bring it to the front.
	 */
	public static CommunicationActivity mca = null;

	ChatSessionManager chatSessionManager;
	SharedInformationDisplayManager sharedInformationDisplayManager;
	SpeechListner speechListner;
	MemoTaker m_memotaker;
	public TextToSpeech tts;
	String intractionId = "";
	GPSTracker m_gps;
	String deviceType = "";
	public boolean buse12HourClock = false;
	String Arghon = "";
	boolean do_not_suspend_chat_monitoring = false;
	/**
	 * Index into interactionList of the row being shared; onActivityResult reads it when the
	 * contact choice returns, and it is kept in the saved state.
	 */
	public int RowNumberToShare = -1;
	public CustomSurfaceView m_videoplayer;

	List<Intraction> interactionList = new ArrayList<Intraction>();
	ConversationLogAdapter conversationAdapter;
	ListView lstConversaction;
	EditText txtInputText;
	ImageView btnMuteButton;
	boolean authenticated = false;
	boolean painting = false;
	boolean muted = false;
	String cameraFilePath = "";
	boolean listenAfterSpeech = false;
	/**
	 * One-shot scroll target for the next populateConversationLIstView; -1 means scroll to the
	 * last row.
	 */
	int activeRow = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static reference and the General flag are both set before any view work, so other
		// code sees this screen as open from the start.
		mca = this;
		General.InsideCommScreen = true;

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_communication);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		Arghon = getString(R.string.arghon);
		buse12HourClock = "1".equals(m_pref.getString("twelvehourclock", ""));
		deviceType = General.getDeviceType(this);
		m_gps = GPSTracker.createGPS(this);
		authenticated = getIntent().getBooleanExtra("authenticate_success", false);

		// The chat session, the shared answers and the conversation outlive a rotation.
		Object[] retained = (Object[]) getLastNonConfigurationInstance();
		// The slots must match the array built in onRetainNonConfigurationInstance: 0 is the chat
		// manager, 1 the shared-answer manager, 2 the rows, 3 the authenticated Boolean.
		if (retained == null) {
			chatSessionManager = new ChatSessionManager(this);
			sharedInformationDisplayManager = new SharedInformationDisplayManager(this);
		} else {
			chatSessionManager = (ChatSessionManager) retained[0];
			// The retained managers were built with the old activity, so each is handed this new
			// instance.
			chatSessionManager.swapParent(this);
			sharedInformationDisplayManager = (SharedInformationDisplayManager) retained[1];
			sharedInformationDisplayManager.swapParent(this);
			interactionList = (List<Intraction>) retained[2];
			authenticated = (Boolean) retained[3];
		}

		lstConversaction = (ListView) findViewById(R.id.lstConversaction);
		// The adapter wraps this same list object, so rows added to interactionList show once
		// notifyDataSetChanged runs.
		conversationAdapter = new ConversationLogAdapter(imagecachehours, this, interactionList);
		lstConversaction.setAdapter(conversationAdapter);
		lstConversaction.setOnTouchListener(this);
		lstConversaction.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showResponseDetail(interactionList.get(position));
			}
		});
		txtInputText = (EditText) findViewById(R.id.txtInputText);
		btnMuteButton = (ImageView) findViewById(R.id.btnMuteButton);

		initMenu(findViewById(R.id.btnMenuButton), MENU_MAIN);
		initSwipe();
		initButtons();

		tts = new TextToSpeech(this, this);
		speechListner = new SpeechListner(this);
		applySettings();

		if (!authenticated) {
			// Started without a fresh login (the widget): log in again with the stored account.
			new Thread(new Runnable() {
				public void run() {
					// reLogin runs off the UI thread; if it fails, the login screen opens and this
					// one finishes.
					authenticated = reLogin();
					if (!authenticated) {
						startActivity(new Intent(getApplicationContext(), LoginActivity.class));
						finish();
					}
				}
			}).start();
		}
		// The intent's command runs only on a first creation, so a recreated screen does not send
		// it again; on recreation the share row and camera path are restored instead.
		if (savedInstanceState == null) {
			runIntentCommand(getIntent());
		} else {
			RowNumberToShare = savedInstanceState.getInt("RowNumberToShare", -1);
			cameraFilePath = savedInstanceState.getString("cameraFilePath", "");
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returned as a plain Object array; the order is the one onCreate unpacks.
		return new Object[] { chatSessionManager, sharedInformationDisplayManager, interactionList, authenticated };
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("RowNumberToShare", RowNumberToShare);
		outState.putString("cameraFilePath", cameraFilePath);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Monitoring restarts each time the screen comes forward.
		chatSessionManager.startMonotoringServerForInvitations(true);
	}

	@Override
	protected void onPause() {
		// Monitoring stops on pause unless a screen opened from here set the flag;
		// onActivityResult clears it again.
		if (!do_not_suspend_chat_monitoring) {
			chatSessionManager.stopMonotoringServerForInvitations();
		}
		silence();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// On a rotation the chat manager is retained and reused, so it is destroyed only when the
		// activity is really finishing.
		if (isFinishing()) {
			chatSessionManager.Destroy();
		}
		speechListner.quietCancelListner();
		speechListner.sengine.destroy();
		tts.shutdown();
		// Cleared only while it still points here, so an older instance destroyed after a newer
		// one's onCreate leaves the newer reference in place.
		if (mca == this) {
			mca = null;
			General.InsideCommScreen = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		runIntentCommand(intent);
	}

	/**
	 * An alarm's follow-up command goes to the assistant; the widget's microphone starts
	 * listening.
	 */
	void runIntentCommand(Intent intent) {
		// Extras come from an alarm's follow-up or from the widget; either may be absent.
		String command = intent.getStringExtra("run_server_activity_command");
		if (!"".equals(nonNull(command))) {
			MakeCommunicationRequest(command, false, false, "", PrivacyTransportRule.normal);
		}
		// LAUNCH_VOICE must be the string "1"; any other value or no extra does not start
		// listening.
		if ("1".equals(intent.getStringExtra("LAUNCH_VOICE"))) {
			beginListening(true);
		}
	}

	void applySettings() {
		// The preference is in hours and is stored in milliseconds: the default 6 gives 6 ×
		// 3,600,000 = 21,600,000.
		imagecachehours = (m_pref.getInt("imagecachehours", 6) * 1000 * 60 * 60);
		autoplayvideo = m_pref.getBoolean("autoplayvideo", false);
		speechListner.setHandsfree(m_pref.getBoolean("handsfree_mode", false), false);
		speechListner.enableAudioPrompt(m_pref.getBoolean("autoprompt", false));
		// The flight button is shown by default and the taxi button is hidden by default.
		findViewById(R.id.flight_button).setVisibility(m_pref.getBoolean("flighton_mainpage", true) ? View.VISIBLE : View.GONE);
		findViewById(R.id.taxi_button).setVisibility(m_pref.getBoolean("taxion_mainpage", false) ? View.VISIBLE : View.GONE);
	}

	void initButtons() {
		findViewById(R.id.btnSendText).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendTypedText();
			}
		});
		// Shared by both microphone buttons: a tap while listening cancels, otherwise speech and
		// video are silenced and listening starts with the custom beep.
		View.OnClickListener listen = new View.OnClickListener() {
			public void onClick(View v) {
				if (speechListner.isListening()) {
					speechListner.cancelListner();
				} else {
					silence();
					beginListening(true);
				}
			}
		};
		findViewById(R.id.btnTakeSpeech).setOnClickListener(listen);
		findViewById(R.id.mikebutton).setOnClickListener(listen);
		btnMuteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				muted = !muted;
				// Muting stops speech and video at once; unmuting only changes the icon, and
				// arghonSpeak then speaks the next answer.
				if (muted) {
					silence();
				}
				btnMuteButton.setImageResource(muted ? R.drawable.mute_speaker : R.drawable.speaker_gray);
			}
		});
		findViewById(R.id.btnMessanger).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSwipeRightToLeft(v);
			}
		});
		findViewById(R.id.btnContacts).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// For a result: a contact's "chat" comes back as CHAT_SESSION_START.
				startActivityForResult(new Intent(getApplicationContext(), ContactsActivity.class), 0);
			}
		});
		findViewById(R.id.btnCircleInvite).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), CircleInvitationsActivity.class));
			}
		});
		findViewById(R.id.btnAttachFielToSend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CommunicationActivity.this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.chooseimagesource);
				builder.setPositiveButton("File", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						startActivityForResult(intent, ChatSessionManager.PICTURE_SELECTED);
					}
				});
				builder.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The camera writes to a path chosen now, so the path is kept here (and in
						// the saved state) for the result in onActivityResult.
						cameraFilePath = General.startCameraImageCapture(CommunicationActivity.this, ChatSessionManager.PICTURE_CAMERA);
					}
				});
				builder.create().show();
			}
		});
		findViewById(R.id.taxi_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), CreateTrip.class);
				// The address history goes to the trip screen, and any updated history it returns
				// is saved in onActivityResult.
				intent.putExtra("arghon_address_lookup", m_pref.getString("arghon_address_lookup", "0"));
				intent.putExtra("addresshistory", m_pref.getString("addresshistory", null));
				intent.putExtra("sessionid", sessionid);
				startActivityForResult(intent, 0);
			}
		});
		findViewById(R.id.flight_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), FlightTrackerActivity.class), 0);
			}
		});
	}

	/**
	 * A typed question is shown and sent to the assistant; in a chat session, text that is not
	 * meant for the assistant goes to the session instead. Empty text sends nothing.
	 */
	void sendTypedText() {
		final String text = txtInputText.getText().toString().trim();
		if ("".equals(text)) {
			return;
		}
		txtInputText.setText("");
		// The user's row takes the session's privacy flag and any image the chat manager has
		// waiting to send.
		addInteractionToList(new Intraction("USER", User, General.getTimeStamp(buse12HourClock), text, "", chatSessionManager.getImageFileToSendURI(), "", "", "", "", "", "", "", "", "", "", getChatSessionPrivacyFlag(), usersex, userimageUrl));
		populateConversationLIstView();
		// In a chat session, text not meant for the assistant is sent to the session on its own
		// thread and never reaches the assistant.
		if (chatSessionManager.isChatSessionActive() && !chatSessionManager.isMessageForArghon(text)) {
			new Thread(new Runnable() {
				public void run() {
					chatSessionManager.sendChatMessage(text);
				}
			}).start();
		} else {
			MakeCommunicationRequest(text, false, true, "", PrivacyTransportRule.normal);
		}
	}

	/**
	 * Sends a question (or a command) to the assistant on a worker thread and shows the answer.
	 * echoText is the readable label of a list option whose question is a command.
	 */
	public void MakeCommunicationRequest(final String question, final Boolean verbal, Boolean buttonActivated, final String echoText, PrivacyTransportRule rule) {
		// Example: session on, not private, no private exchange gives true; forcePrivate then
		// makes it false, and listType keeps it only when the newest row is not marked "P".
		boolean toChat = chatSessionManager.isChatSessionActive() && !chatSessionManager.isPrivateSession() && !chatSessionManager.isPrivateExchange();
		// a private exchange is this one question only
		chatSessionManager.clearArghonExpectingResponseFromuserFlag();
		if (rule == PrivacyTransportRule.forcePrivate) {
			toChat = false;
		} else if (rule == PrivacyTransportRule.listType && !interactionList.isEmpty()) {
			toChat = toChat && !"P".equals(interactionList.get(interactionList.size() - 1).getPrivacy());
		}
		// An empty chat id keeps the question out of the chat session.
		final String chatid = toChat ? chatSessionManager.getChatSessionId() : "";
		// In a session, a question that does not go to the chat has its answer rows marked "P";
		// with no session the flag stays empty.
		final String privacy = (chatSessionManager.isChatSessionActive() && !toChat) ? "P" : "";
		new Thread(new Runnable() {
			public void run() {
				// intractionId carries the id from the previous answer, so the assistant can link
				// this question to it.
				String reply = Request.talkToAssistant(sessionid, intractionId, question, verbal, m_gps.getLatitudeString(), m_gps.getLongitudeString(), deviceType, chatid, "");
				// verbal is passed as both speak and listenAfter, so a spoken question gets a
				// spoken answer and may lead to listening again; echoText, when set, replaces the
				// question shown with the answer.
				processArghonResponse("".equals(nonNull(echoText)) ? question : echoText, reply, verbal, verbal, privacy);
			}
		}).start();
	}

	/**
	 * Turns an assistant reply into rows: an answer row per interaction response (a list header
	 * and its option rows for a list answer), then speaks it. listenAfter lets a follow-up
	 * question be heard once the answer is spoken.
	 */
	public void processArghonResponse(String question, String responseXml, boolean speak, boolean listenAfter, String privacy) {
		communicationResponse response = null;
		try {
			// The read is not strict, so elements the response classes do not declare are skipped
			// instead of failing the parse.
			response = new Persister().read(communicationResponse.class, responseXml, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On a parse failure the server's errormessage is shown, or a generic message when there
		// is none.
		if (response == null) {
			String error = nonNull(Request.GetXMLNodeValue(responseXml, "errormessage"));
			ShowQuickAnswerMessage(question, "".equals(error) ? getString(R.string.unabletocompleteaction) : error, speak, "", privacy);
			return;
		}
		String speech = "";
		String timestamp = General.getTimeStamp(buse12HourClock);
		final List<Intraction> rows = new ArrayList<Intraction>();
		String memoType = "", memoTitle = "";
		for (interactionresponse r : response.getPayload()) {
			String text = "";
			for (comment c : r.comments) {
				// Comments are joined with "<br>": comments "A" and "B" give "A<br>B".
				text = text + ("".equals(text) ? "" : "<br>") + nonNull(c.getComment());
			}
			List<String> images = new ArrayList<String>();
			// Blank entries are dropped: "a.png, ,b.png" gives [a.png, b.png].
			for (String image : nonNull(r.images).split(",")) {
				if (!"".equals(image.trim())) {
					images.add(image.trim());
				}
			}
			String lat = "", lng = "", scale = "", coordinates = "", mapImage = "";
			if (r.mapcoordinates != null) {
				// The first picture of a map answer is the map itself.
				mapImage = images.isEmpty() ? "" : images.remove(0);
				lat = nonNull(r.mapcoordinates.latitude);
				lng = nonNull(r.mapcoordinates.longitude);
				scale = nonNull(r.mapcoordinates.mapscale);
				coordinates = "<mapcoordinates>" + Request.createXmlNode("maptitle", r.mapcoordinates.maptitle) + Request.createXmlNode("latitude", lat)
						+ Request.createXmlNode("longitude", lng) + Request.createXmlNode("mapscale", scale) + "</mapcoordinates>";
			}
			// Padded to three so the get calls below never go out of range: [a.png, b.png] becomes
			// [a.png, b.png, ""].
			while (images.size() < 3) {
				images.add("");
			}
			List<item> options = (r.answer == null || r.answer.list == null) ? null : r.answer.list.items;
			// For a local answer, answerformat holds commands rather than display text, so it is
			// relayed and left out of the row.
			boolean local = "http_local".equals(r.outputmode);
			if (local) {
				relayLocalCommands(r.answerformat, speak);
			}
			// A list answer starts with a ListStart row, followed by one "L" row per option.
			Intraction row = new Intraction(options == null ? "Arghon" : "ListStart", Arghon, timestamp, text, "", images.get(0), images.get(1), images.get(2), mapImage, lat, lng, scale, r.videourl, r.audiourl, local ? "" : r.answerformat, coordinates, privacy, "", "");
			row.setQuestion(question);
			row.setVerbal(speak);
			rows.add(row);
			if (options != null) {
				for (item option : options) {
					// Each option row keeps its command, the second text field of the row.
					Intraction optionRow = new Intraction("L", Arghon, timestamp, option.text, option.command, option.imageurl, "", "", "", option.latitude, option.longitude, "", option.videourl, "", "", "", privacy, "", "");
					optionRow.setQuestion(question);
					optionRow.setVerbal(speak);
					rows.add(optionRow);
				}
			}
			// The spoken text is every response's text in order, each preceded by a space.
			speech = speech + " " + text;
			// A reminder for a place brings the place to track: id, range in metres, lat,lng.
			LocationTrackerActivity.addTracedLocation(r.trackedlocation, m_pref, this);
			// Only a non-empty id replaces the stored one, so a response without an id keeps the
			// previous link.
			if (!"".equals(nonNull(r.interactionid))) {
				intractionId = r.interactionid;
			}
			// A follow-up response turns on listening after speech only when listenAfter is set;
			// in a session it also marks that the assistant expects a reply, private when the rows
			// are.
			if ("1".equals(r.followup)) {
				listenAfterSpeech = listenAfter;
				if (chatSessionManager.isChatSessionActive()) {
					chatSessionManager.setArghonExpectingResponseFromuserFlag("P".equals(privacy));
				}
			}
			// When several responses carry one of these codes, the last one decides the memo type
			// and title.
			if ("-8".equals(r.answercode) || "-19".equals(r.answercode) || "-20".equals(r.answercode)) {
				memoType = r.answercode;
				memoTitle = nonNull(r.answercaption);
			}
		}
		// The answer's rows appear together.
		runOnUiThread(new Runnable() {
			public void run() {
				interactionList.addAll(rows);
			}
		});
		// Both this and the addAll above are posted to the UI thread in order, so the rows are in
		// the list before the adapter is notified.
		populateConversationLIstView();
		if (speak) {
			// All responses are spoken as one utterance after the rows are queued.
			arghonSpeak(speech);
		}
		// An answer that asks for dictation opens the memo editor, which listens once the answer
		// has been spoken.
		if (!"".equals(memoType)) {
			final String type = memoType, title = memoTitle;
			runOnUiThread(new Runnable() {
				public void run() {
					m_memotaker = new MemoTaker(title, type, CommunicationActivity.this);
				}
			});
		}
	}

	public void addInteractionToList(final Intraction intraction) {
		// Rows are added on the UI thread, where the adapter reads the list.
		runOnUiThread(new Runnable() {
			public void run() {
				interactionList.add(intraction);
			}
		});
	}

	public void populateConversationLIstView() {
		runOnUiThread(new Runnable() {
			public void run() {
				conversationAdapter.notifyDataSetChanged();
				// Example: with 10 rows, setLastRowAsActiveRow marks row 9; after an answer adds 3
				// rows the list scrolls to row 10, the first new one.
				lstConversaction.setSelection(activeRow >= 0 ? activeRow + 1 : interactionList.size() - 1);
				// Reset so the mark applies to one population only; the painting flag is cleared
				// with it.
				activeRow = -1;
				painting = false;
			}
		});
	}

	/**
	 * The next population shows the rows that follow the current last row.
	 */
	public void setLastRowAsActiveRow() {
		// Set only when unset, so the first mark holds until the next population uses it.
		if (activeRow < 0) {
			activeRow = interactionList.size() - 1;
		}
	}

	public void setPaintingFlag() {
		painting = true;
	}

	public boolean isPainting() {
		return painting;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void arghonSpeak(String text) {
		// Without speech, listenAfterAnswer is still called so a follow-up or hands-free mode
		// listens at once.
		if (tts == null || muted) {
			listenAfterAnswer();
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		// The utterance id is what makes the engine report progress to the listener set in onInit.
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "arghon");
		// QUEUE_FLUSH drops anything still being spoken, so a new answer replaces the old one.
		tts.speak(General.cleanupTextForSpeach(text), TextToSpeech.QUEUE_FLUSH, params);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// The language and the progress listener are set only when the engine started
			// successfully.
			tts.setLanguage(Locale.US);
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				public void onStart(String utteranceId) {
				}

				// Both the end of an utterance and an error lead to listening again, if listening
				// is due.
				public void onDone(String utteranceId) {
					listenAfterAnswer();
				}

				public void onError(String utteranceId) {
					listenAfterAnswer();
				}
			});
		}
	}

	/** A follow-up question, or hands-free, listens again once the answer is spoken, or at once when it can't be. */
	void listenAfterAnswer() {
		// Neither case applies otherwise, so nothing listens after a plain answer.
		if (listenAfterSpeech || speechListner.isHandsfree()) {
			// a follow-up question is answered without the wake phrase
			if (listenAfterSpeech)
				speechListner.setActive(true);
			// Cleared before listening starts, so one follow-up triggers exactly one round of
			// listening.
			listenAfterSpeech = false;
			// Progress callbacks come on a background thread, so listening starts on the UI
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					beginListening(false);
				}
			});
		}
	}

	/**
	 * An answer row made here rather than by the assistant, such as a notice.
	 */
	public void ShowQuickAnswerMessage(String question, String text, boolean speak, String echo, String privacyFlag) {
		// The row has no media, map or command, only the text and the given privacy flag.
		Intraction row = new Intraction("Arghon", Arghon, General.getTimeStamp(buse12HourClock), text, "", "", "", "", "", "", "", "", "", "", "", "", privacyFlag, "", "");
		row.setQuestion(question);
		addInteractionToList(row);
		populateConversationLIstView();
		if (speak) {
			arghonSpeak(text);
		}
	}

	public String getChatSessionPrivacyFlag() {
		return chatSessionManager.isPrivateSession() ? "P" : "";
	}

	public void set_online_sharemsg_invite_Count(final int online, final int invite, final int share, final int message) {
		// The counts are stored in preferences, where the alarm checker also writes
		// messageWaitingCount.
		m_pref.edit().putInt("onlineContactsCount", online).putInt("invitationWaitingCount", invite)
				.putInt("sharedAnswerWaitingCount", share).putInt("messageWaitingCount", message).commit();
		runOnUiThread(new Runnable() {
			public void run() {
				showCount(R.id.txtContactsOnlineCount, online);
				// The circle-invite badge adds invitations and shared answers: 2 invitations and 3
				// shared answers show 5.
				showCount(R.id.txtCircleInviteCount, invite + share);
				showCount(R.id.txtMessageCount, message);
			}
		});
	}

	void showCount(int id, int count) {
		TextView badge = (TextView) findViewById(id);
		badge.setText(String.valueOf(count));
		// A zero count hides the badge.
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * A shared answer, as it was shared (Intraction.getAsXML) with its sender's name, sex and
	 * picture, becomes a SHARE row.
	 */
	public void loadSharedInformation(String responseXML) {
		Document doc = Request.GetXMLDocumentObject(responseXML);
		// Fields are read by name; formattedanswer and mapcoordinates arrive base64-encoded and
		// are decoded here, and the privacy flag stays empty.
		Intraction row = new Intraction("SHARE", Request._xmlNodeValue(doc, "sender"), General.getTimeStamp(buse12HourClock), Request._xmlNodeValue(doc, "text"),
				Request._xmlNodeValue(doc, "external_command"), Request._xmlNodeValue(doc, "imagesrc1"), Request._xmlNodeValue(doc, "imagesrc2"), Request._xmlNodeValue(doc, "imagesrc3"),
				Request._xmlNodeValue(doc, "mapimagesrc"), Request._xmlNodeValue(doc, "lat"), Request._xmlNodeValue(doc, "lng"), Request._xmlNodeValue(doc, "mapscale"),
				Request._xmlNodeValue(doc, "videourl"), Request._xmlNodeValue(doc, "audiourl"), Request.Base64DecodeString(Request._xmlNodeValue(doc, "formattedanswer")),
				Request.Base64DecodeString(Request._xmlNodeValue(doc, "mapcoordinates")), "", Request._xmlNodeValue(doc, "sex"), Request._xmlNodeValue(doc, "senderimageurl"));
		row.setQuestion(Request._xmlNodeValue(doc, "question"));
		addInteractionToList(row);
		populateConversationLIstView();
	}

	/**
	 * An answer whose output mode is "http_local" carries commands for the local network (base64):
	 * they run here and their results go back to the assistant.
	 */
	void relayLocalCommands(final String commands, final boolean verbal) {
		new Thread(new Runnable() {
			public void run() {
				// The local results become the next question, and forcePrivate keeps them out of
				// any chat session.
				MakeCommunicationRequest(Request.sendHTTPLocal(commands, getApplicationContext()), verbal, false, "", PrivacyTransportRule.forcePrivate);
			}
		}).start();
	}

	public void beginListening(boolean customBeep) {
		// Without the microphone permission nothing starts here; onRequestPermissionsResult starts
		// listening once it is granted.
		if (checkPermission(permission.ACCESS_MICROPHONE)) {
			speechListner.beginListening(customBeep);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// the microphone the user has just allowed listens as asked
		if (requestCode == permission.ACCESS_MICROPHONE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// A grant always starts listening with the custom beep, whatever the original call
			// asked.
			speechListner.beginListening(true);
		}
	}

	public void silence() {
		// Speech stops and video pauses; video is paused, not stopped, so it can resume.
		if (tts != null && tts.isSpeaking()) {
			tts.stop();
		}
		if (m_videoplayer != null && m_videoplayer.getMediaPlayer() != null && m_videoplayer.getMediaPlayer().isPlaying()) {
			m_videoplayer.getMediaPlayer().pause();
		}
	}

	public void turnOffAutoListen() {
		listenAfterSpeech = false;
		speechListner.quietCancelListner();
	}

	public void displayLargeImageInViewer(String imageUrl, String caption) {
		Intent intent = new Intent(getApplicationContext(), LargeImageActivity.class);
		intent.putExtra(LargeImageActivity.IMAGE_URL, imageUrl);
		intent.putExtra(LargeImageActivity.IMAGE_CAPTION, caption);
		startActivity(intent);
	}

	void showResponseDetail(Intraction row) {
		// User rows, list options and markers have no detail screen.
		if ("USER".equals(row.getType()) || "L".equals(row.getType()) || "MARKER".equals(row.getType())) {
			return;
		}
		Intent intent = new Intent(getApplicationContext(), ResponseDetailActivity.class);
		// The row travels serialized, together with the device's current position.
		intent.putExtra("data", row.serialize());
		intent.putExtra("myLat", m_gps.getLatitudeString());
		intent.putExtra("myLng", m_gps.getLongitudeString());
		startActivity(intent);
	}

	public String getUserName() {
		return User;
	}

	@Override
	public void onSwipeRightToLeft(View v) {
		startActivity(new Intent(getApplicationContext(), MessengerActivity.class));
		slideInOnRightSide();
	}

	@Override
	public void onSwipeLeftToRight(View v) {
		startActivityForResult(new Intent(getApplicationContext(), QuickAccess.class), 0);
		slideInOnLeftSide();
	}

	@Override
	public boolean onMenuSelected(int menuitemid) {
		Class<?> screen = null;
		if (menuitemid == R.id.userProfile) {
			screen = UserProfileActivity.class;
		} else if (menuitemid == R.id.managedevice) {
			screen = DeviceControlManagerActivity.class;
		} else if (menuitemid == R.id.onetimeAccessCode) {
			screen = BusinessTempCodeActivity.class;
		} else if (menuitemid == R.id.mapLocation) {
			screen = MapALocationActivity.class;
		} else if (menuitemid == R.id.viewPermission) {
			screen = PermissionsActivity.class;
		} else if (menuitemid == R.id.neuron_subscription) {
			screen = NeuronSubscribeActivity.class;
		} else if (menuitemid == R.id.ApplicationSettings) {
			// Opened for a result so that SETTINGS_UPDATED reapplies the settings in
			// onActivityResult.
			startActivityForResult(new Intent(getApplicationContext(), ArghonSettingsActivity.class), 0);
		} else if (menuitemid == R.id.listtickets || menuitemid == R.id.listcoupons) {
			String question = getString(menuitemid == R.id.listtickets ? R.string.mytickets : R.string.mycoupons);
			addInteractionToList(new Intraction("USER", User, General.getTimeStamp(buse12HourClock), question, "", "", "", "", "", "", "", "", "", "", "", "", getChatSessionPrivacyFlag(), usersex, userimageUrl));
			populateConversationLIstView();
			MakeCommunicationRequest(question, false, true, "", PrivacyTransportRule.normal);
		} else if (menuitemid == R.id.clearwindow2) {
			// Only the rows on screen are cleared.
			interactionList.clear();
			populateConversationLIstView();
		} else if (menuitemid == R.id.logout) {
			SharedPreferences.Editor editor = m_pref.edit();
			// Removing the session id and password before the login screen opens means a later
			// start does not reuse them.
			editor.remove("key_Session_Id");
			editor.remove("sPassword");
			editor.commit();
			startActivity(new Intent(getApplicationContext(), LoginActivity.class));
			finish();
		} else {
			// Items not handled here return false.
			return false;
		}
		if (screen != null) {
			startActivity(new Intent(getApplicationContext(), screen));
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning screen clears the flag, so the next pause stops monitoring again.
		do_not_suspend_chat_monitoring = false;
		if (resultCode == ChatSessionManager.CHAT_SESSION_START) {
			chatSessionManager.startChatSession(data.getStringExtra(ContactSelectActivity.SELECTION), nonNull(data.getStringExtra(ContactSelectActivity.MESSAGE_TEXT)));
		} else if (resultCode == ChatSessionManager.CHAT_SESSION_JOIN_CHAT) {
			chatSessionManager.addContactsToChatSession(data.getStringExtra(ContactSelectActivity.SELECTION), nonNull(data.getStringExtra(ContactSelectActivity.MESSAGE_TEXT)));
		} else if (resultCode == ContactSelectActivity.CONTACT_SELECTED) {
			// RowNumberToShare was set before the contact screen opened and survives recreation
			// through the saved state.
			shareRow(interactionList.get(RowNumberToShare), data.getStringExtra(ContactSelectActivity.SELECTION), data.getStringExtra(ContactSelectActivity.MESSAGE_TEXT));
		} else if (resultCode == CreateTrip.TRIP_CREATED || resultCode == PaymentActivity.PAYMENT_RESPONSE || resultCode == QuickAccess.QUICKACCESS_CODE) {
			if (data.hasExtra("addresshistory")) {
				m_pref.edit().putString("addresshistory", data.getStringExtra("addresshistory")).commit();
			}
			MakeCommunicationRequest(data.getStringExtra("callback"), false, false, "", PrivacyTransportRule.normal);
		} else if ((requestCode == ChatSessionManager.PICTURE_SELECTED || requestCode == ChatSessionManager.PICTURE_CAMERA) && resultCode == RESULT_OK) {
			// A camera picture is read from the path chosen before capture; a picked file's path
			// comes from the returned URI.
			chatSessionManager.previewImageToSend(requestCode == ChatSessionManager.PICTURE_CAMERA ? cameraFilePath : General.getFilePathFromURL(this, data.getData()));
		} else if (resultCode == ArghonSettingsActivity.SETTINGS_UPDATED) {
			applySettings();
		}
	}

	/**
	 * Shares one answer with the chosen contacts.
	 */
	void shareRow(final Intraction row, final String selection, final String message) {
		// No chosen contacts means nothing is shared.
		if ("".equals(nonNull(selection))) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				String reply = Request.shareInformation(sessionid, selection, row.getAsXML(message));
				// A toast reports success only when the server's errorcode is "0".
				ShowToastMessage("0".equals(Request.GetXMLNodeValue(reply, "errorcode")) ? R.string.infoshared : R.string.unabletocompleteaction);
			}
		}).start();
	}
}
