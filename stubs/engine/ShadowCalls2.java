// Stand-in for the native engine's Instance2.Calls: accounts, incoming calls, recording and the
// history record of a call, over engine.Calls.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphone2.RecordState;

@Implements(Instance2.Calls.class)
public class ShadowCalls2 {

	/** Hands out the incoming call that rang the account, once. */
	@Implementation
	protected static String readIncomingCall(String accountId) {
		return Calls.sIncoming.remove(accountId);
	}

	@Implementation
	protected static String callWithAccountId(String destination, Network network, String accountId) {
		return Calls.dial(destination, accountId);
	}

	@Implementation
	protected static String getAccountId(String callId) {
		Calls.Call c = Calls.get(callId);
		return c == null ? null : c.accountId;
	}

	@Implementation
	protected static RecordState getRecordState(String callId) {
		Calls.Call c = Calls.get(callId);
		return c == null ? RecordState.Initial : c.recordState;
	}

	@Implementation
	protected static boolean startRecord(String callId) {
		Calls.Call c = Calls.get(callId);
		if (c == null || c.state != CallState.Established) return false;
		Calls.startRecord(c);
		return true;
	}

	@Implementation
	protected static boolean pauseRecord(String callId) {
		Calls.Call c = Calls.get(callId);
		if (c == null || c.recordState != RecordState.Recording) return false;
		Calls.pauseRecord(c);
		return true;
	}

	@Implementation
	protected static CallHistory.Record getCallRecord(String callId) {
		Calls.Call c = Calls.get(callId);
		return c == null ? null : Calls.record(c, null);
	}

	@Implementation
	protected static long getRecordedDuration(String callId) {
		Calls.Call c = Calls.get(callId);
		return c == null ? 0 : Calls.recordedSeconds(c);
	}
}
