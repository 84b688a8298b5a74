/*
 * Describes a licence agreement: where its acceptance is stored and either a dialog or an activity
 * that shows it.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A licence agreement that the user accepts before the first use.
 */
public interface EulaInterface {
	/**
	 * Name of the SharedPreferences that hold the acceptance.
	 */
	String getEula();

	/**
	 * Key of the acceptance in those preferences.
	 */
	String getAccept();

	/**
	 * The agreement as a dialog, or null to show getActivity() for a result instead.
	 */
	AlertDialog getAlertDialog(Activity activity);

	/**
	 * The activity started for a result when getAlertDialog returns null.
	 */
	Class<?> getActivity();
}
