/*
 * Loads the native softphone library once, when the class is first used, and groups its native
 * entry points into nested classes by area. The static initializer reads the library name from the
 * Settings class by reflection. When the CPU reports NEON, it tries the "-neon" build first. init
 * must run before the native calls: it stores the Context, initializes the Java audio and utility
 * helpers, then calls native init, and registers the Bluetooth SCO receiver on API 8 and above.
 * Events come back through the Observer passed to setObserver, keyed by the call and account ids
 * the nested methods take.
 */
package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.sound.BluetoothSCO;
import cz.dorvezo.sound.VoiceUnit;
import cz.dorvezo.util.CpuFeatures;

import java.lang.reflect.Field;

public class Instance {
	/**
	 * Set only by init(Context); it stays null until then.
	 */
	static public Context context;
	static {
		int cpuFeatures = CpuFeatures.getCpuFeatures();
		try {
			String libraryName;
			try {
				// The fully qualified name is needed because the nested Instance.Settings class
				// would otherwise shadow cz.dorvezo.settings.Settings; the field is static, hence
				// get(null).
				Class<?> settings = Class.forName("cz.dorvezo.settings.Settings");
				Field library = settings.getField("library");
				libraryName = (String)library.get(null);
			} catch (Exception e) {
				AndroidUtil.log("Library", "Cannot load library name from Settings, falling back to \"libsoftphone\"");
				// Only checked reflection failures, such as a missing class or field, fall back to
				// "softphone"; runtime exceptions propagate out of the static initializer.
				if(e instanceof RuntimeException) {
					throw (RuntimeException)e;
				}
				libraryName = "softphone";
			}
			// With the name "softphone" on a NEON CPU, "softphone-neon" is tried first and
			// "softphone" on failure; otherwise "softphone" is loaded directly.
			if ((cpuFeatures & CpuFeatures.NEON) != 0) {
				try {
					AndroidUtil.log("Library", "Loading Softphone for Neon...");
					// java.lang.System is spelled out because the nested System class below
					// shadows it inside Instance.
					java.lang.System.loadLibrary(libraryName + "-neon");
				} catch (UnsatisfiedLinkError e) {
					AndroidUtil.log("Library", "Failed to load Softphone for Neon, trying fallback\n.. " + e);
					AndroidUtil.log("Library", "Loading Softphone library...");
					java.lang.System.loadLibrary(libraryName);
				}
			} else {
				AndroidUtil.log("Library", "Loading Softphone library...");
				java.lang.System.loadLibrary(libraryName);
			}
		} catch (UnsatisfiedLinkError e) {
			AndroidUtil.log("Library", "Loading failed, do you have the correct one?\n.. " + e);
			throw e;
		}
		AndroidUtil.log("Library", "Loaded");
	}

    /**
     * The Java helpers are initialized before the native init().
     */
    public static void init(Context context) {
		Instance.context = context;
		AndroidUtil.init(context);
		VoiceUnit.init(context);
		init();
        if(android.os.Build.VERSION.SDK_INT >= 8) {
        	BluetoothSCO.Receiver.init(context);
        }
    }
	
	/**
	 * Application lifecycle notifications forwarded to the native layer.
	 */
	public static class System {
		public static native boolean applicationIsInBackground();
		public static native boolean applicationIsActive();
		public native static void applicationWillEnterForeground();
		public native static void applicationDidBecomeActive();
		public native static void applicationWillResignActive();
		public native static void applicationDidEnterBackground();
		public native static String getCpuVersion();
	}
	
	public native static void setObserver(Observer observer);
	private native static void init();
	
	public native static String getApplicationId();
	public native static String getModel();
	public native static String getAndroidId();
	public native static String getIMEI();
	public native static String getSerial();
	public native static String getUniqueId();
	
	/**
	 * Key-value option access on the native side.
	 */
	public static class Settings {
		public native static void setOptionValue(String name, String value);
		public native static String getOptionValue(String name);
		public native static void setUserAgent(String userAgent);
		public native static void triggerSettingsChanged();
		public native static void clearChanges();
	}
	
	public static class Audio {
		public native static boolean isDeviceMuted();
		public native static boolean isMute();
		public native static void setMute(boolean value);
		public native static void setAudioRoute(AudioRoute route);
		public native static AudioRoute getAudioRoute();
		public native static void dtmfOn(byte key, boolean out_band);
		public native static void dtmfOff();
	}
	
	/**
	 * Almost every method takes a call_id string, the same kind of id the Observer call callbacks
	 * receive.
	 */
	public static class Calls {
		public native static String call(Network network, String destination);
		public native static boolean answerIncomingCall(String call_id, Network network);
		public native static boolean rejectIncomingCall(String call_id);
		public native static boolean ignoreIncomingCall(String call_id);
		public native static boolean notifyIncomingRinging(String call_id);
		public native static boolean hold(String call_id, boolean hold);
		public native static boolean close(String call_id);

		public native static HoldStates getHoldStates(String call_id);
		public native static Contact getContact(String call_id);
		public native static CallState getCallState(String call_id);
		public native static boolean isValidCallId(String call_id); 
		public native static void startSimulatedMicrophone(int capacity);
		public native static void stopSimulatedMicrophone();
		public native static boolean isSimulatedMicrophone();
		public native static void clearDTMFDigits(String call_id);
		public native static String findSipHeader(String call_id, String name);
		public native static Call.PayloadNumbers getPayloadNumbers(String call_id);
		public native static ResponseStatusLine getInviteResponseStatusLine(String call_id);
		public native static NatTraversalStatus getNatTraversalStatus(String call_id);
		public native static String getDTMFDigits(String call_id);
		public native static CallRate.Record getCallRate(String call_id);
		public native static String readIncomingCall();
		public native static String getCodecString(String call_id);
		
		public native static Call.Statistics getStatistics(String call_id);

	}
	
	/**
	 * The long returned by querySRV has the same type as the id taken by cancelQuery and passed to
	 * Observer.onDNSQueryDone.
	 */
	public static class DNS {
        public native static long querySRV(String name);
        public native static boolean cancelQuery(long id);
	}

	public static class Log {
		public native static String getLog();
		public native static void clearLog();
	}

	public static class Registration {

		public native static void networkParametersChanged(Network network);
		public native static void unregister();
		public native static boolean updateAccount(String account, boolean force);
		public native static void excludeNonStandardSipHeader(String account, String scope, String name);
		public native static void includeNonStandardSipHeader(String account, String scope, String name, String value);
		public native static RegistrationState getRegistrationState();
		public native static Balance.Record getBalance();
	}
}
