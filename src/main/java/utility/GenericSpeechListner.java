/*
 * Keeps an Android speech recognizer running until it returns a transcript, then passes the best
 * match to the owning activity through speechInputText. beginListening mutes the music stream so
 * the recognizer's start tone is not heard, and the paths that end a session (results, giving up
 * after errors, cancelListner) unmute it once. Errors and long silences restart recognition. The
 * ready and listening flags and the error counter are updated from the RecognitionListener
 * callbacks that sr delivers back to this object.
 */
package utility;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.valrotec.arghon.ArghonBaseActivity;

import java.util.ArrayList;

public class GenericSpeechListner implements RecognitionListener {

    ArghonBaseActivity activity;
    SpeechRecognizer sr;
    /**
     * Set between onBeginningOfSpeech and onEndOfSpeech; the silence watchdog in onRmsChanged only
     * fires while it is false.
     */
    Boolean listening = false;
    /**
     * True from onReadyForSpeech until partial or final results, the error limit or cancellation;
     * this, not listening, is what isListening reports.
     */
    Boolean ready = false;
    /**
     * Counts errors since the last onReadyForSpeech, so it measures consecutive failed starts;
     * onError stops retrying when it reaches 12.
     */
    long errorCount = 0;
    /**
     * Whole seconds since the epoch of the latest successful start or ready callback; onRmsChanged
     * compares against it for its 8-second silence limit.
     */
    long begin_listen_call_time = 0;

    /**
     * Guards the mute calls so the stream is muted and unmuted at most once each per session.
     */
    boolean beepSupressed = false;

    public GenericSpeechListner(ArghonBaseActivity act){

        activity = act;
        // Initialize speech listener and set the listener.
        sr = SpeechRecognizer.createSpeechRecognizer(activity);
        sr.setRecognitionListener(this);

    }

    /**
     * Destroys the old recognizer before making a new one; the listener is set again because it
     * belongs to the instance.
     */
    void reCreateSpeechRecognizer(){
        if(sr != null){
            sr.destroy();
            sr = null;
        }
        sr = SpeechRecognizer.createSpeechRecognizer(activity);
        sr.setRecognitionListener(this);
    }

    public void beginListening(){
        // Muting first means the tone played by startListening is already silenced.
        supressBeep();
        continueListening();
    }

    protected void continueListening(){

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 6);

        // cancelListner leaves sr null, so a later start builds a fresh recognizer here.
        if(sr == null){
            reCreateSpeechRecognizer();
        }
        try {
            sr.startListening(intent);
            // Only reached when startListening did not throw; a failure is printed and leaves the
            // time unchanged.
            begin_listen_call_time = getCurrentTimeasSeconds();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private long getCurrentTimeasSeconds(){
        return (System.currentTimeMillis()/1000);
    }

    // Mutes or unmutes the stream that plays the recognizer's beep.
    private void _muteAudio(boolean pBool)
    {
        try {
            AudioManager amanager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (amanager != null) {
                // Muting is chosen by API level: from Android M the volume is muted through
                // adjustStreamVolume, levels 16 to 22 mute the music stream directly, and older
                // levels mute the system stream instead. Flags 0 requests no volume UI.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, pBool ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE,0);
                }
                else
                if (android.os.Build.VERSION.SDK_INT >= 16 ) {
                    amanager.setStreamMute(AudioManager.STREAM_MUSIC, pBool);
                }else {
                    amanager.setStreamMute(AudioManager.STREAM_SYSTEM, pBool);
                }
            }
        }catch(Exception mmee){
           mmee.printStackTrace();
        }
    }

    private void ensureDeviceSound(){
        // Unmutes only if supressBeep muted, so calling this twice or without a prior mute changes
        // nothing.
        if(beepSupressed) {
            beepSupressed = false;
            _muteAudio(false);
        }
    }

    public void supressBeep(){
        if(!beepSupressed) {
            beepSupressed = true;
            _muteAudio(true);
        }
    }

    public Boolean isListening (){
        return ready;
    }

    public void cancelListner(){
        // Clearing sr forces continueListening to recreate the recognizer before the next start.
        ready  = false;
        listening = false;
        if(sr != null){
            sr.cancel();
            sr.destroy();
            sr = null;
        }
        ensureDeviceSound();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        begin_listen_call_time = getCurrentTimeasSeconds();

        // A successful start clears the error counter, so the retry limits in onError apply afresh
        // to each session.
        ready = true;
         errorCount = 0;
    }

    @Override
    public void onBeginningOfSpeech() {
        listening = true;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // Restart a recognizer that has stayed silent for too long.
        if(!listening && rmsdB < -1 && (getCurrentTimeasSeconds() - begin_listen_call_time) > 8) {
            // Stamped before restarting so that, even if startListening throws, the watchdog waits
            // another 8 seconds instead of restarting on every RMS update.
            begin_listen_call_time = getCurrentTimeasSeconds();
            reCreateSpeechRecognizer();
            continueListening();
        }
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {

        listening = false;

    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // Once partial text arrives isListening reports false, although recognition continues
        // until onResults.
        ready = false;
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onError(int error) {

        errorCount += 1;

        switch (error) {
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                // Example: the first two such errors (counts 1 and 2) restart here; from the third
                // the case falls into default, which keeps restarting through count 11 and stops
                // at 12.
                if( errorCount < 3 ) {
                    continueListening();
                    break;
                }
                // falls through to the general retry limit
            default:

                if( errorCount < 12 ) {
                    continueListening();
                }else{
                    // Giving up leaves sr allocated but idle and restores the sound muted by
                    // beginListening.
                    ready = false;
                    ensureDeviceSound();
                }
                break;
        }

    }

    @Override
    public void onResults(Bundle results) {
        ready = false;

        // Sound is restored before the result is read, so an exception in the lookup below cannot
        // leave the stream muted.
        ensureDeviceSound();

        try{
            ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            // Only the first entry, the recognizer's top-ranked match, is forwarded; a missing
            // list throws and is caught below, so nothing is sent.
            if (data.size() != 0){
                activity.speechInputText(data.get(0));
            }

        }catch(Exception me){
            me.printStackTrace();
        }

    }

}
