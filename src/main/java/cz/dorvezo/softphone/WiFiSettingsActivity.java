/*
 * Lets the user pick a Wi-Fi mode from a spinner filled from R.array.wi_fi_states and stores it as
 * option "wo". onCreate maps the stored string to a spinner position, and save maps the position
 * back: 0 is "off", 1 is "on" and 2 is "prefer3G". save then persists the data through
 * Instance2.System.savePersistentData and calls Softphone.manageConnection so the mode takes
 * effect. save runs from onDestroy as well as wherever SaveOnBackKeyActivity calls it.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.util.SaveOnBackKeyActivity;

public class WiFiSettingsActivity extends SaveOnBackKeyActivity {

	@Override
	protected void save() {
		Spinner spinner = (Spinner) findViewById(R.id.wi_fi_type);
		int wifiStatus = spinner.getSelectedItemPosition();
		// The default "on" is kept for any position other than 0 to 2, such as -1 when nothing is
		// selected.
		String selectedWifi = "on";
		
		switch( wifiStatus)
		{
		case 0:
			selectedWifi = "off";
			break;
		case 1:
			selectedWifi = "on";
			break;
		case 2:
			selectedWifi = "prefer3G";
			break;
		}
		Instance.Settings.setOptionValue("wo", selectedWifi);
		Instance2.System.savePersistentData();
		Softphone.manageConnection(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi);
		
		Spinner spinner = (Spinner) findViewById(R.id.wi_fi_type);
		
		ArrayAdapter<CharSequence> adapter = 
			ArrayAdapter.createFromResource(
				this,R.array.wi_fi_states,
				android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		String selectedWIFiString = Instance.Settings.getOptionValue("wo");
		// A missing or unrecognised stored value selects position 0, which save would then write
		// back as "off".
		int selectedWIFI = 0;
		if(selectedWIFiString != null)
		{
			if(selectedWIFiString.equals("off"))
				selectedWIFI = 0;
			if(selectedWIFiString.equals("on"))
				selectedWIFI = 1;
			if(selectedWIFiString.equals("prefer3G"))
				selectedWIFI = 2;
		}
		spinner.setSelection(selectedWIFI);
	}
	
	
	@Override
	protected void onDestroy()
	{
		// Saves before the base teardown, while the spinner can still be read.
		save();
		super.onDestroy();
	}	
}
