/*
 * Robolectric tests for the audio path: calls, VoiceUnit, the call screen's audio controls,
 * vibration and the Bluetooth SCO route. setUp installs an AudioService proxy as AudioManager's
 * static sService. It also records every buffer written to an AudioTrack in played and every
 * microphone read size in micReads, and makes the microphone return the ramp 1000, 1001, …, so a
 * played frame that starts 1000, 1001 proves an echo. Audio runs on its own threads, so await()
 * polls while idling the main looper, and tearDown clears sService so the proxy does not outlive
 * the test.
 */
package cz.dorvezo.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.IAudioService;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.sound.BluetoothSCO;
import cz.dorvezo.sound.VoiceUnit;
import engine.Calls;
import host.App;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	/** What the device's audio service answers and was asked (Robolectric's answers nothing). */
	public static class AudioService {
		volatile boolean vibrate;
		final List<String> calls = Collections.synchronizedList(new ArrayList<>());

		public boolean shouldVibrate(int type) {
			return vibrate;
		}

		public void startBluetoothSco(IBinder cb, int targetSdk) {
			calls.add("start");
		}

		public void stopBluetoothSco(IBinder cb) {
			calls.add("stop");
		}
	}

	private final AudioService service = new AudioService();
	/**
	 * Filled by the AudioTrack data listener, which can run off the test thread; hence the
	 * synchronized list and the volatile track, which holds the last track that played.
	 */
	private final List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
	/**
	 * The size argument of each microphone read, one entry per read, so a test can check the frame
	 * length asked of the recorder.
	 */
	private final List<Integer> micReads = Collections.synchronizedList(new ArrayList<>());
	private volatile AudioTrack track;
	private String account;
	private Application app;
	private AudioManager am;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(AudioManager.class, "sService",
				ReflectionHelpers.createDelegatingProxy(IAudioService.class, service));
		ShadowAudioTrack.addAudioDataListener((t, data, format) -> {
			track = t;
			played.add(data);
		});
		// the microphone hears 1000, 1001, ... in every frame
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				micReads.add(size);
				for (int i = 0; i < size; i++) buf[off + i] = (short) (1000 + i);
				return size;
			}
		});
		// Each test starts the app and creates the default account; account holds its id for the
		// engine.Calls helpers.
		App.start();
		JNI.createNewAccountFromSimpleXml("<a><title>Work</title><username>bob</username><host>sip.example</host></a>", false);
		account = InstanceEx.Registration.getDefaultAccountId();
		app = RuntimeEnvironment.getApplication();
		am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);
	}

	/**
	 * Waits up to 10 s, idling the main looper on every round so posted work runs, and sleeping 5
	 * ms so the audio threads make progress; fails with "timed out" otherwise.
	 */
	private static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static short sample(byte[] b, int i) {
		// Reads 16-bit little-endian PCM: the low byte is masked with 0xff to stop sign extension,
		// and the high byte keeps its sign. For example, bytes 0xE8, 0x03 give 1000.
		return (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
	}

	/** Whether the track played what the microphone heard. */
	private boolean echoed() {
		// Iterating a synchronized list needs its lock, since the listener may add buffers
		// meanwhile. Only the first two samples of each buffer are compared with the ramp.
		synchronized (played) {
			for (byte[] b : played)
				if (b.length > 2 && sample(b, 0) == 1000 && sample(b, 1) == 1001) return true;
		}
		return false;
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void establishedCallEchoesTheMicrophoneUntilItEnds() {
		String call = Calls.callIn(account, "200", "Bob");
		shadowOf(Looper.getMainLooper()).idle();
		// A ringing incoming call plays nothing; audio starts only once the call is answered.
		assertTrue(played.isEmpty());

		assertTrue(Softphone.Calls.answerIncomingCall(call, Network.Wifi));
		// size() > 1 makes played.get(1) safe below; 2 * 160 bytes is 160 samples, which is 20 ms
		// at 8000 Hz.
		await(() -> echoed() && played.size() > 1);
		assertEquals(AudioManager.STREAM_VOICE_CALL, track.getAudioAttributes().getVolumeControlStream());
		assertEquals(8000, track.getSampleRate());
		assertEquals(2 * 160, played.get(1).length);

		Calls.hangUp(call);
		// The track is torn down as hang-up returns, and 100 ms of looper time adds no buffer.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		int count = played.size();
		idleFor(100);
		assertEquals(count, played.size());
	}

	@Test
	public void whatTheMicrophoneSendsWhileMutedOrHeldDoesNotComeBack() throws Exception {
		String call = Calls.callIn(account, "200", "Bob");
		Softphone.Calls.answerIncomingCall(call, Network.Wifi);
		await(this::echoed);
		Instance.Audio.setMute(true);
		assertFalse(echoedAfterwards());
		Instance.Audio.setMute(false);
		await(this::echoed);
		Softphone.Calls.hold(call, true);
		assertFalse(echoedAfterwards());
		Calls.hangUp(call);
	}

	/** Whether the frames played once those queued before have drained echo the microphone. */
	private boolean echoedAfterwards() throws InterruptedException {
		// The 400 ms sleep lets frames queued before the mute or hold play out; after clear(),
		// more than five new frames are awaited, and none may start with the ramp.
		Thread.sleep(400);
		played.clear();
		await(() -> played.size() > 5);
		return echoed();
	}

	@Test
	public void recordingHoldsWhatTheCallCarriedAndSilenceWhereNothingDid() throws Exception {
		String call = Calls.callIn(account, "200", "Bob");
		Softphone.Calls.answerIncomingCall(call, Network.Wifi);
		await(this::echoed);
		// Taken just before recording starts, so elapsedMs is an upper bound for the file's
		// length; 50 ms of slack is allowed above it.
		long started = System.nanoTime();
		assertTrue(Softphone.Calls.startRecord(call));
		Thread.sleep(200);
		// Silences VoiceUnit for about 500 ms in the middle of the recording; the file must hold
		// zeros for that span rather than skip it.
		VoiceUnit.silence(() -> { });
		Thread.sleep(500);
		VoiceUnit.restore();
		Thread.sleep(200);
		Calls.hangUp(call);
		long elapsedMs = (System.nanoTime() - started) / 1000000;

		String wav = Softphone.Calls.getCallRecord(call).recording;
		assertNotNull(wav);
		// {duration ms, rate, channels, bits}
		int[] info = JNI.getWavFileInfo(wav);
		assertEquals(8000, info[1]);
		assertEquals(1, info[2]);
		assertEquals(16, info[3]);
		// the file follows the wall clock from start to hang-up
		assertTrue(info[0] + " of " + elapsedMs, info[0] >= 900 && info[0] <= elapsedMs + 50);

		// The first 44 bytes of the file are skipped as the WAV header, and the rest is read as
		// 16-bit samples.
		byte[] data = new byte[(int) new File(wav).length() - 44];
		try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
			in.seek(44);
			in.readFully(data);
		}
		int voice = 0, silentRun = 0, longestSilence = 0;
		for (int i = 0; i < data.length / 2; i++) {
			short s = sample(data, i);
			// Ramp values 1000 to 1159 are one 160-sample frame of microphone input. At least two
			// frames must be present, and a run of zeros longer than 8 samples/ms × 250 ms = 2000
			// samples must show the silence.
			if (s >= 1000 && s < 1160) voice++;
			silentRun = s == 0 ? silentRun + 1 : 0;
			longestSilence = Math.max(longestSilence, silentRun);
		}
		assertTrue(voice >= 2 * 160);
		assertTrue(longestSilence > 8 * 250);
	}

	@Test
	public void frameSizeFollowsTheSampleRate() {
		// At 16000 Hz a 20 ms frame is 320 samples, which is 640 bytes played and a read size of
		// 320.
		VoiceUnit.setSampleRate(16000);
		VoiceUnit.start();
		await(() -> played.size() > 2 && micReads.size() > 2);
		VoiceUnit.stop();
		assertEquals(16000, track.getSampleRate());
		// 20 ms frames of 320 samples (the engine's own rate gives 160)
		assertEquals(640, played.get(1).length);
		assertEquals(320, (int) micReads.get(1));
	}

	@Test
	public void silenceRunsTheCallbackOnceBothThreadsWentSilent() throws Exception {
		VoiceUnit.setSampleRate(8000);
		VoiceUnit.start();
		try {
			await(this::echoed);
			AtomicInteger finished = new AtomicInteger();
			// The callback is counted so the test can check that it ran exactly once.
			VoiceUnit.silence(finished::incrementAndGet);
			// both threads report before the main looper runs what they posted
			Thread.sleep(200);
			await(() -> finished.get() > 0);
			// Once the callback has run, 100 ms more plus an idle looper must add no played buffer
			// and no microphone read, so both threads are really stopped.
			int count = played.size(), reads = micReads.size();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, finished.get());
			assertEquals(count, played.size());
			assertEquals(reads, micReads.size());

			// restore() must restart both the playing and the reading thread.
			VoiceUnit.restore();
			await(() -> played.size() > count && micReads.size() > reads);
		} finally {
			VoiceUnit.stop();
		}
	}

	@Test
	public void callScreenSpeakerAndVolumeKeysReachVoiceUnit() {
		String call = Calls.callIn(account, "200", "Bob");
		shadowOf(Looper.getMainLooper()).idle();
		Intent shown;
		// Skips every started activity until the one for CallActivity.
		do shown = App.nextStartedActivity();
		while (!shown.getComponent().getClassName().equals(CallActivity.class.getName()));
		Softphone.Calls.answerIncomingCall(call, Network.Wifi);
		CallActivity screen = App.<CallActivity>open(shown).get();
		await(this::echoed);

		screen.findViewById(R.id.speaker).performClick();
		assertTrue(am.isSpeakerphoneOn());
		assertEquals(AudioRoute.Speaker, Instance.Audio.getAudioRoute());
		assertEquals(AudioRoute.Speaker, VoiceUnit.getRoute());
		screen.findViewById(R.id.speaker).performClick();
		// Turning the speaker off is checked only after 500 ms of looper time, which the route
		// change back to Receiver needs.
		idleFor(500);
		assertFalse(am.isSpeakerphoneOn());
		assertEquals(AudioRoute.Receiver, Instance.Audio.getAudioRoute());
		assertEquals(AudioRoute.Receiver, VoiceUnit.getRoute());

		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		// Volume up from 3 must give 4 on the voice stream and set the track's private mLeftVolume
		// gain to 4 divided by VoiceUnit.getMaxVolume().
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		float gain = ReflectionHelpers.getField(track, "mLeftVolume");
		assertEquals(4f / VoiceUnit.getMaxVolume(), gain, 0.001);
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		Calls.hangUp(call);
	}

	@Test
	public void ringingVibratesUntilAnsweredRejectedOrEnded() {
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		String quiet = Calls.callIn(account, "200", "Bob");
		// With shouldVibrate answering false, ringing does not vibrate.
		assertFalse(shadowOf(vibrator).isVibrating());
		Calls.hangUp(quiet);

		service.vibrate = true;
		String answered = Calls.callIn(account, "201", "Ann");
		assertTrue(shadowOf(vibrator).isVibrating());
		// The pattern waits 0 ms, vibrates 1000 ms and pauses 1000 ms; a repeat index of 0 loops
		// it from the start until the call is answered, rejected or hung up.
		assertArrayEquals(new long[] { 0, 1000, 1000 }, shadowOf(vibrator).getPattern());
		assertEquals(0, shadowOf(vibrator).getRepeat());
		Softphone.Calls.answerIncomingCall(answered, Network.Wifi);
		assertFalse(shadowOf(vibrator).isVibrating());
		Calls.hangUp(answered);

		String rejected = Calls.callIn(account, "202", "Cid");
		assertTrue(shadowOf(vibrator).isVibrating());
		Softphone.Calls.rejectIncomingCall(rejected);
		assertFalse(shadowOf(vibrator).isVibrating());

		String missed = Calls.callIn(account, "203", "Dan");
		assertTrue(shadowOf(vibrator).isVibrating());
		Calls.hangUp(missed);
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void bluetoothRouteFollowsTheScoBroadcasts() {
		// SCO must be reported available off call for setAudioRoute to start it; until the
		// CONNECTED broadcast arrives, VoiceUnit stays on Receiver.
		shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
		Instance.Audio.setAudioRoute(AudioRoute.BluetoothSCO);
		assertEquals(List.of("start"), service.calls);
		assertTrue(BluetoothSCO.isActive());
		assertEquals(AudioRoute.Receiver, VoiceUnit.getRoute());

		app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		// Once connected, 3 s pass with no stop request, so the give-up timeout below applies only
		// while SCO is still pending.
		idleFor(3000);
		assertEquals(AudioRoute.BluetoothSCO, VoiceUnit.getRoute());
		assertEquals(List.of("start"), service.calls);

		// leaving for the speaker stops SCO; the speaker comes back once SCO is down
		Instance.Audio.setAudioRoute(AudioRoute.Speaker);
		assertEquals(List.of("start", "stop"), service.calls);
		// The speaker is switched off here so the assert can show that the app turns it on after
		// the DISCONNECTED broadcast.
		am.setSpeakerphoneOn(false);
		app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
		idleFor(100);
		assertTrue(am.isSpeakerphoneOn());
		assertEquals(AudioRoute.Speaker, VoiceUnit.getRoute());

		// no connection within 3 s: SCO is given up, and a new headset starts it again
		service.calls.clear();
		Instance.Audio.setAudioRoute(AudioRoute.BluetoothSCO);
		idleFor(3000);
		assertEquals(List.of("start", "stop"), service.calls);
		// The permission and the AUDIO_VIDEO_HANDSFREE class make the ACL_CONNECTED device count
		// as a headset, which triggers another SCO start; with no CONNECTED broadcast the route is
		// not BluetoothSCO.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		idleFor(100);
		assertEquals(List.of("start", "stop", "start"), service.calls);
		assertNotEquals(AudioRoute.BluetoothSCO, VoiceUnit.getRoute());
	}
}
