/*
 * Stand-in for the native engine's Instance.Registration entry points (state in engine.Accounts).
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;

@Implements(Instance.Registration.class)
public class ShadowInstanceRegistration {

	@Implementation
	protected static void networkParametersChanged(Network network) {
		Accounts.networkChanged(network);
	}
}
