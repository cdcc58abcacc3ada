/*
 * Wraps an Android SpeechRecognizer for the communication screen. It starts and restarts
 * listening, mutes the music stream around the recognizer's start beep, and keeps the two
 * microphone images in step with its state. Recognizer callbacks drive the flow: final results go
 * to the activity's memo taker, to a handsfree wake-phrase check, or into the conversation list as
 * a user question sent through MakeCommunicationRequest. Errors and long silences lead to
 * continueListening, which rebuilds the recognizer before each restart. The ready, listening,
 * isactive and handsfree flags are shared between the callbacks and setMikeBackground, which reads
 * them on the UI thread.
 */
package com.valrotec.arghon;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import utility.General;
import utility.Intraction;

class SpeechListner implements RecognitionListener {
	// voice recognition stuff
	Boolean permissionInsufficient = false;
	/**
	 * true only between onBeginningOfSpeech and onEndOfSpeech; onRmsChanged animates the volume
	 * image only while it is set.
	 */
	Boolean listening = false;
	Boolean silentMode = false;
	/**
	 * reported by isListening; set by onReadyForSpeech and continueListening, cleared by partial
	 * or final results, by cancelling and by giving up after errors.
	 */
	Boolean ready = false;
	Boolean handsfree = false;
	Boolean isactive = true;
	/**
	 * seconds at which listening was last activated; onError uses it to leave handsfree active
	 * mode after 30 seconds.
	 */
	long time_listenstart = 0;

	/**
	 * seconds at which listening was last started; onRmsChanged forces a restart once this is more
	 * than 18 seconds old.
	 */
	long begin_listen_call_time = 0;
	/**
	 * music stream volume saved when muting, so it can be passed back when unmuting.
	 */
	int audiovolume = 0;
	/**
	 * consecutive recognizer errors, checked against the limits 3 and 20 in onError; reset by a
	 * new listen, a cancel, a handsfree change or a result.
	 */
	public long errorCount = 0;
	/**
	 * true while supressBeep has the stream muted; keeps mute and unmute from running twice in a
	 * row.
	 */
	boolean beepSupressed = false;
	boolean customBeepOnstart = false;

	boolean mikeAudioPrompt = false;

	/**
	 * one shared Timer runs both the delayed audio prompt and the re-mute a second later.
	 */
	Timer m_Timer = new Timer();

	ImageView audio_button = null;
	SpeechRecognizer sengine = null;
	CommunicationActivity activity;
	Context ct;

	/**
	 * builds its own recognizer and registers this object as its listener, so every callback below
	 * arrives here.
	 */
	public SpeechListner(CommunicationActivity activity) {
			sengine = SpeechRecognizer.createSpeechRecognizer(activity); // ensures
																			// that
																			// this
																			// successful
																			// when
																			// access
																			// is
																			// granted
			sengine.setRecognitionListener(this);

		this.activity = activity;
		ct = activity.getApplicationContext();

	}

	/**
	 * keeps the given recognizer without calling setRecognitionListener, so callbacks arrive here
	 * only if the caller has registered this object.
	 */
	public SpeechListner(CommunicationActivity activity, SpeechRecognizer sr) {
		sengine = sr;
		this.activity = activity;
		ct = activity.getApplicationContext();
	}
	/**
	 * return true unless the recognizer reported insufficient permissions
	 */
	public boolean hasPermssision() {
		// an error of any other kind clears the flag again in onError.
		return !permissionInsufficient;
	}

	/**
	 * this recreate the speech recognizer on somed devices with otherwise hang
	 */
	void reCreateSpeechRecognizer() {

		// recreate the speech recognizer on somed devices with otherwise hang

			if (sengine != null) {
				// the old recognizer is destroyed before it is replaced, so only one instance
				// stays in use.
				sengine.destroy();
				sengine = null;
			}
			// the new instance must get this listener again, or no callbacks would arrive after
			// the restart.
			sengine = SpeechRecognizer.createSpeechRecognizer(activity); // ensures
																			// that
																			// this
																			// successful
																			// when
																			// access
																			// is
																			// granted
			sengine.setRecognitionListener(this);


	}

	/**
	 * Cancel any current listening without sound
	 */
	public void quietCancelListner() {
		ready = false;
		listening = false;
		isactive = false;
		customBeepOnstart = false;
		errorCount = 0;
		// cancel ends the session without delivering results; the sound muted by supressBeep is
		// restored afterwards.
		sengine.cancel();
		ensureDeviceSound();
		setMikeBackground();
	}

	/**
	 * Cancel any current listening
	 */
	public void cancelListner() {
		ready = false;
		listening = false;
		isactive = false;
		customBeepOnstart = false;
		errorCount = 0;
		sengine.cancel();
		// same state reset as quietCancelListner; only the order of the image refresh and the
		// unmute differs.
		setMikeBackground();
		ensureDeviceSound();
	}

	/**
	 * returns false only when starting throws. customBeep is stored first because supressBeep
	 * reads it to decide whether to schedule the audio prompt.
	 */
	public boolean beginListening(boolean customBeep) {
		errorCount = 0;
		customBeepOnstart = customBeep;
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		// handsfree asks for 1000 ms of silence to end an utterance, at least 1500 ms of input and
		// 2 alternatives; otherwise 3 alternatives are requested.
		if (handsfree) {
			int currentapiVersion = Build.VERSION.SDK_INT;
				intent.putExtra(
						"android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS",
						1000);
				intent.putExtra(
						"android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS",
						1000);
				intent.putExtra(
						"android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS",
						1500);

			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
		}

		else
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

		// muting happens before startListening so that the recognizer's start beep is not heard.
		supressBeep();
		try {
            if (!SpeechRecognizer.isRecognitionAvailable(ct))
            {
                // when recognition is reported unavailable, any session is cancelled, but
                // startListening is still attempted below.
                sengine.cancel();
            }

				
				begin_listen_call_time = getCurrentTimeasSeconds();
				sengine.startListening(intent);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * restart path used after results, errors and stalls. Unlike beginListening it rebuilds the
	 * recognizer, sets ready itself, does not mute, and outside handsfree asks for 6 alternatives.
	 * A failure is only printed.
	 */
	public void continueListening() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		if (handsfree) {
			int currentapiVersion = Build.VERSION.SDK_INT;
				intent.putExtra(
						"android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS",
						1000);
				intent.putExtra(
						"android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS",
						1000);
				intent.putExtra(
						"android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS",
						1500);

			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
		} else {
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 6);
		}
		try {
			// rebuilding before each restart discards a recognizer that may have stopped
			// delivering callbacks.
			reCreateSpeechRecognizer();
			
			sengine.startListening(intent); // ensures that this successful when
											// access is granted
			ready = true;
			begin_listen_call_time = getCurrentTimeasSeconds();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void enableAudioPrompt(Boolean on) {
		mikeAudioPrompt = on;
	}

	/**
	 * mutes or unmutes audio by Android version: M and later use ADJUST_MUTE or ADJUST_UNMUTE on
	 * the music stream, Jelly Bean and later use setStreamMute on the music stream, and older
	 * versions mute the system stream. The music volume is saved whenever muting. Errors are only
	 * printed.
	 */
	private void _muteAudio(boolean on) {
		try {
            AudioManager amanager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (amanager != null) {
				if (on)
					audiovolume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC); // store
																					// the
																					// current
																					// volume
																					// for
																					// later
																					// unmuted

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (on)
					  audiovolume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    
					amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
								on?AudioManager.ADJUST_MUTE:AudioManager.ADJUST_UNMUTE, 0);
                
					if (!on && audiovolume != -1)
						amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
								audiovolume, 0);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					amanager.setStreamMute(AudioManager.STREAM_MUSIC, on);
				} else {
					amanager.setStreamMute(AudioManager.STREAM_SYSTEM, on);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * unmutes only if supressBeep muted, so calling it several times is harmless.
	 */
	private void ensureDeviceSound() {
		if (beepSupressed) {
			beepSupressed = false;
			_muteAudio(false);
		}
	}

	/**
	 * mutes once per suppression. With a custom beep, audio prompts enabled, and either not
	 * handsfree or active, the timeline is: 0 ms mute, 400 ms unmute and play the clip, 1400 ms
	 * mute again.
	 */
	public void supressBeep() {
		if (!beepSupressed) {
			beepSupressed = true;
			_muteAudio(true);

			if (customBeepOnstart && mikeAudioPrompt
					&& (!handsfree || isactive)) {
				// delay the msound playing to allow beep to close first
				m_Timer.schedule(new TimerTask() {
					public void run() {
						ensureDeviceSound();
						General.MikeClipeCound(ct, true);
                				  Timer  delayedUnmute = m_Timer;
                     
                						delayedUnmute.schedule(
                								new TimerTask() {
                									public void run() {
                										// mute again a
                										// second later
                										beepSupressed = true;
                										// the flag is set again so that the next
                										// ensureDeviceSound restores the sound after this
                										// second mute.
                										_muteAudio(true);
                									}
                								}, 1000L);
					}
				}, 400);
			}
		}
	}

	private long getCurrentTimeasSeconds() {
		return General.getSysIimeOnSeconds();

	}


	// --------Listner Interface methods-----------------------

	/**
	 * return true if the mike is listeing
	 * 
	 * @return
	 */

	public Boolean isListening() {
		// returns ready, not listening, so it reports a running session rather than speech in
		// progress.
		return ready;
	}

	/**
	 * set to enable the mike
	 * 
	 * @param on
	 */

	public void setSilentActive(Boolean on) {
		// behaves exactly like setActive.
		isactive = on;

		if (on) {

			// restarts the 30-second active window that onError checks.
			time_listenstart = getCurrentTimeasSeconds();
		}
		setMikeBackground();
	}

	/**
	 * set to enable the mike
	 * 
	 * @param on
	 */

	public void setActive(Boolean on) {
		isactive = on;

		if (on) {

			time_listenstart = getCurrentTimeasSeconds();
		}
		setMikeBackground();
	}

	/**
	 * determine if listen is active
	 * 
	 * @return
	 */
	public Boolean isActive() {
		return isactive;
	}

	/**
	 * set the communication activity to be handsfree or not
	 * 
	 * @param on
	 * @param active
	 */
	public void setHandsfree(Boolean on, Boolean active) {
		// also resets errorCount, so the error limits count from the mode change.
		handsfree = on;
		isactive = active;
		errorCount = 0;
		setMikeBackground();
	}

	/**
	 * deteheck if we are in handsfree mode
	 * 
	 * @return
	 */
	public Boolean isHandsfree() {
		return handsfree;
	}

	/**
	 * allow the silent mode to be set from the activity
	 * 
	 * @param silent
	 */
	public void setSilentMode(Boolean silent) {
		silentMode = silent;
	}

	public Boolean getSilentMode() {
		return silentMode;
	}

	/**
	 * finds the views on every call and updates them on the UI thread. In handsfree mode the
	 * centre button is always hidden, and the side icon shows inactive only when neither active
	 * nor ready. Otherwise the centre button is shown only while ready.
	 */
	private void setMikeBackground() {
		activity.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				ImageView audio_button = (ImageView) activity
						.findViewById(R.id.mikebutton);
				ImageView mikeIcon = (ImageView) activity
						.findViewById(R.id.btnTakeSpeech);
				if (handsfree) {
					audio_button.setVisibility(ImageView.GONE); // always hide
																// the middle
																// image button
																// in handsfree
																// mode

					audio_button.setImageResource(R.drawable.microphone);// always
																			// restore
																			// the
																			// mike
																			// image
					if (!isactive && !isListening())
						mikeIcon.setImageResource(R.drawable.microphone_inactive);
					else
						mikeIcon.setImageResource(R.drawable.microphone_active);

				} else {
					if (isListening()) {
						audio_button.setVisibility(ImageView.VISIBLE);
						audio_button.setImageResource(R.drawable.microphone);// always
						// restore
						// the
						// mike
						// image
						mikeIcon.setImageResource(R.drawable.microphone_active);

					} else {
						mikeIcon.setImageResource(R.drawable.microphone);
						audio_button.setVisibility(ImageView.GONE);
						audio_button.setImageResource(R.drawable.microphone);
					}

				}

			}
		});

	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		ready = true; // ensure ready is true
		begin_listen_call_time = getCurrentTimeasSeconds();
		time_listenstart = getCurrentTimeasSeconds();
		setMikeBackground();
		// the button is cached only outside handsfree, so onRmsChanged animates volume only in
		// that mode.
		audio_button = null;
		if (!handsfree) {
			audio_button = (ImageView) activity.findViewById(R.id.mikebutton);
			audio_button.setImageResource(R.drawable.microphone_h1);
		}
	}

	@Override
	public void onBeginningOfSpeech() {
		listening = true;

	}

	/**
	 * while speech is heard it maps level to an image: 9.5 gives h4, 8 gives h3, 4 gives h1, 2 the
	 * plain mike. Otherwise a level below -1 with more than 18 seconds since the last start
	 * restarts listening; for example, a start at 100 s and a callback at 119 s with -2 dB calls
	 * continueListening.
	 */
	@Override
	public void onRmsChanged(float rmsdB) {
		// draw volume

		if (audio_button!=null && listening) {
			if (rmsdB > 9)
				audio_button.setImageResource(R.drawable.microphone_h4);

			else if (rmsdB > 7)
				audio_button.setImageResource(R.drawable.microphone_h3);

			else if (rmsdB > 5)
				audio_button.setImageResource(R.drawable.microphone_h2);

			else if (rmsdB > 3)
				audio_button.setImageResource(R.drawable.microphone_h1);

			else
				audio_button.setImageResource(R.drawable.microphone);
		} else { // when not listening , ensure that we start listening if it
					// has been too long since we did so

			if (rmsdB < -1) { // if there is no input and the mike hasnt been
								// restarted for 18 seconds, restart it

				if (getCurrentTimeasSeconds() - begin_listen_call_time > 18) { // restart
					// the mike
					// every 18
					// secs to
					// ensure
					// thar it
					// doent
					// stall
					continueListening();

				}
			}

		}

	}

	@Override
	public void onBufferReceived(byte[] buffer) {

	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		// any partial result clears ready, so isListening turns false before the final result
		// arrives.
		ready = false;
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}

	@Override
	public void onEndOfSpeech() {

		listening = false;
		setMikeBackground();
		// dropping the cached button stops volume drawing until the next onReadyForSpeech.
		audio_button=null;
	}

	@Override
	public void onError(int error) {
        // errors accumulate until a result or reset, so the limits below count consecutive
        // failures.
        errorCount++;
		
		//determine if we have insufficeint prssion or not
		if (error ==  SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
		{
			permissionInsufficient = true;
		}
		else
		{
			permissionInsufficient=false;
		}

		// timeout, no-match and busy errors restart only while errorCount is below 3 and a memo
		// taker exists or handsfree is on; otherwise they fall through to the general branch. That
		// branch restarts until 20 errors, then stops.
		switch (error) {

		case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
		case SpeechRecognizer.ERROR_NO_MATCH:
		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:

			if (errorCount < 3
					&& (activity.m_memotaker != null || this.isHandsfree())) {
				continueListening();
				// a handsfree session active for more than 30 seconds goes inactive; for example,
				// activated at 200 s with an error at 231 s sets isactive false.
				if (isHandsfree() && isActive() && getCurrentTimeasSeconds()-time_listenstart >30)
				{
					isactive=false;
					ready=false;
					setMikeBackground();
				}
				break;
			}
		case SpeechRecognizer.ERROR_AUDIO:
		case SpeechRecognizer.ERROR_CLIENT:
		case SpeechRecognizer.ERROR_NETWORK:
		case SpeechRecognizer.ERROR_SERVER:
		case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
		default:
			if (errorCount < 20) {
				continueListening();
				break;
			} else {
				// giving up leaves listening off, ends any memo editing and restores sound; in
				// handsfree it also deactivates.
				ready = false;
				if (isHandsfree()) {
					isactive = false;
				}
				if (activity.m_memotaker != null)
				{
					activity.m_memotaker.endEditor();

				}

				setMikeBackground();
				ensureDeviceSound();

				break;

			}
		}

	}

	void getAnswerFromArghon(String strQuestion, Boolean voice,
			Boolean buttonActivated) {
		// every spoken question is sent with an empty extra argument and the normal privacy rule.
		activity.MakeCommunicationRequest(strQuestion, voice, buttonActivated,
				"", CommunicationActivity.PrivacyTransportRule.normal);
	}

	@Override
	public void onResults(Bundle results) {
		// a result ends the error streak and the session.
		errorCount = 0;
		ready = false;

		String str = new String("");
		try {
			ArrayList<String> data = results
					.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// a bundle without the recognition list makes data null; the size call then throws,
			// and the outer catch only prints it.
			if (data.size() != 0)
				str += data.get(0); // use the first list item which is closest
									// to what is said

			if (activity.m_memotaker != null) {
				// memo dictation gets the top three alternatives, padded with empty strings. true
				// keeps dictating; false either cancels or saves the memo, depending on
				// isCancelPending.
				if (activity.m_memotaker.addMemoText(
						str,
						data.size() > 1 ? data.get(1) : "",
						data.size() > 2 ? data.get(2)
								: "")) {
					continueListening();
				} else {

					if (activity.m_memotaker.isCancelPending())
					{
						ensureDeviceSound();
						activity.m_memotaker.cancelMemo();

					}
					else
					{
						ensureDeviceSound();
						activity.m_memotaker.SaveMemo();
	
					}

				}

				// memo results never reach the question handling below.
				return;
			}


			// handsfree but inactive: every alternative is tested against two lists of wake and
			// question phrases. The first match activates listening. If nothing matches, listening
			// restarts.
			if (isHandsfree() && !isActive()) {

				for (String s : data) {
					if (General.FindOneString(s, "argon|arghon|are gone|are gon|are gun|or gun\bcan you|can i|can we|please|who is|who are|who were|who was|what is|what are|what were|what did|where is|where are|where was|where did|where can|where do|i am |we are|how") ||
					General.FindOneString(s, "ok|continue|okay|ready|hello|hi|hey|hay|good morning|good evening|good night|good day\bargon|arghon|are gone|are gon|are gun|or gun")
							) {

						setActive(true);

						// remove initial words that prevent question from being answered
						try {
							// when FindString yields a non-empty string, the alternative is cut to
							// start at its first occurrence; for "hey what time is it" and a
							// result of "what", the question sent is "what time is it".
							str=General.FindString(s,"who|what|where|how|i am|how|my|the|can");
							if (!"".equals(str))
							{
								s=s.substring(s.indexOf(str));


								activity.addInteractionToList(new Intraction(
										"USER",
										((CommunicationActivity) (activity)).User,General.getTimeStamp(activity.buse12HourClock), s, "", "",
										"", "", "", "", "", "", "",
										"", "", "",activity.getChatSessionPrivacyFlag(),
										((CommunicationActivity) (activity)).usersex ,
										((CommunicationActivity) (activity)).userimageUrl)
								);

								activity.populateConversationLIstView();

								ensureDeviceSound();
								getAnswerFromArghon(s, true, false);
								return;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						ensureDeviceSound();
						// a wake phrase without a question gets a spoken greeting, chosen by
						// getRandomMessage from newline-separated options, and no question is
						// sent.
						activity.arghonSpeak(General.getRandomMessage(
								"hi " + ((CommunicationActivity) (activity)).User+ "\n"+
								"hi" + "\n" + "yes" + "\n"
										+ "hello"));
						return;

					}
				}
				continueListening();
				return;
			}

			// stop the listeing
			quietCancelListner();

			// call the listener with the String, no increment the question
			// order, and ignore the audio anwser flag

			try {
				// listening was already cancelled quietly above; the top alternative is cleaned by
				// the chat session manager when one exists.
				if (activity.chatSessionManager!=null)
					str=activity.chatSessionManager.cleanupMessage(str);

					// while isPainting is true the recognized text is neither shown nor sent.
					if (!activity.isPainting())
					{

							//update the chat log wit the question, and populate it to display the question
							activity.addInteractionToList(new Intraction(
									"USER",
									((CommunicationActivity) (activity)).User,
									General.getTimeStamp(activity.buse12HourClock), str, "",
									activity.chatSessionManager.getImageFileToSendURI(), "", "", "", "", "", "", "",
									"", "", "",activity.getChatSessionPrivacyFlag(),
									((CommunicationActivity) (activity)).usersex,
									((CommunicationActivity) (activity)).userimageUrl));

							activity.populateConversationLIstView();


						// listening is not restarted here; per the existing note it resumes when
						// the answer's voice activity finishes.
						getAnswerFromArghon(str,true,false);
					// do not call beegin listening as
					// that will be called by the On match found; when all voice
					// activity is finished
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
