package cz.dorvezo.ali;

import android.content.Context;
import android.util.Log;

/**
 * Application context and logging for the classes that wrap the native library.
 */
public class AndroidUtil {
	public static Context sContext;
	public static String sProgramVersionName;

	public static void init(Context context) {
		sContext = context;
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}
}
