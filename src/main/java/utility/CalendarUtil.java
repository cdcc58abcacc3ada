/*
 * Keeps a device calendar in step with a remote server. A repeating timer calls
 * synchronizeCalendar, which collects locally changed events as an XML string and, when the
 * time-of-day and elapsed-minute rules allow, passes them to _synchronizeCalendarNow for upload.
 * The server's XML reply is parsed into event elements, and each one is inserted, updated or
 * deleted through the calendar content provider, with reminders and attendees added to new events.
 * Sync state lives in a CalendarSyncSettings object that is serialized into shared preferences
 * after each exchange: the chosen calendar, the last sync date, the highest event id seen and the
 * ids the server wrote. One static instance is shared by the periodic timer, while the delayed
 * one-shot timer builds its own instance.
 */
package utility;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.valrotec.arghon.NotificationDisplayActivity;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CalendarUtil {

	private ContentResolver m_cr;
	private Context m_c;
	
	/**
	 * Periodic timer started by createCalendarSyncTimer; killCalendarSyncTimer cancels it and
	 * clears it together with the shared instance.
	 */
	private static Timer m_Timer=null;
	public static final int PRIVATE_MODE = 0;
	private SharedPreferences m_pref;
	/**
	 * Preference key that holds the serialized sync settings; the constructor restores from it and
	 * every exchange writes it back.
	 */
	private static final String CALENDAR_SYNC_INFO = "sync_calendar_info";
	/**
	 * One-shot timer for the delayed forced sync; each call replaces it, so only the latest
	 * request fires.
	 */
	private static Timer m_syncwaiting_timer=null;
	private CalendarSyncSettings syncSetting = new CalendarSyncSettings();
	/**
	 * Instance driven by the periodic timer and by updateCalendarNow; while it is null,
	 * updateCalendarNow does nothing.
	 */
	private static CalendarUtil calendarutil=null;
	/**
	 * Minimum gap in minutes between server polls outside the 6:00 to 22:00 window, used by
	 * synchronizeCalendar.
	 */
	private static Long ONE_HOUR=60L;
	/**
	 * Minute timestamp of the last exchange, kept per instance; it starts at 0, so the first
	 * elapsed-time check in synchronizeCalendar passes.
	 */
	private Long lastSyncRanTime=0L;
	/**
	 * Daytime polling gap in minutes; when only the 30-minute timer calls synchronizeCalendar, a
	 * value below 30 makes no difference.
	 */
	private static Long serverSyncFrequencyInMinutes = 60L;

	/**
	 * Accepts only 2 to 119 minutes and ignores anything else, so 90 is stored while 1 or 120
	 * leave the previous value in place.
	 */
	public static void setServerSyncFrequencyInMinutes(long m){
		if ( (m>1)&&(m<120) ){
			serverSyncFrequencyInMinutes=m;
		}
	}

	/**
	 * Current time in minutes, the unit used for every comparison against lastSyncRanTime.
	 */
	private Long _getSysIimeOnMinutes(){
		return General.getSysIimeOnMinutes();
	}
	
	/**
	 * checks if a session id invalid error occured
	 * @param responseXML
	 * @return
	 */
	public static final Boolean hasInvalidSessionIdError(String responseXML){
		// Plain substring search on the raw reply, so either error element anywhere in the text
		// counts; null gives false.
		if (responseXML != null) {
			
			if ( (responseXML.indexOf("<errorcode>-4</errorcode>")!=-1)||
					(responseXML.indexOf("<errorcode>-7</errorcode>")!=-1) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Logs in again with the user id and password saved in preferences and returns the new session
	 * id. It returns "" when no password is saved, when the login throws, or when the errorcode is
	 * not "0". On success it writes the session id and profile fields back, so later reads of
	 * key_Session_Id see the new id.
	 */
	public static String refreshSessionid(SharedPreferences m_pref){
		String sNewSessionid="";
		
		String sUserName=m_pref.getString("sUserid", null);
		String sPassword=m_pref.getString("sPassword", null);

		// Only the password is checked for null; a null user id still goes to Login.
		if (sPassword!=null){
			String responseText;
			String errorcode;
			try {
				String sGcmRegid="";
				responseText=Request.Login(sUserName, sPassword, sGcmRegid);
				errorcode=Request.GetXMLNodeValue(responseText, "errorcode");
			}
			catch (Exception ex){
				return sNewSessionid;
			}
			if ( (errorcode!=null)&&("0".equals(errorcode)) ){
				SharedPreferences.Editor editor=m_pref.edit();
				editor.putString("key_Session_Id", Request.GetXMLNodeValue(responseText, "sessionid"));
				editor.putString("sRealUsername", Request.GetXMLNodeValue(responseText, "username"));
				editor.putString("ssex", Request.GetXMLNodeValue(responseText, "sex"));
				editor.putString("userimageurl", Request.GetXMLNodeValue(responseText, "userimageurl"));
				editor.putString("twelvehourclock", Request.GetXMLNodeValue(responseText, "twelvehourclock"));
				// commit writes synchronously, so the new id is stored before the caller retries
				// its request.
				editor.commit();
				return Request.GetXMLNodeValue(responseText, "sessionid");
			}
		}
		return sNewSessionid;
	}
	
	
	/**
	 * Forces an immediate exchange on the shared instance with nothing to upload; the true flag
	 * lets it run even when no calendar has been chosen.
	 */
	public static void updateCalendarNow(){
		if (calendarutil !=null){
			calendarutil._synchronizeCalendarNow("",true);
		}
	}
	
	/**
	 * starts a timer that forces a calendar update one minute after calling this method.
	 * calling this method again cancels the pending update and restarts the waiting time
	 * @param c
	 */
	public static void setSyncEventsWaitingOnServer(final Context c){
		
		// Cancelling the earlier timer drops its pending run, so calls repeated within the minute
		// push the sync back rather than stacking several runs.
		if (m_syncwaiting_timer!=null){
			m_syncwaiting_timer.cancel();
		}
		
		m_syncwaiting_timer=new Timer();
		m_syncwaiting_timer.schedule(new TimerTask() {
        	public void run() {
        		// A fresh instance reloads the saved settings from preferences, so this works
        		// whether or not the periodic timer is running.
        		CalendarUtil calendarutil = new CalendarUtil(c);
        		calendarutil._synchronizeCalendarNow("",true);
        	}
		}, 60*1000);
	}
	
	
	/**
	 * Replaces the shared instance and starts a timer that calls synchronizeCalendar at once and
	 * then every 30 minutes; it returns true in every case.
	 */
	public static Boolean createCalendarSyncTimer(final Context c){
		calendarutil=new CalendarUtil(c);
		m_Timer=new Timer();
		
		m_Timer.schedule(new TimerTask() {
        	public void run() {
        		// The null check covers killCalendarSyncTimer clearing the instance while a run is
        		// already queued.
        		if (calendarutil!=null){
        			calendarutil.synchronizeCalendar();
        		}
        	}
		}, 0, 30*60*1000);
		
		return true;
	}
	
	public static void killCalendarSyncTimer(){
		if (m_Timer!=null){
			m_Timer.cancel();
			calendarutil=null;
			m_Timer=null;
		}
	}
	

	public CalendarUtil(Context c){
		m_c=c;
		m_cr=c.getContentResolver();
		m_pref=m_c.getSharedPreferences("com.valrotec.com.arghon.app", PRIVATE_MODE);
		String caldatasyncdata=m_pref.getString(CALENDAR_SYNC_INFO, "");
		// Without saved settings the defaults stay. The id of a chosen calendar is looked up again
		// from the owner on every construction; a removed sync ("" id) stays removed.
		if (!"".equals(caldatasyncdata)){
			syncSetting.serializeIn(caldatasyncdata);
			// If the owner no longer has a matching calendar, the lookup gives "0" rather than "",
			// so isCalendarSyncEnabled still reports true.
			if (!"".equals(syncSetting.getCalendarID()))
				syncSetting.setCalendarID(getCalendarIdFromOwner(syncSetting.getCalendarOwner()));
		}
	}
	
	/**
	 * Decides whether an exchange is due. It runs when there are local changes, or when the
	 * elapsed minutes exceed the daytime frequency by day or ONE_HOUR by night. For example, at
	 * 23:30 with 50 minutes elapsed and no local changes, the night rule needs more than 60, so
	 * nothing runs. At 14:00 with 61 minutes elapsed and the default frequency of 60, it runs.
	 */
	public void synchronizeCalendar(){

		if (isCalendarSyncEnabled()){
			String eventToUpload="";

			// between 22:00 and 6:00 the server is polled at most once an hour,
			// unless there is a new appointment on the phone to be uploaded
			Boolean sendDateToServer=false;

			Calendar t=Calendar.getInstance();
			
			// The daytime window is 6:00 inclusive to 22:00 exclusive.
			if ((t.get(Calendar.HOUR_OF_DAY)<22)&&(t.get(Calendar.HOUR_OF_DAY)>=6)){
				sendDateToServer=true;
			}
			
			// This is called on every check, even when no exchange follows, and it may raise the
			// stored highest sync id in memory.
			eventToUpload=getLocallyModifiedEvents(syncSetting.getCalID());
			long elapsed=_getSysIimeOnMinutes()-lastSyncRanTime;
			// Any non-empty result starts with "<events>" and so is longer than 10 characters; ""
			// means nothing to upload.
			if ( (eventToUpload.length()>10) || (
					(sendDateToServer==true) && elapsed > serverSyncFrequencyInMinutes )|| ( (sendDateToServer==false) &&  elapsed > ONE_HOUR) )
			{
				_synchronizeCalendarNow(eventToUpload,false);
			}
        }
				
	}

	// sync is enabled once a calendar id has been set
	private Boolean isCalendarSyncEnabled(){
		if ("".equals(syncSetting.getCalendarID()))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * stores data from a received response XML from the Arghon server
	 * @param responseXml
	 */
	public void lowLevelUpdateCalendar(String responseXml){
		if (isCalendarSyncEnabled()){
			lastSyncRanTime=_getSysIimeOnMinutes();
			processSyncResponseXML(responseXml);
			NotificationDisplayActivity.createAndSaveAlarms(m_c, m_pref, responseXml);
			SharedPreferences.Editor editor=m_pref.edit();
			syncSetting.updateLastSyncDateToNow();
			editor.putString(CALENDAR_SYNC_INFO, syncSetting.serialize());
			editor.commit();
		}
	}
	
	/**
	 * Sends the upload with the owner and last sync date, then applies the reply. Calendar rows
	 * are written first, then alarms are built from the same XML, and last the sync date is moved
	 * to now. The settings are saved at that point, including the highest id and the
	 * server-written id list set during parsing.
	 */
	public void _synchronizeCalendarNow(String eventToUpload, Boolean forceServerCheck){
		if (isCalendarSyncEnabled() || forceServerCheck)
		{
			// The stamp is taken before the request, so a failed request still delays the next
			// timed check.
			lastSyncRanTime=_getSysIimeOnMinutes();
			String sessionid=m_pref.getString("key_Session_Id", "");
			String responseXml=Request.uploadCalendarSyncEvents(sessionid, syncSetting.getCalendarOwner(),
							syncSetting.getLastSyncDateInXmlFormat(), eventToUpload);
			
			// check if bad sessionid error occured
			if (responseXml != null) {
				
				// Only -4 leads to one re-login and one retry here; if the re-login fails, the
				// retry is sent with an empty session id.
				if (responseXml.indexOf("<errorcode>-4</errorcode>")!=-1)
				{
					sessionid=refreshSessionid(m_pref);
					responseXml=Request.uploadCalendarSyncEvents(sessionid, syncSetting.getCalendarOwner(),
										syncSetting.getLastSyncDateInXmlFormat(), eventToUpload);
				}
			}			
			
			// processSyncResponseXML ignores a null reply, while the lines after it still advance
			// and save the last sync date.
			processSyncResponseXML(responseXml);
			NotificationDisplayActivity.createAndSaveAlarms(m_c, m_pref, responseXml);
			SharedPreferences.Editor editor=m_pref.edit();
			syncSetting.updateLastSyncDateToNow();
			editor.putString(CALENDAR_SYNC_INFO, syncSetting.serialize());
			editor.commit();
		}
	}
	
	
	/**
	 * Parses the reply with DOM and applies each event element in document order through
	 * InsertEventIntoCalendar. It replaces the stored list of server-written ids with this reply's
	 * ids, so getLocallyModifiedEvents skips exactly those on the next upload. It raises the
	 * highest sync id to the largest id returned. A parse failure prints the stack trace and
	 * leaves both settings untouched.
	 */
	private void processSyncResponseXML(String eventsXml){
		
		if (eventsXml!=null){
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// refuse DOCTYPE declarations where the parser supports it
				try {
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (ParserConfigurationException pce){
					// feature not supported by this parser
				}
			    DocumentBuilder builder = factory.newDocumentBuilder();
			    InputSource is = new InputSource(new StringReader(eventsXml));
			    Document doc = builder.parse(is);
			 
			    // The leading comma wraps every id in commas. For example, ids 12 and 15 give
			    // ",12,15,", which matches the ",id," search used when uploading; an event that
			    // failed returns 0 and appears as ",0,".
			    String eventsIDsUpdatedByArghonServer=",";
			    long maxEventIdProcessed=syncSetting.getLastMaxSyncID();
			    int calID=syncSetting.getCalID();
			    if (doc!=null){
			    	NodeList list = doc.getElementsByTagName("event");
				    if ( list!=null){
				    	int max=list.getLength();
				    	for (int i=0;i<max;i++)
				    	{
				    		Element n=(Element)list.item(i);
				    		long eventID=InsertEventIntoCalendar(n,calID);
				    		if (eventID>maxEventIdProcessed){
				    			maxEventIdProcessed=eventID;
				    		}
				    		eventsIDsUpdatedByArghonServer+=Long.toString(eventID)+",";
				    	}
				    }
			    }
			    syncSetting.setListOfEventsIdUpdatedByArghon(eventsIDsUpdatedByArghonServer);
			    syncSetting.setLastMaxSyncID(maxEventIdProcessed);
		    }
		    catch (Exception e){
		    	e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Builds the upload XML from provider events that match the settings' query, newest id first.
	 * Events whose id is in the server-written list are skipped. The highest id included is
	 * recorded as the last sync id. It returns "" when no event qualifies.
	 */
	private String getLocallyModifiedEvents(long calID){
		
		Boolean eventsFound=false;
		
		// The order here must match the running column index below. The first 23 columns feed the
		// XML nodes eventid through selfattendeestatus, and SYNC_DATA1 to SYNC_DATA8 then sit at
		// indexes 23 to 30.
		String[] EVENTS_PROJECTION = new String[] {
		    Events._ID,
		    Events.TITLE,
		    Events.EVENT_LOCATION,
		    Events.DESCRIPTION,
		    Events.STATUS,
		    Events.DTSTART,
		    Events.DTEND,
		    Events.EVENT_TIMEZONE,
		    Events.EVENT_END_TIMEZONE,
		    Events.ORIGINAL_ID,
		    Events.UID_2445,
		    Events.LAST_DATE,
		    Events.HAS_ATTENDEE_DATA,
		    Events.ORGANIZER,
		    Events.DELETED,
		    Events._SYNC_ID,
		    Events.DIRTY,
		    Events.DURATION,
		    Events.RRULE,
		    Events.RDATE,
		    Events.EXRULE,
		    Events.EXDATE,
		    Events.SELF_ATTENDEE_STATUS,
		    Events.SYNC_DATA1,
		    Events.SYNC_DATA2,
		    Events.SYNC_DATA3,
		    Events.SYNC_DATA4,
		    Events.SYNC_DATA5,
		    Events.SYNC_DATA6,
		    Events.SYNC_DATA7,
		    Events.SYNC_DATA8
		};
		long maxid=syncSetting.getLastMaxSyncID();
		String eventsList="<events>";
		String eventsIDsUpdatedByArghonServer=syncSetting.getListOfEventsIdUpdatedByArghon();
		String filter=syncSetting.createQueryString();
		
		try {
			Uri EVENTS_URI = Events.CONTENT_URI;
			Cursor eventCursor=m_cr.query(EVENTS_URI, EVENTS_PROJECTION,filter,null,"_id DESC");
			try {
		    while (eventCursor.moveToNext())
		    {
		    	String event="<event>\r\n";
		    	long nEventId=eventCursor.getLong(0);
		    	// The id is also read as a string, for the server-written list lookup and for the
		    	// attendee query.
		    	String sEventID=eventCursor.getString(0);
		    		
		    		String findEventid=","+sEventID+",";
		    		if ( eventsIDsUpdatedByArghonServer.indexOf(findEventid)==-1 )
		    		{
		    			int column=0;
		    			if (nEventId>maxid){maxid=nEventId;}
		    			event+=Request.createXmlNode("eventid",eventCursor.getString(column++));
					    event+=Request.createXmlNode("title", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("location", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("description",eventCursor.getString(column++));
					    event+=Request.createXmlNode("eventstatus", eventCursor.getString(column++));
					    event+=Request.createXmlNode("dtstart", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("dtend", eventCursor.getString(column++));
					    event+=Request.createXmlNode("eventtimezone", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("eventendtimezone", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("originalid", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("uid2445", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("lastdate", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("hasattendeedata", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("organizer", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("deleted", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("syncid", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("dirty", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("duration", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("rrule", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("rdate", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("exrule", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("exdate", eventCursor.getString(column++));
					    event+=Request.createXmlNodeMini("selfattendeestatus", eventCursor.getString(column++));
					    
					    // Until a sync column is known, SYNC_DATA1 to SYNC_DATA8 are offered in
					    // turn with their numbers 1 to 8, stopping at the first that
					    // setEventSyncComumnNameAndType accepts.
					    if (syncSetting.hasSyncColumn()!=true){
						    if (syncSetting.setEventSyncComumnNameAndType(eventCursor.getString(column++), 1L)!=true){
						    	if (syncSetting.setEventSyncComumnNameAndType(eventCursor.getString(column++), 2L)!=true){
						    		if (syncSetting.setEventSyncComumnNameAndType(eventCursor.getString(column++), 3L)!=true){
						    			if (syncSetting.setEventSyncComumnNameAndType(eventCursor.getString(column++), 4L)!=true){
						    				if (syncSetting.setEventSyncComumnNameAndType(eventCursor.getString(column++), 5L)!=true){
						    					if (syncSetting.setEventSyncComumnNameAndType(eventCursor.getString(column++), 6L)!=true){
						    						if (syncSetting.setEventSyncComumnNameAndType(eventCursor.getString(column++),7L)!=true){
						    							syncSetting.setEventSyncComumnNameAndType(eventCursor.getString(column++),8L);
						    						}
						    					}
						    				}
						    			}
						    		}
						    	}	
						    }
					    }
				    	
				    	event+=getEventAttendeesList(Long.parseLong(sEventID));
				    	eventsFound=true;
				    	event+="</event>\r\n";
				    	eventsList+=event;
		    		}
		    }
			} finally {
				// The finally block closes the cursor even when building a node throws; the catch
				// below then keeps the events already appended.
				eventCursor.close();
			}
		    // Reached only when the whole loop completes, so a failure part way leaves the stored
		    // highest id unchanged.
		    syncSetting.setLastMaxSyncID(maxid);
		}
		catch (Exception ex){
		    	ex.printStackTrace();
	    }
	    eventsList+="</events>\r\n";
	    // eventsFound stays false when every row was skipped, so the bare wrapper is replaced by
	    // "" and synchronizeCalendar sees nothing to upload.
	    if (eventsFound!=true){eventsList="";}
	    return eventsList;
	}	
	
	/**
	 * Applies one server event element and returns its provider id, or 0 on failure. A
	 * deletepending of "1" hands off to DeleteEventFromCalendar. Otherwise the id comes from
	 * eventid, or from a findExistingEvent match when eventid is empty; if neither gives an id, a
	 * new row is inserted. Recurring events get DURATION and RRULE, others get DTEND.
	 */
	private Long InsertEventIntoCalendar(Element n, int calID){
		long eventID=0;
		ContentValues event = new ContentValues();
		Boolean isNew=false;
		try {
				// An empty eventid marks an event the phone has not stored under a known id.
				isNew="".equals(Request._xmlNodeValue(n, "eventid"));
				
				Boolean isOwnedByServer="1".equals(Request._xmlNodeValue(n, "ownedbyserver"));
				
				if ("1".equals(Request._xmlNodeValue(n, "deletepending"))){
					
					// delete event
					return DeleteEventFromCalendar(n,calID);
					
				}
				else{
				
					if (isNew!=true){
						eventID=Long.parseLong(Request._xmlNodeValue(n, "eventid"));
					}
					else{
						// findExistingEvent returns 0 for no match, so only a real match turns an
						// apparently new event into an update.
						eventID=findExistingEvent(calID,n);
						if (eventID!=0){
							isNew=false;
						}
					}
				
					event.put(Events.CALENDAR_ID, calID);
					event.put(Events.TITLE, Request._xmlNodeValue(n, "title"));
					event.put(Events.EVENT_LOCATION, Request._xmlNodeValue(n, "location"));
					event.put(Events.DESCRIPTION, Request._xmlNodeValue(n, "description"));
					event.put(Events.STATUS, Request._xmlNodeValue(n, "eventstatus"));
					event.put(Events.DTSTART, Request._xmlNodeValue(n, "dtstart"));
					event.put(Events.ALL_DAY, Request._xmlNodeValue(n, "allday"));
					// UID_2445 is left out once the catch below has switched that setting off.
					if (syncSetting.useAllowUID_2445Colun()){	
						event.put(Events.UID_2445, Request._xmlNodeValue(n, "uid2445"));
					}
					if ("1".equals(Request._xmlNodeValue(n, "recurring")))
					{
						event.put(Events.DURATION, Request._xmlNodeValue(n, "duration"));
						event.put(Events.RRULE, Request._xmlNodeValue(n, "rrule"));
					}
					else{
						event.put(Events.DTEND, Request._xmlNodeValue(n, "dtend"));
					}
					
					// The timezone, availability, access and guest fields are set only for
					// server-owned events; on update, other events keep their current provider
					// values for these columns.
					if (isOwnedByServer){
						event.put(Events.EVENT_TIMEZONE, Request._xmlNodeValue(n, "eventtimezone"));
						if ("".equals(Request._xmlNodeValue(n, "eventendtimezone"))!=true){
							event.put(Events.EVENT_END_TIMEZONE, Request._xmlNodeValue(n, "eventendtimezone"));
						}
						event.put(Events.AVAILABILITY, Request._xmlNodeValue(n, "availability"));
						event.put(Events.ACCESS_LEVEL, Request._xmlNodeValue(n, "accesslevel"));
						event.put(Events.HAS_ATTENDEE_DATA, Request._xmlNodeValue(n, "hasattendeedata"));
						event.put(Events.HAS_EXTENDED_PROPERTIES, Request._xmlNodeValue(n, "hasextendedproperties"));
						event.put(Events.GUESTS_CAN_MODIFY, Request._xmlNodeValue(n, "guestscanmodify"));
						event.put(Events.GUESTS_CAN_INVITE_OTHERS, Request._xmlNodeValue(n, "guestscaninviteothers"));
						event.put(Events.ORGANIZER, Request._xmlNodeValue(n, "organizer"));
						event.put(Events.HAS_ALARM, Request._xmlNodeValue(n, "hasalarm"));

					}
					
					if (isNew){
						Uri uri = m_cr.insert(Events.CONTENT_URI, event);
						// The new row id is the last path segment of the returned URI.
						eventID = Long.parseLong(uri.getLastPathSegment());
						// The reminder, the organizer entry and the attendee rows are added only
						// when the event is inserted; an update leaves them as they are.
						InsertEventReminder(n,eventID);
						if ("reminder".equals(Request._xmlNodeValue(n, "type"))!=true){
							// we add ourselves as an attendee/organizer
							addAttendee(m_cr,eventID, Request._xmlNodeValue(n, "name"),Request._xmlNodeValue(n, "organizer"),
										Attendees.ATTENDEE_STATUS_ACCEPTED,Attendees.RELATIONSHIP_ORGANIZER,Attendees.TYPE_NONE);
							NodeList list = n.getElementsByTagName("attendee");
							if ( list!=null){
								int max=list.getLength();
								// Attendee elements are inserted from last to first.
								for (int i=max-1;i>=0;i--)
								{
									Element attendee=(Element)list.item(i);
									InsertEventAttendeeIntoCalendar(attendee,eventID);
								}
							}
						}
					}
					else{
						Uri updateUri = null;
						updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);					
						m_cr.update(updateUri, event, null, null);
					}
			
					return eventID;
				}
		}
		catch (Exception ex){
			// When the error mentions uid2445, the setting is turned off, the column is dropped
			// and the same insert or update is tried once more. Any other error, or a second
			// failure, returns 0.
			if (ex.getMessage().indexOf("uid2445")!=-1){
				// this platform rejects the UID_2445 column, so it is left out from now on
				syncSetting.setAllowUID_2445Colun(false);
				event.remove(Events.UID_2445);
				try {
					if (isNew){
						Uri uri = m_cr.insert(Events.CONTENT_URI, event);
						eventID = Long.parseLong(uri.getLastPathSegment());
						InsertEventReminder(n,eventID);
						if ("reminder".equals(Request._xmlNodeValue(n, "type"))!=true){
							// we add ourselves as an attendee/organizer
							addAttendee(m_cr,eventID, Request._xmlNodeValue(n, "name"),Request._xmlNodeValue(n, "organizer"),
										Attendees.ATTENDEE_STATUS_ACCEPTED,Attendees.RELATIONSHIP_ORGANIZER,Attendees.TYPE_NONE);
							NodeList list = n.getElementsByTagName("attendee");
							if ( list!=null){
								int max=list.getLength();
								for (int i=max-1;i>=0;i--)
								{
									Element attendee=(Element)list.item(i);
									InsertEventAttendeeIntoCalendar(attendee,eventID);
								}
							}
						}
					}
					else{
						Uri updateUri = null;
						updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);					
						m_cr.update(updateUri, event, null, null);
					}
			
					return eventID;
				}
				catch (Exception ex2){
					ex2.printStackTrace();
				}
			}
			else{
				ex.printStackTrace();
			}
		}
		return 0L;
	}
	
	/**
	 * Builds an attendees XML block from the provider's rows for the event. The wrapper tags are
	 * always present, so an event without attendees, or a failed query, yields an empty block.
	 */
	private String getEventAttendeesList(long eventID){
		// return an attendee list in XML format
		String listOfAttendees="	<attendees>\r\n";
		
		String[] EVENTS_PROJECTION = new String[] {
		    Attendees.EVENT_ID,
		    Attendees.ATTENDEE_NAME,
		    Attendees.ATTENDEE_EMAIL,
		    Attendees.ATTENDEE_STATUS,
		    Attendees.ATTENDEE_RELATIONSHIP,
		    Attendees.ATTENDEE_TYPE
		};
		try {
			Uri EVENTS_URI = Attendees.CONTENT_URI;
			String filter=Attendees.EVENT_ID+"="+eventID;
			Cursor eventCursor=m_cr.query(EVENTS_URI, EVENTS_PROJECTION,filter,null,null);
			try {
		    while (eventCursor.moveToNext())
		    {
		    	String attendee="	<attendee>\r\n";
		    	int column=0;
		    	attendee+="	"+Request.createXmlNode("eventid",eventCursor.getString(column++));
		    	attendee+="	"+Request.createXmlNode("attendeename",eventCursor.getString(column++));
		    	attendee+="	"+Request.createXmlNode("attendeeemail",eventCursor.getString(column++));
		    	attendee+="	"+Request.createXmlNodeMini("attendeestatus", eventCursor.getString(column++));
		    	attendee+="	"+Request.createXmlNodeMini("attendeerelationship", eventCursor.getString(column++));
		    	attendee+="	"+Request.createXmlNodeMini("attendeetype", eventCursor.getString(column++));
		    	attendee+="	</attendee>\r\n";
		    	listOfAttendees+=attendee;
			}
			} finally {
				eventCursor.close();
			}
		}
		catch (Exception ex){
		    	ex.printStackTrace();
	    }
		return listOfAttendees+"</attendees>\r\n";
	}
	
	/**
	 * Returns the _ID of the first calendar whose owner account equals owner, as a string. It
	 * returns "0" when none matches or the query fails. The owner is passed as a selection
	 * argument.
	 */
	private String getCalendarIdFromOwner(String owner){
		
		String[] EVENTS_PROJECTION = new String[] {
			    Calendars._ID
			};

		String filter=" " + Calendars.OWNER_ACCOUNT + "=?";
		try {
			Uri EVENTS_URI = Calendars.CONTENT_URI;
			Cursor eventCursor=m_cr.query(EVENTS_URI, EVENTS_PROJECTION,filter,new String[] {owner},null);
			try {
		    if (eventCursor.moveToNext()){
		    	return eventCursor.getString(0);
		    }
			} finally {
				eventCursor.close();
			}
		}
		catch (Exception ex){
	    	ex.printStackTrace();
		}
		return "0"; 
	}

	// returns eventid with match in the database
	private long findExistingEvent(int calId,Element n){
		String[] EVENTS_PROJECTION = new String[] {
			    Events._ID,
			    Events.TITLE,
			    Events.DTSTART,
			    Events.CALENDAR_ID
		};

		String uid2445=Request._xmlNodeValue(n, "uid2445");
		String strEventID=Request._xmlNodeValue(n, "eventid");
		String strDescription = Request._xmlNodeValue(n, "description");
	 	String strTitle = Request._xmlNodeValue(n, "title");
		
		try {
			if ("".equals(strEventID)!=true){
				return Long.parseLong(strEventID);
			}
			else{
				try{
					// An empty uid2445 skips the uid query. If that query throws, the catch below
					// lets control reach the text match.
					if ("".equals(uid2445)!=true){
						String filter=" " + Events.CALENDAR_ID + "="+calId+" and " +
																Events.UID_2445 + "=? "
																;
						Uri EVENTS_URI = Events.CONTENT_URI;
						Cursor eventCursor=m_cr.query(EVENTS_URI, EVENTS_PROJECTION,filter,new String[] {uid2445},"_id ASC");
						try {
					    if (eventCursor.moveToNext()){
					    	return eventCursor.getLong(0);
					    }
						} finally {
							eventCursor.close();
						}
					    // where events keep their uid, an event with another uid is a new one
					    if (syncSetting.useAllowUID_2445Colun()){
					    	return 0;
					    }
					}
				}
				catch (Exception ex){
					// the uid2445 column is not available on every platform
				}
				// fall back to matching on description (when there is one) or title
				strDescription=strDescription.replace("'","''");
				strTitle=strTitle.replace("'","''");

					String filter=" " + Events.CALENDAR_ID + "="+calId+" and " +
																	" (" + ("".equals(strDescription) ? "" : Events.DESCRIPTION + " = '" + strDescription + "' or ") +
																	Events.TITLE + "='" + strTitle + "') "
																;
						Uri EVENTS_URI = Events.CONTENT_URI;
						Cursor eventCursor=m_cr.query(EVENTS_URI, EVENTS_PROJECTION,filter,null,"_id ASC");
						try {
					    if (eventCursor.moveToNext()){
					    	return eventCursor.getLong(0);
					    }
						} finally {
							eventCursor.close();
						}
			}
		}
		catch (Exception ex){
	    	ex.printStackTrace();
		}
		return 0L;
	}

	
	/**
	 * Deletes the provider row named by eventid, or the row findExistingEvent matches. The
	 * returned id joins the server-written list and the highest-id check in
	 * processSyncResponseXML; 0 is returned on failure.
	 */
	private long DeleteEventFromCalendar(Element n,int calId){
		try {
			Long eventID=0L;
			String strEventID=Request._xmlNodeValue(n, "eventid");
			if ("".equals(strEventID)!=true){
				eventID=Long.parseLong(strEventID);
			}
			else{
				String uid2445=Request._xmlNodeValue(n, "uid2445");
				eventID=findExistingEvent(calId,n);
			}
			
			Uri deleteUri = null;
			deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);
			
			m_cr.delete(deleteUri, null, null);
			
			return eventID;
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		return 0L;
	}
	
	/**
	 * Inserts one attendee row and returns its id from the result URI. It returns 0 when both name
	 * and email are empty, or when the insert fails. The name is stored only when non-empty, while
	 * the email is always put.
	 */
	private long addAttendee(ContentResolver cr, long eventId, String name, String email, int status, int relationship, int type) {
		
		Uri uri = Attendees.CONTENT_URI;
		ContentValues event = new ContentValues();
		try{
			if (("".equals(name))&&("".equals(email))){
				return 0;
			}
			event.put(Attendees.EVENT_ID, eventId);
			if ("".equals(name)!=true){
				event.put(Attendees.ATTENDEE_NAME, name);
			}
			event.put(Attendees.ATTENDEE_EMAIL, email);
			event.put(Attendees.ATTENDEE_STATUS, status);
			event.put(Attendees.ATTENDEE_RELATIONSHIP, relationship);
			event.put(Attendees.ATTENDEE_TYPE, type);
			Uri result = cr.insert(uri, event);
			return ContentUris.parseId(result);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		return 0L;
	}	

	/**
	 * adds an alert reminder using the reminderminutes value of the xml node
	 * @param n
	 * @param eventID
	 * @return
	 */
	private long InsertEventReminder(Element n, long eventID) {
		ContentValues values = new ContentValues();
		try{
			values.put(Reminders.MINUTES, Long.parseLong(Request._xmlNodeValue(n, "reminderminutes")));
			values.put(Reminders.EVENT_ID, eventID);
			values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
			Uri result = m_cr.insert(Reminders.CONTENT_URI, values);
			return ContentUris.parseId(result);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		return 0L;
	}	
	
	/**
	 * Status, relationship and type must parse as ints; otherwise the attendee is skipped and 0 is
	 * returned.
	 */
	private long InsertEventAttendeeIntoCalendar(Element n, long eventID){
		try {
			return addAttendee(m_cr,eventID, Request._xmlNodeValue(n, "attendeename"),Request._xmlNodeValue(n, "attendeeemail"),
					Integer.parseInt(Request._xmlNodeValue(n, "attendeestatus")),Integer.parseInt(Request._xmlNodeValue(n, "attendeerelationship")),
					Integer.parseInt(Request._xmlNodeValue(n, "attendeetype")));
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		return 0L;
	}
}
