/*
 * Runs the in-call screen. On every refresh, triggered by each engine callback, click and touch,
 * the engine's calls are read group by group into the static sList. The selection in the static
 * sSelectedItem survives rebuilds through its call or group id. updateControls then shows only the
 * buttons that are valid for the selected item's first call and allowed by the feature switches.
 * Listeners and the one-second timer that redraws call durations are attached in onResume and
 * detached in onPause. When no live call is left, the screen closes the leftover terminal calls
 * and finishes.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.call.Call;
import cz.dorvezo.call.CallAdapter;
import cz.dorvezo.call.CallItem;
import cz.dorvezo.call.CallViewHolder;
import cz.dorvezo.call.ContactInfo;
import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.HoldStates;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.sound.VoiceUnit;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-call screen: the list of calls built from the engine's groups, with the controls for the
 * selected item. It closes once no non-terminal call is left.
 */
public class CallActivity extends SoftphoneActivity implements View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, Softphone.CallStateListener, Softphone.CallHoldListener,
		Softphone.CallRateListener, Softphone.CallRepositoryListener {

	/**
	 * onCreateDialog builds the security dialog only for this id and only while sSecurity is set.
	 */
	public static final int DIALOG_SECURITY = 1000;

	/** A group of several calls is a group item followed by its calls; a single call is a call item. */
	public static ArrayList<CallItem> sList = new ArrayList<CallItem>();
	/**
	 * Static, so code outside this class reads the same selection. buildList sets it to an item of
	 * sList whenever sList is not empty.
	 */
	public static CallItem sSelectedItem;
	public static InstanceEx.Calls.RTPSecurity sSecurity;
	public static String sZrtpCallerId;
	/** Smallest height of the bottom actions so far; negative until one is known. */
	public static int sMinBottomLayoutHeight = -1;

	/**
	 * Results come back in QueryHandler.onQueryComplete, which expects the CallItem that started
	 * the query as the cookie.
	 */
	public AsyncQueryHandler mQueryHandler;
	public ContentResolver mContentResolver;

	/**
	 * KEYPAD and KEYS are parallel: the button at index i sends KEYS.charAt(i), so keypad_star at
	 * index 10 sends '*'.
	 */
	private static final int[] KEYPAD = { R.id.keypad_0, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3,
			R.id.keypad_4, R.id.keypad_5, R.id.keypad_6, R.id.keypad_7, R.id.keypad_8, R.id.keypad_9,
			R.id.keypad_star, R.id.keypad_hash };
	private static final String KEYS = "0123456789*#";
	/**
	 * Every control gets this activity as its click listener, and onClick tells them apart by view
	 * id.
	 */
	private static final int[] CONTROLS = { R.id.answer, R.id.reject, R.id.forward, R.id.hangup, R.id.hold,
			R.id.mute, R.id.speaker, R.id.keypad, R.id.record, R.id.transfer, R.id.attended_transfer, R.id.join,
			R.id.split };

	private CallAdapter mAdapter;
	private ListView mListView;
	private View mKeypad;
	/** The controls; looked up in here, since a call row has a view with the record id too. */
	private View mActions;
	/** Item to select on the next rebuild: a call id or a group id. */
	private String mSelectKey;
	private final Handler mHandler = new Handler();

	/**
	 * Rebinds only the call rows now on screen, found by their CallViewHolder tag, so group rows
	 * and rows off screen are skipped. It reposts itself every second until onPause removes it.
	 */
	private final Runnable mTimer = new Runnable() {
		public void run() {
			for (int i = 0; i < mListView.getChildCount(); i++) {
				View view = mListView.getChildAt(i);
				if (view.getTag() instanceof CallViewHolder) {
					String callId = ((CallViewHolder) view.getTag()).callId;
					mAdapter.bindTimer(view, callId, Softphone.Calls.getCallState(callId));
				}
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	private final class QueryHandler extends AsyncQueryHandler {
		QueryHandler(ContentResolver resolver) {
			super(resolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// The contact found for this call is stored under the call's number; no match clears
			// any info stored under that number.
			String number = ((CallItem) cookie).call().number;
			// Columns of Contact.Phone.Lookup: 0 contact id, 2 name, 3 type, 4 label.
			if (cursor != null && cursor.moveToFirst()) {
				ContactInfo info = new ContactInfo();
				info.id = cursor.getLong(0);
				info.name = cursor.getString(2);
				// getPhoneLabel uses the custom label text or the standard label for the type
				// code, whichever the platform picks for the type.
				info.label = Contact.Utils.getPhoneLabel(CallActivity.this, cursor.getInt(3), cursor.getString(4)).toString();
				mAdapter.setContactInfo(number, info);
			} else {
				mAdapter.clearContactInfo(number);
			}
			// The cursor is closed whether or not it had a row; a null cursor counts as no match.
			if (cursor != null)
				cursor.close();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_list);
		// While this screen is shown, hardware volume keys act on the voice call stream; onKeyDown
		// handles them as well.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		mContentResolver = getContentResolver();
		mQueryHandler = new QueryHandler(mContentResolver);

		mListView = (ListView) findViewById(android.R.id.list);
		mAdapter = new CallAdapter(this, R.layout.call_group_collapsed, R.layout.call_group_expanded,
				R.layout.call_item, (TextView) findViewById(R.id.conference));
		mListView.setAdapter(mAdapter);
		// The list starts collapsed, with no call being picked.
		mAdapter.setExpanded(false);
		mListView.setOnItemClickListener(this);
		mKeypad = findViewById(R.id.workspace_keypad);
		mActions = findViewById(R.id.actions);
		for (int id : CONTROLS)
			mActions.findViewById(id).setOnClickListener(this);
		for (int id : KEYPAD)
			findViewById(id).setOnTouchListener(this);

		Settings.accountManagement.fixBusinessLayout(this);
		// A call id passed in the intent is selected on the first refresh, which onResume runs.
		mSelectKey = getIntent().getStringExtra("callId");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current for this reused instance, and refresh applies the new
		// selection at once.
		setIntent(intent);
		mSelectKey = intent.getStringExtra("callId");
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and cleared in onPause, so engine events refresh the screen only while
		// it is visible.
		Softphone.setCallStateListener(this);
		Softphone.setCallHoldListener(this);
		Softphone.setCallRateListener(this);
		Softphone.setCallRepositoryListener(this);
		refresh();
		// The first tick comes one second after resuming; onPause removes it, so at most one tick
		// chain is pending.
		mHandler.postDelayed(mTimer, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mTimer);
		Softphone.setCallStateListener(null);
		Softphone.setCallHoldListener(null);
		Softphone.setCallRateListener(null);
		Softphone.setCallRepositoryListener(null);
	}

	/**
	 * Every engine callback ignores its arguments and rebuilds the whole list from the engine.
	 */
	public void onCallStateChanged(String callId, CallState state) {
		refresh();
	}

	public void onCallHoldChanged(String callId, HoldStates holdStates) {
		refresh();
	}

	public void onCallRate(String callId) {
		refresh();
	}

	public void onCallRepositoryChanged(int nonTerminalCount) {
		refresh();
	}

	private void refresh() {
		// A callback that arrives after finish() must not rebuild or finish again.
		if (isFinishing())
			return;
		if (Softphone.Calls.getNonTerminalCallCount() == 0) {
			// Later, so that Softphone has handled the last state change first; a terminal call that
			// it leaves open (Busy, Error, Unauthorized) is closed by this screen.
			mHandler.post(new Runnable() {
				public void run() {
					for (CallItem item : sList)
						for (Call call : item.calls())
							if (CallState.isTerminal(Softphone.Calls.getCallState(call.callId)))
								Softphone.Calls.close(call.callId);
				}
			});
			// finish runs before the posted closing code; that code still runs later from this
			// screen's handler and walks the sList of the last rebuild.
			finish();
			return;
		}
		buildList();
		mAdapter.notifyDataSetChanged();
		updateControls();
	}

	/**
	 * A group item's key is its group id, and a call item's key is its call id; a null item gives
	 * null.
	 */
	private static String key(CallItem item) {
		return item == null ? null : item.isGroup() ? item.groupId() : item.call().callId;
	}

	/**
	 * Linear search over the current sList; a null key never matches.
	 */
	private static CallItem find(String key) {
		for (CallItem item : sList)
			if (key != null && key.equals(key(item)))
				return item;
		return null;
	}

	/**
	 * For a call item this asks the engine for its group, so a call row and its group row map to
	 * the same group id.
	 */
	private static String groupId(CallItem item) {
		return item.isGroup() ? item.groupId() : Softphone.Calls.getGroupIdForCall(item.call().callId);
	}

	private void buildList() {
		// A key requested by the intent or by a join wins over the current selection; it is used
		// once and then cleared.
		String selected = mSelectKey != null ? mSelectKey : key(sSelectedItem);
		mSelectKey = null;

		ArrayList<CallItem> list = new ArrayList<CallItem>();
		int groups = Softphone.Calls.getGroupCount();
		for (int i = 0; i < groups; i++) {
			String groupId = Softphone.Calls.getGroup(i);
			int size = Softphone.Calls.getGroupSize(groupId);
			// Only a group of two or more calls gets its own row ahead of its calls. For a single
			// call, group stays null, so call.group is null. For example, groups of sizes 2 and 1
			// give four rows: group, call, call, call.
			List<Call> group = size > 1 ? new ArrayList<Call>() : null;
			if (group != null)
				list.add(new CallItem(groupId, group));
			for (int j = 0; j < size; j++) {
				Call call = newCall(Softphone.Calls.getCallFromGroup(groupId, j));
				// The contact info found for the call so far stays with it.
				CallItem previous = find(call.callId);
				// find still searches the previous sList here, because the new list is assigned
				// only after the loop. That is how contact info carries over; a previous group
				// item with this id contributes nothing.
				call.info = previous == null || previous.isGroup() ? null : previous.call().info;
				call.group = group;
				if (group != null)
					group.add(call);
				list.add(new CallItem(call));
			}
		}
		sList = list;

		// The selection stays on its call or group while that goes on, else moves to the first
		// item that does.
		sSelectedItem = find(selected);
		// A kept item is judged by its first call only, which for a group is its first member.
		if (sSelectedItem == null || CallState.isTerminal(Softphone.Calls.getCallState(sSelectedItem.calls().get(0).callId))) {
			sSelectedItem = list.isEmpty() ? null : list.get(0);
			// Call rows whose call isChild are skipped. If no item has a live first call, the
			// first row stays selected.
			for (CallItem item : list) {
				if (!item.isGroup() && item.call().isChild())
					continue;
				if (!CallState.isTerminal(Softphone.Calls.getCallState(item.calls().get(0).callId))) {
					sSelectedItem = item;
					break;
				}
			}
		}
	}

	/**
	 * Builds a display Call from the engine. The account is the title from the registration XML,
	 * or null when the account or its title is missing. The number is the contact's username, or
	 * empty. The name falls back to the number when the display name is empty, so username 100
	 * without a display name shows 100.
	 */
	private static Call newCall(String callId) {
		Call call = new Call(callId);
		call.accountId = Softphone.Calls.getAccountId(callId);
		XMLTree account = InstanceEx.Registration.findAccountById(call.accountId);
		XMLTree title = account == null ? null : account.getChild("title");
		call.account = title == null ? null : title.getValue();
		cz.dorvezo.libsoftphone.Contact contact = Softphone.Calls.getContact(callId);
		call.number = contact == null || contact.username == null ? "" : contact.username;
		call.name = contact == null || TextUtils.isEmpty(contact.displayName) ? call.number : contact.displayName;
		return call;
	}

	private void show(int id, boolean visible) {
		mActions.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Shows the controls that apply to the selected item and that the features allow. */
	private void updateControls() {
		// Everything below is decided by the selected item's first call, so for a group the state
		// of its first member rules.
		List<Call> calls = sSelectedItem.calls();
		String callId = calls.get(0).callId;
		CallState state = Softphone.Calls.getCallState(callId);
		boolean incoming = state == CallState.Incoming;
		boolean established = state == CallState.Established;
		boolean single = !sSelectedItem.isGroup();
		// Another established call outside the selected item, to join or transfer to.
		boolean other = false;
		// other becomes true only when multiple calls are enabled and some established call row
		// lies outside the selected item. When multiple calls are disabled it stays false, which
		// hides attended transfer and join.
		for (CallItem item : sList)
			if (!item.isGroup() && !calls.contains(item.call())
					&& Softphone.Calls.getCallState(item.call().callId) == CallState.Established)
				other = Settings.Features.Calls.multiple;

		show(R.id.answer, incoming);
		show(R.id.reject, incoming);
		show(R.id.forward, incoming && single && Settings.Features.Calls.forward);
		// Hangup shows in every non-incoming state, terminal ones included, so a Busy or Error
		// call can still be closed from here.
		show(R.id.hangup, !incoming);
		show(R.id.hold, established);
		show(R.id.mute, !incoming && !CallState.isTerminal(state));
		show(R.id.speaker, !incoming && !CallState.isTerminal(state));
		show(R.id.keypad, established);
		show(R.id.record, established && single && Settings.Features.Calls.recording);
		show(R.id.transfer, established && single && Settings.Features.Calls.transfer);
		show(R.id.attended_transfer, established && single && Settings.Features.Calls.transfer && other);
		show(R.id.join, established && Settings.Features.Calls.groups && other);
		show(R.id.split, established && single && Settings.Features.Calls.groups && sSelectedItem.call().isChild());
		// Leaving the established state hides an open keypad, so the keypad toggle reads as not
		// selected below.
		if (!established)
			mKeypad.setVisibility(View.GONE);

		// The button selection mirrors the engine's state, so it stays correct after changes made
		// outside this screen.
		mActions.findViewById(R.id.hold).setSelected(Softphone.Calls.getHoldStates(callId).local == HoldState.Held);
		mActions.findViewById(R.id.mute).setSelected(Instance.Audio.isMute());
		mActions.findViewById(R.id.speaker).setSelected(Instance.Audio.getAudioRoute() == AudioRoute.Speaker);
		mActions.findViewById(R.id.keypad).setSelected(mKeypad.getVisibility() == View.VISIBLE);
		mActions.findViewById(R.id.record).setSelected(Softphone.Calls.getRecordState(callId) == RecordState.Recording);
	}

	public void onClick(View v) {
		// Actions apply to the selected item's first call, except hangup and hold, which go over
		// all of its calls.
		List<Call> calls = sSelectedItem.calls();
		String callId = calls.get(0).callId;
		int id = v.getId();
		if (id == R.id.answer) {
			Softphone.Calls.answerIncomingCall(callId, Util.getNetworkType());
			// Answering also makes the answered call's group the active one.
			Softphone.Calls.setActiveGroup(Softphone.Calls.getGroupIdForCall(callId));
		} else if (id == R.id.reject) {
			Softphone.Calls.rejectIncomingCall(callId);
		} else if (id == R.id.hangup) {
			for (Call call : calls)
				Softphone.Calls.close(call.callId);
		} else if (id == R.id.hold) {
			// Hold toggles the whole item based on the first call's local state: if it is held,
			// all calls are resumed, otherwise all are held.
			boolean hold = Softphone.Calls.getHoldStates(callId).local != HoldState.Held;
			for (Call call : calls)
				Softphone.Calls.hold(call.callId, hold);
		} else if (id == R.id.mute) {
			Instance.Audio.setMute(!Instance.Audio.isMute());
		} else if (id == R.id.speaker) {
			Instance.Audio.setAudioRoute(Instance.Audio.getAudioRoute() == AudioRoute.Speaker ? AudioRoute.Receiver : AudioRoute.Speaker);
		} else if (id == R.id.keypad) {
			mKeypad.setVisibility(mKeypad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (id == R.id.record) {
			if (Softphone.Calls.getRecordState(callId) == RecordState.Recording)
				Softphone.Calls.pauseRecord(callId);
			else
				Softphone.Calls.startRecord(callId);
		} else if (id == R.id.transfer) {
			// The return skips refresh, since toDialer has already finished this screen.
			Softphone.Calls.beginTransfer(callId);
			toDialer();
			return;
		} else if (id == R.id.forward) {
			Softphone.Calls.beginForward(callId);
			toDialer();
			return;
		} else if (id == R.id.attended_transfer || id == R.id.join) {
			// Attended transfer and join only enter picking mode; the second call is chosen in
			// onItemClick, with join passed as the conference flag.
			mAdapter.setExpanded(true);
			mAdapter.pickAnotherCall(id == R.id.join);
		} else if (id == R.id.split) {
			Softphone.Calls.splitCall(callId);
		}
		// Refreshing after each action makes the controls show the new state at once.
		refresh();
	}

	/** The dialer finishes a transfer or forward to the number typed there. */
	private void toDialer() {
		// Switches the existing main screen to its dialer tab, or starts the main screen when none
		// exists; this screen closes either way.
		if (MainTabActivity.instance != null)
			MainTabActivity.instance.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
		else
			startActivity(new Intent(this, MainTabActivity.class));
		finish();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CallItem item = mAdapter.getItem(position);
		// While picking, a tap completes the join or the transfer; in the expanded list a tap
		// selects the item; in the collapsed list a tap expands it.
		if (mAdapter.isPickingAnotherCall()) {
			if (mAdapter.isConference()) {
				String group = groupId(sSelectedItem);
				// Join moves the tapped item's group into the selected item's group, and only on
				// success does that group become active and get selected on the rebuild.
				if (Softphone.Calls.moveCall(groupId(item), group)) {
					Softphone.Calls.setActiveGroup(group);
					mSelectKey = group;
				}
			} else if (!item.isGroup()) {
				// Tapping a group row while picking for a transfer ends picking with nothing done.
				Softphone.Calls.attendedTransfer(sSelectedItem.call().callId, item.call().callId);
			}
			mAdapter.setExpanded(false);
		} else if (mAdapter.isExpanded()) {
			sSelectedItem = item;
			mAdapter.setExpanded(false);
		} else {
			mAdapter.setExpanded(true);
		}
		refresh();
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		// A touch down on a key starts its tone; any up or cancel stops the tone, whichever view
		// it came from.
		for (int i = 0; i < KEYPAD.length; i++) {
			if (KEYPAD[i] == v.getId() && action == MotionEvent.ACTION_DOWN) {
				// The char is cast to its ASCII code, so '5' becomes 53.
				Instance.Audio.dtmfOn((byte) KEYS.charAt(i), true);
				refresh();
			}
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			Instance.Audio.dtmfOff();
		// Returning false lets the button handle the touch as well, for example to show its
		// pressed state.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Volume keys are consumed here and adjust the voice call stream directly.
		case KeyEvent.KEYCODE_VOLUME_UP:
			VoiceUnit.volumeUp(AudioManager.STREAM_VOICE_CALL);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			VoiceUnit.volumeDown(AudioManager.STREAM_VOICE_CALL);
			return true;
		// Back first collapses an expanded list; otherwise it falls through to the default
		// handling, which closes the screen.
		case KeyEvent.KEYCODE_BACK:
			if (mAdapter.isExpanded()) {
				mAdapter.setExpanded(false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Dialog 1000: the security of the call that CallAdapter put in sSecurity and sZrtpCallerId. */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any other id, or a missing sSecurity, goes to the default handling.
		if (id != DIALOG_SECURITY || sSecurity == null)
			return super.onCreateDialog(id);
		// The call id is fixed now, so the buttons act on the call that was selected when the
		// dialog was built.
		final String callId = sSelectedItem.calls().get(0).callId;
		// ZRTP details are shown only when the key exchange is ZRTP and its details are present.
		boolean zrtp = sSecurity.keyExchange == InstanceEx.Calls.RTPSecurity.KeyExchange.Zrtp && sSecurity.zrtp != null;
		StringBuilder text = new StringBuilder();
		text.append(sSecurity.state).append('\n');
		text.append(getString(R.string.key_exchange)).append(": ").append(sSecurity.keyExchange).append('\n');
		if (sSecurity.cipherSuiteDescrLong != null)
			text.append(sSecurity.cipherSuiteDescrLong).append('\n');
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.security);
		if (zrtp) {
			text.append("SAS: ").append(sSecurity.zrtp.sas);
			if (sSecurity.zrtp.cacheMismatch)
				text.append('\n').append(getString(R.string.cache_mismatch));
			// The field is prefilled with sZrtpCallerId. Verified saves the edited name and then
			// marks the SAS verified; Dismiss calls dismissZrtpSas.
			final EditText callerId = new EditText(this);
			callerId.setId(R.id.edit_caller_id);
			callerId.setHint(R.string.caller_id);
			callerId.setText(sZrtpCallerId);
			builder.setView(callerId).setPositiveButton(R.string.verified, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Softphone.Calls.setZrtpCallerId(callId, callerId.getText().toString());
					Softphone.Calls.setZrtpSasVerified(callId, true);
				}
			}).setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Softphone.Calls.dismissZrtpSas(callId);
				}
			});
		} else {
			builder.setPositiveButton(R.string.ok, null);
		}
		return builder.setMessage(text).create();
	}
}
