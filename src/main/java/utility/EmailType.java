/*
 * Holds one email entry with its current and original address, an id and a verified flag. It
 * converts the entry to and from a backspace-separated string and renders an otheremail XML
 * fragment. The three-argument constructor stores the same address as both Email and Original.
 */
package utility;

public class EmailType 
{
    String Email = "";
    String Original = "";
    String Verified = "0";
    String Emailid ="0";
    
    public EmailType()
    {
    	
    }
	public String serialize()
	{
		// The order here (Email, Original, Emailid, Verified) is the one serializeIn reads. The
		// trailing "+EOF" piece keeps an empty Verified from being dropped by split.
		return  Email + "\b" + 
				Original + "\b" +
				Emailid + "\b" +
				Verified + "\b+EOF";
	}
	public void serializeIn(String indata)
	{
		if(indata!=null)
		{
			String n[] = indata.split("\b");
			// Fewer than four pieces leaves every field unchanged.
			if(n.length>=4)
			{
				int c = 0;
				Email 		= n[c++];
		 		Original 	= n[c++];
		 		Emailid 	= n[c++];
				Verified 	= n[c++];
			}
		}
	}
	
	 public EmailType(String serializeddata)
	 {
		if(serializeddata!=null)
		{
		 serializeIn(serializeddata);
		}		
	 }
	 public EmailType(String email, String verified,String emailid)
	 {
		 Email = notNull(email);
		 Original = notNull(email);
		 Verified = notNull(verified);
		 Emailid  = notNull(emailid);
	 }	
	 private String notNull(String instr)
     {
		 if(instr==null) return ""; else return instr;
	 }
	public String getEmailId()
	{
		return Emailid;
	}
	public void setEmailId(String emailid) 
	{
		Emailid = emailid;
	}
	public String getEmail() 
	{
		return Email;
	}
	public void setEmail(String Email) 
	{
		this.Email = Email;
	}
	
	public String getOriginal() {
		return Original;
	}
	public void setOriginal(String original) {
		Original = original;
	}
	
	public String getVerified() {
		return Verified;
	}
	public void setVerified(String verified) {
		Verified = verified;
	}
	
	public String getAsXML() 
	{
		// matches takes a regex, but "" matches only an empty string and "0" only "0", so this
		// acts as an equality test. It returns "" for a default object.
		if(Email.matches("") && Emailid.matches("0")) return "";
		return 	"<otheremail>" + 
				Request.createXmlNodeMini("oemail", Email) + 
				Request.createXmlNodeMini("original",Original) +
				Request.createXmlNodeMini("verified", Verified) +
				Request.createXmlNodeMini("emailid", Emailid) +
				"</otheremail>";
	}
}
