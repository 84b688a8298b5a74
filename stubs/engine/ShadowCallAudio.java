// Stand-in for the native engine's Instance.Audio: mute and DTMF over engine.Calls, the route
// over engine.Audio.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.Instance;

@Implements(Instance.Audio.class)
public class ShadowCallAudio {

	@Implementation
	protected static boolean isMute() {
		return Calls.sMute;
	}

	@Implementation
	protected static void setMute(boolean value) {
		Calls.sMute = value;
	}

	@Implementation
	protected static void setAudioRoute(AudioRoute route) {
		Audio.setRoute(route);
	}

	@Implementation
	protected static AudioRoute getAudioRoute() {
		return Audio.getRoute();
	}

	/** Sends the key to every call that is talking (established and not held by us). */
	@Implementation
	protected static void dtmfOn(byte key, boolean outBand) {
		for (Calls.Call c : Calls.sCalls.values()) {
			if (c.state == CallState.Established && !c.localHold) {
				c.dtmf.append((char) key);
				Engine.log("Call " + c.id + " DTMF " + (char) key);
			}
		}
	}

	@Implementation
	protected static void dtmfOff() {
	}
}
