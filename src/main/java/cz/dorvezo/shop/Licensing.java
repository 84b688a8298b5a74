/*
 * Stores, per user, the time of the last reported registration and the last reported call in a
 * private preferences file. The keys are "registration." or "call." followed by the username, so
 * the two kinds of report run independent timers. The should* methods ask whether the period has
 * passed, and the save* methods record the current time.
 */
package cz.dorvezo.shop;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;

/**
 * When a whitelabel user last reported a registration or a call; each is reported at most once per
 * Settings.WHITELABLE_CALL_REGISTRATION_PERIOD_MS.
 */
public class Licensing {
	private static final String PREFERENCES = "WHITELABLE_LICENSING";
	private static final String REGISTRATION = "registration.";
	private static final String CALL = "call.";

	public static boolean shouldWhitelablePostRegistration(String username) {
		return isDue(REGISTRATION + username);
	}

	public static void saveWhitelableUserRegistration(String username) {
		save(REGISTRATION + username);
	}

	public static boolean shouldWhitelablePostCall(String username) {
		return isDue(CALL + username);
	}

	public static void saveWhitelableUserCall(String username) {
		save(CALL + username);
	}

	private static SharedPreferences preferences() {
		return SoftphoneApplication.sInstance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * A user never stored is due.
	 */
	private static boolean isDue(String key) {
		long last = preferences().getLong(key, 0);
		// A stored 0 counts as never reported. Otherwise the gap must strictly exceed the period:
		// with a period of 1000 ms and a save at 5000, a report is due at 6001 but not at 6000.
		return last == 0 || System.currentTimeMillis() - last > Settings.WHITELABLE_CALL_REGISTRATION_PERIOD_MS;
	}

	private static void save(String key) {
		// commit writes synchronously, so the new time is stored before the method returns.
		preferences().edit().putLong(key, System.currentTimeMillis()).commit();
	}
}
