/*
 * Base for the app's screens. On each resume it applies the rotation mode chosen in
 * ControlsActivity. The view helpers look views up by id and cast them, so an id whose view has
 * another type throws ClassCastException.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.softphone.ControlsActivity;

/**
 * Base of the app's screens: follows the rotation chosen in ControlsActivity, and reads and fills
 * views by id.
 */
public class SoftphoneActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		// Applying the mode on every resume lets a rotation change made elsewhere take effect when
		// the user returns.
		setRequestedOrientation(ControlsActivity.getRotationMode());
	}

	public void setTextViewString(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	public void setCheckBox(int id, boolean checked) {
		((CompoundButton) findViewById(id)).setChecked(checked);
	}

	public boolean getCheckBoxBoolean(int id) {
		return ((CompoundButton) findViewById(id)).isChecked();
	}

	/**
	 * Returns the text as typed, without trimming.
	 */
	public String getEditTextString(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}
}
