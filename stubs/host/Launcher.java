/*
 * Host glue: the README's start command. Starts the app in Robolectric as the launcher does and
 * prints what the main screen shows: the tab captions and the texts of the current tab.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dorvezo.softphone.MainTabActivity;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		MainTabActivity main = App.start().get();
		TabWidget tabs = main.getTabHost().getTabWidget();
		StringBuilder out = new StringBuilder("Tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			View tab = tabs.getChildTabViewAt(i);
			out.append(i == main.getTabHost().getCurrentTab() ? " [" : " ")
					.append(texts(tab, new StringBuilder(), true).toString().trim())
					.append(i == main.getTabHost().getCurrentTab() ? "]" : "")
					.append(tab.getVisibility() == View.VISIBLE ? "" : " (hidden)");
		}
		out.append("\nCurrent tab (").append(main.getTabHost().getCurrentTabTag()).append("):\n");
		texts(main.getTabHost().getCurrentView(), out, false);
		System.out.println(out);
	}

	private static StringBuilder texts(View v, StringBuilder out, boolean hidden) {
		if (v == null || (!hidden && v.getVisibility() != View.VISIBLE)) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append("  ").append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out, hidden);
			}
		}
		return out;
	}
}
