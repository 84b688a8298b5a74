// Stand-in for the native engine behind VoiceUnit's natives: the call's audio runs through
// engine.Audio's loopback, and both the playback and the recorder mode are there.
package engine;

import cz.dorvezo.sound.BluetoothSCO;
import cz.dorvezo.sound.VoiceUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(VoiceUnit.class)
public class ShadowVoiceUnit {

	@Implementation
	protected static void recv(int size, short[] data) {
		Audio.recv(size, data);
	}

	@Implementation
	protected static void send(int size, short[] data) {
		Audio.send(size, data);
	}

	@Implementation
	protected static boolean hasPlaybackMode() {
		return true;
	}

	@Implementation
	protected static boolean hasRecorderMode() {
		return true;
	}

	/** Also clears the state that VoiceUnit and BluetoothSCO keep in static fields. */
	@Resetter
	public static void reset() {
		Audio.reset();
		if (ReflectionHelpers.<Boolean>getStaticField(VoiceUnit.class, "sActive")) VoiceUnit.stop();
		ReflectionHelpers.setStaticField(VoiceUnit.class, "sRoute", null);
		ReflectionHelpers.setStaticField(VoiceUnit.class, "sVibrator", null);
		ReflectionHelpers.setStaticField(BluetoothSCO.class, "available", null);
		ReflectionHelpers.setStaticField(BluetoothSCO.class, "adapter", null);
		for (String flag : new String[] { "active", "running", "connected" })
			ReflectionHelpers.setStaticField(BluetoothSCO.class, flag, false);
	}
}
