/*
 * Holds one employment entry as six string fields, converts it to and from a backspace-separated
 * string, and renders a work XML fragment through Request.createXmlNodeMini. The id defaults to
 * "0" and the other fields to empty strings. The string constructor parses the serialized form,
 * and the six-argument constructor turns nulls into empty strings. getAsXML returns nothing for an
 * entry still holding the default id and an empty name.
 */
package utility;

public class EmploymentType
{
	String employerid = "0";
	String employername = "";
	String city = "";
	String stateprovince = "";
	String start_year = "";
	String end_year = "";
	
	public EmploymentType()
	{
		
	}
	public EmploymentType(String serializeddata)
	{
		if(serializeddata!=null)
		{
		 // There is no length check; short text just fails the piece count in serializeIn.
		 serializeIn(serializeddata);
		}		
	}
	public EmploymentType(String employerid,String employername,String city,String stateprovince,String start_year,String end_year)
	{
		// A null employerid becomes "", not "0", so getAsXML's empty check will not match it.
		this.employerid = notNull(employerid);
		this.employername = notNull(employername);
		this.city = notNull(city);
		this.stateprovince = notNull(stateprovince);
		this.start_year = notNull(start_year);
		this.end_year = notNull(end_year);
	}
	
	public String serialize()
	{
        // The order matches serializeIn and the field index list at the end of the class. The
        // trailing "+EOF" piece keeps an empty end_year from being dropped by split.
        return  employerid + "\b" + 
				employername + "\b" +
				city + "\b" +
				stateprovince + "\b" +
				start_year + "\b" +
				end_year + "\b+EOF";
	}
	public void serializeIn(String indata)
	{
		if(indata!=null)
		{
			// "\b" is the literal backspace character, matched as itself by the regex.
			String n[] = indata.split("\b");
			// Fewer than six pieces changes nothing; for example, "5\bX" splits into two pieces
			// and every field keeps its value.
			if(n.length>=6)
			{
				int c = 0;
		 		employerid 		= n[c++];
		 		employername 	= n[c++];
	 			city 			= n[c++];
	 			stateprovince 	= n[c++];
	 			start_year 		= n[c++];
	 			end_year 		= n[c++];
			}
		}
	}
	
	private String notNull(String instr)
    {
		 if(instr==null) return "";else
		 return instr;
	}
	public String getEmployerid() 
	{
		return employerid;
	}
	public void setEmployerid(String employerid) 
	{
		this.employerid = employerid;
	}
	public String getEmployername() 
	{
		return employername;
	}
	public void setEmployername(String employername) 
	{
		this.employername = employername;
	}
	public String getCity() 
	{
		return city;
	}
	public void setCity(String city) 
	{
		this.city = city;
	}
	public String getStateprovince() 
	{
		return stateprovince;
	}
	public void setStateprovince(String stateprovince) 
	{
		this.stateprovince = stateprovince;
	}
	public String getStart_year() 
	{
		return start_year;
	}
	public void setStart_year(String start_year) 
	{
		this.start_year = start_year;
	}
	public String getEnd_year() 
	{
		return end_year;
	}
	public void setEnd_year(String end_year) 
	{
		this.end_year = end_year;
	}
	public String getAsXML() 
	{
		// A default object, with id "0" and an empty name, yields ""; otherwise six child nodes
		// follow in field order.
		if("0".equals(employerid) && "".equals(employername)) return "";
		return 	"<work>" + 
				Request.createXmlNodeMini("employerid", employerid) + 
				Request.createXmlNodeMini("employername", employername) +
				Request.createXmlNodeMini("city", city) +
				Request.createXmlNodeMini("stateprovince", stateprovince) +
				Request.createXmlNodeMini("start_year", start_year) +
				Request.createXmlNodeMini("end_year", end_year) +
				"</work>";
	}
	
//	Fields
// 	0: String employerid = "0";
//	1: String employername = "";
//	2: String city = "";
//	3: String stateprovince = "";
//	4: String start_year = "";
//	5: String end_year = "";
}
