/*
 * States of call recording; CallActivity switches between Recording and Paused.
 */
package cz.dorvezo.libsoftphone2;

/**
 * Recording of a call: Initial until it is first started.
 */
public enum RecordState {
	Initial,
	Recording,
	Paused
}
