/*
 * Stand-in for the native engine's message behind SMS.Message: each object's state lives in its
 * shadow. Created messages can be changed; the ones the engine hands out are read-only.
 */
package engine;

import cz.dorvezo.ali.PointerHolder;
import cz.dorvezo.libsoftphoneEx.SMS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Each SMS.Message keeps its data in its shadow's Messages.Msg; wrap marks engine-made messages
 * read-only so their setters throw ReadOnlyException, and getUnreadCount gives a conversation's
 * stored count, else 1 or 0 from the unread flag.
 */
@Implements(SMS.Message.class)
public class ShadowSMSMessage {

	private Messages.Msg msg = new Messages.Msg();
	private boolean readOnly;
	/** A conversation's unread count when fetched as one, else -1. */
	private int unreadCount = -1;

	static SMS.Message wrap(Messages.Msg m, int unreadCount) {
		SMS.Message message = new SMS.Message();
		ShadowSMSMessage shadow = Shadow.extract(message);
		shadow.msg = m;
		shadow.readOnly = true;
		shadow.unreadCount = unreadCount;
		return message;
	}

	static Messages.Msg msg(SMS.Message message) {
		return ((ShadowSMSMessage) Shadow.extract(message)).msg;
	}

	private Messages.Msg writable() {
		if (readOnly)
			throw new PointerHolder.ReadOnlyException("message is read-only");
		return msg;
	}

	@Implementation
	public static SMS.Message create() {
		return new SMS.Message();
	}

	@Implementation
	public int getMessageId() {
		return msg.id;
	}

	@Implementation
	public String getText() {
		return msg.text;
	}

	@Implementation
	public long getSentDate() {
		return msg.sentDate;
	}

	@Implementation
	public SMS.Direction getDirection() {
		return msg.direction;
	}

	@Implementation
	public String getAccountId() {
		return msg.accountId;
	}

	@Implementation
	public SMS.Status getStatus() {
		return msg.status;
	}

	@Implementation
	public int getUnreadCount() {
		return unreadCount >= 0 ? unreadCount : msg.unread ? 1 : 0;
	}

	@Implementation
	public int getRecipientCount() {
		return msg.recipients.size();
	}

	@Implementation
	public String getRecipients() {
		return msg.key();
	}

	@Implementation
	public String getRecipientTitles() {
		return msg.join(true, ",");
	}

	@Implementation
	public SMS.Recipient getRecipient(int index) {
		return index < msg.recipients.size() ? Messages.Msg.copy(msg.recipients.get(index)) : null;
	}

	@Implementation
	public void setText(String text) {
		writable().text = text;
	}

	@Implementation
	public void setSentDate(long unixtime) {
		writable().sentDate = unixtime;
	}

	@Implementation
	public void setDirection(SMS.Direction direction) {
		writable().direction = direction;
	}

	@Implementation
	public void setAccountId(String accountId) {
		writable().accountId = accountId;
	}

	@Implementation
	public void addRecipient(SMS.Recipient r) {
		writable().recipients.add(Messages.Msg.copy(r));
	}
}
