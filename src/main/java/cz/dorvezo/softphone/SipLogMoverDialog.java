/*
 * Lets the user pick a scroll position on a seek bar and returns it to the caller. The starting
 * intent supplies the total size, which becomes the seek-bar maximum, and a position, which
 * becomes its starting progress. Pressing OK puts the chosen progress back under the position key,
 * sets result code 0 and finishes. SipLogActivity reads that extra in onActivityResult.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import cz.dorvezo.util.SoftphoneActivity;

public class SipLogMoverDialog extends SoftphoneActivity
{

    /**
     * Keys shared with SipLogActivity; the position key is used both for the incoming start value
     * and the returned choice.
     */
    public static String INTENT_EXTRA_ALL_CHARACTERS = "INTENT_EXTRA_ALL_CHARACTERS";
    public static String INTENT_EXTRA_POS_CHARACTERS = "INTENT_EXTRA_POS_CHARACTERS";

    SeekBar           mSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sip_log_mover);

        Button ok = (Button) findViewById(R.id.sip_log_mover_ok);
        // The listener is set before mSeekBar is assigned, which works because onClick can run
        // only after onCreate has returned.
        ok.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {

                        Intent intentResult = new Intent();
                        intentResult.putExtra(INTENT_EXTRA_POS_CHARACTERS,
                                              mSeekBar.getProgress());
                        setResult(0,intentResult);
                        finish();

                    }
                });

        Bundle extras = getIntent().getExtras();
        // getInt yields 0 for a missing key, so a missing size gives a seek bar whose maximum is
        // 0.
        final int all = extras.getInt(INTENT_EXTRA_ALL_CHARACTERS);
        final int pos = extras.getInt(INTENT_EXTRA_POS_CHARACTERS);

        mSeekBar = (SeekBar) findViewById(R.id.sip_log_mover_seek_bar);
        mSeekBar.setMax(all);
        mSeekBar.setProgress(pos);
        setResult(pos);
    }

}
