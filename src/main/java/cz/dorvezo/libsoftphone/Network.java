/*
 * Network kinds that the engine distinguishes: none, Wifi or ThreeG.
 */
package cz.dorvezo.libsoftphone;

/**
 * The kind of connection that the engine registers and calls over.
 */
public enum Network {
	NoneAvailable,
	Wifi,
	ThreeG
}
