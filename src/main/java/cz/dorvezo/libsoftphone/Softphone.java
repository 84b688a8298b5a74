/*
 * Bridges the native softphone engine's observer callbacks to the app. Registration, call,
 * message, balance and voicemail events arrive here and are passed on to static listener slots
 * that UI code fills through the setters. The instance keeps a partial wake lock and a Wi-Fi lock
 * held while any account is registered or any call is non-terminal. manageConnection maps the
 * current Android network to engine network parameters and sets the static sNoNetwork/sNoWiFi
 * flags, which getRegistrationState, isNetwork and Calls.disabled all read. Finished calls can
 * raise a missed-call notification and a native call-log entry before they are closed.
 */
package cz.dorvezo.libsoftphone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.CallLog;
import android.text.TextUtils;
import android.widget.Toast;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.data.RingtoneRecord;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.ObserverEx;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.receiver.IncomingGSMCallReceiver;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.shop.Licensing;
import cz.dorvezo.softphone.HistoryDetailActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Softphone extends InstanceEx implements ObserverEx {

    /**
     * Both RegistrationListener slots get the same default-account events from manageConnection
     * and onRegistrationStateChanged, the notification slot first.
     */
    private static RegistrationListener sRegistrationListener;
    private static RegistrationListener sNotificationListener;
    private static BalanceListener sBalanceListener;
    private static VoicemailListener sVoicemailListener;
    private static IncomingCallListener sIncomingCallListener;
    private static CallStateListener sCallStateListener;
    private static CallHoldListener sCallHoldListener;
    private static CallRepositoryListener sCallRepositoryListener;
    private static CallRateListener sCallRateListener;
    /**
     * The only multi-listener slot; setIncomingMessageListener allows at most one entry per
     * listener class name.
     */
    private static List<IncomingMessageListener> sIncomingMessageListeners = new ArrayList<>();
    private static MessageStateListener sMessageStateListener;

    /**
     * Written only by manageConnection; until it first runs both are false, so registration state
     * comes straight from the engine.
     */
    private static boolean sNoNetwork;
    private static boolean sNoWiFi;

    /**
     * Keys are accounts whose state was last seen as Registered; only the presence of a key
     * matters to managePower.
     */
    private final HashMap<String, Boolean> mAccounts = new HashMap<String, Boolean>();
    /**
     * Keys are calls last seen in a non-terminal state; entries are removed when a terminal state
     * arrives.
     */
    private final HashMap<String, Boolean> mCalls = new HashMap<String, Boolean>();
    /**
     * Both locks are acquired and released only through managePower.
     */
    private final PowerManager.WakeLock mWakeLock;
    private final WifiManager.WifiLock mWifiLock;

    public Softphone(Context context) {
        String tag = context.getPackageName();
        // Partial wake lock keeps the CPU running with the screen off, tagged with the package
        // name.
        mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(tag);
    }

    /**
     * Holds both locks while either map has an entry and releases them once both are empty; the
     * isHeld checks keep each lock acquired at most once, so one release is enough.
     */
    private void managePower() {
        if (mAccounts.isEmpty() && mCalls.isEmpty()) {
            if (mWifiLock.isHeld()) mWifiLock.release();
            if (mWakeLock.isHeld()) mWakeLock.release();
            return;
        }

        if (!mWakeLock.isHeld()) mWakeLock.acquire();
        if (!mWifiLock.isHeld()) mWifiLock.acquire();
    }

    /**
     * Entry point for connectivity changes: updates the engine and the offline flags, then reports
     * the default account's resulting state to both registration listeners.
     */
    public static void manageConnection(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = conn.getActiveNetworkInfo();

        JNI.log2("cz.dorvezo.libsoftphone.Softphone.manageConnection");
        // A null NetworkInfo means there is no active network; it is handled like a network that
        // is not connected.
        if (ni == null || ni.getState() != NetworkInfo.State.CONNECTED) {
            JNI.log2("NetworkType.Type.NoneAvailable");
            InstanceEx.Registration.networkParametersChanged(Network.NoneAvailable);
            sNoNetwork = true;
            // The flag is set before unregistering so that any callback triggered by unregisterAll
            // already reads the offline state.
            InstanceEx.Registration.unregisterAll();
        } else {
            sNoNetwork = false;

            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                sNoWiFi = false;
                JNI.log2("NetworkType.Type.Wifi");
                InstanceEx.Registration.networkParametersChanged(Network.Wifi);
                InstanceEx.Registration.updateAll(true);
            } else {
                JNI.log2("NetworkType.Type.ThreeG");
                InstanceEx.Registration.networkParametersChanged(Network.ThreeG);

                // On a mobile network, when the boolean preference "wo" is true, all accounts are
                // unregistered and sNoWiFi is set, so getRegistrationState reports None until
                // Wi-Fi returns.
                if (PreferencesUtil.getBooleanPreference("wo")) {
                    sNoWiFi = true;
                    InstanceEx.Registration.unregisterAll();
                } else {
                    sNoWiFi = false;
                    InstanceEx.Registration.updateAll(true);
                }
            }
        }
        // Because getRegistrationState reads the flags just set, listeners see None right after
        // going offline, without waiting for engine callbacks.
        String accountId = InstanceEx.Registration.getDefaultAccountId();
        XMLTree account = InstanceEx.Registration.findAccountById(accountId);
        RegistrationState state = getRegistrationState(accountId);
        if (sNotificationListener != null)
            sNotificationListener.onRegistrationStateChanged(accountId, account, state);
        if (sRegistrationListener != null)
            sRegistrationListener.onRegistrationStateChanged(accountId, account, state);
    }

    /**
     * Label precedence: no network, then no Wi-Fi, then no accounts, otherwise the state's own
     * label; the offline labels win whatever state is passed in.
     */
    public static CharSequence getRegistrationStateLabel(Context context, RegistrationState state) {
        if (sNoNetwork)
            return context.getText(cz.dorvezo.softphone.R.string.no_net);
        if (sNoWiFi)
            return context.getText(cz.dorvezo.softphone.R.string.no_wifi);
        if (state == RegistrationState.None)
            return context.getText(cz.dorvezo.softphone.R.string.no_accounts);
        return RegistrationState.getLabel(context, state);
    }

    public static boolean isNetwork() {
        return !sNoNetwork && !sNoWiFi;
    }

    /**
     * While either offline flag is set every account reports None, whatever the engine holds.
     */
    public static RegistrationState getRegistrationState(String accountId) {
        if (sNoNetwork || sNoWiFi)
            return RegistrationState.None;
        return InstanceEx.Registration.getRegistrationState(accountId);
    }

    @Override
    public void onRegistrationStateChanged(String accountId) {
        XMLTree account = InstanceEx.Registration.findAccountById(accountId);
        RegistrationState state = getRegistrationState(accountId);

        // State comes from getRegistrationState, so while offline each reporting account counts as
        // unregistered and is dropped from mAccounts.
        if (state == RegistrationState.Registered) {
            mAccounts.put(accountId, true);
        } else {
            mAccounts.remove(accountId);
        }

        managePower();

        // In whitelabel licensing builds, a successful registration may post the username and
        // server once, when Licensing allows it, and record that it was sent.
        if (cz.dorvezo.settings.Settings.whitelabel && cz.dorvezo.settings.Settings.whitelabelLicensing
                && state == RegistrationState.Registered) {
            String username = account.getChild("username").getValue();
            if (Licensing.shouldWhitelablePostRegistration(username)) {
                String voipServer = account.getChild("host").getValue();
                // An empty host falls back to the account's proxy value as the server posted.
                if (TextUtils.isEmpty(voipServer)) {
                    voipServer = account.getChild("proxy").getValue();
                }
                JNI.postRegistration(username, voipServer);
                Licensing.saveWhitelableUserRegistration(username);
            }
        }

        if (accountId.equals(InstanceEx.Registration.getDefaultAccountId())) {
            if (sNotificationListener != null)
                sNotificationListener.onRegistrationStateChanged(accountId, account, state);
            if (sRegistrationListener != null)
                sRegistrationListener.onRegistrationStateChanged(accountId, account, state);
        }
    }

    @Override
    public void onBalance(String accountId) {
        // Balance updates are forwarded only for the default account.
        if (sBalanceListener != null && accountId.equals(InstanceEx.Registration.getDefaultAccountId()))
            sBalanceListener.onBalance(accountId);
    }

    @Override
    public void onIncomingCall(String accountId) {
        // The engine's pending incoming call for this account is read first; every branch below
        // uses its id.
        String callId = Calls.readIncomingCall(accountId);

        // When isGSMCall() reports true, the incoming call is rejected and no listener sees it.
        if (IncomingGSMCallReceiver.isGSMCall())
            Calls.rejectIncomingCall(callId);

        else if (sIncomingCallListener != null &&
                (cz.dorvezo.settings.Settings.Features.Calls.multiple || (Calls.getNonTerminalCallCount() == 1)))
            sIncomingCallListener.onIncomingCall(accountId, callId);
        else {
            // Reached when no listener is set, or when multiple calls are disabled and other calls
            // exist: a count of 1 means only this new call is non-terminal, so one active call
            // plus the incoming one gives 2 and the call is rejected and closed.
            Calls.rejectIncomingCall(callId);
            Calls.close(callId);
        }
    }

    /** return true if an established call exists */
    public static boolean existEstablishedCall() {
        // Walks every group and every call in it, stopping at the first Established call.
        int gc = Calls.getGroupCount(); 
        for (int i=0; i<gc; i++) { 
            String group = Calls.getGroup(i);
            int cc = Calls.getGroupSize(group); 
            for (int j=0; j<cc; j++) {
                String callId = Calls.getCallFromGroup(group, j);
                if (Calls.getCallState(callId) == CallState.Established) return true; 
            }
        }
        return false; 
    } 

    @Override
    public void onCallStateChanged(String callId) {
        // Order matters: the application is notified first, then power tracking, licensing and the
        // listener, and only after that the call is closed.
        CallState state = Calls.getCallState(callId);

        SoftphoneApplication.sInstance.onCallStateChanged();

        if (CallState.isTerminal(state)) {
            mCalls.remove(callId);
        } else {
            // Any non-terminal state keeps the call in mCalls, so ringing or held calls also keep
            // the locks held.
            mCalls.put(callId, true);
        }

        managePower();

        // The licensing post on Established uses the default account's username, not the account
        // of the call, plus the remote contact's username.
        if (cz.dorvezo.settings.Settings.whitelabel && cz.dorvezo.settings.Settings.whitelabelLicensing
                && state == CallState.Established) {
            String accountId = InstanceEx.Registration.getDefaultAccountId();
            XMLTree accountXML = InstanceEx.Registration.findAccountById(accountId);
            Account account = new Account(accountXML.toString());
            String username = Util.get(account.mMap, "username");
            if ( Licensing.shouldWhitelablePostCall(username) ) {
                String uri = Calls.getContact(callId).username;
                JNI.postCall( username, uri );
                Licensing.saveWhitelableUserCall(username);
            }
        }

        // The listener sees the state before the cleanup below closes the call.
        if (sCallStateListener != null) {
            sCallStateListener.onCallStateChanged(callId, state);
        }
        
        switch (state) {          
            // Calls handled by another device or forwarded are closed with no notification or
            // call-log entry.
            case IncomingForwarded:
            case IncomingAnsweredElsewhere:
                Calls.close(callId);
                break;
            case Busy:
            case IncomingRejected:
            case IncomingMissed:
            case Terminated:
                // With no history record, neither the notification nor the native log entry is
                // written, but the call is still closed.
                CallHistory.Record r = Calls.getCallRecord(callId);
                if (r!=null) {
                    if (state==CallState.IncomingMissed) {
                        Context c = SoftphoneApplication.sInstance;
                        // A bare Notification gets flags, icon and time, then recoverBuilder turns
                        // it into a builder to add title, text and tap intent.
                        Notification n = new Notification();
                        n.flags |= Notification.FLAG_AUTO_CANCEL;
                        n.icon = cz.dorvezo.softphone.R.drawable.ic_call_missed;
                        n.when = r.date;
                        Intent i = new Intent(c, HistoryDetailActivity.class);
                        i.putExtra(HistoryDetailActivity.INTENT_EXTRA_ID, r.id);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent whose
                        // extras are replaced by the latest record id.
                        PendingIntent pi = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                        
                        String accountId = Calls.getAccountId(callId);
                        XMLTree account = InstanceEx.Registration.findAccountById(accountId); 
                        String title;
                        // The account title becomes a prefix such as "Work - "; if the account or
                        // its title cannot be read, the prefix is empty.
                        try {
                            title = account.getChild("title").getValue() + " - ";
                        }
                        catch (Exception e) {
                            title = "";
                        }
                        n = Notification.Builder.recoverBuilder(c, n).setContentTitle(r.title).setContentText(title + r.getResultLabel(c)).setContentIntent(pi).build();
                        // A fixed notification id means each new missed call replaces the previous
                        // notification.
                        SoftphoneApplication.sInstance.mNotificationManager.notify(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID, n);
                    }
                    // Mirrors finished calls into the Android call log when the setting is on.
                    if (cz.dorvezo.settings.Settings.integrateWithNativeHistory) {
                        ContentValues values = new ContentValues();
                        values.put(CallLog.Calls.CACHED_NAME, r.title);
                        values.put(CallLog.Calls.DATE, Long.valueOf(r.date));
                        values.put(CallLog.Calls.DURATION, Long.valueOf(r.duration));
                        // NEW set to 0 marks the entry as already seen.
                        values.put(CallLog.Calls.NEW, Integer.valueOf(0));
                        values.put(CallLog.Calls.NUMBER, r.number);
                        // Incoming calls map to missed or incoming by result, outgoing to
                        // outgoing; any other direction leaves TYPE unset.
                        switch (r.direction) {
                            case incoming:
                                if (r.result==CallHistory.Result.missed)
                                    values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
                                else
                                    values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                                break;
                            case outgoing:
                                values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
                                break;
                            default:
                                break;
                        }
                        SoftphoneApplication.sInstance.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
                    }
                }
                // Busy calls stay open here; every other terminal state in this group is closed.
                if (state != CallState.Busy) Calls.close(callId);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCallHoldStateChanged(String callId) {
        // Hold states are queried only when someone is listening.
        if (sCallHoldListener != null) { 
            HoldStates hold = Calls.getHoldStates(callId);
            sCallHoldListener.onCallHoldChanged(callId, hold);
        }
    }

    @Override
    public void onCallRate(String callId) {
        if (sCallRateListener != null) { 
            sCallRateListener.onCallRate(callId);
        }
    }

    @Override
    public void handleThrowable(Throwable t) {
        t.printStackTrace();
    }

    public static final class Calls extends InstanceEx.Calls {

        /**
         * True while offline by either flag, matching when getRegistrationState reports None.
         */
        public static boolean disabled() {
            return sNoNetwork || sNoWiFi;
        }
    }

    @Override
    public void onVoiceMail(String accountId) {
        // Voicemail notices are forwarded only for the default account.
        if (sVoicemailListener != null  && accountId.equals(InstanceEx.Registration.getDefaultAccountId()))
            sVoicemailListener.onVoicemail(accountId);
    }

    @Override
    public void onTransferOffered(String callId) {
        // Every offered transfer is accepted at once, passing the current network type.
        Calls.acceptOfferedTransfer(callId, Util.getNetworkType());
    }

    @Override
    public void onTransferResult(String callId, boolean success) {
    }

    public interface RegistrationListener {
        public void onRegistrationStateChanged(String accountId, XMLTree account, RegistrationState state);
    }

    public interface BalanceListener {
        public void onBalance(String accountId);
    }

    public interface VoicemailListener {
        public void onVoicemail(String accountId);
    }

    public interface IncomingCallListener {
        public void onIncomingCall(String accountId, String callId);
    }

    public interface CallRepositoryListener {
        public void onCallRepositoryChanged(int nonTerminalCount);
    }

    public interface CallStateListener {
        public void onCallStateChanged(String callId, CallState state);
    }

    public interface CallHoldListener {
        public void onCallHoldChanged(String callId, HoldStates holdStates);
    }

    public interface CallRateListener {
        public void onCallRate(String callId);
    }

    public interface IncomingMessageListener {
        public void onIncomingMessage(int messageId);
    }

    public interface MessageStateListener {
        public void onMessageStateChanged(int messageId);
    }

    public static void setNotificationListener(RegistrationListener listener) {
        sNotificationListener = listener;
    }

    public static void setRegistrationListener(RegistrationListener listener) {
        sRegistrationListener = listener;
    }

    public static void setBalanceListener(BalanceListener listener) {
        sBalanceListener = listener;
    }

    public static void setVoicemailListener(VoicemailListener listener) {
        sVoicemailListener = listener;
    }

    public static void setIncomingCallListener(IncomingCallListener listener) {
        sIncomingCallListener = listener;
    }

    public static void setCallRepositoryListener(CallRepositoryListener listener) {
        sCallRepositoryListener = listener;
    }

    public static void setCallStateListener(CallStateListener listener) {
        sCallStateListener = listener;
    }

    public static void setCallHoldListener(CallHoldListener listener) {
        sCallHoldListener = listener;
    }

    public static void setCallRateListener(CallRateListener listener) {
        sCallRateListener = listener;
    }

    /**
     * Duplicates are detected by class name, so a second instance of an already registered class
     * is ignored and the first instance stays.
     */
    public static void setIncomingMessageListener(IncomingMessageListener listener) {
        boolean set = true;
        for (IncomingMessageListener registered : sIncomingMessageListeners) {
            if (registered.getClass().toString().equals(listener.getClass().toString())) {
                set = false;
            }
        }
        if (set) {
            sIncomingMessageListeners.add(listener);
        }
    }

    /**
     * Removes the first entry with the same class name, which may be a different instance from the
     * one passed in.
     */
    public static void removeIncomingMessageListener(IncomingMessageListener listener) {
        for (int i = 0; i < sIncomingMessageListeners.size(); i++) {
            if (sIncomingMessageListeners.get(i).getClass().toString().equals(listener.getClass().toString())) {
                sIncomingMessageListeners.remove(i);
                break;
            }
        }
    }

    @Override
    public void onIncomingMessage(int messageId) {
        // When SMS is disabled, incoming message events reach no listener.
        if (cz.dorvezo.settings.Settings.Features.isSMSEnabled) {
            for (IncomingMessageListener listener : sIncomingMessageListeners) {
                listener.onIncomingMessage(messageId);
            }
        }
    }

    public static void setMessageStateListener(MessageStateListener listen) {
        sMessageStateListener = listen;
    }

    @Override
    public void onMessageStateChanged(int messageId) {
        // The application is told of the message state change before the single listener.
        if (cz.dorvezo.settings.Settings.Features.isSMSEnabled) {

            SoftphoneApplication.sInstance.onMessageStateChanged(messageId);

            if (sMessageStateListener != null) {
                sMessageStateListener.onMessageStateChanged(messageId);
            }
        }
    }

    @Override
    public void onCallRepositoryChanged() {
        // Once no non-terminal call remains, the mute is cleared so the next call starts unmuted.
        int nonTerminalCallCount = Softphone.Calls.getNonTerminalCallCount();
        if (nonTerminalCallCount == 0) {
            Instance.Audio.setMute(false);
        }
        if (sCallRepositoryListener != null) {
            sCallRepositoryListener.onCallRepositoryChanged(nonTerminalCallCount);
        }
    }

    /**
     * Registers the observer with both Instance and InstanceEx.
     *
     * @param observer
     */
    public static void setObserver(ObserverEx observer) {
        // The same observer is set on both Instance and InstanceEx.
        Instance.setObserver(observer);

        InstanceEx.setObserver(observer);
    }

    @Override
    public void onDNSQueryDone(long queryId, DNSSRVRecord[] records) {
    }

    @Override
    public RingtoneRecord ringtoneForURI(String uri) {
        // No per-URI ringtone is chosen; null is returned for every URI.
        return null;
    }

	@Override
	public void onRegistrationErrorMessage(String accountId, String message) {
		// The engine's error text for the account is shown as a long toast.
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		
	}

}
