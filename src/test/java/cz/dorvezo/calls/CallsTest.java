/*
 * Robolectric tests for calling through the UI: the dialer tab, the call screen's list and action
 * buttons, the back-to-call bars, the call notification and call history. start() brings up
 * MainTabActivity with a registered account on Wi-Fi. Calls arrive or are answered through
 * engine.Calls, and click(), started() and App.idle() move the UI along. Several tests change the
 * static Settings.Features.Calls flags and read the static CallActivity.sList and sSelectedItem,
 * which the screen keeps for the list it shows.
 */
package cz.dorvezo.calls;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import cz.dorvezo.call.CallItem;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.DialerActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;
import contacts.ContactsProvider;
import engine.Accounts;
import engine.Calls;
import host.App;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	/**
	 * The main tab controller, kept so tests can pause and resume it around the call screen.
	 */
	private ActivityController<MainTabActivity> mMain;

	/** Starts the app with a registered default account (voicemail 800 when asked) and returns its id. */
	private String start(boolean voicemail) {
		mMain = App.start();
		// Without a voiceMailNumber element the voicemail button has no number to call.
		JNI.createNewAccountFromSimpleXml("<a><title>Work</title><username>bob</username><host>sip.example</host>"
				+ (voicemail ? "<voiceMailNumber>800</voiceMailNumber>" : "") + "</a>", false);
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Sets an active Wi-Fi network and calls manageConnection directly instead of sending a
		// broadcast; App.idle() then lets registration finish before the id is returned.
		Softphone.manageConnection(app);
		App.idle();
		return InstanceEx.Registration.getDefaultAccountId();
	}

	private DialerActivity dialer() {
		// The dialer is the tab host's current child activity, so this is right only while the
		// dialer tab is showing.
		return (DialerActivity) mMain.get().getLocalActivityManager().getCurrentActivity();
	}

	/** Clicks the views; the call screen's controls are looked up among its actions. */
	private static void click(Activity a, int... ids) {
		View root = a instanceof CallActivity ? a.findViewById(R.id.actions) : a.getWindow().getDecorView();
		for (int id : ids)
			root.findViewById(id).performClick();
		// A single idle after all the clicks runs whatever they posted.
		App.idle();
	}

	/** The last intent that the app started for the class. */
	private static Intent started(Class<?> cls) {
		Intent intent = null, next;
		// Drains every started intent and keeps the last one for the class, so a later call sees
		// only activities started after this one; it fails when none matched.
		while ((next = App.nextStartedActivity()) != null)
			if (cls.getName().equals(next.getComponent().getClassName()))
				intent = next;
		assertNotNull(intent);
		return intent;
	}

	private void dial(String number) {
		dialer().<EditText>findViewById(R.id.dial_text).setText(number);
		click(dialer(), R.id.dial_button_call);
	}

	private static ActivityController<CallActivity> openCallScreen() {
		return App.open(started(CallActivity.class));
	}

	private static String onlyCall() {
		// Requires exactly one group and returns the first call in it.
		assertEquals(1, Softphone.Calls.getGroupCount());
		return Softphone.Calls.getCallFromGroup(Softphone.Calls.getGroup(0), 0);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The list's first row once the contact lookup, which answers on the query handler's thread, names it. */
	private static View rowNamed(ListView list, String name) throws InterruptedException {
		// Retries up to 200 times with 10 ms sleeps, about 2 s, idling so the lookup's answer
		// reaches the row.
		for (int i = 0; i < 200 && !name.equals(text(list.getChildAt(0), R.id.name)); i++) {
			Thread.sleep(10);
			App.idle();
		}
		assertEquals(name, text(list.getChildAt(0), R.id.name));
		return list.getChildAt(0);
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(R.id.actions).findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void dialerCallsTheTypedNumberAndKeepsTheNumber() {
		start(false);
		DialerActivity dialer = dialer();
		EditText text = dialer.findViewById(R.id.dial_text);
		// Pressing call with an empty field places no call.
		click(dialer, R.id.dial_button_call);
		assertEquals(0, Softphone.Calls.getGroupCount());

		// 1, 2 and 3, then delete removes the 3, then * and #, giving "12*#".
		click(dialer, R.id.dial_button_1, R.id.dial_button_2, R.id.dial_button_3, R.id.dial_button_delete,
				R.id.dial_button_asta, R.id.dial_button_hash);
		assertEquals("12*#", text.getText().toString());
		assertEquals("Work - Registered", ((TextView) dialer.findViewById(R.id.dialer_dialing_left_top_text)).getText().toString());

		mMain.pause();
		// The number is saved while the tab is paused, so resume puts it into the field.
		DialerActivity.saveCurrentNumber("5551234");
		mMain.resume();
		assertEquals("5551234", text.getText().toString());

		click(dialer, R.id.dial_button_call);
		String callId = onlyCall();
		assertEquals("5551234", Softphone.Calls.getContact(callId).username);
		// Placing the call clears the field; the call rings and its screen shows hang up.
		assertEquals("", text.getText().toString());
		assertEquals(CallState.Ringing, Softphone.Calls.getCallState(callId));
		assertTrue(shown(openCallScreen().get(), R.id.hangup));

		shadowOf(dialer).clickMenuItem(R.id.menu_settings);
		started(cz.dorvezo.softphone.SettingsActivity.class);
	}

	@Test
	public void callingIsRefusedWithoutRegistrationAndVoicemailNeedsANumber() {
		// No account is created here, so calling is refused as not registered; with the network
		// then removed, calling and voicemail fail with their own dialogs and no call exists.
		mMain = App.start();
		DialerActivity dialer = dialer();
		dialer.<EditText>findViewById(R.id.dial_text).setText("555");
		click(dialer, R.id.dial_button_call);
		android.app.AlertDialog failed = (android.app.AlertDialog) shadowOf((Activity) mMain.get()).getDialogById(MainTabActivity.DIALOG_CALL_FAILED);
		assertEquals("Softphone is not registered", shadowOf(failed).getMessage().toString());
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		Softphone.manageConnection(RuntimeEnvironment.getApplication());
		click(dialer, R.id.dial_button_call);
		assertNotNull(shadowOf((Activity) mMain.get()).getDialogById(MainTabActivity.DIALOG_CALL_FAILED_NETWORK));
		click(dialer, R.id.dial_button_vm);
		assertNotNull(shadowOf((Activity) mMain.get()).getDialogById(MainTabActivity.DIALOG_VOICEMAIL_FAILED));
		assertEquals(0, Softphone.Calls.getGroupCount());

		// A fresh start with the voicemail number lets the voicemail button call 800.
		start(true);
		click(dialer(), R.id.dial_button_vm);
		assertEquals("800", Softphone.Calls.getContact(onlyCall()).username);
	}

	@Test
	public void incomingCallOpensTheCallScreenToAnswerAndASecondOneFollowsTheMultipleRule() throws Exception {
		String account = start(false);
		// The caller's number matches a contact, so the row must show the contact's name rather
		// than the display name the call carries.
		ContactsProvider.add(RuntimeEnvironment.getApplication(), "Zed", null, "700");
		String callId = Calls.callIn(account, "700", "Alice");
		App.idle();
		CallActivity screen = openCallScreen().get();
		assertEquals(callId, screen.getIntent().getStringExtra("callId"));
		assertEquals(account, screen.getIntent().getStringExtra("accountId"));
		rowNamed(screen.findViewById(android.R.id.list), "Zed");
		assertTrue(shown(screen, R.id.answer));
		assertFalse(shown(screen, R.id.hangup));
		click(screen, R.id.answer);
		assertEquals(CallState.Established, Softphone.Calls.getCallState(callId));
		assertTrue(shown(screen, R.id.hangup));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 1 shows the green call icon while the call is established.
		assertEquals(R.drawable.phonegreen2, shadowOf(nm).getNotification(1).icon);

		// With multiple calls disabled, a second incoming call opens no screen and is recorded as
		// rejected; the flag is set back before the next step.
		Settings.Features.Calls.multiple = false;
		String second = Calls.callIn(account, "701", null);
		App.idle();
		assertNull(App.nextStartedActivity());
		assertEquals(1, Softphone.Calls.getNonTerminalCallCount());
		assertEquals(CallHistory.Result.rejected, CallHistory.getAllRecords()[0].result);
		Settings.Features.Calls.multiple = true;

		// During a phone (GSM) call an incoming call is rejected.
		Intent phone = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
				TelephonyManager.EXTRA_STATE_OFFHOOK);
		// Off-hook, the call to 702 opens no screen; after the idle broadcast, one call remains
		// active and history holds two records.
		RuntimeEnvironment.getApplication().sendBroadcast(phone);
		Calls.callIn(account, "702", null);
		App.idle();
		assertNull(App.nextStartedActivity());
		RuntimeEnvironment.getApplication().sendBroadcast(phone.putExtra(TelephonyManager.EXTRA_STATE,
				TelephonyManager.EXTRA_STATE_IDLE));
		App.idle();
		assertEquals(1, Softphone.Calls.getNonTerminalCallCount());
		assertEquals(2, CallHistory.getAllRecords().length);

		// Hanging up the only active call finishes the screen, removes the call notification and
		// leaves no record for the rejected second call.
		click(screen, R.id.hangup);
		assertTrue(screen.isFinishing());
		assertEquals(CallState.Terminated, Softphone.Calls.getCallState(callId));
		assertNull(Softphone.Calls.getCallRecord(second));
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void callScreenControlsActOnTheSelectedCall() {
		String account = start(false);
		String callId = Calls.callIn(account, "700", "Alice");
		App.idle();
		CallActivity screen = openCallScreen().get();
		// fixBusinessLayout: the spaces take the smallest actions height and the list's first height.
		assertTrue(CallActivity.sMinBottomLayoutHeight > 0);
		assertEquals(CallActivity.sMinBottomLayoutHeight, screen.findViewById(R.id.inflatable_layout_bottom).getLayoutParams().height);
		assertEquals(screen.findViewById(R.id.list_layout).getHeight(), screen.findViewById(R.id.inflatable_layout).getLayoutParams().height);
		click(screen, R.id.answer);
		// Gives the answered call the string "ab12", which the verification dialog below must
		// show.
		Calls.encrypt(callId, "ab12");
		App.idle();

		click(screen, R.id.hold);
		assertEquals(HoldState.Held, Softphone.Calls.getHoldStates(callId).local);
		assertTrue(screen.findViewById(R.id.actions).findViewById(R.id.hold).isSelected());
		// The second hold click releases the hold, and mute and speaker then act on the same call.
		click(screen, R.id.hold, R.id.mute, R.id.speaker);
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(callId).local);
		assertTrue(Instance.Audio.isMute());
		assertEquals(AudioRoute.Speaker, Instance.Audio.getAudioRoute());

		click(screen, R.id.keypad);
		View five = screen.findViewById(R.id.keypad_5);
		// A down and up touch on key 5 sends the DTMF digit; the row shows it, and its x button
		// clears the digits.
		five.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		five.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("5", Softphone.Calls.getDTMFDigits(callId));
		App.idle();
		ListView list = screen.findViewById(android.R.id.list);
		View row = list.getChildAt(0);
		assertEquals("5", ((TextView) row.findViewById(R.id.dtmf_text)).getText().toString());
		row.findViewById(R.id.dtmf_xbutton).performClick();
		assertEquals("", Softphone.Calls.getDTMFDigits(callId));

		// Record toggles between Recording and Paused.
		click(screen, R.id.record);
		assertEquals(RecordState.Recording, Softphone.Calls.getRecordState(callId));
		click(screen, R.id.record);
		assertEquals(RecordState.Paused, Softphone.Calls.getRecordState(callId));

		row.findViewById(R.id.secure_layout).performClick();
		// Dialog 1000 is opened from the row's secure area; confirming it sets LocalSasVerified in
		// the call's ZRTP cache flags.
		android.app.AlertDialog dialog = (android.app.AlertDialog) shadowOf(screen).getDialogById(1000);
		assertTrue(shadowOf(dialog).getMessage().toString().contains("ab12"));
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		assertTrue((Softphone.Calls.getSecurity(callId).zrtp.cacheEntryFlags
				& InstanceEx.Calls.RTPSecurity.Flags.LocalSasVerified) != 0);
	}

	@Test
	public void listIsBuiltFromGroupsAndPickingJoinsOrTransfers() {
		String account = start(false);
		String a = Calls.callIn(account, "701", "A");
		App.idle();
		CallActivity screen = openCallScreen().get();
		click(screen, R.id.answer);
		String b = Calls.callIn(account, "702", "B");
		App.idle();
		App.nextStartedActivity();
		// A second incoming call does not move the selection off the answered call, and join stays
		// hidden until both calls are established.
		CallItem selected = CallActivity.sSelectedItem;
		assertEquals(a, selected.call().callId);
		assertFalse(shown(screen, R.id.join));
		Softphone.Calls.answerIncomingCall(b, null);
		App.idle();
		assertTrue(shown(screen, R.id.join));
		assertTrue(shown(screen, R.id.attended_transfer));
		Settings.Features.Calls.groups = false;
		// The mute click only forces a refresh, so the screen shows the disabled groups flag by
		// hiding join.
		click(screen, R.id.mute);
		assertFalse(shown(screen, R.id.join));
		Settings.Features.Calls.groups = true;

		// Join lists the one other call; picking it gives a group row followed by two child rows,
		// and neither call is left on hold.
		click(screen, R.id.join);
		ListView list = screen.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		App.idle();
		assertEquals(3, CallActivity.sList.size());
		assertTrue(CallActivity.sList.get(0).isGroup());
		assertEquals(2, CallActivity.sList.get(0).group().size());
		assertTrue(CallActivity.sList.get(1).call().isChild());
		assertTrue(CallActivity.sSelectedItem.isGroup());
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(a).local);
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(b).local);

		// Tapping the group row and then the third row selects the second call, and split breaks
		// the group into two plain rows.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(2);
		App.idle();
		assertEquals(b, CallActivity.sSelectedItem.call().callId);
		click(screen, R.id.split);
		assertEquals(2, CallActivity.sList.size());
		assertFalse(CallActivity.sList.get(0).isGroup());

		click(screen, R.id.attended_transfer);
		// Picking the other call as the attended transfer target ends both calls and finishes the
		// screen.
		shadowOf(list).performItemClick(0);
		App.idle();
		assertEquals(CallState.Terminated, Softphone.Calls.getCallState(a));
		assertEquals(CallState.Terminated, Softphone.Calls.getCallState(b));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void forwardAndTransferAreFinishedFromTheDialerWhileTheBarsTellOfThem() {
		String account = start(false);
		Calls.callIn(account, "700", null);
		App.idle();
		mMain.pause();
		ActivityController<CallActivity> screen = openCallScreen();
		// Forward finishes the call screen; the dialer bar then offers to cancel it, and dialing
		// 601 completes the forward, reopens the call screen and hides the bar.
		click(screen.get(), R.id.forward);
		assertTrue(screen.get().isFinishing());
		screen.pause();
		mMain.resume();
		TextView bar = dialer().findViewById(R.id.back_to_call);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Cancel forward", bar.getText().toString());
		dial("601");
		assertEquals(CallHistory.Result.forwarded, CallHistory.getAllRecords()[0].result);
		started(CallActivity.class);
		assertEquals(View.GONE, bar.getVisibility());

		// The outgoing call to 600 is answered, and transfer is started twice: the first is
		// cancelled with the bar, the second is completed by dialing 602, which ends the call.
		dial("600");
		String callId = onlyCall();
		Calls.answer(callId);
		for (int i = 0; i < 2; i++) {
			mMain.pause();
			screen = openCallScreen();
			click(screen.get(), R.id.transfer);
			screen.pause();
			mMain.resume();
			assertEquals("Cancel transfer", bar.getText().toString());
			if (i == 0) {
				bar.performClick();
				assertFalse(Softphone.Calls.isTransferring(callId));
			}
		}
		dial("602");
		assertEquals(CallState.Terminated, Softphone.Calls.getCallState(callId));
		assertEquals(0, Softphone.Calls.getGroupCount());
		started(CallActivity.class);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void firstTapOnTheCallListExpandsIt() {
		String account = start(false);
		Calls.callIn(account, "701", null);
		App.idle();
		CallActivity screen = openCallScreen().get();
		click(screen, R.id.answer);
		Softphone.Calls.answerIncomingCall(Calls.callIn(account, "702", null), null);
		App.idle();
		ListView list = screen.findViewById(android.R.id.list);
		// After one tap on the first row the adapter shows both calls.
		shadowOf(list).performItemClick(0);
		App.idle();
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void dialerBarFollowsTheCallsAfterAnotherTabWasShown() {
		String account = start(false);
		String callId = Calls.callIn(account, "700", null);
		Softphone.Calls.answerIncomingCall(callId, null);
		App.idle();
		TextView bar = dialer().findViewById(R.id.back_to_call);
		// Leaving the dialer tab and coming back must keep the bar following the calls, so it
		// hides at hang-up.
		mMain.get().getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_HISTORY);
		mMain.get().getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
		assertEquals(View.VISIBLE, bar.getVisibility());
		Calls.hangUp(callId);
		App.idle();
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void historyBarFollowsTheCallsAfterBackFromTheCallScreen() {
		String account = start(false);
		String callId = Calls.callIn(account, "700", null);
		Softphone.Calls.answerIncomingCall(callId, null);
		App.idle();
		mMain.get().getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_HISTORY);
		TextView bar = mMain.get().getCurrentActivity().findViewById(R.id.back_to_call);
		// The history tab's bar opens the call screen; after returning, the bar must still hide
		// when the call ends.
		bar.performClick();
		mMain.pause();
		openCallScreen().pause();
		mMain.resume();
		Calls.hangUp(callId);
		App.idle();
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void cancelForwardEndsTheForwardAndReturnsToTheCallScreen() {
		String account = start(false);
		String callId = Calls.callIn(account, "700", null);
		App.idle();
		mMain.pause();
		ActivityController<CallActivity> screen = openCallScreen();
		click(screen.get(), R.id.forward);
		screen.pause();
		mMain.resume();
		TextView bar = dialer().findViewById(R.id.back_to_call);
		assertEquals("Cancel forward", bar.getText().toString());
		// Cancelling stops forwarding and reopens the call screen; the incoming call stays, so
		// dialing 601 adds a second group.
		bar.performClick();
		assertFalse(Softphone.Calls.isForwarding(callId));
		started(CallActivity.class);
		dial("601");
		assertEquals(CallState.Incoming, Softphone.Calls.getCallState(callId));
		assertEquals(2, Softphone.Calls.getGroupCount());
	}

	@Test
	public void conferenceRowListsTheNamesOfTheCallsRows() throws Exception {
		String account = start(false);
		ContactsProvider.add(RuntimeEnvironment.getApplication(), "Bob", null, "701");
		Calls.callIn(account, "701", "bob-far");
		App.idle();
		CallActivity screen = openCallScreen().get();
		click(screen, R.id.answer);
		ListView list = screen.findViewById(android.R.id.list);
		// Waits for the contact lookup first so the joined row can use the contact's name; the
		// caller without a contact adds the display name, separated by ", ".
		rowNamed(list, "Bob");
		Softphone.Calls.answerIncomingCall(Calls.callIn(account, "702", "alice-far"), null);
		App.idle();
		click(screen, R.id.join);
		shadowOf(list).performItemClick(0);
		App.idle();
		assertEquals("Bob, alice-far", text(list.getChildAt(0), R.id.calls));
	}

	@Test
	public void failedCallIsClosedWithItsScreen() {
		start(false);
		dial("555");
		String callId = onlyCall();
		CallActivity screen = openCallScreen().get();
		// A failed outgoing call closes its screen and leaves no group.
		Calls.fail(callId);
		App.idle();
		assertTrue(screen.isFinishing());
		assertEquals(0, Softphone.Calls.getGroupCount());
	}

	@Test
	public void rowOfACallerWhoIsNoContactShowsNoLabel() throws Exception {
		String account = start(false);
		ContactsProvider.add(RuntimeEnvironment.getApplication(), "Zed", null, "700");
		Calls.callIn(account, "700", null);
		App.idle();
		CallActivity screen = openCallScreen().get();
		ListView list = screen.findViewById(android.R.id.list);
		// A caller with a contact gets its number label; after the taps the first row shows the
		// second caller, who has no contact, with an empty label.
		assertEquals("Mobile", text(rowNamed(list, "Zed"), R.id.label));
		Calls.callIn(account, "701", null);
		App.idle();
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		App.idle();
		assertEquals("701", text(list.getChildAt(0), R.id.name));
		assertEquals("", text(list.getChildAt(0), R.id.label));
	}

	@Test
	public void signalIconFollowsTheCallsLossAndJitter() {
		String account = start(false);
		String callId = Calls.callIn(account, "700", null);
		App.idle();
		CallActivity screen = openCallScreen().get();
		click(screen, R.id.answer);
		ListView list = screen.findViewById(android.R.id.list);
		assertEquals(R.drawable.signal5, signal(list));
		// Each report of two figures is followed by one second of looper time before the icon is
		// read; 12 and 85 give signal3, 30 and 0 give signal1.
		Calls.network(callId, 12, 85);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.signal3, signal(list));
		Calls.network(callId, 30, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.signal1, signal(list));
	}

	private static int signal(ListView list) {
		// getCreatedFromResId tells which drawable resource the row's signal image was loaded
		// from.
		return shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.signal)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void callRowShowsTheAccountsBalanceUntilTheCallsRateIsKnown() {
		String account = start(false);
		Accounts.balance(account, "5.00 EUR");
		String callId = Calls.callIn(account, "700", null);
		App.idle();
		ListView list = openCallScreen().get().findViewById(android.R.id.list);
		// The row shows the account's balance, and Calls.rate replaces it with the call's rate.
		assertEquals("5.00 EUR", text(list.getChildAt(0), R.id.balance));
		Calls.rate(callId, "0.02 EUR/min");
		App.idle();
		assertEquals("0.02 EUR/min", text(list.getChildAt(0), R.id.balance));
	}
}
