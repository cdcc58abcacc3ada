/*
 * Holds one contact's profile, permissions and local state as strings, and converts it between
 * three forms. serialize and serializeIn round-trip every field through a backspace-delimited
 * string whose positional order both methods must share. getAsXML builds a contact element for
 * requests from a subset of the fields through Request.createXmlNodeMini. The Boolean-style
 * accessors read flag strings such as "1", "Y" or a status code, so the raw setters and the flag
 * helpers share the same fields. init fills only the summary fields and leaves the rest untouched.
 */
package utility;

public class ArghonContact {

	/**
	 * Every field starts as a non-null string, so the concatenation in serialize and getAsXML
	 * writes the text "null" only if a setter has stored null.
	 */
	String Name="";
	String Id="0";
	String Checked = "N";// used for local purpose in the selection process
	String Sex="";
	String ImageUrl="";
	String Phone="";
	String Groups= "";
	String Isbusinesscontact = "0";
	String loadXml = ""; // used for local purpose only, not sent in getAsXML
	String Contactmemberid= "0";
	String Firstname= "";
	String Lastname= "";
	String Middlename= "";
	String Nickname= "";
	String Cellphone= "";
	String Email= "";
	String Street= "";
	String City= "";
	String Stateprovince= "";
	String Postalcode= "";
	String Countrycode= "";
	String Birthday= "";
	String Anniversary= "";
	String Company= "";
	String Jobtitle= "";
	String Department= "";
	String Bphone= "";
	String Bstreet= "";
	String Bcity= "";
	String Bstateprovince= "";
	String Bpostalcode= "";
	String Bcountrycode= "";
	/**
	 * Calendaraccess defaults to "N" while the Enable flags default to "1"; no helper in this
	 * class interprets Calendaraccess.
	 */
	String Calendaraccess= "N";
	String Enablefiles= "1";
	String Enablemessages= "1";
	String Enableappointments= "1";
	String Enablechat= "1";
	String Enablesharing= "1";
	/**
	 * Status codes read by the helpers below: "2" means interactive, "3" means a circle invite was
	 * extended, and "1" is what setIsInteractive(false) writes.
	 */
	String Status = "1";
	String Online = "0";
	/**
	 * "0" here makes isArghonUser return false; any other value, including empty, makes it true.
	 */
	String ArghonMemberId = "0";
	/**
	 * Starts empty, and setChannelAccessBoolean leaves an empty value untouched, so the Boolean
	 * switch has an effect only after setChannelAccess or serializeIn has stored a value.
	 */
	String ChannelAccess = "";
	String Relationship = "";
	String EmergencyContact = "0";
	
	// null constructor
	public ArghonContact(){}
	
	// constructor based on serialize string
	public ArghonContact(String serializeddata){
		// Null and strings of 12 characters or fewer are ignored, leaving every default in place;
		// longer strings are still skipped by serializeIn if they split into fewer than 40 pieces.
		if (serializeddata != null && serializeddata.length() > 12)
			serializeIn(serializeddata);
	}
	
	// constructor based on initialization
	public ArghonContact(String name,
			String id,
			String status,
			String sex,
			String imageurl,
			String phone,
			String channelaccess,
			String arghonuserid,
			String online){
		
		// Same as calling init on a default contact, so Cellphone, still empty, ends up equal to
		// phone.
		init(name, id, status, sex, imageurl, phone, channelaccess, arghonuserid, online);
		
	}
	
	/**
	 * Maps null to empty so init never stores null in the fields it sets.
	 */
	private String notNull(String value){
		if (value == null)
			return "";
		else
			return value;
	}
	
	/**
	 * Positions here are the indices serializeIn reads, so a field added or moved must change in
	 * both methods. The trailing +EOF piece stops String.split from dropping empty trailing
	 * fields; without it, an empty Checked would make the result shorter than expected. With 44
	 * fields plus the marker there are 45 pieces, index 44 being +EOF. A value containing a
	 * backspace shifts every later index.
	 */
	public String serialize(){
		// fields are separated by the backspace character \b
		return Name 
				+ "\b" + loadXml
				+ "\b" + Id
				+ "\b" + Sex
				+ "\b" + ImageUrl
				+ "\b" + Phone
				+ "\b" + Isbusinesscontact
				+ "\b" + Contactmemberid
				+ "\b" + Firstname
				+ "\b" + Lastname
				+ "\b" + Middlename
				+ "\b" + Nickname
				+ "\b" + Cellphone
				+ "\b" + Email
				+ "\b" + Street
				+ "\b" + City
				+ "\b" + Stateprovince
				+ "\b" + Postalcode
				+ "\b" + Countrycode
				+ "\b" + Birthday
				+ "\b" + Anniversary
				+ "\b" + Company
				+ "\b" + Jobtitle
				+ "\b" + Department
				+ "\b" + Bphone
				+ "\b" + Bstreet
				+ "\b" + Bcity
				+ "\b" + Bstateprovince
				+ "\b" + Bpostalcode
				+ "\b" + Bcountrycode
				+ "\b" + Calendaraccess
				+ "\b" + Enablefiles
				+ "\b" + Enablemessages
				+ "\b" + Enableappointments
				+ "\b" + Enablechat
				+ "\b" + Enablesharing
				+ "\b" + Groups
				+ "\b" + Status
				+ "\b" + Online
				+ "\b" + ArghonMemberId
				+ "\b" + ChannelAccess
				+ "\b" + Relationship
				+ "\b" + EmergencyContact				
				+ "\b" + Checked
				+ "\b" + "+EOF";
		
	}
	
	public void serializeIn(String data){
		
		if (data!= null){
			// The pattern is the actual backspace character, which the regex engine matches
			// literally, not the regex word-boundary escape.
			String[] sliced = data.split("\b");
			// Forty pieces cover indices 0 to 39, up to ArghonMemberId, so data without the last
			// four fields still loads; anything shorter leaves the object unchanged.
			if (sliced.length >= 40){
				Name = sliced[0];
				loadXml = sliced[1];
				Id = sliced[2];
				Sex = sliced[3];
				ImageUrl = sliced[4];
				Phone = sliced[5];
				Isbusinesscontact = sliced[6];
				Contactmemberid = sliced[7];
				Firstname = sliced[8];
				Lastname = sliced[9];
				Middlename = sliced[10];
				Nickname = sliced[11];
				Cellphone = sliced[12];
				Email = sliced[13];
				Street = sliced[14];
				City = sliced[15];
				Stateprovince = sliced[16];
				Postalcode = sliced[17];
				Countrycode = sliced[18];
				Birthday = sliced[19];
				Anniversary = sliced[20];
				Company = sliced[21];
				Jobtitle = sliced[22];
				Department = sliced[23];
				Bphone = sliced[24];
				Bstreet = sliced[25];
				Bcity = sliced[26];
				Bstateprovince = sliced[27];
				Bpostalcode = sliced[28];
				Bcountrycode = sliced[29];
				Calendaraccess = sliced[30];
				Enablefiles = sliced[31];
				Enablemessages = sliced[32];
				Enableappointments = sliced[33];
				Enablechat= sliced[34];
				Enablesharing= sliced[35];
				Groups = sliced[36];
				Status = sliced[37];
				Online = sliced[38];
				ArghonMemberId = sliced[39];
				// These trailing fields keep their current values when the data stops before them.
				if (sliced.length > 40) ChannelAccess = sliced[40];
				if (sliced.length > 41) Relationship = sliced[41];
				if (sliced.length > 42) EmergencyContact = sliced[42];
				if (sliced.length > 43) Checked = sliced[43];
				// An empty Phone falls back to Cellphone, mirroring init, which fills an empty
				// Cellphone from Phone.
				if ("".equals(Phone))
					Phone = Cellphone;
			}
			
		}
		
	}
	
	/**
	 * Sets only the summary fields and clears loadXml; every other field keeps what it held, so
	 * calling it on a loaded contact updates it in place.
	 */
	public void init(String name,
			String id,
			String status,
			String sex,
			String imageurl,
			String phone,
			String channelaccess,
			String arghonuserid,
			String online){
			Name=notNull(name);
			Id= notNull(id);
			Status = notNull(status);
			Sex= notNull(sex);
			ImageUrl= notNull(imageurl);
			Phone= notNull(phone);
			loadXml="";
			ChannelAccess = notNull(channelaccess);
			ArghonMemberId = notNull(arghonuserid);
			Online = notNull(online);
			// Copied only while still empty: a fresh contact given phone "555" ends with Cellphone
			// "555", while one that already had a cellphone keeps it.
			if ("".equals(Cellphone))
				Cellphone = Phone;
	}
	
	
	public void setLoadXML(String xml){
		loadXml = xml;
	}
	
	public String getLoadXML(){
		return loadXml;
	}
	
	/**
	 * True when loadXml is empty, that is before setLoadXML stores anything or after init clears
	 * it; a null stored through setLoadXML throws NullPointerException here.
	 */
	public Boolean isXmlExpanded(){
		if (loadXml.length()==0)
			return true; // we will expand!
		else
			return false;
	}
	
	public String getEnablesharing(){
		return Enablesharing;
	}
	
	public String getChannelAccess(){
		return ChannelAccess;
	}
	
	//set based on "Boolean" on/off switch(1 or 0)
	public void setChannelAccessBoolean(Boolean access){
		// Rewrites only a non-empty value, to "1" or "0"; when ChannelAccess is empty the call
		// does nothing, and a null argument throws NullPointerException on unboxing only in the
		// non-empty case.
		if (!"".equals(ChannelAccess)){
			if (access)
				ChannelAccess = "1";
			else
				ChannelAccess = "0";
		}
	}
	
	//set by entire string 
	public String setChannelAccess(String channelaccess){
		// Stores the argument unchanged, null included, and returns it so callers can use the
		// value inline.
		ChannelAccess = channelaccess;
		return channelaccess;
	}
	
	public void setEnablesharing(String enablesharing){
		Enablesharing = enablesharing;
	}
	
	public String getGroups(){
		return Groups;
	}
	
	public void setGroups(String groups){
		Groups= groups;
	}
	public String getName(){
		return Name;
	}
	public String getImageUrl(){
		return ImageUrl;
	}
	public String getId(){
		return Id;
	}
	
	public void setPhone(String phone){
		Phone = phone;
	}
	
	public String getPhone(){
		return Phone;
	}
	
	public String getSex(){
		return Sex;
	}
	
	public Boolean isArghonUser(){
		// Only the exact string "0" means not a member; an empty string or null counts as a
		// member.
		if ("0".equals(ArghonMemberId))
			return false;
		else 
			return true;
	}
	
	public String getArghonMemberId(){
		return ArghonMemberId;
	}
	
	public void setArghonMemberId(String arghonMemberId){
		ArghonMemberId = arghonMemberId;
	}
	
	public Boolean getChecked(){
		// Only "Y" reads as checked, so a value such as "y" or "1" stored through
		// setChecked(String) reads false.
		if ("Y".equals(Checked))
			return true;
		else 
			return false;
	}
	
	public void setChecked(Boolean checked){
		if (checked)
			Checked = "Y";
		else
			Checked  = "N";
	}
		
	public String getIsbusinesscontact(){
		return Isbusinesscontact;
	}
	
	public void setIsbusinesscontact(String isbusinesscontact){
		Isbusinesscontact = isbusinesscontact;
	}
	
	public String getStatus(){
		return Status;
	}
	
	public void setStatus(String status){
		Status = status;
	}
	
	public Boolean getIsInteractive(){
		// True only for "2"; "3" is reported separately by getCircleInviteExtended.
		if ("2".equals(Status))
			return true;
		else return false;
	}
	
	public Boolean getCircleInviteExtended(){
		if ("3".equals(Status))
			return true;
		else return false;
	}
	
	public void setIsInteractive(Boolean isInteractive){
		// Writes "2" or "1", so passing false to a contact in status "3" drops the invite state.
		if (isInteractive)
			Status = "2";
		else
			Status = "1";
	}
	
	public String getContactmemberid(){
		return Contactmemberid;
	}
	
	public void setContactmemberid(String contactmemberid){
		Contactmemberid = contactmemberid;
	}
	
	public String getFirstname(){
		return Firstname;
	}
	
	public void setFirstname(String firstname){
		Firstname = firstname;
	}
	
	public String getLastname(){
		return Lastname;
	}
	
	public void setLastname(String lastname){
		Lastname = lastname;
	}
	
	public String getMiddlename(){
		return Middlename;
	}
	
	public void setMiddlename(String middlename){
		Middlename = middlename;
	}
	
	public String getNickname(){
		return Nickname;
	}
	
	public void setNickname(String nickname){
		Nickname = nickname;
	}
	
	public String getCellphone(){
		return Cellphone;
	}
	
	public void setCellphone(String cellphone){
		Cellphone  = cellphone;
	}
	
	public String getEmail(){
		return Email;
	}
	
	public void setEmail(String email){
		Email  = email;
	}
	
	public String getStreet(){
		return Street;
	}
	
	public void setStreet(String street){
		Street  = street;
	}
	
	public String getCity(){
		return City;
	}
	
	public void setCity(String city){
		City  = city;
	}
	
	public String getStateprovince(){
		return Stateprovince;
	}
	
	public void setStateprovince(String stateprovince){
		Stateprovince = stateprovince;
	}
	
	public String getPostalcode(){
		return Postalcode;
	}
	
	public void setPostalcode(String postalcode){
		Postalcode = postalcode;
	}
	
	public String getCountrycode(){
		return Countrycode;
	}
	
	public void setCountrycode(String countrycode){
		Countrycode = countrycode;
	}
	
	public String getBirthday(){
		return Birthday;
	}
	
	public void setBirthday(String birthday){
		Birthday = birthday;
	}
	
	public String getAnniversary(){
		return Anniversary;
	}
	
	public void setAnniversary(String anniversary){
		Anniversary = anniversary;
	}
	
	public String getCompany(){
		return Company;
	}
	
	public void setCompany(String company){
		Company = company;
	}
	
	public String getJobtitle(){
		return Jobtitle;
	}
	
	public void setJobtitle(String jobtitle){
		Jobtitle= jobtitle;
	}
	
	public String getDepartment(){
		return Department;
	}
	
	public void setDepartment(String department){
		Department= department;
	}
	
	public String getBphone(){
		return Bphone;
	}
	
	public void setBphone(String bphone){
		Bphone = bphone;
	}
	
	public String getBstreet(){
		return Bstreet;
	}
	
	public void setBstreet(String bstreet){
		Bstreet= bstreet;
	}
	
	public String getBcity(){
		return Bcity;
	}
	
	public void setBcity(String bcity){
		Bcity = bcity;
	}
	
	
	public String getBstateprovince(){
		return Bstateprovince;
	}
	
	public void setBstateprovince(String bstateprovince){
		Bstateprovince = bstateprovince;
	}
	
	public String getBpostalcode(){
		return Bpostalcode;
	}
	
	public void setOnline(String online){
		Online = online;
	}
	
	public Boolean isOnline(){
		// True only for "1"; setOnline stores any string, so "true" reads as offline.
		Boolean isolnine = false;
		if ("1".equals(Online))
			isolnine = true;
		return isolnine;
	}
	
	public void setBpostalcode(String bpostalcode){
		Bpostalcode = bpostalcode;
	}
	
	public String getBcountrycode(){
		return Bcountrycode;
	}
	
	public void setBcountrycode(String bcountrycode){
		Bcountrycode = bcountrycode;
	}
	
	public String getRelationship(){
		return Relationship;
	}
	
	public void setRelationship(String relationship){
		Relationship = relationship;
	}
	
	public String getCalendaraccess(){
		return Calendaraccess;
	}
	
	public void setCalendaraccess(String calendaraccess){
		Calendaraccess = calendaraccess;
	}
	
	public String getEnablefiles(){
		return Enablefiles;
	}
	
	public void setEnablefiles(String enablefiles){
		Enablefiles = enablefiles;
	}
	
	public String getEnablemessages(){
		return Enablemessages;
	}
	
	public void setEnablemessages(String enablemessages){
		Enablemessages= enablemessages;
	}
	
	public String getEnableappointments(){
		return Enableappointments;
	}
	
	public void setEnableappointments(String enableappointments){
		Enableappointments = enableappointments;
	}
	
	public boolean isChatEnabled(){
		// Only "1" enables chat; "0", empty or any other text disables it.
		if ("1".equals(Enablechat))
			return true;
		else
			return false;
	}
	
	public String getEnablechat(){
		return Enablechat;
	}
	
	public void setEnablechat(String enablechat){
		Enablechat = enablechat;
	}
	
	/**
	 * Stores the raw string; getEmergencyContact treats only "1" as true.
	 */
	public void setEmergencyContact(String enablechat){
		EmergencyContact = enablechat;
	}

	public boolean getEmergencyContact(){
		if ("1".equals(EmergencyContact))
			return true;
		else
			return false;
	}
	
	public void setName(String name){
		Name = name;
	}
		
	public void setId(String id){
		Id = id;
	}
	
	/**
	 * Raw overload of setChecked; any value other than "Y" reads as unchecked.
	 */
	public void setChecked(String checked){
		Checked = checked;
	}
	
	public void setSex(String sex){
		Sex = sex;
	}
	
	public void setImageUrl(String imageUrl){
		ImageUrl = imageUrl;
	}
		
	/**
	 * Uses most fields but leaves out Name, ImageUrl, Online, ArghonMemberId, loadXml and Checked.
	 * EmergencyContact goes out as em_contact. Values pass to Request.createXmlNodeMini as stored,
	 * with no escaping or null check in this method.
	 */
	public String getAsXML(){
		String XMLRequest = "<contact>" 
				+ Request.createXmlNodeMini("id",Id) 
				+ Request.createXmlNodeMini("sex",Sex) 
				+ Request.createXmlNodeMini("phone",Phone) 
				+ Request.createXmlNodeMini("isbusinesscontact",Isbusinesscontact) 
				+ Request.createXmlNodeMini("contactmemberid",Contactmemberid) 
				+ Request.createXmlNodeMini("firstname",Firstname) 
				+ Request.createXmlNodeMini("lastname",Lastname) 
				+ Request.createXmlNodeMini("middlename",Middlename) 
				+ Request.createXmlNodeMini("nickname",Nickname) 
				+ Request.createXmlNodeMini("cellphone",Cellphone) 
				+ Request.createXmlNodeMini("email",Email) 
				+ Request.createXmlNodeMini("street",Street) 
				+ Request.createXmlNodeMini("city",City) 
				+ Request.createXmlNodeMini("stateprovince",Stateprovince) 
				+ Request.createXmlNodeMini("postalcode",Postalcode) 
				+ Request.createXmlNodeMini("countrycode",Countrycode) 
				+ Request.createXmlNodeMini("birthday",Birthday) 
				+ Request.createXmlNodeMini("anniversary",Anniversary) 
				+ Request.createXmlNodeMini("company",Company) 
				+ Request.createXmlNodeMini("jobtitle",Jobtitle) 
				+ Request.createXmlNodeMini("department",Department) 
				+ Request.createXmlNodeMini("bphone",Bphone) 
				+ Request.createXmlNodeMini("bstreet",Bstreet) 
				+ Request.createXmlNodeMini("bcity",Bcity) 
				+ Request.createXmlNodeMini("bstateprovince",Bstateprovince) 
				+ Request.createXmlNodeMini("bpostalcode",Bpostalcode) 
				+ Request.createXmlNodeMini("bcountrycode",Bcountrycode) 
				+ Request.createXmlNodeMini("calendaraccess",Calendaraccess) 
				+ Request.createXmlNodeMini("enablefiles",Enablefiles) 
				+ Request.createXmlNodeMini("enablemessages",Enablemessages) 
				+ Request.createXmlNodeMini("enableappointments",Enableappointments) 
				+ Request.createXmlNodeMini("enablechat",Enablechat) 
				+ Request.createXmlNodeMini("enablesharing",Enablesharing) 
				+ Request.createXmlNodeMini("groups",Groups) 
				+ Request.createXmlNodeMini("status",Status) 
				+ Request.createXmlNodeMini("channelaccess",ChannelAccess) 
				+ Request.createXmlNodeMini("relationship",Relationship) 
				+ Request.createXmlNodeMini("em_contact",EmergencyContact) 
			+ "</contact>"; 
		
		
		return XMLRequest;						
	}

}
