/*
 * Lets the user edit two call-related options and one screen-rotation option. The GSM-interruption
 * spinner and the globe checkbox are read from and written to Instance.Settings. The rotation
 * spinner's position is kept in a private SharedPreferences file. onCreate loads the current
 * values into the widgets, and save writes them back and persists the library data.
 * getRotationMode reads the same stored position and turns it into an ActivityInfo orientation.
 * Because of that, the title order in onCreate and the cases in getRotationMode must stay in step.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SaveOnBackKeyActivity;

public class ControlsActivity extends SaveOnBackKeyActivity {
	/**
	 * Both keys are shared by save, onCreate and the static getRotationMode, so renaming either
	 * one orphans any rotation choice already stored.
	 */
	public static final String CONTROLS_PREFERENCES = "CONTROLS_PREFERENCES";
	public static final String ROTATION = "ROTATION";
	/**
	 * Array sizes equal the number of titles filled in onCreate, and a title's index is the value
	 * that gets stored or mapped.
	 */
	private String[] arrayTitlesGsm = new String[3];
	private String[] arrayTitlesRotation = new String[4];
	private Spinner mSpinnerGsm;
	private Spinner mSpinnerRotation;

	@Override
	protected void save() {
		// The initial "none" covers any position outside 0–2, such as -1
		// (AdapterView.INVALID_POSITION) when nothing is selected.
		String behavior = "none";
		int pos = mSpinnerGsm.getSelectedItemPosition();
		switch (pos) {
		case 0:
			behavior = "none";
			break;
		case 1:
			behavior = "hold";
			break;
		case 2:
			behavior = "music";
			break;
		}
		Instance.Settings.setOptionValue("gsmCallInterruptionBehavior", behavior);
		Instance.Settings.setOptionValue("globe", PreferencesUtil.boolean2String(getCheckBoxBoolean(R.id.controls_globe)) );
		
		SharedPreferences pref = getSharedPreferences(CONTROLS_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		// Stores the spinner index, not the orientation constant; getRotationMode does the
		// mapping, so index 2 is saved for "landscape".
		e.putInt(ROTATION, mSpinnerRotation.getSelectedItemPosition());
		// commit writes synchronously, so the value is on disk before the settings-changed trigger
		// below fires.
		e.commit();
		
		// Fired only after both library options are set, so listeners see the new pair together.
		Instance.Settings.triggerSettingsChanged();
		Instance2.System.savePersistentData();
	}	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controls);
        
        arrayTitlesGsm[0] = getResources().getString(R.string.gsm_do_nothing);
        arrayTitlesGsm[1] = getResources().getString(R.string.gsm_on_hold);
        arrayTitlesGsm[2] = getResources().getString(R.string.gsm_play_message);
        
        arrayTitlesRotation[0] = getResources().getString(R.string.system_default_behavior);
        arrayTitlesRotation[1] = getResources().getString(R.string.portrait);
        arrayTitlesRotation[2] = getResources().getString(R.string.landscape);
        arrayTitlesRotation[3] = getResources().getString(R.string.switching);
        
        mSpinnerGsm = (Spinner) findViewById(R.id.controls_gsm);
        ArrayAdapter<String> adapterGsm = new ArrayAdapter<String>(
        		this, android.R.layout.simple_spinner_item, arrayTitlesGsm);
        adapterGsm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerGsm.setAdapter(adapterGsm);
        
        mSpinnerRotation = (Spinner) findViewById(R.id.controls_rotation);
        ArrayAdapter<String> adapterRotation = new ArrayAdapter<String>(
        		this, android.R.layout.simple_spinner_item, arrayTitlesRotation);
        adapterRotation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerRotation.setAdapter(adapterRotation);
        
		String libSoftphoneValue = Instance.Settings
				.getOptionValue("gsmCallInterruptionBehavior");
		// A missing option is treated as "none". An unrecognised string also leaves index at 0,
		// because none of the three checks below matches it.
		if (libSoftphoneValue == null)
			libSoftphoneValue = "none";
		int index = 0;

		if (libSoftphoneValue.equals("none"))
			index = 0;
		if (libSoftphoneValue.equals("hold"))
			index = 1;
		if (libSoftphoneValue.equals("music"))
			index = 2;

		mSpinnerGsm.setSelection(index);
		
		// With nothing saved yet, the default 0 selects the system-default entry.
		index = getSharedPreferences(CONTROLS_PREFERENCES, Activity.MODE_PRIVATE).getInt(ROTATION, 0);
		mSpinnerRotation.setSelection(index);
		
		// Only the row is hidden; the checkbox is still loaded below and still written back by
		// save.
		if (!Settings.configurableCountryFlag)
    		findViewById(R.id.controls_globe_layout).setVisibility(View.GONE) ;
		
		setCheckBox(R.id.controls_globe, PreferencesUtil.string2Boolean(Instance.Settings.getOptionValue("globe")) );
    }

    /**
     * Static, so it works without this activity; it reads preferences through the application
     * instance. forcePortraitMode overrides the stored choice. For example, a stored 3 gives
     * SCREEN_ORIENTATION_SENSOR, while a stored 7 falls through to UNSPECIFIED.
     */
    public static int getRotationMode() {
		if (Settings.forcePortraitMode)
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		SharedPreferences pref = SoftphoneApplication.sInstance.getSharedPreferences(CONTROLS_PREFERENCES, Activity.MODE_PRIVATE);
		int index = pref.getInt(ROTATION, 0);
		switch (index) {
		case 0:
			return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		case 1:
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		case 2:
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		case 3:
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}
		return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}
    
}
