/*
 * Names the ringtone to play by its handle string.
 */
package cz.dorvezo.libsoftphone.data;

/**
 * The ringtone to play for a caller: a handle of Instance2.Ringtones.
 */
public class RingtoneRecord {
	public String handle;

	public RingtoneRecord(String handle) {
		this.handle = handle;
	}
}
