/*
 * Shows the user's message threads as a list, keeps it in step with the server and passes single
 * threads to editor screens. getLatestMessage sends every thread's status flag and the highest
 * known message id from a worker thread. loadDownloadMessages then merges the XML reply into
 * messageList on the main thread, and populateLIstView binds a fresh adapter over that same list.
 * Polling is a chain of one-shot static timers: each fetch kills the timer and re-arms it when its
 * request ends. The static mca marks the live instance, and rowEditing records which row was
 * opened so onActivityResult can apply the editor's result to it.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import de.hdodenhof.circleimageview.CircleImageView;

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

import utility.ChatMessage;
import utility.CustomSwipeRefreshLayout;
import utility.General;
import utility.HtmlEmoticonImageHelper;
import utility.Request;

public class MessengerActivity extends ArghonBaseActivity {
	/**
	 * These are the Bundle keys for the list and the high-water id; MESSAGE is the intent extra
	 * that carries a serialized ChatMessage to and from the editor screens.
	 */
	private static String MESSAGE_LIST = "messageList";
	private static String LAST_MESSAGE_ID = "lastMessageid";
	private static String MESSAGE = "message";
	
	/**
	 * Holds the live instance. It is set at the end of onCreate and cleared in onDestroy. Timer
	 * tasks and rearmSyncTimer compare against it, so an instance that has been replaced never
	 * fetches or re-arms.
	 */
	public static MessengerActivity mca = null;
	/**
	 * Static, so one poll timer is shared by all instances; createSyncTimer and killSyncTimer are
	 * the only code that writes it.
	 */
	private static Timer m_Timer = null;
	private static int msg_poll_frequency_sec = 120;
	/**
	 * Comes from the msg_anouncement_type preference; when true, fetches started by the timer play
	 * the arrival sound.
	 */
	private static Boolean newmessage_notification_enabled = false;

	private long lastRefreshTime;
	/**
	 * True until onResume and again from onPause; a timer firing while it is true does nothing. It
	 * is also raised around the thread-delete request.
	 */
	public Boolean TimerSuspended = true;
	HtmlEmoticonImageHelper imagegetter = null;
	private ListView lstMessages ;
	private CustomSwipeRefreshLayout swipeLayout;
	/**
	 * True while a fetch is running, so a second getLatestMessage call is ignored instead of
	 * starting a parallel request with the same lastMessageid.
	 */
	private Boolean checking = false;
	/**
	 * Sound request for the fetch in progress. loadDownloadMessages reads it, and it is reset once
	 * the reply is handled or turns out null.
	 */
	private Boolean m_playSound = false;
	/**
	 * Makes invitation monitoring start once per resume; onPause clears it again.
	 */
	private Boolean systemInitialized = false;

	private List<ChatMessage> messageList = new ArrayList<ChatMessage>();
	private ArrayList<String> deletedMesssagesIds = new ArrayList<String>();

	/**
	 * Index in messageList of the thread opened in an editor, or -1 when the editor was opened for
	 * a new message or nothing is open.
	 */
	private int rowEditing = -1;
	/**
	 * Highest message id known, sent to the server with each fetch; "0" asks for everything from
	 * the beginning. It is stored as text and parsed as a long where it is compared.
	 */
	private String lastMessageid = "0";
	
	/**
	 * Replaces any existing timer with a one-shot task that fires after msg_poll_frequency_sec
	 * seconds (120 gives 120000 ms). It returns false without scheduling when message checking is
	 * off. The task skips its fetch while suspended or while a row is open in an editor, and such
	 * a firing schedules no follow-up; polling then starts again only at the next getLatestMessage
	 * or createSyncTimer call.
	 */
	public Boolean createSyncTimer()
	{
		if (m_Timer != null)
	    	killSyncTimer();
		
		if ( !m_pref.getBoolean("enable_messag_checking", true))
			return false;
			
	    // Announcement type 1 turns on the arrival sound for timer-driven fetches; any other value
	    // turns it off.
	    newmessage_notification_enabled = (m_pref.getInt("msg_anouncement_type", 1)==1 ? true : false );
		msg_poll_frequency_sec = m_pref.getInt("msg_poll_frequency_sec", 120);		    
	    
        // scheduled before it is shared, so a poll thread killing the shared timer meanwhile can't
        // cancel it before it is scheduled
        Timer timer = new Timer();
	    timer.schedule(new TimerTask() {
	    	@Override
	    	public void run() {
	    		if (mca != null)
	    		 if ( mca.TimerSuspended == false)
	    		 { // skip polling while the screen is paused
	    			 // The fetch touches the list and views, so it is posted to the main thread.
	    			 // The instance and rowEditing are checked again there because they may have
	    			 // changed after the timer thread looked.
	    			 runOnUiThread(new Runnable() {
	    				 public void run() {
	    					 if ( mca == MessengerActivity.this && rowEditing == -1) getLatestMessage(newmessage_notification_enabled);
	    				 }
	    			 });
	    		 }
	    	}
}, msg_poll_frequency_sec * 1000);
	    m_Timer = timer;
	return true;
}

	
/**
 * Cancels and forgets the shared timer; it does nothing when no timer is set.
 */
public void killSyncTimer()
    {
    	if (m_Timer != null)
    	{
    	  m_Timer.cancel();
    	  m_Timer = null; 
    	}
    		
    }
	@Override
	public void onResume() {
		super.onResume();
		// This only lets the next timer firing fetch; it schedules nothing by itself.
		TimerSuspended = false;
		General.InsideMessageScreen = true;
		if ( !systemInitialized)
		{	systemInitialized = true;		
			// Invitation monitoring runs only while this screen is in front; onPause stops it.
			if ( CommunicationActivity.mca != null)
				CommunicationActivity.mca.chatSessionManager.startMonotoringServerForInvitations(false);
		}
	}
	
	@Override
	public void onPause() {
	    super.onPause(); 
	    TimerSuspended = true;
	    systemInitialized = false;
	    General.InsideMessageScreen = false;

		if ( CommunicationActivity.mca != null)
			CommunicationActivity.mca.chatSessionManager.stopMonotoringServerForInvitations();
	}
	
	@Override
	public void onDestroy() {
	      // mca is cleared before the timer is killed, so a task already running sees no live
	      // instance and skips its fetch.
	      mca = null;
	      General.InsideMessageScreen = false;
	      killSyncTimer();
   	      super.onDestroy();     
	}
  

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, R.anim.slide_right2);
	}	

	/**
	 * Turns the thread list into strings so it fits in a Bundle. serializeIn rebuilds it in the
	 * same order, replacing the current contents.
	 */
	protected ArrayList<String> serializeOut()
	{
		ArrayList<String> objectList = new ArrayList<String>();
		for ( ChatMessage s : messageList)
			objectList.add(s.serialize());
		return objectList;
	}

	protected void serializeIn(ArrayList<String> objectList )
	{
		messageList.clear();
		for ( String s : objectList)
			messageList.add( new ChatMessage(s));
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and the custom title layout can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_messager);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.messenger_window_title);	
		
		initMenu( findViewById(R.id.btnMenuButton), 4);	
		((TextView)findViewById(R.id.textWindowCaption)).setText(R.string.arghonmymessage);
		lstMessages = (ListView) findViewById(R.id.lstMessages);
		swipeLayout = (CustomSwipeRefreshLayout) findViewById(R.id.swipeLayout);
		swipeLayout.setView(lstMessages);		
		
		ArghonAlarmActivity.removeMessageNotifications( this);
		lstMessages.setOnTouchListener(this);

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			  public void onRefresh() {
					// Pull-to-refresh is throttled. If the last fetch started at 100 s and the
					// time is now 110 s, the spinner is stopped and nothing is fetched.
					if ( General.getSysIimeOnSeconds() - lastRefreshTime < 15)  // prevent refresh within 15 seconds window
					{
						swipeLayout.setRefreshing(false);
						return;
					}
			        // The fetch is posted, so it starts after the refresh callback has returned.
			        swipeLayout.post(new Runnable() {
			        @Override public void run() {
			        	getLatestMessage(false);
			        	return;
			          }
			        });
			   
			        return;
			      }
				});
		
	   
		// After a configuration change, the list, edit row and high-water id come back from the
		// Bundle and are shown without a network call. A fresh start instead clears the
		// waiting-message counter and fetches.
		if ( savedInstanceState != null)
		{
	    	rowEditing = savedInstanceState.getInt("rowEditing");
	    	lastMessageid = savedInstanceState.getString(LAST_MESSAGE_ID);
	    	serializeIn( savedInstanceState.getStringArrayList( MESSAGE_LIST));
	    	populateLIstView();
		}
		else
		{	// if another activity called contact to start a meesge with this contact directly, the source id is here	
	    	SharedPreferences.Editor editor = m_pref.edit();
	  	    editor.putInt("messageWaitingCount", 0);
	  	    editor.commit();	
	    	
			// Another screen can pass a serialized ChatMessage to open that thread's editor at
			// once; data of four characters or fewer is ignored. rowEditing stays -1, so the
			// result is handled as one for no known row.
			String chatMessageData = getIntent().getStringExtra(ContactsActivity.START_MESSAGE_WITH_SERIALIZED_DATA);
			if ( chatMessageData  != null && chatMessageData.length() > 4)
			{
				ChatMessage m = new ChatMessage(chatMessageData);
				Intent i = new Intent(getApplicationContext(),  MessageChainHistoryEditorActivity.class);	
				i.putExtra( MESSAGE, m.serialize());
				startActivityForResult(i,0);
			}
			getLatestMessage(false);
		}
		
		createSyncTimer();
		
		mca = this;
		
	}

	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // Saves exactly what the savedInstanceState branch of onCreate reads back.
	    savedInstanceState.putInt("rowEditing", rowEditing);
	    savedInstanceState.putString(LAST_MESSAGE_ID, lastMessageid);
	    savedInstanceState.putStringArrayList( MESSAGE_LIST, serializeOut());
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		   // Settings may have changed the checking switch, the interval or the sound type, so the
		   // timer is rebuilt from preferences.
		   if ( resultCode == ArghonSettingsActivity.SETTINGS_UPDATED)
		   {
			   createSyncTimer();
		   }
		   else
		   if ( resultCode == MessageEditorActivity.MESSAGE_ADDED)
		   {
			   // A new message from the editor goes on top and becomes the high-water id; an empty
			   // one is dropped.
			   ChatMessage message = new ChatMessage( data.getStringExtra(MESSAGE));
			  
			   rowEditing = -1;
			   if ( !message.isEmpty())
			   {
				   messageList.add(0, message);
				   lastMessageid =  message.getMessageid();
				   populateLIstView();
			   }
		   }
		   else
		   if ( resultCode == MessageChainHistoryEditorActivity.MESSAGE_DELETE_OR_RECALLED)
		   {
			   // if list is empty then we will need to load all new messages from begining 0
			   lastMessageid = "0";
			   // The edited row is removed by index, and the fetch that follows reloads everything
			   // because lastMessageid was reset.
			   if ( rowEditing != -1) messageList.remove( rowEditing);
			   populateLIstView();
			   rowEditing = -1;
			   
			   getLatestMessage(false);
		   }
		   else
		   if ( resultCode == MessageChainHistoryEditorActivity.MESSAGE_VIEWER_ENDED)
		   {
			   ChatMessage message = new ChatMessage( data.getStringExtra(MESSAGE));
			   // An empty message coming back removes the edited row, if one was recorded.
			   if (message.isEmpty() ) 
			   {
				   if ( rowEditing != -1 )
				   {
					   messageList.remove( rowEditing);
					   rowEditing = -1;
					   populateLIstView();
				   }
			   }
			   else
			   {
				   if ( messageList.size() == 0 || rowEditing == -1)
				   {
					   // no known row was edited, so reload the messages from the server
					   rowEditing = -1;
					   getLatestMessage(false);
				   }
				   else
				   {
					   ChatMessage m =  messageList.get( rowEditing);
					   if ( !m.getReceiverName().equals( message.getReceiverName() ) )
					   {
						   // the thread went on as another (a group made from it): load all threads again
						   lastMessageid = "0";
						   rowEditing = -1;
						   getLatestMessage(false);
					   }
					   else
					   if ( m.getMessageid().equals( message.getMessageid() ) == false )
					   {
						   // This is the same thread with a different latest message id. The
						   // thread takes the newer data and moves to the top, and lastMessageid
						   // advances only if the new top id is larger: with 40 against 57 the
						   // compare is negative, so 57 is stored. When the ids match, the list is
						   // left as it is.
						   m.merge(message, false);
						   messageList.remove( rowEditing);
						   messageList.add(0, m);
						   rowEditing = -1;
						   
						   int pos = Long.valueOf(lastMessageid).compareTo(Long.valueOf(messageList.get(0).getMessageid()));
						   if ( pos < 0)
							   lastMessageid =  messageList.get(0).getMessageid();
						   
						   populateLIstView();
					   }
				   }
			   }
		   }
	}

	/**
	 * Asks for confirmation, then deletes the whole thread on the server by receiver name from a
	 * worker thread and removes it from the list on the main thread. The entry is captured as an
	 * object before the dialog opens, so a fetch that reorders the list in between does not change
	 * which thread is removed. TimerSuspended is raised during the request, so a timer firing then
	 * skips its fetch.
	 */
	public void deleteMessageThread( final int position)
	{
		 final ChatMessage m = messageList.get(position);
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setTitle(  "Arghon!") ;
	     builder.setMessage( getResources().getString(R.string.promptdeletethreadmsg)  );
	     	     
	     builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int id) {
	        dialog.cancel();
	        showProgressDialog( getResources().getString(R.string.synchronizing));
	        new Thread(new Runnable() {
	            public void run() {
    		    TimerSuspended = true;	       
	    		Request.deleteMessageThread(sessionid, m.getReceiverName()); 
			    TimerSuspended = false;
	    	    HideProgressDialog();
		        runOnUiThread(new Runnable() {
		            public void run() {
		                messageList.remove(m);
		                populateLIstView();
		            }
		        });
	            }
	          }).start();	     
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
	
	/**
	 * Called from the fetch thread. createSyncTimer runs on the main thread and only while this is
	 * still the live instance, so a destroyed screen never restarts the shared static timer.
	 */
	private void rearmSyncTimer() {
	    runOnUiThread(new Runnable() {
	        public void run() {
	            if ( mca == MessengerActivity.this) createSyncTimer();
	        }
	    });
	}
	
	/**
	 * Worker threads must not touch views, so the spinner state is posted to the main thread.
	 */
	void setLayoutRefresh( final boolean on) {
	    runOnUiThread(new Runnable() {
	        public void run() {
	            swipeLayout.setRefreshing( on );
	        }
	    });
	}
	
	
	/**
	 * Starts one fetch unless one is already running. The timer is killed for the duration so no
	 * poll can overlap, and lastRefreshTime feeds the 15-second swipe throttle. Every thread's
	 * status flag is concatenated in list order, so three threads give three flags, then wrapped
	 * in a messagestatusupdates node and sent with lastMessageid.
	 */
	void getLatestMessage( final Boolean playSound) {
		if ( checking == false)
		{
			checking = true;
			killSyncTimer();
			lastRefreshTime = General.getSysIimeOnSeconds();
			m_playSound = playSound;
			String statusflags = "";
			for( ChatMessage s : messageList )
				statusflags += s.createStatusUpateFlag();
			final String messagestatusflags = statusflags;
				
			// Every path through the worker re-arms the timer, so the poll chain goes on after a
			// success, a null reply or an exception.
			new Thread(new Runnable() {
				public void run() {
					try
						{
						String messagestatusupdates = messagestatusflags;
						setLayoutRefresh(true);						
						messagestatusupdates =  Request.createXmlNode("messagestatusupdates", messagestatusupdates);
						String responseXml = Request.getUserMessages(sessionid, lastMessageid, messagestatusupdates);
						setLayoutRefresh(false);
						// A null reply leaves the list untouched. checking is cleared here because
						// the early return skips the reset at the end.
						if ( responseXml == null)
						{					
							m_playSound = false;
							rearmSyncTimer();
							checking = false;
							return;
						}
						deletedMesssagesIds.clear();
						// The list behind the adapter changes only on the main thread
						final String xml = responseXml;
						runOnUiThread(new Runnable() {
							public void run() {
								loadDownloadMessages(xml);
								m_playSound = false;
							}
						});
						
						rearmSyncTimer();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						setLayoutRefresh(false);
						rearmSyncTimer();
					}
					
					// This is cleared once the parse has been posted, which may be before it has
					// run on the main thread.
					checking = false;
				}
			}).start();
		}
	}
	
	/**
	 * Returns the first thread whose message id matches, or whose receiver name equals the second
	 * argument. Callers pass the reply's replyto value there, so a new message in a known thread
	 * updates that row. Returns null when nothing matches.
	 */
	ChatMessage findExistingChatMesssage( String messageid, String receiverid)
	{
			for( ChatMessage m : messageList )
				if ( m.getMessageid().equals(messageid) || m.getReceiverName().equals(receiverid))
					return m;
		
		return null;
	}
	
	
	/**
	 * Runs on the main thread. Elements are walked from last to first and new threads are inserted
	 * at index 0, so a reply listing A, B, C ends with A on top, then B and C, above the older
	 * threads. Known threads are updated in place and do not move. The largest id seen becomes
	 * lastMessageid: with a stored 12 and ids 15 and 13, it becomes 15.
	 */
	void loadDownloadMessages(String xml)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations so external entities are never resolved
			try
			{
				// A parser without this feature throws here, and parsing then goes on with its
				// default settings.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch(ParserConfigurationException ignored)
			{}
			DocumentBuilder builder = factory.newDocumentBuilder();

			InputSource is = new InputSource(new StringReader(xml));
			Document doc = builder.parse(is);
			if ( doc != null)
			{
				NodeList list =  doc.getElementsByTagName("chatmessage");
				if ( list != null)
				{
					// Taken before the loop, so when the list started empty no matching is done;
					// two messages of one thread in the same reply then each get their own row.
					Boolean haslist =( messageList.size() > 0);
					Long lastmsgid = Long.parseLong(lastMessageid);					
					// The sound plays once per reply that holds at least one message, and only
					// when the fetch asked for it.
					if ( m_playSound && list.getLength() > 0)
						General.messageArrivalSound(getApplicationContext());
					// Returning here also skips populateLIstView, leaving the current adapter in
					// place.
					if ( list.getLength() == 0) return;
					for( int i = list.getLength()-1; i >= 0; i--)
					{
						Element n = (Element)list.item(i);
						long id = Long.parseLong( Request._xmlNodeValue(n, "messageid"));
						if ( lastmsgid < id) lastmsgid =id;
						ChatMessage m = null;
						if ( haslist && (m = findExistingChatMesssage( Request._xmlNodeValue(n, "messageid"), Request._xmlNodeValue(n, "replyto"))) != null)
						{
							m.setMessageid(Request._xmlNodeValue(n, "messageid"));
							m.setMessage(General.replaceEmoji(Request._xmlNodeValue(n, "message")));
							m.setTimestamp(Request._xmlNodeValue(n, "timestamp"));
							m.setImageUrl(Request._xmlNodeValue(n, "imageurl"));
							m.setReadStatusOveride( Request._xmlNodeValue(n, "readstatus"));
						}
						else
						{
							m = new ChatMessage(Request._xmlNodeValue(n, "messageid"), Request._xmlNodeValue(n, "sendername"), Request._xmlNodeValue(n, "senderimageurl"), Request._xmlNodeValue(n, "senderid"), Request._xmlNodeValue(n, "memberid"), General.replaceEmoji(Request._xmlNodeValue(n, "message")), Request._xmlNodeValue(n, "timestamp"), Request._xmlNodeValue(n, "imageurl"), Request._xmlNodeValue(n, "sex"), Request._xmlNodeValue(n, "readstatus"), Request._xmlNodeValue(n, "groupname"), Request._xmlNodeValue(n, "groupid"), Request._xmlNodeValue(n, "replyto"));
							messageList.add(0,m);
						}
					}
					// Reached only when the loop finishes. After an exception lastMessageid keeps
					// its old value, while list updates already made remain.
					lastMessageid = lastmsgid.toString();
				}
			}
		}
		catch(Exception e)
		{e.printStackTrace();}
		// Also runs after a parse failure, so any partial changes are shown.
		populateLIstView();
	}
	
	/**
	 * Binds a new adapter over messageList itself instead of notifying the old one, and stops the
	 * refresh spinner. runOnUiThread runs it at once when called on the main thread.
	 */
	private void populateLIstView()
	{
		final MessengerActivity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				swipeLayout.setRefreshing(false);
				SearchListAdapter adapter = new SearchListAdapter();
				adapter.setMessengerActivity(activity);
				lstMessages.setAdapter(adapter);
			}
		});
	}
   
   
    private class SearchListAdapter extends ArrayAdapter<ChatMessage>{
    	MessengerActivity messengerActivity = null;
        public SearchListAdapter() {  
            super(MessengerActivity.this, R.layout.message_list_item, messageList);
            // The emoticon helper in the shared imagegetter field is recreated with each adapter,
            // that is, on every populateLIstView.
            imagegetter = new HtmlEmoticonImageHelper(mca);
        }
     
        public void setMessengerActivity( MessengerActivity m)
        {
        	messengerActivity = m;
        }


		/**
		 * Goes two parents up from the clicked view to the row layout and reads the message id
		 * stored in its txtrowid field. Returns the thread with that id, or null when the field or
		 * the id is not found.
		 */
		public ChatMessage getRowMemberChatMessage( View view)
	    {
	    	RelativeLayout ln = (RelativeLayout)view.getParent().getParent();
			if ( ln != null)
			{
				TextView txtRowNumber = (TextView)ln.findViewById(R.id.txtrowid);
				if ( txtRowNumber != null)
				{
					String messageid = txtRowNumber.getText().toString();
					for( ChatMessage c : messageList )
					{
				    	if ( c.getMessageid().equals(messageid))
				    		return c;
					}
				}
			}
			return null;
	    }
		
	    /**
	     * Finds the view itself or its nearest ancestor whose class name contains RelativeLayout,
	     * reads the row's message id and returns that thread's current index. It returns 0 when
	     * nothing matches, which selects the top thread. Looking up the index at click time keeps
	     * it right after the list has been reordered.
	     */
	    public int getRowMemberMessagePositionByLayout( View view)
	    {
	    	ViewParent p;
	    	
	    	if ( view.getClass().toString().indexOf("RelativeLayout") != -1)
	    		p = (ViewParent)view;
	    	else
	    	if ( view.getParent().getClass().toString().indexOf("RelativeLayout") != -1)
	    		p = (ViewParent)view.getParent();
	    	else
	    		p = (ViewParent)view.getParent().getParent();
	    			
	    	String s = p.getClass().toString();
		    	while( s.indexOf("RelativeLayout") == -1 && p != null)
		    	{	
		    		p = p.getParent();
		    		s = p.getClass().toString();
		    	}
			RelativeLayout ln = (RelativeLayout) p;
				
			if ( ln != null)
			{
				TextView txtRowNumber = (TextView)ln.findViewById(R.id.txtrowid);
				if ( txtRowNumber != null)
				{
					String messageid = txtRowNumber.getText().toString();
					int i =0;
					for( ChatMessage c : messageList )
					{
				    	if ( c.getMessageid().equals(messageid))
				    		return i;
				    	i++;
					}
				}
			}
			return 0;
	    }	    
        /**
         * Reuses a recycled row through its ViewHolder, then binds every field and listener again,
         * because a recycled row still shows the previous thread.
         */
        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            // Make sure we have a view to work with (may have been given null)
            final ChatMessage message = messageList.get(position);    
            ViewHolder viewHolder;
            if (itemView == null) {
                // create our view holder here
                viewHolder = new ViewHolder();
                itemView = getLayoutInflater().inflate(R.layout.message_list_item, parent, false);
                viewHolder.user_image = (CircleImageView) itemView.findViewById(R.id.user_image);
                viewHolder.attachedimage = (ImageView)itemView.findViewById(R.id.attachedimage);
                viewHolder.deletemessagethread = (ImageView)itemView.findViewById(R.id.deletemessagethread);
                viewHolder.txtusername = (TextView) itemView.findViewById(R.id.txtusername);
                viewHolder.txtMessage = (TextView) itemView.findViewById(R.id.txtMessage);
                viewHolder.txttimestamp = (TextView) itemView.findViewById(R.id.txttimestamp);
                viewHolder.txtrowid = (TextView) itemView.findViewById(R.id.txtrowid);
                itemView.setTag(viewHolder);
            } else {
                // recycle the already inflated view, and just update its data
                viewHolder = (ViewHolder) itemView.getTag();
            }

            
            // A read status containing R gives the off-white background; any other status gets a
            // fixed ARGB highlight instead.
            if ( message.getReadStatus().indexOf("R") != -1)
            	itemView.setBackgroundColor(General.getResourceColor( MessengerActivity.this, R.color.offwhite));
            else
            	itemView.setBackgroundColor(0xaaffd480);
            
            // Group threads are titled by group name, and threads with an empty group id by sender
            // name.
            if ("".equals(message.getGroupid()) )
            	viewHolder.txtusername.setText(message.getSenderName());
            else
            	viewHolder.txtusername.setText(message.getGroupName());
            viewHolder.txtMessage.setText(Html.fromHtml(message.getMessage(), imagegetter, null));
            viewHolder.txttimestamp.setText(message.getTimestamp());
            // The message id is written into the row so the click handlers can find the thread
            // later.
            viewHolder.txtrowid.setText(message.getMessageid());       
            
            // The attached-image view is only shown or hidden here; no image is loaded into it.
            if ( "".equals(message.getImageUrl()))
            	viewHolder.attachedimage.setVisibility(View.GONE);
            else
            	viewHolder.attachedimage.setVisibility(View.VISIBLE);
            
            // The drawable chosen by sex is the placeholder while the sender's picture downloads,
            // and the cache duration comes from imagecachehours.
            if ( !"".equals(message.getSenderImageUrl()))
            {
            	if ( message.getSex().equalsIgnoreCase("F")) 
            		UrlImageViewHelper.setUrlDrawable(viewHolder.user_image, message.getSenderImageUrl(), R.drawable.woman, imagecachehours);
            	else
            		UrlImageViewHelper.setUrlDrawable(viewHolder.user_image, message.getSenderImageUrl(), R.drawable.man, imagecachehours);
            	
                viewHolder.user_image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	ChatMessage m = getRowMemberChatMessage(v);
                    	if ( m != null)
                    	{
	                		Intent i = new Intent(getApplicationContext(),  LargeImageActivity.class);	
	                		i.putExtra(LargeImageActivity.IMAGE_URL, m.getSenderImageUrl());
	                		i.putExtra(LargeImageActivity.IMAGE_CAPTION, m.getSenderName());
	                		startActivity(i);                  		
                    	}		            		

               		  }
                 });          	
            }
            else
            {
            	if ( message.getSex().equalsIgnoreCase("F")) 
            		viewHolder.user_image.setImageResource(R.drawable.woman);
            	else
            		viewHolder.user_image.setImageResource(R.drawable.man);
            	// Cleared because a recycled row may still carry the picture listener of a thread
            	// that had a sender image.
            	viewHolder.user_image.setOnClickListener(null);
            }
            
            
            // The position is looked up from the row's id when clicked, not taken from getView's
            // position argument.
            viewHolder.deletemessagethread.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	int position = getRowMemberMessagePositionByLayout(v);
                	deleteMessageThread( position);
           			}
              });

            
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
               		// rowEditing is set before the editor starts, so onActivityResult knows which
               		// row the result belongs to.
               		rowEditing = getRowMemberMessagePositionByLayout(v);
	          		Intent i = new Intent(getApplicationContext(),  MessageChainHistoryEditorActivity.class);	
	            	ChatMessage m = messageList.get( rowEditing );
	        		i.putExtra( MESSAGE, m.serialize());
	        		startActivityForResult(i,0);
           		  }
              });

           // Row touches go to the activity, as the list's touches do.
           itemView.setOnTouchListener( messengerActivity);
            return itemView;  
        }
        
        class ViewHolder {
            CircleImageView user_image = null;
            ImageView attachedimage = null;
            ImageView deletemessagethread = null;            
            TextView txtusername = null;
            TextView txtMessage = null;
            TextView txttimestamp = null;
            TextView txtrowid = null;
        }
    }

	/**
	 * Opens the editor with an empty message filled in with the user's own id, picture, name and
	 * sex. rowEditing of -1 makes the result count as a new thread.
	 */
	public void btnAdd_Click(View v)
	{
	    ChatMessage message = new ChatMessage("");
	    rowEditing = -1;
	    message.setMemberid( A_mid);
	    message.setImageUrl( userimageUrl);
	    message.setSenderName( User);
	    message.setSex(usersex);
	    Intent i = new Intent(this, MessageChainHistoryEditorActivity.class);	
	    i.putExtra( MESSAGE, message.serialize());
	    startActivityForResult(i,0);
	    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_right);
	}	
	
	/**
	 * Manual refresh skips the 15-second swipe throttle; only the in-progress guard applies.
	 */
	public void btnRefresh_Click(View v)
	{
		ShowToastMessage( getResources().getString(R.string.refreshingmessages));
		getLatestMessage(false);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.message_menu, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected( item);
        // The base class sees the item first, then onMenuSelected handles it, which always returns
        // true.
        return onMenuSelected( item.getItemId());
  }


    @Override
   public boolean onMenuSelected( int menuitemid) {
 	   switch( menuitemid) {
 	   // Settings are opened for a result, so SETTINGS_UPDATED can rebuild the poll timer.
 	   case R.id.ApplicationSettings:
 			Intent openMainActivity= new Intent(getApplicationContext(), ArghonSettingsActivity.class);	
 			startActivityForResult( openMainActivity, 0);
 			overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
 	   break;	
 	   
 	   // The meetup screen replaces this one, which is finished.
 	   case R.id.launchMeetup:
			Intent setupIntent = new Intent(getApplicationContext(),  MeetupActivity.class);	
			startActivity(setupIntent);
			overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    	    finish();      
       break;	
 	   default:break;
 	   }
 	   return true;
    }
 
 
 
 	@Override
 	protected void onNewIntent(Intent intent)
 	{
 	  super.onNewIntent(intent);
	  reLogin();
 	}

// Swipe from Right on Screen = Swipe Left on Move;
//	         Left on Screen = Swipe Right on Move;
 
 	@Override
	public void onSwipeLeftToRight(View v) {
 		// A left-to-right swipe closes this screen with a slide out to the right.
 		finish();
 		slideoutOnRightSide();
	}
 	@Override
	public void onSwipeRightToLeft(View v) {
		// A right-to-left swipe opens contacts on top of this screen without finishing it.
		Intent setupIntent = new Intent(getApplicationContext(),  ContactsActivity.class);	
		startActivity(setupIntent);
		slideInOnRightSide();
	}
 	
	}
