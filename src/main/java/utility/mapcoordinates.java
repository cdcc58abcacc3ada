package utility;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The map position of an interaction response: the same nodes the map screens read from the
 * mapcoordinates XML (maptitle, latitude, longitude, mapscale). All are optional and stay null
 * when absent.
 */
@Root
public class mapcoordinates {

	@Element(required = false)
	public String maptitle, latitude, longitude, mapscale;

}
