/*
 * A menu of preference groups: the Wi-Fi and controls rows are hidden or wired to open their
 * settings screens depending on Settings flags, and account management then adds its own rows to
 * the same screen. setStartActivityView is public so those added rows can use the same wiring.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * Preference groups: Wi-Fi, controls, and the rows that Settings.accountManagement adds.
 */
public class PreferencesActivity extends SoftphoneActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);

		// A hidden row gets no click listener, so it can never open its screen.
		if (Settings.showWifiSettings)
			setStartActivityView(R.id.preferences_wifi, WiFiSettingsActivity.class);
		else
			findViewById(R.id.preferences_wifi).setVisibility(View.GONE);
		if (Settings.showControlsSettings)
			setStartActivityView(R.id.preferences_controls, ControlsActivity.class);
		else
			findViewById(R.id.preferences_controls).setVisibility(View.GONE);

		// This runs after the layout is set, so the account rows can find and wire their views.
		Settings.accountManagement.addPreferencesButtons(this);
	}

	/** Makes the view with the given id open the given activity when clicked. */
	public void setStartActivityView(int viewId, final Class<?> activityClass) {
		// The class is captured from the final parameter, and each click starts a new instance of
		// that activity.
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(PreferencesActivity.this, activityClass));
			}
		});
	}
}
