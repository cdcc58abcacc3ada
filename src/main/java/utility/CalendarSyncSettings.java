/*
 * Holds the sync state of one device calendar and turns it into the selection filter used to find
 * events changed since the last sync. The state is stored as a backspace-separated string written
 * by serialize and read back by serializeIn. Which extra column carries a change timestamp, and
 * whether it holds XML-style dates or epoch milliseconds, is detected once from a sample value by
 * setEventSyncComumnNameAndType and then kept until reset. createQueryString combines the calendar
 * id, the highest event id seen, a window two days back and, when a sync column is known, a
 * comparison against the last sync date.
 */
package utility;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarSyncSettings
{
	private String CalendarID="";
	private String CalendarName="";
	private String CalendarOwner="";
	private String ListOfEventsIdUpdatedByArghon="";
	private String Syncmethod="";
	private Long LastMaxSyncID=0L;
	private Long LastSysncDate=1293840000000L;

	private String SyncColumnName="";
	/**
	 * "0" below SDK version 17 and "1" from 17 on; useAllowUID_2445Colun reads it back as a
	 * Boolean.
	 */
	private String AllowUID_2445Colun=General.getSDKVersion() < 17 ? "0" : "1";
	
	public Boolean hasSyncColumn()
	{
		// True once a sync method has been detected or loaded, which also means SyncColumnName is
		// set.
		return !"".equals(Syncmethod);
	}
	public void reset()
	{
		 CalendarID="";
		 CalendarName="";
		 CalendarOwner="";
		 ListOfEventsIdUpdatedByArghon="";
		 Syncmethod="";
		 LastMaxSyncID=0L;
		 LastSysncDate=654471202000L;
		 SyncColumnName="";
		 
		AllowUID_2445Colun=General.getSDKVersion() < 17 ? "0" : "1";
		
	}
	public Boolean useAllowUID_2445Colun()
	{
		return "1".equals(AllowUID_2445Colun);
	}
	public void setAllowUID_2445Colun(Boolean on) {
		AllowUID_2445Colun=on?"1":"0";
	}

	public String serialize()
	{
		// The nine fields are followed by an extra empty field and "EOD", so the text
		// "5\bHome\b..." splits into 11 parts. The trailing "EOD" stops split from dropping the
		// empty field, which is what lets serializeIn see more than 10 parts.
		return CalendarID + "\b" + CalendarName + "\b" + CalendarOwner + "\b" + LastMaxSyncID.toString() + "\b"
				   + ListOfEventsIdUpdatedByArghon + "\b" + Syncmethod + "\b"
				   + LastSysncDate.toString()  + "\b"
				   + SyncColumnName + "\b"
				   + AllowUID_2445Colun + "\b"
				   + "\bEOD";
		
		
	}
	public void serializeIn(String data)
	{
		if (data==null)
			return;
		// split keeps empty fields in the middle, so empty ids and names keep their positions.
		String[] n=data.split("\b");
		int i=0;
		// At least seven parts are needed; shorter data leaves every field unchanged.
		if (n.length>6)
		{
			CalendarID=n[i++];
			CalendarName=n[i++];
			CalendarOwner=n[i++];
			// A non-numeric id or date field throws NumberFormatException out of this method,
			// leaving the fields before it already overwritten.
			LastMaxSyncID=Long.parseLong(n[i++]);
			ListOfEventsIdUpdatedByArghon=n[i++];
			Syncmethod=n[i++];
			LastSysncDate=Long.parseLong(n[i++]);
			SyncColumnName=n.length>i ? n[i++] : "";
			// Data without the trailing empty field and EOD keeps the SDK-based default.
			if (n.length>10)
			{
				AllowUID_2445Colun=n[i++];
			}
			// Keeps the rule that a column name exists only together with a sync method.
			if ("".equals(Syncmethod))
				SyncColumnName="";
		}
		
	}
	public String getLastSyncDateInXmlFormat()
	{
		return _convertEpochToXmlDate(LastSysncDate) ;
	}
	
	public String get3DaysAgoAsEpoch()
	{
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Goes back two calendar days, keeping the time of day; the lenient Calendar rolls into
		// the previous month, so day 1 becomes the second-to-last day of the previous month.
		cal.set(Calendar.DAY_OF_MONTH, day-2);
		Long LastSysncDate=cal.getTimeInMillis();
		
		return LastSysncDate.toString();
		
	}
	public void updateLastSyncDateToNow()
	{
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		TimeZone tz = cal.getTimeZone();
		LastSysncDate  = date.getTime();
		
	    // shift the local time by the zone's offset from UTC
	    int offsetFromUTC = tz.getOffset(LastSysncDate) / 1000;
	    // Both branches subtract the zone offset: at +3600 seconds, 3,600,000 ms are taken off,
	    // and at -18000 seconds, 18,000,000 ms are added.
	    if (offsetFromUTC < 0)
	    	LastSysncDate = LastSysncDate + (offsetFromUTC * -1000);
	    else
	    	LastSysncDate = LastSysncDate - (offsetFromUTC * 1000);
		
	}
	String _convertEpochToXmlDate(long millisecondsGmt)
    {
        String s;
        try
        {
	        Calendar time = Calendar.getInstance();
	        // Formats in the default time zone, giving a 19-character value of the form
	        // yyyy-MM-ddTHH:mm:ss, or "_NaD_" if anything throws.
	        time.setTimeInMillis(millisecondsGmt);
	        Date d = time.getTime();
	        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        s = formatter.format(d);
	        s=s.replace(" ", "T");
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	s="_NaD_";
        }
        return s;
    }
	long _convertXmlDateToEpoch(String date)
    {
		long l=0;
		if (date==null || "".equals(date))
			return l;
		
       String s;
       try
       {
    	   // Every "T" is replaced, not only the date separator; a null or empty input or a parse
    	   // failure returns 0.
    	   s=date.replace("T"," ");
 
    		   Format formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
 	          Date d = (Date)formatter.parseObject(s);
 	          l=d.getTime();
       }
       catch (Exception e)
       {
    	   e.printStackTrace();
       }
       return l;
        
    }
	long _convertStringDateToEpoch(String date)
    {
		long l=0;
		if (date==null || "".equals(date))
			return l;
		
       try
       {
    	   // Plain millisecond strings only; a parse failure is printed and 0 is returned.
    	   l=Long.parseLong(date);
       }
       catch (Exception e)
       {
    	   e.printStackTrace();
       }
       return l;
        
    }
    private Boolean isXmlSyncDate(String date)
    {
    	if (date==null || "".equals(date))
    		return false;
    	// The value has to be 19 to 24 characters long, and the next line checks a dash at index 4
    	// and at index 7 and a T at index 10, as in yyyy-MM-ddTHH:mm:ss.
    	if (date.length()<19 || date.length()>24) // just incase hours is more than 2 digist, which it never will be, but just incose
    		return false;
    	if (date.indexOf("-")!=4 || date.indexOf("-",5)!=7 || date.indexOf("T")!=10)
    		return false;
    	return true;
    }

    public String createQueryString()
    {
    	// With id 5 and LastMaxSyncID 100 this starts " calendar_id=5 and (((deleted=1 or dirty=1)
    	// and dtstart>STARTDATE) or _id>100 ", and the outer parenthesis is closed by whichever
    	// branch below runs.
    	String filter=" calendar_id=" + CalendarID + " and (((deleted=1 or dirty=1) and dtstart>STARTDATE) or _id>" + LastMaxSyncID.toString() + " ";
    	filter=filter.replace("STARTDATE", get3DaysAgoAsEpoch());
    	if (!"".equals(SyncColumnName))
    	{
    		filter=filter + " or " + SyncColumnName + " > ";
    		if ("EPOCHDATE".equals(Syncmethod))
    			filter=filter + (LastSysncDate + TimeZone.getDefault().getOffset(LastSysncDate)) +  ")";
    		else
    			filter=filter + "'" + _convertEpochToXmlDate(LastSysncDate) +  "' )";
    	}
    	else
    		filter=filter + ")";
    	
    	return filter;
    }

    
    private Boolean isEpochSyncDate(String date)
    {
    	long epocDate;
    	if (date==null || "".equals(date))
    		return false;
    	long n=0;
       try
       {
    	   n=Long.parseLong(date);
       }
       catch (Exception e)
       {
    	   e.printStackTrace();
    	   return false;
       }
       // A value counts as epoch milliseconds only if it lies between the fixed lower bound and
       // five seconds after now.
       epocDate=Calendar.getInstance().getTimeInMillis() + 5000; // little buffer just to be sure
       
       if (n > 1230768000000L 
    		   && n < epocDate)
    	   return true;
       else
    	   return false;
    }
    
    
    public Boolean setEventSyncComumnNameAndType(String date, Long SyncColumnNo)
    {
    	// Detection is sticky: once a method is set, any sample returns true without being
    	// checked.
    	if (!"".equals(Syncmethod))
    		return true;	
    	if (date==null || "".equals(date))
    	{
    		return false;
    	}
    	
    	// The XML form is tried first, so a value that passes both checks is treated as XMLDATE.
    	if (isXmlSyncDate(date))
    	{
    		SyncColumnName="sync_data" + SyncColumnNo.toString();
    		Syncmethod="XMLDATE";
    		return true;
    	}
    	else if (isEpochSyncDate(date))
    	{
    		SyncColumnName="sync_data" + SyncColumnNo.toString();
    		Syncmethod="EPOCHDATE";
    		return true;
    	}
        	
    	return false;

    	
    }
	public int getCalID() {
		// Throws NumberFormatException while CalendarID is still the empty default.
		return Integer.parseInt(CalendarID);
	}

	public String getCalendarID() {
		return CalendarID;
	}
	public void setCalendarID(String calendarID) {
		CalendarID = calendarID;
	}


	public String getCalendarName() {
		return CalendarName;
	}
	public void setCalendarName(String calendarName) {
		CalendarName = calendarName;
	}
	public String getCalendarOwner() {
		return CalendarOwner;
	}
	public void setCalendarOwner(String calendarOwner) {
		CalendarOwner = calendarOwner;
	}
	public String getListOfEventsIdUpdatedByArghon() {
		return ListOfEventsIdUpdatedByArghon;
	}
	public void setListOfEventsIdUpdatedByArghon(
			String listOfEventsIdUpdatedByArghon) {
		ListOfEventsIdUpdatedByArghon = listOfEventsIdUpdatedByArghon;
	}
	public String getSyncmethod() {
		return Syncmethod;
	}

	public void setSyncmethod(String syncmethod) {
		Syncmethod = syncmethod;
	}

	public long getLastMaxSyncID() {
		return LastMaxSyncID;
	}

	public void setLastMaxSyncID(long lastMaxSyncID) {
		LastMaxSyncID = lastMaxSyncID;
	}
	public long getLastSysncDate() {
		return LastSysncDate;
	}
	public void setLastSysncDate(long lastSysncDate) {
		LastSysncDate = lastSysncDate;
	}

}
