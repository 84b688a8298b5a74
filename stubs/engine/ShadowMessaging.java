// Stand-in for the native engine behind InstanceEx.Messaging: its natives read and change engine.Messages.
package engine;

import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Java bodies replace the InstanceEx.Messaging natives and pass each call to engine.Messages,
 * unwrapping SMS.Message arguments to their shadow's Msg; deleteMessages tries every id and
 * returns true only when every delete succeeded.
 */
@Implements(InstanceEx.Messaging.class)
public class ShadowMessaging {

	@Resetter
	public static void reset() {
		Messages.reset();
	}

	@Implementation
	public static int getConversationCount() {
		return Messages.conversationCount();
	}

	@Implementation
	public static int getTotalCount() {
		return Messages.totalCount();
	}

	@Implementation
	public static int getTotalUnreadCount() {
		return Messages.totalUnreadCount();
	}

	@Implementation
	public static SMS.FetchResult fetchTopConversations(int offset, int limit) {
		return Messages.topConversations(offset, limit);
	}

	@Implementation
	public static SMS.FetchResult fetchMessages(SMS.FetchConstraint constraint) {
		return Messages.fetch(constraint);
	}

	@Implementation
	public static SMS.Message fetchMessage(int messageId) {
		return Messages.fetchOne(messageId);
	}

	@Implementation
	public static boolean deleteMessages(int[] ids) {
		boolean all = true;
		for (int id : ids)
			all &= Messages.delete(id);
		return all;
	}

	@Implementation
	public static boolean deleteMessage(int messageId) {
		return Messages.delete(messageId);
	}

	@Implementation
	public static boolean deleteConversation(String remoteAddress) {
		return Messages.deleteConversation(remoteAddress);
	}

	@Implementation
	public static boolean deleteAll() {
		return Messages.deleteAll();
	}

	@Implementation
	public static void clearDraftMessage(String remoteAddress) {
		Messages.clearDraft(remoteAddress);
	}

	@Implementation
	public static boolean saveDraftMessage(String remoteAddress, SMS.Message message) {
		return Messages.saveDraft(remoteAddress, ShadowSMSMessage.msg(message));
	}

	@Implementation
	public static SMS.Message loadDraftMessage(String remoteAddress) {
		return Messages.loadDraft(remoteAddress);
	}

	@Implementation
	public static void markConversationRead(String remoteAddress) {
		Messages.markRead(remoteAddress);
	}

	@Implementation
	public static boolean sendMessage(SMS.Message message) {
		return Messages.send(ShadowSMSMessage.msg(message));
	}
}
