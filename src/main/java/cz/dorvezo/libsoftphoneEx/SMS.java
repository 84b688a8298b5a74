/*
 * Declares the value types exchanged with the native messaging methods: status, direction and
 * ordering enums, a plain Recipient, query parameters in FetchConstraint, and two PointerHolder
 * subclasses, Message and FetchResult. Every method on Message and FetchResult is native,
 * including their release overrides. Message setters declare ReadOnlyException, so a write to a
 * message can be refused at run time. FetchConstraint is filled field by field and handed to
 * InstanceEx.Messaging.fetchMessages, which answers with a FetchResult of Message objects.
 */
package cz.dorvezo.libsoftphoneEx;

import cz.dorvezo.ali.PointerHolder;

public final class SMS {

	static public enum Status {

		Initial,
		Sending,
		SendingPartialSuccess,
		SendFailed,
		SendPartialSuccess,
		SendSuccessful
	}

	static public enum Direction {

		unknown,
		incoming,
		outgoing
	}

	static public enum OrderDirection {

		ascending,
		descending
	}

	static public final class Recipient {

		public String address;
		public String title;
		/**
		 * Left at 0 when a Recipient is built from an address alone through the public
		 * constructor.
		 */
		public long contactId = 0;

		public Recipient(String address) {
			this.address = address;
		}

		/**
		 * Private, so Java code outside SMS can't call it; it fills title and contactId alongside
		 * the address.
		 */
		private Recipient(String address, String title, long contactId) {
			this.address = address;
			this.title = title;
			this.contactId = contactId;
		}
	}

	static public final class Message extends PointerHolder {

		native public int getMessageId();

		native public String getText();

		native public long getSentDate();

		native public Direction getDirection();

		native public String getAccountId();

		native public Status getStatus();

		native public boolean isDirty();

		native public int getUnreadCount();

		native public int getRecipientCount();

		native public int getSuccessfulRecipientCount();

		native public String getRecipients();

		native public String getRecipientTitles();

		native public Recipient getRecipient(int index);

		native public boolean isRecipientSuccessful(String recipient);

		/**
		 * Every setter declares the checked ReadOnlyException, so callers must handle a refused
		 * write; the getters declare none.
		 */
		native public void setText(String text) throws ReadOnlyException;

		native public void setSentDate(long unixtime) throws ReadOnlyException;

		native public void setDirection(Direction direction) throws ReadOnlyException;

		native public void setAccountId(String accountId) throws ReadOnlyException;

		native public void addRecipient(Recipient r) throws ReadOnlyException;

		native public void setRecipient(int index, Recipient recipient) throws ReadOnlyException;

		native public boolean setRecipientSuccessful(String recipient) throws ReadOnlyException;

		native public void removeRecipient(int index) throws ReadOnlyException;

		native public void setUnread() throws ReadOnlyException;

		@Override
		native public void release();

		native public static Message create();
	}

	/**
	 * Fields are public, so a query is built with new FetchConstraint() and only the needed fields
	 * are assigned; recipients stays null until set.
	 */
	static public final class FetchConstraint {

		public long startAt = 0;
		public int limit = -1;
		public OrderDirection orderDirection = OrderDirection.descending;
		public long sentDateFrom = 0;
		public long sentDateTo = 0;
		public int messageId = 0;
		public String recipients;

		public FetchConstraint() {
			// NOOP
		}

		/**
		 * Assigns every field from its arguments, replacing all the field initializers above.
		 */
		private FetchConstraint(
				long startAt,
				int limit,
				OrderDirection orderDirection,
				long sentDateFrom,
				long sentDateTo,
				int messageId,
				String recipients) {

			this.startAt = startAt;
			this.limit = limit;
			this.orderDirection = orderDirection;
			this.sentDateFrom = sentDateFrom;
			this.sentDateTo = sentDateTo;
			this.messageId = messageId;
			this.recipients = recipients;
		}
	}

	static public final class FetchResult extends PointerHolder {

		/**
		 * With its only constructor private, code outside SMS can't create a FetchResult; callers
		 * receive one from the native fetch methods.
		 */
		private FetchResult() {
			// NOOP
		}

		native public int getTotalCount();

		native public int getFetchedCount();

		native public boolean isEmpty();

		native public Message getMessage(int index);

		native public Message removeMessage(int index);

		@Override
		native public void release();
	}
}
