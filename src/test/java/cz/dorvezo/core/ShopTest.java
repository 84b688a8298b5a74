/*
 * Tests the order of the callbacks that Shop.hasBought gives for an app and its add-ons against
 * engine.ShopServer, whose paid items each test sets. check records each ShopListener callback as
 * a string, then idles the main looper so the whole local-then-server sequence is in the list
 * before it returns.
 */
package cz.dorvezo.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dorvezo.shop.Shop;
import cz.dorvezo.shop.ShopListener;

import engine.ShopServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	private static final List<String> ADDONS = Arrays.asList("app.g729", "app.zrtp");

	/**
	 * ShopServer's paid items are reset after every test, so one test's purchases do not reach the
	 * next.
	 */
	@After
	public void unpaid() {
		ShopServer.reset();
	}

	private static List<String> check() {
		final List<String> steps = new ArrayList<String>();
		Shop.hasBought("app", ADDONS, new ShopListener() {
			public void onLocalCheckStart() {
				steps.add("localStart");
			}

			public void onLocalResult(boolean app, List<String> bought, List<String> notBought) {
				steps.add("local " + app + " " + bought + " " + notBought);
			}

			public void onServerCheckStart() {
				steps.add("serverStart");
			}

			public void onServerResult(boolean app, List<String> bought, List<String> notBought) {
				steps.add("server " + app + " " + bought + " " + notBought);
			}

			public void onResult(boolean bought) {
				steps.add("result " + bought);
			}
		});
		// Idling runs the posted work, so the callbacks are recorded before the list is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return steps;
	}

	@Test
	public void unpaidServerAnswersNotBought() {
		assertEquals(Arrays.asList("localStart", "local false [] [app.g729, app.zrtp]", "serverStart",
				"server false [] [app.g729, app.zrtp]", "result false"), check());
	}

	@Test
	public void serverAnswerIsStoredAsTheNextLocalResult() {
		ShopServer.setPaid("app.zrtp");
		// Index 3 is the server step: with app.zrtp paid, it is listed as bought and app.g729 as
		// not bought.
		assertEquals("server false [app.zrtp] [app.g729]", check().get(3));
		ShopServer.reset();
		// This second check starts from the first check's server answer: the local step still
		// lists app.zrtp as bought, but the server now reports nothing paid, and the final result
		// follows the server.
		List<String> steps = check();
		assertEquals("local false [app.zrtp] [app.g729]", steps.get(1));
		assertEquals("server false [] [app.g729, app.zrtp]", steps.get(3));
		assertEquals("result false", steps.get(4));
	}
}
