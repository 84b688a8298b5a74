/*
 * Callbacks an implementation receives after Instance.setObserver registers it; events carry
 * account or call id strings, ringtoneForURI returns a record, and handleThrowable receives
 * errors.
 */
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.RingtoneRecord;

public interface Observer {
	void onRegistrationStateChanged(String account);
	
	void onCallRate(String call_id);
	void onCallHoldStateChanged(String call_id);
	RingtoneRecord ringtoneForURI(String uri);
	void handleThrowable(Throwable throwable);
	void onRegistrationErrorMessage(String accountId, String message);
	void onCallStateChanged(String call_id);
	void onIncomingCall(String call_id);
	void onBalance(String account);
	void onDNSQueryDone(long id, DNSSRVRecord[] records);

}
