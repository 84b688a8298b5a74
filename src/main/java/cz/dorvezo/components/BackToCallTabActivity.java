package cz.dorvezo.components;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.ControlsActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab host's counterpart of BackToCallListActivity: the back-to-call views of its tab screens,
 * handed in by addBackToCallView, show while a non-terminal call exists and open the call screen.
 */
public class BackToCallTabActivity extends TabActivity implements View.OnClickListener, Softphone.CallRepositoryListener {

	private final List<View> mBackToCallViews = new ArrayList<View>();

	public void addBackToCallView(View view) {
		if (!mBackToCallViews.contains(view)) {
			mBackToCallViews.add(view);
			view.setOnClickListener(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ControlsActivity.getRotationMode());
	}

	@Override
	protected void onResume() {
		super.onResume();
		setRequestedOrientation(ControlsActivity.getRotationMode());
		onCallRepositoryChanged(Softphone.Calls.getNonTerminalCallCount());
		// A tab screen with its own bar took the listener when super.onResume() resumed it.
		if (!(getCurrentActivity() instanceof Softphone.CallRepositoryListener))
			Softphone.setCallRepositoryListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Softphone.setCallRepositoryListener(null);
	}

	public void onClick(View v) {
		Util.cancelAllTransfers();
		startActivity(new Intent(this, CallActivity.class));
	}

	public void onCallRepositoryChanged(int nonTerminalCallCount) {
		int label = R.string.back_to_call;
		if (Util.getFirstCallBeeingTransfered() != null)
			label = R.string.cancel_transfer;
		else if (Util.getFirstCallBeeingForwarded() != null)
			label = R.string.cancel_forward;
		for (View view : mBackToCallViews) {
			view.setVisibility(nonTerminalCallCount > 0 ? View.VISIBLE : View.GONE);
			if (view instanceof TextView)
				((TextView) view).setText(label);
		}
	}
}
