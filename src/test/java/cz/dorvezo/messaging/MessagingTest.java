/*
 * Drives the messaging screens end to end under Robolectric: the conversation list on the SMS tab,
 * a thread in ListMessageActivity, the new message screen and the incoming message notification.
 * Messages enter through Messages.receive or InstanceEx.Messaging.sendMessage. App.idle then lets
 * the resulting refreshes run before views are read. The SMS feature flag is a shared static, so
 * it is switched on before each test and off after it. The helpers create accounts, read texts,
 * lay out list rows, skip through started intents and fake context menu picks.
 */
package cz.dorvezo.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuPopupHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import contacts.ContactsProvider;
import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.ListMessageActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.NewMessageActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SMSListActivity;
import cz.dorvezo.util.SMSUtil;
import engine.Accounts;
import engine.Messages;
import host.App;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/** The app's clock */
	private final long now = System.currentTimeMillis();

	@Before
	public void smsOn() {
		Settings.Features.isSMSEnabled = true;
	}

	@After
	public void smsOff() {
		// Reset after every test so the flag does not carry over into other test classes.
		Settings.Features.isSMSEnabled = false;
	}

	/**
	 * Creates an enabled account with the given id. Its settings are a title, username me and host
	 * sip.test, each wrapped in a Node named after its key.
	 */
	private static void account(String id, String title) {
		HashMap<String, Node> p = new HashMap<>();
		for (String[] kv : new String[][] { { "title", title }, { "username", "me" }, { "host", "sip.test" } })
			p.put(kv[0], new Node(kv[0], kv[1]));
		Accounts.createAccount("", p, new HashMap<>(), id, true, true, false, false);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		// Searching from the decor view finds views anywhere in the activity's window.
		return text(a.getWindow().getDecorView(), id);
	}

	private static ListView rows(Activity a, int id) {
		ListView list = a.findViewById(id);
		// Creates the child views so getChildAt works. Tests call it again after each change so
		// the children match the adapter.
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * Drops started intents until one targets cls and returns it, or returns null when the queue
	 * runs out. No activity is named Object, so started(Object.class) just empties the queue
	 * before an action whose intent is checked.
	 */
	private static Intent started(Class<?> cls) {
		Intent i;
		while ((i = App.nextStartedActivity()) != null
				&& (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName())))
			;
		return i;
	}

	/** A context menu item picked on the row that info names. */
	private static MenuItem item(int id, int group, ContextMenu.ContextMenuInfo info) {
		// getMenuInfo is overridden so the handler sees the row passed in. The group is set too,
		// since the tests pick items that differ only in group, such as 2 in group 1 for paste.
		RoboMenuItem item = new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		item.setGroupId(group);
		return item;
	}

	/**
	 * The recipient extra holds one number or several joined by &.
	 */
	private static ListMessageActivity thread(String recipients) {
		return App.<ListMessageActivity>open(new Intent(RuntimeEnvironment.getApplication(), ListMessageActivity.class)
				.putExtra("recipient", recipients)).get();
	}

	/** The new message screen, opened from the SMS tab's menu. */
	private static NewMessageActivity newMessage(MainTabActivity main) {
		main.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_SMS);
		// The menu is clicked on the tab's own activity. The NewMessageActivity intent it starts
		// is then found and opened by hand.
		shadowOf(main.getLocalActivityManager().getCurrentActivity()).clickMenuItem(R.id.menu_new_message);
		return App.<NewMessageActivity>open(started(NewMessageActivity.class)).get();
	}

	private TextView badge(MainTabActivity main) {
		// The SMS tab's unread count view.
		return main.getTabWidget().getChildTabViewAt(MainTabActivity.TAB_INDEX_SMS).findViewById(R.id.count_sms);
	}

	@Test
	public void conversationsListOneRowEachWithNamesAndOpenDeleteOrStartThem() {
		MainTabActivity main = App.start().get();
		account("a1", "Home");
		long alice = ContactsProvider.add(context, "Alice", null, "111");
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTimeInMillis(now);
		// Midnight today, then 12 hours back, is midday yesterday, so that conversation's time
		// shows the yesterday label.
		yesterday.set(Calendar.HOUR_OF_DAY, 0);
		yesterday.add(Calendar.HOUR_OF_DAY, -12);
		Messages.receive("a1", "111", "old", yesterday.getTimeInMillis());
		// Two messages from 222 make one conversation, whose row shows the newer text.
		Messages.receive("a1", "222", "new", now - 2000);
		Messages.receive("a1", "222", "newer", now - 1000);
		App.idle();
		main.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_SMS);
		SMSListActivity list = (SMSListActivity) main.getLocalActivityManager().getCurrentActivity();
		ListView rows = rows(list, android.R.id.list);
		// Three messages from two numbers give two rows, with the newest conversation first.
		assertEquals(2, rows.getCount());
		View first = rows.getChildAt(0);
		View second = rows.getChildAt(1);
		assertEquals("222", text(first, R.id.name));
		assertEquals("newer", text(first, R.id.text_message));
		assertEquals(View.VISIBLE, first.findViewById(R.id.status).getVisibility());
		// 111 belongs to Alice, so her name replaces the number.
		assertEquals("Alice", text(second, R.id.name));
		assertEquals(context.getString(R.string.yesterday), text(second, R.id.time));

		started(Object.class);
		first.performClick();
		assertEquals("222", started(ListMessageActivity.class).getStringExtra("recipient"));

		// The context menu is built for row 1, Alice's conversation.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(second, 1, 1);
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.onCreateContextMenu(menu, rows, info);
		// Item 1 is titled Call 111. Item 3 carries an intent whose data ends in Alice's contact
		// id. Item 4 is absent, and picking item 5 removes the conversation, leaving one row.
		assertEquals("Call 111", menu.findItem(1).getTitle().toString());
		assertEquals(alice, ContentUris.parseId(menu.findItem(3).getIntent().getData()));
		assertNull(menu.findItem(4));
		list.onContextItemSelected(item(5, 0, info));
		assertEquals(1, rows(list, android.R.id.list).getCount());

		// a message's state change (here a sent one going out) refreshes the list
		InstanceEx.Messaging.sendMessage(SMSUtil.createMessage("out", Arrays.asList("333")));
		App.idle();
		// The message sent to 333 makes a second conversation.
		assertEquals(2, rows(list, android.R.id.list).getCount());

		shadowOf(list).clickMenuItem(R.id.menu_delete_all_conversations);
		// Deleting all conversations empties the list and hides the tab's badge.
		assertEquals(0, rows(list, android.R.id.list).getCount());
		assertEquals(View.GONE, badge(main).getVisibility());
	}

	@Test
	public void threadMarksReadShowsSendsCopiesPastesDeletesAndKeepsTheDraft() {
		App.start();
		account("a1", "Home");
		Messages.receive("a1", "111", "hello", now - 1000);
		App.idle();
		ActivityController<ListMessageActivity> controller = App.open(new Intent(context, ListMessageActivity.class)
				.putExtra("recipient", "111"));
		ListMessageActivity thread = controller.get();
		// Opening the thread marks its received message read, so the total unread count drops to
		// 0.
		assertEquals(0, InstanceEx.Messaging.getTotalUnreadCount());
		ListView list = rows(thread, R.id.list_message);
		// One message gives two rows. Row 0 holds the call and add to contact buttons, and row 1
		// holds the message.
		assertEquals(2, list.getCount());
		started(Object.class);
		list.getChildAt(0).findViewById(R.id.message_call).performClick();
		assertTrue(started(CallActivity.class) != null);
		list.getChildAt(0).findViewById(R.id.message_add_to_contact).performClick();
		assertEquals(Intent.ACTION_INSERT, App.nextStartedActivity().getAction());
		assertEquals("hello", text(list.getChildAt(1), R.id.their_message));

		EditText field = thread.findViewById(R.id.sms_text_field);
		field.setText("reply");
		thread.findViewById(R.id.send_sms).performClick();
		assertEquals(3, list.getCount()); // the list is handed the new rows at once
		App.idle();
		// The list is laid out again after idling to read the third row as the user's own message.
		// The field is emptied once the text is sent.
		list = rows(thread, R.id.list_message);
		assertEquals("reply", text(list.getChildAt(2), R.id.mine_message));
		assertEquals("", field.getText().toString());
		// The reply is stored as message 2 and sent from a1, the only account.
		SMS.Message sent = InstanceEx.Messaging.fetchMessage(2);
		assertEquals(SMS.Status.SendSuccessful, sent.getStatus());
		assertEquals("a1", sent.getAccountId());

		// Picks on row 1, hello: item 1 in group 0 copies it, and item 2 in group 1 pastes it into
		// the empty field. Item 0 then deletes it, leaving two rows and no message 1.
		AdapterView.AdapterContextMenuInfo hello = new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, 1);
		thread.onContextItemSelected(item(1, 0, hello));
		thread.onContextItemSelected(item(2, 1, null));
		assertEquals("hello", field.getText().toString());
		thread.onContextItemSelected(item(0, 0, hello));
		assertEquals(2, rows(thread, R.id.list_message).getCount());
		assertNull(InstanceEx.Messaging.fetchMessage(1));

		// Text left in the field when the thread closes is kept as a draft. It is restored when a
		// thread for 111 opens again.
		field.setText("draft");
		thread.onBackPressed();
		controller.pause().stop().destroy();
		assertEquals("draft", text(thread("111"), R.id.sms_text_field));
	}

	@Test
	public void threadPicksTheAccountWhenMoreThanOneIsEnabled() {
		App.start();
		account("a1", "Home");
		account("a2", "Work");
		// With two enabled accounts, sending first asks which account to use. Picking item 1 sends
		// from a2 and leaves a1 as the default.
		ListMessageActivity thread = thread("111");
		((EditText) thread.findViewById(R.id.sms_text_field)).setText("hi");
		thread.findViewById(R.id.send_sms).performClick();
		thread.onContextItemSelected(new RoboMenuItem(1));
		assertEquals("a2", InstanceEx.Messaging.fetchMessage(1).getAccountId());
		assertEquals("a1", InstanceEx.Registration.getDefaultAccountId());

		// the account menu is left without a pick; a long press on the message then copies it
		((EditText) thread.findViewById(R.id.sms_text_field)).setText("again");
		thread.findViewById(R.id.send_sms).performClick();
		ListView list = rows(thread, R.id.list_message);
		list.createContextMenu(new ContextMenuBuilder(thread));
		thread.onContextItemSelected(item(1, 0, new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, 1)));
		// The unsent again stored no second message. Copying row 1 takes hi, and pasting puts it
		// after again.
		assertNull(InstanceEx.Messaging.fetchMessage(2));
		thread.onContextItemSelected(item(2, 1, null));
		assertEquals("againhi", text(thread, R.id.sms_text_field));
	}

	@Test
	public void newMessageTakesTypedSuggestedAndPickedRecipientsAsBubblesAndSends() {
		MainTabActivity main = App.start().get();
		account("a1", "Home");
		ContactsProvider.add(context, "Bob", null, "222");
		long carol = ContactsProvider.add(context, "Carol", null, "333");
		NewMessageActivity screen = newMessage(main);
		ViewGroup bar = screen.findViewById(R.id.addressBar_container);
		EditText address = screen.findViewById(R.id.address_input);

		// A trailing comma turns 111 into a recipient bubble.
		address.setText("111,");
		ListView suggestions = screen.findViewById(R.id.list_contacts);
		CursorAdapter adapter = (CursorAdapter) suggestions.getAdapter();
		// The suggestion query for Bo is run straight on the adapter and matches only Bob;
		// clicking him adds a bubble.
		adapter.changeCursor(adapter.runQueryOnBackgroundThread("Bo"));
		shadowOf(suggestions).populateItems();
		assertEquals(1, suggestions.getCount());
		shadowOf(suggestions).performItemClick(0);

		started(Object.class);
		// The add contact button starts a pick, and the result returns Carol's contact URI.
		screen.findViewById(R.id.add_contact).performClick();
		Intent pick = App.nextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, carol)));

		// The bar holds two other children ahead of the bubbles, so the three recipients are
		// children 2 to 4.
		assertEquals(5, bar.getChildCount());
		assertEquals("111", ((TextView) bar.getChildAt(2)).getText().toString());
		assertEquals("Bob", ((TextView) bar.getChildAt(3)).getText().toString());
		assertEquals("Carol", ((TextView) bar.getChildAt(4)).getText().toString());
		View send = screen.findViewById(R.id.send_sms);
		// Send stays disabled while the text field is empty.
		assertFalse(send.isEnabled());
		((EditText) screen.findViewById(R.id.sms_text_field)).setText("hi all");
		send.performClick();
		Intent thread = started(ListMessageActivity.class);
		// Bubbles are resolved to numbers, 222 for Bob and 333 for Carol, and joined with & for
		// the thread. The screen then finishes.
		assertEquals("111&222&333", thread.getStringExtra("recipient"));
		assertEquals("", thread.getStringExtra("smssendresult"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backSavesOrDeletesTheNewMessageDraft() {
		MainTabActivity main = App.start().get();
		NewMessageActivity screen = newMessage(main);
		((EditText) screen.findViewById(R.id.address_input)).setText("444,");
		((EditText) screen.findViewById(R.id.sms_text_field)).setText("later");
		// Back with an address and text in place brings up the draft choice, which is answered
		// through onContextItemSelected.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.onContextItemSelected(new RoboMenuItem(3002)); // save draft
		assertTrue(screen.isFinishing());

		screen = newMessage(main);
		// Opening the screen again restores the saved text, with the 444 bubble at child 2.
		assertEquals("later", text(screen, R.id.sms_text_field));
		assertEquals("444", ((TextView) ((ViewGroup) screen.findViewById(R.id.addressBar_container)).getChildAt(2))
				.getText().toString());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.onContextItemSelected(new RoboMenuItem(3001)); // delete draft
		// After the delete pick no draft is stored under DRAFT_KEY.
		assertNull(InstanceEx.Messaging.loadDraftMessage(NewMessageActivity.DRAFT_KEY));
	}

	@Test
	public void incomingMessageNotifiesCountsOnTheTabAndReachesItsOpenThread() {
		MainTabActivity main = App.start().get();
		// No account is created here, yet the message is still received and notified.
		Messages.receive("a1", "555", "Hello there, see you tomorrow", now - 2000);
		App.idle();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(2);
		// contentView is inflated to read the text: the sender and the message, cut short with an
		// ellipsis.
		assertEquals("555: Hello there, see you...", text(n.contentView.apply(context, null), R.id.state));
		// The first notice's intent is kept to open its thread later.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();

		// a second conversation: the notice counts the messages and opens the SMS tab
		Messages.receive("a1", "666", "other", now - 1000);
		App.idle();
		n = shadowOf(nm).getNotification(2);
		assertEquals("2 " + context.getString(R.string.messages), text(n.contentView.apply(context, null), R.id.state));
		assertEquals(MainTabActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The badge counts the two unread messages.
		assertEquals("2", badge(main).getText().toString());

		// the first notice opens its thread, which reads it and takes only its own new messages
		ListMessageActivity thread = App.<ListMessageActivity>open(open).get();
		// Opening the thread reads its message, and the notification under id 2 goes away.
		assertNull(shadowOf(nm).getNotification(2));
		Messages.receive("a1", "555", "third", now);
		Messages.receive("a1", "666", "again", now);
		App.idle();
		ListView list = rows(thread, R.id.list_message);
		// The 555 thread has its header row and two messages, the newest being third. The 666
		// message is not added.
		assertEquals(3, list.getCount());
		assertEquals("third", text(list.getChildAt(2), R.id.their_message));
		// The still unread messages are the two from 666.
		assertEquals(2, InstanceEx.Messaging.getTotalUnreadCount());
		// only the other conversation is unread now: its notice opens that thread
		assertEquals("666", shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent().getStringExtra("recipient"));
	}

	@Test
	public void threadPagesEarlierMessagesByDateInAGroupConversation() {
		App.start();
		account("a1", "Home");
		// Seven messages, m0 to m6, go to both numbers one second apart, oldest first.
		for (int i = 0; i < 7; i++) {
			SMS.Message m = SMSUtil.createMessage("m" + i, Arrays.asList("111", "222"));
			m.setSentDate(now - 10000 + i * 1000);
			InstanceEx.Messaging.sendMessage(m);
		}
		ListMessageActivity thread = thread("111&222");
		ListView list = rows(thread, R.id.list_message);
		// The thread opens with the header row and five messages, m2 to m6.
		assertEquals(6, list.getCount());
		assertEquals("m2", text(list.getChildAt(1), R.id.mine_message));
		View more = list.getChildAt(0).findViewById(R.id.message_load_earlier_messages);
		assertEquals(View.VISIBLE, more.getVisibility());
		// In a group thread the header hides the call button and shows the load earlier control.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.message_call).getVisibility());

		more.performClick();
		list = rows(thread, R.id.list_message);
		// Loading earlier adds m0 and m1 plus a date line at row 1: the header, the line and seven
		// messages make 9 rows. m0 lands at row 2 and m2 moves to row 4.
		assertEquals(9, list.getCount());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.message_time_line).getVisibility());
		assertEquals("m0", text(list.getChildAt(2), R.id.mine_message));
		assertEquals("m2", text(list.getChildAt(4), R.id.mine_message));
		more = list.getChildAt(0).findViewById(R.id.message_load_earlier_messages);
		// Nothing earlier is left, so a second click hides the control and adds no rows.
		more.performClick();
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(9, rows(thread, R.id.list_message).getCount());
	}

	@Test
	public void recipientsSplitOnCommasWhenTheAddressFieldIsLeftAndOnAmpersandsInAThread() {
		NewMessageActivity screen = newMessage(App.start().get());
		ViewGroup bar = screen.findViewById(R.id.addressBar_container);
		EditText address = screen.findViewById(R.id.address_input);
		// Each text change is handled as it happens. 111, makes a bubble, the repeated 111 with a
		// leading space adds none, and 222 stays typed until focus moves away.
		address.setText("111,");
		address.setText(" 111,");
		address.setText("222");
		screen.findViewById(R.id.sms_text_field).requestFocus();
		assertEquals(4, bar.getChildCount());
		// With focus elsewhere, the bar is hidden and a one-line summary lists the recipients.
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(context.getString(R.string.to) + " 111,222", text(screen, R.id.address_text));

		ListMessageActivity thread = thread("111&222&333");
		assertEquals(View.VISIBLE, thread.findViewById(R.id.list_recipients_layout).getVisibility());
		// In a thread the & separated recipients are shown comma separated.
		assertEquals(context.getString(R.string.to) + " 111,222,333", text(thread, R.id.list_recipients_text));
		thread.findViewById(R.id.details).performClick();
		// The details click fills the recipient buttons view, which has four children for three
		// recipients.
		assertEquals(4, ((ViewGroup) thread.findViewById(R.id.list_recipient_buttons)).getChildCount());
	}

	@Test
	public void messageArrivingWhileTheSmsTabShowsAppearsInItsList() {
		MainTabActivity main = App.start().get();
		account("a1", "Home");
		main.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_SMS);
		SMSListActivity list = (SMSListActivity) main.getLocalActivityManager().getCurrentActivity();
		assertEquals(0, rows(list, android.R.id.list).getCount());
		Messages.receive("a1", "111", "hi", now);
		App.idle();
		// A message arriving while the tab is shown reaches its list after idling, without
		// reopening the tab.
		assertEquals("hi", text(rows(list, android.R.id.list).getChildAt(0), R.id.text_message));
	}

	@Test
	public void longPressOnAConversationRowOpensItsMenu() {
		MainTabActivity main = App.start().get();
		account("a1", "Home");
		Messages.receive("a1", "111", "hi", now);
		App.idle();
		main.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_SMS);
		Activity list = main.getLocalActivityManager().getCurrentActivity();
		View row = rows(list, android.R.id.list).getChildAt(0);
		// The queue is emptied first so the check below sees only what the touch starts.
		started(Object.class);
		// A down event, a second of virtual time and then an up at the same point make a long
		// press. No thread opens, and the window's context menu shows.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		App.idle();
		assertNull(started(ListMessageActivity.class));
		// The window's private fields mContextMenuHelper and mContextMenu are read through
		// reflection to inspect the shown menu.
		assertTrue(ReflectionHelpers.<MenuPopupHelper>getField(list.getWindow(), "mContextMenuHelper").isShowing());
		ContextMenuBuilder menu = ReflectionHelpers.getField(list.getWindow(), "mContextMenu");
		assertEquals("Call 111", menu.findItem(1).getTitle().toString());
	}
}
