/*
 * Stand-in for the native SIP engine's calls (the engine is a native library that can't be had
 * here): the calls and their groups that the Calls natives report, with hold, mute, DTMF,
 * recording, transfer, forward and each call's history record. The far end of a call is this
 * class's own public surface for runs and tests (callIn, answer, reject, busy, fail, hangUp,
 * hold, encrypt, and network and rate for what lies between); nothing happens by itself. An
 * established call's codec is the first of the engine's codecs that its account doesn't disable.
 */
package engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cz.dorvezo.account.Account;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.CodecInfo;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.libsoftphoneEx.InstanceEx.Calls.RTPSecurity;

import java.io.File;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Calls {

	static final class Call {
		final String id, accountId, number, name;
		final boolean incoming;
		final long date = System.currentTimeMillis();
		final long started = SystemClock.elapsedRealtime();
		CallState state;
		long established;
		boolean localHold, remoteHold, transferring, forwarding, sasDismissed;
		/** What the network between the two ends does to the call's packets. */
		int loss;
		double jitter;
		/** The codec agreed once established; the rate the provider reported. */
		String codec, rate;
		final StringBuilder dtmf = new StringBuilder();
		RecordState recordState = RecordState.Initial;
		long recorded, recordingSince;
		String recording, zrtpCallerId;
		RTPSecurity security = new RTPSecurity();
		/** Set once the call has ended. */
		CallHistory.Record record;

		Call(String id, String accountId, String number, String name, boolean incoming) {
			this.id = id;
			this.accountId = accountId;
			this.number = number;
			this.name = name;
			this.incoming = incoming;
			security.state = RTPSecurity.State.Unencrypted;
			security.keyExchange = RTPSecurity.KeyExchange.None;
		}
	}

	static final Map<String, Call> sCalls = new LinkedHashMap<>();
	static final Map<String, List<String>> sGroups = new LinkedHashMap<>();
	/** Per account, the incoming call that readIncomingCall has not yet handed out. */
	static final Map<String, String> sIncoming = new LinkedHashMap<>();
	static String sActiveGroup;
	static volatile boolean sMute;
	private static int sNextCall, sNextGroup;

	private Calls() {
	}

	static void reset() {
		sCalls.clear();
		sGroups.clear();
		sIncoming.clear();
		sActiveGroup = null;
		sMute = false;
		sNextCall = sNextGroup = 0;
	}

	static Call get(String id) {
		return id == null ? null : sCalls.get(id);
	}

	static String groupOf(String callId) {
		for (Map.Entry<String, List<String>> e : sGroups.entrySet())
			if (e.getValue().contains(callId)) return e.getKey();
		return null;
	}

	static String newGroup(String callId) {
		String group = "g" + ++sNextGroup;
		List<String> calls = new ArrayList<>();
		calls.add(callId);
		sGroups.put(group, calls);
		return group;
	}

	static int nonTerminal() {
		int n = 0;
		for (Call c : sCalls.values())
			if (c.state != null && !CallState.isTerminal(c.state)) n++;
		return n;
	}

	private static Call add(String accountId, String number, String name, boolean incoming) {
		Call c = new Call(Integer.toString(++sNextCall), accountId, number, name, incoming);
		sCalls.put(c.id, c);
		newGroup(c.id);
		return c;
	}

	static void repositoryChanged() {
		Engine.notifyObserver(o -> o.onCallRepositoryChanged());
	}

	/** Moves the call to a state; a terminal one ends it with the given result. */
	static void setState(Call c, CallState state, CallHistory.Result result) {
		int before = nonTerminal();
		c.state = state;
		long now = SystemClock.elapsedRealtime();
		Engine.log("Call " + c.id + " (" + c.number + "): " + state);
		if (state == CallState.Established) {
			c.established = now;
			c.codec = codec(c);
		}
		// Only a ringing call can be forwarded.
		if (state != CallState.Incoming) c.forwarding = false;
		if (CallState.isTerminal(state)) {
			c.transferring = false;
			sIncoming.values().remove(c.id);
			pauseRecord(c);
			c.record = record(c, result);
			History.add(c.record);
			if (c.record.duration > 0) addTalkTime(c.record.duration);
		}
		Engine.notifyObserver(o -> o.onCallStateChanged(c.id));
		if (before != nonTerminal()) repositoryChanged();
		Audio.callsChanged();
	}

	/** Drops an ended call from the engine. */
	static void remove(Call c) {
		sCalls.remove(c.id);
		String group = groupOf(c.id);
		sGroups.get(group).remove(c.id);
		if (sGroups.get(group).isEmpty()) {
			sGroups.remove(group);
			if (group.equals(sActiveGroup)) sActiveGroup = null;
		}
		repositoryChanged();
		Audio.callsChanged();
	}

	/** Places a call: Trying now, Ringing once the far end is reached, Error when it can't be. */
	static String dial(String destination, String accountId) {
		Call c = add(accountId, destination, null, false);
		setState(c, CallState.Trying, null);
		boolean reachable = destination != null && !destination.isEmpty() && accountId != null
				&& Instance2.Registration.findAccountById(accountId) != null;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (c.state == CallState.Trying)
				setState(c, reachable ? CallState.Ringing : CallState.Error, CallHistory.Result.error);
		});
		return c.id;
	}

	/** The codecs the engine offers, in its order of preference. */
	static CodecInfo[] codecs() {
		return new CodecInfo[] { new CodecInfo("PCMU", 0, 8000), new CodecInfo("PCMA", 8, 8000), new CodecInfo("GSM", 3, 8000) };
	}

	/**
	 * The first codec that the call's account doesn't disable (disabledCodecOrder, or
	 * disabledCodecOrder3G on mobile data), or "" when it disables them all.
	 */
	static String codec(Call c) {
		XMLTree account = Accounts.account(c.accountId);
		String disabled = account == null ? "" : Accounts.value(account,
				Accounts.network == Network.ThreeG ? Account.DISABLED_CODEC_ORDER_3G : Account.DISABLED_CODEC_ORDER);
		List<String> names = Arrays.asList(disabled.trim().split("\\s*,\\s*"));
		for (CodecInfo codec : codecs())
			if (!names.contains(codec.name)) return codec.name;
		return "";
	}

	static void startRecord(Call c) {
		if (c.recordState == RecordState.Recording) return;
		if (c.recording == null)
			c.recording = new File(Engine.dataDir(), "call-" + c.date + "-" + c.id + ".wav").getAbsolutePath();
		Audio.startRecord(c.id, new File(c.recording));
		c.recordState = RecordState.Recording;
		c.recordingSince = SystemClock.elapsedRealtime();
	}

	static void pauseRecord(Call c) {
		if (c.recordState != RecordState.Recording) return;
		c.recorded += SystemClock.elapsedRealtime() - c.recordingSince;
		c.recordState = RecordState.Paused;
		Audio.stopRecord(c.id);
	}

	static long recordedSeconds(Call c) {
		long ms = c.recorded;
		if (c.recordState == RecordState.Recording) ms += SystemClock.elapsedRealtime() - c.recordingSince;
		return ms / 1000;
	}

	/** The call's history record: fixed once the call ended, up to now while it goes on. */
	static CallHistory.Record record(Call c, CallHistory.Result result) {
		if (c.record != null) return c.record;
		long now = SystemClock.elapsedRealtime();
		return new CallHistory.Record(0, c.date, (now - c.started) / 1000,
				c.established == 0 ? 0 : (now - c.established) / 1000,
				result != null ? result : c.incoming ? CallHistory.Result.unknown : CallHistory.Result.initiated,
				c.incoming ? CallHistory.Direction.incoming : CallHistory.Direction.outgoing,
				c.name != null && !c.name.isEmpty() ? c.name : c.number, c.number, c.recording);
	}

	/** How a call that was put through ends when one side hangs up. */
	static CallHistory.Result talked(Call c) {
		return c.incoming ? CallHistory.Result.accepted : CallHistory.Result.answered;
	}

	/** Adds talk time to the usage totals; the month's total moves to the previous month's once the month turns. */
	private static void addTalkTime(long seconds) {
		YearMonth now = YearMonth.now();
		String last = Engine.option("talkTimeMonth");
		if (last != null && !now.toString().equals(last)) {
			boolean previous = YearMonth.parse(last).plusMonths(1).equals(now);
			Engine.setOption("prevMonthTalkTimeInSeconds", previous ? Engine.option("thisMonthTalkTimeInSeconds") : "0");
			Engine.setOption("thisMonthTalkTimeInSeconds", "0");
		}
		Engine.setOption("talkTimeMonth", now.toString());
		for (String name : new String[] { "totalTalkTimeInSeconds", "thisMonthTalkTimeInSeconds" }) {
			long value;
			try {
				value = Long.parseLong(Engine.option(name));
			} catch (NumberFormatException e) {
				value = 0;
			}
			Engine.setOption(name, Long.toString(value + seconds));
		}
	}

	// The far end

	/** Someone calls the account: the call rings until it is answered, rejected or given up. */
	public static String callIn(String accountId, String number, String name) {
		Call c = add(accountId, number, name, true);
		sIncoming.put(accountId, c.id);
		setState(c, CallState.Incoming, null);
		Engine.notifyObserver(o -> o.onIncomingCall(accountId));
		return c.id;
	}

	/** The far end picks up an outgoing call. */
	public static void answer(String callId) {
		Call c = get(callId);
		if (c != null && !c.incoming && (c.state == CallState.Trying || c.state == CallState.Ringing))
			setState(c, CallState.Established, null);
	}

	/** The far end declines an outgoing call. */
	public static void reject(String callId) {
		Call c = get(callId);
		if (c != null && !c.incoming && (c.state == CallState.Trying || c.state == CallState.Ringing))
			setState(c, CallState.Terminated, CallHistory.Result.rejected);
	}

	/** The far end is busy. */
	public static void busy(String callId) {
		Call c = get(callId);
		if (c != null && !c.incoming && (c.state == CallState.Trying || c.state == CallState.Ringing))
			setState(c, CallState.Busy, CallHistory.Result.busy);
	}

	/** The far end refuses an outgoing call with an error. */
	public static void fail(String callId) {
		Call c = get(callId);
		if (c != null && !c.incoming && (c.state == CallState.Trying || c.state == CallState.Ringing))
			setState(c, CallState.Error, CallHistory.Result.error);
	}

	/** The far end hangs up: an unanswered incoming call is missed, an outgoing one unanswered. */
	public static void hangUp(String callId) {
		Call c = get(callId);
		if (c == null || CallState.isTerminal(c.state)) return;
		if (c.state == CallState.Established)
			setState(c, CallState.Terminated, talked(c));
		else if (c.incoming)
			setState(c, CallState.IncomingMissed, CallHistory.Result.missed);
		else
			setState(c, CallState.Terminated, CallHistory.Result.unanswered);
	}

	/** The far end puts the call on hold or takes it off. */
	public static void hold(String callId, boolean held) {
		Call c = get(callId);
		if (c != null && c.state == CallState.Established) {
			c.remoteHold = held;
			Engine.notifyObserver(o -> o.onCallHoldStateChanged(callId));
		}
	}

	/** The network between the two ends loses that share of the call's packets and adds that jitter. */
	public static void network(String callId, int lossPercent, double jitterMs) {
		Call c = get(callId);
		if (c != null) {
			c.loss = lossPercent;
			c.jitter = jitterMs;
		}
	}

	/** The provider's rate server tells the rate of the call. */
	public static void rate(String callId, String text) {
		Call c = get(callId);
		if (c == null) return;
		c.rate = text;
		Engine.notifyObserver(o -> o.onCallRate(callId));
	}

	/** The far end agrees ZRTP keys on an established call; both sides show the SAS. */
	public static void encrypt(String callId, String sas) {
		Call c = get(callId);
		if (c == null || c.state != CallState.Established) return;
		c.security.state = RTPSecurity.State.Encrypted;
		c.security.keyExchange = RTPSecurity.KeyExchange.Zrtp;
		c.security.cipherSuiteDescrShort = "AES-128";
		c.security.cipherSuiteDescrLong = "AES-128 / HMAC-SHA1-80";
		c.security.zrtp = new RTPSecurity.Zrtp();
		c.security.zrtp.sas = sas;
		Engine.notifyObserver(o -> o.onCallStateChanged(callId));
	}
}
