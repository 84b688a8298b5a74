/*
 * Tests Licensing's per-user timing of white-label posts: a registration or a call post is due
 * until it is saved for that user, then not again until
 * Settings.WHITELABLE_CALL_REGISTRATION_PERIOD_MS has passed.
 */
package cz.dorvezo.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Licensing;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LicensingTest {

	@Test
	public void eachUserPostsOncePerPeriod() {
		assertTrue(Licensing.shouldWhitelablePostRegistration("alice"));
		Licensing.saveWhitelableUserRegistration("alice");
		assertFalse(Licensing.shouldWhitelablePostRegistration("alice"));
		// Other users and the call posts keep their own times.
		assertTrue(Licensing.shouldWhitelablePostRegistration("bob"));
		assertTrue(Licensing.shouldWhitelablePostCall("alice"));
		Licensing.saveWhitelableUserCall("alice");
		assertFalse(Licensing.shouldWhitelablePostCall("alice"));

		// At exactly one period the registration post is still not due; one more millisecond makes
		// both kinds of post due, so the period must be strictly exceeded.
		ShadowSystemClock.advanceBy(Duration.ofMillis(Settings.WHITELABLE_CALL_REGISTRATION_PERIOD_MS));
		assertFalse(Licensing.shouldWhitelablePostRegistration("alice"));
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		assertTrue(Licensing.shouldWhitelablePostRegistration("alice"));
		assertTrue(Licensing.shouldWhitelablePostCall("alice"));
	}
}
