/*
 * Holds a SIP response's numeric code and its reason phrase as separate fields.
 */
package cz.dorvezo.libsoftphone;

/**
 * Status line of a SIP response, e.g. 486 Busy Here.
 */
public class ResponseStatusLine {
	public int code;
	public String reason;

	public ResponseStatusLine(int code, String reason) {
		this.code = code;
		this.reason = reason;
	}
}
