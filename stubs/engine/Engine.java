/*
 * Stand-in for the native SIP engine's shared state (the engine is a native library that can't be
 * had here): the observer the app hands in, the options and their persistence in the data dir,
 * and the SIP log. The shadows in this package are the engine's natives; each area of the engine
 * keeps its own state beside this.
 */
package engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphoneEx.ObserverEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.function.Consumer;

public final class Engine {

	public static ObserverEx observer;
	static File dataDir;
	static File musicDir;
	static boolean initialized;
	static boolean terminating;
	private static final Properties options = new Properties();
	private static final StringBuilder log = new StringBuilder();

	private Engine() {
	}

	public static Context context() {
		return Instance.context != null ? Instance.context : RuntimeEnvironment.getApplication();
	}

	public static File dataDir() {
		if (dataDir == null) {
			dataDir = context().getDir("data", Context.MODE_PRIVATE);
		}
		return dataDir;
	}

	public static synchronized String option(String name) {
		return options.getProperty(name);
	}

	public static synchronized void setOption(String name, String value) {
		if (value == null) {
			options.remove(name);
		} else {
			options.setProperty(name, value);
		}
	}

	public static synchronized void log(String line) {
		log.append(line).append('\n');
	}

	public static synchronized String getLog() {
		return log.toString();
	}

	public static synchronized void clearLog() {
		log.setLength(0);
	}

	/** Calls the observer later on the main looper, as the engine's own thread would. */
	public static void notifyObserver(Consumer<ObserverEx> call) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (observer != null) {
				call.accept(observer);
			}
		});
	}

	static synchronized void load(File dir) {
		dataDir = dir;
		File f = new File(dir, "options.properties");
		if (f.exists()) {
			try (FileInputStream in = new FileInputStream(f)) {
				options.load(in);
			} catch (IOException e) {
				log("Cannot read options: " + e);
			}
		}
	}

	static synchronized void save() {
		try (FileOutputStream out = new FileOutputStream(new File(dataDir(), "options.properties"))) {
			options.store(out, null);
		} catch (IOException e) {
			log("Cannot save options: " + e);
		}
	}

	static synchronized void reset() {
		Instance.context = null;
		observer = null;
		dataDir = null;
		musicDir = null;
		initialized = false;
		terminating = false;
		options.clear();
		log.setLength(0);
	}
}
