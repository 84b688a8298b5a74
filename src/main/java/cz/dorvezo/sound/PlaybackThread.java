/*
 * Plays received call audio on an AudioTrack for the voice call stream. Frames are pulled from
 * VoiceUnit.recv, turned into little-endian 16-bit bytes and written to the track. The recorder
 * thread starts once the track plays. It and this thread each report through VoiceUnit's silence
 * flags when they honour sWantSilence. The loop runs until VoiceUnit.sActive turns false or the
 * thread is interrupted while silent, and then the track is stopped and released.
 */
package cz.dorvezo.sound;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays the frames that VoiceUnit.recv hands out on the voice call stream while VoiceUnit.sActive,
 * and starts the recorder thread once the track plays.
 */
class PlaybackThread extends Thread {
    /**
     * The field is volatile because syncPlaybackVolume runs on other threads. It is null outside
     * run, so calling syncPlaybackVolume then does nothing.
     */
    private volatile AudioTrack mTrack;

    PlaybackThread() {
        super("PlaybackThread");
    }

    /**
     * Sets the track's gain to the voice call stream's volume relative to its maximum.
     */
    void syncPlaybackVolume() {
        // A local copy is taken, so clearing the field between the null check and the use cannot
        // cause a failure.
        AudioTrack track = mTrack;
        if (track != null) {
            // The cast to float comes before the division; otherwise integer division would give 0
            // for any volume below the maximum. For example, volume 3 of maximum 5 gives a gain of
            // 0.6.
            float gain = (float) VoiceUnit.getVolume() / VoiceUnit.getMaxVolume();
            track.setStereoVolume(gain, gain);
        }
    }

    @Override
    public void run() {
        int sampleRate = VoiceUnit.sSampleRate;
        int size = VoiceUnit.sFrameSize;
        short[] frame = new short[size];
        // 16-bit PCM, little-endian
        byte[] bytes = new byte[2 * size];

        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, VoiceUnit.CHANNEL_CONFIGURATION,
                VoiceUnit.AUDIO_FORMAT, VoiceUnit.getPlaybackBufferSize(sampleRate), AudioTrack.MODE_STREAM);
        mTrack = track;
        syncPlaybackVolume();
        track.play();
        Log.d(VoiceUnit.TAG, "Playback started, frame size " + size);

        // The recorder is started only after the track plays, so capture never begins before
        // playback.
        if (VoiceUnit.sRecorderThread != null) {
            VoiceUnit.sRecorderThread.start();
        }

        while (VoiceUnit.sActive) {
            if (VoiceUnit.sWantSilence) {
                // The switch to silence is reported once for each silent stretch. The flag is
                // cleared when the first frame is played again.
                if (!VoiceUnit.sSpeakerSilent) {
                    VoiceUnit.sSpeakerSilent = true;
                    VoiceUnit.oneThreadSwitchedToSilence();
                }
                // Nothing is written while silent; the track plays silence.
                try {
                    // Thread.sleep takes milliseconds, so each idle pass waits FRAME_LENGTH ms.
                    Thread.sleep(VoiceUnit.FRAME_LENGTH);
                } catch (InterruptedException e) {
                    // An interrupt while silent ends the loop and falls through to releasing the
                    // track.
                    break;
                }
                continue;
            }
            VoiceUnit.sSpeakerSilent = false;
            VoiceUnit.recv(size, frame);
            for (int i = 0; i < size; i++) {
                // The low byte goes first, then the high byte. For example, sample 0x1234 becomes
                // 0x34, 0x12, and -2 becomes 0xFE, 0xFF.
                bytes[2 * i] = (byte) frame[i];
                bytes[2 * i + 1] = (byte) (frame[i] >> 8);
            }
            // In stream mode this write blocks until the track takes the bytes, which paces the
            // loop to the playback rate.
            track.write(bytes, 0, bytes.length);
        }

        // The field is cleared before stop and release, so later syncPlaybackVolume calls skip the
        // track.
        mTrack = null;
        track.stop();
        track.release();
        Log.d(VoiceUnit.TAG, "Playback stopped");
    }
}
