/*
 * Targets that call audio can be routed to; CallActivity toggles between Receiver and Speaker.
 */
package cz.dorvezo.libsoftphone;

public enum AudioRoute {
	Receiver,
	Speaker,
	BluetoothSCO
}
