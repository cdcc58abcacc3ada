/*
 * Simple XML root whose payload list of interactionresponse entries must be present, since
 * @ElementList is required by default.
 */
package utility;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class communicationResponse {

	@ElementList
	public List<interactionresponse> payload;

	public List<interactionresponse> getPayload() {
		return payload;
	}

	public void setPayload(List<interactionresponse> payload) {
		this.payload = payload;
	}
	
}
