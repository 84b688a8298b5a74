/*
 * Tests PreferencesUtil's conversion between engine option strings and booleans, and that
 * getBooleanPreference reads option values set through Instance.Settings.
 */
package cz.dorvezo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.preferences.PreferencesUtil;

@RunWith(RobolectricTestRunner.class)
public class PreferencesUtilTest {

	@Test
	public void optionStringsConvert() {
		// Both "1" and "on" read as true, while null reads as false rather than failing; writing
		// gives "1" or "0".
		assertTrue(PreferencesUtil.string2Boolean("1"));
		assertTrue(PreferencesUtil.string2Boolean("on"));
		assertFalse(PreferencesUtil.string2Boolean("0"));
		assertFalse(PreferencesUtil.string2Boolean(null));
		assertEquals("1", PreferencesUtil.boolean2String(true));
		assertEquals("0", PreferencesUtil.boolean2String(false));
	}

	@Test
	public void booleanPreferenceReadsEngineOption() {
		// An option that was never set reads as false. A value of "on", set directly, also reads
		// as true.
		assertFalse(PreferencesUtil.getBooleanPreference("globe"));
		Instance.Settings.setOptionValue("globe", PreferencesUtil.boolean2String(true));
		assertTrue(PreferencesUtil.getBooleanPreference("globe"));
		Instance.Settings.setOptionValue("wo", "on");
		assertTrue(PreferencesUtil.getBooleanPreference("wo"));
	}
}
