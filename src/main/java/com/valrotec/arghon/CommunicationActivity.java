package com.valrotec.arghon;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import utility.CustomSurfaceView;
import utility.GPSTracker;
import utility.Intraction;

/**
 * The main screen: the conversation with the assistant, chat sessions and shared answers.
 */
public class CommunicationActivity extends ArghonBaseActivity {

	public enum PrivacyTransportRule { normal, forcePrivate, listType }

	public static CommunicationActivity mca = null;

	ChatSessionManager chatSessionManager;
	MemoTaker m_memotaker;
	MemoTaker memoTaker;
	public TextToSpeech tts;
	String intractionId = "";
	GPSTracker m_gps;
	String deviceType = "";
	public boolean buse12HourClock = false;
	String Arghon = "";
	boolean do_not_suspend_chat_monitoring = false;
	public int RowNumberToShare = -1;
	public CustomSurfaceView m_videoplayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mca = this;
	}

	@Override
	protected void onDestroy() {
		if (mca == this) {
			mca = null;
		}
		super.onDestroy();
	}

	public void MakeCommunicationRequest(String question, boolean verbal, boolean buttonActivated, String echoText, PrivacyTransportRule rule) {
	}

	public void addInteractionToList(Intraction intraction) {
	}

	public void populateConversationLIstView() {
	}

	public void arghonSpeak(String text) {
	}

	public void ShowQuickAnswerMessage(String question, String text, boolean speak, String echo, String privacyFlag) {
	}

	public void processArghonResponse(String question, String responseXml, boolean speak, boolean fromChat, String privacy) {
	}

	public void setLastRowAsActiveRow() {
	}

	public void setPaintingFlag() {
	}

	public boolean isPainting() {
		return false;
	}

	public boolean isAuthenticated() {
		return false;
	}

	public String getChatSessionPrivacyFlag() {
		return "";
	}

	public void set_online_sharemsg_invite_Count(int online, int invite, int share, int message) {
	}

	public void loadSharedInformation(String responseXML) {
	}

	public void beginListening(boolean customBeep) {
	}

	public void silence() {
	}

	public void turnOffAutoListen() {
	}

	public void displayLargeImageInViewer(String imageUrl, String caption) {
	}

	public String getUserName() {
		return User;
	}
}
