/*
 * Reports which NAT traversal method is active, as a name to display.
 */
package cz.dorvezo.libsoftphone;

public class NatTraversalStatus {
	/**
	 * Name of the NAT traversal in use, or null when there is none to show.
	 */
	public String friendlyName;

	public NatTraversalStatus(String friendlyName) {
		this.friendlyName = friendlyName;
	}
}
