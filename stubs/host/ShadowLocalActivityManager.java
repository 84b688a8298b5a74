/*
 * Host glue: stand-in for the platform's LocalActivityManager, which Robolectric can't run. It
 * builds each tab's activity with Robolectric as a child of the tab host activity, keeps one per
 * id, pauses and resumes them on a switch and follows the host's own life cycle.
 */
package host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	@RealObject
	private LocalActivityManager real;
	private final Map<String, ActivityController<? extends Activity>> tabs = new LinkedHashMap<>();
	private String currentId;
	private boolean hostResumed;
	private boolean currentResumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> tab = tabs.get(id);
		if (!id.equals(currentId)) {
			pauseCurrent();
		}
		// An id that already has an activity keeps it and ignores the new intent, whereas the
		// platform reuses it only for a matching intent or a single-top start.
		if (tab == null) {
			tab = Robolectric.buildActivity(activityClass(intent), intent);
			Activity host = ReflectionHelpers.getField(real, "mParent");
			ReflectionHelpers.setField(Activity.class, tab.get(), "mParent", host);
			Shadows.shadowOf(tab.get()).setParent(host);
			tab.create().start().postCreate(null);
			tabs.put(id, tab);
		}
		currentId = id;
		if (hostResumed) {
			resumeCurrent();
		}
		return tab.get().getWindow();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void pauseCurrent() {
		if (currentId != null && currentResumed) {
			tabs.get(currentId).pause();
			currentResumed = false;
		}
	}

	private void resumeCurrent() {
		if (currentId != null && !currentResumed) {
			tabs.get(currentId).resume().postResume();
			currentResumed = true;
		}
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : tabs.get(currentId).get();
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> tab = tabs.get(id);
		return tab == null ? null : tab.get();
	}

	/**
	 * The saved state is ignored here, unlike the platform, which restores the tabs from it.
	 */
	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		hostResumed = true;
		resumeCurrent();
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		pauseCurrent();
		hostResumed = false;
	}

	/**
	 * The tabs are not stopped here, unlike the platform, which stops each of them.
	 */
	@Implementation
	protected void dispatchStop() {
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		pauseCurrent();
		for (ActivityController<? extends Activity> tab : tabs.values()) {
			tab.stop().destroy();
		}
		tabs.clear();
		currentId = null;
	}
}
