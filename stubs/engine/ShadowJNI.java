/*
 * Stand-in for the native engine's JNI entry points: application and addon ids, logging, the
 * SIP log's send and save, and the engine's stop. Entry points of an engine area are handed on to
 * that area's class (Accounts, History, ShopServer).
 */
package engine;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.settings.Settings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Java bodies replace the JNI natives: addon switches live in a static set, logging goes to
 * engine.Engine's log, https calls go to ShopServer and always return true, and account and WAV
 * playback calls pass to Accounts and History. saveSipLog writes the in-memory log as UTF-8;
 * postSipLog sends it as a form over a real HTTP connection with 5-second timeouts and posts the
 * status (0 on failure) and body to the main looper. stopInstance ignores force, unregisters every
 * account and sets Engine.terminating, which instanceIsTerminating reads; reset clears only the
 * addons and ShopServer.
 */
@Implements(JNI.class)
public class ShadowJNI {

	private static final Set<String> enabledAddons = new HashSet<>();

	@Implementation
	protected static String getApplicationId() {
		return Settings.applicationId;
	}

	@Implementation
	protected static String getG729AddonId() {
		return "g729";
	}

	@Implementation
	protected static String getZrtpAddonId() {
		return "zrtp";
	}

	@Implementation
	protected static void setAddonEnabledPrivate(String addonId, boolean enabled, boolean reinitialize) {
		if (enabled) {
			enabledAddons.add(addonId);
		} else {
			enabledAddons.remove(addonId);
		}
		Engine.log("Addon " + addonId + (enabled ? " enabled" : " disabled") + (reinitialize ? ", reinitialized" : ""));
	}

	@Implementation
	protected static boolean isAddonEnabled(String addonId) {
		return enabledAddons.contains(addonId);
	}

	@Implementation
	protected static void log2(String message) {
		Engine.log(message);
	}

	@Implementation
	protected static void setLoggingEnabled() {
		Engine.log("Logging " + (Settings.loggingEnabled ? "to sdcard" : "in memory"));
	}

	@Implementation
	protected static void trafficLog(String text) {
		Engine.log(text);
	}

	@Implementation
	protected static String sha1HexaString(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected static boolean postHttps(String url, String xmlData, HttpsCallback callback) {
		ShopServer.post(url, xmlData, callback);
		return true;
	}

	@Implementation
	protected static boolean getHttps(String url, HttpsCallback callback) {
		ShopServer.get(url, callback);
		return true;
	}

	@Implementation
	protected static void postRegistration(String regPage, String xmlData) {
		Accounts.postRegistration(regPage, xmlData);
	}

	@Implementation
	protected static void postCall(String postCallPage, String xmlData) {
		Accounts.postCall(postCallPage, xmlData);
	}

	@Implementation
	protected static String createAccount(String template, HashMap<String, Node> properties, Map<String, String> roomMapping,
			String uuid, boolean setDefaults, boolean registerNow, boolean setPrefix, boolean save) {
		return Accounts.createAccount(template, properties, roomMapping, uuid, setDefaults, registerNow, setPrefix, save);
	}

	@Implementation
	protected static HashMap<String, String> getEmptyAccount() {
		return Accounts.getEmptyAccount();
	}

	@Implementation
	protected static void createAccountSimple(String xml) {
		Accounts.createAccountSimple(xml);
	}

	@Implementation
	protected static int[] getWavFileInfo(String fileName) {
		return History.getWavFileInfo(fileName);
	}

	@Implementation
	protected static boolean playWavFile(String path, int start) {
		return History.playWavFile(path, start);
	}

	@Implementation
	protected static void stopPlayback() {
		History.stopPlayback();
	}

	@Implementation
	protected static boolean isPlaybackFile() {
		return History.isPlaybackFile();
	}

	@Implementation
	protected static int getCurrentPlaybackPosition() {
		return History.getCurrentPlaybackPosition();
	}

	@Implementation
	protected static void setCurrentPlaybackPosition(int value) {
		History.setCurrentPlaybackPosition(value);
	}

	/** Writes the SIP log to the given file. */
	@Implementation
	protected static boolean saveSipLog(String fileName) {
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			out.write(Engine.getLog().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			Engine.log("Cannot save SIP log: " + e);
			return false;
		}
	}

	/**
	 * POSTs the description and the SIP log as a form to the page, and hands the HTTP status and
	 * the response to the callback on the main looper (status 0 when the page can't be reached).
	 */
	@Implementation
	protected static boolean postSipLog(String page, String description, HttpsCallback callback) {
		int status = 0;
		String response = null;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			String body = "description=" + URLEncoder.encode(description, "UTF-8")
					+ "&log=" + URLEncoder.encode(Engine.getLog(), "UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			status = c.getResponseCode();
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			Engine.log("SIP log post failed: " + e);
		}
		final int code = status;
		final String text = response;
		new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(code, text));
		return true;
	}

	/** Unregisters every account and stops the engine; instanceIsTerminating then reports it. */
	@Implementation
	protected static void stopInstance(boolean force) {
		Instance2.Registration.unregisterAll();
		Engine.terminating = true;
		Engine.log("Engine stopped");
	}

	@Implementation
	protected static boolean instanceIsTerminating() {
		return Engine.terminating;
	}

	@Resetter
	public static void reset() {
		enabledAddons.clear();
		ShopServer.reset();
	}
}
