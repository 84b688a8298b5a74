/*
 * Ties the app's notifications to its own lifetime. Creating the service refreshes the
 * application's notification; destroying it cancels them all and finishes the main tab screen if
 * one is open. Binding is not supported.
 */
package cz.dorvezo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cz.dorvezo.softphone.MainTabActivity;

/**
 * Runs while the app runs: it keeps the registration notification up, and stopping it ends the
 * app's notifications and its main screen.
 */
public class SoftphoneService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		SoftphoneApplication.sInstance.updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		SoftphoneApplication.sInstance.mNotificationManager.cancelAll();
		if (MainTabActivity.instance != null)
			MainTabActivity.instance.finish();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
