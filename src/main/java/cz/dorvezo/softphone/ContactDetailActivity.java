/*
 * Shows one contact found by the intent's data URI: its display name and photo on top, and a list
 * of its phone numbers with type labels that call the number when tapped. onCreate reads the
 * contact row first and keeps its _ID, then uses that id for both the photo and the phone rows.
 * mNumbers backs the list adapter, and a tapped position indexes it directly.
 */
package cz.dorvezo.softphone;

import android.app.Dialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One contact, opened with its lookup URI as data: name, photo and each number with its type
 * label. A tap on a number calls it.
 */
public final class ContactDetailActivity extends BackToCallListActivity {

	/**
	 * One map per phone row, holding the keys "number" and "label". List positions match indexes
	 * here, because the SimpleAdapter is built over this same list.
	 */
	private final ArrayList<Map<String, String>> mNumbers = new ArrayList<Map<String, String>>();

	@Override
	protected Dialog onCreateDialog(int id) {
		// Call error dialog ids are handled by Util; any id it returns null for falls through to
		// the base activity.
		Dialog d = Util.createCallErrorDialog(id, this);
		if (d == null) {
			d = super.onCreateDialog(id);
		}
		return d;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_detail);

		Cursor c = getContentResolver().query(getIntent().getData(),
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		// A null cursor or an empty result ends the activity before any view is filled, so the
		// list never appears half built.
		if (c == null || !c.moveToFirst()) {
			// the contact is gone
			if (c != null)
				c.close();
			finish();
			return;
		}
		// Column 0 is _ID, which keys both the photo URI and the phone query below.
		long id = c.getLong(0);
		((TextView) findViewById(R.id.name)).setText(c.getString(1));
		c.close();

		// When no photo comes back, the placeholder portrait is shown so the view never keeps
		// stale content.
		Bitmap photo = Contact.Utils.getPhoto(getContentResolver(), ContentUris.withAppendedId(Contact.CONTENT_URI, id));
		ImageView photoView = (ImageView) findViewById(R.id.photo);
		if (photo != null)
			photoView.setImageBitmap(photo);
		else
			photoView.setImageResource(R.drawable.empty_portrait);

		// Phone rows are matched on CONTACT_ID as a bound argument, so the id is passed as a
		// string.
		c = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL },
				Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null);
		while (c.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("number", c.getString(0));
			// The type code and custom label are turned into display text here, so the adapter
			// only ever sees plain strings.
			row.put("label", Contact.Utils.getPhoneLabel(this, c.getInt(1), c.getString(2)).toString());
			mNumbers.add(row);
		}
		c.close();
		setListAdapter(new SimpleAdapter(this, mNumbers, R.layout.contact_detail_item,
				new String[] { "label", "number" }, new int[] { R.id.label, R.id.number }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The dialer's own checks pass false here; when canCall refuses, the tap does nothing.
		if (Util.canCall(false, this)) {
			Contact.call(this, mNumbers.get(position).get("number"));
		}
	}
}
