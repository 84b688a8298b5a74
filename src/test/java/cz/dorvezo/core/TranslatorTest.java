/*
 * Tests Translator.translate, which swaps a text for a replacement using two parallel arrays in
 * Settings. extraStringKeys lists the string resources to replace, and extraStrings holds their
 * replacements at the same index.
 */
package cz.dorvezo.core;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Translator;

@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {

	@After
	public void restore() {
		// Both arrays are static, so they are emptied after each test to leave the other tests
		// unaffected.
		Settings.extraStringKeys = new int[0];
		Settings.extraStrings = new int[0];
	}

	@Test
	public void replacesOnlyTheListedTexts() {
		Translator.init(RuntimeEnvironment.getApplication());
		String dialer = RuntimeEnvironment.getApplication().getString(R.string.dialer);
		String contacts = RuntimeEnvironment.getApplication().getString(R.string.contacts);
		String history = RuntimeEnvironment.getApplication().getString(R.string.history);
		// With empty arrays, a text comes back unchanged.
		assertEquals(dialer, Translator.translate(dialer));

		Settings.extraStringKeys = new int[] { R.string.history, R.string.dialer };
		Settings.extraStrings = new int[] { R.string.sms, R.string.contacts };
		// The arrays are set after init and still take effect. dialer sits at index 1 of the keys,
		// so it becomes contacts; history at index 0 becomes sms. Texts that are not keys, even a
		// replacement or a plain word, pass through unchanged.
		assertEquals(contacts, Translator.translate(dialer));
		assertEquals(contacts, Translator.translate(contacts));
		assertEquals("username", Translator.translate("username"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sms), Translator.translate(history));
	}
}
