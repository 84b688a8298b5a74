/*
 * Stand-in for the native engine's messaging (the engine is a native library that can't be had):
 * the message store, conversations keyed by their recipients joined with '&', drafts by key and
 * unread marks. Sending goes out through the message's account, or the default one; the far end
 * is receive(), which runs and tests call. The observer hears of both as the engine would tell it.
 */
package engine;

import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.SMS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Messages {

	/** One message's data; the shadow of each SMS.Message object holds one. */
	static final class Msg {
		int id;
		String text;
		long sentDate;
		SMS.Direction direction = SMS.Direction.unknown;
		String accountId;
		SMS.Status status = SMS.Status.Initial;
		boolean unread;
		final List<SMS.Recipient> recipients = new ArrayList<SMS.Recipient>();

		String key() {
			return join(false, "&");
		}

		String join(boolean titles, String separator) {
			StringBuilder s = new StringBuilder();
			for (SMS.Recipient r : recipients) {
				if (s.length() > 0)
					s.append(separator);
				s.append(titles && r.title != null ? r.title : r.address);
			}
			return s.toString();
		}

		Msg copy() {
			Msg m = new Msg();
			m.text = text;
			m.sentDate = sentDate;
			m.direction = direction;
			m.accountId = accountId;
			m.status = status;
			m.unread = unread;
			for (SMS.Recipient r : recipients)
				m.recipients.add(copy(r));
			return m;
		}

		static SMS.Recipient copy(SMS.Recipient r) {
			SMS.Recipient c = new SMS.Recipient(r.address);
			c.title = r.title;
			c.contactId = r.contactId;
			return c;
		}
	}

	private static final Map<Integer, Msg> messages = new HashMap<Integer, Msg>();
	private static final Map<String, Msg> drafts = new HashMap<String, Msg>();
	private static int nextId = 1;

	private Messages() {
	}

	static void reset() {
		messages.clear();
		drafts.clear();
		nextId = 1;
	}

	/**
	 * The far end: a message from an address reaches the account, dated by its sender.
	 * @return the new message's id
	 */
	public static int receive(String accountId, String from, String text, long sentDate) {
		Msg m = new Msg();
		m.text = text;
		m.sentDate = sentDate;
		m.direction = SMS.Direction.incoming;
		m.accountId = accountId;
		m.status = SMS.Status.SendSuccessful;
		m.unread = true;
		m.recipients.add(new SMS.Recipient(from));
		final int id = store(m);
		Engine.notifyObserver(o -> o.onIncomingMessage(id));
		Engine.notifyObserver(o -> o.onMessageStateChanged(id));
		return id;
	}

	private static int store(Msg m) {
		m.id = nextId++;
		messages.put(m.id, m);
		return m.id;
	}

	/**
	 * Stores the message as outgoing. It fails at once without recipients or an account that
	 * exists; else it is sending, and goes out later, which the observer hears as a state change.
	 */
	static boolean send(final Msg m) {
		if (m.id != 0)
			return false;
		if (m.accountId == null)
			m.accountId = Instance2.Registration.getDefaultAccountId();
		m.direction = SMS.Direction.outgoing;
		m.unread = false;
		boolean ok = !m.recipients.isEmpty() && m.accountId != null
				&& Instance2.Registration.findAccountById(m.accountId) != null;
		m.status = ok ? SMS.Status.Sending : SMS.Status.SendFailed;
		store(m);
		Engine.log("MESSAGE to " + m.key() + (ok ? " sent" : " failed"));
		if (ok) {
			new Handler(Looper.getMainLooper()).post(() -> {
				m.status = SMS.Status.SendSuccessful;
				Engine.notifyObserver(o -> o.onMessageStateChanged(m.id));
			});
		}
		return ok;
	}

	private static List<Msg> sorted(boolean descending) {
		List<Msg> list = new ArrayList<Msg>(messages.values());
		Comparator<Msg> order = Comparator.<Msg>comparingLong(m -> m.sentDate).thenComparingInt(m -> m.id);
		Collections.sort(list, descending ? order.reversed() : order);
		return list;
	}

	/**
	 * Messages that match the constraint in its order: of the conversation given by recipients,
	 * sent from sentDateFrom on and before sentDateTo (0 leaves a bound open), from startAt on,
	 * at most limit of them (-1 for all).
	 */
	static SMS.FetchResult fetch(SMS.FetchConstraint c) {
		List<Msg> found = new ArrayList<Msg>();
		for (Msg m : sorted(c.orderDirection == SMS.OrderDirection.descending)) {
			if ((c.recipients == null || c.recipients.equals(m.key())) && (c.messageId == 0 || c.messageId == m.id)
					&& (c.sentDateFrom == 0 || m.sentDate >= c.sentDateFrom)
					&& (c.sentDateTo == 0 || m.sentDate < c.sentDateTo))
				found.add(m);
		}
		return page(found, (int) c.startAt, c.limit, null);
	}

	/** The newest message of each conversation, newest first, each with its unread count. */
	static SMS.FetchResult topConversations(int offset, int limit) {
		Map<String, Msg> newest = new LinkedHashMap<String, Msg>();
		Map<String, Integer> unread = new HashMap<String, Integer>();
		for (Msg m : sorted(true)) {
			newest.putIfAbsent(m.key(), m);
			unread.merge(m.key(), m.unread ? 1 : 0, Integer::sum);
		}
		return page(new ArrayList<Msg>(newest.values()), offset, limit, unread);
	}

	private static SMS.FetchResult page(List<Msg> found, int offset, int limit, Map<String, Integer> unread) {
		List<SMS.Message> page = new ArrayList<SMS.Message>();
		for (int i = offset; i < found.size() && (limit < 0 || page.size() < limit); i++) {
			Msg m = found.get(i);
			page.add(ShadowSMSMessage.wrap(m, unread == null ? -1 : unread.get(m.key())));
		}
		return ShadowSMSFetchResult.of(page, found.size());
	}

	static int conversationCount() {
		Map<String, Boolean> keys = new HashMap<String, Boolean>();
		for (Msg m : messages.values())
			keys.put(m.key(), true);
		return keys.size();
	}

	static int totalCount() {
		return messages.size();
	}

	static int totalUnreadCount() {
		int n = 0;
		for (Msg m : messages.values())
			if (m.unread)
				n++;
		return n;
	}

	static SMS.Message fetchOne(int id) {
		Msg m = messages.get(id);
		return m == null ? null : ShadowSMSMessage.wrap(m, -1);
	}

	static boolean delete(int id) {
		return messages.remove(id) != null;
	}

	static boolean deleteConversation(String key) {
		return messages.values().removeIf(m -> m.key().equals(key));
	}

	static boolean deleteAll() {
		messages.clear();
		return true;
	}

	static void markRead(String key) {
		for (Msg m : messages.values())
			if (m.key().equals(key))
				m.unread = false;
	}

	static boolean saveDraft(String key, Msg m) {
		drafts.put(key, m.copy());
		return true;
	}

	static SMS.Message loadDraft(String key) {
		Msg m = drafts.get(key);
		return m == null ? null : ShadowSMSMessage.wrap(m.copy(), -1);
	}

	static void clearDraft(String key) {
		drafts.remove(key);
	}
}
