/*
 * Holds one high school record as seven strings and converts it to and from a backspace-delimited
 * string and an XML fragment. Defaults are "0" for schoolid and empty text elsewhere, and getAsXML
 * treats that pair as an unset record.
 */
package utility;

public class HighSchoolType {

    String schoolid = "0";
    String schoolname = "";
    String city = "";
    String stateprovince = "";
    String countrycode = "";
    String country = "";
    String yearto = "";

    public HighSchoolType(){}

    /**
     * A null argument leaves the defaults; non-null data is parsed by serializeIn.
     */
    public HighSchoolType(String serializeddata){
        if(serializeddata != null)
            serializeIn(serializeddata);
    }

    /**
     * Nulls become empty strings here; the setters store values as given.
     */
    public HighSchoolType(String schoolid,String schoolname,String city, String stateprovince, String countrycode, String country, String yearto ){
        this.schoolid = notNull(schoolid);
        this.schoolname = notNull(schoolname);
        this.city = notNull(city);
        this.stateprovince = notNull(stateprovince);
        this.countrycode = notNull(countrycode);
        this.country = notNull(country);
        this.yearto = notNull(yearto);
    }

    public String serialize(){

        // The trailing "+EOF" token keeps empty fields from being dropped: String.split removes
        // trailing empty strings, so a record with an empty yearto would otherwise split into six
        // pieces. Example: id "12", name "North" and the rest empty gives eight pieces, seven
        // fields plus the marker.
        return schoolid+"\b"+schoolname+"\b"+city+"\b"+stateprovince+"\b"+countrycode+"\b"+country+"\b"+yearto+"\b"+"+EOF";

    }

    public void serializeIn(String data){
        if(data != null){
            int index = 0;
            String arrdata[];
            // The Java literal "\b" is the backspace character, so split matches it as a plain
            // character; fields are expected not to contain it.
            arrdata = data.split("\b");

            // Input with fewer than seven pieces is ignored and the current field values remain;
            // the eighth, marker piece is never read.
            if(arrdata.length >= 7) {
                schoolid = arrdata[index++];
                schoolname = arrdata[index++];
                city = arrdata[index++];
                stateprovince = arrdata[index++];
                countrycode = arrdata[index++];
                country = arrdata[index++];
                yearto = arrdata[index++];
            }
        }
    }

    private String notNull(String data){
        if(data == null)
            return "";
        return data;
    }

    public String getSchoolid() {
        return schoolid;
    }

    public void setSchoolid(String schoolid) {
        this.schoolid = schoolid;
    }

    public String getSchoolname() {
        return schoolname;
    }

    public void setSchoolname(String schoolname) {
        this.schoolname = schoolname;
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

    public String getAsXML(){
        // An unset record yields an empty string rather than an empty highschool element.
        if("0".equals(schoolid) && "".equals(schoolname)){
            return "";
        }

        return "<highschool>" +
               Request.createXmlNodeMini("schoolid", schoolid) +
               Request.createXmlNodeMini("schoolname", schoolname) +
               Request.createXmlNodeMini("city", city) +
               Request.createXmlNodeMini("stateprovince", stateprovince) +
               Request.createXmlNodeMini("countrycode", countrycode) +
               Request.createXmlNodeMini("country", country) +
               Request.createXmlNodeMini("yearto", yearto) +
               "</highschool>";
    }

}
