/*
 * Holds one entry's text, command, image and video URLs and coordinates as strings, mapped as
 * optional XML elements through Simple XML, with a backspace-delimited string form as well.
 * serialize writes the six fields in a fixed order ending in "+EOF". The string constructor and
 * serializeIn read them back by position, so the order in both must match.
 */
package utility;

import org.simpleframework.xml.Element;

@Element
public class item {

    /**
     * Every element is optional, so XML lacking one leaves that field at its constructor default.
     */
    @Element(required=false)
    public String text;
    @Element(required=false)
    public String command;
    @Element(required=false)
    public String imageurl;
    @Element(required=false)
    public String videourl;
    @Element(required=false)
    public String latitude;
    @Element(required=false)
    public String longitude;

    /**
     * Empty strings rather than null, so serialize writes unset fields as empty text instead of
     * "null".
     */
    public item() {
        this.text = "";
        this.command = "";
        this.imageurl = "";
        this.videourl = "";
        this.latitude = "";
        this.longitude = "";
    }

    public item(String text, String command, String imageurl) {
        this.text = text;
        this.command = command;
        this.imageurl = imageurl;
        this.videourl = "";
        this.latitude = "";
        this.longitude = "";
    }

    public item(String text, String command, String imageurl, String latitude, String longitude) {
        this.text = text;
        this.command = command;
        this.imageurl = imageurl;
        this.videourl = "";
        this.latitude = latitude;
        this.longitude = longitude;
    }

    // Fields separated by backspace characters, followed by an end marker.
    public String serialize()
    {
        // The "+EOF" tail keeps empty trailing fields: String.split drops trailing empty strings,
        // so text "a" with all else empty would split into one part without it, but into seven
        // with it.
        return this.text + "\b" +
                this.command + "\b" +
                this.imageurl + "\b" +
                this.videourl + "\b" +
                this.latitude + "\b" +
                this.longitude + "\b" +
                "+EOF";
    }

    /**
     * Delegates to serializeIn; on null or short input every field stays null, since no defaults
     * are set first.
     */
    public item(final String input) { this.serializeIn(input); }

    // Inverse of serialize(); input with fewer than six parts leaves the item unchanged.
    public item serializeIn(final String input) {

        if(input == null) return this;
        final String seperator = "\b";
        String [] inputParts;

        // split takes a regex, where the backspace character has no special meaning and matches
        // literally.
        inputParts = input.split(seperator);

        // A serialized item yields seven parts; the seventh, "+EOF", is ignored.
        if(inputParts.length < 6) return this;

        int i = 0;
        this.text = inputParts[i++];
        this.command = inputParts[i++];
        this.imageurl = inputParts[i++];
        this.videourl = inputParts[i++];
        this.latitude = inputParts[i++];
        this.longitude = inputParts[i++];

        return this;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getVideourl(){ return videourl; }

    public void setVideourl(String videourl) { this.videourl = videourl; }

    public String getLatitude(){ return latitude; }

    public void setLatitude(String latitude) { this.latitude = latitude; }

    public String getLongitude(){ return longitude; }

    public void setLongitude(String longitude) { this.longitude = longitude; }
}
