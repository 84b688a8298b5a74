/*
 * Container type; its Record carries the two counts that the engine reports for a mailbox.
 */
package cz.dorvezo.libsoftphoneEx;

public class Voicemail {

	/**
	 * Message counts of an account's voicemail box.
	 */
	public static class Record {
		public int newMessages;
		public int oldMessages;

		public Record(int newMessages, int oldMessages) {
			this.newMessages = newMessages;
			this.oldMessages = oldMessages;
		}
	}
}
