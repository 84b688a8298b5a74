/*
 * Stand-in for the native engine's Instance entry points (observer, init, device ids) and its
 * nested Settings, Log and DNS natives.
 */
package engine;

import android.os.Build;
import android.provider.Settings.Secure;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphoneEx.ObserverEx;
import cz.dorvezo.settings.Settings;

import java.util.UUID;

/**
 * Java bodies replace the Instance natives under Robolectric: the observer, init flag, options and
 * log live in engine.Engine's static state, and getUniqueId stores a random UUID as the uniqueId
 * option when that option is unset.
 */
@Implements(Instance.class)
public class ShadowInstance {

	@Implementation
	protected static void setObserver(Observer observer) {
		Engine.observer = (ObserverEx) observer;
	}

	@Implementation
	protected static void init() {
		Engine.initialized = true;
		Engine.log("Engine initialized");
	}

	@Implementation
	protected static String getApplicationId() {
		return Settings.applicationId;
	}

	@Implementation
	protected static String getModel() {
		return Build.MODEL;
	}

	@Implementation
	protected static String getAndroidId() {
		return Secure.getString(Engine.context().getContentResolver(), Secure.ANDROID_ID);
	}

	@Implementation
	protected static String getSerial() {
		return Build.UNKNOWN;
	}

	@Implementation
	protected static String getUniqueId() {
		String id = Engine.option("uniqueId");
		if (id == null) {
			id = UUID.randomUUID().toString();
			Engine.setOption("uniqueId", id);
		}
		return id;
	}

	@Resetter
	public static void reset() {
		Engine.reset();
	}

	@Implements(Instance.Settings.class)
	public static class ShadowSettings {

		@Implementation
		protected static void setOptionValue(String name, String value) {
			Engine.setOption(name, value);
		}

		@Implementation
		protected static String getOptionValue(String name) {
			return Engine.option(name);
		}

		@Implementation
		protected static void setUserAgent(String userAgent) {
			Engine.setOption("userAgent", userAgent);
		}

		@Implementation
		protected static void triggerSettingsChanged() {
			Engine.log("Settings changed");
		}
	}

	@Implements(Instance.Log.class)
	public static class ShadowLog {

		@Implementation
		protected static String getLog() {
			return Engine.getLog();
		}

		@Implementation
		protected static void clearLog() {
			Engine.clearLog();
		}
	}
}
