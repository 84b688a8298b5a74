/*
 * Whether one side of a call has put it on hold.
 */
package cz.dorvezo.libsoftphone;

public enum HoldState {
	None,
	Held
}
