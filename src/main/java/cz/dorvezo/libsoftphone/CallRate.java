/*
 * Wraps a call's rate that is held as a single string.
 */
package cz.dorvezo.libsoftphone;

public class CallRate {

	public static class Record {
		public String formattedRate;

		public Record(String formattedRate) {
			this.formattedRate = formattedRate;
		}
	}
}
