/*
 * Lists SMS conversations and reacts to context menu choices, menu actions and message state
 * changes. refreshAdapter fetches every conversation into the shared fetchResult and rebuilds the
 * adapter. The context menu reads fetchResult by list position, so it relies on the adapter
 * holding the messages in fetch order. The message-state listener is set only between onResume and
 * onPause, and the refresh in onResume picks up changes made while paused.
 */
package cz.dorvezo.softphone;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SMSListActivity extends ListActivity implements
		Softphone.MessageStateListener {

	private static final int MENU_CALL_NUMBER = Menu.FIRST;
	private static final int MENU_VIEW_THREAD = Menu.FIRST + 1;
	private static final int MENU_VIEW_CONTACT = Menu.FIRST + 2;
	private static final int MENU_CREATE_CONTACT = Menu.FIRST + 3;
	private static final int MENU_REMOVE_CONVERSATION = Menu.FIRST + 4;

	public ListView mListView;
	public SMSListAdapter mAdapter;
	/**
	 * Result of the last refresh; the context menu handlers index it with the clicked row's
	 * position.
	 */
	SMS.FetchResult fetchResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_list);
		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Softphone.setMessageStateListener(this);
		refreshAdapter();
	}

	@Override
	protected void onPause() {
		Softphone.setMessageStateListener(null);
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	private void refreshAdapter() {

		// Fetches from index 0 up to the current total count, so all conversations arrive at once.
		fetchResult = InstanceEx.Messaging.fetchTopConversations(0,
				InstanceEx.Messaging.getConversationCount());
		List<SMS.Message> items = new ArrayList<SMS.Message>();

		int n = fetchResult.getFetchedCount();
		// With no conversations and SMS disabled, the SMS tab is hidden and the view jumps to the
		// dialer. An empty adapter is still set.
		if (n == 0 && !SMSUtil.isEnabled()) {

			TabActivity parent = (TabActivity) getParent();
			parent.getTabWidget().getChildTabViewAt(MainTabActivity.TAB_INDEX_SMS)
					.setVisibility(View.GONE);
			parent.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
			setListAdapter(new SMSListAdapter(this, items));
		} else {
			// Rows are copied in fetch order, which keeps list positions aligned with fetchResult
			// indices.
			for (int i = 0; i < n; i++) {
				items.add(fetchResult.getMessage(i));
			}
			mAdapter = new SMSListAdapter(this, items);
			setListAdapter(mAdapter);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.sms_list, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int res = item.getItemId();
		boolean ret = true;

		if (res == R.id.menu_new_message) {
			startActivity(new Intent(this, NewMessageActivity.class));
		} else if (res == R.id.menu_delete_all_conversations) {
			// Deletes every conversation, then refreshes the list and recomputes the unread count.
			InstanceEx.Messaging.deleteAll();
			refreshAdapter();
			SMSUtil.updateNumberSMSUnread();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onMessageStateChanged(int messageId) {
		refreshAdapter();
		// Recomputes the unread count after any message state change, not only after a refresh.
		SMSUtil.updateNumberSMSUnread();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View targetView,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		SMS.Message msg = fetchResult.getMessage(info.position);

		if (msg != null) {
			// The header shows the recipients, with a contact name substituted wherever one is
			// found.
			menu.setHeaderTitle(getAddresses(msg.getRecipientTitles()));
			menu.add(0, MENU_VIEW_THREAD, 0, R.string.menu_view_thread);
			// Calling is offered only for a single-recipient conversation, using that one address.
			if (msg.getRecipientCount() == 1) {
				menu.add(
						0,
						MENU_CALL_NUMBER,
						0,
						String.format(getString(R.string.call_number),
								msg.getRecipient(0).address));
			}
			if (msg.getRecipientCount() == 1) {
				String address = msg.getRecipient(0).address;
				String contactName = SMSUtil.getContactName(this, address);
				// An unknown address gets a create-contact item with the number prefilled, and a
				// known one gets a view-contact item pointing at its lookup URI. Both items carry
				// their own intents and are not handled in onContextItemSelected, so they reach
				// super and the attached intent is started.
				if (contactName == null) {
					Intent intent = new Intent(
							cz.dorvezo.provider.Contact.Insert.ACTION,
							cz.dorvezo.provider.Contact.CONTENT_URI)
							.putExtra(
									cz.dorvezo.provider.Contact.Insert.PHONE,
									address);
					menu.add(0, MENU_CREATE_CONTACT, 0,
							R.string.menu_create_contact).setIntent(intent);

				} else {
					Intent intent = new Intent(this, ContactDetailActivity.class).setData(Contact.Utils.getLookupUri(SMSUtil.getContactId(this,
							address), SMSUtil.getContactKey(this,
							address)));
					menu.add(0, MENU_VIEW_CONTACT, 0,
							R.string.menu_view_contact).setIntent(intent);
				}
			}
			menu.add(0, MENU_REMOVE_CONVERSATION, 0, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean ret = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		SMS.Message msg = fetchResult.getMessage(info.position);

		switch (item.getItemId()) {

		case MENU_CALL_NUMBER:
			// Dials only when canCall allows it.
			if (Util.canCall(true, this)) {
				Contact.call(this, msg.getRecipient(0).address);
			}
			break;
		case MENU_VIEW_THREAD: {
			Intent intent = new Intent(this, ListMessageActivity.class);
			// The thread view receives the conversation's full recipient string.
			intent.putExtra("recipient",
					msg.getRecipients());
			startActivity(intent);
			break;
		}
		case MENU_REMOVE_CONVERSATION:
			InstanceEx.Messaging.deleteConversation(msg.getRecipients());
			// Refreshed so the deleted conversation disappears and positions realign with
			// fetchResult.
			refreshAdapter();
			break;

		default:
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	/**
	 * Splits on commas, replaces each address with its contact name where one exists, and joins
	 * them again. For example, "111,222" with 111 saved as Ann gives "Ann,222". The comma added
	 * after the last entry is cut off at the end.
	 */
	public String getAddresses(String recipients) {

		String addresses = "";
		String[] list = recipients.split(",");
		int n = list.length;
		for (int i = 0; i < n; i++) {
			String name = SMSUtil.getContactName(this, list[i]);
			if (name == null) {
				name = list[i];
			}
			addresses += name + ",";
		}
		if (!addresses.equals("")) {
			addresses = addresses.substring(0, addresses.length() - 1);
		}
		return addresses;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// show the root activity
			TabActivity parent = (TabActivity) getParent();
			parent.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
			ret = true;
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
