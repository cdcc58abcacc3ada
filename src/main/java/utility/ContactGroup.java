/*
 * Holds one contact group's name, id and feature settings as strings. It converts them to and from
 * a backspace-separated string and renders a group XML fragment through Request.createXmlNodeMini.
 * Access is handled apart from the rest: getAccess reads "1" as true and setAccess writes "1" or
 * "0", but the defaults and the six-argument constructor store "N". Access is serialized last and
 * is left out of the XML.
 */
package utility;

public class ContactGroup 
{
	String Name = "";
	String Groupid = "0";
	String Access = "N";
	String Calendaraccess = "N";
	String Enablefiles = "1";
	String Enablemessages = "0";
	String Appointments= "0";
	
	public ContactGroup()
	{
		// just populates the defaults...
	}
	public ContactGroup(String serializeddata)
	{
		if(serializeddata!=null)
		{
			// Input of three characters or fewer is ignored and the defaults stay.
			if(serializeddata.length()>3) serializeIn(serializeddata);
		}		
	}
	public ContactGroup(String name,String groupid,String access)
	{
		// No null replacement here; the other settings keep their defaults.
		this.Name = name;
		this.Groupid = groupid;
		this.Access = access;
	}
	public ContactGroup(String name,String groupid,String calendaraccess,String enablefiles,String enablemessages,String appointments)
	{
		this.Name = name;
		this.Groupid = groupid;
		// "N" makes getAccess return false until setAccess is called.
		this.Access = "N";
		this.Calendaraccess = calendaraccess;
		this.Enablefiles = enablefiles;
		this.Enablemessages = enablemessages;
		this.Appointments = appointments;
	}
	public String serialize()
	{
		// Access comes last, not in declaration order; serializeIn reads the pieces in this same
		// order. The "\bEOF" suffix keeps an empty Access from being dropped by split.
		return  Name + "\b" + 
				Groupid + "\b" + 
				Calendaraccess + "\b" +
				Enablefiles + "\b" + 
				Enablemessages + "\b" + 
				Appointments + "\b" + 
				Access + "\bEOF";
	}
	public void serializeIn(String indata)
	{
		if(indata!=null)
		{
			String n[] = indata.split("\b");
			// Fewer than seven pieces leaves every field unchanged.
			if(n.length>=7)
			{
				int c = 0;
				Name 			= n[c++];
		 		Groupid			= n[c++];
	 			Calendaraccess 	= n[c++];
				Enablefiles 	= n[c++];
				Enablemessages 	= n[c++];
 				Appointments 	= n[c++];
 				Access 			= n[c++];
			}
		}
	}
	public String getName() 
	{
		return Name;
	}	
	public void setName(String name) 
	{
		Name = name;
	}
	public String getGroupid() {
		return Groupid;
	}
	public void setGroupid(String groupid) {
		Groupid = groupid;
	}
	public Boolean getAccess() {
		// Only "1" is true; the default "N" and "0" both give false.
		return "1".equals(Access);
	}
	public void setAccess(Boolean access) {
		Access =(access)? "1" : "0";
	}
	public String getCalendaraccess() {
		return Calendaraccess;
	}
	public void setCalendaraccess(String calendaraccess) {
		Calendaraccess = calendaraccess;
	}
	public String getEnablefiles() {
		return Enablefiles;
	}
	public void setEnablefiles(String enableFiles) {
		Enablefiles = enableFiles;
	}
	public String getEnablemessages() {
		return Enablemessages;
	}
	public void setEnablemessages(String enablemessages) {
		Enablemessages = enablemessages;
	}
	public String getAppointments() {
		return Appointments;
	}
	public void setAppointments(String appointments) {
		Appointments = appointments;
	}
	public String getAsXML() 
	{
		// Access is not emitted; only the name, the id and the four settings are.
		String payload = 	"<group>" + 
							Request.createXmlNodeMini("groupname", Name) + 
							Request.createXmlNodeMini("groupid", Groupid) +
							Request.createXmlNodeMini("calendaraccess", Calendaraccess) +
							Request.createXmlNodeMini("enablefiles", Enablefiles) +
							Request.createXmlNodeMini("enablemessages", Enablemessages) +
							Request.createXmlNodeMini("appointments", Appointments) +
							"</group>";
		return payload;
	}
}
