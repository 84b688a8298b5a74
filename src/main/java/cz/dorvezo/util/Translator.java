/*
 * Replaces a text by comparing it with each key string resource and returning the matching
 * replacement resource. Before init, or for null text, the text comes back unchanged.
 */
package cz.dorvezo.util;

import android.content.Context;

import cz.dorvezo.settings.Settings;

/**
 * Replaces texts by the whitelabel's own: Settings.extraStringKeys[i] is shown as
 * Settings.extraStrings[i].
 */
public class Translator {
	private static Context sContext;

	public static void init(Context context) {
		sContext = context;
	}

	public static String translate(String text) {
		if (sContext == null || text == null)
			return text;
		// The shorter array bounds the loop, so keys without a replacement are ignored.
		int n = Math.min(Settings.extraStringKeys.length, Settings.extraStrings.length);
		for (int i = 0; i < n; i++) {
			// The first matching key wins.
			if (text.equals(sContext.getString(Settings.extraStringKeys[i])))
				return sContext.getString(Settings.extraStrings[i]);
		}
		return text;
	}
}
