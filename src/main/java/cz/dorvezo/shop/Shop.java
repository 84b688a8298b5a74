/*
 * Answers whether the application and its addons are bought. hasBought first reports the answer
 * stored from the server's last reply, then posts the question over HTTPS and reports the server's
 * answer, storing it for the next time. The listener hears onLocalCheckStart, onLocalResult and
 * onServerCheckStart. It then gets onServerResult and onResult on success, or only onResult with
 * the stored app answer when sending or parsing fails. buyWithBrowser opens the purchase page with
 * app, product and license as query parameters.
 */
package cz.dorvezo.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchases of the application and its addons. The shop server at Settings.SHOP_HAS_BOUGHT_URL
 * takes
 * <pre>&lt;hasBought&gt;&lt;app&gt;appId&lt;/app&gt;&lt;license&gt;Util.getLicense()&lt;/license&gt;&lt;addon&gt;addonId&lt;/addon&gt;...&lt;/hasBought&gt;</pre>
 * and answers
 * <pre>&lt;hasBought&gt;&lt;app&gt;1|0&lt;/app&gt;&lt;addon id="addonId"&gt;1|0&lt;/addon&gt;...&lt;/hasBought&gt;</pre>
 * Its last answer is stored, and is the local result until the next one.
 */
public class Shop {
	public static final String SOFTPHONE = "softphone";
	private static final String PREFERENCES = "SHOP_BOUGHT";

	public static void hasBought(final String appId, List<String> addons, final ShopListener listener) {
		final SharedPreferences stored = SoftphoneApplication.sInstance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

		listener.onLocalCheckStart();
		// Defaults to false, so an app that the server never confirmed counts as not bought
		// locally.
		final boolean localBought = stored.getBoolean(appId, false);
		List<String> bought = new ArrayList<String>();
		List<String> notBought = new ArrayList<String>();
		StringBuilder request = new StringBuilder("<hasBought><app>").append(appId).append("</app><license>")
				.append(Util.getLicense()).append("</license>");
		// Each addon is sorted by its stored flag, yet every addon goes into the request. For
		// example, stored {a:true} with addons [a,b] gives bought [a] and notBought [b] locally,
		// and the server is asked about both.
		for (String addon : addons) {
			(stored.getBoolean(addon, false) ? bought : notBought).add(addon);
			request.append("<addon>").append(addon).append("</addon>");
		}
		listener.onLocalResult(localBought, bought, notBought);

		listener.onServerCheckStart();
		boolean sent = JNI.postHttps(Settings.SHOP_HAS_BOUGHT_URL, request.append("</hasBought>").toString(), new HttpsCallback() {
			public void onResponse(int httpStatusCode, String response) {
				Tree answer = new Tree();
				// Without an answer the stored one stands.
				if (httpStatusCode != 200 || !answer.load(response)) {
					// With a non-200 status or an unparsable body, nothing stored changes and only
					// onResult is called.
					listener.onResult(localBought);
					return;
				}
				boolean app = false;
				List<String> bought = new ArrayList<String>();
				List<String> notBought = new ArrayList<String>();
				SharedPreferences.Editor edit = stored.edit();
				for (Tree child : answer.getChildren()) {
					// Any text other than exactly "1" counts as not bought.
					boolean yes = "1".equals(child.getData());
					if (child.getName().equals("app")) {
						app = yes;
					} else if (child.getName().equals("addon")) {
						String addon = child.getAttributes().get("id");
						(yes ? bought : notBought).add(addon);
						edit.putBoolean(addon, yes);
					}
				}
				// The app flag is always written, so an answer without an app element stores false
				// for the app.
				edit.putBoolean(appId, app).commit();
				answer.delete();
				listener.onServerResult(app, bought, notBought);
				listener.onResult(app);
			}
		});
		// When the post could not be sent, the listener still gets exactly one onResult, taken
		// from the stored answer.
		if (!sent)
			listener.onResult(localBought);
	}

	/**
	 * Opens the shop's purchase page for the product in the browser.
	 */
	public static void buyWithBrowser(String product, Activity activity) {
		// appendQueryParameter encodes each value, so a license or product containing '&' or '='
		// stays inside its own parameter.
		Uri uri = Uri.parse(Settings.SHOP_BROWSER_SHOPPING_URL).buildUpon()
				.appendQueryParameter("app", JNI.getApplicationId())
				.appendQueryParameter("product", product)
				.appendQueryParameter("license", Util.getLicense()).build();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
