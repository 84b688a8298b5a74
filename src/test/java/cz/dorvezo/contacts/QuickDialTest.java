/*
 * Robolectric tests for the quick-dial table tab and its slot editor. The table opens
 * QuickDialEditActivity with the slot's QuickDialItem in the "item" extra. The editor finishes
 * either with RESULT_OK and the edited item, or with RESULT_CANCELED and no result intent, and
 * deliver hands that result back to the table the way the system does. Stored slots are seeded
 * with QuickDialUtil.save and read back through QuickDialUtil.load and queryByNumber, so the tests
 * also check what outlives a restarted or rebuilt table.
 */
package cz.dorvezo.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.QuickDialEditActivity;
import cz.dorvezo.softphone.QuickDialTableActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.QuickDialUtil.QuickDialItem;
import host.App;

@RunWith(RobolectricTestRunner.class)
public class QuickDialTest {

	/**
	 * Application context used to seed and read the stored quick-dial slots.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Starts the app and shows the quick-dial tab, with what the start opened set aside. */
	private static QuickDialTableActivity table() {
		MainTabActivity main = App.start().get();
		// The loop runs until nextStartedActivity gives null, so the first intent a test reads
		// comes from its own click.
		while (App.nextStartedActivity() != null)
			;
		main.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_QUICK_DIAL);
		// The tab's content is a child activity, held by the main activity's local activity
		// manager.
		return (QuickDialTableActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static String name(Activity table, int slot) {
		// A slot's view is found with the slot number itself as the view id, and the view holds
		// the slot's name TextView.
		return ((TextView) table.findViewById(slot).findViewById(R.id.name)).getText().toString();
	}

	/** Clicks the slot and returns the editor it opened, with the item handed to it. */
	private static QuickDialEditActivity edit(Activity table, int slot) {
		table.findViewById(slot).performClick();
		Intent intent = App.nextStartedActivity();
		// The test fails here if the click opened anything other than the editor.
		assertEquals(QuickDialEditActivity.class.getName(), intent.getComponent().getClassName());
		// The started intent is replayed into a newly built editor, so the editor gets exactly the
		// extras the table put in.
		return App.<QuickDialEditActivity>open(intent).get();
	}

	/** Hands the editor's result to the table as the system does when the editor finishes. */
	private static void deliver(QuickDialTableActivity table, QuickDialEditActivity editor) {
		// Only a finished editor has a result to hand over; receiveResult gets the editor's
		// starting intent, its result code and its result intent.
		assertTrue(editor.isFinishing());
		shadowOf(table).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void emptySlotIsEditedSavedKeptOverRestartAndCalled() {
		QuickDialTableActivity table = table();
		QuickDialEditActivity editor = edit(table, 4);
		// The table hands an item for slot 4 to the editor even though the slot is still empty.
		assertEquals(4, ((QuickDialItem) editor.getIntent().getSerializableExtra("item")).slot);
		type(editor, R.id.name, "Dana");
		type(editor, R.id.number, "555123");
		editor.findViewById(R.id.save).performClick();
		deliver(table, editor);

		// Back returns to the dialer tab; coming back shows the saved slot
		MainTabActivity main = (MainTabActivity) table.getParent();
		table.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainTabActivity.TAB_INDEX_DIALER, main.getTabHost().getCurrentTab());
		main.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_QUICK_DIAL);
		// The name shows without rebuilding the table, so the delivered result updates the shown
		// activity.
		assertEquals("Dana", name(table, 4));

		// Calling table() again starts the app afresh. Dana in slot 4 proves the item was stored,
		// while slot 3 still shows the empty-slot string.
		table = table();
		assertEquals("Dana", name(table, 4));
		assertEquals(table.getString(R.string.empty), name(table, 3));
		// the history and call screens find the name by its number
		assertEquals(4, QuickDialUtil.queryByNumber("555123").slot);
		// Outside edit mode, tapping a filled slot places a call instead of opening the editor.
		table.findViewById(4).performClick();
		assertEquals(CallActivity.class.getName(), App.nextStartedActivity().getComponent().getClassName());
	}

	/** Stores Eve (777) in slot 2, as an earlier run of the app left it. */
	private void saveEveInSlot2() {
		// Items go into a SparseArray keyed by slot number, the shape QuickDialUtil.save takes.
		QuickDialItem item = new QuickDialItem(2);
		item.name = "Eve";
		item.number = "777";
		SparseArray<QuickDialItem> list = new SparseArray<QuickDialItem>();
		list.put(2, item);
		QuickDialUtil.save(context, list);
	}

	@Test
	public void editModeEditsFilledSlotsAndRemovalEmptiesTheSlot() {
		saveEveInSlot2();
		QuickDialTableActivity table = table();
		assertEquals("Eve", name(table, 2));

		RoboMenu menu = new RoboMenu(table);
		// The menu is prepared before and again after selecting edit, so its items match the mode:
		// cancel-edit present, edit gone.
		table.onPrepareOptionsMenu(menu);
		table.onOptionsItemSelected(menu.findItem(R.id.menu_edit));
		table.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_cancel_edit) != null && menu.findItem(R.id.menu_edit) == null);
		// In edit mode a filled slot opens the editor, loaded with the stored number.
		QuickDialEditActivity editor = edit(table, 2);
		assertEquals("777", ((EditText) editor.findViewById(R.id.number)).getText().toString());
		RoboMenu editMenu = new RoboMenu(editor);
		editor.onCreateOptionsMenu(editMenu);
		// Clear finishes the editor with a result that empties the slot. After delivery the slot
		// shows the empty string and no item is left stored.
		editor.onOptionsItemSelected(editMenu.findItem(R.id.menu_clear));
		deliver(table, editor);
		assertEquals(table.getString(R.string.empty), name(table, 2));
		assertEquals(0, QuickDialUtil.load(context).size());

		// Back in edit mode only leaves edit mode
		MainTabActivity main = (MainTabActivity) table.getParent();
		table.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainTabActivity.TAB_INDEX_QUICK_DIAL, main.getTabHost().getCurrentTab());
		// Once the menu is prepared again, the edit item is back, showing that edit mode has
		// ended.
		table.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_edit) != null);
	}

	@Test
	public void resultReachingTheRebuiltTableKeepsTheOtherSlots() {
		saveEveInSlot2();
		// Eve is already stored when the editor for slot 4 opens, so the result must be merged
		// with the stored slots.
		QuickDialEditActivity editor = edit(table(), 4);
		type(editor, R.id.name, "Dana");
		type(editor, R.id.number, "555");
		editor.findViewById(R.id.save).performClick();
		// the system rebuilt the table while the editor was open; the result comes before onResume
		deliver(Robolectric.buildActivity(QuickDialTableActivity.class).create().get(), editor);
		// Both slots are still stored, so the rebuilt table kept slot 2 rather than saving only
		// the new item.
		assertEquals("Eve", QuickDialUtil.load(context).get(2).name);
		assertEquals("Dana", QuickDialUtil.load(context).get(4).name);
	}

	@Test
	public void editorRefusesAMissingNumberOrNameAndSavesTheItem() {
		QuickDialEditActivity editor = edit(table(), 1);
		type(editor, R.id.name, "Fred");
		// With a name but no number, save keeps the editor open and shows the invalid-number
		// toast.
		editor.findViewById(R.id.save).performClick();
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());

		// The number is now present but the name is a single space, and it is refused, so a name
		// that trims to nothing counts as missing.
		type(editor, R.id.number, " 888 ");
		type(editor, R.id.name, " ");
		editor.findViewById(R.id.save).performClick();
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.invalid_name), ShadowToast.getTextOfLatestToast());

		type(editor, R.id.name, "Fred");
		type(editor, R.id.label, "home");
		editor.findViewById(R.id.save).performClick();
		// Only now does save finish the editor with RESULT_OK.
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		QuickDialItem saved = (QuickDialItem) shadowOf(editor).getResultIntent().getSerializableExtra("item");
		assertEquals(1, saved.slot);
		assertEquals("Fred", saved.name);
		// The number " 888 " is saved trimmed as "888", and the optional label travels in the
		// item.
		assertEquals("888", saved.number);
		assertEquals("home", saved.label);
	}

	@Test
	public void editorLeftWithoutSavingIsCanceled() {
		QuickDialTableActivity table = table();
		QuickDialEditActivity editor = edit(table, 0);
		type(editor, R.id.number, "999");
		// Cancel finishes with RESULT_CANCELED, and the typed number is not handed back.
		editor.findViewById(R.id.cancel).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

		editor = edit(table, 0);
		type(editor, R.id.number, "999");
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		// Back also cancels, and leaves no result intent at all.
		assertNull(shadowOf(editor).getResultIntent());
	}
}
