/*
 * Lists the states of an account's registration, each tied to a string resource. getLabel turns a
 * state into its display text through the given context. None and NotRegistered share one label,
 * so the user sees both the same way.
 */
package cz.dorvezo.libsoftphone;

import android.content.Context;

public enum RegistrationState {
	None(R.string.registration_state_not_registered),
	Discovering(R.string.registration_state_discovering),
	Registering(R.string.registration_state_registering),
	Registered(R.string.registration_state_registered),
	Unregistering(R.string.registration_state_unregistering),
	NotRegistered(R.string.registration_state_not_registered),
	Unauthorized(R.string.registration_state_unauthorized),
	Error(R.string.registration_state_error);

	private final int mLabel;

	RegistrationState(int label) {
		mLabel = label;
	}

	public static String getLabel(Context context, RegistrationState state) {
		return context.getString(state.mLabel);
	}
}
