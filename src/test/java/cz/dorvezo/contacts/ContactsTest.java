/*
 * Robolectric tests that drive the contacts screens through the app's own activities: the contacts
 * tab of the main tab activity, the contact detail screen and the lookup of a contact by phone
 * number. Each test starts the app with App.start and adds contacts through ContactsProvider.add.
 * It then asks the shadow of each list view to populateItems, so rows exist as child views before
 * they are read. Clicks are checked by draining App.nextStartedActivity first, so the single
 * intent read afterwards is the one the click started.
 */
package cz.dorvezo.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contacts.ContactsProvider;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.ContactDetailActivity;
import cz.dorvezo.softphone.ContactListActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;
import host.App;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Application context shared by the tests to reach the content resolver and to add contacts.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads the text of a view inside a list row; a ClassCastException here means the id is not a
	 * TextView in that row's layout.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void contactsTabListsContactsWithTheirNumbersAndOpensTheDetail() {
		// Before any contact is added, the list must have no rows, show the empty view and keep
		// the back-to-call bar hidden.
		MainTabActivity main = App.start().get();
		main.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_CONTACTS);
		ContactListActivity list = (ContactListActivity) main.getLocalActivityManager().getCurrentActivity();
		ListView rows = list.getListView();
		assertEquals(0, rows.getCount());
		assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.back_to_call).getVisibility());

		// Bob is added first but is expected in the second row, so rows come in name order, Alice
		// then Bob; Bob's id is kept to compare with the detail intent's data.
		long bob = ContactsProvider.add(context, "Bob", null, "222", "223");
		ContactsProvider.add(context, "Alice", null, "111");
		// The test switches to the dialer tab and back so the list picks up the contacts added
		// since it was first shown.
		main.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
		main.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_CONTACTS);
		shadowOf(rows).populateItems();
		assertEquals(2, rows.getCount());
		assertEquals(View.GONE, list.findViewById(android.R.id.empty).getVisibility());
		assertEquals("Alice", text(rows.getChildAt(0), R.id.name));
		assertEquals("Bob", text(rows.getChildAt(1), R.id.name));
		// Both of Bob's numbers share one row, joined with a comma in the order they were added:
		// "222, 223".
		assertEquals("222, 223", text(rows.getChildAt(1), R.id.number));

		// The loop calls nextStartedActivity until it gives null, so nothing started earlier is
		// mistaken for the click's intent.
		while (App.nextStartedActivity() != null)
			;
		shadowOf(rows).performItemClick(1);
		Intent detail = App.nextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the contact id as the id part of its data URI.
		assertEquals(bob, ContentUris.parseId(detail.getData()));
	}

	@Test
	public void contactDetailShowsNameLabelledNumbersAndCallsATappedNumber() throws Exception {
		App.start();
		// An account exists before the number is tapped; the third test shows that without one,
		// tapping a number starts nothing.
		engine.Accounts.createAccountSimple("<account><username>me</username><host>example.org</host></account>");
		App.idle();
		// The photo bytes come from the app's own portrait image, so the detail screen has real
		// image data to decode into a BitmapDrawable.
		byte[] photo = Files.readAllBytes(Paths.get("src/main/res/drawable/empty_portrait.png"));
		ContactsProvider.add(context, "Carol", photo, "333", "334");
		// opened as HistoryDetailActivity opens it, from the lookup by number
		Cursor c = Contact.Phone.Lookup.query(context.getContentResolver(), "334");
		assertTrue(c.moveToFirst());
		// Columns 0 and 1 of the lookup cursor build the lookup URI that the detail screen
		// receives as its data.
		ContactDetailActivity detail = App.<ContactDetailActivity>open(new Intent(context, ContactDetailActivity.class)
				.setData(Contact.Utils.getLookupUri(c.getLong(0), c.getString(1)))).get();
		c.close();

		assertEquals("Carol", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		assertTrue(((ImageView) detail.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable);
		ListView rows = detail.getListView();
		shadowOf(rows).populateItems();
		// There is one row per number, and the second row holds 334 with the label Mobile.
		assertEquals(2, rows.getCount());
		assertEquals("Mobile", text(rows.getChildAt(1), R.id.label));
		assertEquals("334", text(rows.getChildAt(1), R.id.number));

		while (App.nextStartedActivity() != null)
			;
		shadowOf(rows).performItemClick(1);
		assertEquals(CallActivity.class.getName(), App.nextStartedActivity().getComponent().getClassName());
		// Tapping the row starts CallActivity and leaves exactly one call that has not ended.
		assertEquals(1, Softphone.Calls.getNonTerminalCallCount());
	}

	@Test
	public void contactWithoutPhotoShowsTheEmptyPortraitAndNoAccountRefusesTheCall() {
		App.start();
		long id = ContactsProvider.add(context, "Dan", null, "444");
		ContactDetailActivity detail = App.<ContactDetailActivity>open(new Intent(context, ContactDetailActivity.class)
				.setData(Contact.Utils.getLookupUri(id, null))).get();
		// With no stored photo, the image is the empty_portrait resource, checked through the
		// resource id the drawable was created from.
		assertEquals(R.drawable.empty_portrait,
				shadowOf(((ImageView) detail.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());
		ListView rows = detail.getListView();
		shadowOf(rows).populateItems();
		while (App.nextStartedActivity() != null)
			;
		shadowOf(rows).performItemClick(0);
		// No account was created in this test, so tapping the only number starts no activity and
		// no call.
		assertNull(App.nextStartedActivity());
		assertEquals(0, Softphone.Calls.getNonTerminalCallCount());
	}

	@Test
	public void lookupByNumberGivesTheColumnsInOrder() {
		App.start();
		long id = ContactsProvider.add(context, "Erin", null, "55501");
		Cursor c = Contact.Phone.Lookup.query(context.getContentResolver(), "55501");
		assertTrue(c.moveToFirst());
		// The lookup cursor's columns, in order: 0 contact id, 2 display name, 3 phone type
		// (mobile for a number added this way), 4 label (null here) and 5 the number itself.
		assertEquals(id, c.getLong(0));
		assertEquals("Erin", c.getString(2));
		assertEquals(Phone.TYPE_MOBILE, c.getInt(3));
		assertNull(c.getString(4));
		assertEquals("55501", c.getString(5));
		c.close();
		// A number that no contact has gives an empty cursor, not a null one.
		c = Contact.Phone.Lookup.query(context.getContentResolver(), "999");
		assertFalse(c.moveToFirst());
		c.close();
	}
}
