/*
 * Wraps an account balance that is held as a single string.
 */
package cz.dorvezo.libsoftphone;

public class Balance {

	public static class Record {
		public String balanceString;

		public Record(String balanceString) {
			this.balanceString = balanceString;
		}
	}
}
