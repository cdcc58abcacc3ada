/*
 * Runs a multi-member chat session from the communication screen: it starts, joins, resumes and
 * ends sessions, polls the server on a self-rescheduling Timer, and turns response XML into
 * conversation rows and a member list. Without a session,
 * monitorServerForInvitationsAndOnlineCount polls for invitations and counts. With a session,
 * getChatMessagesFromServer polls for messages. Both cancel and replace the one m_Timer, so only
 * one poll loop is pending at a time. chat_session_id, empty when there is no session, is the
 * switch most methods test, and it is mirrored into the "chatsessionid" preference. Network calls
 * run on worker or timer threads, and view changes are posted through runOnUiThread.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.General;
import utility.Intraction;
import utility.Request;
import utility.SwipeRefreshLayoutBottom;

public class ChatSessionManager  {
	
	/**
	 * Request codes passed to ContactSelectActivity as SELECTION_RETURN_CODE: START when the
	 * picker opens with no session, JOIN_CHAT when it opens to invite more members into the
	 * current one.
	 */
	public static int CHAT_SESSION_START      = 4393;
	public static int CHAT_SESSION_JOIN_CHAT  = 4394;
	
	/**
	 * Backing list for ChatListAdapter. Each entry is "name^memid", or "name^" when no id is
	 * shown. Its contents are replaced only inside the UI-thread runnable of
	 * populateMembersListView.
	 */
	private List <String> chatmemberlist = new ArrayList <String> ();
	private CommunicationActivity communicationWindow;
	/**
	 * Member id that takes over the host role when the session ends; "0" means no handover. A
	 * member row's radio button sets it, the end button resets it to "0" before ending, and
	 * endChatSession clears it back to "0".
	 */
	private String transfer_host_to 					        = "0";
	/**
	 * Empty string means no session; every isChatSessionActive check and both poll loops depend on
	 * this.
	 */
	private String chat_session_id 					        = "";
	/**
	 * Holds at most one pending one-shot task; each poll run schedules the next one on a fresh
	 * Timer.
	 */
	private Timer m_Timer; 
	/**
	 * Delay in seconds before the next scheduled poll; _resetTimerCounter sets it to 5 and
	 * _advanceTimerCounter backs it off.
	 */
	private int sessionWaitTimeSecond;
	/**
	 * Seconds since idleTimeStart after which the message poll stops and asks whether to continue
	 * (600 is ten minutes).
	 */
	private long maxIdleTimeSeconds;
	private TextView btnChatInviteIcon						    = null;
	private String notifySound									= null;
	private ImageView btnChatSessionIcon					    = null;
	/**
	 * Polls since the last reset; the back-off in _advanceTimerCounter grows the delay only on
	 * every 5th or 12th count.
	 */
	private long timeIncrementCounter							= 0;
	/**
	 * privacyTemporary covers only the current exchange with Arghon; privacyOn is the session-wide
	 * toggle from the privacy checkbox. Either one makes isMessageForArghon return true.
	 */
	private boolean privacyTemporary = false;
	private boolean privacyOn = false;
	/**
	 * Second-resolution time of the last reset; used by the idle prompt and by the 5-second guard
	 * on pull-to-refresh.
	 */
	private long idleTimeStart;
	/**
	 * Reference time for the suspend checks. The message poll skips a fetch once it is more than
	 * 30 s old. The invitation poll stops once it is more than 5 minutes old, unless the value is
	 * 0.
	 */
	private long mainPageSunpendStartTime;
	
	public static final int PICTURE_SELECTED = 1;
	public static final int PICTURE_CAMERA   = 2;
	
	/**
	 * Local path of the image waiting to be sent, empty when none. sendChatMessage sends it with
	 * the next message and then clears it.
	 */
	private String attachedImageFileURI                      = null;
	/**
	 * True once a ChatSessionInviter screen has been started from a poll, so later polls do not
	 * start it again; most session calls reset it to false.
	 */
	private boolean inviteScreenLaunched                     = false;
	private LinearLayout chatsessionelayout               	= null;
	private ImageView img_closechatsettings    				= null;
	private ImageView btnAttachFielToSend                       = null;
	private ListView lstchatmembersList                    	= null;
	private TextView txtendchatsession                        = null;
	private TextView btn_leave_chat_session                   = null;
	private CheckBox btntogglePrivaty                         = null;
	/**
	 * One-shot flag: the next message checked by isMessageForArghon counts as addressed to Arghon,
	 * and the check clears the flag.
	 */
	private boolean arghonExpectingResponseFromuser;
	private SwipeRefreshLayoutBottom swipeLayout           	= null;
	/**
	 * Member-to-bubble-colour map kept as text, each entry ";memid,colour;". For example, members
	 * 12 and 34 give ";12,redbg;;34,greenbg;".
	 */
	private String chatcolors                                 = "";
	
	private RelativeLayout imagepreviewlayout                 = null;
	private ImageView preview_image                        	= null;
	private ImageView txtcancelpreview                     	= null;
	private Button txtsendimage                               = null;
	
	protected  String nonNull(String s){ return (s == null) ?  "" : s; }
	
	/**
	 * Starts with a 1-second wait so the first poll is quick. View lookup in _initFields requires
	 * the parent's layout to already contain the chat views.
	 */
	public ChatSessionManager(CommunicationActivity parent) {
		super();
		communicationWindow = parent;
		m_Timer = null;
		sessionWaitTimeSecond = 1;
		maxIdleTimeSeconds = 600;
		timeIncrementCounter = 0;
		privacyTemporary = false;
		privacyOn = false;
		inviteScreenLaunched = false;
		attachedImageFileURI = "";
		chat_session_id = "";
		notifySound = "sound";
		idleTimeStart = General.getSysIimeOnSeconds();
		mainPageSunpendStartTime = General.getSysIimeOnSeconds();
		
		_initFields();
	}
	
	/**
	 * Records the member chosen to become host and shows the leave button, so that leaving passes
	 * this id on to the server through endChatSession.
	 */
	public void setTransferTo(String toMemberid) {
		transfer_host_to = toMemberid;
		btn_leave_chat_session.setVisibility(View.VISIBLE);
	}
	
	public boolean isPrivateSession() {
		return privacyOn;
	}

	/** Whether the exchange now asked ("Arghon private ...", or a private answer's follow-up) stays private. */
	public boolean isPrivateExchange() {
		return privacyTemporary;
	}
	
	/**
	 * Rebinds to a new activity instance: _initFields looks up the new views and attaches new
	 * listeners. The kept session and privacy state is then pushed onto those views, because only
	 * the fields carried over.
	 */
	public void swapParent(CommunicationActivity parent) {
		communicationWindow = parent;
		_initFields();
		
		if (!"".equals(chat_session_id )) {
			btnAttachFielToSend.setVisibility(View.VISIBLE);
			btnChatSessionIcon.setVisibility(View.VISIBLE);
			swipeLayout.setEnabled(true);
			btnChatSessionIcon.setImageResource(R.drawable.chat_active);
			if (privacyOn) {
				btnChatSessionIcon.setImageResource(R.drawable.chat_active_private);
				btntogglePrivaty.setText(R.string.leaveprivacymode);
			}
		}
	}
	
	/**
	 * Gives each member a stable colour name. An empty map gives red. An unknown member gets the
	 * first of the four colours not yet found in the map, or red when all four are taken. A known
	 * member gets the colour stored after its entry.
	 */
	String _getChatColorName(String memberid) {
		String r = "redbg";
		String colorList[] = "redbg,greenbg,purplebg,ltgreenbg".split(",");
		
		// Wrapping the id as ";id," keeps id 1 from matching inside ";21,".
		memberid = ";" + memberid + ",";
		
		// The first member is stored with red and falls through to return the default "redbg".
		if ("".equals(chatcolors)) {
			chatcolors = memberid + "redbg;";
		} else if (chatcolors.indexOf(memberid) == -1) {
			for (int i=0;i<colorList.length; i++) {
				if (chatcolors.indexOf(colorList[i]) == -1) {
					chatcolors = chatcolors + memberid + colorList[i] + ";" ;
					return colorList[i];
				}
			}
			// All four colours are in use, so the new member shares red.
			chatcolors = chatcolors + memberid + "redbg;" ;
        } else {
        	// Splitting on the member's key leaves the text after it, and the part before the next
        	// ';' is its colour. With ";12,redbg;;34,greenbg;" and member 34, this gives
        	// "greenbg;" and then "greenbg".
        	String s = chatcolors.split(memberid)[1];
        	r = s.split(";")[0];
        }
		
		return r;
	}
	
	/**
	 * Maps the colour name to a bubble drawable, with red as the default. The resource id is
	 * returned as a decimal string because Intraction takes only string fields.
	 */
	String getChatColor(String memberid) {
		int colorCode =   R.drawable.response_red_bubble;
		
		String colorname = _getChatColorName(memberid);
		if ("greenbg".equals(colorname)) {
			colorCode =   R.drawable.response_green_bubble;
		} else if ("purplebg".equals(colorname)) {
			colorCode =   R.drawable.response_purple_bubble;
		} else if ("ltgreenbg".equals(colorname)) {
			colorCode =   R.drawable.response_ltgreen_bubble;
		}
		
		return Integer.valueOf(colorCode).toString();
	}
	
	/**
	 * Drops the member's entry so its colour becomes free for the next new member. For example,
	 * removing 12 from ";12,redbg;;34,greenbg;" deletes ";12,redbg;" and leaves ";34,greenbg;".
	 */
	void removeChatColor(String memberid) {
		memberid = ";" + memberid + ",";
		if (chatcolors.indexOf(memberid) != -1) {
			String c = memberid + chatcolors.split(memberid)[1].split(";")[0] + ";" ;
			chatcolors = chatcolors.replace(c,"");
		}
	}
	
	/**
	 * Stops polling. With a session, a worker thread tells the server the session ended, passing
	 * the handover target, and then clears the stored session id. The in-memory fields are left
	 * unchanged.
	 */
	void Destroy() {
	    cancelTimer();
		
		if (!"".equals(chat_session_id )) {
			new Thread(new Runnable(){
				public void run(){
					Request.chatEndSession(communicationWindow.sessionid,
											  chat_session_id,
											  transfer_host_to);
					
					SharedPreferences.Editor editor = communicationWindow.m_pref.edit();
					editor.putString("chatsessionid", null);
				 	editor.commit();
				}
		    }).start();
		} 
	}
	
	public String getImageFileToSendURI() {
		return ("".equals(attachedImageFileURI)) ? "" : "file://" + attachedImageFileURI;
	}
	
	/**
	 * Finishes at most one stack of screens, tried in order: history editor (plus the messenger
	 * under it), messenger, contacts. The first one whose static instance exists and whose
	 * TimerSuspended is false is finished. Exceptions are only printed, so the session setup that
	 * calls this carries on.
	 */
	private void closeAllOpenActivityWindowExceptTheMain() {
		
		try {
			if ((MessageChainHistoryEditorActivity.mca != null) &&
				(!MessageChainHistoryEditorActivity.mca.TimerSuspended)){	
				MessageChainHistoryEditorActivity.mca.finish();
				MessengerActivity.mca.finish();
			}	else if ((MessengerActivity.mca != null) &&
					    (!MessengerActivity.mca.TimerSuspended)) {
				MessengerActivity.mca.finish();
			}	else if ((ContactsActivity.mca != null) &&
					    (!ContactsActivity.mca.TimerSuspended)) {
				ContactsActivity.mca.finish();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	}
	
	/**
	 * Rewrites a misheard name as "Arghon". The cut runs from the reported offset up to the next
	 * space, and String.replace then changes every occurrence of that cut text. For example,
	 * "argon what time" cuts "argon" and gives "Arghon what time".
	 */
	public String cleanupArghonName(String message) {
		int offset = General.FindStringOffset(message, "Arghonne|arghonon|arghon|argon|argan|are going|are gone|or gone|are gone|or gun|orgon|are gun|or gun|or guns");
		// Fallback when no listed spelling occurs. A "gon " within the first 10 characters counts
		// only if the message contains 'a', 'i' or 'h' anywhere. The start then moves back to just
		// after the preceding space, or to 0. Messages returned from this path keep the appended trailing
		// space.
		if (offset == -1) {
			message = message + " ";
			offset = message.indexOf("gon ");
			if ((offset >=0) && (offset < 10)) {
				if ((message.indexOf("a") != -1) ||
					(message.indexOf("i") != -1) ||
					(message.indexOf("h") != -1)) {
					offset = message.lastIndexOf(' ', offset) + 1;
					if (offset == -1) {
						offset = 0;
					}
				} else
					return message;
			} else
				return message;
		} 
		
		// The word ends at the next space, or at the end of the text when there is none.
		int offset2 = message.indexOf(" ", offset);
		if (offset2 == -1)
		    offset2 = message.length();
		
		String ss  = message.substring(offset, offset2);
		return message.replace(ss, "Arghon");
	}
	
	/**
	 * Checks run in a fixed order. A private session or exchange, or a pending expected answer,
	 * wins first. Then come the control markers. Last is a name check on the cleaned, lowercased
	 * text. cleanupMessage may set privacyTemporary on the way, and that flag keeps later messages
	 * going to Arghon until it is cleared.
	 */
	public Boolean isMessageForArghon(String message) {
		Boolean r = false;
		
		if (privacyOn || privacyTemporary) {
			r = true;
		} else if (arghonExpectingResponseFromuser) {
			r = true;
			// Consumed here, so only one message follows an Arghon question.
			arghonExpectingResponseFromuser = false;
		} else if ((message.indexOf("arghon_status_check:") != -1) || 
				(message.indexOf("base64") != -1) || 
				(message.indexOf("_introduce_new_user_:") != -1) || 
				(message.indexOf("arghon_callback_general:") != -1) || 
				(message.indexOf("arghon_callback_custom:") != -1)) {
			r = true;
		} else {
			message = cleanupMessage(message);
			
			message = message.toLowerCase();
			int offset = message.indexOf("arghon");
			// The name counts only within the first 14 characters (offset 0 to 13), and not when a
			// listed phrase comes before it. "ask arghon now" finds the phrase at 0, before 4, so
			// the result is false. "arghon, ask them" finds the phrase after the name, so the
			// result is true.
			if ((offset >= 0) && (offset <= 13)) {
				int phraseOffset = General.FindStringOffset(message, "ask|check with|see if|see what|hear what|run it by|talk to|talk with|run this by|throw|to arghon|tell arghon");
				if ((phraseOffset >= 0) && (phraseOffset < offset)) {
					r = false;
				} else {
					r = true;
				}	
			} 
		}
		
		return r;
	}

	/**
	 * Changes text only while a session is active. When an Arghon spelling starts within the first
	 * 14 characters, it either strips up to "private" and marks the exchange private, or
	 * normalises the spelling to "Arghon". Any exception leaves the text as it was before the
	 * failing step.
	 */
	public String cleanupMessage(String message) {
		String msg  = message;
		
		if (!"".equals(chat_session_id )) {
			try {
				int offset = General.FindStringOffset(message, "Arghonne|arghonon|arghon|argon|argan|are going|are gone|or gone|are gone|or gun|orgon|are gun|or gun|or guns");
				
				if ((offset >= 0) && (offset <= 13)) {
					offset = General.FindStringOffset(message, "private");
					if (offset != -1) {
						privacyTemporary = true;
						// 7 is the length of "private"; the returned text starts right after that
						// word, at the offset reported for it.
						return msg.substring(offset + 7);
					} else {
					
						// The spelling General.FindString returns is replaced only as a whole
						// word, with both sides padded by spaces. A second pass capitalises its
						// 'a's to catch forms like "Argon". For example, "argon how are you"
						// becomes "Arghon how are you".
						String s = General.FindString(message, "Arghonne|arghonon|arghon|argon|argan|are going|are gone|or gone|are gone|or gun|orgon|are gun|or gun|or guns") ;
						s = " " + s + " ";
						msg = " " + msg + " ";
						msg = msg.replaceAll(s, " Arghon ");
						s = s.replace("a", "A");
						msg = msg .replaceAll(s, " Arghon ");
						
						msg = msg.trim();
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			message = msg;
		}
		
		return message;
	}
	
	/**
	 * Called on any sign of activity: the delay drops back to 5 s and the idle and suspend clocks
	 * restart from now.
	 */
	private void _resetTimerCounter() {
		timeIncrementCounter = 0;
		sessionWaitTimeSecond = 5;
		idleTimeStart = General.getSysIimeOnSeconds();
		mainPageSunpendStartTime = General.getSysIimeOnSeconds();
	}
	
	/**
	 * Back-off between polls. Without a session, the delay is at least 15 s and grows by 5 s on
	 * every 5th poll up to 90 s, so polls 1 to 4 wait 15 s and poll 5 moves it to 20 s. With a
	 * session, the floor is 5 s and it grows by 5 s every 12th poll up to 120 s.
	 */
	private void _advanceTimerCounter() {
		timeIncrementCounter++;
		
		if (sessionWaitTimeSecond < 5) {
		   sessionWaitTimeSecond = 5;
		}
		
		if ("".equals(chat_session_id )) {
			if (sessionWaitTimeSecond < 15) {
			   sessionWaitTimeSecond = 15;
			}
			if ((sessionWaitTimeSecond < 90) && (timeIncrementCounter % 5 == 0)){
				sessionWaitTimeSecond = sessionWaitTimeSecond + 5;
			}	
		} else {
			if ((sessionWaitTimeSecond < 120) && (timeIncrementCounter % 12 == 0)){
				sessionWaitTimeSecond = sessionWaitTimeSecond + 5;
			}
		}

	}
	
	/**
	 * With a session active, this only restarts the message poll, and only when authenticated.
	 * Otherwise the invitation poll starts after 1 s when called from the main thread, or after 5
	 * s otherwise; only the latter starts the 5-minute suspend limit.
	 */
	public void startMonotoringServerForInvitations(boolean mainThread) {
		
		if (isChatSessionActive()) {
			if (communicationWindow.isAuthenticated()) {
			    getChatMessagesFromServer();
			}
		} else {
			timeIncrementCounter = 0;
			idleTimeStart = General.getSysIimeOnSeconds();
			mainPageSunpendStartTime = mainThread ? 0 : General.getSysIimeOnSeconds();
			if (mainThread) {
				sessionWaitTimeSecond = 1;
			} else {
				sessionWaitTimeSecond = 5;
			}
		    monitorServerForInvitationsAndOnlineCount();
		}
	}
	
	/**
	 * Only the invitation poll is stopped; an active session keeps its message poll running.
	 */
	public void stopMonotoringServerForInvitations() {
		if (!isChatSessionActive()) {
			cancelTimer();
		} 
	}
	
	/**
	 * Refuses only while a session is active, and shows the reason when asked to.
	 */
	public boolean canStartChatSession(Boolean showUserReason){
		
		boolean r = true;
		if (isChatSessionActive()) {
			if (showUserReason) {
				communicationWindow.ShowOkMesage(communicationWindow.getResources().getString(R.string.chatsessioninprogress));
			}
			r = false;
		} 
		
		return r;
	}
	
	/**
	 * Arms the one-shot flag so the user's next message goes to Arghon; the argument decides
	 * whether that exchange is private.
	 */
	public void setArghonExpectingResponseFromuserFlag(boolean privateResonse) {
		arghonExpectingResponseFromuser = true;
		privacyTemporary = privateResonse;
	}
	
	public void clearArghonExpectingResponseFromuserFlag() {
		arghonExpectingResponseFromuser = false;
		privacyTemporary = false;
	}
	
	/**
	 * Applies only outside a session; in a session the checkbox listener sets privacyOn. The label
	 * change is posted to the UI thread, so any thread may call this.
	 */
	void UpdatePrivacyMode(boolean on) {
		if ("".equals(chat_session_id )) {
		    privacyOn = on; 
		    communicationWindow.runOnUiThread(new Runnable() { public void run() {
		    	if (privacyOn) {
		    		btntogglePrivaty.setText(R.string.leaveprivacymode);
		    	} else {
		    		btntogglePrivaty.setText(R.string.privacymode);
		    	}
		    }});
		}
	}
	
	String getChatSessionId() {
		return chat_session_id;
	}
	
	public boolean isChatSessionActive() {
		return !("".equals(chat_session_id ));
	}

	/**
	 * Looks up every chat view in the current activity and attaches the listeners. The constructor
	 * and swapParent both call it, so the fields always point at the live activity's views.
	 */
	private void _initFields() {
		btnChatSessionIcon   = (ImageView)communicationWindow.findViewById(R.id.btnChatSessionIcon);
		chatsessionelayout   = (LinearLayout)communicationWindow.findViewById(R.id.chatsessionelayout);
	    img_closechatsettings                      = (ImageView)communicationWindow.findViewById(R.id.img_closechatsettings);
	    lstchatmembersList                     = (ListView) communicationWindow.findViewById(R.id.lstchatmembersList);
	    btn_leave_chat_session                          = (TextView)communicationWindow.findViewById(R.id.btn_leave_chat_session);
	    txtendchatsession                            = (TextView)communicationWindow.findViewById(R.id.txtendchatsession);
	    btntogglePrivaty                            = (CheckBox)communicationWindow.findViewById(R.id.btntogglePrivaty);
	    swipeLayout       = (SwipeRefreshLayoutBottom)communicationWindow.findViewById(R.id.swipeLayout);
	    btnAttachFielToSend          = (ImageView)communicationWindow.findViewById(R.id.btnAttachFielToSend);
	    btnChatInviteIcon       = (TextView)communicationWindow.findViewById(R.id.btnChatInviteIcon);
	    
	    imagepreviewlayout    = (RelativeLayout)communicationWindow.findViewById(R.id.imagepreviewlayout);
	    preview_image      = (ImageView)communicationWindow.findViewById(R.id.preview_image);
	    txtcancelpreview   = (ImageView)communicationWindow.findViewById(R.id.txtcancelpreview);
	    txtsendimage          = (Button)communicationWindow.findViewById(R.id.txtsendimage);
	    
	    swipeLayout.setView((ListView)communicationWindow.findViewById(R.id.lstConversaction));
	    // Pulling at the bottom of the conversation forces an immediate message poll, but only in
	    // a session and at least 5 s after the last reset. Otherwise it just stops the spinner,
	    // and without a session it restarts the invitation poll when the last row is visible.
	    swipeLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh () {
            	if ((isChatSessionActive()) && 
            		((General.getSysIimeOnSeconds()- idleTimeStart) >= 5)) {
                	swipeLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeLayout.setRefreshing(true);
                                // A zero delay makes the following getChatMessagesFromServer fire
                                // at once.
                                sessionWaitTimeSecond = 0;
                                
                                // Checked again because the posted runnable runs later, after the
                                // session state may have changed.
                                if (!isChatSessionActive()) {
                                	startMonotoringServerForInvitations(true);
                                } else {
                            	    getChatMessagesFromServer();
                                }
                                }
                            }
                    );
            	} else {
            		swipeLayout.post(new Runnable() {
                        @Override
                        public void run() {
                        	if (!isChatSessionActive() && swipeLayout.lastRowVisible()) {
                            	startMonotoringServerForInvitations(true);
                            }
                            // In the other branch the spinner stays on until the message poll's
                            // timer task turns it off.
                            swipeLayout.setRefreshing(false);
                        }
            		});
            	}
            }
        });
	    
	    // Notification choice read by loadChatMessagesXML: "none" is silent, "sound" plays the
	    // arrival sound once per batch, and "speak" reads the batch aloud.
	    communicationWindow.findViewById(R.id.radio_notify_none).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	notifySound = "none";
            }
        });
	    
        communicationWindow.findViewById(R.id.radio_notify_sound).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	notifySound = "sound";
            }
        });
        
        communicationWindow.findViewById(R.id.radio_notify_speak).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	notifySound = "speak";
            }
        });
	
	    // Swallows clicks so they do not reach the views underneath
	    chatsessionelayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
	    
	    btn_leave_chat_session.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	endChatSession();
            }
        });
	    
	    txtendchatsession.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	transfer_host_to = "0";
            	endChatSession();
            }
        });
	    
	    // Only the local flag and icon change here; the server is not told.
	    btntogglePrivaty.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	privacyOn = btntogglePrivaty.isChecked();
            	if (privacyOn) {
            	    communicationWindow.ShowToastMessage(R.string.nofiychatprivate);
            	    btnChatSessionIcon.setImageResource(R.drawable.chat_active_private);
            	} else {
            		communicationWindow.ShowToastMessage(R.string.nofiychatpublic);
            		btnChatSessionIcon.setImageResource(R.drawable.chat_active);
            	}
            }
        });
	    
        img_closechatsettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	chatsessionelayout.setVisibility(View.GONE);
            }
        });
        
	    // With no session, this opens the online-contact picker to start one (CHAT_SESSION_START).
	    // In a session, it toggles the settings panel and reloads member status each time the
	    // panel opens.
	    btnChatSessionIcon.setOnClickListener(new View.OnClickListener() {
              public void onClick(View view) {
            	
            	  if ("".equals(chat_session_id )) {
            		  Intent intent = new Intent(communicationWindow.getApplicationContext(), ContactSelectActivity.class);
            		  intent.putExtra(ContactSelectActivity.SELECTION_RETURN_CODE, CHAT_SESSION_START);
  					  intent.putExtra(ContactSelectActivity.FILTER, ContactSelectActivity.FILTER_ONLINE);
  					  intent.putExtra(ContactSelectActivity.RETURN_NAME, false);
  					  intent.putExtra(ContactSelectActivity.MESSAGE_FIELD_ACTION, ContactSelectActivity.SHOW_MESSAGE_FIELD);
  	                  intent.putExtra(ContactSelectActivity.CAPTION, communicationWindow.getResources().getString(R.string.selectchatmembertoinvite));
  	                  intent.putExtra(ContactSelectActivity.DONE_BUTTON_CAPTION, communicationWindow.getResources().getString(R.string.invite));
  	                  communicationWindow.startActivityForResult(intent, 0);
  	                  
            	  } else if (chatsessionelayout.getVisibility() == View.GONE) {
            	      chatsessionelayout.setVisibility(View.VISIBLE);
            	      refreshChatMembersStatus();
            	  } else {
            		  chatsessionelayout.setVisibility(View.GONE);
            	  }
            	  
                  return; 
              }
        });
	    
	    // Opens the same picker to invite more members (CHAT_SESSION_JOIN_CHAT). It sets the
	    // activity's do_not_suspend_chat_monitoring flag before leaving for the picker.
	    btnChatInviteIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	Intent intent = new Intent(communicationWindow.getApplicationContext(), ContactSelectActivity.class);
          		intent.putExtra(ContactSelectActivity.SELECTION_RETURN_CODE, CHAT_SESSION_JOIN_CHAT);
				intent.putExtra(ContactSelectActivity.FILTER, ContactSelectActivity.FILTER_ONLINE);
				intent.putExtra(ContactSelectActivity.RETURN_NAME, false);
				intent.putExtra(ContactSelectActivity.MESSAGE_FIELD_ACTION, ContactSelectActivity.SHOW_MESSAGE_FIELD);
                intent.putExtra(ContactSelectActivity.CAPTION, communicationWindow.getResources().getString(R.string.selectchatmembertoinvite));
                intent.putExtra(ContactSelectActivity.DONE_BUTTON_CAPTION, communicationWindow.getResources().getString(R.string.invite));
                communicationWindow.do_not_suspend_chat_monitoring = true;
                communicationWindow.startActivityForResult(intent, 0);
            }
        });
	    
	}
	
	
	/**
	 * Runs on a worker thread. Status -2 in the reply ends the session locally; any other reply
	 * rebuilds the member list.
	 */
	void refreshChatMembersStatus() {
		new Thread(new Runnable() {
			public void run() {
				String responseXML = Request.chatGetSessionMemberStatus(communicationWindow.sessionid,chat_session_id);
				if (responseXML.indexOf("<chatstatus>-2</chatstatus>") != -1) {
					endChatSession();
				} else {
					loadChatMembers(responseXML);
				}
			}
		}).start();
	}
	
	/**
	 * An empty contact list does nothing. On success, the session id comes from the reply and is
	 * stored in the field and the preference before members are loaded and polling starts. On
	 * failure, the user sees the unavailable message and invitation polling resumes.
	 */
	public void startChatSession(final String contactsIdList, final String optionalMessage) {
		
		if (!("".equals(contactsIdList ))) {
			inviteScreenLaunched = false;
			_resetTimerCounter();
			new Thread(new Runnable() {
				public void run() {
					// Passes "0" in the session-id slot, where addContactsToChatSession passes the
					// current session id.
					String responseXML = Request.chatStartSession(communicationWindow.sessionid, contactsIdList, "0", optionalMessage);
					if (responseXML.indexOf("<chatstatus>0</chatstatus>") != -1) {
						communicationWindow.addInteractionToList(new Intraction("Arghon", communicationWindow.Arghon, General.getTimeStamp(communicationWindow.buse12HourClock), communicationWindow.getResources().getString(R.string.invitationsent),"","","","","","","","","","","","","","",""));
						chat_session_id = Request.GetXMLNodeValue(responseXML,"chat_session_id");
						SharedPreferences.Editor editor = communicationWindow.m_pref.edit();
						editor.putString("chatsessionid",chat_session_id);
					 	editor.commit();
						
						loadChatMembers(responseXML);
						_resetTimerCounter();
						
						getChatMessagesFromServer();
						communicationWindow.runOnUiThread(new Runnable() {
							public void run(){
								closeAllOpenActivityWindowExceptTheMain();
								
				        		arghonExpectingResponseFromuser = false;
				        		privacyTemporary = false;
				        		communicationWindow.findViewById(R.id.textInputToolbar).setVisibility(View.VISIBLE);
				        		btnAttachFielToSend.setVisibility(View.VISIBLE);
				        		swipeLayout.setEnabled(true);
				        		btnChatSessionIcon.setImageResource(R.drawable.chat_active);
							}	  	 
						}); 
					} else {
						communicationWindow.ShowQuickAnswerMessage("", communicationWindow.getResources().getString(R.string.notifychatnotavailable), false, "","");
						monitorServerForInvitationsAndOnlineCount();
					}
					
				}
		      }).start();
		}
	}
	
	/**
	 * Unlike the other session calls, the request runs on the calling thread. A null reply quietly
	 * returns to invitation polling. Status -2 and any unknown status both show the unavailable
	 * message, and status 0 adopts the session.
	 */
	public void joinChatSession(final String chat_session_id, final String optionalMessage) {
		inviteScreenLaunched = false;
		_resetTimerCounter();
		String responseXML = Request.chatRespondToInvitation(communicationWindow.sessionid, chat_session_id, "1", optionalMessage, "");
		if (responseXML == null) {
			monitorServerForInvitationsAndOnlineCount();
		} else if (responseXML.indexOf("<chatstatus>-2</chatstatus>") != -1) {
			communicationWindow.ShowQuickAnswerMessage("", communicationWindow.getResources().getString(R.string.notifychatnotavailable), false, "","");
			monitorServerForInvitationsAndOnlineCount();
		} else if (responseXML.indexOf("<chatstatus>0</chatstatus>") != -1) {
			
			// The parameter shadows the field, so "this." is needed to store the joined id.
			this.chat_session_id = chat_session_id;
			arghonExpectingResponseFromuser = false;
    		privacyTemporary = false;
    		privacyOn = false;
    		
    		SharedPreferences.Editor editor = communicationWindow.m_pref.edit();
    		editor.putString("chatsessionid",chat_session_id);
		 	editor.commit();
		 	
		    _resetTimerCounter();
		    
			loadChatMembers(responseXML);
			
			getChatMessagesFromServer();
			
			communicationWindow.runOnUiThread(new Runnable() {
				public void run(){
					closeAllOpenActivityWindowExceptTheMain();
					btnAttachFielToSend.setVisibility(View.VISIBLE);
	        		swipeLayout.setEnabled(true);
	        		btnChatSessionIcon.setImageResource(R.drawable.chat_active);
	        		btntogglePrivaty.setChecked(false);
	        		btntogglePrivaty.setText(R.string.privacymode);
				}	  	 
			}); 
		} else {
			communicationWindow.ShowQuickAnswerMessage("", communicationWindow.getResources().getString(R.string.notifychatnotavailable), false, "","");
			monitorServerForInvitationsAndOnlineCount();
		}
		
	}
	
	/**
	 * Restores a session from a known id, resetting privacy and the back-off. This method neither
	 * contacts the server, loads members, nor starts polling.
	 */
	public void resumeChatSession(String chat_session_id) {
		inviteScreenLaunched = false;
		arghonExpectingResponseFromuser = false;
		privacyTemporary = false;
		privacyOn = false;
		this.chat_session_id = chat_session_id;
		_resetTimerCounter();
		
		communicationWindow.runOnUiThread(new Runnable() {
			public void run(){
				closeAllOpenActivityWindowExceptTheMain();
				btnAttachFielToSend.setVisibility(View.VISIBLE);
        		swipeLayout.setEnabled(true);
        		btnChatSessionIcon.setImageResource(R.drawable.chat_active);
			}	  	 
		}); 
	}
	
	/**
	 * Invites more contacts into the current session on a worker thread. Status -2 means the
	 * session is gone and it is ended locally; status 0 reloads members and restarts polling. Any
	 * other status changes nothing.
	 */
	public void addContactsToChatSession(final String contactsIdList, final String message) {
		inviteScreenLaunched = false;
		if (!("".equals(contactsIdList ))) {
			new Thread(new Runnable() {
				public void run() {
					_resetTimerCounter();
					String responseXML = Request.chatStartSession(communicationWindow.sessionid, contactsIdList, chat_session_id, message);
					if (responseXML.indexOf("<chatstatus>-2</chatstatus>") != -1) {
						communicationWindow.ShowQuickAnswerMessage("", communicationWindow.getResources().getString(R.string.notifychatnotavailable), false, "", "");
						endChatSession();
						monitorServerForInvitationsAndOnlineCount();
					} else if (responseXML.indexOf("<chatstatus>0</chatstatus>") != -1) {
						communicationWindow.ShowToastMessage(R.string.chatsession_invitesent);
						loadChatMembers(responseXML);
						getChatMessagesFromServer();
					}
									
				}
			}).start();
			
		}
	}
	
	/**
	 * Does nothing without a session. Local state is cleared first and the UI reset is posted. The
	 * server is told on a worker thread, and then the invitation poll takes over m_Timer because
	 * the id is now empty.
	 */
	public void endChatSession() {
		// Captured before the fields are cleared below, because the background request runs after
		// they have changed.
		final String chatid = chat_session_id; 
		final String transfer_host = transfer_host_to;
		
		inviteScreenLaunched = false;
		
		if (!("".equals(chat_session_id ))) {
			SharedPreferences.Editor editor = communicationWindow.m_pref.edit();
			editor.putString("chatsessionid", null);
		 	editor.commit();
		 	
		 	chatcolors = "";
		 	chat_session_id = "";
			transfer_host_to = "0";
			privacyOn = false;
			privacyTemporary = false;
			attachedImageFileURI = "";
			
			timeIncrementCounter = 0;
			// Invitation polling starts after 1 s; _advanceTimerCounter then raises the delay to
			// 15 s.
			sessionWaitTimeSecond = 1;  
			
			communicationWindow.runOnUiThread(new Runnable() { public void run() {
				btnChatSessionIcon.setImageResource(R.drawable.chat_active_private);
				btnAttachFielToSend.setVisibility(View.GONE);
				btnAttachFielToSend.setImageResource(R.drawable.camera);
				btnChatSessionIcon.setImageResource(R.drawable.chat);
				btntogglePrivaty.setChecked(false);
				btntogglePrivaty.setText(R.string.privacymode);
				chatsessionelayout.setVisibility(View.GONE);
				imagepreviewlayout.setVisibility(View.GONE);
				communicationWindow.ShowQuickAnswerMessage("", communicationWindow.getResources().getString(R.string.chatsession_ended), false, "","");
			}});
			new Thread(new Runnable(){
				public void run(){
					Request.chatEndSession(communicationWindow.sessionid, chatid,transfer_host);
				}}).start();
			
			monitorServerForInvitationsAndOnlineCount();			
		} 
	}
		
	
	/**
	 * Sends the accept or decline answer in the background and clears inviteScreenLaunched so
	 * polls can show a later invitation.
	 */
	void respondToChatInvite(final String chat_session_id, final String accept, final String message, final String alt_chat_session_id) {
		inviteScreenLaunched = false;
		new Thread(new Runnable(){
			public void run(){
				Request.chatRespondToInvitation(communicationWindow.sessionid, chat_session_id, accept, message, alt_chat_session_id);
			}}).start();
	}
	
	/**
	 * True when any character is at U+0080 or above, that is outside 7-bit ASCII. "café" gives
	 * true and "cafe" gives false.
	 */
	boolean messageNeedsUriEncoding(String message) {
		boolean r = false;
		for (int i=0; i<message.length(); i++) {
			if (message.charAt(i) >= '\u0080') {
				r = true;
				break;
			}
		}
		
		return r;
	}
	
	/**
	 * Blocking: the caller runs it off the UI thread. The poll timer is cancelled for the
	 * duration. The reply is read like a poll result, so messages returned with it appear at once,
	 * and then the back-off is reset and polling restarts.
	 */
	public void sendChatMessage(String message) {
		cancelTimer();
		try {
			if (messageNeedsUriEncoding(message)) {
				// Only non-ASCII text is percent-encoded; the poll loop decodes invitation text
				// that contains '%'.
				message = General.encodeURIComponent(message);
			} 
			String responseXML = Request.chatSendMessage(communicationWindow.sessionid, 
														    chat_session_id, 
														    message, 
														    attachedImageFileURI);
			attachedImageFileURI = "";
			
			communicationWindow.runOnUiThread(new Runnable() {
				public void run(){
					imagepreviewlayout.setVisibility(View.GONE);
				}	  	 
			}); 
			
			
		loadChatMessagesXML(responseXML);
		
		_resetTimerCounter();
		getChatMessagesFromServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Touches views directly, so it must run on the UI thread. The preview is decoded at 300x300,
     * and the cancel and send listeners are attached again on each call. Sending adds the local
     * "image sent" row first, then sends empty text with the attachment on a worker thread.
     */
    public void previewImageToSend(String imageUri) {
		attachedImageFileURI = imageUri;
		
		imagepreviewlayout.setVisibility(View.VISIBLE);
		try {
			preview_image.setImageBitmap(General.createLocalBitmap(imageUri, 300, 300));
		} catch (Exception e) {
		
			e.printStackTrace();
		}
		
		txtcancelpreview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	imagepreviewlayout.setVisibility(View.GONE);
            	preview_image.setImageBitmap(null);
        		attachedImageFileURI = "";
            }
        });
        		
		txtsendimage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	
            	communicationWindow.addInteractionToList(new Intraction("USER", communicationWindow.User, General.getTimeStamp(communicationWindow.buse12HourClock), communicationWindow.getResources().getString(R.string.imagesent), "", getImageFileToSendURI(), "", "", "", "", "", "", "", "", "", "", communicationWindow.getChatSessionPrivacyFlag(), communicationWindow.usersex,communicationWindow.userimageUrl));
    			communicationWindow.populateConversationLIstView();
    			new Thread(new Runnable(){
    				public void run(){
    					sendChatMessage("");
    				}}).start();
            }
        });
    }
	
	/**
	 * Synchronised with getChatMessagesFromServer so a cancel cannot interleave with the
	 * replacement of m_Timer.
	 */
	public synchronized void cancelTimer() {
		try {
			if (m_Timer != null) {
				m_Timer.cancel();
				m_Timer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One poll step, only while a session exists and the activity instance is alive. Each run
	 * schedules the next by calling this method again. The loop stops on status -2, at the idle
	 * prompt, or when the activity instance is gone.
	 */
	public synchronized void getChatMessagesFromServer() {
		if (!("".equals(chat_session_id)) && (CommunicationActivity.mca != null)) {
			cancelTimer();
			m_Timer = new Timer();
		    m_Timer.schedule(new TimerTask() {
		    		public void run() {
		    			if (CommunicationActivity.mca != null) {
		    				try {
		    					// A fetch is skipped while the conversation is being painted, or
		    					// when the suspend reference is over 30 s old. Both cases reset
		    					// the back-off to 5 s and try again.
		    					if (communicationWindow.isPainting() ||
		    							((General.getSysIimeOnSeconds()- mainPageSunpendStartTime) > 30)) {
		    						_resetTimerCounter();
		    				    	getChatMessagesFromServer();
		    				    	return;
		    					}
		    					
		    					String responseXML = Request.chatGetMessages(communicationWindow.sessionid, chat_session_id);
		    					
		    					extractOnlineContactCount(responseXML);
		    					swipeLayout.setRefreshing(false);
		    					
		    					// Status -2 still shows the final messages before ending; the
		    					// return below follows the invitation check.
		    					if (responseXML.indexOf("<chatstatus>-2</chatstatus>") != -1) {
		    						loadChatMessagesXML(responseXML);
		    						endChatSession();
		    					}	
		    					
		    					// An invitation to another session arrived during this one. The
		    					// inviter opens once, with the new id and the current id as the
		    					// alternative; this needs a non-empty invitee_name and no inviter
		    					// already open.
		    					if (!"".equals(nonNull(Request.GetXMLNodeValue(responseXML,"invitee_name"))) && (!inviteScreenLaunched) ) {
		    						General.messageArrivalSound(communicationWindow);
		    						String new_chat_session_id = Request.GetXMLNodeValue(responseXML,"chat_session_id");
		    						String message = Request.GetXMLNodeValue(responseXML,"message");
		    						
		    						if (message.indexOf('%') != -1) {
		    							message = General.decodeURIComponent(message);
		    						}
		    						
		    						Intent intent = new Intent(communicationWindow.getApplicationContext(), ChatSessionInviter.class);
		    						intent.putExtra(ChatSessionInviter.CHAT_SESSION_ID, new_chat_session_id);
		    						intent.putExtra(ChatSessionInviter.CHAT_ALT_SESSION_ID, chat_session_id);
		    		                intent.putExtra(ChatSessionInviter.INVITE_MESSAGE, message);
		    		                intent.putExtra(ChatSessionInviter.DONE_BUTTON_CAPTION, communicationWindow.getResources().getString(R.string.invite));
		    		                intent.putExtra(ChatSessionInviter.IN_CHAT_SESSION, true);
		    		                General.systemNotificationSound(communicationWindow);
		    		                
		    		                communicationWindow.do_not_suspend_chat_monitoring = true;
		    		                inviteScreenLaunched = true;
		    		            	communicationWindow.startActivity(intent);
		    					}
		    					
		    					if (responseXML.indexOf("<chatstatus>-2</chatstatus>") != -1) {
		    						return;
		    					} else {
			    					// New messages restore the 5-second delay; an empty poll backs
			    					// it off.
			    					if (loadChatMessagesXML(responseXML)) {
			    						_resetTimerCounter();
			    					} else {
			    						_advanceTimerCounter();
			    					}
		    					}	
		    					// The loop stops here. Answering yes resets the clocks and
		    					// restarts polling, and answering no ends the session.
		    					if ((General.getSysIimeOnSeconds()- idleTimeStart) > maxIdleTimeSeconds)	{
		    						communicationWindow.runOnUiThread(new Runnable() { public void run() {
			    				            	    AlertDialog.Builder builder = new AlertDialog.Builder(communicationWindow);
			    				            	    builder.setTitle(R.string.app_name);
			    				            	    builder.setMessage(R.string.prompt_contine_chat_session);
			    				            	    builder.setPositiveButton(communicationWindow.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {
			    				            	    	     dialog.cancel();
			    				            	    	     _resetTimerCounter();
			    				            	    	     getChatMessagesFromServer();
			    				                	    }
			    				            	     });
			    				            	    
			    				            	    builder.setNegativeButton(communicationWindow.getResources().getString(R.string.no), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {
			    							        	     dialog.cancel();
			    							        	     endChatSession();
			    							        }
			    							    });
			    				       
			    				            	    AlertDialog alert = builder.create();
			    				            	    alert.show();
			    						}});
			    						return;
		    					}	
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
		    				// Also reached after an exception, so a failed fetch does not stop
		    				// polling.
		    				getChatMessagesFromServer();
		    			}
		    	}
		    }, (sessionWaitTimeSecond*1000));
		}
	}
	
	/**
	 * Runs only without a session. Each run fetches counts and pending invitations. It stops when
	 * the activity is gone or the 5-minute limit has passed; a suspend reference of 0 means no
	 * limit. It also stops once it opens an inviter screen. In every other case it schedules
	 * itself again.
	 */
	public void monitorServerForInvitationsAndOnlineCount() {
		
		if ("".equals(chat_session_id ))  {
			cancelTimer();
			m_Timer = new Timer();
		    m_Timer.schedule(new TimerTask() {
		    		public void run() {
		    			if ((CommunicationActivity.mca != null) &&
		    				((mainPageSunpendStartTime == 0) ||
		    				((General.getSysIimeOnSeconds()- mainPageSunpendStartTime) <= (5*60)))) {
		    				
			    			String responseXML = Request.monitorServerForOnlineContactsAndChatInvites(communicationWindow.sessionid,true);
			    			extractOnlineContactCount(responseXML);
			    			
			    			if ((responseXML != null) && 
		    				    (responseXML.indexOf("chat_session_id>") != -1) && 
		    				    (!inviteScreenLaunched)) {
			    				
			    				// This local shadows the field, which stays empty until the
			    				// invitation is accepted.
			    				String chat_session_id = Request.GetXMLNodeValue(responseXML,"chat_session_id");
			    				String message = Request.GetXMLNodeValue(responseXML,"message");
			    				Intent intent = new Intent(communicationWindow.getApplicationContext(), ChatSessionInviter.class);
			    				intent.putExtra(ChatSessionInviter.CHAT_SESSION_ID, chat_session_id);
			    				intent.putExtra(ChatSessionInviter.INVITE_MESSAGE, message);
			                	inviteScreenLaunched = true;
			                	communicationWindow.startActivity(intent);
			                	
		    			    } else {
			                	monitorServerForInvitationsAndOnlineCount();	
		    			    }
		    			}
		    		}
		    }, (sessionWaitTimeSecond*1000));
		    
		    // Runs after scheduling, so the new delay applies to the next schedule. A 1 s start
		    // becomes 15 s for the following poll.
		    _advanceTimerCounter();
		}
	}
	
	/**
	 * Reads four counts by taking the text after each tag name up to the next "</". The offsets
	 * are the tag lengths with '>': 12, 19, 11 and 13. "<onlinecount>3</onlinecount>" gives 3. A
	 * count that fails to parse leaves itself and the later counts at 0, and the results are
	 * always passed to the activity.
	 */
	private void extractOnlineContactCount(String strCountXML) {
		String countXML = strCountXML;
		int onlinecount = 0;
		int invitecount = 0;
		int sharecount = 0;
		int messagecount = 0;
		
		try {
		
			if ((countXML != null) && (countXML.indexOf("onlinecount>") != -1)) {
				countXML = countXML.substring(countXML.indexOf("onlinecount>") + 12);
				countXML = countXML.substring(0, countXML.indexOf("</"));
				onlinecount = Integer.parseInt(countXML);
			}
			
			countXML = strCountXML;
			if ((countXML != null) && (countXML.indexOf("circle_invitecount>") != -1)) {
				countXML = countXML.substring(countXML.indexOf("circle_invitecount>") + 19);
				countXML = countXML.substring(0, countXML.indexOf("</"));
				invitecount = Integer.parseInt(countXML);
			}
			
			countXML = strCountXML;
			if ((countXML != null) && (countXML.indexOf("sharecount>") != -1)) {
				countXML = countXML.substring(countXML.indexOf("sharecount>") + 11);
				countXML = countXML.substring(0, countXML.indexOf("</"));
				sharecount = Integer.parseInt(countXML);
			}
			
			countXML = strCountXML;
			if ((countXML != null) && (countXML.indexOf("messagecount>") != -1)) {
				countXML = countXML.substring(countXML.indexOf("messagecount>") + 13);
				countXML = countXML.substring(0, countXML.indexOf("</"));
				messagecount = Integer.parseInt(countXML);
			}
		
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		CommunicationActivity.mca.set_online_sharemsg_invite_Count(onlinecount, invitecount, sharecount, messagecount) ;
	}
	
	/**
	 * Chooses between the leave and end buttons from "<host>1</host>": the host ends the session
	 * and other members leave it. It then rebuilds the member list from the "chatmember" nodes.
	 */
	void loadChatMembers(final String responseXML) {	
		
		if (responseXML == null){
			return;
		}	
		
		final boolean isHost;
		if (responseXML.indexOf("<host>1</host>") != -1) {
			isHost = true;
		} else {
			isHost = false;
		}
		
		communicationWindow.runOnUiThread(new Runnable() { public void run() {	
			if (!(isHost)) {
				btn_leave_chat_session.setVisibility(View.VISIBLE);
				txtendchatsession.setVisibility(View.GONE);
			} else {
				btn_leave_chat_session.setVisibility(View.GONE);
				txtendchatsession.setVisibility(View.VISIBLE);
			} 
		}});
		
		// filled here and handed to the list on the UI thread, where its adapter reads it
		final List <String> members = new ArrayList <String> ();
		try {
			NodeList list = Request.GetXMLNodeList(responseXML,"chatmember");
		    if ((list != null) && (list.getLength() != 0)) {
		    	
			    // Walks backwards and inserts each entry at index 0, so the final order matches
			    // the document order.
			    for (int i=list.getLength()-1; i>=0; i--) {
			    	
		    		Element n = (Element)list.item(i);
		    		String name = Request._xmlNodeValue(n, "name");
		    		String memid = Request._xmlNodeValue(n, "memid");
		    		
		    		// Only the host sees member ids of active members, used for handing over the host role
		    		if ((isHost) && (name.indexOf("Active") != -1)) {
		    		    members.add(0, name + "^" + memid);
		    		} else {
		    			members.add(0, name + "^");
		    		}	
			    } 
		    }
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// If parsing fails part way, the entries already collected are still shown; an empty list
		// keeps the previous members.
		populateMembersListView(members);
		
	}
	
	/**
	 * Adapter reading chatmemberlist directly. Each row shows the name as HTML. Host-handover
	 * controls appear only on rows that carry a member id, and only when the list has at least
	 * three entries.
	 */
	private class ChatListAdapter extends ArrayAdapter<String> {
		ChatSessionManager chatparent = null;
		/**
		 * Row index of the member picked as the next host, or -1 when none is picked.
		 */
		int lastselection = -1;
		public ChatListAdapter() {
			super(communicationWindow, R.layout.chat_row_sender, chatmemberlist);
			lastselection = -1;
			chatparent = null;
		}
		
		public void setChatParent(ChatSessionManager parent) {
			chatparent = parent;
		}
		
		/**
		 * Returns the index of the first entry containing the text, by substring match, or -1 when
		 * none does.
		 */
		int findRow(String searchname) {
			int count = 0;
			for (String name : chatmemberlist) {
				if (name.indexOf(searchname) != -1) {
					return count;
				}
				count = count + 1;
			}
			return -1;
		}
		
		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			
			String name = "";
			String memid = "";
			// Splits at '^'. When '^' is the last character there is no id. "Ann^" has a name of
			// length 3, equal to 4 - 1, so memid is "". "Bob Active^57" gives memid "57".
			String value = chatmemberlist.get(position);
			name = value.substring(0, value.indexOf("^"));
			if (name.length() == (value.length()-1)) {
				memid = "";
			} else {
			    memid = value.substring(value.indexOf("^")+1, value.length());
			}
            if(itemView == null) {
                LayoutInflater inflater = communicationWindow.getLayoutInflater();
                itemView = inflater.inflate(R.layout.chat_row_sender, parent, false);
            }
            
			final TextView txtText = (TextView)itemView.findViewById(R.id.txtText);
			txtText.setText(Html.fromHtml(name));
			TextView holdlabel = (TextView)itemView.findViewById(R.id.txtmakehoslabel);
			RadioButton makehost = (RadioButton)itemView.findViewById(R.id.radio_make_host);
			final TextView memberid = (TextView)itemView.findViewById(R.id.txtmemid);
			
			if (("".equals(memid)) || 
			    (chatmemberlist.size() < 3)) {
				holdlabel.setVisibility(View.GONE);
				makehost.setVisibility(View.GONE);
				memberid.setText("");
				makehost.setChecked(false);
			} else {
				holdlabel.setVisibility(View.VISIBLE);
				makehost.setVisibility(View.VISIBLE);
				memberid.setText(memid);
				if (position == lastselection) {
					makehost.setChecked(true);
				}
				// The click reads the id and name from sibling views in the row, which requires
				// the radio button's parent to be a RelativeLayout. It then records the handover
				// through the parent manager.
				makehost.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		            	
		            	RelativeLayout r = (RelativeLayout) view.getParent();
		            	TextView memberid = (TextView) r.findViewById(R.id.txtmemid);
		            	TextView txtText = (TextView) r.findViewById(R.id.txtText);
		            	chatparent.setTransferTo(memberid.getText().toString());
		            	lastselection = findRow(txtText.getText().toString());
		            	lstchatmembersList.refreshDrawableState();
		            }
		        });
				
			}
			
			return itemView;
		}
		
    }
	
	/**
	 * On the UI thread, puts a non-empty member list into the shared chatmemberlist and builds a new
	 * adapter over it, with this manager as parent for the host handover.
	 */
	private void populateMembersListView(final List <String> members) 
	{
		final ChatSessionManager manager;
		manager =this;
	    communicationWindow.runOnUiThread(new Runnable() { public void run() {
	    	if (!members.isEmpty()) {
	    		chatmemberlist.clear();
	    		chatmemberlist.addAll(members);
	    	}
			ChatListAdapter ca = new ChatListAdapter();
			ca.setChatParent(manager);
			lstchatmembersList.setAdapter(ca);
		}});
	 }
	
	/**
	 * Parses a reply with DOM and returns true when it holds at least one "chatmsg". Arghon
	 * messages with arghon_simple "1" go to processArghonResponse. Those with "0" become plain
	 * Arghon rows and free the sender's colour. All other messages become coloured member rows.
	 */
	private boolean loadChatMessagesXML(String responseXml) 
	{
		boolean messageFound = false;
		
		if (responseXml !=null) {
			try {	
			    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			    try {
			    	// DOCTYPE declarations are refused where the parser supports that feature;
			    	// otherwise entity expansion is switched off.
			    	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			    } catch (ParserConfigurationException e) {
			    	factory.setExpandEntityReferences(false);
			    }
			    DocumentBuilder builder = factory.newDocumentBuilder(); 
			    InputSource is = new InputSource(new StringReader(responseXml)); 
			    Document doc = builder.parse(is);
				
				if (doc != null) {
					
				   NodeList list = doc.getElementsByTagName("chatmsg"); 
				   if ((list == null) || (list.getLength() <= 0))
						return false;
					
				   // Raises the painting flag that the message poll checks before fetching.
				   communicationWindow.setPaintingFlag();
					
				   String messagetospeak          = "";
				   String name                    = "";
			       String message                 = "";
			       String arghon_simple           = "";
			       String imageurl                = "";
			       String sendimageurl            = "";
			       String sex                     = "";
			       String color                   = "";
			       String senderid                = "";
			       
				    boolean speak = false;
				    
					if (list.getLength() == 0)  
						return false;
					
					// The chosen notification is applied once per batch, not once per message.
					if ("sound".equals(notifySound)) {
						General.messageArrivalSound(communicationWindow);
					} else if ("speak".equals(notifySound)) {
						speak = true;
					}
					
					for (int i=0;i<list.getLength(); i++)
					{
					    Element n = (Element)list.item(i);
					    messageFound = true;
					    name = Request._xmlNodeValue(n, "name");
					    message = Request._xmlNodeValue(n, "message");
					    arghon_simple = Request._xmlNodeValue(n, "arghon_simple");
					    senderid = Request._xmlNodeValue(n, "sender_memberid");
					    
					    if (("Arghon".equals(name)) && 	("1".equals(arghon_simple))) {
					    	communicationWindow.setLastRowAsActiveRow();
						    communicationWindow.processArghonResponse("",message,speak,false,"Z");
						    
						} else if (("Arghon".equals(name)) && 	("0".equals(arghon_simple))) {
							 
							if (speak) {
							    messagetospeak = messagetospeak + name + ": "+ message + " ";	
							}  
							
							communicationWindow.setLastRowAsActiveRow();
							Intraction r = new Intraction("Arghon", 
																"Arghon", 
																General.getTimeStamp(communicationWindow.buse12HourClock), 
																message, 
																"", 
																"", 
																"", 
																"", 
																"", 
																"", 
																"", 
																"", 
																"", 
																"", 
																"", 
																"", 
																"N", 
																"", 
																"");
							
							CommunicationActivity.mca.addInteractionToList(r);
							removeChatColor(senderid);
							
						}  else {
							imageurl = Request._xmlNodeValue(n, "imageurl");
							sex = Request._xmlNodeValue(n, "sex");
							sendimageurl = Request._xmlNodeValue(n, "sendimageurl");
							color = getChatColor(senderid);
							
							imageurl = imageurl.replace("https://10.","http://10.");
							
							message = General.replaceEmoji(message);
							
							if (speak) {
							    messagetospeak = messagetospeak + name + ": "+ General.cleanupTextForSpeach(message + ".") ;	
							}
							
							Intraction r = new Intraction("CHAT", 
									                            name, 
																General.getTimeStamp(communicationWindow.buse12HourClock), 
																message, 
																color, 
																imageurl, 
																"", 
																"", 
																"", 
																"", 
																"", 
																"", 
																"", 
																"", 
																"", 
																"", 
																"N", 
																sex, 
																sendimageurl);
					
							CommunicationActivity.mca.addInteractionToList(r);
						}	 
					}
					
					// Speaks only when the collected text is longer than 3 characters, so a
					// near-empty batch stays silent.
					if (messagetospeak.length() > 3) {
						communicationWindow.arghonSpeak(messagetospeak);
					}	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Runs after the loop, or after a failure inside it; the early return for an empty
				// batch skips it.
				communicationWindow.populateConversationLIstView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return messageFound;
	}
	
}
