/*
 * Wires the rows of the settings screen to their targets. The accounts row goes to
 * Util.startWhitelableAccountDialog in edit mode, and the other rows start their own activities.
 * Settings flags hide the usage, SIP log and addons rows.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

/**
 * Main settings screen: SIP accounts, preferences, usage, SIP log, about and addons. Started with
 * the "CreateProvidersActivity" extra it opens the account form for a new account at once.
 */
public class SettingsActivity extends SoftphoneActivity implements View.OnClickListener {
	public static final String EXTRA_CREATE_PROVIDERS = "CreateProvidersActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// The addons row is not in this list, so it gets no click handler here.
		int[] ids = { R.id.settings_sip_accounts, R.id.settings_preferences, R.id.settings_usage,
				R.id.settings_sip_log, R.id.settings_about };
		for (int id : ids)
			findViewById(id).setOnClickListener(this);

		if (!Settings.showUsage)
			findViewById(R.id.settings_usage).setVisibility(View.GONE);
		// The flag hides the whole SIP log layout, not just its row.
		if (Settings.hideSipLog)
			findViewById(R.id.settings_sip_log_layout).setVisibility(View.GONE);
		if (!Settings.addonsInSettings)
			findViewById(R.id.settings_addons).setVisibility(View.GONE);

		// Passing true opens the form for a new account, unlike the false passed from the accounts
		// row.
		if (getIntent().getBooleanExtra(EXTRA_CREATE_PROVIDERS, false))
			Util.startWhitelableAccountDialog(this, true);
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.settings_sip_accounts) {
			Util.startWhitelableAccountDialog(this, false);
			return;
		}
		// target stays null for ids not listed below, so such clicks start nothing.
		Class<?> target = null;
		if (id == R.id.settings_preferences)
			target = PreferencesActivity.class;
		else if (id == R.id.settings_usage)
			target = UsageActivity.class;
		else if (id == R.id.settings_sip_log)
			target = SipLogActivity.class;
		else if (id == R.id.settings_about)
			target = AboutActivity.class;
		if (target != null)
			startActivity(new Intent(this, target));
	}
}
