/*
 * Robolectric test that starts the app as the launcher does and checks the main screen. It expects
 * five tabs with the dialer current and showing its back_to_call view, the SMS tab hidden, and
 * Softphone registered as the engine observer. It also expects that, with no account set up, the
 * app starts the account form with the account template.
 */
package cz.dorvezo;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dorvezo.forms.gui.FormActivity;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.softphone.DialerActivity;
import cz.dorvezo.softphone.MainTabActivity;
import engine.Engine;
import host.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStartShowsTabsAndAsksForTheAccountForm() {
		// App.start builds the main tab activity through the test host and returns its controller.
		MainTabActivity main = App.start().get();

		TabHost tabs = main.getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(MainTabActivity.TAB_INDEX_DIALER, tabs.getCurrentTab());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof DialerActivity);
		assertNotNull(main.getLocalActivityManager().getCurrentActivity().findViewById(cz.dorvezo.softphone.R.id.back_to_call));
		// Messaging is off by default, so its tab is hidden.
		assertEquals(View.GONE, tabs.getTabWidget().getChildTabViewAt(MainTabActivity.TAB_INDEX_SMS).getVisibility());

		assertTrue(Engine.observer instanceof Softphone);

		Intent form = App.nextStartedActivity();
		// Intents started before the form are skipped. Running out of intents leaves null, which
		// fails the assertNotNull that follows.
		while (form != null && !FormActivity.class.getName().equals(form.getComponent().getClassName())) {
			form = App.nextStartedActivity();
		}
		assertNotNull(form);
		assertEquals("accounttemplate.plist", form.getStringExtra("INTENT_EXTRA_PATH"));
	}
}
