/*
 * Container for extended call value types; here it holds the two strings that describe an offered
 * transfer.
 */
package cz.dorvezo.libsoftphoneEx;

public class CallEx {

	/**
	 * A transfer that the far end offers: who asks for it and where the call goes.
	 */
	public static class OfferedTransferInfo {
		public String referredBy;
		public String target;

		public OfferedTransferInfo(String referredBy, String target) {
			this.referredBy = referredBy;
			this.target = target;
		}
	}
}
