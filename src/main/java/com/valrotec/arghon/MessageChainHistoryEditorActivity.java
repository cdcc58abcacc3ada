/*
 * Shows one conversation, with a single contact or a group, and sends text or image messages to
 * it. onCreate either restores saved state or reads a serialized ChatMessage from the intent, then
 * calls downloadMessages. downloadMessages fetches history on a background thread, starting after
 * lastMessageid. loadResult splits the reply into per-message XML fragments and appends them
 * unparsed to messageList on the main thread; ChatListAdapter parses each fragment when its row is
 * drawn. A one-shot 30-second Timer re-arms itself while the screen is resumed, so new messages
 * are polled. editedMessage holds the recipients, group id, attached image path and the newest
 * received message, and it is shared by the send, download and picker paths.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.ChatMessage;
import utility.General;
import utility.HtmlEmoticonImageHelper;
import utility.Request;
import utility.SwipeRefreshLayoutBottom;

public class MessageChainHistoryEditorActivity extends ArghonBaseActivity {

	/**
	 * Keys for the serialized message list and the single edited message, used in the
	 * saved-instance bundle and, for MESSAGE, also in the launch intent and the result intent.
	 */
	private static String MESSAGE_LIST = "messageList";
	private static String MESSAGE = "message";

	/**
	 * Request codes for the gallery picker and the camera capture; onActivityResult tells them
	 * apart through these values.
	 */
	private static int SELECT_PICTURE = 4;
	private static int CAMERA_PICTURE = 5;

	/**
	 * Result codes returned to the parent activity; the delete-or-recall code is used once any
	 * message was recalled or removed here.
	 */
	public static int MESSAGE_VIEWER_ENDED = 2;
	public static int MESSAGE_DELETE_OR_RECALLED = 9;

	/**
	 * Set to the newest instance in onCreate and cleared in onDestroy; the adapter receives it
	 * through setMessengerActivity.
	 */
	public static MessageChainHistoryEditorActivity mca = null;
	/**
	 * Static, so one pending timer is shared by every instance of this activity; createSyncTimer
	 * and killSyncTimer replace and cancel it.
	 */
	private static Timer m_Timer = null;

	private ScrollView emojitable;
	/**
	 * Time in seconds when the last download started; a swipe refresh within 15 seconds of it is
	 * ignored.
	 */
	private long idleTimeStart;
	private ImageView imgAttachFile;
	private ListView lstMessages;
	private SwipeRefreshLayoutBottom swipeLayout;
	private TextView textWindowCaption;
	/**
	 * Starts true and is cleared in onResume; while it is true, a timer that has fired does not
	 * schedule the next one.
	 */
	public Boolean TimerSuspended = true;
	private Boolean systemInitialized = false;
	/**
	 * True while a history download thread runs, so the timer, the swipe refresh and send
	 * completion don't start a second one.
	 */
	private Boolean checking = false;
	HtmlEmoticonImageHelper imagegetter = null;

	private EditText txtMessage = null;
	private TextView txtupload = null;
	private TextView txtLoading = null;
	private ChatMessage editedMessage = null;
	/**
	 * Set when the user presses back; after that, downloads are refused and finished requests
	 * don't load their results.
	 */
	private Boolean closeloadPending = false;
	/**
	 * When true, the next history request is sent as a recall of deletemessageid; the download
	 * thread clears it after the response.
	 */
	private Boolean bRecallMessage = false;
	/**
	 * Decides which result code returnResultToParentActivity sets.
	 */
	private Boolean bMessagesDeleted = false;
	/**
	 * Count of background send and download requests in flight; it changes only through the
	 * synchronized addDownloadPending, and back press checks it before closing.
	 */
	private long downloadPending = 0;
	private TextView txtRecipients = null;
	private RelativeLayout imagepreviewlayout = null;
	private ImageView preview_image = null;
	private ImageView txtcancelpreview = null;
	private Button txtsendimage = null;
	
	/**
	 * Id of the newest loaded message, sent with every history request; it starts at "0" and
	 * loadResult updates it from the first fragment of each reply.
	 */
	private String lastMessageid = "0";
	private ImageView goLastItemButton = null;
	/**
	 * Backing list of ChatListAdapter; its items hold raw XML until buildListItem expands them,
	 * and rows are added on the main thread.
	 */
	private List<ChatMessage> messageList = new ArrayList<ChatMessage>();
	/**
	 * Comma-separated ids sent with the next history request for deletion or recall; the download
	 * thread clears it once the response arrives.
	 */
	private String deletemessageid = "";
	/**
	 * Current user's name, sex and avatar URL from preferences; buildListItem puts them on rows
	 * whose source is "R".
	 */
	private String User = "";
	private String usersex = "";
	private String userimageUrl = "";
	/**
	 * Path the camera writes to, chosen when the capture starts and kept in the saved state so the
	 * camera result can still find it after the activity is recreated.
	 */
	private String cameraFilePath = "";

	/**
	 * Schedules a single run 30 seconds out, after cancelling any pending timer. When it fires,
	 * the task downloads unless a download is already running. It then re-arms on the main thread,
	 * as long as the screen is not suspended, so polling goes on every 30 seconds only while
	 * resumed. It always returns true.
	 */
	public Boolean createSyncTimer() {
		if (m_Timer != null)
			killSyncTimer();

		// scheduled before it is shared, so another thread killing the shared timer meanwhile
		// can't cancel it before it is scheduled
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer's own thread; downloadMessages starts its own worker thread,
				// so this call returns quickly.
				if (!checking)
					downloadMessages();
				// Re-arming on the main thread orders it with onPause, which sets TimerSuspended
				// on that thread; after a pause, the fired timer does not schedule another.
				runOnUiThread(new Runnable() {
					public void run() {
						if (!TimerSuspended)
							createSyncTimer();
					}
				});
			}
		}, 30 * 1000);
		// Published only after scheduling, so a later killSyncTimer cancels this one.
		m_Timer = timer;

		return true;
	}

	/**
	 * Strips the "emoji" prefix and maps the number to an emoticon string; for example "emoji11"
	 * gives 11 and then " :-) ". A remainder that is not a number throws NumberFormatException.
	 */
	String getEmojiText(String emojiid) {
		int emojino = Integer.parseInt(emojiid.replace("emoji", ""));
		String emojiText = "";
		switch (emojino) {
		case 1:
			emojiText = " o:-) ";
			break;
		case 2:
			emojiText = " :'-(";
			break;
		case 3:
			emojiText = " B-) ";
			break;
		case 4:
			emojiText = " :-| ";
			break;
		case 5:
			emojiText = " o_O ";
			break;
		case 6:
			emojiText = " :-/ ";
			break;
		case 7:
			emojiText = " 8-P ";
			break;
		case 8:
			emojiText = " :-( ";
			break;
		case 9:
			emojiText = " >:-( ";
			break;
		case 10:
			emojiText = " :-D ";
			break;
		case 11:
			emojiText = " :-) ";
			break;
		case 12:
			emojiText = " ;-P ";
			break;
		case 13:
			emojiText = " :-P ";
			break;
		case 14:
			emojiText = " X-P; ";
			break;
		case 15:
			emojiText = " >:-O ";
			break;
		case 16:
			emojiText = " ;-P ";
			break;
		case 17:
			emojiText = " 8-D ";
			break;
		case 18:
			emojiText = " ;-D ";
			break;
		case 19:
			emojiText = " o.o ";
			break;
		case 20:
			emojiText = " :-o ";
			break;
		case 21:
			emojiText = " :-S ";
			break;
		case 22:
			emojiText = " :-X ";
			break;
		case 23:
			emojiText = " ;-) ";
			break;
		case 24:
			emojiText = " <3 ";
			break;

		// Numbers outside 1 to 24 give an empty string.
		default:
			break;
		}

		return emojiText;
	}

	public void killSyncTimer() {
		if (m_Timer != null) {
			m_Timer.cancel();
			m_Timer = null;
		}
	}

	/**
	 * Synchronized because the send thread, the download thread and the main thread all change the
	 * counter.
	 */
	private synchronized void addDownloadPending(long delta) {
		downloadPending += delta;
	}

	/**
	 * Clears TimerSuspended before creating the timer so that its first firing re-arms. Monitoring
	 * for invitations starts only once per resume cycle, because onPause resets systemInitialized.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.TimerSuspended = false;
		General.InsideMessageScreen = true;
		createSyncTimer();

		if (!systemInitialized) {
			systemInitialized = true;
			if (CommunicationActivity.mca != null)
				CommunicationActivity.mca.chatSessionManager.startMonotoringServerForInvitations(true);
		}

	}

	/**
	 * Stops polling and invitation monitoring. Setting TimerSuspended means a timer that has
	 * already fired won't re-arm, and resetting systemInitialized makes the next onResume start
	 * monitoring again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		killSyncTimer();
		this.TimerSuspended = true;
		systemInitialized = false;
		General.InsideMessageScreen = false;
		if (CommunicationActivity.mca != null)
			CommunicationActivity.mca.chatSessionManager.stopMonotoringServerForInvitations();
	}

	/**
	 * Clears the static instance and cancels the shared timer before the base teardown.
	 */
	@Override
	public void onDestroy() {
		mca = null;
		General.InsideMessageScreen = false;
		killSyncTimer();
		super.onDestroy();
	}

	/**
	 * Turns each message into its serialized string, in list order, for the saved-instance bundle.
	 */
	protected ArrayList<String> serializeOut() {
		ArrayList<String> messageListStringConvert = new ArrayList<String>();
		for (ChatMessage listMessage : messageList) {
			messageListStringConvert.add(listMessage.serialize());
		}
		return messageListStringConvert;
	}

	/**
	 * Appends to messageList and doesn't clear it first, so it assumes it starts from the empty
	 * list of a new instance.
	 */
	protected void serializeIn(ArrayList<String> messageListStringConvert) {
		for (String listMessage : messageListStringConvert) {
			messageList.add(new ChatMessage(listMessage));
		}
	}
	
	/**
	 * True only when the adapter has rows and the last one is on screen; for example, 20 rows with
	 * last visible position 19 gives true.
	 */
	private boolean isLastItemVisible() {
	    return (lstMessages.getAdapter() != null && lstMessages.getAdapter().getCount() != 0) && 
	            lstMessages.getCount() == lstMessages.getLastVisiblePosition() + 1;    
	}

	

	/**
	 * Builds the views and listeners, loads the current user's profile from preferences, then
	 * either restores the saved thread or starts from the intent's message. A new thread with no
	 * sender opens the contact picker; otherwise the history is downloaded. It ends by arming the
	 * poll timer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		mca = this;
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_message_chain_editor);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.message_history_window_title);
		initMenu(findViewById(R.id.btnMenuButton), 3);

		txtRecipients = (TextView) findViewById(R.id.txtRecipients);
		txtLoading = (TextView) findViewById(R.id.txtLoadingMessages);
		txtupload = (TextView) findViewById(R.id.txtupload);

		textWindowCaption = (TextView) findViewById(R.id.textWindowCaption);
		txtMessage = (EditText) findViewById(R.id.txtMessage);
		emojitable = (ScrollView) findViewById(R.id.emojitable);
		imgAttachFile = (ImageView) findViewById(R.id.imgAttachFile);
		imagepreviewlayout = (RelativeLayout) findViewById(R.id.imagepreviewlayout);
		preview_image = (ImageView) findViewById(R.id.preview_image);
		txtcancelpreview = (ImageView)  findViewById(R.id.txtcancelpreview);
		txtsendimage = (Button) findViewById(R.id.txtsendimage);
		goLastItemButton = (ImageView) findViewById(R.id.goLastItemButton);
		checkPermission(permission.ACCESS_STORAGE);
		lstMessages = (ListView) findViewById(R.id.lstMessages);
		
		swipeLayout = (SwipeRefreshLayoutBottom) findViewById(R.id.swipeLayout);
		// Ties the bottom swipe-refresh gesture to the message list.
		swipeLayout.setView(lstMessages);
		  // After each scroll state change, shows the jump-to-last button when the last row is off
		  // screen and hides it when the last row is visible.
		  lstMessages.setOnScrollListener(new OnScrollListener() {
		        @Override
		        public void onScrollStateChanged(AbsListView view, int scrollState) {
		            try {
		            	
		            	if (lstMessages.getAdapter() != null && lstMessages.getAdapter().getCount() != 0){
		            		if (lstMessages.getCount() != lstMessages.getLastVisiblePosition() + 1)
	        					goLastItemButton.setVisibility(View.VISIBLE);
		            		else
		            		goLastItemButton.setVisibility(View.GONE);		
		            	
		            	}

					} catch (Exception e) {
						e.printStackTrace();
					}
		        }

		      @Override
		      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		      }
		    });
		
		lstMessages.setOnTouchListener(this);	
		


		// Throttles manual refresh. For example, if the last download started at 100 s and the
		// user swipes at 110 s, 10 < 15, so the spinner is just cleared. At 120 s, 20 ≥ 15, so a
		// download starts.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (General.getSysIimeOnSeconds() - idleTimeStart < 15) {
					swipeLayout.post(new Runnable() {
						@Override
						public void run() {
							swipeLayout.setRefreshing(false);
						}
					});
				} else
					swipeLayout.post(new Runnable() {
						@Override
						public void run() {
							setLayoutRefresh(true);
							downloadMessages();
						}
					});
			}
		});

		textWindowCaption.setText(R.string.chatmessagelabel);
		// Profile values read from preferences; empty strings when unset.
		User = m_pref.getString("sRealUsername", "");
		usersex = m_pref.getString("ssex", "");
		userimageUrl = m_pref.getString("userimageurl", "");
		editedMessage = new ChatMessage("");
		
		// The Done and Next keyboard actions both send; returning false lets the editor run its
		// default handling too.
		txtMessage.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
					btnSendMessage(v);
				}
				return false;
			}
		});

		if (bRecallMessage)
			bMessagesDeleted = true;

		bRecallMessage = false;

		 // Restores the list and cursor state without a network call; populateLIstView(true)
		 // builds a fresh adapter and scrolls to the end.
		 if (savedInstanceState != null) {
		 editedMessage.serializeIn(savedInstanceState.getString(MESSAGE));
		 serializeIn(savedInstanceState.getStringArrayList(MESSAGE_LIST));
		 idleTimeStart = savedInstanceState.getLong("idleTimeStart", 0);
		 lastMessageid = savedInstanceState.getString("lastMessageid", "0");
		 cameraFilePath = savedInstanceState.getString("cameraFilePath", "");
		 populateLIstView(true);
		 } else {
		// The launch intent carries the serialized message that opens the thread; memberid is set
		// to "0" for outgoing messages.
		editedMessage.serializeIn(getIntent().getStringExtra(MESSAGE));
		editedMessage.setMemberid("0");
		idleTimeStart = General.getSysIimeOnSeconds();
		// An empty sender id means a new conversation, so recipients must be picked before
		// anything can be fetched.
		if ("".equals(editedMessage.getSenderid()))
			img_addrecipients_click(null);
		else
			downloadMessages();
		 }

		// A thread without a group id is labelled with the other person's name, and a group with
		// its group name.
		if ("".equals(editedMessage.getGroupid()))
			txtRecipients.setText(editedMessage.getSenderName());
		else
			txtRecipients.setText(editedMessage.getGroupName());

		txtRecipients.setVisibility(View.VISIBLE);
		// onResume also calls createSyncTimer; because each call cancels the previous timer, only
		// one stays scheduled.
		createSyncTimer();
		checkPermission(permission.ACCESS_STORAGE);
	}
	/**
	 * idleTimeStart is not written here, so after restore it falls back to 0.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(MESSAGE, editedMessage.serialize());
		savedInstanceState.putStringArrayList(MESSAGE_LIST, serializeOut());
		savedInstanceState.putString("lastMessageid", lastMessageid);
		savedInstanceState.putString("cameraFilePath", cameraFilePath);
	}
	/**
	 * Hands the newest message in the list (an empty string if there is none) back to the parent,
	 * with a result code that depends on whether anything was deleted or recalled.
	 */
	protected void returnResultToParentActivity() {
		Intent returnIntent = new Intent();
		if (messageList.size() > 0)
			returnIntent.putExtra(MESSAGE, messageList.get(messageList.size() - 1).serialize());
		else
			returnIntent.putExtra(MESSAGE, "");
		if (bMessagesDeleted)
			setResult(MESSAGE_DELETE_OR_RECALLED, returnIntent);
		else
			setResult(MESSAGE_VIEWER_ENDED, returnIntent);
	}

	/**
	 * Selects the last row (count minus one) and hides the button that called it.
	 */
	public void display_last_item_click(View v) {
		runOnUiThread(new Runnable() {
			public void run() {
				goLastItemButton.setVisibility(View.GONE);
				int lastItemIndex = lstMessages.getAdapter().getCount();
				lstMessages.setSelection(lastItemIndex - 1);
			}
		});

	}

	/**
	 * Posts to the main thread, so it can be called from worker threads.
	 */
	public void wShowLoading(Boolean bShow) {
		if (!bShow) {
			runOnUiThread(new Runnable() {
				public void run() {
					txtLoading.setVisibility(View.GONE);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					txtLoading.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Posts the spinner change to the main thread, because downloadMessages calls it from both the
	 * main thread and the download thread.
	 */
	void setLayoutRefresh(final boolean on) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(on);
			}
		});
	}

	/**
	 * With bShow false the label is hidden whatever uploading says; otherwise it reads either
	 * uploading or attached.
	 */
	public void ShowUploadOrAttachedMessage(Boolean uploading, Boolean bShow) {
		if (!bShow) {
			runOnUiThread(new Runnable() {
				public void run() {
					txtupload.setVisibility(View.GONE);
				}
			});
		} else {
			if (uploading) {
				runOnUiThread(new Runnable() {
					public void run() {
						txtupload.setVisibility(View.VISIBLE);
						txtupload.setText(R.string.uploadingimagewait);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						txtupload.setVisibility(View.VISIBLE);
						txtupload.setText(R.string.theimmagesisattached);
					}
				});
			}
		}
	}

	/**
	 * Shows a 300 by 300 preview of the chosen image; a failure to decode is only logged, and the
	 * layout still appears. The listeners are re-attached on every call.
	 */
	public void previewImageToSend(final String imageUri) {
		imagepreviewlayout.setVisibility(View.VISIBLE);
		try {
			preview_image.setImageBitmap(General.createLocalBitmap(imageUri, 300, 300));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Cancelling clears the attached path, so the next send goes out as text only.
		txtcancelpreview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imagepreviewlayout.setVisibility(View.GONE);
				preview_image.setImageBitmap(null);
				editedMessage.setImageFilePath("");
			}
		});
		
		// The preview's send button uses the same path as the main send button.
		txtsendimage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnSendMessage(v);
			}
		});

	}

	/**
	 * Checks in order: nothing to send shows a toast, no recipient opens the picker, otherwise it
	 * sends. The text field is cleared at once, and the request runs on a new thread. Success
	 * triggers a download so that the sent message shows up in the list from the server. Failure
	 * restores the typed text.
	 */
	public void btnSendMessage(View v) {
		try {
			// A message needs an attached image or typed text; either one alone is enough.
			if ("".equals(editedMessage.getImageFilePath()) && txtMessage.getText().toString().equals(""))
				ShowToastMessage(getResources().getString(R.string.messagenotentered));
			else if ("".equals(editedMessage.getReceiverName()))
				img_addrecipients_click(null);
			else {
				imagepreviewlayout.setVisibility(View.GONE);
				emojitable.setVisibility(View.GONE);
				goLastItemButton.setVisibility(View.GONE);
				// Jumps to the bottom before sending so that the reply appears in view.
				int lastItemIndex = lstMessages.getCount();
				if (lastItemIndex != 0)
					lstMessages.setSelection(lastItemIndex - 1);
				// setMessage decodes text holding '%', so typed text goes in encoded
				editedMessage.setMessage(ChatMessage.encodeURIComponent(txtMessage.getText().toString()));
				// Kept so that the text can be put back if sending fails.
				final String typedText = txtMessage.getText().toString();
				txtMessage.setText("");
				new Thread(new Runnable() {
					public void run() {
						try {
							String responseXml;
							// Counted as pending so that back press waits for the send to finish.
							addDownloadPending(1);
							// Text-only messages go up as XML; with an attached image, a form
							// upload carries the image, the receivers, the text and the member id
							// together.
							if ("".equals(editedMessage.getImageFilePath())) {
								String messagexml = editedMessage.createUploadMessageXml();
								responseXml = Request.sendUserMessages(sessionid, messagexml);
							} else {
								ShowUploadOrAttachedMessage(true, true);
								responseXml = Request.uploadImageAsForm(editedMessage.getImageFilePath(), sessionid, "send_usermessages", editedMessage.getReceiverName(),
										editedMessage.getMessage(), editedMessage.getMemberid());
							}
							// a new group gets its id from the server response
							if ("-1".equals(editedMessage.getGroupid())) {
								Document xmldocObject = Request.GetXMLDocumentObject(responseXml);
								if (xmldocObject != null) {
									NodeList xmlnodes = xmldocObject.getElementsByTagName("response");
									if (xmlnodes != null) {
										Element root = (Element) xmlnodes.item(0);
										editedMessage.setGroupid(Request._xmlNodeValue(root, "groupid"));
										// Receiver name also becomes the new group id, so later
										// history requests and sends address the group rather than
										// the original list of contacts.
										editedMessage.setReceiverName(Request._xmlNodeValue(root, "groupid"));
										editedMessage.setMessageid(Request._xmlNodeValue(root, "messageid"));
									}
								}
							}

							// The send is done, so it no longer counts as pending.
							addDownloadPending(-1);
							// After back was pressed, the counter is forced to zero so the next
							// back press closes the screen; no new download is started.
							if (closeloadPending) {
								synchronized (MessageChainHistoryEditorActivity.this) { downloadPending = 0; }
							} else {
								downloadMessages();
								ShowUploadOrAttachedMessage(false, false);
							}

						} catch (Exception e) {
							e.printStackTrace();
							addDownloadPending(-1);
							ShowUploadOrAttachedMessage(false, false);
							// Puts the typed text back only if the field is still empty, so text
							// the user typed in the meantime is not overwritten.
							runOnUiThread(new Runnable() {
								public void run() {
									if ("".equals(txtMessage.getText().toString()))
										txtMessage.setText(typedText);
								}
							});
						}
					}
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Refuses to start while closing or while another download runs, and skips a group that is not
	 * yet created and has no message. Otherwise it marks a download in progress and requests
	 * history newer than lastMessageid, carrying any pending delete or recall, on a worker thread.
	 * The result goes to loadResult. Synchronized so that the checking test and the set don't
	 * interleave between callers.
	 */
	synchronized void downloadMessages() {
		if (closeloadPending || checking) {
			setLayoutRefresh(false);
			return;
		}
		// A "-1" group id marks a group the server has not created yet; with no message sent there
		// is no history to fetch.
		if ("-1".equals(editedMessage.getGroupid()) && "".equals(editedMessage.getMessage())) {
			setLayoutRefresh(false);
			return;
		}
		setLayoutRefresh(true);
		idleTimeStart = General.getSysIimeOnSeconds();
		// Set before the thread starts so that a second caller sees it right away; the worker
		// clears it when it ends.
		checking = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					addDownloadPending(1);
					// Sends the receivers, the newest known id, the ids to delete and the recall
					// flag in one request, so a delete or recall is carried out by this download.
					String responseXml = Request.getUserMessageHistory(sessionid, editedMessage.getReceiverName(),lastMessageid, deletemessageid, bRecallMessage, editedMessage.getGroupid());

					// The recall has been sent; clearing the flag keeps the next poll from
					// recalling again.
					if (bRecallMessage) {
						ShowToastMessage(R.string.msgrecalled);
						bRecallMessage = false;
					}

					// Delete ids are cleared after one request, so each delete is sent once.
					deletemessageid = "";
					// A response that arrives after back was pressed is dropped without touching
					// the list.
					if (closeloadPending) {
						addDownloadPending(-1);
						return;
					}

					loadResult(responseXml);
					setLayoutRefresh(false);
					addDownloadPending(-1);
					checking = false;
				} catch (Exception e) {
					e.printStackTrace();
					setLayoutRefresh(false);
					addDownloadPending(-1);
				}
				checking = false;
			}
		}).start();
	}

	/**
	 * Pulls the text between payload tags out of the reply and splits it into one fragment per
	 * chatmessage. The first fragment is parsed right away to update lastMessageid and
	 * editedMessage. All fragments are then added unparsed on the main thread. A null reply or an
	 * unparseable first fragment leaves the list unchanged.
	 */
	void loadResult(String xml) {
		if (xml == null)
			return;
		try {
			
			// Adds 9, the length of "<payload>", to skip the opening tag; for example, a tag at
			// index 3 gives start 12. A missing tag makes substring throw, and the outer catch
			// ends the call.
			int start = xml.indexOf("<payload>") + 9;
			int end = xml.indexOf("</payload>");
			Boolean isSmoothScrool = true;
			// Decided before new rows are added: follow the bottom only if the list is empty or
			// the user is already at the last row.
			if (messageList.size() == 0 || isLastItemVisible())
				isSmoothScrool = true;
			else
				isSmoothScrool = false;
			// each chatmessage element is followed by a backspace so the payload can be split into fragments
			String payload = xml.substring(start, end).replaceAll("\\<\\/chatmessage\\>", "</chatmessage>" + (char) 8);
			// The "\b" literal here is the backspace character inserted above, not a regex word
			// boundary; split also drops the trailing empty string after the last separator.
			final String[] xmlfragments = payload.split("\b");
			

			// A payload of length 0 or 1 holds no message; the list is drawn only if it is still
			// empty, to clear the loading state.
			if (payload.length() > 1) {
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					// The first fragment becomes both the next lastMessageid and editedMessage, so
					// a later send replies into the same thread.
					InputSource src = new InputSource(new StringReader(xmlfragments[0]));
					Document doc = builder.parse(src);
					if (doc != null) {
						NodeList xmlnodes = doc.getElementsByTagName("chatmessage");
						if (xmlnodes != null) {
							Element root = (Element) xmlnodes.item(0);
							lastMessageid = Request._xmlNodeValue(root, "messageid");
							editedMessage.init(Request._xmlNodeValue(root, "messageid"), Request._xmlNodeValue(root, "sendername"), Request._xmlNodeValue(root, "senderimageurl"),
									Request._xmlNodeValue(root, "senderid"), Request._xmlNodeValue(root, "memberid"),
									General.replaceEmoji(Request._xmlNodeValue(root, "message")), Request._xmlNodeValue(root, "timestamp"), Request._xmlNodeValue(root, "imageurl"),
									Request._xmlNodeValue(root, "sex"), Request._xmlNodeValue(root, "readstatus"), 
									Request._xmlNodeValue(root, "groupname"), Request._xmlNodeValue(root, "groupid"), Request._xmlNodeValue(root, "replyto"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				// The list behind the adapter changes only on the main thread
				final Boolean smoothScroll = isSmoothScrool;
				runOnUiThread(new Runnable() {
					public void run() {
						// Added from the last fragment to the first, so fragment 0, whose id
						// became lastMessageid, ends up at the bottom of the list.
						for (int index = xmlfragments.length - 1; index >= 0; index--) {
							ChatMessage chatMessage = new ChatMessage();
							chatMessage.setLoadXML(xmlfragments[index]);
							messageList.add(chatMessage);
						}

						// The size warnings are checked after every load, so once the list is past
						// 100 rows each poll shows one again; past 200 a dialog replaces the
						// toast.
						if (messageList.size() > 200)
							ShowOkMesage(getResources().getString(R.string.messagesizewarning200));
						else if (messageList.size() > 100)
							ShowToastMessage(R.string.messagesizewarning);

						populateLIstView(smoothScroll);
					}
				});
			} else if (messageList.size() == 0)
				populateLIstView(isSmoothScrool);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With isSmoothScrool true, it sets a new adapter and scrolls to the end. Otherwise it keeps
	 * the current adapter and its scroll position, refreshes it, and shows the jump button when
	 * there are rows.
	 */
	private void populateLIstView(final boolean isSmoothScrool) {
		runOnUiThread(new Runnable() {
			public void run() {
				
				if (isSmoothScrool) {
					ChatListAdapter adapter = new ChatListAdapter();
					adapter.setMessengerActivity(mca);
					lstMessages.setAdapter(adapter);
					goLastItemButton.setVisibility(View.GONE);
					// Posted so that the selection runs after the new adapter has laid out its
					// rows.
					lstMessages.post(new Runnable() {
				         @Override
				         public void run() {
				        	 lstMessages.setSelection(lstMessages.getAdapter().getCount());
				         }
				    });
					
				}
				else
				{
					// A new message arrived while the user was reading older rows, so the jump
					// button signals it.
					if(messageList.size()>0)
						goLastItemButton.setVisibility(View.VISIBLE);
					else
						goLastItemButton.setVisibility(View.GONE);
					
					ChatListAdapter adap=(ChatListAdapter) lstMessages.getAdapter();
					adap.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Asks for confirmation on the main thread. On yes, it removes the row locally and redraws,
	 * and the next download sends the recall with the message id. rowNumber must be the row's
	 * current index in messageList.
	 */
	public void recallMessage(final String messageId, final int rowNumber) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MessageChainHistoryEditorActivity.this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(getResources().getString(R.string.confirm_recall_message));
				builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Marks the thread as changed so the parent receives the delete-or-recall
						// result code.
						bMessagesDeleted = true;
						bRecallMessage = true;
						deletemessageid = messageId;
						messageList.remove(rowNumber);
						populateLIstView(true);
						downloadMessages();
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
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
	 * Sets closeloadPending first, so any request in flight stops loading its result. While
	 * requests are pending, this press leaves the screen open; once the count is zero, the result
	 * is returned and the activity closes.
	 */
	@Override
	public void onBackPressed() {
		closeloadPending = true;
		// The delayed runnable posted in this branch has an empty body.
		if (downloadPending != 0) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 2000);
		} else {
			returnResultToParentActivity();
			super.onBackPressed();
		}

	}

	/**
	 * Offers gallery or camera; both results come back through onActivityResult with their own
	 * request codes.
	 */
	public void imgAttachFile_Click(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MessageChainHistoryEditorActivity.this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.chooseimagesource);
		builder.setPositiveButton("File", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, SELECT_PICTURE);
			}
		});
		builder.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// The camera's target path is stored before the capture, because the camera result
				// carries no path.
				cameraFilePath = General.startCameraImageCapture(MessageChainHistoryEditorActivity.this, CAMERA_PICTURE);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Contact selection is recognized by the result code for any request code; images by request
	 * code plus RESULT_OK. A contact result adds recipients and may mark a new group, and an image
	 * result shows a preview and attaches the file to editedMessage.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The selection is a comma-separated list of ids, and names is the matching display list.
		if (resultCode == ContactSelectActivity.CONTACT_SELECTED) {
			String selection = data.getStringExtra(ContactSelectActivity.SELECTION);
			String names = data.getStringExtra(ContactSelectActivity.SELECTION_NAME);
			boolean createGroup = data.getBooleanExtra(ContactSelectActivity.CHECK_VALUE, false);
			String[] selectionArray = selection.split(",");

			txtRecipients.setText(names.replaceAll(",", ", "));
			txtRecipients.setVisibility(View.VISIBLE);
			// Appends to the existing receivers; for example, "5" plus a selection of "7,9" gives
			// "5,7,9".
			if ("".equals(editedMessage.getReceiverName()))
				editedMessage.setReceiverName(selection);
			else
				editedMessage.setReceiverName(editedMessage.getReceiverName() + "," + selection);

			// A group is only created for two or more contacts; the "-1" id tells send and
			// download that the server has not made it yet.
			if (createGroup && selectionArray.length > 1) {
				editedMessage.setGroupName(names);
				if (!"".equals(editedMessage.getGroupName()))
					editedMessage.setGroupid("-1");
			}

		} else if ((requestCode == SELECT_PICTURE || requestCode == CAMERA_PICTURE) && resultCode == RESULT_OK) {
			String imagefilename;
			// Camera images use the path saved at capture; gallery images are resolved from the
			// returned content URI.
			if (requestCode == CAMERA_PICTURE)
				imagefilename = cameraFilePath;
			else
				imagefilename = General.getFilePathFromURL(this, data.getData()) ;
			this.previewImageToSend(imagefilename);
			editedMessage.setImageFilePath(imagefilename);
		}
	}

	public void img_addrecipients_click(View v) {
		Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
		intent.putExtra(ContactSelectActivity.FILTER, ContactSelectActivity.FILTER_INTERACTIVE);
		intent.putExtra(ContactSelectActivity.SELECTION, editedMessage.getReceiverName());
		intent.putExtra(ContactSelectActivity.CAPTION, getResources().getString(R.string.addmessagerecipients));
		intent.putExtra(ContactSelectActivity.DONE_BUTTON_CAPTION, getResources().getString(R.string.done));
		if ("".equals(editedMessage.getMessageid()))
			intent.putExtra(ContactSelectActivity.CHECK_CAPTION, getResources().getString(R.string.create_message_group));
		intent.putExtra(ContactSelectActivity.RETURN_NAME, false);
		startActivityForResult(intent, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.message_history_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		return onMenuSelected(item.getItemId());
	}

	/**
	 * Handles both options-menu and custom-menu picks and always reports them as handled.
	 */
	@Override
	public boolean onMenuSelected(int menuitemid) {
		switch (menuitemid) {
		case R.id.messageRemoveImage:
			imgAttachFile.setImageResource(R.drawable.camera);
			imagepreviewlayout.setVisibility(View.GONE);
			editedMessage.setImageFilePath("");
			break;
		case R.id.messageRempveRecipients:
			editedMessage.setReceiverName("");
			editedMessage.setGroupid("");
			break;
		case R.id.messageRemove30days:
			removeMessagesOlderThan(30);
			break;
		case R.id.messageRemove60days:
			removeMessagesOlderThan(60);
			break;
		}
		return true;
	}

	/** Takes the thread's messages older than the given days off the list and has them deleted for this user. */
	void removeMessagesOlderThan(int days) {
		// The 1000L makes the last multiplication long: 30 days gives 2,592,000 s, and times 1000
		// that is 2,592,000,000 ms, more than an int can hold.
		long oldest = System.currentTimeMillis() - days * 24 * 3600 * 1000L;
		SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // the form timestamps read as
		String ids = "";
		// Walks backwards so that removing a row doesn't shift the indexes still to be visited.
		for (int index = messageList.size() - 1; index >= 0; index--) {
			// rows not drawn yet are read from their XML first
			ChatMessage message = ((ChatListAdapter) lstMessages.getAdapter()).buildListItem(index);
			try {
				// Timestamps that fail to parse are skipped, so those rows stay in the list.
				if (timestamp.parse(message.getTimestamp()).getTime() < oldest) {
					// Builds a comma list such as "12,9" for the server.
					ids += ("".equals(ids) ? "" : ",") + message.getMessageid();
					messageList.remove(index);
				}
			} catch (ParseException e) {
			}
		}
		// The ids reach the server as the delete list of the next history request.
		if (!"".equals(ids)) {
			bMessagesDeleted = true;
			deletemessageid = ids;
			populateLIstView(true);
			downloadMessages();
		}
	}

	/**
	 * A left-to-right swipe closes the screen with a slide-out; finish skips onBackPressed, so no
	 * result is set here.
	 */
	@Override
	public void onSwipeLeftToRight(View v) {
		finish();
		slideoutOnRightSide();
	}

	/**
	 * True when General reports the device type as "phone".
	 */
	Boolean isPhone() {
		String type = General.getDeviceType(this);
		return type.equals("phone");
	}

	/**
	 * Goes through downloadMessages, so it does nothing while a download runs or the screen is
	 * closing.
	 */
	public void btnRefresh_click(View v) {
		ShowToastMessage(R.string.loading);
		downloadMessages();
	}

	public void close_emoji_click(View v) {
		emojitable.setVisibility(View.GONE);
	}

	/**
	 * Inserts the emoticon text at the cursor and puts the cursor after it. For example, with the
	 * cursor at 2 and a 5-character insert, the cursor ends at 7. A selection start of -1 inserts
	 * at the start.
	 */
	public void emoji_click(int emojiId) {
		
		String text = txtMessage.getText().toString();
		String emoji = General.getEmojiText(emojiId);
		int cursorpos = txtMessage.getSelectionStart();
		if (cursorpos == -1)
			cursorpos = 0;
		text = General.insert(text, emoji, cursorpos);
		cursorpos = cursorpos + emoji.length();
		txtMessage.setText(text);
		txtMessage.setSelection(cursorpos);
	}

	/**
	 * Each numbered handler passes its fixed number to emoji_click; layout click attributes call
	 * them by name.
	 */
	public void emoji1_click(View v) {
		emoji_click(1);
	}

	public void emoji2_click(View v) {
		emoji_click(2);
	}

	public void emoji3_click(View v) {
		emoji_click(3);
	}

	public void emoji4_click(View v) {
		emoji_click(4);
	}

	public void emoji5_click(View v) {
		emoji_click(5);
	}

	public void emoji6_click(View v) {
		emoji_click(6);
	}

	public void emoji7_click(View v) {
		emoji_click(7);
	}

	public void emoji8_click(View v) {
		emoji_click(8);
	}

	public void emoji9_click(View v) {
		emoji_click(9);
	}

	public void emoji10_click(View v) {
		emoji_click(10);
	}

	public void emoji11_click(View v) {
		emoji_click(11);
	}

	public void emoji12_click(View v) {
		emoji_click(12);
	}

	public void emoji13_click(View v) {
		emoji_click(13);
	}

	public void emoji14_click(View v) {
		emoji_click(14);
	}

	public void emoji15_click(View v) {
		emoji_click(15);
	}

	public void emoji16_click(View v) {
		emoji_click(16);
	}

	public void emoji17_click(View v) {
		emoji_click(17);
	}

	public void emoji18_click(View v) {
		emoji_click(18);
	}

	public void emoji19_click(View v) {
		emoji_click(19);
	}

	public void emoji20_click(View v) {
		emoji_click(20);
	}

	public void emoji21_click(View v) {
		emoji_click(21);
	}

	public void emoji22_click(View v) {
		emoji_click(22);
	}

	public void emoji23_click(View v) {
		emoji_click(23);
	}

	public void emoji24_click(View v) {
		emoji_click(24);
	}

	public void emoji25_click(View v) {
		emoji_click(25);
	}

	public void emoji26_click(View v) {
		emoji_click(26);
	}

	public void emoji27_click(View v) {
		emoji_click(27);
	}

	public void emoji28_click(View v) {
		emoji_click(28);
	}

	public void emoji29_click(View v) {
		emoji_click(29);
	}

	public void emoji30_click(View v) {
		emoji_click(30);
	}

	public void emoji31_click(View v) {
		emoji_click(31);
	}

	public void emoji32_click(View v) {
		emoji_click(32);
	}

	public void emoji33_click(View v) {
		emoji_click(33);
	}

	public void emoji34_click(View v) {
		emoji_click(34);
	}

	public void emoji35_click(View v) {
		emoji_click(35);
	}

	public void emoji36_click(View v) {
		emoji_click(36);
	}

	public void emoji37_click(View v) {
		emoji_click(37);
	}

	public void emoji38_click(View v) {
		emoji_click(38);
	}

	public void emoji39_click(View v) {
		emoji_click(39);
	}

	public void emoji40_click(View v) {
		emoji_click(40);
	}

	public void emoji41_click(View v) {
		emoji_click(41);
	}

	public void emoji42_click(View v) {
		emoji_click(42);
	}

	public void emoji43_click(View v) {
		emoji_click(43);
	}

	public void emoji44_click(View v) {
		emoji_click(44);
	}

	public void emoji45_click(View v) {
		emoji_click(45);
	}

	public void emoji46_click(View v) {
		emoji_click(46);
	}

	public void emoji47_click(View v) {
		emoji_click(47);
	}

	public void emoji48_click(View v) {
		emoji_click(48);
	}

	public void emoji49_click(View v) {
		emoji_click(49);
	}

	public void emoji50_click(View v) {
		emoji_click(50);
	}

	public void emoji51_click(View v) {
		emoji_click(51);
	}

	public void emoji52_click(View v) {
		emoji_click(52);
	}

	public void emoji57_click(View v) {
		emoji_click(57);
	}

	public void emoji60_click(View v) {
		emoji_click(60);
	}

	public void emoji62_click(View v) {
		emoji_click(62);
	}

	public void emoji70_click(View v) {
		emoji_click(70);
	}

	public void emoji88_click(View v) {
		emoji_click(88);
	}

	public void emoji92_click(View v) {
		emoji_click(92);
	}

	public void emoji127_click(View v) {
		emoji_click(127);
	}

	public void emoji143_click(View v) {
		emoji_click(143);
	}

	public void emoji149_click(View v) {
		emoji_click(149);
	}

	public void emoji151_click(View v) {
		emoji_click(151);
	}

	public void emoji152_click(View v) {
		emoji_click(152);
	}

	public void emoji153_click(View v) {
		emoji_click(153);
	}

	public void emoji155_click(View v) {
		emoji_click(155);
	}

	public void emoji157_click(View v) {
		emoji_click(157);
	}

	public void emoji165_click(View v) {
		emoji_click(165);
	}

	public void emoji168_click(View v) {
		emoji_click(168);
	}

	public void emoji169_click(View v) {
		emoji_click(169);
	}

	public void emoji179_click(View v) {
		emoji_click(179);
	}

	/**
	 * Toggles the emoticon panel between shown and gone.
	 */
	public void btnInsertEmogi_click(View v) {
		if (emojitable.getVisibility() == View.GONE)
			emojitable.setVisibility(View.VISIBLE);
		else
			emojitable.setVisibility(View.GONE);
	}

	/**
	 * Adapter over messageList itself, so any change to the list appears on the next
	 * notifyDataSetChanged. Rows are parsed lazily through buildListItem. Two view types keep
	 * recycled received and sent rows apart. Row clicks find their message through the id stored
	 * in the txtrowid view.
	 */
	private class ChatListAdapter extends ArrayAdapter<ChatMessage> {

		MessageChainHistoryEditorActivity messageChainEditor = null;

		/**
		 * One parser, created once and reused for every row.
		 */
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;

		public ChatListAdapter() {
			// Also creates the shared image getter that renders emoticons in message HTML.
			super(MessageChainHistoryEditorActivity.this, R.layout.message_list_item, messageList);
			imagegetter = new HtmlEmoticonImageHelper(mca);
			try {
				builder = factory.newDocumentBuilder();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void setMessengerActivity(MessageChainHistoryEditorActivity messageChainEditor) {
			this.messageChainEditor = messageChainEditor;
		}

		// messages are parsed from their raw xml only when first shown
		ChatMessage buildListItem(int pos) {
			// Rows already expanded are returned without parsing again.
			ChatMessage item = messageList.get(pos);
			if (item.isXmlExpanded())
				return item;

			try {
				InputSource src = new InputSource(new StringReader(item.getLoadXML()));
				Document doc = builder.parse(src);
				if (doc != null) {
					NodeList xmlnodes = doc.getElementsByTagName("chatmessage");
					if (xmlnodes != null) {
						Element root = (Element) xmlnodes.item(0);
						item.init(Request._xmlNodeValue(root, "messageid"), Request._xmlNodeValue(root, "sendername"), Request._xmlNodeValue(root, "senderimageurl"),
								Request._xmlNodeValue(root, "senderid"), Request._xmlNodeValue(root, "memberid"),
								General.replaceEmoji(Request._xmlNodeValue(root, "message")), Request._xmlNodeValue(root, "timestamp"), Request._xmlNodeValue(root, "imageurl"),
								Request._xmlNodeValue(root, "sex"), Request._xmlNodeValue(root, "readstatus"), 
								Request._xmlNodeValue(root, "groupname"), Request._xmlNodeValue(root, "groupid"), Request._xmlNodeValue(root, "replyto"));
						// Source "R" marks the user's own message, so its avatar, sex and name
						// come from this user's preferences rather than from the XML.
						if ("R".equals(Request._xmlNodeValue(root, "source"))) {
							item.setSenderImageUrl(userimageUrl);
							item.setSex(usersex);
							item.setSource("R");
							item.setSenderName(User);
						}
						// Stores the expanded item so that later calls return it directly.
						messageList.set(pos, item);
					}
				}
			} catch (Exception e) {
				// On a parse failure the raw item is returned and shown as it is; it is tried
				// again the next time the row is drawn.
				e.printStackTrace();
				return item;
			}
			return item;
		}

		/**
		 * Reads the message id from the txtrowid view in the clicked view's parent and returns the
		 * first list item with that id, or null if none matches.
		 */
		public ChatMessage getRowMemberChatMessage(View view) {
			TextView txtRowNumber = null;
			View parentView = (View) view.getParent();

			txtRowNumber = (TextView) (parentView.findViewById(R.id.txtrowid));
			if (txtRowNumber == null) {
				parentView = (View) view.getParent();
				txtRowNumber = (TextView) (parentView.findViewById(R.id.txtrowid));
				if (txtRowNumber == null) {
					parentView = (View) view.getParent();
					txtRowNumber = (TextView) (parentView.findViewById(R.id.txtrowid));
					if (txtRowNumber == null)
						parentView = (View) view.getParent();
				}
			}

			if (txtRowNumber != null) {
				String messageid = txtRowNumber.getText().toString();
				for (ChatMessage item : messageList) {
					if (item.getMessageid().equals(messageid))
						return item;
				}
			}
			return null;

		}

		/**
		 * Same lookup as above but returns the index; when no row matches it returns 0.
		 */
		public int getRowNumberForChatMessage(View view) {
			TextView txtRowNumber = null;
			View parentView = (View) view.getParent();

			txtRowNumber = (TextView) (parentView.findViewById(R.id.txtrowid));
			if (txtRowNumber == null) {
				parentView = (View) view.getParent();
				txtRowNumber = (TextView) (parentView.findViewById(R.id.txtrowid));
				if (txtRowNumber == null) {
					parentView = (View) view.getParent();
					txtRowNumber = (TextView) (parentView.findViewById(R.id.txtrowid));
					if (txtRowNumber == null)
						parentView = (View) view.getParent();
				}
			}

			if (txtRowNumber != null) {
				ChatMessage item;
				String messageid = txtRowNumber.getText().toString();
				for (int indx = 0; indx < messageList.size(); indx++) {
					item = messageList.get(indx);
					if (item.getMessageid().equals(messageid))
						return indx;
				}
			}
			return 0;

		}

		/**
		 * Received messages are type 0 and sent messages type 1, so the list only recycles a view
		 * into a row of the same direction.
		 */
		@Override
		public int getItemViewType(int position) {
			ChatMessage item;
			item = buildListItem(position);

			if (item.isReceiver())
				return 0;
			else
				return 1;
		}

		/**
		 * Must match the two values returned by getItemViewType.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Builds or reuses a row view. It sets the avatar, an optional picture that opens full
		 * size when tapped, the text rendered as HTML, the timestamp and the hidden row id, and
		 * adds a recall handler where the layout has one.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {

			ViewHolder viewHolder;

			ChatMessage item;
			item = buildListItem(position);

			// A new view gets the layout for its direction; a reused one is already of the right
			// type because of getItemViewType.
			if (view == null) {
				viewHolder = new ViewHolder();
				if (item.isReceiver())
					view = getLayoutInflater().inflate(R.layout.message_historylist_receiveritem, parent, false);
				else
					view = getLayoutInflater().inflate(R.layout.message_historylist_senditem, parent, false);

				viewHolder.user_image = (CircleImageView) view.findViewById(R.id.user_image);
				viewHolder.txtUsername = (TextView) view.findViewById(R.id.txtusername);
				viewHolder.txtText = (TextView) view.findViewById(R.id.txttext);
				viewHolder.txtTimestamp = (TextView) view.findViewById(R.id.txttimestamp);
				viewHolder.txtShowImage = (ImageView) view.findViewById(R.id.txtShowImage);
				viewHolder.txtrowid = (TextView) view.findViewById(R.id.txtrowid);
				viewHolder.img_recall = (ImageView) view.findViewById(R.id.img_recall);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// A remote avatar uses a gender placeholder while loading; with no URL only the
			// placeholder is shown, and "F" in any case selects the woman image.
			if (!"".equals(item.getSenderImageUrl())) {
				if (item.getSex().equalsIgnoreCase("F"))
					UrlImageViewHelper.setUrlDrawable(viewHolder.user_image, item.getSenderImageUrl(), R.drawable.woman, imagecachehours);
				else
					UrlImageViewHelper.setUrlDrawable(viewHolder.user_image, item.getSenderImageUrl(), R.drawable.man, imagecachehours);
			} else {
				if (item.getSex().equalsIgnoreCase("F"))
					viewHolder.user_image.setImageResource(R.drawable.woman);
				else
					viewHolder.user_image.setImageResource(R.drawable.man);
			}

			if ("".equals(item.getImageUrl())) {
				viewHolder.txtShowImage.setVisibility(View.GONE);
				viewHolder.txtText.setVisibility(View.VISIBLE);
			} else {
				viewHolder.txtShowImage.setVisibility(View.VISIBLE);
				// A picture with no text hides the text view; text alongside a picture stays
				// visible.
				if ("".equals(item.getMessage()))
					viewHolder.txtText.setVisibility(View.GONE);
				else
					viewHolder.txtText.setVisibility(View.VISIBLE);
				UrlImageViewHelper.setUrlDrawable(viewHolder.txtShowImage, item.getImageUrl(), null, 0);
				
				// The tapped message is looked up through the row id, so a recycled view opens the
				// image of the message it currently shows.
				viewHolder.txtShowImage.setOnClickListener(new OnClickListener() {
			          public void onClick(View v) {
			        	  
			        	  ChatMessage m = getRowMemberChatMessage(v);
			  		if (m != null) {
			        	  Intent intent = new Intent(getApplicationContext(), LargeImageActivity.class);
			        	  intent.putExtra("imageUrl", m.getImageUrl());
			        	  intent.putExtra("imageCaption", "");
			  			startActivity(intent);			  			
			  		}
			          }				
				});

			}

			viewHolder.txtUsername.setText(item.getSenderName());
			// The message is rendered as HTML, with emoticon images supplied by the adapter's
			// image getter.
			viewHolder.txtText.setText(Html.fromHtml(item.getMessage(), imagegetter, null));
			viewHolder.txtTimestamp.setText(item.getTimestamp());
			viewHolder.txtrowid.setText(item.getMessageid());

			// Only the sent-item layout may have a recall icon, so the listener is attached only
			// when it was found.
			if (viewHolder.img_recall != null)
				viewHolder.img_recall.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						recallMessage(getRowMemberChatMessage(v).getMessageid(), getRowNumberForChatMessage(v));
					}
				});

			// Lets the activity handle touches on every row, which gives the swipe gestures on the
			// list.
			view.setOnTouchListener(messageChainEditor);

			return view;
		}

		/**
		 * Caches the row's child views so that reused rows skip findViewById.
		 */
		class ViewHolder {
			CircleImageView user_image = null;
			TextView txtUsername = null;
			TextView txtText = null;
			TextView txtTimestamp = null;
			ImageView txtShowImage = null;
			TextView txtrowid = null;
			ImageView img_recall = null;
		}
	}
}
