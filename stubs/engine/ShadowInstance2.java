/*
 * Stand-in for the native engine's Instance2 entry points: start with its directories, library
 * type, persistent data, and the ringtone registry.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import cz.dorvezo.libsoftphone2.Instance2;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Java bodies replace the Instance2 natives: init(dataDir, musicDir) loads engine.Engine's stored
 * state from dataDir, saves go through Engine.save, and the ringtones are an in-memory map whose
 * preview only records the playing handle.
 */
@Implements(Instance2.class)
public class ShadowInstance2 {

	@Implementation
	protected static void init(String dataDir, String musicDir) {
		Engine.load(new File(dataDir));
		Engine.musicDir = new File(musicDir);
	}

	@Implementation
	protected static void init() {
	}

	@Implementation
	protected static String getLibraryType() {
		return "Java engine stand-in";
	}

	@Implements(Instance2.System.class)
	public static class ShadowSystem {

		@Implementation
		protected static void savePersistentData() {
			Engine.save();
		}
	}

	@Implements(Instance2.Ringtones.class)
	public static class ShadowRingtones {

		/** Handle to title, in the order registered. */
		private static final Map<String, String> ringtones = new LinkedHashMap<>();
		private static String playing;

		@Implementation
		protected static void registerGeneratedRingtone(String handle, String id, String title, int freq1, int freq2) {
			ringtones.put(handle, title);
		}

		@Implementation
		protected static String getRingtoneTitle(String handle) {
			return ringtones.get(handle);
		}

		@Implementation
		protected static void getRingtoneHandles(List<String> list) {
			list.addAll(ringtones.keySet());
		}

		@Implementation
		protected static String getDefaultHandle() {
			String handle = Engine.option("ringtone");
			return handle == null ? "default" : handle;
		}

		@Implementation
		protected static void setDefaultHandle(String handle) {
			Engine.setOption("ringtone", handle);
		}

		@Implementation
		protected static void save() {
			Engine.save();
		}

		@Implementation
		protected static boolean playRingtonePreview(String handle) {
			playing = ringtones.containsKey(handle) ? handle : null;
			return playing != null;
		}

		@Implementation
		protected static void stopRingtonePreview() {
			playing = null;
		}

		@Resetter
		public static void reset() {
			ringtones.clear();
			playing = null;
		}
	}
}
