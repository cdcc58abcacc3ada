/*
 * Runs a voice dictation session inside CommunicationActivity. The constructor shows the memo
 * editor, dims the speech button and starts listening once text-to-speech is silent. addMemoText
 * takes each recognized phrase with up to two alternates and appends a word or a punctuation mark
 * to the editor text. When it meets a cancel or finish phrase, or the length limit, it returns
 * false and records which response is pending. isCancelPending and isSavePending report that
 * response, and cancelMemo or SaveMemo then send the text on and close the editor through
 * endEditor.
 */
package com.valrotec.arghon;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import utility.General;
import utility.Request;

class MemoTaker {
	
	CommunicationActivity activity;
	EditText txtMemoText;
	private int SAVE_PENDING = 1;
	private int CANCEL_PENDING = 0;
	
	
	/**
	 * Mirrors the editor text after each addMemoText and is what cancelMemo and SaveMemo send;
	 * after a cancel phrase it holds the abort command instead.
	 */
	String memo = "";
	String memotile = "";
	/**
	 * Written by SaveMemo's worker thread with the raw save response.
	 */
	String resultXML = "";
	/**
	 * The token last appended, after punctuation words have been mapped to symbols.
	 */
	String lastword = "";
	/**
	 * "-8" is the default and is the only type SaveMemo stores through Request.saveMemo; "-19" and
	 * "-20" switch the phrase sets used by isCancelText and isFinishedDictation.
	 */
	String memoType = "-8";
	
	/**
	 * Holds SAVE_PENDING or CANCEL_PENDING; it starts at 0, the CANCEL_PENDING value.
	 */
	long responsTypePending = 0;
	
	
	
	
	public MemoTaker(String memoTitle, String type, CommunicationActivity activity) {
		this.activity = activity;
		memotile = memoTitle;
		memoType = type;
		LinearLayout memoEditor = (LinearLayout)activity.findViewById(R.id.memoEditor);
		memoEditor.setVisibility(View.VISIBLE);
		TextView txtMemoTitle = (TextView)memoEditor.findViewById(R.id.txtMemoTitle);
		txtMemoText = (EditText)memoEditor.findViewById(R.id.txtMemoText);
		ImageView btnTakeSpeech = (ImageView)activity.findViewById(R.id.btnTakeSpeech);
		// mutate() gives this ImageView its own drawable state, so the alpha of 60 out of 255 does
		// not dim other views sharing the drawable; endEditor restores 255.
		btnTakeSpeech.getDrawable().mutate().setAlpha(60);
		btnTakeSpeech.invalidate();
		txtMemoText.setText("");
		txtMemoTitle.setText(memoTitle);
		// wait until text-to-speech has finished before listening, off the UI thread
		new Thread(new Runnable() {
			public void run() {
				// Polls once a second; a null tts skips the wait, so listening starts at once.
				while (activity.tts != null && activity.tts.isSpeaking()){
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// beginListening works with views, so it is posted back to the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.beginListening(false);
					}
				});
			}
		}).start();
		
    }
	
	/**
	 * Turns missing alternate transcriptions into empty strings so the replace calls that follow
	 * cannot throw on null.
	 */
	String nonNull(String t) {
		return t == null ? "" : t;
	}
	
	/**
	 * Undoes the constructor's UI changes and clears activity.m_memotaker; the memo field is left
	 * as it is, which is why SaveMemo copies it before calling this.
	 */
	public void endEditor() {
		LinearLayout memoEditor = (LinearLayout)activity.findViewById(R.id.memoEditor);
		memoEditor.setVisibility(View.GONE);
		txtMemoText.setText("");
		ImageView btnTakeSpeech = (ImageView)activity.findViewById(R.id.btnTakeSpeech);
		btnTakeSpeech.getDrawable().mutate().setAlpha(255);
		btnTakeSpeech.invalidate();
		activity.m_memotaker = null;
	}
	
	/**
	 * Returns true if the phrase or either alternate contains a cancel phrase. Outside type "-19",
	 * synonyms are first rewritten to the memo_memo word: with memotile "shopping list", any
	 * occurrence of "shopping list" becomes that word. One terminate phrase set then covers notes,
	 * note and the title.
	 */
	Boolean isCancelText(String spokenText, String textMaybes0, String textMaybes1) {
		 
		boolean returnTest = false;
		 
		textMaybes0 = nonNull(textMaybes0);
		textMaybes1 = nonNull(textMaybes1);
		
		String notes = activity.getResources().getString(R.string.memo_notes);
		String memo = activity.getResources().getString(R.string.memo_memo);
		String note = activity.getResources().getString(R.string.memo_note);

		// Contractions are expanded so "don't send" and "do not send" compare the same; the main
		// phrase is tested against memo_terminate_this while the alternates use memo_terminate.
		if (this.memoType.equals("-19")) {				// email
			spokenText = spokenText.replace("don't","do not").replace("can't","can not");
			textMaybes0 = textMaybes0.replace("don't","do not").replace("can't","can not");
			textMaybes1 = textMaybes1.replace("don't","do not").replace("can't","can not");
			returnTest = General.FindOneString(spokenText, activity.getResources().getString(R.string.memo_terminate_this)) ? true :
							General.FindOneString(textMaybes0, activity.getResources().getString(R.string.memo_terminate)) ? true :
								General.FindOneString(textMaybes1, activity.getResources().getString(R.string.memo_terminate)) ? true : false;
		}
		else {
			spokenText = spokenText.replace(notes, memo).replace(note, memo).replace(this.memotile, memo);
			textMaybes0 = textMaybes0.replace(notes, memo).replace(note, memo).replace(this.memotile, memo);
			textMaybes1 = textMaybes1.replace(notes, memo).replace(note, memo).replace(this.memotile, memo);
			returnTest = General.FindOneString(spokenText, activity.getResources().getString(R.string.memo_terminate_message)) ? true :
				General.FindOneString(textMaybes0, activity.getResources().getString(R.string.memo_terminate_message)) ? true :
					General.FindOneString(textMaybes1, activity.getResources().getString(R.string.memo_terminate_message)) ? true :false;
		}
		
		return returnTest;
		
		
	}
	
	/**
	 * Returns true if the phrase or an alternate contains the finish phrase chosen by memoType:
	 * memo_terminate_email for "-19", memo_send_message for "-20", memo_endof otherwise. Variants
	 * are first folded onto one word, so for "-19" the stop, complete, finish and done strings all
	 * become memo_end in the main phrase.
	 */
	Boolean isFinishedDictation(String spokenText, String textMaybes0, String textMaybes1) {
		
		boolean returnTest = false;
		
		textMaybes0 = nonNull(textMaybes0);
		textMaybes1 = nonNull(textMaybes1);
		
		String notes = activity.getResources().getString(R.string.memo_notes);
		String memo = activity.getResources().getString(R.string.memo_memo);
		String note = activity.getResources().getString(R.string.memo_note);
		String dictating = activity.getResources().getString(R.string.memo_dictating);
		String dictation = activity.getResources().getString(R.string.memo_dictation);
		String end = activity.getResources().getString(R.string.memo_end);
		
		if (this.memoType.equals("-19")) {
		    spokenText = spokenText.replace(dictating, dictation).replace(activity.getResources().getString(R.string.memo_stop), end).replace(activity.getResources().getString(R.string.memo_complete), end).replace(activity.getResources().getString(R.string.memo_finish), end).replace(activity.getResources().getString(R.string.memo_done), end);
			// The alternates get only the dictating rewrite and the literal "stop", not the other
			// end synonyms.
			textMaybes0 = textMaybes0.replace(dictating, dictation).replace("stop",  end);
			textMaybes1 = textMaybes1.replace(dictating, dictation).replace("stop", end);
		}
		else {
		    spokenText = spokenText.replace(notes, memo).replace(note, memo).replace(this.memotile, memo);
			textMaybes0 = textMaybes0.replace(notes, memo).replace(note, memo).replace(this.memotile, memo);
			textMaybes1 = textMaybes1.replace(notes, memo).replace(note, memo).replace(this.memotile, memo);
		}
		
		
		returnTest = 
				this.memoType.equals("-19") ? (General.FindOneString(spokenText, activity.getResources().getString(R.string.memo_terminate_email)) ? true : 
								General.FindOneString(textMaybes0, activity.getResources().getString(R.string.memo_terminate_email)) ? true :
								General.FindOneString(textMaybes1, activity.getResources().getString(R.string.memo_terminate_email)) ? true : false) :
				this.memoType.equals("-20") ? (General.FindOneString(spokenText, activity.getResources().getString(R.string.memo_send_message)) ? true : 
					General.FindOneString(textMaybes0, activity.getResources().getString(R.string.memo_send_message)) ? true :
						General.FindOneString(textMaybes1, activity.getResources().getString(R.string.memo_send_message)) ? true : false) :
				(General.FindOneString(spokenText, activity.getResources().getString(R.string.memo_endof)) ? true : 
							General.FindOneString(textMaybes0, activity.getResources().getString(R.string.memo_endof)) ? true :
							General.FindOneString(textMaybes1, activity.getResources().getString(R.string.memo_endof)) ? true : false) ;
		
		return returnTest;
		
	}
	
	
	/**
	 * Because CANCEL_PENDING is 0, the initial value, this is true before addMemoText has recorded
	 * any outcome.
	 */
	public boolean isCancelPending() {
		return (this.responsTypePending == this.CANCEL_PENDING);
	}
	
	public boolean isSavePending() {
		return (this.responsTypePending == this.SAVE_PENDING);
	}
	
	/**
	 * Returns false when dictation should stop: after a cancel phrase, a finish phrase, or once
	 * the text passes 32950 characters. Checks run in order and the first match wins, so a phrase
	 * taken as a punctuation word is never tested as a cancel or finish phrase.
	 */
	public boolean addMemoText(String spokenWord, String textMaybes0, String textMaybes1) {
		
		textMaybes0= nonNull(textMaybes0);
		textMaybes1 = nonNull(textMaybes1);
		
		boolean continueDictation = true;
		// Keeps the original phrase so the code that follows can tell a mapped punctuation token
		// (changed) from a plain word (unchanged).
		String heard = spokenWord;
		
		if (General.FindOneString(spokenWord, activity.getResources().getString(R.string.memo_newline))) {
			spokenWord = "\r\n";
		}
		else if (General.FindOneString(spokenWord, activity.getResources().getString(R.string.memo_newparagraph))) {
			spokenWord = "\r\n\t\t";
		}
		else if (General.FindOneString(spokenWord, activity.getResources().getString(R.string.memo_comma))) {
			spokenWord = ", ";
		}
		else if (General.FindOneString(spokenWord, activity.getResources().getString(R.string.memo_questionmark))) {
			spokenWord = "? ";
		}
		else if (General.FindOneString(spokenWord, activity.getResources().getString(R.string.memo_colon))) {
			spokenWord = ": ";
		}
		else if (General.FindOneString(spokenWord, activity.getResources().getString(R.string.memo_atsign))) {
			spokenWord = "@";
		}
		else if (General.FindOneString(spokenWord, activity.getResources().getString(R.string.memo_semicolon))) {
			spokenWord = "; ";
		}
		else if (isCancelText(spokenWord, textMaybes0, textMaybes1)) {
			// Only the memo field is replaced, not the editor; cancelMemo sends this command
			// string instead of the dictated text.
			this.memo = "arghon_callback_custom: abort dictation " + spokenWord;
			this.responsTypePending = CANCEL_PENDING;
			return false;
		}
		else if (isFinishedDictation(spokenWord, textMaybes0, textMaybes1)) {
			this.responsTypePending = SAVE_PENDING;
			return false;
		}
		this.lastword = spokenWord;
		
		// Starts from the editor's current text, not the memo field, so the visible text is what
		// gets extended.
		this.memo = txtMemoText.getText().toString();
		// Each word gets a period and, except at the start or after a punctuation mark, a leading
		// space: "hello" then "world" gives "hello. world.". A punctuation mark takes the place of
		// the period before it: "hello", "comma", "world" gives "hello, world.". Newline tokens
		// are appended unchanged.
		if (!spokenWord.equals(heard)) {
			 // A newline token keeps the period before it, e.g. "end." plus a newline gives
			 // "end.\r\n".
			 if (spokenWord.indexOf('\n') == -1 && this.memo.endsWith(".")) {
				 this.memo = this.memo.substring(0, this.memo.length() - 1);
			 }
		}
		else if (spokenWord.indexOf('\n') == -1) {
			 // After "@" no space is added: "name", the at-sign word, then "example" gives "name."
			 // then "name@" then "name@example.".
			 if ("".equals(this.memo) || this.memo.endsWith(" ") || this.memo.endsWith("@")) {
				 spokenWord = spokenWord + ".";
			 }
			 else {
				 spokenWord = " " + spokenWord + ".";
			 }
		}
		this.memo = this.memo + spokenWord ;
		
		txtMemoText.setText(this.memo);
		
		// The token is appended before this test, so the text may pass 32950 by one token; passing
		// the limit ends dictation as a save.
		if (this.memo.length() > 32950) {
			continueDictation = false;
			this.responsTypePending = SAVE_PENDING;
		}
		
		return continueDictation;
	
		
	}
	
	/**
	 * Sends the memo field as a private voice request, then closes the editor.
	 */
	void cancelMemo() {
		getAnswerFromArghon(this.memo, true, false);
		endEditor();
	}
	
	void SaveMemo() {
		final String s_memotitle = this.memotile;
		final String s_memo = this.memo;
		endEditor();
		// Type "-8" is saved over the network on a worker thread; other types pass the text to the
		// assistant as a private voice request.
		if (this.memoType.equals("-8")) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					resultXML = Request.saveMemo(((CommunicationActivity)activity).sessionid, s_memotitle, s_memo);
					// A non-empty externalid node in the save response is forwarded to the
					// assistant; the saving notice is shown in either case.
					String temp = nonNull(Request.GetXMLNodeValue(resultXML, "externalid"));
					if (!"".equals(temp)) {
						Request.talkToAssistant(((CommunicationActivity)activity).sessionid, activity.intractionId, temp, true, activity.m_gps.getLatitudeString(), activity.m_gps.getLongitudeString(), activity.deviceType, "", "");
					}
					activity. ShowQuickAnswerMessage("", activity.getResources().getString(R.string.saving_notes), true, "", activity.getChatSessionPrivacyFlag() );
				}
			});

			thread.start();

		}
		else {
			getAnswerFromArghon(s_memo, true, false);
		}
		
	}
	
	void getAnswerFromArghon(String strQuestion, Boolean voice, Boolean buttonActivated) {
		
		// Every request from this class is sent with an empty fourth argument and forcePrivate
		// transport.
		activity.MakeCommunicationRequest(strQuestion, voice, buttonActivated, "", CommunicationActivity.PrivacyTransportRule.forcePrivate);
		
	}
	
	
}
