/*
 * Stand-in for the native engine's InstanceEx entry points: the extended layer shares the one
 * observer of the engine stand-in.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.ObserverEx;

@Implements(InstanceEx.class)
public class ShadowInstanceEx {

	@Implementation
	protected static void setObserver(ObserverEx observer) {
		Engine.observer = observer;
	}
}
