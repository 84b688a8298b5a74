/*
 * Plain value holders for a call's media details: the codec payload numbers in each direction and
 * the jitter statistics.
 */
package cz.dorvezo.libsoftphone;

/**
 * Holders for what the engine reports about a call's media.
 */
public class Call {

	/**
	 * RTP payload numbers of the codec in use in each direction.
	 */
	public static class PayloadNumbers {
		public int send;
		public int receive;

		public PayloadNumbers(int send, int receive) {
			this.send = send;
			this.receive = receive;
		}
	}

	public static class Statistics {
		/**
		 * Packet loss in the jitter buffer as a whole percentage, next to the largest jitter seen,
		 * which is a double.
		 */
		public int jitterBufferPacketLossPercentage;
		public double maxJitter;

		public Statistics(int jitterBufferPacketLossPercentage, double maxJitter) {
			this.jitterBufferPacketLossPercentage = jitterBufferPacketLossPercentage;
			this.maxJitter = maxJitter;
		}
	}
}
