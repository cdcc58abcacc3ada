/*
 * Holds a user's contact details and nine When_ settings as strings, and moves them between three
 * shapes: constructor arguments, a backspace-delimited string, and a profile XML fragment.
 * serialize and serializeIn must list fields in the same order, and that order differs from the
 * constructor's and the XML's (Cellphone, MobileNetwork, Phone, Devcode). The long constructor
 * turns null arguments into empty strings. The string constructor can leave most fields null, and
 * the setters store values unchanged, so fields may be null.
 */
package utility;

public class UserProfile {
	/**
	 * Only MobileNetwork and Devcode start as empty strings; the others start null until a
	 * constructor or serializeIn fills them, and serialize writes a null field as the text null.
	 */
	String Username, Firstname, Lastname, Middlename,Birthday,Email,OEmail,
	Street, City, Stateprovince, Countrycode, Postalcode, Sex, Cellphone, Phone, MobileNetwork = "", Devcode ="";
	
	
	/**
	 * These are written after the contact fields by serialize; serializeIn treats the last four as
	 * optional and defaults them to empty.
	 */
	String When_appt_comedue,When_reminder_comedue, When_appt_change, When_receive_appointment,
	When_receive_meetup, When_recieve_friend_request, When_receive_invitiation_response,
	When_receive_invitation_response_freq,	When_receive_messages;
	
	/**
	 * Maps null to the empty string so the long constructor never stores null.
	 */
	private String notNull(String value){
		return value == null ? "" : value;
	}
	
	/**
	 * A null argument leaves every field at its default; otherwise serializeIn parses it, and
	 * input with fewer than 22 fields also leaves the defaults in place.
	 */
	public UserProfile( String serializeddata){
		if(serializeddata != null)serializeIn(serializeddata);
	}
	
	/**
	 * OEmail is filled from the same email argument as Email, so both start equal; getAsXML writes
	 * OEmail as originalemail.
	 */
	public UserProfile(String username, String firstname, String lastname,
			String middlename, String birthday, String email, String street,
			String city, String stateprovince, String countrycode,
			String postalcode, String sex, String cellphone, String phone,
			String devcode, String mobilenetwork, 
			String when_appt_comedue, String when_reminder_comedue, String when_appt_change,
			String when_receive_appointment, String when_receive_meetup, String when_recieve_friend_request,
			String when_receive_invitiation_response, String when_receive_invitation_response_freq, String when_receive_messages) {
		super();
		Username = notNull(username);
		Firstname = notNull(firstname);
		Lastname = notNull(lastname);
		Middlename = notNull(middlename);
		Birthday = notNull(birthday);
		Email = notNull(email);
		OEmail = notNull(email);
		Street = notNull(street);
		City = notNull(city);
		Stateprovince = notNull(stateprovince);
		Countrycode = notNull(countrycode);
		Postalcode = notNull(postalcode);
		Sex = notNull(sex);
		Cellphone = notNull(cellphone);
		Phone = notNull(phone);
		Devcode = notNull(devcode);
		Cellphone = notNull(cellphone);
		this.MobileNetwork = notNull(mobilenetwork);
		When_appt_comedue = notNull(when_appt_comedue);
		When_reminder_comedue = notNull(when_reminder_comedue);
		When_appt_change = notNull(when_appt_change);
		When_receive_appointment = notNull(when_receive_appointment);
		When_receive_meetup = notNull(when_receive_meetup);
		When_recieve_friend_request = notNull(when_recieve_friend_request);
		When_receive_invitiation_response= notNull(when_receive_invitiation_response);
		When_receive_invitation_response_freq = notNull(when_receive_invitation_response_freq);
		When_receive_messages = notNull(when_receive_messages);
	}
	
	
	/**
	 * Puts a backspace (\b) after each of the 26 fields, then appends +EOF. Example: a profile
	 * whose fields are all empty yields 26 backspaces followed by +EOF.
	 */
	public String serialize(){
		String output ;
		output  = Username + "\b" ;
		output += Firstname + "\b";
		output += Lastname + "\b";
		output += Middlename + "\b";
		output += Birthday + "\b";
		output += Email + "\b";
		output += OEmail + "\b";
		output += Street + "\b";
		output += City + "\b";
		output += Stateprovince + "\b";
		output += Countrycode + "\b";
		output += Postalcode + "\b";
		output += Sex + "\b";
		output += Cellphone + "\b";
		output += MobileNetwork + "\b";
		output += Phone + "\b";
		output += Devcode + "\b";
		output += When_appt_comedue + "\b";
		output += When_reminder_comedue + "\b";
		output += When_appt_change + "\b";
		output += When_receive_appointment + "\b";
		output += When_receive_meetup + "\b";
		output += When_recieve_friend_request + "\b";
		output += When_receive_invitiation_response + "\b";
		output += When_receive_invitation_response_freq + "\b";
		
		// The +EOF marker keeps the final token non-empty, and String.split drops only trailing
		// empty strings, so empty fields at the end still survive: the all-empty example splits
		// into 26 empty strings plus +EOF, 27 tokens.
		output += When_receive_messages + "\b+EOF";
		
		return output;		
	}
	
	/**
	 * Splits on backspace and assigns tokens by position in serialize's order, so a value that
	 * itself contains a backspace shifts every later field by one.
	 */
	public void serializeIn(String serialized){
		if(serialized != null){
			String [] data = serialized.split("\b");
			int index =0; 
			// At least 22 tokens are needed for the required fields, Username through
			// When_receive_meetup (indexes 0 to 21); shorter input is ignored and every field
			// keeps its previous value.
			if(data.length>=22){
				Username 	= data[index++];	
				Firstname 	= data[index++];				
				Lastname  	= data[index++];
				Middlename = data[index++];
				Birthday = data[index++];
				Email = data[index++];
				OEmail = data[index++];				
				Street = data[index++];
				City = data[index++];
				Stateprovince= data[index++];
				Countrycode= data[index++];
				Postalcode= data[index++];
				Sex = data[index++];
				Cellphone = data[index++];
				MobileNetwork = data[index++];
				Phone = data[index++];
				Devcode = data[index++];
				When_appt_comedue=data[index++];				
				When_reminder_comedue=data[index++];
				When_appt_change=data[index++];
				When_receive_appointment=data[index++];
				When_receive_meetup=data[index++];
				// The remaining four fields are read only while tokens remain, else set to empty;
				// in a full string the +EOF token sits at index 26 and is never assigned.
				When_recieve_friend_request=data.length>index ? data[index++] : "";
				When_receive_invitiation_response=data.length>index ? data[index++] : "";
				When_receive_invitation_response_freq=data.length>index ? data[index++] : "";
				When_receive_messages=data.length>index ? data[index++] : "";
 				
			}
		}
	}
	
	/**
	 * Setters store their argument as given, without the null-to-empty mapping that the long
	 * constructor applies.
	 */
	public String getUsername() {
		return Username;
	}
	public void setUsername(String username) {
		Username = username;
	}
	public String getFirstname() {
		return Firstname;
	}
	public void setFirstname(String firstname) {
		Firstname = firstname;
	}
	public String getLastname() {
		return Lastname;
	}
	public void setLastname(String lastname) {
		Lastname = lastname;
	}
	public String getMiddlename() {
		return Middlename;
	}
	public void setMiddlename(String middlename) {
		Middlename = middlename;
	}
	public String getBirthday() {
		return Birthday;
	}
	public void setBirthday(String birthday2) {
		Birthday = birthday2;
	}
	
	
	public String getDevcode() {
		return Devcode;
	}
	public void setDevcode(String devicecode) {
		Devcode = devicecode;
	}
	public String getEmail() {
		return Email;
	}
	public void setEmail(String email) {
		Email = email;
	}
	public String getStreet() {
		return Street;
	}
	public void setStreet(String street) {
		Street = street;
	}
	public String getCity() {
		return City;
	}
	public void setCity(String city) {
		City = city;
	}
	public String getStateprovince() {
		return Stateprovince;
	}
	public void setStateprovince(String stateprovince) {
		Stateprovince = stateprovince;
	}
	public String getCountrycode() {
		return Countrycode;
	}
	public void setCountrycode(String countrycode) {
		Countrycode = countrycode;
	}
	public String getPostalcode() {
		return Postalcode;
	}
	public void setPostalcode(String postalcode) {
		Postalcode = postalcode;
	}
	public String getSex() {
		return Sex;
	}
	public void setSex(String sex) {
		Sex = sex;
	}
	public String getCellphone() {
		return Cellphone;
	}
	public void setCellphone(String cellphone) {
		Cellphone = cellphone;
	}
	public String getPhone() {
		return Phone;
	}
	public void setPhone(String phone) {
		Phone = phone;
	}
	
	public String getMobileNetwork() {
		return MobileNetwork;
	}
	public void setMobileNetwork(String mobileNetwork) {
		this.MobileNetwork = mobileNetwork;
	}
	
	/**
	 * Appends, for each field, the result of Request.createXmlNodeMini with a lowercase tag name
	 * and the value, between <profile> and </profile>; how values are escaped is left to that
	 * method.
	 */
	public String getAsXML(){
		String payload = "<profile>";
		payload+=Request.createXmlNodeMini("username", Username);
		payload+=Request.createXmlNodeMini("firstname", Firstname);
		payload+=Request.createXmlNodeMini("lastname", Lastname);
		payload+=Request.createXmlNodeMini("middlename", Middlename);
		payload+=Request.createXmlNodeMini("birthday", Birthday);
		payload+=Request.createXmlNodeMini("email", Email);
		payload+=Request.createXmlNodeMini("originalemail", OEmail);
		payload+=Request.createXmlNodeMini("street",Street);
		payload+=Request.createXmlNodeMini("city",City);
		payload+=Request.createXmlNodeMini("stateprovince",Stateprovince);
		
		payload+=Request.createXmlNodeMini("countrycode",Countrycode);
		payload+=Request.createXmlNodeMini("postalcode",Postalcode);
		payload+=Request.createXmlNodeMini("sex",Sex);
		payload+=Request.createXmlNodeMini("cellphone",Cellphone);		
		// Here phone and devcode come before mobilenetwork, unlike serialize, so changing the
		// order in one format does not change it in the other.
		payload+=Request.createXmlNodeMini("phone",Phone);
		payload+=Request.createXmlNodeMini("devcode",Devcode);		
		payload+=Request.createXmlNodeMini("mobilenetwork",MobileNetwork);
		
		// Tag names are the When_ field names in lowercase, spelled exactly as the fields are.
		payload+=Request.createXmlNodeMini("when_appt_comedue", When_appt_comedue);		
		payload+=Request.createXmlNodeMini("when_reminder_comedue", When_reminder_comedue);
		payload+=Request.createXmlNodeMini("when_appt_change", When_appt_change);
		payload+=Request.createXmlNodeMini("when_receive_appointment", When_receive_appointment);
		payload+=Request.createXmlNodeMini("when_receive_meetup", When_receive_meetup);
		payload+=Request.createXmlNodeMini("when_recieve_friend_request", When_recieve_friend_request);
		payload+=Request.createXmlNodeMini("when_receive_invitiation_response", When_receive_invitiation_response);
		payload+=Request.createXmlNodeMini("when_receive_invitation_response_freq", When_receive_invitation_response_freq);
		payload+=Request.createXmlNodeMini("when_receive_messages", When_receive_messages);
		
		payload += "</profile>";
		return payload;
	}
	
	/**
	 * The When_ accessors follow the same rule as the rest: values are returned and stored
	 * unchanged and may be null.
	 */
	public String getWhen_appt_comedue() {
		return When_appt_comedue;
	}
	public void setWhen_appt_comedue(String when_appt_comedue) {
		When_appt_comedue = when_appt_comedue;
	}
	public String getWhen_reminder_comedue() {
		return When_reminder_comedue;
	}
	public void setWhen_reminder_comedue(String when_reminder_comedue) {
		When_reminder_comedue = when_reminder_comedue;
	}
	public String getWhen_appt_change() {
		return When_appt_change;
	}
	public void setWhen_appt_change(String when_appt_change) {
		When_appt_change = when_appt_change;
	}
	public String getWhen_receive_appointment() {
		return When_receive_appointment;
	}
	public void setWhen_receive_appointment(String when_receive_appointment) {
		When_receive_appointment = when_receive_appointment;
	}
	public String getWhen_receive_meetup() {
		return When_receive_meetup;
	}
	public void setWhen_receive_meetup(String when_receive_meetup) {
		When_receive_meetup = when_receive_meetup;
	}
	public String getWhen_recieve_friend_request() {
		return When_recieve_friend_request;
	}
	public void setWhen_recieve_friend_request(String when_recieve_friend_request) {
		When_recieve_friend_request = when_recieve_friend_request;
	}
	public String getWhen_receive_invitiation_response() {
		return When_receive_invitiation_response;
	}
	public void setWhen_receive_invitiation_response(
			String when_receive_invitiation_response) {
		When_receive_invitiation_response = when_receive_invitiation_response;
	}
	public String getWhen_receive_invitation_response_freq() {
		return When_receive_invitation_response_freq;
	}
	public void setWhen_receive_invitation_response_freq(
			String when_receive_invitation_response_freq) {
		When_receive_invitation_response_freq = when_receive_invitation_response_freq;
	}
	public String getWhen_receive_messages() {
		return When_receive_messages;
	}
	public void setWhen_receive_messages(String when_receive_messages) {
		When_receive_messages = when_receive_messages;
	}
}
