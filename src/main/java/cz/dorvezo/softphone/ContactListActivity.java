/*
 * Lists every contact that has a phone number, one row per contact, with all of its numbers joined
 * by commas. The list is rebuilt from the phone table on each onResume, and the rows are folded by
 * contact id. mContacts backs the adapter and mUris holds each row's lookup URI at the same index,
 * so a tap opens ContactDetailActivity for the matching contact.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.provider.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Contacts tab: one row per contact with its numbers. A tap opens the contact's detail.
 */
public final class ContactListActivity extends BackToCallListActivity {

	private static final String[] PROJECTION = { Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.NUMBER };

	/**
	 * The adapter is bound to this exact list instance in onCreate, so onResume must clear and
	 * refill it rather than replace it.
	 */
	private final ArrayList<Map<String, String>> mContacts = new ArrayList<Map<String, String>>();
	/**
	 * Parallel to mContacts: entry i is the lookup URI for row i, and both are cleared and filled
	 * together.
	 */
	private final ArrayList<Uri> mUris = new ArrayList<Uri>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list);
		setListAdapter(new SimpleAdapter(this, mContacts, R.layout.contact_item,
				new String[] { "name", "number" }, new int[] { R.id.name, R.id.number }));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rows come sorted by name; the numbers of one contact are joined into its row.
		mContacts.clear();
		mUris.clear();
		// -1 acts as "no previous contact", so the first phone row always starts a new contact
		// row.
		long last = -1;
		// Sorting by contact id after name keeps one contact's numbers adjacent even when names
		// repeat. For example, two contacts named the same with ids 5 and 9 come out as 5, 5, 9
		// instead of interleaving, so folding by the previous id works.
		Cursor c = getContentResolver().query(Phone.CONTENT_URI, PROJECTION, null, null,
				Phone.DISPLAY_NAME + ", " + Phone.CONTACT_ID);
		if (c != null) {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				// A repeated id appends to the last row. For example, numbers "111" then "222" for
				// the same contact give "111, 222".
				if (id == last) {
					Map<String, String> row = mContacts.get(mContacts.size() - 1);
					row.put("number", row.get("number") + ", " + c.getString(3));
					continue;
				}
				last = id;
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("name", c.getString(2));
				row.put("number", c.getString(3));
				mContacts.add(row);
				// The lookup key is passed only when hasKey() allows it; otherwise the URI is
				// built from the id alone.
				mUris.add(Contact.Utils.getLookupUri(id, Contact.Utils.hasKey() ? c.getString(1) : null));
			}
			c.close();
		}
		((SimpleAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(this, ContactDetailActivity.class).setData(mUris.get(position)));
	}
}
