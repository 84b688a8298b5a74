/*
 * Edits three call-forwarding options: whether forwarding is on, the forward-to number, and an
 * ad-hoc forwarding checkbox. The checkbox states are read through PreferencesUtil and the number
 * through Instance.Settings. save writes all three to Instance.Settings as strings and persists
 * the data. The ad-hoc checkbox stays disabled while the forwarding checkbox is checked.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.util.SaveOnBackKeyActivity;

public class ForwardingActivity extends SaveOnBackKeyActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(cz.dorvezo.business.R.layout.forwarding);
		boolean forwarding = PreferencesUtil
				.getBooleanPreference("forwardingEnabled");
		setCheckBox(cz.dorvezo.business.R.id.forwarding_enabled, forwarding);
		setTextViewString(cz.dorvezo.business.R.id.forwarding_forward_to, Instance.Settings
				.getOptionValue("forwardingNumber"));
		setCheckBox(cz.dorvezo.business.R.id.forwarding_button, PreferencesUtil
				.getBooleanPreference("adhocForwarding"));
		final View button = findViewById(cz.dorvezo.business.R.id.forwarding_button);
		// Sets the initial enabled state; the listener below only reacts to later changes.
		if(forwarding)button.setEnabled(false);
		CheckBox checkBox = (CheckBox) findViewById(cz.dorvezo.business.R.id.forwarding_enabled);
		checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking forwarding disables the ad-hoc checkbox, and unchecking enables
						// it again.
						button.setEnabled(!isChecked);
					}
				});
		
	}

	@Override
	protected void save() {
		// Booleans are stored in string form via boolean2String. The ad-hoc value is saved even
		// while its checkbox is disabled.
		Instance.Settings
				.setOptionValue("forwardingEnabled", PreferencesUtil.boolean2String(getCheckBoxBoolean(cz.dorvezo.business.R.id.forwarding_enabled)));
		Instance.Settings.setOptionValue("forwardingNumber",
				getEditTextString(cz.dorvezo.business.R.id.forwarding_forward_to));
		Instance.Settings.setOptionValue("adhocForwarding", PreferencesUtil.boolean2String(getCheckBoxBoolean(cz.dorvezo.business.R.id.forwarding_button)));
		Instance2.System.savePersistentData();
	}
}
