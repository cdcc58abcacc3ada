/*
 * A member search result made of six strings. It is built either from values, with nulls turned
 * into "", or from a backspace-separated record produced by serialize.
 */
package utility;

public class SearchResult {
	private String Name = "";
	private String City = "";
	private String Year = "";
	private String Memberid = "";
	private String Sex = "";
	private String Image = "";

	public SearchResult(String serializeddata) {
		this.serializeIn(serializeddata);
	}

	public SearchResult(String name, String city, String year,
			String memberid, String sex, String image) {
		this.Name = this.notNull(name);
		this.City = this.notNull(city);
		this.Year = this.notNull(year);
		this.Memberid = this.notNull(memberid);
		this.Sex = this.notNull(sex);
		this.Image = this.notNull(image);
	}

	private String notNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * The trailing "EOF" field keeps empty last fields from being dropped by split.
	 */
	public String serialize() {
		char termchar = '\b';
		String serializeddata = Name + termchar + City + termchar + Year
				+ termchar + Memberid + termchar + Sex + termchar + Image
				+ termchar + "EOF";

		return serializeddata;
	}

	void serializeIn(String serializeddata) {

		if (serializeddata != null) {
			String n[] = null;

			n = serializeddata.split("\b");
			int i = 0;
			// A record with fewer than six parts leaves every field at its empty default.
			if (n.length >= 6) {
				this.Name = n[i++];
				this.City = n[i++];
				this.Year = n[i++];
				this.Memberid = n[i++];
				this.Sex = n[i++];
				this.Image = n[i++];
			}
		}
	}

	public String getName() {
		return this.Name;
	}

	public String getCity() {
		return this.City;
	}

	public String getYear() {
		return this.Year;
	}

	public String getMemberid() {
		return this.Memberid;
	}

	public String getSex() {
		return this.Sex;
	}

	public String getImage() {
		return this.Image;
	}
}
