/*
 * Simple XML binding for one entry of a communicationResponse payload: strings, optional
 * mapcoordinates and Answer objects, and a list of comment elements are filled by field name when
 * XML is read, and getters and setters give plain access to them. Every field except comments is
 * marked optional, so an absent element leaves its field null.
 */
package utility;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class interactionresponse {

	
	/**
	 * One annotation covers all three names in this declaration, so each is its own optional
	 * element named after its field.
	 */
	@Element(required = false)
	public String images, videourl , audiourl;
	
	@Element(required = false)
	public mapcoordinates mapcoordinates;
	
	@Element(required = false)
	public Answer answer;
	
	/**
	 * This annotation likewise applies to all nine fields declared here, followup and
	 * trackedlocation included.
	 */
	@Element(required = false)
	public String answercaption,interactionid,spellcheckedmessage,sslrequired, answercode,answerformat,outputmode, followup, trackedlocation;
	/**
	 * No required=false here, so Simple XML expects a comments element when reading, even an empty
	 * one.
	 */
	@ElementList
	public List<comment> comments ;

	public String getInteractionid() {
		return interactionid;
	}

	public void setInteractionid(String interactionid) {
		this.interactionid = interactionid;
	}

	public String getSpellcheckedmessage() {
		return spellcheckedmessage;
	}

	public void setSpellcheckedmessage(String spellcheckedmessage) {
		this.spellcheckedmessage = spellcheckedmessage;
	}

	public String getSslrequired() {
		return sslrequired;
	}

	public void setSslrequired(String sslrequired) {
		this.sslrequired = sslrequired;
	}

	public String getAnswercode() {
		return answercode;
	}

	public void setAnswercode(String answercode) {
		this.answercode = answercode;
	}

	public String getAnswerformat() {
		return answerformat;
	}

	public void setAnswerformat(String answerformat) {
		this.answerformat = answerformat;
	}

	public String getOutputmode() {
		return outputmode;
	}

	public void setOutputmode(String outputmode) {
		this.outputmode = outputmode;
	}

	public List<comment> getComments() {
		return comments;
	}

	public void setComments(List<comment> comments) {
		this.comments = comments;
	}

	public String getAnswercaption() {
		return answercaption;
	}

	public void setAnswercaption(String answercaption) {
		this.answercaption = answercaption;
	}

	public Answer getAnswer() {
		return answer;
	}

	public void setAnswer(Answer answer) {
		this.answer = answer;
	}

	public String getImages() {
		return images;
	}

	public void setImages(String images) {
		this.images = images;
	}

	public String getVideourl() {
		return videourl;
	}

	public void setVideourl(String videourl) {
		this.videourl = videourl;
	}

	public String getAudiourl() {
		return audiourl;
	}

	public void setAudiourl(String audiourl) {
		this.audiourl = audiourl;
	}

	public mapcoordinates getMapcoordinates() {
		return mapcoordinates;
	}

	public void setMapcoordinates(mapcoordinates mapcoordinates) {
		this.mapcoordinates = mapcoordinates;
	}

	public String getFollowup() {
		return followup;
	}

	public void setFollowup(String followup) {
		this.followup = followup;
	}

}
