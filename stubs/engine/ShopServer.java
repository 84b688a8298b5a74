/*
 * Stand-in for the shop (billing) server that JNI.postHttps and JNI.getHttps reach: it answers the
 * has-bought question at Settings.SHOP_HAS_BOUGHT_URL in the format that cz.dorvezo.shop.Shop
 * describes. Nothing is paid: only a test's own call to setPaid marks the application or an addon
 * as bought. Answers arrive later on the main looper, as the engine's https calls answer.
 */
package engine;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.settings.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ShopServer {
	private static final Set<String> paid = new HashSet<>();

	private ShopServer() {
	}

	/** For tests only: the application or addon id counts as bought from now on. */
	public static synchronized void setPaid(String id) {
		paid.add(id);
	}

	public static synchronized void reset() {
		paid.clear();
	}

	public static void post(String url, String data, HttpsCallback cb) {
		Tree request = new Tree();
		if (!Settings.SHOP_HAS_BOUGHT_URL.equals(url)) {
			answer(url, cb, 404, "");
		} else if (!request.load(data) || !"hasBought".equals(request.getName()) || request.getFirstChild("app") == null) {
			answer(url, cb, 400, "");
		} else {
			List<String> addons = new ArrayList<>();
			for (Tree child : request.getChildren()) {
				if (child.getName().equals("addon")) {
					addons.add(child.getData());
				}
			}
			answer(url, cb, 200, hasBought(request.getFirstChild("app").getData(), addons));
		}
	}

	/** The same question as a query: url?app=ID&addon=ID&addon=ID */
	public static void get(String url, HttpsCallback cb) {
		Uri uri = Uri.parse(url);
		String base = uri.buildUpon().clearQuery().build().toString();
		String app = uri.getQueryParameter("app");
		if (!Settings.SHOP_HAS_BOUGHT_URL.equals(base)) {
			answer(url, cb, 404, "");
		} else if (app == null) {
			answer(url, cb, 400, "");
		} else {
			answer(url, cb, 200, hasBought(app, uri.getQueryParameters("addon")));
		}
	}

	private static synchronized String hasBought(String app, List<String> addons) {
		StringBuilder xml = new StringBuilder("<hasBought><app>").append(paid.contains(app) ? 1 : 0).append("</app>");
		for (String addon : addons) {
			xml.append("<addon id=\"").append(addon).append("\">").append(paid.contains(addon) ? 1 : 0).append("</addon>");
		}
		return xml.append("</hasBought>").toString();
	}

	private static void answer(String url, HttpsCallback cb, int status, String body) {
		Engine.log("HTTPS " + url + " " + status);
		new Handler(Looper.getMainLooper()).post(() -> cb.onResponse(status, body));
	}
}
