// Stand-in for the native engine's InstanceEx.Calls: groups, transfer, forward and ZRTP over
// engine.Calls.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.InstanceEx.Calls.RTPSecurity;

import java.util.ArrayList;
import java.util.List;

@Implements(InstanceEx.Calls.class)
public class ShadowCallsEx {

	@Implementation
	protected static String getGroup(int index) {
		List<String> groups = new ArrayList<>(Calls.sGroups.keySet());
		return index >= 0 && index < groups.size() ? groups.get(index) : null;
	}

	@Implementation
	protected static int getGroupCount() {
		return Calls.sGroups.size();
	}

	@Implementation
	protected static int getGroupSize(String groupId) {
		List<String> calls = Calls.sGroups.get(groupId);
		return calls == null ? 0 : calls.size();
	}

	@Implementation
	protected static String getCallFromGroup(String groupId, int index) {
		List<String> calls = Calls.sGroups.get(groupId);
		return calls != null && index >= 0 && index < calls.size() ? calls.get(index) : null;
	}

	@Implementation
	protected static String getGroupIdForCall(String callId) {
		return Calls.groupOf(callId);
	}

	/** Joins the calls of one group to another. */
	@Implementation
	protected static boolean moveCall(String srcGroupId, String dstGroupId) {
		List<String> src = Calls.sGroups.get(srcGroupId), dst = Calls.sGroups.get(dstGroupId);
		if (src == null || dst == null || src == dst) return false;
		dst.addAll(Calls.sGroups.remove(srcGroupId));
		if (srcGroupId.equals(Calls.sActiveGroup)) Calls.sActiveGroup = dstGroupId;
		Calls.repositoryChanged();
		return true;
	}

	@Implementation
	protected static String getActiveGroup() {
		return Calls.sActiveGroup;
	}

	/** The active group talks: its calls are taken off hold, the established calls of the others held. */
	@Implementation
	protected static boolean setActiveGroup(String groupId) {
		if (!Calls.sGroups.containsKey(groupId)) return false;
		Calls.sActiveGroup = groupId;
		for (Calls.Call c : Calls.sCalls.values()) {
			boolean hold = !groupId.equals(Calls.groupOf(c.id));
			if (c.state == CallState.Established && c.localHold != hold) ShadowCalls.hold(c.id, hold);
		}
		return true;
	}

	/** Takes the call out of its group into a group of its own. */
	@Implementation
	protected static boolean splitCall(String callId) {
		String group = Calls.groupOf(callId);
		if (group == null || Calls.sGroups.get(group).size() < 2) return false;
		Calls.sGroups.get(group).remove(callId);
		Calls.newGroup(callId);
		Calls.repositoryChanged();
		return true;
	}

	@Implementation
	protected static int getNonTerminalCallCount() {
		return Calls.nonTerminal();
	}

	@Implementation
	protected static RTPSecurity getSecurity(String callId) {
		Calls.Call c = Calls.get(callId);
		return c == null ? null : c.security;
	}

	@Implementation
	protected static boolean isTransferring(String callId) {
		Calls.Call c = Calls.get(callId);
		return c != null && c.transferring;
	}

	@Implementation
	protected static boolean isForwarding(String callId) {
		Calls.Call c = Calls.get(callId);
		return c != null && c.forwarding;
	}

	@Implementation
	protected static void beginForward(String callId) {
		Calls.Call c = Calls.get(callId);
		if (c != null && c.state == CallState.Incoming) c.forwarding = true;
	}

	@Implementation
	protected static void beginTransfer(String callId) {
		Calls.Call c = Calls.get(callId);
		if (c != null && c.state == CallState.Established) c.transferring = true;
	}

	/** Sends the ringing call on to the destination; it ends here as forwarded. */
	@Implementation
	protected static void finishForward(String callId, String destination, String accountId) {
		Calls.Call c = Calls.get(callId);
		if (c == null || !c.forwarding) return;
		Engine.log("Call " + callId + " forwarded to " + destination);
		Calls.setState(c, CallState.IncomingForwarded, CallHistory.Result.forwarded);
	}

	/** Hands the far end on to the destination; the call ends here. */
	@Implementation
	protected static void finishTransfer(String callId, String destination, String accountId) {
		Calls.Call c = Calls.get(callId);
		if (c == null || !c.transferring) return;
		Engine.log("Call " + callId + " transferred to " + destination);
		Calls.setState(c, CallState.Terminated, Calls.talked(c));
	}

	@Implementation
	protected static void cancelForward(String callId) {
		Calls.Call c = Calls.get(callId);
		if (c != null) c.forwarding = false;
	}

	@Implementation
	protected static void cancelTransfer(String callId) {
		Calls.Call c = Calls.get(callId);
		if (c != null) c.transferring = false;
	}

	/** Connects the far ends of two established calls to each other; both end here. */
	@Implementation
	protected static boolean attendedTransfer(String from, String into) {
		Calls.Call a = Calls.get(from), b = Calls.get(into);
		if (a == null || b == null || a == b || a.state != CallState.Established || b.state != CallState.Established)
			return false;
		Engine.log("Call " + from + " transferred to call " + into);
		Calls.setState(a, CallState.Terminated, Calls.talked(a));
		Calls.setState(b, CallState.Terminated, Calls.talked(b));
		return true;
	}

	@Implementation
	protected static String getZrtpCallerId(String callId) {
		Calls.Call c = Calls.get(callId);
		return c == null ? null : c.zrtpCallerId;
	}

	@Implementation
	protected static boolean setZrtpCallerId(String callId, String id) {
		Calls.Call c = Calls.get(callId);
		if (c == null) return false;
		c.zrtpCallerId = id;
		return true;
	}

	@Implementation
	protected static boolean dismissZrtpSas(String callId) {
		Calls.Call c = Calls.get(callId);
		if (c == null || c.security.zrtp == null) return false;
		c.sasDismissed = true;
		return true;
	}

	@Implementation
	protected static boolean isZrtpSasDismissed(String callId) {
		Calls.Call c = Calls.get(callId);
		return c != null && c.sasDismissed;
	}

	@Implementation
	protected static boolean setZrtpSasVerified(String callId, boolean verified) {
		Calls.Call c = Calls.get(callId);
		if (c == null || c.security.zrtp == null) return false;
		if (verified)
			c.security.zrtp.cacheEntryFlags |= RTPSecurity.Flags.LocalSasVerified;
		else
			c.security.zrtp.cacheEntryFlags &= ~RTPSecurity.Flags.LocalSasVerified;
		return true;
	}
}
