/*
 * Captures microphone audio for the call, using VoiceUnit's sample rate, format and buffer size.
 * Each frame read is passed to VoiceUnit.send until VoiceUnit.sActive turns false, a read fails or
 * the thread is interrupted while silent. Like the playback thread, it reports its first silent
 * pass through sMicrophoneSilent.
 */
package cz.dorvezo.sound;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Reads the microphone in frames of VoiceUnit's frame size and hands them to VoiceUnit.send while
 * VoiceUnit.sActive; started by the playback thread.
 */
class RecorderThread extends Thread {

    RecorderThread() {
        super("RecorderThread");
    }

    @Override
    public void run() {
        int sampleRate = VoiceUnit.sSampleRate;
        int size = VoiceUnit.sFrameSize;
        // The same array is refilled on every read and handed to send.
        short[] frame = new short[size];

        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, VoiceUnit.CHANNEL_CONFIGURATION,
                VoiceUnit.AUDIO_FORMAT, VoiceUnit.getRecorderBufferSize(sampleRate));
        record.startRecording();
        Log.d(VoiceUnit.TAG, "Recording started, frame size " + size);

        while (VoiceUnit.sActive) {
            if (VoiceUnit.sWantSilence) {
                // The switch to silence is reported once for each silent stretch. The flag is
                // cleared when the first frame is read again.
                if (!VoiceUnit.sMicrophoneSilent) {
                    VoiceUnit.sMicrophoneSilent = true;
                    VoiceUnit.oneThreadSwitchedToSilence();
                }
                // Nothing is read or sent while silent; a frame's time passes before the next look.
                try {
                    Thread.sleep(VoiceUnit.FRAME_LENGTH);
                } catch (InterruptedException e) {
                    // An interrupt while silent ends the loop and falls through to releasing the
                    // recorder.
                    break;
                }
                continue;
            }
            // A negative count is an AudioRecord error code and ends capture.
            if (record.read(frame, 0, size) < 0) {
                break;
            }
            VoiceUnit.sMicrophoneSilent = false;
            VoiceUnit.send(size, frame);
        }

        // The recorder is stopped and released on every exit from the loop.
        record.stop();
        record.release();
        Log.d(VoiceUnit.TAG, "Recording stopped");
    }
}
