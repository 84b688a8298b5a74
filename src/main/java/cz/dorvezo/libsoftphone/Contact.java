/*
 * Pairs a username with a display name; CallActivity falls back to the username when the display
 * name is empty.
 */
package cz.dorvezo.libsoftphone;

/**
 * The far end of a call as the engine knows it.
 */
public class Contact {
	public String username;
	public String displayName;

	public Contact(String username, String displayName) {
		this.username = username;
		this.displayName = displayName;
	}
}
