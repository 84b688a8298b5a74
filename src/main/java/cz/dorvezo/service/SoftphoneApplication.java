package cz.dorvezo.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.receiver.ConnectivityReceiver;
import cz.dorvezo.receiver.IncomingGSMCallReceiver;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.DialerActivity;
import cz.dorvezo.softphone.ListMessageActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide listener for incoming calls, messages and registration changes. sInstance is
 * set in onCreate, and start() and the notification code go through it, so they must run only
 * after onCreate.
 */
public final class SoftphoneApplication extends Application implements
		Softphone.IncomingCallListener, Softphone.IncomingMessageListener,
		Softphone.RegistrationListener {
   
   /**
    * The classic singleton
    */
   public static SoftphoneApplication sInstance;

   /**
    * IDs of the notification types
    */
   private static final int NOTIFICATION_ID = 0;
   private static final int NOTIFICATION_CALL_ID = 1;
   /**
    * Each ID keeps its own notification slot, so the registration, call and SMS notifications can
    * show at the same time.
    */
   public static final int NOTIFICATION_SMS_ID = 2;
   public static final int MISSED_CALL_NOTIFICATION_ID = 159753;
   
   /**
    * Running state and broadcast receivers
    */
   private static boolean sRunning = false;
   private static BroadcastReceiver mConnectivityReceiver;
   private static BroadcastReceiver mIncomingGSMCallReceiver;
   
   /**
    * Notification manager
    */
   public NotificationManager mNotificationManager;
   
   /**
    * Connectivity manager
    */
   public ConnectivityManager mConnectivityManager;
   
   /**
    * Wake lock
    */
   private WakeLock mWakeLock;
   
   /**
    * True if notification is from SMS
    */
   public static boolean sIsSMSNotification = false;
	/**
	 * Create application
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		Log.i("Softphone", "SoftphoneApplication.onCreate()");

		Translator.init(this);

		/**
		 * Get managers
		 */
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		PowerManager powerManager = (PowerManager)getSystemService(Service.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
		// ON_AFTER_RELEASE keeps it lit briefly after release. onIncomingCall acquires it with a
		// 5000 ms timeout, so it is never released by hand.
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, this.getPackageName());
		
		/**
		 * Load debug settings
		 */
		SharedPreferences debugSettings = this.getSharedPreferences("LOGGING_PREFERENCES", Context.MODE_PRIVATE);
		// Provisional value read before the library starts; start() overwrites it from the library
		// option "logSdcard".
		Settings.loggingEnabled = debugSettings.getBoolean("logSdcard", false);
		
		
		
		/**
		 * Log information about the device and our product to file
		 */
		JNI.log3("Program started\n Device:"+Build.BRAND+" "+Build.DEVICE+" "+Build.DISPLAY+" "+Build.MODEL+" "+Build.VERSION.RELEASE+" "+Build.VERSION.SDK);
		try {
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			JNI.log3("Program version:"+packageInfo.versionName);			
			AndroidUtil.sProgramVersionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {

		}
		
		/**
		 * Save the single instance of the application
		 */
		sInstance = this;
		
		
	}

	/**
	 * Wake the screen and launch the call activity for an incoming call.
	 * 
	 * @param accountId
	 * @param callId
	 */
	@Override
	public void onIncomingCall(String accountId, String callId) {
		
		/**
		 * Take a wake lock, this will launch the screen
		 */
		mWakeLock.acquire(5000);
		
		/**
		 * Launch the call activity
		 */
		Intent in = new Intent(this, CallActivity.class);
		in.putExtra("accountId", accountId);
		in.putExtra("callId", callId);
		// The Application context has no task of its own, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(in);
	}

	public void onMessageStateChanged(int messageId) {
	}

	@Override
	public void onIncomingMessage(int messageId) {
		/**
		 * If the SMS activity is not running (at least not visible), notify the user with Notification manager.
		 */
		if (!isActivityRunning("cz.dorvezo.softphone.alien", "cz.dorvezo.softphone.SMSListActivity")){
			/**
			 * Prepare Query for messages
			 */
			SMS.FetchResult result = InstanceEx.Messaging.fetchMessages(new SMS.FetchConstraint());

			int messages = result.getFetchedCount();
			String numberToCall = null;
			int countOfUnreadMessages = 0;
			boolean more = false;
			SMS.Message msg = null;
			// Counts every unread entry and records the recipients of the first one. more becomes
			// true once a different recipients string appears, and comparison then stops. Example:
			// unread from A, A, B gives a count of 3 and more true.
			for (int i =0;i<messages;i++){
				msg = result.getMessage(i);
				if (msg.getUnreadCount()!=0){
					if (!more)
						if (numberToCall==null){
							numberToCall = msg.getRecipients();
						} else {
							if (!numberToCall.equals(msg.getRecipients()))
								more = true;
						}
					countOfUnreadMessages++;
				}
			}
			
			/**
			 * If the list message activity is running, only play a short sound.
			 */
			if (isActivityRunning("cz.dorvezo.softphone.alien", "cz.dorvezo.softphone.ListMessageActivity")){
				JNI.log3("ListMessageActivity running!");
				SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_INCOMING_SMALL);
			} else {
				/**
				 * Play a sound and show notification
				 */
				SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_INCOMING_LARGE);

				// FLAG_NO_CLEAR stops the user from swiping this away, so it stays until it is
				// cancelled through NOTIFICATION_SMS_ID.
				Notification notification = new Notification();

				/**
				 * Mark as not clearable
				 */
				notification.flags |= Notification.FLAG_NO_CLEAR;

				notification.when = 0;
				notification.icon = R.drawable.ic_sms_incoming;				
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;

				int xmllayout_notification = R.layout.remote_view_notification;
				String packagename = getPackageName();
				RemoteViews contentView = new RemoteViews(packagename, xmllayout_notification);
				contentView.setImageViewResource(R.id.image, R.drawable.tab_sms);
				contentView.setTextViewText(R.id.name, getText(R.string.app_name));
				// The preview and the recipient extra come from the message with messageId, not
				// from the last entry of the loop.
				msg = InstanceEx.Messaging.fetchMessage(messageId);
				Intent notificationIntent;
				if (!more){
					if (countOfUnreadMessages>1){
						contentView.setTextViewText(R.id.state, countOfUnreadMessages + " "+ getText(R.string.messages));
					} else {
						String txt = msg.getText();
						/**
						 * Max 20 letters in notification bar - it is not necessary to display more, user can see it in a message list
						 */
						if (txt.length()>20)
							txt = txt.substring(0, 20);
						// Example: the text "Hello there, see you tomorrow" is cut to its first 20
						// characters and shown as "<address>: Hello there, see you t...". The
						// ellipsis is added whatever the length.
						contentView.setTextViewText(R.id.state, msg.getRecipient(0).address+": "+txt+"...");
					}
					/**
					 * Prepare intent including the recipient of the message to display appropriate list of messages
					 */
					notificationIntent = new Intent(this, ListMessageActivity.class);
					notificationIntent.putExtra("recipient", msg.getRecipients());

				} else {
					contentView.setTextViewText(R.id.state, countOfUnreadMessages + " "+ getText(R.string.messages));
					notificationIntent = new Intent(this, MainTabActivity.class);
					// Static flag set only here; nothing in this class resets it.
					sIsSMSNotification = true;
				}
				notification.contentView = contentView;

				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = contentIntent;
				/**
				 * Show the notification
				 */
				sInstance.mNotificationManager.notify(NOTIFICATION_SMS_ID, notification);

			}

		} else {
			JNI.log3("SMSListActivity running!");
			SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_INCOMING_SMALL);
		}
	}

	public static void start() {
		
		// Runs the startup once per process, because sRunning is set first and never cleared here.
		if (!sRunning) {
			sRunning = true;
			DialerActivity.saveCurrentNumber("");
			
			/**
			 * Initialize predefined settings based on the whitelabel
			 */
			JNI.log3("Initializing whiletabels");
			try {
			   // Loaded by reflection so a build without this class still starts; any failure is
			   // logged and startup goes on.
			   Class<?> specificSettings = Class.forName("cz.dorvezo.settings.WhitelableSpecificSettings");
			   Method method = specificSettings.getMethod("initSettings");
			   method.invoke(null);
			} catch (Exception e) {
				JNI.log3(e.toString());
			}
			Settings.accountManagement.addExtraResourcePlists();
			
			JNI.log3("Initializing library");
			// Instance.Settings is read below, so the library must be initialised before the
			// option lookup and the listener registration.
			Softphone.init(sInstance);
			Softphone.setObserver(new Softphone(sInstance));

			JNI.log3("Starting logging");
			Settings.loggingEnabled = PreferencesUtil.string2Boolean(Instance.Settings.getOptionValue("logSdcard"));
			JNI.setLoggingEnabled();
			JNI.trafficLog("Program started\nAndroid version: " + Settings.osVersionCode + "\nSoftphone version: "+ Settings.getAppVersion(sInstance) + "\nApplication: "+ JNI.getApplicationId() +"\n");

			Softphone.manageConnection(sInstance);
			Softphone.setIncomingCallListener(sInstance);
			Softphone.setIncomingMessageListener(sInstance);

			JNI.log3("Starting service");
			sInstance.startService(new Intent(sInstance, SoftphoneService.class));

			JNI.log3("Initializing ringtones");
			Settings.accountManagement.initRingtones();

			mConnectivityReceiver = new ConnectivityReceiver();
			mIncomingGSMCallReceiver = new  IncomingGSMCallReceiver();
			/**
			 * Register for change of connectivity
			 */
			IntentFilter connectionFilter = new IntentFilter();
			connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			connectionFilter.addAction("vpn.connectivity");
			// The receivers are registered on the Application and held in static fields, so they
			// live as long as the process. "vpn.connectivity" is a custom action sent alongside
			// the system connectivity broadcast.
			sInstance.registerReceiver(mConnectivityReceiver, connectionFilter);
			sInstance.registerReceiver(mIncomingGSMCallReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			// Builds the file name from its two parts. Example: "hold" and "wav" give "hold.wav".
			// Nothing is set when there is no extension.
			if (Settings.mohResourceExtension!=null)
				Instance.Settings.setOptionValue("mohFile", Settings.mohResource+"."+Settings.mohResourceExtension);
		}
	}

	/**
	 * Get running status
	 */
	public static boolean running() {
		return sRunning;
	}

	/**
	 * Refresh the registration notification for the default account. It
	 * displays a small icon in notification bar to tell the user that
	 * software phone is running.
	 */
	public void onRegistrationStateChanged() {
		// Only the default account drives the registration notification.
		String accountId = InstanceEx.Registration.getDefaultAccountId();
		XMLTree config = InstanceEx.Registration.findAccountById(accountId);
		RegistrationState registrationState = Softphone.getRegistrationState(accountId);
		onRegistrationStateChanged(accountId, config, registrationState);

	}

	/**
	 * Start call listener. It should display a small icon in notification bar
	 * to tell the user that a call is in progress in the background.
	 */
	public void onCallStateChanged() {
		

		if (!areNotificationsEnabled()) {
			sInstance.mNotificationManager.cancel(NOTIFICATION_CALL_ID);
			return;
		}


		// Remove the call icon when there isn't a call going on
		if (Softphone.existEstablishedCall()) {

			// This is the notification to be displayed while we have a call
			Notification notification = new Notification();

			/**
			 * Mark as not clearable
			 */
			notification.flags |= Notification.FLAG_NO_CLEAR;

			// Some more settings
			notification.when = 0;
			notification.icon = R.drawable.phonegreen2;
			String packagename = getPackageName();
			
			int xmllayout_notification = R.layout.remote_view_notification;
			 
			RemoteViews contentView = new RemoteViews(packagename, xmllayout_notification);
			
			contentView.setImageViewResource(R.id.image, R.drawable.icon);
			contentView.setTextViewText(R.id.name, getText(R.string.app_name));
			contentView.setTextViewText(R.id.state, getText(R.string.call_in_progress));
			notification.contentView = contentView;

			/**
			 * Filling the intent for new activity
			 */
			Intent notificationIntent = new Intent(this,
					MainTabActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(
					this, 0, notificationIntent, 0);

			notification.contentIntent = contentIntent;

			// Set the call notification
			sInstance.mNotificationManager.notify(NOTIFICATION_CALL_ID,
					notification);
		} else
			sInstance.mNotificationManager.cancel(NOTIFICATION_CALL_ID);
	}

	/**
	 * Listen to the change in whatever registration state. If we only want to
	 * highlight some then filter it by expected values (Not Registered to
	 * Registered and the other way).
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onRegistrationStateChanged(String accountId, XMLTree account, RegistrationState registrationState) {
		
		// Every update reposts under NOTIFICATION_ID, so it replaces the previous icon and text.
		if (areNotificationsEnabled()) {
			Notification notification = new Notification();

			/**
			 * If retrieving configuration failed
			 */
			if (account==null)
				registrationState = RegistrationState.None;
			/**
			 * Mark as not clearable
			 */
			notification.flags |= Notification.FLAG_NO_CLEAR;

			notification.when = 0;
			
			boolean forwardingOn = Util.ifForwardOn(account);
			boolean incomingDisabled = false;
			// Incoming is treated as disabled only when the child exists and its value is exactly
			// "1".
			if(account != null){
				XMLTree tmp = account.getChild("incomingDisabled");
				if (null != tmp){
					incomingDisabled = tmp.getValue().equals("1");
				}
			}
			if(incomingDisabled){
				// A missing account config has already become None, which falls to the default
				// case and shows the red icon. With incoming disabled, NotRegistered gets the same
				// icon as Registered.
				switch (registrationState) {
				case Registered:
					if (forwardingOn)
						notification.icon = R.drawable.conn_indicator_forward;
					else
						notification.icon = R.drawable.phonegreen;
					break;
				case Registering:
				case Unregistering:
				case Discovering:
					notification.icon = R.drawable.phoneyellow;
					break;
				case NotRegistered:
					if (forwardingOn)
						notification.icon = R.drawable.conn_indicator_forward;
					else
						notification.icon = R.drawable.phonegreen;
					break;
				default:
					notification.icon = R.drawable.phonered;
					break;
				}
			}else{
				// With incoming enabled, Discovering, Registering and Unregistering all share the
				// yellow icon, and forwarding changes only the Registered icon.
				switch (registrationState) {
				case Discovering:
					notification.icon = R.drawable.phoneyellow2;
					break;				
				case Registered:
					if (forwardingOn)
						notification.icon = R.drawable.phoneblue;
					else
						notification.icon = R.drawable.phonegreen2;
					break;
				case Registering:
					notification.icon = R.drawable.phoneyellow2;
					break;
				case Unregistering:
					notification.icon = R.drawable.phoneyellow2;
					break;
				case NotRegistered:
					notification.icon = R.drawable.phonegreen;
					break;
				default:
					notification.icon = R.drawable.phonered;
					break;
				}
			}
			String packagename = getPackageName();			

			int xmllayout_notification = R.layout.remote_view_notification;
			 
			RemoteViews contentView = new RemoteViews(packagename, xmllayout_notification);
			
			contentView.setImageViewResource(R.id.image, R.drawable.icon);
			contentView.setTextViewText(R.id.name, getText(R.string.app_name));
			String title = "";
			try {
				// A null account or a missing title throws here; the exception is swallowed and
				// only the state label is shown. Example with a title: "Work - Registered".
				title = account.getChild("title").getValue()+ " - ";
			} catch (Exception e) {

			}
			contentView.setTextViewText(R.id.state, title+ Softphone.getRegistrationStateLabel(this, registrationState));
			notification.contentView = contentView;

			// Configure the intent to be fired up
			Intent notificationIntent = new Intent(this,
					MainTabActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(
					this, 0, notificationIntent, 0);

			notification.contentIntent = contentIntent;

			// Set the registration notification
			sInstance.mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}


	/**
	 * Is the notification enabled?
	 */
	public boolean areNotificationsEnabled() {
		/**
		 * Load boot receiver settings
		 */
		SharedPreferences rebootSettings = this.getSharedPreferences("BOOT_RECEIVER_PREFERENCES", Context.MODE_PRIVATE);
		// Defaults to true when the key has never been written.
		return rebootSettings.getBoolean("rebootNotify", true);
	}

	/**
	 * Update the notification
	 */
	public void updateNotification() {
		setNotificationEnabled(areNotificationsEnabled());
	}

	/**
	 * Clear up the notification
	 */
	public void clearNotification(int id){
		sInstance.mNotificationManager.cancel(id);
	}
	
	/**
	 * true reposts the registration notification and subscribes to library notifications; false
	 * unsubscribes and removes the icon. The call notification is refreshed in both cases.
	 */
	public void setNotificationEnabled(boolean enabled) {
		
		if (enabled) {
			String accountId = InstanceEx.Registration.getDefaultAccountId();
			XMLTree config = InstanceEx.Registration.findAccountById(accountId);
			RegistrationState registrationState = Softphone.getRegistrationState(accountId);
			onRegistrationStateChanged(accountId, config, registrationState);
			Softphone.setNotificationListener(this);
		} else {
			Softphone.setNotificationListener(null);
			// Remove the icon from notification bar
			sInstance.mNotificationManager.cancel(NOTIFICATION_ID);
		}
		onCallStateChanged();
	}
	
	public boolean isActivityRunning(String packagePath, String packagePathActivity){
		boolean result = false;
		ArrayList<String> runningactivities = new ArrayList<String>();
		
		ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every task. Newer Android versions limit this list to the
		// caller's own tasks. Only the top activity of each task is collected.
		List<RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
		for (RunningTaskInfo runningTaskInfo : tasks) {
			// Inserting at index 0 reverses the order, but only membership is checked, so the
			// order has no effect.
			runningactivities.add(0,runningTaskInfo.topActivity.toString());                
		}
		
		/**
		 * If the activity is on top of any running task, we will return true. 
		 */
		if (runningactivities.contains("ComponentInfo{"+packagePath+"/"+packagePathActivity+"}")){
			result = true;
		}
		
		return result;
	}

}
