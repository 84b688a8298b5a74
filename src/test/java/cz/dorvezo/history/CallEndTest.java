/*
 * Tests what the app records when a call ends: the CallHistory record with its result, direction,
 * title and duration, the row inserted into the system call log, the missed-call notification, and
 * the talk-time totals kept as engine options. start brings the app up with a default account and
 * a connected Wi-Fi network. Calls are then driven from the engine side through engine.Calls and
 * from the app side through Softphone.Calls, with App.idle after each step so it is handled.
 * Advancing the main looper's clock gives a connected call its length.
 */
package cz.dorvezo.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.CallHistory.Direction;
import cz.dorvezo.libsoftphone2.CallHistory.Result;
import cz.dorvezo.softphone.HistoryDetailActivity;
import cz.dorvezo.softphone.R;
import engine.Calls;
import engine.Engine;
import host.App;

import java.time.Duration;
import java.time.YearMonth;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallEndTest {

	/**
	 * Application context used to read the notification manager and the content resolver's
	 * inserts.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** The app started with a registered default account on Wi-Fi. */
	static void start() {
		Context app = RuntimeEnvironment.getApplication();
		App.start();
		// Wi-Fi is made the active connected network before manageConnection is called, and
		// App.idle then lets the work it started run.
		JNI.createNewAccountFromSimpleXml("<a><title>Work</title><username>bob</username><host>sip.example</host></a>", false);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Softphone.manageConnection(app);
		App.idle();
	}

	private static CallHistory.Record record(String number) {
		// Returns the first history record for the number, or null. Each test uses distinct
		// numbers, so the first match is the only one.
		for (CallHistory.Record r : CallHistory.getAllRecords())
			if (r.number.equals(number)) return r;
		return null;
	}

	private static void talk(int seconds) {
		// Idling the main looper for the given seconds moves its clock, so a call connected across
		// this gap gets that many seconds of duration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private ContentValues callLog(String number) {
		// Scans every insert the shadow resolver recorded and returns the values written to the
		// call log for the number, or null if there are none.
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		for (ShadowContentResolver.InsertStatement s : inserts)
			if (s.getUri().equals(CallLog.Calls.CONTENT_URI) && number.equals(s.getContentValues().getAsString(CallLog.Calls.NUMBER)))
				return s.getContentValues();
		return null;
	}

	@Test
	public void missedIncomingCallIsKeptNotifiedAndLogged() {
		start();
		// An incoming call from 555, shown as Alice, is ended through engine.Calls.hangUp before
		// anyone answers it.
		String callId = Calls.callIn(Softphone.Registration.getDefaultAccountId(), "555", "Alice");
		App.idle();
		Calls.hangUp(callId);
		App.idle();

		CallHistory.Record r = record("555");
		assertEquals(Result.missed, r.result);
		assertEquals(Direction.incoming, r.direction);
		assertEquals("Alice", r.title);
		// No call group is left once the missed call has ended.
		assertEquals(0, Softphone.Calls.getGroupCount());
		assertEquals(CallLog.Calls.MISSED_TYPE, (int) callLog("555").getAsInteger(CallLog.Calls.TYPE));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is read by its id. Its text joins the account title Work with "Missed",
		// and its intent opens the history detail for the new record's id.
		Notification n = shadowOf(nm).getNotification(159753);
		assertNotNull(n);
		assertEquals("Work - Missed", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(r.id, open.getLongExtra(HistoryDetailActivity.INTENT_EXTRA_ID, 0));
		HistoryDetailActivity detail = App.<HistoryDetailActivity>open(open).get();
		// The detail screen shows the record as an incoming call.
		assertEquals(app.getString(R.string.incoming_call), ((TextView) detail.findViewById(R.id.type)).getText().toString());
	}

	@Test
	public void eachWayACallEndsGivesItsResultAndDirection() {
		start();
		// last month's total moves to the previous month's with the first call of this month
		Engine.setOption("talkTimeMonth", YearMonth.now().minusMonths(1).toString());
		// 40 seconds are seeded for this month while the stored month is last month.
		Instance.Settings.setOptionValue("thisMonthTalkTimeInSeconds", "40");
		String answered = Softphone.Calls.call(Network.Wifi, "601");
		App.idle();
		Calls.answer(answered);
		// 65 seconds of talk on 601 are later checked as the record's duration.
		talk(65);
		Calls.hangUp(answered);
		String rejected = Softphone.Calls.call(Network.Wifi, "602");
		App.idle();
		Calls.reject(rejected);
		String busy = Softphone.Calls.call(Network.Wifi, "603");
		App.idle();
		Calls.busy(busy);
		String unanswered = Softphone.Calls.call(Network.Wifi, "604");
		App.idle();
		// An engine-side hang-up before any answer gives unanswered, while the app closing the
		// call itself next gives canceled.
		Calls.hangUp(unanswered);
		String canceled = Softphone.Calls.call(Network.Wifi, "605");
		App.idle();
		Softphone.Calls.close(canceled);
		App.idle();
		String accepted = Calls.callIn(Softphone.Registration.getDefaultAccountId(), "606", null);
		App.idle();
		// The app answers 606 and talks for 10 seconds, giving accepted; declining 607 gives
		// rejected with an incoming direction.
		Softphone.Calls.answerIncomingCall(accepted, Network.Wifi);
		talk(10);
		Softphone.Calls.close(accepted);
		App.idle();
		String declined = Calls.callIn(Softphone.Registration.getDefaultAccountId(), "607", null);
		App.idle();
		Softphone.Calls.rejectIncomingCall(declined);
		App.idle();

		Object[][] expected = { { "601", Result.answered, Direction.outgoing }, { "602", Result.rejected, Direction.outgoing },
				{ "603", Result.busy, Direction.outgoing }, { "604", Result.unanswered, Direction.outgoing },
				{ "605", Result.canceled, Direction.outgoing }, { "606", Result.accepted, Direction.incoming },
				{ "607", Result.rejected, Direction.incoming } };
		for (Object[] e : expected) {
			CallHistory.Record r = record((String) e[0]);
			assertEquals((String) e[0], e[1], r.result);
			assertEquals((String) e[0], e[2], r.direction);
		}
		assertEquals(65, record("601").duration);
		// Call-log types follow the direction: outgoing for 601 and incoming for the rejected
		// incoming 607.
		assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) callLog("601").getAsInteger(CallLog.Calls.TYPE));
		assertEquals(CallLog.Calls.INCOMING_TYPE, (int) callLog("607").getAsInteger(CallLog.Calls.TYPE));
		// Busy stays open; the others are closed.
		assertEquals(1, Softphone.Calls.getGroupCount());
		// The busy call is the one group still open, and its state is Busy.
		assertEquals(CallState.Busy, Softphone.Calls.getCallState(busy));
		// 65 seconds from 601 plus 10 from 606 give 75 in total. Because the stored month was last
		// month, the seeded 40 moves to the previous month and this month's count restarts,
		// reaching 75.
		assertEquals("75", Instance.Settings.getOptionValue("totalTalkTimeInSeconds"));
		assertEquals("75", Instance.Settings.getOptionValue("thisMonthTalkTimeInSeconds"));
		assertEquals("40", Instance.Settings.getOptionValue("prevMonthTalkTimeInSeconds"));
	}
}
