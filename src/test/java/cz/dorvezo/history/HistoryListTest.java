/*
 * Exercises the history tab of MainTabActivity. Records stored through History.add are shown by
 * HistoryListActivity newest first, named from contacts or quick dial, and grouped when
 * consecutive. They can be removed through the detail screen or the menu. Each test starts the app
 * in the Before method and stores records, then switches to the tab with historyTab so the list is
 * built from storage. row lays the items out before reading a child, and text reads a TextView
 * from it.
 */
package cz.dorvezo.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contacts.ContactsProvider;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.CallHistory.Direction;
import cz.dorvezo.libsoftphone2.CallHistory.Result;
import cz.dorvezo.softphone.HistoryDetailActivity;
import cz.dorvezo.softphone.HistoryListActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.QuickDialUtil.QuickDialItem;
import engine.History;
import host.App;

@RunWith(RobolectricTestRunner.class)
public class HistoryListTest {

	/**
	 * The app's main activity, created fresh before each test; historyTab reads the current tab
	 * from it.
	 */
	private MainTabActivity main;

	@Before
	public void start() {
		main = App.start().get();
	}

	/**
	 * The id passed is 0, yet tests later look records up by r.id. They rely on History.add giving
	 * the record its stored id. The number fills both string fields.
	 */
	static CallHistory.Record add(long date, Result result, Direction direction, String number, String recording) {
		CallHistory.Record r = new CallHistory.Record(0, date, 0, 65, result, direction, number, number, recording);
		History.add(r);
		return r;
	}

	private HistoryListActivity historyTab() {
		// Switching tabs and idling lets the tab activity be created and its list filled before it
		// is returned.
		main.getTabHost().setCurrentTabByTag(MainTabActivity.HISTORY_ID);
		App.idle();
		return (HistoryListActivity) main.getCurrentActivity();
	}

	private static View row(HistoryListActivity list, int position) {
		ListView view = list.getListView();
		// populateItems runs on every call, so the children match the adapter's current contents
		// after any change.
		shadowOf(view).populateItems();
		return view.getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void historyTabShowsRecordsNewestFirst() {
		long now = System.currentTimeMillis();
		add(now - 60000, Result.missed, Direction.incoming, "111", null);
		add(now, Result.answered, Direction.outgoing, "222", null);
		// The contact is added after the records are stored, yet the 222 row shows Bob. Names are
		// therefore looked up no earlier than when the tab is shown.
		ContactsProvider.add(main, "Bob", null, "222");

		HistoryListActivity list = historyTab();

		View first = row(list, 0);
		assertEquals("Bob", text(first, R.id.name));
		assertEquals("222", text(first, R.id.number));
		assertEquals("Answered", text(first, R.id.result));
		assertEquals(R.drawable.ic_call_outgoing,
				shadowOf(((ImageView) first.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		View second = row(list, 1);
		// 111 has no contact, so its name field falls back to the number.
		assertEquals("111", text(second, R.id.name));
		assertEquals("Missed", text(second, R.id.result));
		assertEquals(R.drawable.ic_call_missed,
				shadowOf(((ImageView) second.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, list.findViewById(R.id.back_to_call).getVisibility());
	}

	@Test
	public void removedInDetailIsDeletedFromTheList() {
		long now = System.currentTimeMillis();
		CallHistory.Record kept = add(now - 60000, Result.accepted, Direction.incoming, "111", null);
		CallHistory.Record removed = add(now, Result.missed, Direction.incoming, "222", null);
		HistoryListActivity list = historyTab();

		// Row 0 is the newer record, so this click opens the detail of removed.
		shadowOf(list.getListView()).performItemClick(0);
		Intent open = App.nextStartedActivity();
		assertEquals(removed.id, open.getLongExtra(HistoryDetailActivity.INTENT_EXTRA_ID, 0));
		HistoryDetailActivity detail = App.<HistoryDetailActivity>open(open).get();
		shadowOf(detail).clickMenuItem(R.id.menu_remove_history);
		assertEquals(HistoryDetailActivity.RESULT_REMOVED, shadowOf(detail).getResultCode());

		// The detail's result is handed back to the list by hand. With RESULT_REMOVED the record
		// is gone from storage and the list keeps only the older row.
		shadowOf(list).receiveResult(open, shadowOf(detail).getResultCode(), null);
		assertNull(CallHistory.getRecord(removed.id));
		assertEquals(1, list.getListView().getCount());
		assertEquals("111", text(row(list, 0), R.id.name));
		assertEquals(kept.id, CallHistory.getAllRecords()[0].id);
	}

	@Test
	public void menuClearsMissedThenAll() {
		long now = System.currentTimeMillis();
		add(now, Result.missed, Direction.incoming, "111", null);
		add(now, Result.rejected, Direction.incoming, "222", null);
		add(now, Result.answered, Direction.outgoing, "333", null);
		HistoryListActivity list = historyTab();

		// Clearing missed calls removes only the missed record. The rejected and answered ones
		// stay, leaving 2 of 3.
		shadowOf(list).clickMenuItem(R.id.menu_clear_history_missed);
		assertEquals(2, list.getListView().getCount());
		assertEquals(2, CallHistory.getAllRecords().length);

		shadowOf(list).clickMenuItem(R.id.menu_clear_history);
		assertEquals(0, CallHistory.getAllRecords().length);
		assertEquals(0, list.getListView().getCount());
		// Once the list is empty, the empty view is shown.
		assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void rowIsNamedByTheQuickDialEntryElseByTheCallersName() {
		long now = System.currentTimeMillis();
		// Built directly so that its first string field, Carl, differs from its number, 556. With
		// no quick dial entry for 556, the row shows Carl.
		History.add(new CallHistory.Record(0, now - 60000, 0, 0, Result.missed, Direction.incoming, "Carl", "556", null));
		add(now, Result.answered, Direction.outgoing, "602", null);
		QuickDialItem eva = new QuickDialItem(3);
		eva.name = "Eva";
		eva.number = "602";
		SparseArray<QuickDialItem> quickDial = new SparseArray<QuickDialItem>();
		quickDial.put(3, eva);
		// The quick dial entry for 602 is saved before the tab is shown, so its name Eva names the
		// answered call's row.
		QuickDialUtil.save(main, quickDial);

		HistoryListActivity list = historyTab();
		assertEquals("Eva", text(row(list, 0), R.id.name));
		assertEquals("Carl", text(row(list, 1), R.id.name));
	}

	@Test
	public void consecutiveRecordsOfANumberAreOneRowWithTheirCount() {
		long now = System.currentTimeMillis();
		// Stored oldest to newest: 111, 222, 111, 111. Only the last two 111 records are adjacent,
		// so the list has three rows: 111 (2), then 222, then the single 111.
		add(now - 3000, Result.missed, Direction.incoming, "111", null);
		add(now - 2000, Result.answered, Direction.outgoing, "222", null);
		add(now - 1000, Result.missed, Direction.incoming, "111", null);
		CallHistory.Record newest = add(now, Result.accepted, Direction.incoming, "111", null);
		HistoryListActivity list = historyTab();

		assertEquals(3, list.getListView().getCount());
		assertEquals("(2)", text(row(list, 0), R.id.count));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.count).getVisibility());
		// Row 2 is the oldest 111 record, which stands alone, so its count view is hidden.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.count).getVisibility());
		shadowOf(list.getListView()).performItemClick(0);
		// A grouped row opens the newest record in its group.
		assertEquals(newest.id, App.nextStartedActivity().getLongExtra(HistoryDetailActivity.INTENT_EXTRA_ID, 0));
	}
}
