/*
 * Tests RecordingActivity, the player for a WAV file whose path arrives in EXTRA_WAV_FILE. wav
 * writes a silent test file of a chosen length into the engine's data directory, and open starts
 * the activity on a path. Playback is moved forward by advancing the main looper in virtual time.
 * wav is also used by HistoryDetailTest.
 */
package cz.dorvezo.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.RecordingActivity;
import engine.Engine;
import host.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	@Before
	public void start() {
		App.start();
	}

	/** A mono 16-bit 8 kHz WAV of silence, with a LIST chunk before its data. */
	static File wav(String name, int millis) throws IOException {
		// 8000 samples a second at two bytes each is 16 bytes per millisecond, so 3000 ms gives
		// 48000 data bytes.
		int data = millis * 16;
		// The header takes 56 bytes: 12 for RIFF, 24 for the fmt chunk, 12 for the LIST chunk and
		// 8 for the data chunk header. The data bytes stay zero, which is silence.
		ByteBuffer b = ByteBuffer.allocate(56 + data).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own first 8 bytes, so it is 56 + data - 8.
		b.put("RIFF".getBytes()).putInt(48 + data).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
				.putShort((short) 2).putShort((short) 16);
		// The LIST chunk sits between fmt and data, so a reader has to skip it to reach the
		// samples.
		b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
		b.put("data".getBytes()).putInt(data);
		File f = new File(Engine.dataDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.array());
		}
		return f;
	}

	private static RecordingActivity open(String path) {
		return App.<RecordingActivity>open(new Intent(RuntimeEnvironment.getApplication(), RecordingActivity.class)
				.putExtra(RecordingActivity.EXTRA_WAV_FILE, path)).get();
	}

	@Test
	public void playsTheRecordingWithItsLengthAndPosition() throws Exception {
		RecordingActivity a = open(wav("call.wav", 3000).getPath());
		Button play = a.findViewById(R.id.recording_play);
		SeekBar seeker = a.findViewById(R.id.recording_seeker);
		// A 3000 ms file shows 00:03, and the seek bar's maximum is the length in milliseconds.
		assertEquals("00:03", ((TextView) a.findViewById(R.id.recording_duration)).getText().toString());
		assertEquals(3000, seeker.getMax());

		play.performClick();
		assertEquals("Stop", play.getText().toString());
		// 1100 ms of virtual time moves playback past one second but not to the end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(seeker.getProgress() >= 1000 && seeker.getProgress() < 3000);
		assertEquals("00:01", ((TextView) a.findViewById(R.id.recording_position)).getText().toString());

		play.performClick();
		assertEquals("Play", play.getText().toString());
		int stoppedAt = seeker.getProgress();
		// After a stop, progress stays put while time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(stoppedAt, seeker.getProgress());

		// Playing resumes, and 3000 more ms reaches the end. There the button reads Play again and
		// progress sits at the maximum.
		play.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals("Play", play.getText().toString());
		assertEquals(3000, seeker.getProgress());
	}

	@Test
	public void aFileThatIsNoWavIsNotOpened() throws Exception {
		File f = new File(Engine.dataDir(), "text.wav");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write("not a wave file at all, just text".getBytes());
		}
		// A file without a WAV header makes the activity finish while it starts.
		assertTrue(open(f.getPath()).isFinishing());
	}
}
