/*
 * Gives Java access to native softphone routines for HTTPS requests, WAV playback, logging,
 * add-ons, encoding and account handling, and adds three Java helpers on top of them. log3 always
 * writes to logcat and, when Settings.loggingEnabled is set, also appends a timestamped line to a
 * file. setAddonEnabled keeps a per-add-on flag in the "AddonsFirst" preferences, so the native
 * side is asked to reinitialize only when an add-on goes from not enabled to enabled.
 * createNewAccountFromSimpleXml builds an account map from the native empty account, template
 * defaults and the parsed XML, then passes it to the native createAccount.
 */
package cz.dorvezo.jni;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.Util;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JNI {
	
	public static boolean initialized = false;
	
	public static native int[] getWavFileInfo(String fileName);

	public static native boolean postHttps(String url, String xmlData,HttpsCallback callback);

	public static native boolean getHttps(String url, HttpsCallback callback);

	public static native int getCurrentPlaybackPosition();

	public static native void setCurrentPlaybackPosition(int value);

	public static native boolean playWavFile(String path, int start);

	public static native void stopPlayback();

	public static native boolean isPlaybackFile();

	public static native void log2(String message);
	
	public static native void postCall(String postCallPage, String xmlData);
	
	public static native String getApplicationId();
	
	public static native String sha1HexaString(byte[] data);
	
	public static native String getG729AddonId();
	
	public static native String getZrtpAddonId();
	
	private static native void setAddonEnabledPrivate(String addonId, boolean enabled, boolean reinitialize);
	
	public static native boolean isAddonEnabled(String addonId);
	
	public static native void postRegistration(String regPage, String xmlData);
	
	public static native String base64DesEncode(String data, String salt);
	
	public static native String base64DesDecode(String data, String salt, boolean checkSalt);
	
	public static native void setLoggingEnabled();

	public static native String createEditPlist(String id);
	
	public static native String createAccount(String template, HashMap<String, Node> properties, Map<String, String> roomMapping, String uuid, 
			boolean setDefaults, boolean registerNow, boolean setPrefix, boolean save);
	
	public static native boolean saveSipLog(String postLogPage);
	
	public static native boolean postSipLog(String postLogPage, String data,HttpsCallback sipLog);

	public static native HashMap<String, String> getEmptyAccount();

	public static native void trafficLog(String directory);

	public static native String makePath(String id);
	
	
	/**
	 * Logcat output under the tag "Softphone" happens on every call; the file write below is extra
	 * and optional.
	 */
	public static void log3(String message) {
		Log.d("Softphone", message);
		if(Settings.loggingEnabled) {
			// The stream opens in append mode and try-with-resources closes both writers; any
			// exception, such as an unwritable path, is swallowed, so logging never interrupts the
			// caller.
			try (FileOutputStream fos = new FileOutputStream("/sdcard/log.txt", true);
					OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8")) {
				Calendar c = Calendar.getInstance();
				int hours = c.get(Calendar.HOUR_OF_DAY);
				int minutes = c.get(Calendar.MINUTE);
				int seconds = c.get(Calendar.SECOND);
				// fractional part of the current second
				double millis = c.getTimeInMillis()/1000.0 - c.getTimeInMillis()/1000;
				// The fraction is printed without a leading zero, and hours, minutes and seconds
				// are not zero-padded, so 0.25 s past 9:05:07 gives "9:5:7.250000 message".
				DecimalFormat d = new DecimalFormat("#.000000");
				out.write(hours+":"+minutes+":"+seconds+d.format(millis)+" "+message+"\n");
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * On disable, the native side is told without reinitializing and the flag is cleared, so a
	 * later enable counts as a first enable again. On enable, reinitialize is requested only when
	 * the flag is false: a first enable passes true and stores true, and a repeat enable passes
	 * false and stores nothing.
	 */
	public static void setAddonEnabled(String addonId, boolean enabled) {
		SharedPreferences prefs = SoftphoneApplication.sInstance.getSharedPreferences("AddonsFirst", Context.MODE_PRIVATE);
		if(!enabled) {
			setAddonEnabledPrivate(addonId, false, false);
			Editor edit = prefs.edit();
			edit.putBoolean(addonId, false);
			// commit() writes synchronously, so the flag is stored before this method returns.
			edit.commit();
		} else {
			boolean alreadyEnabled = prefs.getBoolean(addonId, false);
			setAddonEnabledPrivate(addonId, true, !alreadyEnabled);
			if(!alreadyEnabled) {
				Editor edit = prefs.edit();
				edit.putBoolean(addonId, true);
				edit.commit();
			}
		}
	}

	/**
	 * Returns a plain error message when either the account XML or the template fails to parse;
	 * otherwise it returns whatever the native createAccount returns.
	 */
	public static String createNewAccountFromSimpleXml(String xml, boolean deleteHostAndProxy) {
		// The base map starts from the native empty account; template defaults and the parsed XML
		// properties are layered onto it afterwards.
		HashMap<String, Node> xmlData = Util.convertMap(getEmptyAccount());
		Tree tree = new Tree();
		
		if(tree.load(xml)) {
			HashMap<String, Node> properties = new HashMap<String, Node>();
			List<Tree> list = tree.getChildren();
			for(Tree child : list) {
				String name = child.getName();
				// When deleteHostAndProxy is set, children named "host" or "proxy" are skipped; if
				// a name repeats, the later child overwrites the earlier one in properties.
				if( deleteHostAndProxy && (name.equals("host") || name.equals("proxy"))) {
					continue;
				} else {
					properties.put(name, new Node(name,child.getData()));
				}
			}
			tree.delete();
			
			String accountTemplate = Util.readResource(Settings.mapPlist2Resource.get(Settings.WHITELABLE_NEW_EDIT_ACCOUNT_PLIST_FILE));
			String id = Util.generateId();
			
			tree = new Tree();

			if(tree.load(accountTemplate)) {
				// Template default values are added to xmlData before Account.add merges in the
				// parsed properties.
				Util.addPropsToDefaultValues(tree, xmlData);
				tree.delete();
			} else {
				return "Cannot parse accounttemplate.plist";
			}
			
			Account.add(xmlData, properties);
			// The call passes an empty room mapping and the fresh id, with setDefaults and save
			// set and registerNow and setPrefix cleared.
			return createAccount(accountTemplate, xmlData, new HashMap<String, String>(), id, true, false, false, true);
		} else {
			return "Cannot parse account xml";
		}
	}
	
	public static native void createAccountSimple(String xml);

	public static native boolean instanceIsTerminating();

	public static native void stopInstance(boolean force);
}
