/*
 * A mutable pair of public input and output strings; empty() resets both to "".
 */
package utility;

public class TokenRemainder {
	public String strInput;
	public String strOutput;

	public TokenRemainder() {
		strInput = "";
		strOutput = "";
	}

	public TokenRemainder(String strInput) {
		this.strInput = strInput;
		strOutput = "";
	}

	public void empty() {
		strInput = "";
		strOutput = "";
	}
}
