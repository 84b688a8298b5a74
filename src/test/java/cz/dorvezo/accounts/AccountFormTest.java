/*
 * Robolectric tests of the account form, driven through helpers that find fields by their XML tag
 * in the rows of providers_dialog_table. ok presses save and reads any refusal dialog, and
 * inSubForm opens a sub-form, fills it and hands its OK back to the parent. The tests cover
 * creating the first account from the first-start form, the order of refusals, editing versus
 * cancelling, sub-form values stored on the account, the voicemail number, deleting accounts as
 * seen in the notification, and the NAT and codec text in a call row. App is the test host used to
 * start, open and idle the app.
 */
package cz.dorvezo.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.forms.gui.FormActivity;
import cz.dorvezo.forms.gui.FormActivityBase;
import cz.dorvezo.forms.gui.FormElementGuiBase;
import cz.dorvezo.forms.gui.FormSpinner;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;
import engine.Calls;
import host.App;

import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountFormTest {

	/** The account form that the app started last, opened. */
	static FormActivity openForm() {
		// The loop takes started intents until one targets FormActivity. If none is left, the null
		// intent fails with a NullPointerException.
		Intent intent;
		do {
			intent = App.nextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(FormActivity.class.getName()));
		return App.<FormActivity>open(intent).get();
	}

	static FormElementGuiBase field(Activity form, String tag) {
		// Every cell of every row is checked, and the first form element with that tag is
		// returned, or null if none has it.
		ViewGroup table = form.findViewById(R.id.providers_dialog_table);
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++)
				if (row.getChildAt(c) instanceof FormElementGuiBase
						&& ((FormElementGuiBase) row.getChildAt(c)).getXmlTag().equals(tag))
					return (FormElementGuiBase) row.getChildAt(c);
		}
		return null;
	}

	/**
	 * The field's view must be an EditText, or the cast throws.
	 */
	static void type(Activity form, String tag, String text) {
		((EditText) field(form, tag).getView()).setText(text);
	}

	static String value(String id, String name) {
		// The value is read back from the engine's stored account, not from the form.
		return InstanceEx.Registration.findAccountById(id).getChild(name).getValue();
	}

	/** Clicks the form's button for the sub-form of that title and returns the intent it started. */
	static Intent subForm(FormActivity form, String title) {
		ViewGroup table = form.findViewById(R.id.providers_dialog_table);
		for (int r = 0; r < table.getChildCount(); r++) {
			// Only the first cell of each row is checked for a button, and every button with that
			// title is clicked.
			View v = ((ViewGroup) table.getChildAt(r)).getChildAt(0);
			if (v instanceof Button && ((Button) v).getText().toString().equals(title))
				v.performClick();
		}
		// The sub-form is started for a result, and its intent is returned so it can be opened and
		// later reopened.
		return shadowOf(form).getNextStartedActivityForResult().intent;
	}

	/** Opens the sub-form of that title, lets fill set its fields, and hands its values back on OK. */
	static Intent inSubForm(FormActivity form, String title, Consumer<FormActivity> fill) {
		Intent intent = subForm(form, title);
		FormActivity sub = App.<FormActivity>open(intent).get();
		fill.accept(sub);
		// The sub-form's own OK must pass with no refusal.
		assertNull(ok(sub));
		// The parent receives RESULT_OK with no data, as when the sub-form finishes after OK.
		shadowOf(form).receiveResult(intent, Activity.RESULT_OK, null);
		return intent;
	}

	static String ok(Activity form) {
		// A refusal shows as an alert dialog, and its message is returned. Without a dialog, the
		// result is null.
		form.findViewById(R.id.save).performClick();
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		return refusal == null ? null : shadowOf(refusal).getMessage().toString();
	}

	@Test
	public void firstStartFormCreatesTheAccountWhichLaterStartsEdit() {
		App.start();
		FormActivity form = openForm();

		// On first start, the password field is masked and the transport defaults to "udp".
		assertTrue(((EditText) field(form, "password").getView()).getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals("udp", field(form, "transport").getValue());
		assertEquals(R.drawable.background, shadowOf(form.getWindow().getDecorView().getBackground()).getCreatedFromResId());
		type(form, "username", "alice");
		type(form, "host", "sip.example");
		// The title is left at its default, which the account stores as "SIP account".
		assertNull(ok(form));

		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertTrue(form.isFinishing());
		String id = InstanceEx.Registration.getDefaultAccountId();
		assertEquals("alice", value(id, "username"));
		assertEquals("SIP account", value(id, "title"));
		// Idling lets the registration run until it reaches Registered.
		App.idle();
		assertEquals(RegistrationState.Registered, InstanceEx.Registration.getRegistrationState(id));

		// A restart asks for no form; the account form, as settings opens it, edits the one account.
		while (App.nextStartedActivity() != null)
			;
		// The queue was drained, so the check below sees only intents from the restart.
		MainTabActivity main = App.start().get();
		for (Intent i; (i = App.nextStartedActivity()) != null; )
			assertNotEquals(FormActivity.class.getName(), i.getComponent().getClassName());
		int count = InstanceEx.Registration.getAccountCount();
		// Passing false opens the form in edit mode, carrying the account id and not new-only.
		Util.startWhitelableAccountDialog(main, false);
		FormActivity edit = openForm();
		assertEquals(id, edit.getIntent().getStringExtra("INTENT_EXTRA_ID"));
		assertFalse(edit.getIntent().getBooleanExtra("INTENT_EXTRA_NEW_ONLY", false));
		assertNull(ok(edit));
		// Saving an edit keeps the number of accounts the same.
		assertEquals(count, InstanceEx.Registration.getAccountCount());
	}

	@Test
	public void okRefusesAnEmptyTitleUsernameOrDomain() {
		App.start();
		FormActivity form = openForm();
		// Refusals come in a fixed order: title, then username, then domain, which is the host
		// field. Each fix reveals the next one.
		type(form, "title", "");
		assertEquals("Please fill in the title", ok(form));
		type(form, "title", "Work");
		assertEquals("Please insert the username", ok(form));
		type(form, "username", "alice");
		assertEquals("Please insert the domain", ok(form));
		// After three refusals the engine holds one account.
		assertEquals(1, InstanceEx.Registration.getAccountCount());

		// renaming a choice keeps what was picked
		FormSpinner transport = (FormSpinner) field(form, "transport");
		// Index 2 is "tls", and renaming choice 0 afterwards keeps that selection.
		transport.setSelection(2);
		transport.renameTitle(0, "UDP only");
		assertEquals("tls", transport.getValue());
	}

	@Test
	public void editShowsTheAccountsValuesAndCancelChangesNothing() {
		MainTabActivity main = App.start().get();
		// The account is created directly through JNI while the first-start form is still pending.
		JNI.createNewAccountFromSimpleXml("<a><title>Work</title><username>bob</username><host>h</host></a>", false);
		String first = InstanceEx.Registration.getAccountId(1);
		FormActivity form = openForm();
		// The pending form still shows the default title, not the JNI account's "Work".
		assertEquals("SIP account", field(form, "title").getValue());
		type(form, "username", "eve");
		type(form, "host", "h");
		assertNull(ok(form));

		// The edit form is expected to open the "Work" account, which holds bob.
		Util.startWhitelableAccountDialog(main, false);
		FormActivity edit = openForm();
		assertEquals("Work", field(edit, "title").getValue());
		type(edit, "username", "carol");
		edit.findViewById(R.id.cancel).performClick();
		// Cancel returns RESULT_CANCELED, and the stored username stays "bob".
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		assertEquals("bob", value(first, "username"));

		Util.startWhitelableAccountDialog(main, false);
		edit = openForm();
		type(edit, "username", "carol");
		assertNull(ok(edit));
		assertEquals("carol", value(first, "username"));
		// Three accounts exist after the edit, so editing added none.
		assertEquals(3, InstanceEx.Registration.getAccountCount());
	}

	@Test
	public void subFormValuesReachTheAccountUntilRequestClear() {
		App.start();
		FormActivity form = openForm();
		// The sub-form value is filled before the main form's OK and is stored with the account.
		Intent subIntent = inSubForm(form, "Call forwarding", sub -> type(sub, "forwardingNumber", "123"));

		type(form, "username", "alice");
		type(form, "host", "sip.example");
		assertNull(ok(form));
		XMLTree account = InstanceEx.Registration.findAccountById(InstanceEx.Registration.getDefaultAccountId());
		assertEquals("123", account.getChild("forwardingNumber").getValue());

		// Reopening the same sub-form intent shows the stored value until requestClear empties it.
		assertEquals("123", field(App.<FormActivity>open(subIntent).get(), "forwardingNumber").getValue());
		FormActivityBase.requestClear();
		assertEquals("", field(App.<FormActivity>open(subIntent).get(), "forwardingNumber").getValue());
	}

	@Test
	public void voicemailNumberSetInTheAdvancedSubFormIsCalledByTheVoicemailButton() {
		MainTabActivity main = App.start().get();
		FormActivity form = openForm();
		inSubForm(form, "Advanced settings", sub -> type(sub, "voiceMailNumber", "800"));
		type(form, "username", "alice");
		type(form, "host", "sip.example");
		assertNull(ok(form));
		App.idle();

		// The voicemail button dials the number from the advanced sub-form. The first call of
		// group 0 goes to 800.
		main.getCurrentActivity().findViewById(R.id.dial_button_vm).performClick();
		App.idle();
		assertEquals("800", Softphone.Calls.getContact(Softphone.Calls.getCallFromGroup(Softphone.Calls.getGroup(0), 0)).username);
		Util.startWhitelableAccountDialog(main, false);
		// Reopening the edit form through settings shows 800 in the advanced sub-form.
		assertEquals("800", field(App.<FormActivity>open(subForm(openForm(), "Advanced settings")).get(), "voiceMailNumber").getValue());
	}

	@Test
	public void deletingTheDefaultAccountShowsTheNextOneAndTheLastNoAccountsInTheNotification() {
		MainTabActivity main = App.start().get();
		FormActivity form = openForm();
		type(form, "title", "Office");
		type(form, "username", "bob");
		type(form, "host", "h");
		assertNull(ok(form));
		// Passing true opens the form for a second, new account.
		Util.startWhitelableAccountDialog(main, true);
		form = openForm();
		type(form, "title", "Home");
		type(form, "username", "eve");
		type(form, "host", "h");
		assertNull(ok(form));
		App.idle();
		// The notification text is the icon, then the default account's title and state. Office,
		// created first, is the default.
		assertEquals("phonegreen2 Office - Registered", RegistrationTest.notification());

		Util.startWhitelableAccountDialog(main, false);
		// Deleting from the edit form removes the default account, so Home is shown next. Deleting
		// the last account shows "No accounts".
		shadowOf(openForm()).clickMenuItem(R.id.menu_account_delete);
		App.idle();
		assertEquals("phonegreen2 Home - Registered", RegistrationTest.notification());

		Util.startWhitelableAccountDialog(main, false);
		shadowOf(openForm()).clickMenuItem(R.id.menu_account_delete);
		App.idle();
		assertEquals("phonered No accounts", RegistrationTest.notification());
	}

	@Test
	public void callRowNamesTheNatTraversalAndTheFirstCodecThatTheAccountLeavesOn() {
		App.start();
		FormActivity form = openForm();
		// PCMU is disabled in the Wi-Fi codec list, and choice 1 of natTraversal is picked. The
		// call row is then expected to show "STUN:PCMA".
		inSubForm(form, "Codecs for Wi-Fi", sub -> type(sub, "disabledCodecOrder", "PCMU"));
		inSubForm(form, "NAT traversal", sub -> ((Spinner) field(sub, "natTraversal").getView()).setSelection(1));
		type(form, "username", "alice");
		type(form, "host", "sip.example");
		assertNull(ok(form));
		// The network switches to Wi-Fi, so the Wi-Fi codec list applies to the call.
		RegistrationTest.network(ConnectivityManager.TYPE_WIFI);

		// An incoming call from 700 starts CallActivity. The test waits for its intent, opens it,
		// answers, and reads the codec text from the first list row.
		Calls.callIn(InstanceEx.Registration.getDefaultAccountId(), "700", null);
		App.idle();
		Intent shown;
		do shown = App.nextStartedActivity();
		while (!shown.getComponent().getClassName().equals(CallActivity.class.getName()));
		CallActivity screen = App.<CallActivity>open(shown).get();
		screen.findViewById(R.id.actions).findViewById(R.id.answer).performClick();
		App.idle();
		View row = screen.<ListView>findViewById(android.R.id.list).getChildAt(0);
		assertEquals("STUN:PCMA", ((TextView) row.findViewById(R.id.codec)).getText().toString());
	}
}
