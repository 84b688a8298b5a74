/*
 * The dial pad tab: the digit buttons edit the number field at its selection, and the call button
 * either places a call or, while a transfer or forward is pending, completes that to the typed
 * number. The typed number lives in shared preferences. onCreate may overwrite it from the intent,
 * onResume loads it into the field, and onPause writes it back. While the tab is resumed it also
 * listens for registration changes and shows the default account's title and state above the pad.
 */
package cz.dorvezo.softphone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

/**
 * The dialer tab. The typed number is kept across screens by saveCurrentNumber; while a transfer or
 * forward is pending, the call button finishes it to the typed number.
 */
public class DialerActivity extends SoftphoneActivity implements View.OnClickListener, Softphone.RegistrationListener {

	/**
	 * Button order matches DIGITS character by character, so the index of a clicked id is also the
	 * index of its character; for example, dial_button_asta at index 10 types "*".
	 */
	private static final int[] DIGIT_BUTTONS = { R.id.dial_button_0, R.id.dial_button_1, R.id.dial_button_2,
			R.id.dial_button_3, R.id.dial_button_4, R.id.dial_button_5, R.id.dial_button_6, R.id.dial_button_7,
			R.id.dial_button_8, R.id.dial_button_9, R.id.dial_button_asta, R.id.dial_button_hash };
	private static final String DIGITS = "0123456789*#";

	private EditText mText;
	private TextView mAccountView;

	/**
	 * Static so other screens can set the number the dialer shows next; commit() writes
	 * synchronously before returning.
	 */
	public static void saveCurrentNumber(String number) {
		SoftphoneApplication.sInstance.getSharedPreferences(Util.CALL_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(Util.DIALER_CURRENT_NUMBER, number).commit();
	}

	/**
	 * An empty string is returned when nothing has been saved yet, so the field never gets null.
	 */
	private static String loadCurrentNumber() {
		return SoftphoneApplication.sInstance.getSharedPreferences(Util.CALL_PREFERENCES, Context.MODE_PRIVATE)
				.getString(Util.DIALER_CURRENT_NUMBER, "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer);
		Util.setBackToCallView(this);

		mAccountView = (TextView) findViewById(R.id.dialer_dialing_left_top_text);
		mText = (EditText) findViewById(R.id.dial_text);
		// The key listener and the text watcher both come from the account management setting,
		// which sees every edit, including button input.
		mText.setKeyListener(Settings.accountManagement.getDialerKeyListener());
		mText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				Settings.accountManagement.dialerTextChanged(s.toString());
			}
		});

		for (int id : DIGIT_BUTTONS)
			findViewById(id).setOnClickListener(this);
		findViewById(R.id.dial_button_delete).setOnClickListener(this);
		findViewById(R.id.dial_button_call).setOnClickListener(this);
		View vm = findViewById(R.id.dial_button_vm);
		vm.setOnClickListener(this);
		if (Settings.voiceMailButtonHidden)
			vm.setVisibility(View.GONE);

		// A number handed in by the launching intent replaces the kept one.
		String number = getIntent().getStringExtra(MainTabActivity.INTENT_EXTRA_CALL_NUMBER);
		// onCreate runs before onResume, so the number saved here is the one onResume loads into
		// the field.
		if (number != null)
			saveCurrentNumber(number);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Placing the cursor at the end means the digit buttons append by default.
		mText.setText(loadCurrentNumber());
		mText.setSelection(mText.length());
		String accountId = InstanceEx.Registration.getDefaultAccountId();
		// The label is filled once by hand before the listener is registered, so it is correct
		// even if no change arrives.
		onRegistrationStateChanged(accountId, InstanceEx.Registration.findAccountById(accountId),
				Softphone.getRegistrationState(accountId));
		Softphone.setRegistrationListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is cleared while paused so callbacks stop touching this activity's views.
		Softphone.setRegistrationListener(null);
		saveCurrentNumber(mText.getText().toString());
	}

	/**
	 * Shows "title - state" when the account has a title child, otherwise just the state label.
	 */
	public void onRegistrationStateChanged(String accountId, XMLTree account, RegistrationState state) {
		XMLTree title = account == null ? null : account.getChild("title");
		CharSequence label = Softphone.getRegistrationStateLabel(this, state);
		mAccountView.setText(title == null ? label : title.getValue() + " - " + label);
	}

	public void onClick(View v) {
		int id = v.getId();
		int digit = indexOf(DIGIT_BUTTONS, id);
		if (digit >= 0) {
			// A selection index of -1 (no selection) is clamped to 0, and start and end may be
			// reversed, hence the min and max below.
			int start = Math.max(mText.getSelectionStart(), 0);
			int end = Math.max(mText.getSelectionEnd(), 0);
			// The typed character replaces the selected range. For example, "123" with "2"
			// selected becomes "153" when 5 is pressed.
			mText.getText().replace(Math.min(start, end), Math.max(start, end), DIGITS.substring(digit, digit + 1));
		} else if (id == R.id.dial_button_delete) {
			int start = Math.max(mText.getSelectionStart(), 0);
			int end = Math.max(mText.getSelectionEnd(), 0);
			// A selection is deleted as a whole; otherwise one character before the cursor is
			// removed. For example, "123" with the cursor at 3 becomes "12", and a cursor at 0
			// changes nothing.
			if (start != end)
				mText.getText().delete(Math.min(start, end), Math.max(start, end));
			else if (start > 0)
				mText.getText().delete(start - 1, start);
		} else if (id == R.id.dial_button_call) {
			// Surrounding spaces are trimmed, so a blank field counts as empty in call().
			call(mText.getText().toString().trim());
		} else if (id == R.id.dial_button_vm) {
			callVoicemail();
		}
	}

	private static int indexOf(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == id)
				return i;
		return -1;
	}

	private void call(String number) {
		if (TextUtils.isEmpty(number))
			return;
		// A pending transfer takes precedence, and the forward is looked up only when there is no
		// transfer.
		String transfer = Util.getFirstCallBeeingTransfered();
		String forward = transfer == null ? Util.getFirstCallBeeingForwarded() : null;
		if (transfer != null || forward != null) {
			if (transfer != null)
				Softphone.Calls.finishTransfer(transfer, number, Softphone.Calls.getAccountId(transfer));
			else
				Softphone.Calls.finishForward(forward, number, Softphone.Calls.getAccountId(forward));
			// After completing a transfer or forward, the field is cleared and the call screen is
			// opened; canCall is not consulted on this path.
			mText.setText("");
			startActivity(new Intent(this, CallActivity.class));
			return;
		}
		// The field is cleared only when the call is actually started, so a refused call keeps the
		// typed number.
		if (Util.canCall(true, this)) {
			mText.setText("");
			Contact.call(this, number);
		}
	}

	private void callVoicemail() {
		// The voicemail number comes from the default account's "voiceMailNumber" child.
		XMLTree account = InstanceEx.Registration.findAccountById(InstanceEx.Registration.getDefaultAccountId());
		XMLTree vm = account == null ? null : account.getChild("voiceMailNumber");
		if (vm == null || TextUtils.isEmpty(vm.getValue())) {
			// The failure dialog is shown by the parent tab activity, so this relies on running
			// inside MainTabActivity.
			getParent().showDialog(MainTabActivity.DIALOG_VOICEMAIL_FAILED);
		} else if (Util.canCall(true, this)) {
			Contact.call(this, vm.getValue());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dialer_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_dialer_exit) {
			// Returns true after the exit helper runs; unhandled items fall through to the base
			// class.
			Util.exitWithUnregisterAll();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
