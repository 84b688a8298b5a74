/*
 * Shows a back-to-call view on a list screen while any non-terminal call exists, and relabels it
 * while a transfer or forward is pending. onStart binds the view, onResume refreshes it from the
 * current call count and registers this activity for repository changes, and onPause hands that
 * listener to the tab host. A click cancels pending transfers and opens the call screen.
 */
package cz.dorvezo.components;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.ControlsActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

public class BackToCallListActivity extends ListActivity implements View.OnClickListener, Softphone.CallRepositoryListener {
   
    private View mBackToCallView;
    
   
    @Override
    protected void onStart(){
        super.onStart();
        // The view is looked up only after the subclass has set its content in onCreate, and only
        // once, so the click listener is attached a single time.
        if(mBackToCallView==null){
            mBackToCallView = findViewById(R.id.back_to_call);
            mBackToCallView.setOnClickListener(this);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rotation mode is read again on every resume, so a change made on another screen
        // takes effect when the user returns.
        setRequestedOrientation(ControlsActivity.getRotationMode());
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ControlsActivity.getRotationMode());
        // The view is refreshed before registering, so it matches the current calls even if no
        // change callback follows.
        this.onCallRepositoryChanged(Softphone.Calls.getNonTerminalCallCount());
        Softphone.setCallRepositoryListener(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Handed back to the tab host, if any, so a paused activity gets no repository callbacks
        // and the host's back-to-call views follow the calls.
        Softphone.CallRepositoryListener host = getParent() instanceof Softphone.CallRepositoryListener
                ? (Softphone.CallRepositoryListener)getParent() : null;
        Softphone.setCallRepositoryListener(host);
        if (host != null) host.onCallRepositoryChanged(Softphone.Calls.getNonTerminalCallCount());
    }
    
    public void onClick(View v) {
        if(v.getId()==R.id.back_to_call){
            // Any pending transfer or forward is cancelled before returning to the call screen.
            Util.cancelAllTransfers();
            startActivity(new Intent(this, CallActivity.class));
        }        
    }
    
    public void onCallRepositoryChanged(int nonTerminalCallCount) {
        try {
            // For example, a count of 0 hides the view and a count of 1 shows it.
            mBackToCallView.setVisibility(nonTerminalCallCount > 0 ? View.VISIBLE : View.GONE);
            boolean transfer = Util.getFirstCallBeeingTransfered() != null;
            TextView backToCallTextView = (TextView)mBackToCallView;
            // A transfer takes precedence, so the forward check runs only when no call is being
            // transferred.
            if(transfer){
                backToCallTextView.setText(R.string.cancel_transfer);
            }else{
                boolean forward = Util.getFirstCallBeeingForwarded() != null;
                if(forward){
                    backToCallTextView.setText(R.string.cancel_forward);                
                }else{
                    backToCallTextView.setText(R.string.back_to_call);
                }
            }
        } catch (ClassCastException e) {
            // the back-to-call view is not a TextView, so its text is left as is
        }
    }
}
