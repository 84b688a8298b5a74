/*
 * Starts the native softphone library for an Android app and exposes its ringtone, account
 * registration, call and persistence functions as static native methods grouped into nested
 * classes. init(Context) resolves a private data directory and the shared music directory and
 * hands both to native code. It then runs the base Instance initialization and finally the
 * argument-free native init, in that fixed order. Nested Calls extends Instance.Calls with
 * account-specific dialing, recording and call-history lookup, and Registration forwards network
 * changes to the base class.
 */
package cz.dorvezo.libsoftphone2;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import cz.dorvezo.ali.SeekableResourceStream;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.R;
import cz.dorvezo.libsoftphone.RegistrationState;

import java.io.IOException;
import java.util.List;

public class Instance2 extends Instance {

	public static void init(Context appContext) {
		// getDir creates the app-private "data" directory if it is absent; only its absolute path
		// is passed on.
		final String dataDir = appContext.getDir("data", Context.MODE_PRIVATE).getAbsolutePath();

		final String musicDir;
		// API levels below 8 lack getExternalStoragePublicDirectory, so the music path is built by
		// appending /Music to the external storage root.
		if (Build.VERSION.SDK_INT < 8) {
			musicDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";
		} else {
			musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
		}

		// The directory paths reach native code first, ahead of Instance.init(appContext) and the
		// argument-free native init.
		init(dataDir, musicDir);

		Instance.init(appContext);
		Instance2.init();
	}

	native private static void init(String dataDir, String musicDir);
	native private static void init();

	public native static String getLibraryType();

	static public class Ringtones {
		native public static String getRingtoneTitle(String handle);
		native public static String getDefaultHandle();
		native public static void setDefaultHandle(String handle);
		/**
		 * Resource ids become decimal string handles, so an id of 2131099648 is passed as
		 * "2131099648" to the native string overload.
		 */
		public static void setDefaultHandle(int resId) {
			setDefaultHandle(Integer.toString(resId));
		}
		native public static void getRingtoneHandles(List<String> list);
		native public static void save();
		native public static boolean playRingtonePreview(String handle);
		native public static void stopRingtonePreview();
		native public static void registerGeneratedRingtone(String handle, String id, String title, int freq1, int freq2);
		/**
		 * Converts the resource id to a decimal string handle the same way setDefaultHandle(int)
		 * does, leaving the other arguments untouched.
		 */
		public static void registerGeneratedRingtone(int resId, String id, String title, int freq1, int freq2) {
			registerGeneratedRingtone(Integer.toString(resId), id, title, freq1, freq2);
		}
	}

	static public class Registration {

		native public static CodecInfo[] getAllCodecs();

		/**
		 * Delegates to the base class so callers using Instance2.Registration reach the same
		 * network-change handling.
		 */
		public static void networkParametersChanged(Network network) {
			Instance.Registration.networkParametersChanged(network);
		}

		/**
		 * Opens the bundled account_defaults raw resource; the signature lets an IOException from
		 * opening it propagate to the caller.
		 */
		public static SeekableResourceStream getAccountDefaults() throws IOException {
			return SeekableResourceStream.getInstance(R.raw.account_defaults);
		}

		native public static XMLTree getAccount(int index);

		native public static int getAccountCount();

		native public static XMLTree getEmptyAccount();

		native public static XMLTree findAccountById(String accountId);

		native public static void moveAccount(int from, int to);

		native public static String getAccountId(int account);

		native public static String getDefaultAccountId();

		native public static void setDefaultAccountId(String accountId);

		native public static String validateAccount(XMLTree account, XMLTree parent);

		native public static void saveAccount(String id);

		native public static void saveAccount(XMLTree tree);

		native public static boolean deleteAccount(String id);

		native public static void updateAll(boolean incomingOnly);

		native public static void unregisterAll();

		native public static RegistrationState getRegistrationState(String id);

		native public static boolean isAccountEnabled(String id);

		native public static int[] getEnabledAccounts();

		native public static Balance.Record getBalance(String id);
	}

	/**
	 * Extending Instance.Calls lets callers reach the inherited static call methods as well as
	 * these additions through Instance2.Calls.
	 */
	static public class Calls extends Instance.Calls {

		native public static String readIncomingCall(String incomingCallId);

		native public static String callWithAccountId(String destination, Network network,
				String accountId);

		native public static String getAccountId(String id);

		native public static RecordState getRecordState(String cid);

		native public static boolean startRecord(String cid);

		native public static boolean pauseRecord(String cid);
		
		native public static CallHistory.Record getCallRecord(String cid);

		native public static long getRecordedDuration(String cid);
	}

	/**
	 * Inside Instance2 this nested class hides java.lang.System, so code here that needs the JDK
	 * class must write its full name.
	 */
	static public class System {
		native public static void savePersistentData();
	}
}
