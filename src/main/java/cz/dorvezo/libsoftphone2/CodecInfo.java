/*
 * Describes one codec: its name, its RTP payload number and its sample rate.
 */
package cz.dorvezo.libsoftphone2;

/**
 * A codec that the engine offers.
 */
public class CodecInfo {
	public String name;
	public int payloadNumber;
	public int sampleRate;

	public CodecInfo(String name, int payloadNumber, int sampleRate) {
		this.name = name;
		this.payloadNumber = payloadNumber;
		this.sampleRate = sampleRate;
	}
}
