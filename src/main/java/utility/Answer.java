/*
 * Simple XML root whose single required element maps to field list.
 */
package utility;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Answer {
	@Element 
	public list list; 
}
