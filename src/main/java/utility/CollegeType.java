/*
 * Holds one college entry as eight string fields, converts it to and from a backspace-separated
 * string, and renders it as a college XML fragment through Request.createXmlNodeMini. serialize
 * and serializeIn share one positional order. The id defaults to "0" and every other field to an
 * empty string, so an object made with no data, or from text with too few pieces, keeps those
 * defaults. getAsXML treats that default state as empty.
 */
package utility;

public class CollegeType
{
	String collegeid = "0";
	String collegename = "";
	String city = "";
	String stateprovince = "";
	String countrycode = "";
	String country = "";
	String major="";
	String yearto = ""; 

	public CollegeType()
	{
	}
	public String serialize()
	{
		// The final piece is "+EOF". serializeIn ignores it, but it stops split from dropping an
		// empty yearto at the end.
		return  collegeid + "\b" + 
				collegename + "\b" + 
				city + "\b" +
				stateprovince + "\b" + 
				countrycode + "\b" + 
				country + "\b" + 
				major + "\b" + 
				yearto + "\b+EOF";
	}
	public void serializeIn(String indata)
	{
		if(indata!=null)
		{
			// "\b" is the literal backspace character, matched as itself by the regex.
			String n[] = indata.split("\b");
			// Text with fewer than eight pieces leaves every field at its current value.
			if(n.length>=8)
			{
				int c = 0;
				collegeid 		= n[c++];
		 		collegename 	= n[c++];
	 			city 			= n[c++];
				stateprovince 	= n[c++];
				countrycode 	= n[c++];
 				country 		= n[c++];
 				major 			= n[c++];
				yearto 			= n[c++]; 
			}
		}
	}
	
	public CollegeType(String serializeddata)
	{
		if(serializeddata!=null)
		{
			// Unlike CircleInvitation, there is no minimum length here; short text simply fails
			// the piece count in serializeIn.
			serializeIn(serializeddata);
		}		
	}
	
	public CollegeType(String collegeid,String collegename,String city,String stateprovince,String countrycode,String country,String major,String yearto)
	{
		// A null collegeid becomes "", not the default "0". The check in getAsXML then no longer
		// matches, so the XML fragment is still emitted.
		this.collegeid = notNull(collegeid);
		this.collegename = notNull(collegename);
		this.city = notNull(city);
		this.stateprovince = notNull(stateprovince);
		this.countrycode = notNull(countrycode);
		this.country = notNull(country);
		this.major = notNull(major);
		this.yearto = notNull(yearto);
	}

	private String notNull(String instr)
	{
		if(instr==null) return "";else
		return instr;
	}

	public String getCollegeid() {
		return collegeid;
	}
	public void setCollegeid(String collegeid) {
		this.collegeid = collegeid;
	}
	public String getCollegename() {
		return collegename;
	}
	public void setCollegename(String collegename) {
		this.collegename = collegename;
	}
	public String getMajor() {
		return major;
	}
	public void setMajor(String major) {
		this.major = major;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getStateprovince() {
		return stateprovince;
	}
	public void setStateprovince(String stateprovince) {
		this.stateprovince = stateprovince;
	}
	public String getCountrycode() {
		return countrycode;
	}
	public void setCountrycode(String countrycode) {
		this.countrycode = countrycode;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getYearto() {
		return yearto;
	}
	public void setYearto(String yearto) {
		this.yearto = yearto;
	}
	public String getAsXML() 
	{
		// An object from the no-argument constructor has id "0" and an empty name, so it yields
		// "". Otherwise the fragment has eight child nodes in field order.
		if("0".equals(collegeid) && "".equals(collegename)) return "";
		return 			"<college>" + 
						Request.createXmlNodeMini("collegeid", collegeid) + 
						Request.createXmlNodeMini("collegename", collegename) +
						Request.createXmlNodeMini("city", city) +
						Request.createXmlNodeMini("stateprovince", stateprovince) +
						Request.createXmlNodeMini("countrycode", countrycode) +
						Request.createXmlNodeMini("country", country) +
						Request.createXmlNodeMini("major", major) +
						Request.createXmlNodeMini("yearto", yearto) +
						"</college>";
	}
}
