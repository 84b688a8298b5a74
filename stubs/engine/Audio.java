// Stand-in for the native engine's audio side: the audio route, starting and stopping VoiceUnit
// and the ringing vibration as the calls change, the call's audio as a loopback (what
// VoiceUnit.send takes, VoiceUnit.recv hands back, one frame per frame time; silence when nothing
// was sent, and for what was sent while muted or while we hold every call), and call recordings
// into 16-bit mono PCM WAV files with what the call carried and silence for the time nothing did.
package engine;

import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.sound.VoiceUnit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Audio {

	/** The rate the engine runs VoiceUnit at (narrowband). */
	static final int SAMPLE_RATE = 8000;
	/** Frames the loopback keeps at most; older ones are dropped. */
	private static final int MAX_QUEUED = 10;

	private static AudioRoute sRoute = AudioRoute.Receiver;
	private static boolean sRunning;
	/** Whether every established call is held by us, so that none is talking. */
	private static volatile boolean sAllHeld;
	private static final ArrayDeque<short[]> sQueue = new ArrayDeque<>();
	private static final long[] sSendClock = new long[1];
	private static final long[] sRecvClock = new long[1];
	private static final Map<String, Recording> sRecordings = new HashMap<>();

	static void reset() {
		// not under the lock: stop waits for the threads, which take it in send and recv
		if (sRunning) VoiceUnit.stop();
		sRunning = sAllHeld = false;
		sRoute = AudioRoute.Receiver;
		synchronized (Audio.class) {
			sQueue.clear();
			for (Recording r : sRecordings.values()) r.close();
			sRecordings.clear();
		}
	}

	public static void setRoute(AudioRoute route) {
		sRoute = route;
		VoiceUnit.setRoute(route);
	}

	public static AudioRoute getRoute() {
		return sRoute;
	}

	/**
	 * Called after every call state change: VoiceUnit runs from the first established call until
	 * no non-terminal call is left; the phone vibrates while an incoming call rings.
	 */
	public static void callsChanged() {
		boolean established = false, live = false, ringing = false, talking = false;
		int groups = InstanceEx.Calls.getGroupCount();
		for (int i = 0; i < groups; i++) {
			String group = InstanceEx.Calls.getGroup(i);
			int size = InstanceEx.Calls.getGroupSize(group);
			for (int j = 0; j < size; j++) {
				String callId = InstanceEx.Calls.getCallFromGroup(group, j);
				CallState state = InstanceEx.Calls.getCallState(callId);
				if (state == null) continue;
				live |= !CallState.isTerminal(state);
				established |= state == CallState.Established;
				talking |= state == CallState.Established && InstanceEx.Calls.getHoldStates(callId).local != HoldState.Held;
				ringing |= state == CallState.Incoming;
			}
		}
		sAllHeld = established && !talking;
		if (ringing) {
			if (!VoiceUnit.isVibrating()) VoiceUnit.vibrate();
		} else {
			VoiceUnit.stopVibrate();
		}
		if (established && !sRunning) {
			sRunning = true;
			synchronized (Audio.class) {
				sQueue.clear();
			}
			VoiceUnit.setSampleRate(SAMPLE_RATE);
			VoiceUnit.start();
		} else if (!live && sRunning) {
			sRunning = false;
			VoiceUnit.stop();
		}
	}

	/** VoiceUnit.send: queues a copy of the microphone's frame, silence while muted or all calls are held. */
	static void send(int size, short[] data) {
		pace(sSendClock, size);
		synchronized (Audio.class) {
			sQueue.add(Calls.sMute || sAllHeld ? new short[size] : Arrays.copyOf(data, size));
			while (sQueue.size() > MAX_QUEUED) sQueue.poll();
		}
	}

	/** VoiceUnit.recv: hands out the oldest queued frame, or silence; recordings get the same. */
	static void recv(int size, short[] data) {
		pace(sRecvClock, size);
		synchronized (Audio.class) {
			short[] frame = sQueue.poll();
			Arrays.fill(data, 0, size, (short) 0);
			if (frame != null) System.arraycopy(frame, 0, data, 0, Math.min(size, frame.length));
			for (Recording r : sRecordings.values()) r.write(data, size);
		}
	}

	/** Waits until the next frame of this direction is due, as audio arrives in real time. */
	private static void pace(long[] clock, int size) {
		long now = System.nanoTime();
		long frame = size * 1000000000L / (VoiceUnit.getSampleRate() > 0 ? VoiceUnit.getSampleRate() : SAMPLE_RATE);
		// a clock that fell behind (first frame, or after a pause) starts again from now
		if (clock[0] < now - 5 * frame) clock[0] = now;
		clock[0] += frame;
		long wait = clock[0] - now;
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Starts recording the call into wav, or goes on at the end of a WAV that an earlier start wrote. */
	public static synchronized void startRecord(String callId, File wav) {
		if (sRecordings.containsKey(callId)) return;
		try {
			sRecordings.put(callId, new Recording(wav));
		} catch (IOException e) {
			Engine.log("Cannot record into " + wav + ": " + e);
		}
	}

	public static synchronized void stopRecord(String callId) {
		Recording r = sRecordings.remove(callId);
		if (r != null) r.close();
	}

	/** A WAV being written; samples follow the wall clock from the start, silence filling gaps. */
	private static class Recording {
		final RandomAccessFile out;
		final long startedAt = System.nanoTime();
		final long samplesBefore;
		long samples;

		Recording(File wav) throws IOException {
			wav.getParentFile().mkdirs();
			out = new RandomAccessFile(wav, "rw");
			if (out.length() < 44) {
				out.setLength(0);
				writeHeader();
			}
			samples = samplesBefore = (out.length() - 44) / 2;
			out.seek(out.length());
		}

		/** Samples that the time since the start asks for. */
		long due() {
			return samplesBefore + (System.nanoTime() - startedAt) * SAMPLE_RATE / 1000000000L;
		}

		void silenceUntil(long sampleCount) throws IOException {
			if (sampleCount > samples) {
				out.write(new byte[(int) (2 * (sampleCount - samples))]);
				samples = sampleCount;
			}
		}

		void write(short[] data, int size) {
			try {
				silenceUntil(due() - size);
				byte[] bytes = new byte[2 * size];
				for (int i = 0; i < size; i++) {
					bytes[2 * i] = (byte) data[i];
					bytes[2 * i + 1] = (byte) (data[i] >> 8);
				}
				out.write(bytes);
				samples += size;
			} catch (IOException e) {
				Engine.log("Cannot write recording: " + e);
			}
		}

		void close() {
			try {
				silenceUntil(due());
				writeHeader();
				out.close();
			} catch (IOException e) {
				Engine.log("Cannot finish recording: " + e);
			}
		}

		/** RIFF header of 16-bit mono PCM at SAMPLE_RATE, with the sizes of the data written so far. */
		private void writeHeader() throws IOException {
			int data = (int) (out.length() - 44 > 0 ? out.length() - 44 : 0);
			out.seek(0);
			out.writeBytes("RIFF");
			out.writeInt(Integer.reverseBytes(36 + data));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
			out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(data));
		}
	}
}
