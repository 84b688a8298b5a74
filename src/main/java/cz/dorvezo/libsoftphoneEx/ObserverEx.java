/*
 * Extends the engine observer with callbacks for voicemail, transfers, messages and the call list.
 * Messages are passed by integer id, and calls and accounts by string id.
 */
package cz.dorvezo.libsoftphoneEx;

import cz.dorvezo.libsoftphone.Observer;

/**
 * Registered through InstanceEx.setObserver; adds the callbacks of the extended engine.
 */
public interface ObserverEx extends Observer {
	void onVoiceMail(String accountId);

	void onTransferOffered(String callId);

	void onTransferResult(String callId, boolean success);

	void onIncomingMessage(int messageId);

	void onMessageStateChanged(int messageId);

	/**
	 * A call was added to or removed from the engine's calls, or its group changed.
	 */
	void onCallRepositoryChanged();
}
