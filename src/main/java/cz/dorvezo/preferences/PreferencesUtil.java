/*
 * Converts between the engine's string-valued options and Java booleans. boolean2String writes "1"
 * or "0", which string2Boolean reads back unchanged.
 */
package cz.dorvezo.preferences;

import cz.dorvezo.libsoftphone.Instance;

/**
 * Boolean options are stored in the engine as strings.
 */
public class PreferencesUtil {

	public static boolean getBooleanPreference(String name) {
		return string2Boolean(Instance.Settings.getOptionValue(name));
	}

	/**
	 * "1" and "on" (as WiFiSettingsActivity stores it) are true; anything else, null too, is false.
	 */
	public static boolean string2Boolean(String value) {
		return "1".equals(value) || "on".equals(value);
	}

	public static String boolean2String(boolean value) {
		return value ? "1" : "0";
	}
}
