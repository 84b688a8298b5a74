// Stand-in for the native engine's call history store (the natives of CallHistory) and its WAV
// player (JNI's WAV natives, delegated here by ShadowJNI). Records live in memory; getRecord and
// getAllRecords hand out copies, as the native layer builds new objects for each call.
// getWavFileInfo returns {duration in ms, sample rate, channels, bits per sample}, or null when the
// file is no readable WAV. Playback makes no sound: it keeps its position in time (ms, by the
// main looper's clock) from the moment it started until the file's end.
package engine;

import android.os.SystemClock;

import cz.dorvezo.libsoftphone2.CallHistory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class History {

	private static final Map<Long, CallHistory.Record> sRecords = new LinkedHashMap<>();
	private static final List<Long> sChanged = new ArrayList<>();
	private static long sVersion;
	private static long sNextId = 1;

	private static int sDuration;
	private static int sStart;
	private static long sStartedAt;
	private static boolean sPlaying;

	static void reset() {
		sRecords.clear();
		sChanged.clear();
		sVersion = 0;
		sNextId = 1;
		sPlaying = false;
		sDuration = sStart = 0;
	}

	/** Stores the record of an ended call; a record without an id gets the next one. */
	public static void add(CallHistory.Record r) {
		if (r.id == 0) r.id = sNextId++;
		sNextId = Math.max(sNextId, r.id + 1);
		sRecords.put(r.id, copy(r));
		changed(r.id);
	}

	private static void changed(long id) {
		sVersion++;
		if (!sChanged.contains(id)) sChanged.add(id);
	}

	private static CallHistory.Record copy(CallHistory.Record r) {
		return new CallHistory.Record(r.id, r.date, r.elapsed, r.duration, r.result, r.direction,
				r.title, r.number, r.recording);
	}

	static long getVersion() {
		return sVersion;
	}

	static CallHistory.Record[] getAllRecords() {
		List<CallHistory.Record> all = new ArrayList<>();
		for (CallHistory.Record r : sRecords.values()) all.add(copy(r));
		return all.toArray(new CallHistory.Record[0]);
	}

	/** The records added or changed since the previous call, that still exist. */
	static CallHistory.Record[] getChangedRecords() {
		List<CallHistory.Record> list = new ArrayList<>();
		for (Long id : sChanged) {
			CallHistory.Record r = sRecords.get(id);
			if (r != null) list.add(copy(r));
		}
		sChanged.clear();
		return list.toArray(new CallHistory.Record[0]);
	}

	static CallHistory.Record getRecord(long id) {
		CallHistory.Record r = sRecords.get(id);
		return r == null ? null : copy(r);
	}

	/** A removed record takes its recording file with it. */
	static boolean deleteRecord(long id) {
		CallHistory.Record r = sRecords.remove(id);
		if (r == null) return false;
		if (r.recording != null) new File(r.recording).delete();
		sVersion++;
		return true;
	}

	static boolean deleteMissedRecords() {
		boolean any = false;
		for (CallHistory.Record r : getAllRecords())
			if (r.result == CallHistory.Result.missed) any |= deleteRecord(r.id);
		return any;
	}

	static boolean deleteAllRecords() {
		boolean any = false;
		for (CallHistory.Record r : getAllRecords()) any |= deleteRecord(r.id);
		return any;
	}

	static void deleteRecording(long id) {
		CallHistory.Record r = sRecords.get(id);
		if (r == null || r.recording == null) return;
		new File(r.recording).delete();
		r.recording = null;
		changed(id);
	}

	/** Reads the RIFF header: the fmt chunk's format and the data chunk's size. */
	public static int[] getWavFileInfo(String f) {
		if (f == null) return null;
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			byte[] h = new byte[12];
			in.readFully(h);
			if (!new String(h, 0, 4, "US-ASCII").equals("RIFF") || !new String(h, 8, 4, "US-ASCII").equals("WAVE"))
				return null;
			int channels = 0, rate = 0, byteRate = 0, bits = 0;
			byte[] id = new byte[4];
			while (in.getFilePointer() + 8 <= in.length()) {
				in.readFully(id);
				long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
				String name = new String(id, "US-ASCII");
				if (name.equals("fmt ")) {
					long next = in.getFilePointer() + size;
					in.skipBytes(2);
					channels = Short.reverseBytes(in.readShort());
					rate = Integer.reverseBytes(in.readInt());
					byteRate = Integer.reverseBytes(in.readInt());
					in.skipBytes(2);
					bits = Short.reverseBytes(in.readShort());
					in.seek(next + (size & 1));
				} else if (name.equals("data")) {
					if (byteRate <= 0) return null;
					// a header written before the data's end may claim more than the file holds
					size = Math.min(size, in.length() - in.getFilePointer());
					return new int[] { (int) (size * 1000 / byteRate), rate, channels, bits };
				} else {
					in.seek(in.getFilePointer() + size + (size & 1));
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	public static boolean playWavFile(String path, int start) {
		int[] info = getWavFileInfo(path);
		if (info == null) return false;
		sDuration = info[0];
		sPlaying = true;
		seek(start);
		return true;
	}

	public static void stopPlayback() {
		sStart = getCurrentPlaybackPosition();
		sPlaying = false;
	}

	public static boolean isPlaybackFile() {
		return sPlaying && getCurrentPlaybackPosition() < sDuration;
	}

	public static int getCurrentPlaybackPosition() {
		if (!sPlaying) return sStart;
		return (int) Math.min(sDuration, sStart + SystemClock.uptimeMillis() - sStartedAt);
	}

	public static void setCurrentPlaybackPosition(int v) {
		seek(v);
	}

	private static void seek(int position) {
		sStart = Math.max(0, Math.min(position, sDuration));
		sStartedAt = SystemClock.uptimeMillis();
	}
}
