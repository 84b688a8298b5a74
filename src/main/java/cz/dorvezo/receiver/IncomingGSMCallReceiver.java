/*
 * Keeps the last phone state reported by telephony broadcasts in a static field, which isGSMCall
 * reads from anywhere. The field starts as idle until the first broadcast arrives.
 */
package cz.dorvezo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Follows the phone's own (GSM) call state from the phone state broadcasts.
 */
public class IncomingGSMCallReceiver extends BroadcastReceiver {
	private static String sState = TelephonyManager.EXTRA_STATE_IDLE;

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// A broadcast without the state extra leaves the last known state unchanged.
		if (state != null)
			sState = state;
	}

	/**
	 * True while a GSM call rings or is off-hook.
	 */
	public static boolean isGSMCall() {
		return TelephonyManager.EXTRA_STATE_RINGING.equals(sState) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(sState);
	}
}
