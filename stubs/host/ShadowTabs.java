/*
 * Host glue: Robolectric fakes TabHost, TabHost.TabSpec, TabActivity and ActivityGroup (no
 * indicator views, no tab activities). These empty shadows replace those fakes, so the platform's
 * own code runs, with ShadowLocalActivityManager starting the tabs' activities.
 */
package host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public class ShadowTabs {

	@Implements(TabHost.class)
	public static class ShadowRealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class ShadowRealActivityGroup extends ShadowActivity {
	}
}
