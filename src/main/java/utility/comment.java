/*
 * Binds an optional comment element to a public string field through Simple XML.
 */
package utility;

import org.simpleframework.xml.Element;

@Element
public class comment {

	@Element(required = false)
	public String comment;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
}
