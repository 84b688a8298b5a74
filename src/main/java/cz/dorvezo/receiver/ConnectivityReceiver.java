/*
 * Ignores the intent's contents and hands each connectivity broadcast to
 * Softphone.manageConnection with only the context.
 */
package cz.dorvezo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.libsoftphone.Softphone;

/**
 * Tells the engine about each change of the network connection.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Softphone.manageConnection(context);
	}
}
