// Stand-in for the native engine's Instance.Calls: the basic call natives over engine.Calls.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import cz.dorvezo.account.Account;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Call;
import cz.dorvezo.libsoftphone.CallRate;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.Contact;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.HoldStates;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.NatTraversalStatus;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.Instance2;

import java.util.Locale;

@Implements(Instance.Calls.class)
public class ShadowCalls {

	@Resetter
	public static void reset() {
		Calls.reset();
	}

	@Implementation
	protected static String call(Network network, String destination) {
		return Calls.dial(destination, Instance2.Registration.getDefaultAccountId());
	}

	@Implementation
	protected static boolean answerIncomingCall(String callId, Network network) {
		Calls.Call c = Calls.get(callId);
		if (c == null || c.state != CallState.Incoming) return false;
		Calls.setState(c, CallState.Established, null);
		return true;
	}

	@Implementation
	protected static boolean rejectIncomingCall(String callId) {
		Calls.Call c = Calls.get(callId);
		if (c == null || c.state != CallState.Incoming) return false;
		Calls.setState(c, CallState.IncomingRejected, CallHistory.Result.rejected);
		return true;
	}

	/** Hangs up a call that goes on; releases one that has ended. */
	@Implementation
	protected static boolean close(String callId) {
		Calls.Call c = Calls.get(callId);
		if (c == null) return false;
		if (c.state == CallState.Incoming)
			Calls.setState(c, CallState.IncomingRejected, CallHistory.Result.rejected);
		else if (!CallState.isTerminal(c.state))
			Calls.setState(c, CallState.Terminated, c.established != 0 ? Calls.talked(c) : CallHistory.Result.canceled);
		else
			Calls.remove(c);
		return true;
	}

	@Implementation
	protected static boolean hold(String callId, boolean hold) {
		Calls.Call c = Calls.get(callId);
		if (c == null || c.state != CallState.Established) return false;
		if (c.localHold != hold) {
			c.localHold = hold;
			Engine.log("Call " + callId + (hold ? " held" : " resumed"));
			Audio.callsChanged();
			Engine.notifyObserver(o -> o.onCallHoldStateChanged(callId));
		}
		return true;
	}

	@Implementation
	protected static HoldStates getHoldStates(String callId) {
		Calls.Call c = Calls.get(callId);
		return new HoldStates(c != null && c.localHold ? HoldState.Held : HoldState.None,
				c != null && c.remoteHold ? HoldState.Held : HoldState.None);
	}

	@Implementation
	protected static Contact getContact(String callId) {
		Calls.Call c = Calls.get(callId);
		return c == null ? null : new Contact(c.number, c.name);
	}

	/** A call the engine no longer holds reads as Terminated. */
	@Implementation
	protected static CallState getCallState(String callId) {
		Calls.Call c = Calls.get(callId);
		return c == null || c.state == null ? CallState.Terminated : c.state;
	}

	@Implementation
	protected static void clearDTMFDigits(String callId) {
		Calls.Call c = Calls.get(callId);
		if (c != null) c.dtmf.setLength(0);
	}

	@Implementation
	protected static String getDTMFDigits(String callId) {
		Calls.Call c = Calls.get(callId);
		return c == null ? "" : c.dtmf.toString();
	}

	/** Names the NAT traversal that the call's account sets (natTraversal), none while it is off. */
	@Implementation
	protected static NatTraversalStatus getNatTraversalStatus(String callId) {
		Calls.Call c = Calls.get(callId);
		XMLTree account = c == null ? null : Accounts.account(c.accountId);
		String nat = account == null ? "" : Accounts.value(account, Account.NATTRAVERSAL);
		return new NatTraversalStatus(nat.isEmpty() || nat.equals("off") ? null : nat.toUpperCase(Locale.ROOT));
	}

	/** The rate that the far end's side reported for the call (Calls.rate), if any. */
	@Implementation
	protected static CallRate.Record getCallRate(String callId) {
		Calls.Call c = Calls.get(callId);
		return c == null || c.rate == null ? null : new CallRate.Record(c.rate);
	}

	@Implementation
	protected static String readIncomingCall() {
		if (Calls.sIncoming.isEmpty()) return null;
		String account = Calls.sIncoming.keySet().iterator().next();
		return Calls.sIncoming.remove(account);
	}

	/** The codec that the established call agreed on. */
	@Implementation
	protected static String getCodecString(String callId) {
		Calls.Call c = Calls.get(callId);
		return c != null && c.state == CallState.Established ? c.codec : "";
	}

	/** What the network between the two ends does to the call (Calls.network); clean by default. */
	@Implementation
	protected static Call.Statistics getStatistics(String callId) {
		Calls.Call c = Calls.get(callId);
		return c == null ? new Call.Statistics(0, 0) : new Call.Statistics(c.loss, c.jitter);
	}
}
