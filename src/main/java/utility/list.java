package utility;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The options of an answer, written as item elements directly inside the list element. An empty
 * list element leaves items null.
 */
@Root
public class list {

	@ElementList(inline = true, entry = "item", required = false)
	public List<item> items;

}
