/*
 * Pairs two HoldState values; CallActivity reads local to show and toggle its hold button.
 */
package cz.dorvezo.libsoftphone;

/**
 * Hold state of a call on each side: local is our hold, remote the far end's.
 */
public class HoldStates {
	public HoldState local;
	public HoldState remote;

	public HoldStates(HoldState local, HoldState remote) {
		this.local = local;
		this.remote = remote;
	}
}
