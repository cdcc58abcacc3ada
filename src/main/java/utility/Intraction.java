/*
 * Holds one exchange entry: text, media URLs, map data, user details and a formatted answer. The
 * full constructor passes each argument through nonNull, takes a sequential id from a static
 * counter and decides Sharable from privacy and content lengths. serialize and serializeIn convert
 * to and from a backspace-separated record, so their field orders must stay identical. getAsXML
 * builds a shareinfo element through Request helpers. The predicates and getAnswerForDisplay look
 * for tag markers in FormattedAnswer to decide how the entry is shown.
 */
package utility;

public class Intraction {
	/**
	 * Shared by all instances and advanced only by the full constructor. The no-argument
	 * constructor leaves id at 0, and serializeIn overwrites id with the stored value without
	 * touching this counter.
	 */
	private static int gncounter = 129938;

	private String Text = "";
	private String ImageSrc1 = "";
	private String ImageSrc2 = "";
	private String ImageSrc3 = "";
	private String MapImageSrc = "";
	private String UserTimestamp = "";
	private String User = "";
	private String UserSex = "";
	private String UserImageURL = "";
	private String Privacy = "";
	private String Type = "";
	private String external_Command = "";
	private String AudioUrl = "";
	private String VideoUrl = "";
	/**
	 * "Y" marks the entry as shareable; getIsSharable compares exactly against "Y".
	 */
	private String Sharable = "N";
	private String Question = "";
	private String Mapcoordinates = "";
	private String FormattedAnswer = "";
	private String Verbal = "";
	private String Lat = "";
	private String Lng = "";
	private String MapScale = "";
	private Integer id = 0;

	public Intraction() {
	}

	public Intraction(String type, String user, String usertimestamp,
			String text, String External_Command, String imageSrc1,
			String imageSrc2, String imageSrc3, String mapImage, String lat,
			String lng, String mapScale, String videoUrl, String audioUrl,
			String formattedAnswer, String mapcoordinates, String privacy,
			String userSex, String userImageURL) {
		this.id = gncounter;
		gncounter++;

		this.Text = this.nonNull(text);
		this.ImageSrc1 = this.nonNull(imageSrc1);
		this.ImageSrc2 = this.nonNull(imageSrc2);
		this.ImageSrc3 = this.nonNull(imageSrc3);
		this.external_Command = this.nonNull(External_Command);
		this.MapImageSrc = this.nonNull(mapImage);
		this.AudioUrl = this.nonNull(audioUrl);
		this.VideoUrl = this.nonNull(videoUrl);
		this.FormattedAnswer = this.nonNull(formattedAnswer);
		this.Mapcoordinates = this.nonNull(mapcoordinates);
		this.Type = this.nonNull(type);
		this.User = this.nonNull(user);
		this.UserTimestamp = this.nonNull(usertimestamp);
		// Sharable is reset to "N" first, so only the test below can turn it to "Y".
		this.Sharable = this.nonNull("N");
		this.Privacy = this.nonNull(privacy);
		// Privacy "P", in any case, keeps Sharable at "N"; every other privacy value goes on to
		// the content test.
		if ("P".equalsIgnoreCase(this.Privacy)) {
		} else {
			// && binds tighter than ||, so the user check limits only the text-length test. For
			// example, a 20-character ImageSrc1 gives "Y", while a 60-character Text from any user
			// other than "Arghon", with no media, stays "N".
			if (    this.ImageSrc1.length() > 10
				 || this.AudioUrl.length() > 10
				 || this.VideoUrl.length() > 10
				 || this.Text.length()>50 && ("Arghon".equalsIgnoreCase(this.User))) {
				this.Sharable = this.nonNull("Y");
			}
		}
		this.Lat = this.nonNull(lat);
		this.Lng = this.nonNull(lng);
		this.MapScale = this.nonNull(mapScale);
		this.UserImageURL = this.nonNull(userImageURL);
		this.UserSex = this.nonNull(userSex);
	}

	/**
	 * Fuzzy match between the stored Text and a non-null question. Both must be at least 4
	 * characters long and differ in length by no more than 3. The lowercased strings are then
	 * split on single spaces and their words compared by position.
	 */
	public boolean isSimilarText(String question) {
		boolean ossame = false;

		int nGap = 0;

		nGap = Math.abs(Text.length() - question.length());
		if (nGap <= 3 && question.length() >= 4 && Text.length() >= 4) {
			String v[] = Text.toLowerCase().split(" ");
			String q[] = question.toLowerCase().split(" ");

			// Text is not lowercased here and gets a trailing space, so the check is
			// case-sensitive and a Text ending in "gon" still counts. For example, Text "Hi
			// Arghon" against "arghon hi!" fails the second-word check but matches "gon ".
			if ("arghon".equals(q[0])
					&& ((v.length > 1 && q.length > 1 && v[1].equals(q[1])) || ((Text
							+ " ").indexOf("gon ") != -1))) {
				ossame = true;
			} else if ((v[0].equals(q[0])) && (v.length > 1 && q.length > 1)
					&& v[1].equals(q[1])) {
				ossame = true;
			} else if ((v[0].equals(q[0])) && (v.length > 2 && q.length > 2)
					&& v[2].equals(q[2])) {
				ossame = true;
			} else if (v.length > 1 && q.length > 1 && v[1].equals(q[1])
					&& v.length > 2 && q.length > 2 && v[2].equals(q[2])) {
				ossame = true;
			}
		}

		return ossame;
	}

	public String getAsXML(String message) {
		// A null or empty message falls back to Question. Testing "".equals first avoids calling a
		// method on null.
		if ("".equals(message) || message == null)
			message = this.Question;

		String XML = "<shareinfo>" + Request.createXmlNodeMini("text", Text)
				+ Request.createXmlNodeMini("imagesrc1", ImageSrc1)
				+ Request.createXmlNodeMini("imagesrc2", ImageSrc2)
				+ Request.createXmlNodeMini("imagesrc3", ImageSrc3)
				+ Request.createXmlNodeMini("audiourl", AudioUrl)
				+ Request.createXmlNodeMini("videourl", VideoUrl)
				+ Request.createXmlNodeMini("lat", Lat)
				+ Request.createXmlNodeMini("lng", Lng)
				+ Request.createXmlNodeMini("type", Type)
				+ Request.createXmlNodeMini("external_command",
						external_Command)
				+ Request.createXmlNodeMini("message", message)
				+ Request.createXmlNodeMini("question", Question)
				+ Request.createXmlNodeMini("Verbal", Verbal)
				+ Request.createXmlNodeMini("mapscale", MapScale)
				+ Request.createXmlNodeMini("mapimagesrc", MapImageSrc)
				+ Request.createXmlNodeMini("mapcoordinates",
						Request.Base64EncodeString(Mapcoordinates))
				+ Request.createXmlNodeMini("formattedanswer",
						Request.Base64EncodeString(FormattedAnswer))
				+ "</shareinfo>";

		return XML;
	}

	/**
	 * Joins 23 fields with the backspace character and adds a final "+EOF" field. String.split
	 * drops trailing empty strings, so without that last field an empty FormattedAnswer or Verbal
	 * would lose its slot.
	 */
	public String serialize() {
		char termchar = '\b';
		String serializeddata = UserTimestamp + termchar + User + termchar
				+ UserSex + termchar + UserImageURL + termchar + Privacy
				+ termchar + Text + termchar + ImageSrc1 + termchar
				+ ImageSrc2 + termchar + ImageSrc3 + termchar + Lat + termchar
				+ Lng + termchar + MapScale + termchar + Type + termchar
				+ MapImageSrc + termchar + external_Command + termchar
				+ AudioUrl + termchar + VideoUrl + termchar + Sharable
				+ termchar + Question + termchar + Mapcoordinates + termchar
				+ Verbal + termchar + id.toString() + termchar
				+ FormattedAnswer + termchar + "+EOF";

		return serializeddata;
	}

	public void serializeIn(String serializeddata) {

		if (serializeddata != null) {
			String n[] = null;

			// Splits on the backspace character, reversing serialize.
			n = serializeddata.split("\b");
			int i = 0;
			// At least 22 parts are needed to reach the id field; a shorter record leaves the
			// object unchanged. FormattedAnswer, the 23rd field, is optional.
			if (n.length >= 22) {
				this.UserTimestamp = n[i++];
				this.User = n[i++];
				this.UserSex = n[i++];
				this.UserImageURL = n[i++];
				this.Privacy = n[i++];
				this.Text = n[i++];
				this.ImageSrc1 = n[i++];
				this.ImageSrc2 = n[i++];
				this.ImageSrc3 = n[i++];
				this.Lat = n[i++];
				this.Lng = n[i++];
				this.MapScale = n[i++];
				this.Type = n[i++];
				this.MapImageSrc = n[i++];
				this.external_Command = n[i++];
				this.AudioUrl = n[i++];
				this.VideoUrl = n[i++];
				this.Sharable = n[i++];
				this.Question = n[i++];
				this.Mapcoordinates = n[i++];
				this.Verbal = n[i++];
				// Integer.parseInt throws NumberFormatException on a non-numeric id, and by then
				// the earlier fields have already been overwritten.
				this.id = Integer.parseInt(n[i++]);
				this.FormattedAnswer = n.length > i ? n[i++] : "";
			}
		}
	}

	public int getId() {
		return this.id;
	}

	public boolean isExtendedFormattedText() {
		// Requires both an "<fdata" marker and an "<answer>" tag.
		return this.FormattedAnswer.length() > 0
				&& this.FormattedAnswer.indexOf("<fdata") != -1
				&& this.FormattedAnswer.indexOf("<answer>") != -1;
	}

	public boolean isPlainFormattedText() {
		// Any non-empty answer without an "<fdata" marker counts as plain.
		return this.FormattedAnswer.length() > 0
				&& this.FormattedAnswer.indexOf("<fdata") == -1;
	}

	public boolean isTempAccessCode() {
		return this.FormattedAnswer.indexOf("<tempaccess") != -1;
	}

	public boolean isWeather() {
		return this.FormattedAnswer.indexOf("<weather") != -1;
	}

	public boolean isFlight() {
		return this.FormattedAnswer.indexOf("<flight") != -1;
	}

	public boolean isTime() {
		return this.FormattedAnswer.indexOf("<timeinfo") != -1;
	}

	public boolean isLocation() {
		// A location answer that also carries public-transport data is excluded.
		return this.FormattedAnswer.indexOf("<location") != -1
				&& this.FormattedAnswer.indexOf("<publictransport") == -1;
	}

	public void setPrivacy(String privacy) {
		this.Privacy = privacy;
	}

	public String getPrivacy() {
		return this.Privacy;
	}

	public boolean isVerbal() {
		// True when Verbal contains "Y" anywhere; setVerbal stores only "Y" or "".
		return this.Verbal.indexOf("Y") != -1;
	}

	public boolean eisNotes() {
		return this.FormattedAnswer.indexOf("<notes") != -1;
	}

	public boolean isMultiLocation() {
		return this.FormattedAnswer.indexOf("<multilocation") != -1;
	}

	/**
	 * True for a non-empty answer that either lacks the exact "<fdata>" tag or has an answer
	 * element that is neither self-closed nor empty.
	 */
	public boolean hasAnswerInFormattedData() {
		boolean ret = false;
		if (!"".equals(this.FormattedAnswer)) {
			if (this.FormattedAnswer.indexOf("<fdata>") == -1) {
				ret = true;
			} else if (this.FormattedAnswer.indexOf("<answer/>") == -1
					&& this.FormattedAnswer.indexOf("<answer></answer>") == -1
					&& this.FormattedAnswer.indexOf("<answer>") != -1) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Weather and empty answers show Text. An answer without "<fdata>" is shown raw. With both
	 * answer tags present, the node value is extracted. Anything else falls back to Text.
	 */
	public String getAnswerForDisplay() {
		String ret = "";
		if (!"".equals(this.FormattedAnswer) && !this.isWeather()) {
			if (this.FormattedAnswer.indexOf("<fdata>") == -1) {
				ret = this.FormattedAnswer;
			} else if (this.FormattedAnswer.indexOf("<answer>") != -1
					&& this.FormattedAnswer.indexOf("</answer>") != -1) {
				ret = Request.GetXMLNodeValue(this.FormattedAnswer, "answer");
			} else {
				ret = this.getText();
			}
		} else {
			ret = this.getText();
		}
		return ret;
	}

	/**
	 * A null Boolean throws on unboxing, so callers must pass true or false.
	 */
	public void setVerbal(Boolean verbal) {
		this.Verbal = verbal ? "Y" : "";
	}

	/**
	 * Question is seeded only when it is still empty and UserSex equals "Arghon", ignoring case.
	 * For example, a 100-character text stores its first 75 characters as Question.
	 */
	public void setText(String text) {
		String s = this.nonNull(text);
		if ("".equals(this.Question) && "Arghon".equalsIgnoreCase(this.UserSex)) {
			this.Question = s.substring(0, Math.min(75, s.length()));
		}
		this.Text = s;
	}

	String nonNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * @return the Mapcoordinates
	 */
	public String getMapcoordinates() {
		return Mapcoordinates;
	}

	/**
	 * @return the FormattedAnswer
	 */
	public String getFormattedAnswer() {
		return FormattedAnswer;
	}

	/**
	 * @param FormattedAnswer
	 *            the FormattedAnswer to set
	 */
	public void setFormattedAnswer(String FormattedAnswer) {
		// Unlike the constructor, the setters store the value as given. The FormattedAnswer
		// predicates call indexOf, so they need a non-null value here.
		this.FormattedAnswer = FormattedAnswer;
	}

	/**
	 * @return the Question
	 */
	public String getQuestion() {
		return Question;
	}

	/**
	 * @param Question
	 *            the Question to set
	 */
	public void setQuestion(String Question) {
		this.Question = Question;
	}

	/**
	 * @return the UserSex
	 */
	public String getUserSex() {
		return UserSex;
	}

	/**
	 * @param sex
	 *            the UserSex to set
	 */
	public void setUserSex(String sex) {
		this.UserSex = sex;
	}

	/**
	 * @return the UserImageURL
	 */
	public String getUserImageURL() {
		return UserImageURL;
	}

	/**
	 * @param userImageURL
	 *            the UserImageURL to set
	 */
	public void setUserImageURL(String userImageURL) {
		this.UserImageURL = userImageURL;
	}

	/**
	 * @return whether Sharable is "Y"
	 */
	public Boolean getIsSharable() {
		return "Y".equals(this.Sharable);
	}

	/**
	 * @return the Sharable
	 */
	public String getSharable() {
		return Sharable;
	}

	/**
	 * @param Sharable
	 *            the Sharable to set
	 */
	public void setSharable(String Sharable) {
		this.Sharable = Sharable;
	}

	/**
	 * @return the Type
	 */
	public String getType() {
		return this.Type;
	}

	/**
	 * @return the Text
	 */
	public String getText() {
		return this.Text;
	}

	/**
	 * @return the VideoUrl
	 */
	public String getVideoUrl() {
		return this.VideoUrl;
	}

	/**
	 * @return the AudioUrl
	 */
	public String getAudioUrl() {
		return this.AudioUrl;
	}

	public void setExternal_Command(String external_Command) {
		this.external_Command = external_Command;
	}

	public String getexternal_Command() {
		return this.external_Command;
	}

	public String getImageSrc1() {
		return this.ImageSrc1;
	}

	public void setImageSrc1(String imageSrc) {
		this.ImageSrc1 = imageSrc;
	}

	public String getImageSrc2() {
		return this.ImageSrc2;
	}

	public String getImageSrc3() {
		return this.ImageSrc3;
	}

	public String getLat() {
		return this.Lat;
	}

	public String getUserTimestamp() {
		return UserTimestamp;
	}

	public String getUser() {
		return User;
	}

	public void setUser(String user) {
		this.User = user;
	}

	public String getLng() {
		return this.Lng;
	}

	public String getMapImageSrc() {
		return MapImageSrc;
	}

	public String getMapScale() {
		return this.MapScale;
	}
}
