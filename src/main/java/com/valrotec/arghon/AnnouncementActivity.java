/*
 * Shows a timed announcement for an alarm or reminder, taking its text, type, prompt lines and due
 * time from intent extras, and keeps signalling until the user answers by button or by voice. Once
 * text-to-speech is ready, onInit starts a repeating 10-second timer. Each tick bumps counter and
 * runs processAlarmMessage on the UI thread, and the counter value decides when to vibrate, play a
 * sound or speak a prompt. For reminders the timer is re-armed toward the 10-, 5- and 0-minute
 * marks before alarm_time. The static mpa and both static timers are shared by every instance, so
 * arming a timer cancels the previous one. Spoken replies reach speechInputText, which snoozes
 * through customSnoozeTime, runs the callback command or closes; a five-minute close timer
 * finishes the screen if nobody answers.
 */
package com.valrotec.arghon;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import utility.CStrTok;
import utility.GPSTracker;
import utility.General;
import utility.GenericSpeechListner;
import utility.TokenRemainder;

/**
 * Implements OnInitListener so the TextToSpeech created in onCreate calls onInit when the engine
 * is ready, and that is where the alarm ticks begin.
 */
@SuppressWarnings("deprecation")
public class AnnouncementActivity extends ArghonBaseActivity implements TextToSpeech.OnInitListener {

	/**
	 * Shared by all instances: the repeating tick timer driving processAlarmMessage; createTimer
	 * replaces it and killTimer cancels and clears it.
	 */
	private static Timer m_trackingTimer = null;
	/**
	 * Shared one-shot timer that finishes the current announcement five minutes after onCreate
	 * armed it, if the screen is still open.
	 */
	private static Timer m_closeTimer = null;

	/**
	 * Values of alarm_type compared without regard to case; any other type takes the reminder path
	 * with General.reminderSound.
	 */
	private static String WAKEUP_ALARM = "alarm";
	private static String NOTIFICATION_ALARM = "notification";
	private static String INFORMATION_ALARM = "information";

	/**
	 * The instance currently shown, set in onCreate and cleared in onDestroy only if it still
	 * points to that instance; timer tasks check it for null, so they do nothing once no
	 * announcement is open.
	 */
	public static AnnouncementActivity mpa = null;
	/**
	 * Fixed id, so each new due notification replaces the previous one instead of stacking.
	 */
	private static int ALARM_NOTIFICATION_ID = 9999;
	/**
	 * Milliseconds before the due time at which reminder ticks are re-armed; see the rescheduling
	 * in processAlarmMessage.
	 */
	private static int TEN_MINUTES = 600000;
	private static int FIVE_MINUTES = 300000;
	private TextToSpeech tts;
	public Ringtone ringtoneManager = null;
	private String message;
	private String callbackcode;
	private String snoozedata;
	private String activityid;
	private String alarm_type;
	private String promptmessage;
	private ImageView btnNavigate;
	private Calendar alarm_time = Calendar.getInstance();
	private GenericSpeechListner listener;
	/**
	 * Minutes until due used in the spoken prompt; starts at 15, is set by updateDueTime, then
	 * becomes 10, 5 or 0 as the timer is re-armed.
	 */
	private int minutemarker = 15;
	/**
	 * Ticks since the tracking timer was last armed; reset to 0 when reminder ticks are
	 * rescheduled and kept across rotation through the saved state.
	 */
	private int counter = 0;
	private int snoozecount;
	private Boolean voicereminders = false;
	private Boolean voicewakeup = false;
	/**
	 * 1 vibrates, 2 plays a sound, 3 does both; any other value gives no signal in the switches
	 * below.
	 */
	private int alarm_notify_type = 3;
	private ImageView preview_image;
	@SuppressWarnings("unused")
	private HashMap<String, String> progressIdmap = null;

	public Boolean createCloseTimer() {
		// start timer that closes the announcement after a while
		if (m_closeTimer != null) {
			killCloseTimer();
		}

		m_closeTimer = new Timer();

		// The value is in milliseconds: 5 * 60 * 1000 = 300000, i.e. five minutes.
		long closeAfterSeconds = 5 * 60 * 1000;

		m_closeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// Finishes whichever instance is current when the timer fires.
					if (AnnouncementActivity.mpa != null)
						AnnouncementActivity.mpa.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, closeAfterSeconds);
		return true;
	}

	public void killCloseTimer() {
		if (m_closeTimer != null) {
			m_closeTimer.cancel();
			m_closeTimer = null;
		}
	}

	/**
	 * startAfterSeconds is turned into milliseconds for the first tick, and later ticks follow
	 * every 10 seconds; createTimer(900) first fires after 15 minutes.
	 */
	public Boolean createTimer(long startAfterSeconds) {
		// start timer that regularly processes the alarm
		if (m_trackingTimer != null) {
			killTimer();
		}

		m_trackingTimer = new Timer();

		m_trackingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (AnnouncementActivity.mpa != null) {
					// The counter is bumped on the timer thread before processing is posted, so
					// processAlarmMessage sees the number of this tick, starting at 1.
					AnnouncementActivity.this.counter += 1;
					// The speech listener works only on the main thread
					AnnouncementActivity.mpa.runOnUiThread(new Runnable() {
						public void run() {
							try {
								if (AnnouncementActivity.mpa != null)
									AnnouncementActivity.mpa.processAlarmMessage();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}, startAfterSeconds * 1000, 10000);

		return true;
	}

	public void killTimer() {
		if (m_trackingTimer != null) {
			m_trackingTimer.cancel();
			m_trackingTimer = null;
		}
	}

	void updateDueTime() {
		long due_ms = alarm_time.getTimeInMillis();
		long now_ms = Calendar.getInstance().getTimeInMillis();
		// Truncates toward zero to whole minutes: due 20 minutes ahead gives 20, due 90 seconds
		// ago gives -1.
		minutemarker = (int) (due_ms - now_ms) / 60000;
	}

	/**
	 * Builds the spoken prompt from one random line of promptmessage by replacing the SIRMADAM,
	 * NAME and TYPE placeholders and the minute phrase; replaceAll treats each pattern as a
	 * regular expression.
	 */
	String getAudioMessage(Integer minutes) {
		String alarm = alarm_type.toLowerCase(Locale.US);
		Random generator = new Random();
		String[] prompt_messages = promptmessage.split("\n");
		// With three prompt lines and a draw of 2501, 2501 % 3 = 2 selects the third line.
		int n = generator.nextInt(4000) % prompt_messages.length;
		String message = prompt_messages[n];

		if ("M".equalsIgnoreCase(usersex)) {
			message = message.replaceAll("SIRMADAM", getResources().getString(R.string.sir));
		}
		else {
			message = message.replaceAll("SIRMADAM", getResources().getString(R.string.madam));
		}
		message = message.replaceAll("NAME", User);

		// Location and suspended-activity alarms are spoken as a generic reminder rather than by
		// their raw type.
		if ((alarm.indexOf("location") != -1) || (alarm.indexOf("suspendedactivity") != -1)) {
			message = message.replaceAll("TYPE", getResources().getString(R.string.reminder));
		}
		else {
			message = message.replaceAll("TYPE", alarm_type);
		}

		// Fixes the article once TYPE is inserted, so "a alarm" becomes "an alarm".
		message = message.replaceAll("a a", "an a");
		// Minute phrase: 0 swaps the in15minutes text for startingnow; -7 swaps it for
		// shouldhavestarted followed by "7minutes ago"; a positive value such as 10 replaces each
		// "15" in the line with "10".
		if (minutes == 0) {
			message = message.replaceAll(getResources().getString(R.string.in15minutes), getResources().getString(
					R.string.startingnow));
		}
		else if (minutes < 0) {
			message = message.replaceAll(getResources().getString(R.string.in15minutes), getResources().getString(
					R.string.shouldhavestarted)
					+ minutes.toString().replace("-", "") + "minutes ago");
		}
		else {
			message = message.replaceAll("15", minutes.toString());
		}

		return General.cleanupTextForSpeach(message);
	}

	void silenceAlarmTone() {
		if (ringtoneManager != null) {
			ringtoneManager.stop();
		}
	}

	void vibrate() {
		// Get instance of Vibrator from current Context
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Wake up alarms vibrate longer
		if ("alarm".equalsIgnoreCase(alarm_type))
			v.vibrate(3000);
		else
			v.vibrate(2000);
	}

	/**
	 * Plays the ringtone from General and stops it after two seconds. The ringtone object is
	 * created once and reused, and silenceAlarmTone stops it early at the next tick or on close.
	 */
	void playAlarmSound() {
		// Instantiate a Ringtone Manager Object
		if (this.ringtoneManager == null) {
			this.ringtoneManager = General.getNotificationSoundRingtoneManager(this);
		}
		if (ringtoneManager != null) {
			// Play or Start the Sound
			ringtoneManager.play();

			Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						if (AnnouncementActivity.this.ringtoneManager != null) {
							AnnouncementActivity.this.ringtoneManager.stop();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 2000);
		}
	}

	/**
	 * Stops listening so the signal is not taken as speech, plays a sound chosen by alarm_type,
	 * then restarts listening two seconds later on the UI thread.
	 */
	private void playSound() {

		listener.cancelListner();

		if (alarm_type.equalsIgnoreCase(INFORMATION_ALARM)) {
			General.messageArrivalSound(this);
		}
		else if (alarm_type.equalsIgnoreCase(NOTIFICATION_ALARM)) {
			General.notificationSound(this);
		}
		else if (alarm_type.equalsIgnoreCase(WAKEUP_ALARM)) {
			playAlarmSound();
		}
		else {
			General.reminderSound(this);
		}

		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				t.cancel();
				AnnouncementActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						try {
							// Restarts listening only if this instance is still the one shown, so
							// a finished screen does not start the recognizer.
							if (AnnouncementActivity.mpa == AnnouncementActivity.this)
								AnnouncementActivity.this.listener.beginListening();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, 2000);

	}

	/**
	 * Does nothing when tts is null. Listening is cancelled first so the recognizer does not hear
	 * the device; QUEUE_FLUSH drops any queued speech, and the onDone handler set in onInit
	 * resumes listening afterwards.
	 */
	void speakTextAfterCancelListener(String text) {
		if (tts != null) {
			listener.cancelListner();
			tts.speak(General.cleanupTextForSpeach(text), TextToSpeech.QUEUE_FLUSH, null, null);
		}
	}

	/**
	 * Runs on the UI thread once per tick, and first stops any ringtone still playing from the
	 * previous tick.
	 */
	public void processAlarmMessage() {
		silenceAlarmTone();

		// Wake-up alarms signal on every tick through counter 24, about four minutes at 10 s a
		// tick, and stop the timer on tick 25; with voicewakeup on they also speak at the listed
		// ticks.
		if (alarm_type.equalsIgnoreCase(WAKEUP_ALARM)) {
			if (counter > 24) {
				killTimer();
			}
			else {
				switch (alarm_notify_type) {
				case 1:
					vibrate();
					break;
				case 2:
					playSound();
					break;
				case 3:
					vibrate();
					playSound();
					break;
				}
				if (((counter == 3) || (counter == 7) || (counter == 10) || (counter == 13) || (counter == 16)
						|| (counter == 19) || (counter == 22) || (counter == 24))
						&& this.voicewakeup) {
					// Wake-up prompts always pass 0 minutes, so the minute phrase becomes the
					// startingnow text.
					speakTextAfterCancelListener(getAudioMessage(0));
				}
			}
		}
		else {
			// Not a wake up alarm
			if (counter == 1) {
				// Information alarms signal once, only vibrating when the ringer is silent, then
				// stop the tick timer, so they never speak or reschedule; other types signal here
				// and go on ticking.
				if (alarm_type.equalsIgnoreCase(INFORMATION_ALARM)) {
					if (!General.isRingerSilent(this)) {
						// Set notification type as per user preferences
						switch (alarm_notify_type) {
						case 1:
							vibrate();
							break;
						case 2:
							playSound();
							break;
						case 3:
							vibrate();
							playSound();
							break;
						}
					}
					else {
						vibrate();
					}

					// Just signal and go away
					killTimer();
				}
				else {
					if (General.isRingerSilent(this)) {
						vibrate();
					}
					else {
						// Set notification type as per user preferences
						switch (alarm_notify_type) {
						case 1:
							vibrate();
							break;
						case 2:
							playSound();
							break;
						case 3:
							vibrate();
							playSound();
							break;
						}
					}
				}

			}
			else {
				// After tick 7, or tick 5 for notification alarms, the timer is re-armed toward
				// the next mark before alarm_time and counter restarts, so the signal and speech
				// sequence repeats there; once the due time has passed nothing is re-armed and the
				// ticks end.
				if ((counter > 6) || ((counter == 5) && alarm_type.equalsIgnoreCase(NOTIFICATION_ALARM))) {
					killTimer();
					counter = 0;
					long due_ms = alarm_time.getTimeInMillis();
					long now_ms = Calendar.getInstance().getTimeInMillis();
					// Example: due in 25 minutes gives minutemarker 10 and a restart after 900 s;
					// at that mark, due in about 9 minutes gives 5 and 240 s; next, due in about 4
					// minutes gives 0 and a restart 5 seconds before due.
					if (now_ms <= due_ms) {
						// Not yet due
						if (due_ms - TEN_MINUTES > now_ms) {
							minutemarker = 10;
							createTimer((due_ms - TEN_MINUTES - now_ms) / 1000);
						}
						else if (due_ms - FIVE_MINUTES > now_ms) {
							minutemarker = 5;
							createTimer((due_ms - FIVE_MINUTES - now_ms) / 1000);
						}
						else {
							minutemarker = 0;
							// Clamped at 0, so a due time under five seconds away restarts the
							// ticks at once.
							createTimer(Math.max(0, (due_ms - now_ms - 5000) / 1000));
						}
					}
				}
				else {
					// Between the first tick and rescheduling, ticks 2 and 4 signal again and tick
					// 3 speaks.
					if ((counter % 2 == 0) && (counter < 5)) {
						if (General.isRingerSilent(this)) {
							vibrate();
						}
						else {
							// Set notification type as per user preferences
							switch (alarm_notify_type) {
							case 1:
								vibrate();
								break;
							case 2:
								playSound();
								break;
							case 3:
								vibrate();
								playSound();
								break;
							}
						}
					}
					if (counter == 3) {
						// Speaks only with no active call, an audible ringer and voice reminders
						// on; minutemarker supplies the minutes in the prompt.
						if (!General.isPhoneCallActive(this) && !General.isRingerSilent(this) && this.voicereminders) {
							speakTextAfterCancelListener(getAudioMessage(minutemarker));
						}
					}
				}
			}
		}

	}

	/**
	 * Posts the due notification with the message; tapping it opens ArghonLauncher with the
	 * notification extra, dismisses it, and a later update does not alert again.
	 */
	@SuppressLint("NewApi") void createAlarmDueNotification() {
		// This notification type can be either from background or a wakeup
		// alarm.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getResources().getString(R.string.arghonAlarm)).setContentText(message);

		// Creates an explicit intent for an Activity in your app
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		Intent resultIntent = new Intent(this, ArghonLauncher.class);
		resultIntent.putExtra("notification", true);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request code
		// 0; FLAG_IMMUTABLE stops the sender from changing them.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE);

		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setOnlyAlertOnce(true);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The expanded inbox style shows the message as its title on API 16 and later.
		if (General.getSDKVersion() >= 16) {
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.setBigContentTitle(message);
			mBuilder.setStyle(inboxStyle);
		}

		// notificationID allows you to update the notification later on.
		mNotificationManager.notify(ALARM_NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Reads preferences and intent extras, records the interaction time, sets up the screen and
	 * due time, then arms the close timer and posts the notification; the tick timer starts later,
	 * in onInit.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anouncement);

		TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
		preview_image = (ImageView) findViewById(R.id.preview_image);
		btnNavigate = (ImageView) findViewById(R.id.btnNavigate);
		listener = new GenericSpeechListner(this);
		snoozecount = 0;
		tts = new TextToSpeech(this, this);
		alarm_time = Calendar.getInstance();
		// Set before any timer is armed, so the timer tasks find this instance.
		mpa = this;

		// Voice prompts default to on and the signal type to 3, vibrate and sound, when the user
		// never set them.
		this.voicereminders = m_pref.getBoolean("voicereminders", true);
		this.voicewakeup = m_pref.getBoolean("voicewakeup", true);
		this.alarm_notify_type = m_pref.getInt("alarm_notify_type", 3);

		alarm_type = getIntent().getStringExtra("alarm_type");

		message = getIntent().getStringExtra("message");
		promptmessage = getIntent().getStringExtra("promptmessage");
		callbackcode = nonNull(getIntent().getStringExtra("callbackcode"));
		snoozedata = nonNull(getIntent().getStringExtra("snoozedata"));
		activityid = nonNull(getIntent().getStringExtra("activityid"));

		progressIdmap = new HashMap<String, String>();
		progressIdmap.put("utteranceId", "UniqueID");

		SharedPreferences.Editor editor = m_pref.edit();
		// Stores the time from General as the last user interaction; commit writes synchronously.
		editor.putLong("lastInteraction", General.getSysIimeOnHours());
		editor.commit();

		// Create the alarm time of day
		String stringExtra = getIntent().getStringExtra("alarm_time");
		try {
			// The time extra has a T between date and time, which is swapped for a space to fit
			// the pattern; if the extra is missing or unparsable, alarm_time stays at the current
			// time.
			String str = stringExtra.replace("T", " ");
			long ms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str).getTime();
			alarm_time.setTimeInMillis(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Set Wake screen on and dismiss keyguard
		if ("alarm".equalsIgnoreCase(alarm_type)) {
			// Wake-up alarms show over the lock screen, turn the display on and keep it on.
			getWindow()
					.addFlags(
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
									| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setMaxAudioVolume();
		}
		else if (isScreenLocked() || "".equals(callbackcode)) {
			// No need for the navigate bar during lock screen etc.
			btnNavigate.setVisibility(View.GONE);
		}

		// Used to save the counter value across screen rotations.
		if (savedInstanceState != null) {
			counter = savedInstanceState.getInt("counter");
			snoozecount = savedInstanceState.getInt("snoozecount");
			snoozedata = savedInstanceState.getString("snoozedata");
		}

		// Taxi and flight types get a matching picture; the substring match is case-sensitive.
		if (alarm_type.indexOf("taxi") != -1) {
			preview_image.setImageResource(R.drawable.car_ride);
			preview_image.setVisibility(View.VISIBLE);
		}
		else if (alarm_type.indexOf("flight") != -1) {
			preview_image.setImageResource(R.drawable.flight);
			preview_image.setVisibility(View.VISIBLE);
		}
		else {
			preview_image.setVisibility(View.GONE);
		}
		// Sets minutemarker from the parsed due time.
		updateDueTime();

		// Without a message the activity closes at once; otherwise the text is shown as HTML and
		// the close timer is armed.
		if (message == null) {
			finish();
		}
		else {
			createCloseTimer();
			txtMessage.setText(Html.fromHtml(message));
			if (CommunicationActivity.mca == null) { // Only while the communication view is not active
				createAlarmDueNotification();
			}
		}
	}

	void setMaxAudioVolume() {
		if (General.isAirplaneModeOn(this)) {
		}
	}

	/**
	 * Keys must match those read back in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the current value of counter
		savedInstanceState.putInt("counter", counter);
		savedInstanceState.putInt("snoozecount", snoozecount);
		savedInstanceState.putString("snoozedata", snoozedata);
	}

	@Override
	public void onDestroy() {

		// When this is the live instance, both timers are cancelled before mpa is cleared, so no
		// pending task acts on it.
		if (mpa == this) {
			killTimer();
			killCloseTimer();
		}
		// The listener and speech engine are stopped for every instance, including one that is no
		// longer current.
		listener.cancelListner();

		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		silenceAlarmTone();
		super.onDestroy();
		if (mpa == this)
			mpa = null;
	}

	@Override
	public void onAttachedToWindow() {
		Window window = getWindow();
		// Defaults to true, so unless the user turned it off every announcement shows over the
		// lock screen and wakes the display, not only wake-up alarms.
		if (m_pref.getBoolean("cbCheckAlarmLockedPage", true)) { // Put the alarm on top
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		super.onAttachedToWindow();
	}

	/**
	 * Disabling the back key while the announcement is shown.
	 */

	@Override
	public void onBackPressed() {
		// The back key will do nothing.
	}

	/**
	 * The first tick is scheduled with no delay, once the speech engine can speak prompts.
	 */
	@Override
	public void onInit(int status) {
		createTimer(0);
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

			@Override
			public void onError(String utteranceId) {
			}

			@Override
			public void onStart(String utteranceId) {
			}

			// After each utterance ends, listening restarts on the UI thread, since this callback
			// may arrive off the main thread.
			@Override
			public void onDone(String utteranceId) {
				AnnouncementActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AnnouncementActivity.this.listener.beginListening();
					}
				});
			}
		});
		listener.beginListening();
	}

	/**
	 * Toggles speech: stops it if it is playing, otherwise reads the message aloud.
	 */
	public void imgSpeak_Click(View v) {
		silenceAlarmTone();
		if (tts.isSpeaking()) {
			tts.stop();
		}
		else {
			listener.cancelListner();
			speakTextAfterCancelListener(General.cleanupTextForSpeach(message));
		}
	}

	/**
	 * Re-queues the snooze entry that came with the intent through NotificationDisplayActivity,
	 * then closes and shows a toast.
	 */
	public void btnSnooze_Click(View v) {
		killTimer();
		NotificationDisplayActivity.addBackSnoozeAlarm(AnnouncementActivity.this, m_pref, snoozedata, activityid);
		silenceAlarmTone();
		tts.stop();
		finish();
		ShowToastMessage(R.string.snoozetimemsg);
	}

	/**
	 * Finishes the current instance after 2.5 seconds, so a spoken reply that was just started can
	 * play.
	 */
	private void delayfinish() {
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (AnnouncementActivity.mpa != null)
						AnnouncementActivity.mpa.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 2500);
	}

	/**
	 * Snoozes by a number of seconds. It builds a form-feed-separated entry from the new trigger
	 * time in epoch milliseconds, the message, ids, type, callback and prompts, ending in EOF. The
	 * entry goes to NotificationDisplayActivity, the ticks and sound stop, a voice confirmation
	 * plays and the screen closes 2.5 s later.
	 */
	public void customSnoozeTime(int snoozetimeinsecs, boolean voiceAnounce) {

		Long currenttime = Calendar.getInstance().getTimeInMillis();

		Long snoozetime = currenttime + snoozetimeinsecs * 1000;
		// Fields are separated by form feeds
		String snoozeAlarmEntry = snoozetime.toString() + "\f" + message + "\f" + activityid
				+ "\f" + alarm_type + "\f" + snoozetime + "\f"
				+ callbackcode + "\f" + promptmessage + "\f" + "EOF";

		NotificationDisplayActivity.addBackSnoozeAlarm(AnnouncementActivity.this, m_pref, snoozeAlarmEntry, activityid);

		killTimer();
		silenceAlarmTone();
		tts.stop();
		if (tts.isSpeaking()) {
			tts.stop();
		}
		else {
			// Confirmation by length: 300 s gives 5 minutes, under 91, so the minutes string; 7200
			// s gives 120 minutes with no remainder, so the hour string with 2; 6000 s gives 100
			// minutes, so the hour-and-minutes string with 1 and 40. Without voiceAnounce the
			// done_remind_you text is spoken.
			String time = getResources().getString(R.string.done_remind_you);
			if (voiceAnounce) {
				Integer hours = snoozetimeinsecs / 3600;
				Integer minutes = snoozetimeinsecs / 60;
				if (minutes < 91) {
					time = getResources().getString(R.string.will_remind_you_in_minutes);
					time = time.replace("MMM", minutes.toString());
				}
				else if ((minutes % 60) > 0) {
					time = getResources().getString(R.string.will_remind_you_in_hour_minutes);
					time = time.replace("HHH", hours.toString());
					time = time.replace("MMM", Integer.toString(minutes % 60));
					if (hours == 1) {
						time = time.replace("MMM", minutes.toString());
					}
				}
				else {
					time = getResources().getString(R.string.will_remind_you_in_hour);
					time = time.replace("HHH", hours.toString());
				}
			}
			tts.speak(time, TextToSpeech.QUEUE_FLUSH, null, null);
		}
		delayfinish();
	}

	// Close and run the callback command, if any
	@SuppressWarnings("static-access")
	public void btnClose_Next(View v) {
		// Wake-up alarms tell GPSTracker the user is awake before closing.
		if (alarm_type.equalsIgnoreCase(WAKEUP_ALARM)) {
			GPSTracker.setWakeAlarmFlag(this);
		}

		// The callback command runs in CommunicationActivity only when there is one and the screen
		// is unlocked; the activity closes either way.
		if (!"".equals(callbackcode) && !isScreenLocked()) {
			Intent start_activity_intent = new Intent(getApplicationContext(), CommunicationActivity.class);
			start_activity_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			start_activity_intent.putExtra("run_server_activity_command", callbackcode);
			startActivity(start_activity_intent);
		}
		finish();
	}

	// Just finish
	@SuppressWarnings("static-access")
	public void btnClose_Click(View v) {

		if (alarm_type.equalsIgnoreCase(WAKEUP_ALARM)) {
			GPSTracker.setWakeAlarmFlag(this);
		}

		finish();
	}

	/**
	 * The reply is matched against resource phrase lists in order and the first match wins; an
	 * unmatched reply restarts listening.
	 */
	@Override
	public void speechInputText(String strText) {
		TokenRemainder tokenReminder = new TokenRemainder();
		int matchtype = 0;

		// Spoken reply names a delay, e.g. "in 5 minutes"
		if (CStrTok.FindOneStringOf(strText, getResources().getString(R.string.five_minutes_filter),
				tokenReminder, "\n", matchtype) != -1) {
			// The number comes from the text after the delay phrase and is scaled by its unit: 5
			// with "minu" gives 300 s, 2 with "hour" gives 7200 s, and with no unit the number is
			// taken as seconds.
			String n = tokenReminder.strOutput;
			CStrTok.FindOneStringOf(n, "[$##.##$]", tokenReminder, "\n", matchtype);
			int i1 = General.extractInteger(tokenReminder.strOutput);
			int snoozetimeinsecs = i1;
			if (n.indexOf("minu") != -1) {
				snoozetimeinsecs = i1 * 60;
			}
			else if (n.indexOf("hour") != -1) {
				snoozetimeinsecs = i1 * 60 * 60;
			}
			customSnoozeTime(snoozetimeinsecs, true);
		}
		else if (CStrTok.FindOneStringOf(strText, getResources().getString(R.string.not_now_later), tokenReminder, "\n",
				matchtype) != -1) {
			// A "later" reply snoozes for 18 minutes, 1080 s.
			customSnoozeTime(60 * 18, true);
		}
		else if (CStrTok.FindOneStringOf(strText, getResources().getString(R.string.hold_on), tokenReminder, "\n", matchtype) != -1) {
			// A "hold on" reply snoozes for 30 seconds.
			customSnoozeTime(30, true);
		}
		else if (CStrTok.FindOneStringOf(strText, getResources().getString(R.string.yes_please), tokenReminder, "\n", matchtype) != -1) {
			// A "yes" reply runs the callback command even on the lock screen, unlike
			// btnClose_Next.
			if (!"".equals(callbackcode)) {
				Intent start_activity_intent = new Intent(getApplicationContext(), CommunicationActivity.class);
				start_activity_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				start_activity_intent.putExtra("run_server_activity_command", callbackcode);
				startActivity(start_activity_intent);
			}
			finish();
		}
		else if (CStrTok.FindOneStringOf(strText, getResources().getString(R.string.dont_bother), tokenReminder, "\n", matchtype) != -1) {
			// Dismisses with a random closing phrase and finishes once it has had time to play.
			tts.speak(General.getRandomMessage(getResources().getString(R.string.done_end)), TextToSpeech.QUEUE_FLUSH, null, null);
			delayfinish();
		}
		else if (alarm_type.equalsIgnoreCase(WAKEUP_ALARM)
				&& CStrTok.FindOneStringOf(strText, getResources().getString(R.string.i_am_awake), tokenReminder, "\n", matchtype) != -1) {
			// Checked only for wake-up alarms; also records that the user is awake.
			tts.speak(General.getRandomMessage(getResources().getString(R.string.done_end)), TextToSpeech.QUEUE_FLUSH, null, null);
			GPSTracker.setWakeAlarmFlag(this);
			delayfinish();
		}
		else {
			listener.beginListening();
		}
	}
}
