/*
 * Lists the states a call passes through, each tied to a string resource for display. Rejected,
 * forwarded, answered-elsewhere and terminated calls all share the terminated label. getLabel
 * turns a state into text through the given context, and isTerminal splits live states from
 * finished ones.
 */
package cz.dorvezo.libsoftphone;

import android.content.Context;

public enum CallState {
	Trying(R.string.call_state_trying),
	Ringing(R.string.call_state_ringing),
	Incoming(R.string.call_state_incoming),
	Established(R.string.call_state_established),
	Busy(R.string.call_state_busy),
	IncomingMissed(R.string.call_state_missed),
	IncomingRejected(R.string.call_state_terminated),
	IncomingForwarded(R.string.call_state_terminated),
	IncomingAnsweredElsewhere(R.string.call_state_terminated),
	Unauthorized(R.string.call_state_unauthorized),
	Error(R.string.call_state_error),
	Terminated(R.string.call_state_terminated);

	private final int mLabel;

	CallState(int label) {
		mLabel = label;
	}

	/**
	 * A terminal call takes no further part in the call; only closing it remains.
	 */
	public static boolean isTerminal(CallState state) {
		// Only the four states up to Established count as live; every other state lands in default
		// and is terminal.
		switch (state) {
		case Trying:
		case Ringing:
		case Incoming:
		case Established:
			return false;
		default:
			return true;
		}
	}

	public static String getLabel(Context context, CallState state) {
		return context.getString(state.mLabel);
	}
}
