/*
 * Plays a WAV file through native playback and keeps a seek bar, a position text and a play/stop
 * button in step with it. onCreate reads the file's length from JNI and sizes the bar to it. While
 * native playback runs, update polls the native position every 250 ms through the handler and
 * re-posts itself. The native side holds the only playing state: JNI.isPlaybackFile decides every
 * branch. onPause stops playback so it never outlives the screen.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dorvezo.jni.JNI;

/**
 * Plays a call recording (EXTRA_WAV_FILE) with play/stop, its length, and the position, which the
 * seek bar shows and moves. Positions are in milliseconds.
 */
public class RecordingActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    public static final String EXTRA_WAV_FILE = "EXTRA_WAV_FILE";
    /**
     * This is the polling period of update while playing, in milliseconds.
     */
    private static final int UPDATE_MS = 250;

    /**
     * The handler is created with the activity, so mUpdate runs on the UI thread and may touch the
     * views.
     */
    private final Handler mHandler = new Handler();
    private String mFile;
    private Button mPlay;
    private SeekBar mSeeker;
    private TextView mPosition;

    private final Runnable mUpdate = new Runnable()
    {
        @Override
        public void run()
        {
            update();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mFile = getIntent().getStringExtra(EXTRA_WAV_FILE);
        int[] info = JNI.getWavFileInfo(mFile);
        // info[0] is the length; a file that can't be read leaves nothing to play.
        if (info == null) {
            finish();
            return;
        }
        setContentView(R.layout.recording);

        ((TextView) findViewById(R.id.recording_duration)).setText(DateUtils.formatElapsedTime(info[0] / 1000));
        mPosition = (TextView) findViewById(R.id.recording_position);
        mSeeker = (SeekBar) findViewById(R.id.recording_seeker);
        // The bar's maximum is the length in milliseconds, so progress is a position in
        // milliseconds. The duration text shows length / 1000 as seconds, for example 125300 ms
        // gives 125 s, shown as "02:05".
        mSeeker.setMax(info[0]);
        mSeeker.setOnSeekBarChangeListener(this);
        mPlay = (Button) findViewById(R.id.recording_play);
        mPlay.setOnClickListener(this);
        // The first update draws the initial position and button text. If playback is already
        // running it also starts the polling.
        update();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stopping here keeps playback from going on after the screen is left. The following
        // update then shows the play state, and since playback has ended it does not re-post.
        if (mFile != null && JNI.isPlaybackFile()) {
            JNI.stopPlayback();
            update();
        }
    }

    @Override
    public void onClick(View v)
    {
        // The button toggles, and the native playing state alone decides which way.
        if (JNI.isPlaybackFile()) {
            JNI.stopPlayback();
        } else {
            // At the end, play starts again from the beginning.
            int start = mSeeker.getProgress() < mSeeker.getMax() ? mSeeker.getProgress() : 0;
            // For example, with progress 60000 of a maximum of 60000, playback restarts at 0;
            // otherwise it resumes where the bar stands.
            JNI.playWavFile(mFile, start);
        }
        update();
    }

    /** Shows the position and the button's state, again and again while playing. */
    private void update()
    {
        // Any pending poll is removed first, so calls from click, pause and the poll itself never
        // stack two polling loops.
        mHandler.removeCallbacks(mUpdate);
        boolean playing = JNI.isPlaybackFile();
        if (playing) {
            mSeeker.setProgress(JNI.getCurrentPlaybackPosition());
            // The poll re-posts itself only while playing, so the loop ends on its own one tick
            // after playback stops.
            mHandler.postDelayed(mUpdate, UPDATE_MS);
        } else if (mSeeker.getProgress() > 0) {
            // After a stop or the end, the bar keeps where playback was.
            mSeeker.setProgress(JNI.getCurrentPlaybackPosition());
        }
        // The position text is shown in whole seconds, for example progress 9999 shows "00:09".
        mPosition.setText(DateUtils.formatElapsedTime(mSeeker.getProgress() / 1000));
        mPlay.setText(playing ? R.string.stop : R.string.play);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only a user drag during playback seeks natively. When stopped, a drag just moves the
        // start point that onClick uses next. The setProgress calls in update report fromUser
        // false, so they never seek.
        if (fromUser && JNI.isPlaybackFile())
            JNI.setCurrentPlaybackPosition(progress);
        mPosition.setText(DateUtils.formatElapsedTime(progress / 1000));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
