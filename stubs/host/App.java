/*
 * Host glue: does what the launcher and the system do for the app under Robolectric. It starts
 * the app from the manifest's launcher intent, registers the contacts stand-in once a test, and
 * runs what the app asked the system to start (Robolectric only records startService and
 * startActivity).
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import contacts.ContactsProvider;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.receiver.IncomingGSMCallReceiver;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.softphone.MainTabActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class App {

	private App() {
	}

	/** Starts the app as the launcher does and returns the main screen, resumed. */
	@SuppressWarnings("unchecked")
	public static ActivityController<MainTabActivity> start() {
		Application app = RuntimeEnvironment.getApplication();
		services.clear();
		// The host clock shows the real time, as a phone does.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// A process starts afresh: the app's static state begins as declared.
		ReflectionHelpers.setStaticField(SoftphoneApplication.class, "sRunning", false);
		SoftphoneApplication.sIsSMSNotification = false;
		MainTabActivity.showNewAccountDialog = true;
		ReflectionHelpers.setStaticField(IncomingGSMCallReceiver.class, "sState", TelephonyManager.EXTRA_STATE_IDLE);
		for (Field f : Softphone.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				Object initial = f.getType() == boolean.class ? false : f.getType() == List.class ? new ArrayList<>() : null;
				ReflectionHelpers.setStaticField(f, initial);
			}
		}
		// The phone's contacts database outlives the app: a restart keeps the provider and its rows.
		if (ShadowContentResolver.getProvider(ContactsContract.Contacts.CONTENT_URI) == null)
			Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainTabActivity> main;
		try {
			main = Robolectric.buildActivity(
					(Class<MainTabActivity>) Class.forName(launch.getComponent().getClassName()), launch);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		main.setup();
		runServices();
		idle();
		return main;
	}

	/** The services that run, by class name. */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/**
	 * Creates and starts each service that the app asked for since the last call, and destroys
	 * each running one that it asked to stop.
	 */
	@SuppressWarnings("unchecked")
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// Each start request builds a new instance with flags 0 and start id 1. A service
				// that is already running is therefore replaced without its onDestroy and never
				// gets a second onStartCommand. Android instead keeps one instance per service,
				// calls onStartCommand on it for each request and passes a start id that grows
				// with each one.
				services.put(cls.getName(), Robolectric.buildService(cls, intent).create().startCommand(0, 1));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> running = services.remove(intent.getComponent().getClassName());
			if (running != null) {
				// The service is destroyed even if something is bound to it, whereas Android keeps
				// a bound service alive until its clients unbind.
				running.destroy();
			}
		}
	}

	/** The next activity that the app started, or null. */
	public static Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Builds, creates and resumes the activity that an intent of the app names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> open(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
			idle();
			return c;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper's pending work (engine callbacks, posts). */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
