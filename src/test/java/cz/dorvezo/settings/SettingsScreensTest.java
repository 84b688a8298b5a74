/*
 * Robolectric tests that reach each Settings screen the way a user would. Every test starts from a
 * fresh App. It follows the dialer menu to Settings, and from there clicks down to a screen,
 * opening each screen from the intent that the previous click started. The tests preset engine
 * options through Instance.Settings and check what the screen shows. They then change the widgets,
 * leave with back or by destroying the activity, and read the stored options back. The helpers
 * rely on App.nextStartedActivity handing out started intents in order, so each intent must be
 * taken before the next click that starts one.
 */
package cz.dorvezo.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.softphone.AboutActivity;
import cz.dorvezo.softphone.BuyWithPCActivity;
import cz.dorvezo.softphone.ControlsActivity;
import cz.dorvezo.softphone.ForwardingActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.PreferencesActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SettingsActivity;
import cz.dorvezo.softphone.SipLogActivity;
import cz.dorvezo.softphone.UsageActivity;
import cz.dorvezo.softphone.WiFiSettingsActivity;
import cz.dorvezo.util.Util;
import host.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	@Before
	public void start() {
		// The empty loop drains the intents queued while the app started, so each later
		// nextStartedActivity call returns only an intent started by the test's own clicks.
		App.start();
		while (App.nextStartedActivity() != null) {
		}
	}

	/** Settings, as the dialer's menu opens it. */
	static SettingsActivity settings() {
		// The menu item is clicked on whichever activity the tab host currently shows, which this
		// helper takes to be the dialer; MainTabActivity.instance must already be set by
		// App.start.
		Activity dialer = MainTabActivity.instance.getLocalActivityManager().getCurrentActivity();
		shadowOf(dialer).clickMenuItem(R.id.menu_settings);
		// The click only queues an intent; App.open builds the activity from it and get returns
		// that instance for further clicks.
		return App.<SettingsActivity>open(App.nextStartedActivity()).get();
	}

	/** Clicks the view and opens the activity that the click started. */
	static <T extends Activity> T openFrom(Activity a, int id) {
		a.findViewById(id).performClick();
		return App.<T>open(App.nextStartedActivity()).get();
	}

	/** A screen of Settings > Preferences. */
	static <T extends Activity> T preference(int id) {
		// Three hops, each opened from the intent that the previous click started: Settings, then
		// Preferences, then the screen behind id.
		return openFrom(openFrom(settings(), R.id.settings_preferences), id);
	}

	/**
	 * Reads only the started class name without opening the activity, so the caller's screen stays
	 * in front for the next click. A click that starts nothing, or starts an intent without a
	 * component, throws a NullPointerException here.
	 */
	static String clickStarts(Activity a, int id) {
		a.findViewById(id).performClick();
		return App.nextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Both key events are sent because the activity handles back on key up after a tracked key
	 * down. The assert fails any test whose screen does not finish on back.
	 */
	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsOpensItsScreensAndTheAccountForm() {
		// With accounts present, the accounts entry starts Settings.formActivity in edit-only mode
		// instead of creating a new account.
		JNI.createNewAccountFromSimpleXml("<a><title>Work</title><username>bob</username><host>h</host></a>", false);
		JNI.createNewAccountFromSimpleXml("<a><title>Home</title><username>eve</username><host>h</host></a>", false);
		SettingsActivity s = settings();
		s.findViewById(R.id.settings_sip_accounts).performClick();
		Intent edit = App.nextStartedActivity();
		assertEquals(Settings.formActivity.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("INTENT_EXTRA_EDIT_ONLY", false));
		// clickStarts takes each intent at once, so the intents that these clicks start never pile
		// up in the queue.
		assertEquals(PreferencesActivity.class.getName(), clickStarts(s, R.id.settings_preferences));
		assertEquals(UsageActivity.class.getName(), clickStarts(s, R.id.settings_usage));
		assertEquals(SipLogActivity.class.getName(), clickStarts(s, R.id.settings_sip_log));
		assertEquals(AboutActivity.class.getName(), clickStarts(s, R.id.settings_about));
		// whitelabel: no addons entry
		assertEquals(View.GONE, s.findViewById(R.id.settings_addons).getVisibility());

		// MainTabActivity's path without whitelabel: a new account at once
		App.open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
				.putExtra("CreateProvidersActivity", true));
		// The CreateProvidersActivity extra makes Settings start the form for the account template
		// at once, as a new account rather than in edit-only mode.
		Intent form = App.nextStartedActivity();
		assertEquals("accounttemplate.plist", form.getStringExtra("INTENT_EXTRA_PATH"));
		assertFalse(form.getBooleanExtra("INTENT_EXTRA_EDIT_ONLY", false));
	}

	@Test
	public void preferencesOpenWifiControlsAndForwarding() {
		PreferencesActivity p = openFrom(settings(), R.id.settings_preferences);
		assertEquals(WiFiSettingsActivity.class.getName(), clickStarts(p, R.id.preferences_wifi));
		assertEquals(ControlsActivity.class.getName(), clickStarts(p, R.id.preferences_controls));
		assertEquals(ForwardingActivity.class.getName(), clickStarts(p, R.id.preferences_forward));
	}

	@Test
	public void wifiMapsTheWoOptionToPositionsAndSavesOnBackAndLeaving() {
		// The index of each stored wo value is the spinner position that shows it: off 0, on 1,
		// prefer3G 2.
		String[] stored = { "off", "on", "prefer3G" };
		for (int pos = 0; pos < 3; pos++) {
			Instance.Settings.setOptionValue("wo", stored[pos]);
			WiFiSettingsActivity w = preference(R.id.preferences_wifi);
			Spinner spinner = (Spinner) w.findViewById(R.id.wi_fi_type);
			assertEquals(pos, spinner.getSelectedItemPosition());
			// (pos + 1) % 3 moves to the next value and wraps from 2 to 0, so every value is both
			// shown and saved once over the loop.
			spinner.setSelection((pos + 1) % 3);
			// Clearing the log first means the manageConnection check below can only see calls
			// made while leaving the screen.
			Instance.Log.clearLog();
			back(w);
			assertEquals(stored[(pos + 1) % 3], Instance.Settings.getOptionValue("wo"));
			assertTrue(Instance.Log.getLog().contains("manageConnection"));
		}
		// A stored value outside the three falls back to position 0.
		Instance.Settings.setOptionValue("wo", "unknown");
		openFrom(settings(), R.id.settings_preferences).findViewById(R.id.preferences_wifi).performClick();
		// The controller is kept so the screen can be paused, stopped and destroyed without back,
		// which shows that leaving saves too.
		ActivityController<WiFiSettingsActivity> c = App.open(App.nextStartedActivity());
		Spinner spinner = (Spinner) c.get().findViewById(R.id.wi_fi_type);
		assertEquals(0, spinner.getSelectedItemPosition());
		assertEquals("Prefer 3G", spinner.getAdapter().getItem(2).toString());
		spinner.setSelection(2);
		c.pause().stop().destroy();
		assertEquals("prefer3G", Instance.Settings.getOptionValue("wo"));
	}

	@Test
	public void controlsShowAndSaveOptions() {
		Instance.Settings.setOptionValue("gsmCallInterruptionBehavior", "hold");
		Instance.Settings.setOptionValue("globe", "1");
		ControlsActivity c = preference(R.id.preferences_controls);
		Spinner gsm = (Spinner) c.findViewById(R.id.controls_gsm);
		CheckBox globe = (CheckBox) c.findViewById(R.id.controls_globe);
		// hold shows at gsm position 1; position 2, chosen below, saves as music.
		assertEquals(1, gsm.getSelectedItemPosition());
		assertTrue(globe.isChecked());
		gsm.setSelection(2);
		globe.setChecked(false);
		((Spinner) c.findViewById(R.id.controls_rotation)).setSelection(3);
		back(c);
		assertEquals("music", Instance.Settings.getOptionValue("gsmCallInterruptionBehavior"));
		assertFalse(PreferencesUtil.getBooleanPreference("globe"));
		// Rotation is saved as the int position (3) in ControlsActivity's own shared preferences,
		// not through Instance.Settings.
		assertEquals(3, c.getSharedPreferences(ControlsActivity.CONTROLS_PREFERENCES, 0).getInt(ControlsActivity.ROTATION, 0));
	}

	@Test
	public void forwardingShowsAndSavesOptions() {
		Instance.Settings.setOptionValue("forwardingEnabled", "1");
		Instance.Settings.setOptionValue("forwardingNumber", "123");
		ForwardingActivity f = preference(R.id.preferences_forward);
		CheckBox enabled = (CheckBox) f.findViewById(R.id.forwarding_enabled);
		View button = f.findViewById(R.id.forwarding_button);
		assertTrue(enabled.isChecked());
		assertEquals("123", text(f, R.id.forwarding_forward_to));
		// The button is disabled while forwarding is checked, and unchecking alone enables it
		// without leaving the screen.
		assertFalse(button.isEnabled());
		enabled.setChecked(false);
		assertTrue(button.isEnabled());
		((EditText) f.findViewById(R.id.forwarding_forward_to)).setText("456");
		back(f);
		assertFalse(PreferencesUtil.getBooleanPreference("forwardingEnabled"));
		assertEquals("456", Instance.Settings.getOptionValue("forwardingNumber"));
	}

	@Test
	public void usageShowsUnitsAndPluralsAndResets() {
		String[][] cases = { // seconds, shown, for total / this month / previous month
				{ "1", "1 second" }, { "3", "3 seconds" }, { null, "0 seconds" },
				{ "120", "2 minutes" }, { "3725", "1 hour" }, { "259200", "3 days" } };
		String[] opts = { "totalTalkTimeInSeconds", "thisMonthTalkTimeInSeconds", "prevMonthTalkTimeInSeconds" };
		int[] views = { R.id.usage_total, R.id.usage_this_month, R.id.usage_previous_month };
		UsageActivity u = null;
		// cases holds two groups of three, one group per opened screen. With c = 0 the screen
		// shows 1 second, 3 seconds and, for a null option, 0 seconds. With c = 3 it shows 2
		// minutes, 1 hour for 3725 s (only the largest whole unit) and 3 days for 259200 s.
		for (int c = 0; c < cases.length; c += 3) {
			for (int i = 0; i < 3; i++)
				Instance.Settings.setOptionValue(opts[i], cases[c + i][0]);
			u = openFrom(settings(), R.id.settings_usage);
			for (int i = 0; i < 3; i++)
				assertEquals(cases[c + i][1], text(u, views[i]));
		}
		// Reset acts on u, the screen opened last: it zeroes all three options and redraws their
		// texts at once.
		u.findViewById(R.id.usage_reset).performClick();
		for (int i = 0; i < 3; i++) {
			assertEquals("0", Instance.Settings.getOptionValue(opts[i]));
			assertEquals("0 seconds", text(u, views[i]));
		}
	}

	@Test
	public void aboutShowsDetailsLinksAndCredits() throws PackageManager.NameNotFoundException {
		AboutActivity a = openFrom(settings(), R.id.settings_about);
		String versionName = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
		// The expected text puts the package's versionName and Version.version on two lines.
		assertEquals("Version " + versionName + "\nBuild " + Version.version, text(a, R.id.about_version));
		assertEquals("Library: " + Instance2.getLibraryType(), text(a, R.id.about_library_version));
		assertEquals("Android: " + Build.VERSION.RELEASE, text(a, R.id.about_android_version));
		assertEquals("Model: " + Build.MODEL, text(a, R.id.about_model));
		assertEquals("License code: zy-" + Instance.getUniqueId(), text(a, R.id.about_code));
		// The page reaches the WebView through loadDataWithBaseURL, and only its html tag is
		// checked.
		assertTrue(shadowOf((WebView) a.findViewById(R.id.about_web)).getLastLoadDataWithBaseURL().data
				.contains("<html>"));

		a.findViewById(R.id.about_help).performClick();
		// Help opens the link from the resources as the intent's data. Support builds a mail
		// intent whose first recipient is the support address from the resources.
		assertEquals(a.getString(R.string.about_help_link), App.nextStartedActivity().getDataString());
		a.findViewById(R.id.about_support).performClick();
		Intent mail = App.nextStartedActivity();
		assertEquals(a.getString(R.string.about_support_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		a.findViewById(R.id.about_link).performClick();
		assertEquals(Intent.ACTION_VIEW, App.nextStartedActivity().getAction());

		// The credits and normal buttons swap which of the two layouts is visible.
		a.findViewById(R.id.about_credits).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.about_credits_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.about_normal_layout).getVisibility());
		a.findViewById(R.id.about_normal).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.about_normal_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.about_credits_layout).getVisibility());
	}

	@Test
	public void buyWithPcShowsTheShopAndTheLicenseCode() {
		// MainTabActivity opens it from the buy dialog, which a whitelabel build never shows
		BuyWithPCActivity b = App.<BuyWithPCActivity>open(
				new Intent(RuntimeEnvironment.getApplication(), BuyWithPCActivity.class)).get();
		assertEquals(Settings.SHOP_PC_ROOT_URL, text(b, R.id.buy_with_pc_url));
		assertEquals(Util.getLicense(), text(b, R.id.buy_with_pc_code));
	}
}
