/*
 * Holds one invitation as twelve string fields and converts it to and from a single string whose
 * fields are separated by the backspace character. serialize writes the fields in a fixed order,
 * and serializeIn reads them back by position, so the two methods must keep the same order, which
 * the index list at the end records. The field constructor replaces each null with an empty string
 * and starts the invitation hidden. The string constructor parses only input longer than 12
 * characters and otherwise leaves every field null.
 */
package utility;

public class CircleInvitation
{
	private String Type;
	private String Memberid;
	private String Message;
	private String Timestamp;
	private String Sex;
	private String StateProvince;
	private String CountryName;
	private String City;
	private String ImageUrl;
	private String CountryCode;
	private String Name;
	private String Visible;
	
	/**
	 * Used only by the field constructor, so each field it sets starts non-null; setters and
	 * serializeIn can still store null.
	 */
	private String notNull(String instr)
	{
		if(instr==null) return ""; else return instr;
	}
	
	public String serialize()
	{
		// The trailing "\bEOF" keeps an empty Visible from being lost, because String.split drops
		// only trailing empty pieces. For example, Visible "" ends the text with "\b\bEOF", which
		// splits into 13 pieces with "" at index 11.
		return  Type + "\b" + 
				Memberid + "\b" + 
				Message + "\b" + 
				Timestamp + "\b" + 
				Sex + "\b" +  
	 			StateProvince + "\b" +  
	 			CountryName + "\b" +  
	 			City + "\b" +  
	 			ImageUrl + "\b" +  
				CountryCode + "\b" +  
				Name + "\b" +  
				Visible + "\bEOF";
	}
	public void serializeIn(String indata)
	{
		if(indata!=null)
		{
			// The Java literal "\b" is the backspace character, which the regex matches as itself,
			// not as a word boundary.
			String n[] = indata.split("\b");
			// With fewer than twelve pieces every field stays as it was; pieces past index 11,
			// such as the EOF marker, are ignored.
			if(n.length>=12)
			{
				int c = 0;
				Type 			= n[c++];
		 		Memberid 		= n[c++];
	  		 	Message 		= n[c++];
    			Timestamp 		= n[c++];
	  			Sex 			= n[c++];
	  			StateProvince 	= n[c++];
	  			CountryName 	= n[c++];
	  			City 			= n[c++];
	  			ImageUrl 		= n[c++];
				CountryCode 	= n[c++];
				Name 			= n[c++];
				Visible 		= n[c++];
			}
		}
	}
	
	public CircleInvitation(String serializeddata)
	{
		if(serializeddata!=null) if(serializeddata.length()>12) serializeIn(serializeddata);
	}
	public CircleInvitation(String type,String memberid,String message,String timestamp,String sex,String stateProvince,String countryName,String city,String imageUrl,String countryCode,String name)
	{
		Type 			= notNull(type);
		Memberid 		= notNull(memberid);
		Message 		= notNull(message);
		Timestamp 		= notNull(timestamp);
		Sex 			= notNull(sex );
 		StateProvince 	= notNull(stateProvince);
 		CountryName 	= notNull(countryName);
 		City 			= notNull(city);
 		ImageUrl 		= notNull(imageUrl);
		CountryCode 	= notNull(countryCode);
		this.Name 		= notNull(name);
		// A new invitation starts as "F", which getVisible reads as false.
		Visible = "F";
	}
	public Boolean getVisible()
	{
		// Only the exact text "T" counts as visible; null or any other value gives false.
		return "T".equals(Visible);
	}
	public void setVisible(Boolean invisible)
	{
		// Passing true stores "T", so getVisible then returns true; a null argument throws when it
		// is unboxed.
		Visible = invisible ? "T" : "F";
	}

	public String getType() {
		return Type;
	}

	public String getMemberid() {
		return Memberid;
	}

	public String getMessage() {
		return Message;
	}
	public void setMessage(String message) {
		Message = message;
	}

	public String getTimestamp() {
		return Timestamp;
	}

	public String getSex() {
		return Sex;
	}

	public String getStateProvince() {
		return StateProvince;
	}

	public String getCountryName() {
		return CountryName;
	}

	public String getCity() {
		return City;
	}

	public String getImageUrl() {
		return ImageUrl;
	}

	public String getCountryCode() {
		return CountryCode;
	}

	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name=name;
	}
	
// 0~				String Type;
// 1~		  		String Memberid;
// 2~		  		String Message;
// 3~		  		String Timestamp;
// 4~		  		String Sex;
// 5~		  		String StateProvince;
// 6~		  		String CountryName;
// 7~		  		String City;
// 8~		  		String ImageUrl;
// 9~				String CountryCode;
//10~				String Name;
//11~				String Visible
}
