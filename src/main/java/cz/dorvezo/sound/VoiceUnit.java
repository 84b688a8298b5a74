package cz.dorvezo.sound;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.Instance;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class starts the audio threads, handles audio-related state such as
 * route, speaker, volume, vibration and proximity.
 */
public class VoiceUnit {
    public enum Implementation {
        Java,
        OpenSL
    }

    static final String TAG = "VoiceUnit";

    // constants for AudioRecord and AudioTrack
    static final int FRAME_LENGTH = 20;
    static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    static final int CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    // frame size (in samples)
    static volatile int sFrameSize;

    static volatile int sSampleRate;
    static volatile boolean sActive;
    static volatile boolean sWantSilence;
    static volatile boolean sMicrophoneSilent;
    static volatile boolean sSpeakerSilent;

    static TelephonyManager sTelephonyManager;
    static Context sContext;
    static AudioManager sAudioManager;
    static AudioRoute sRoute;
    static Vibrator sVibrator;
    static Thread sRecorderThread;
    static PowerManager.WakeLock sWakeLock;
    /**
     * Created when the class loads, so it binds to that thread's looper and all delayed route work
     * runs there; a thread without a looper cannot load this class.
     */
    static Handler sHandler = new Handler();

    private static int sCallMode;
    private static PlaybackThread sPlaybackThread;
    private static ConcurrentLinkedQueue<short[]> sFramePool = new ConcurrentLinkedQueue<short[]>();
    private static Boolean sCanUseBluetooth;
    private static boolean sProximity;
    /**
     * Pattern: wait 0 ms, vibrate 1000 ms, pause 1000 ms; vibrate repeats it from index 0 until
     * stopVibrate.
     */
    private static final long[] VIBRATION = new long[] { 0, 1000, 1000 };
    private static Runnable sOnSilenceFinished = null;
    private static Handler sOnSilenceFinishedHandler;

    public static Implementation implementation;

    /**
     * Returns the minimum AudioTrack buffer size for the given sample rate.
     */
    static int getPlaybackBufferSize(int sampleRate) {
        return AudioTrack.getMinBufferSize(sampleRate, CHANNEL_CONFIGURATION, AUDIO_FORMAT);
    }

    /**
     * Returns twice the minimum AudioRecord buffer size for the given sample rate.
     */
    static int getRecorderBufferSize(int sampleRate) {
        // The recorder gets double the platform minimum.
        return 2 * AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIGURATION, AUDIO_FORMAT);
    }

    /**
     * Returns the delay between playback and recording in samples, computed as the average of
     * the playback and recorder buffer sizes.
     */
    public static int getPlaybackToRecorderDelayInSamples(int sampleRate) {
        // Example: playback minimum 1024 and recorder 2 * 640 = 1280 give (1024 + 1280) / 2 =
        // 1152.
        return (getPlaybackBufferSize(sampleRate) + getRecorderBufferSize(sampleRate)) / 2;
    }

    public static boolean isProximity() {
        return sProximity;
    }

    public static void setProximity(boolean proximity) {
        sProximity = proximity;
    }

    /**
     * Acquires or releases the wake lock.
     */
    public static void setPowerLock(boolean enabled) {
        if (enabled) {
            // The checks keep acquire and release paired: the lock is reference counted by
            // default, and releasing an unheld lock throws. init must have run first.
            if (!sWakeLock.isHeld()) {
                sWakeLock.acquire();
            }
        } else {
            if (sWakeLock.isHeld()) {
                sWakeLock.release();
            }
        }
    }

    /**
     * Returns the current sample rate.
     */
    public static int getSampleRate() {
        return sSampleRate;
    }

    /**
     * Sets the sample rate and recomputes the frame size.
     */
    public static void setSampleRate(int sampleRate) {
        sSampleRate = sampleRate;
        // FRAME_LENGTH is in milliseconds: 20 * 8000 / 1000 = 160 samples at 8000 Hz, 320 at 16000
        // Hz; 11025 Hz truncates 220.5 to 220.
        sFrameSize = (FRAME_LENGTH * sampleRate) / 1000;
    }

    /**
     * Returns the last route requested via setRoute.
     */
    public static AudioRoute getDesiredRoute() {
        return sRoute;
    }

    /**
     * Returns whether Bluetooth SCO can be used on this device.
     */
    public static boolean canUseBluetoothSCO() {
        // The AudioManager SCO calls used by BluetoothSCO exist only from API 8.
        return (Build.VERSION.SDK_INT < 8) ? false : BluetoothSCO.isAvailable();
    }

    /**
     * Returns whether the ringer mode is anything other than normal.
     */
    public static boolean isRingerMuted() {
        return sAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Returns whether the ringer should vibrate.
     */
    public static boolean shouldRingerVibrate() {
        return sAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
    }

    /**
     * Returns the route currently in effect.
     */
    public static AudioRoute getRoute() {
        // A connected SCO link takes precedence over the speaker flag; this reports actual state,
        // not sRoute.
        return BluetoothSCO.isConnected() ? AudioRoute.BluetoothSCO : sAudioManager.isSpeakerphoneOn() ? AudioRoute.Speaker : AudioRoute.Receiver;
    }

    /**
     * Starts or stops Bluetooth SCO, if the platform supports it.
     */
    private static void trySetBluetooth(boolean on) {
        if (Build.VERSION.SDK_INT < 8)
            return;

        if (on) {
            if (BluetoothSCO.isAvailable()) {
                BluetoothSCO.start();
            }
        } else {
            BluetoothSCO.stop();
        }
    }

    /**
     * Sets the speakerphone and re-applies it shortly afterwards according to the desired route.
     */
    public static void setSpeakerphone(boolean value) {
        sAudioManager.setSpeakerphoneOn(value);
        // 500 ms later the desired route wins: speaker forced on for Speaker, and turned off only
        // if SCO is not connected, so a later setRoute overrides this call.
        sHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (VoiceUnit.getDesiredRoute() == AudioRoute.Speaker) {
                    sAudioManager.setSpeakerphoneOn(true);
                } else if (!BluetoothSCO.isConnected()) {
                    sAudioManager.setSpeakerphoneOn(false);
                }

            }
        }, 500);
    }

    /**
     * Switches to the given audio route.
     */
    public static void setRoute(AudioRoute route) {
        // sRoute starts null, so the first call with any route always applies it.
        if (route == getDesiredRoute())
            return;

        // Stored before switching because the delayed runnables and the receiver read
        // getDesiredRoute.
        sRoute = route;
        switch (route) {
            case Receiver:
                trySetBluetooth(false);
                setSpeakerphone(false);
                break;
            case Speaker:
                trySetBluetooth(false);
                setSpeakerphone(true);
                break;
            case BluetoothSCO:
                // For Bluetooth the speaker goes off before SCO starts; for the other routes SCO
                // is stopped before the speaker changes.
                setSpeakerphone(false);
                trySetBluetooth(true);
                break;
        }
    }

    /**
     * Switches the route depending on the given audio mode.
     */
    private static void setMode(int mode) {
        // Ringing always uses the speaker; other modes take the route reported by Instance.Audio.
        if (mode == AudioManager.MODE_RINGTONE) {
            setRoute(AudioRoute.Speaker);
        }
        if (mode != AudioManager.MODE_RINGTONE) {
            setRoute(Instance.Audio.getAudioRoute());
        }
    }

    /**
     * Convenience function to switch to the detected call mode (MODE_IN_COMMUNICATION or MODE_IN_CALL).
     */
    private static void setCallMode() {
        setMode(sCallMode);
    }

    /**
     * Returns the maximum volume of the voice call stream.
     */
    public static int getMaxVolume() {
        return sAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Returns the current volume of the voice call stream.
     */
    public static int getVolume() {
        return sAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Changes the volume of the voice call stream.
     */
    public static void setVolume(int volume) {
        sAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
        if (sPlaybackThread != null)
            sPlaybackThread.syncPlaybackVolume();
    }

    /**
     * Increases the volume of the given stream.
     */
    public static void volumeUp(int stream) {
        // FLAG_REMOVE_SOUND_AND_VIBRATE drops the feedback beep; the playback thread is then
        // resynced to the new level.
        sAudioManager.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        if (sPlaybackThread != null)
            sPlaybackThread.syncPlaybackVolume();
    }

    /**
     * Decreases the volume of the given stream.
     */
    public static void volumeDown(int stream) {
        sAudioManager.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        if (sPlaybackThread != null)
            sPlaybackThread.syncPlaybackVolume();
    }

    /**
     * Starts the audio system.
     */
    public static void start() {
        Log.d(TAG, "Starting VoiceUnit:");

        // Both silent flags start true, so silence() before any thread reports runs its callback
        // at once.
        sWantSilence = false;
        sMicrophoneSilent = true;
        sSpeakerSilent = true;
        sActive = true;
        sOnSilenceFinishedHandler = new Handler();

        if (hasPlaybackMode())
            sPlaybackThread = new PlaybackThread();

        if (hasRecorderMode())
            sRecorderThread = new RecorderThread();

        if (sPlaybackThread != null) {
            sPlaybackThread.start();
        }
        Log.d(TAG, "VoiceUnit started");
    }

    /**
     * Stops the running audio system.
     */
    public static void stop() {
        Log.d(TAG, "Stopping VoiceUnit:");

        // Cleared first so the thread loops can end; stop blocks until they are joined. If
        // interrupted, the remaining join is skipped but SCO is still stopped.
        sActive = false;
        try {
            if (sPlaybackThread != null) {
                sPlaybackThread.join();
                sPlaybackThread = null;
            }
            if (sRecorderThread != null) {
                sRecorderThread.join();
                sRecorderThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        trySetBluetooth(false);
        Log.d(TAG, "VoiceUnit stopped");

    }

    /**
     * Starts vibrating the phone if the ringer should vibrate.
     */
    public static void vibrate() {
        if (!shouldRingerVibrate())
            return;

        sVibrator = (Vibrator) sContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat index 0 loops the pattern; sVibrator doubles as the vibrating flag.
        sVibrator.vibrate(VIBRATION, 0);
    }

    /**
     * Returns whether vibration was started and not stopped yet.
     */
    public static boolean isVibrating() {
        return sVibrator != null;
    }

    /**
     * Stops vibrating the phone.
     */
    public static void stopVibrate() {
        if (sVibrator != null) {
            sVibrator.cancel();
            sVibrator = null;
        }
    }

    public static void init(Context context) {
        sContext = context;
        // FULL_WAKE_LOCK keeps the screen and keyboard backlight on at full brightness while held.
        sWakeLock = ((PowerManager) (context.getSystemService(Context.POWER_SERVICE))).newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
        sAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starts every session from normal mode with the microphone unmuted.
        sAudioManager.setMode(AudioManager.MODE_NORMAL);
        sAudioManager.setMicrophoneMute(false);

        sTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // MODE_IN_COMMUNICATION is looked up by reflection, falling back to MODE_IN_CALL
        try {
            // Where the field is absent the lookup throws, and the catch falls back to
            // MODE_IN_CALL; getInt ignores its argument for a static field.
            Field constant = AudioManager.class.getField("MODE_IN_COMMUNICATION");
            sCallMode = constant.getInt(AudioManager.class);
            AndroidUtil.log(TAG, "Detected call mode: MODE_IN_COMMUNICATION");
        } catch (Throwable e) {
            sCallMode = AudioManager.MODE_IN_CALL;
            AndroidUtil.log(TAG, "Detected call mode: MODE_IN_CALL");
        }

    }

    /**
     * Runs the callback synchronously when both sides are already silent; otherwise stores it and
     * asks the threads to go silent. Only one callback is kept, and a later call replaces it.
     */
    public static void silence(Runnable onFinished) {
        if (sMicrophoneSilent && sSpeakerSilent) {
            onFinished.run();
        } else {
            sOnSilenceFinished = onFinished;
            sWantSilence = true;
        }
    }

    public static void oneThreadSwitchedToSilence() {
        // Posted to the handler created in start, so the callback runs on that thread, and only
        // once both flags report silence.
        sOnSilenceFinishedHandler.post(new Runnable() {
            public void run() {
                if (!sSpeakerSilent)
                    return;
                if (!sMicrophoneSilent)
                    return;
                if (sOnSilenceFinished == null)
                    return;
                sOnSilenceFinished.run();
                sOnSilenceFinished = null;
            }
        });
    }

    /**
     * Clears only the request; the silent flags are not reset here.
     */
    public static void restore() {
        sWantSilence = false;
    }

    static native void recv(int size, short[] data);

    static native void send(int size, short[] data);

    private static native boolean hasPlaybackMode();

    private static native boolean hasRecorderMode();

}
