/*
 * Stand-in for the phone's contacts database (a device part): a ContentProvider for the contacts
 * authority that keeps its contacts in memory. It answers the queries that the app makes (contacts,
 * a contact by id or lookup key and its photo, phone rows, phone lookup by number), with simple
 * "col = value", "col like value" selections joined by and/or, and takes inserts of raw contacts
 * and of their name, phone and photo data rows, as the system's provider does.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, LOOKUP = 4, LOOKUP_ID = 5,
			PHONES = 6, PHONE_LOOKUP = 7, RAW_CONTACTS = 8, DATA = 9;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "contacts/lookup/*", LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", LOOKUP_ID);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "data", DATA);
	}

	private static final String[] CONTACT_COLUMNS = { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME,
			Contacts.HAS_PHONE_NUMBER };
	private static final String[] PHONE_COLUMNS = { Phone._ID, Phone.CONTACT_ID, Phone.RAW_CONTACT_ID,
			Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.MIMETYPE, Phone.NUMBER, Phone.TYPE, Phone.LABEL };
	private static final String[] LOOKUP_COLUMNS = { PhoneLookup._ID, PhoneLookup.LOOKUP_KEY,
			PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL, PhoneLookup.NUMBER };

	/** Contacts by id (one raw contact each): _id, lookup, display_name, data15 (photo). */
	private final Map<Long, Map<String, Object>> mContacts = new HashMap<Long, Map<String, Object>>();
	/** Phone data rows: _id, contact_id, data1 (number), data2 (type), data3 (label). */
	private final List<Map<String, Object>> mPhones = new ArrayList<Map<String, Object>>();
	private long mNextId = 1;

	/**
	 * Adds a contact through the resolver, as a contacts app would: a raw contact, its name, its
	 * photo (when given) and each number as a mobile number. Returns the contact's id.
	 */
	public static long add(Context context, String name, byte[] photo, String... numbers) {
		ContentResolver r = context.getContentResolver();
		long id = ContentUris.parseId(r.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		r.insert(ContactsContract.Data.CONTENT_URI, v);
		if (photo != null) {
			v.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			v.put(Photo.PHOTO, photo);
			r.insert(ContactsContract.Data.CONTENT_URI, v);
		}
		for (String number : numbers) {
			v.clear();
			v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
			v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			v.put(Phone.NUMBER, number);
			v.put(Phone.TYPE, Phone.TYPE_MOBILE);
			r.insert(ContactsContract.Data.CONTENT_URI, v);
		}
		return id;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		String[] columns;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
		case CONTACT:
		case LOOKUP:
		case LOOKUP_ID:
			columns = CONTACT_COLUMNS;
			for (Map<String, Object> c : mContacts.values())
				if (isContact(uri, c))
					rows.add(contactRow(c));
			break;
		case CONTACT_PHOTO:
			columns = new String[] { Photo.PHOTO };
			Map<String, Object> c = mContacts.get(Long.parseLong(uri.getPathSegments().get(1)));
			if (c != null && c.get(Photo.PHOTO) != null)
				rows.add(c);
			break;
		case PHONES:
			columns = PHONE_COLUMNS;
			for (Map<String, Object> p : mPhones)
				rows.add(phoneRow(p));
			break;
		case PHONE_LOOKUP:
			columns = LOOKUP_COLUMNS;
			// Numbers match here only when they are equal after spaces, parentheses and dashes are
			// dropped, whereas the system's phone lookup compares numbers loosely, for example
			// across differing international prefixes.
			String number = plain(uri.getLastPathSegment());
			for (Map<String, Object> p : mPhones)
				if (number.equals(plain((String) p.get(Phone.NUMBER)))) {
					Map<String, Object> row = contactRow(mContacts.get(p.get(Phone.CONTACT_ID)));
					row.put(PhoneLookup.TYPE, p.get(Phone.TYPE));
					row.put(PhoneLookup.LABEL, p.get(Phone.LABEL));
					row.put(PhoneLookup.NUMBER, p.get(Phone.NUMBER));
					rows.add(row);
				}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (projection == null)
			projection = columns;
		for (String col : projection)
			if (!Arrays.asList(columns).contains(col))
				throw new IllegalArgumentException("no such column: " + col);

		List<List<Term>> where = parse(selection, selectionArgs);
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : sort(rows, sortOrder)) {
			if (!matches(row, where, columns))
				continue;
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		Uri result;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS: {
			// Given values such as account name and type are ignored, and each raw contact becomes
			// its own contact under the same id. The system provider aggregates raw contacts into
			// contacts with ids of their own.
			long id = mNextId++;
			Map<String, Object> c = new HashMap<String, Object>();
			c.put(Contacts._ID, id);
			c.put(Contacts.LOOKUP_KEY, "key" + id);
			mContacts.put(id, c);
			result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
			break;
		}
		case DATA: {
			Map<String, Object> c = mContacts.get(values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
			if (c == null)
				throw new IllegalArgumentException("no raw contact " + values);
			String type = values.getAsString(ContactsContract.Data.MIMETYPE);
			long id = mNextId++;
			if (StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
				// Only the given display name is kept; the system provider also builds it from
				// given and family name parts, which are ignored here.
				c.put(Contacts.DISPLAY_NAME, values.getAsString(StructuredName.DISPLAY_NAME));
			} else if (Phone.CONTENT_ITEM_TYPE.equals(type)) {
				Map<String, Object> p = new HashMap<String, Object>();
				p.put(Phone._ID, id);
				p.put(Phone.CONTACT_ID, c.get(Contacts._ID));
				p.put(Phone.NUMBER, values.getAsString(Phone.NUMBER));
				p.put(Phone.TYPE, values.containsKey(Phone.TYPE) ? values.getAsInteger(Phone.TYPE) : Phone.TYPE_OTHER);
				p.put(Phone.LABEL, values.getAsString(Phone.LABEL));
				mPhones.add(p);
			} else if (Photo.CONTENT_ITEM_TYPE.equals(type)) {
				c.put(Photo.PHOTO, values.getAsByteArray(Photo.PHOTO));
			} else {
				// Only name, phone and photo rows are taken, while the system provider stores data
				// rows of any MIME type.
				throw new IllegalArgumentException("unsupported mimetype " + type);
			}
			result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return result;
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, whereas the system provider returns the MIME type of the contact, raw
		// contact or data URI.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update throws here, while the system provider updates contacts and data rows.
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Every delete throws here, while the system provider removes contacts and rows.
		throw new UnsupportedOperationException("delete " + uri);
	}

	private static boolean isContact(Uri uri, Map<String, Object> c) {
		List<String> path = uri.getPathSegments();
		switch (MATCHER.match(uri)) {
		case CONTACT:
			return c.get(Contacts._ID).equals(Long.parseLong(path.get(1)));
		case LOOKUP:
			return c.get(Contacts.LOOKUP_KEY).equals(path.get(2));
		case LOOKUP_ID:
			// as the system's provider does, a stale key still finds the contact by its id
			return c.get(Contacts.LOOKUP_KEY).equals(path.get(2))
					|| c.get(Contacts._ID).equals(Long.parseLong(path.get(3)));
		default:
			return true;
		}
	}

	private Map<String, Object> contactRow(Map<String, Object> c) {
		Map<String, Object> row = new HashMap<String, Object>(c);
		int phones = 0;
		for (Map<String, Object> p : mPhones)
			if (p.get(Phone.CONTACT_ID).equals(c.get(Contacts._ID)))
				phones = 1;
		row.put(Contacts.HAS_PHONE_NUMBER, phones);
		return row;
	}

	private Map<String, Object> phoneRow(Map<String, Object> p) {
		Map<String, Object> c = mContacts.get(p.get(Phone.CONTACT_ID));
		Map<String, Object> row = new HashMap<String, Object>(p);
		row.put(Phone.RAW_CONTACT_ID, p.get(Phone.CONTACT_ID));
		row.put(Phone.LOOKUP_KEY, c.get(Contacts.LOOKUP_KEY));
		row.put(Phone.DISPLAY_NAME, c.get(Contacts.DISPLAY_NAME));
		row.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		return row;
	}

	/** A number without the separators that people type into it. */
	private static String plain(String number) {
		return number == null ? "" : number.replaceAll("[\\s()-]", "");
	}

	private static final class Term {
		String column;
		boolean like;
		String value;
	}

	private static final Pattern TERM = Pattern.compile(
			"\\(?\\s*(\\w+)\\s*(=|like)\\s*(\\?|'[^']*'|[^\\s)]+)\\s*\\)?", Pattern.CASE_INSENSITIVE);

	/** An or-list of and-lists of terms; args fill the ? in the order they are written. */
	private static List<List<Term>> parse(String selection, String[] args) {
		List<List<Term>> or = new ArrayList<List<Term>>();
		if (selection == null || selection.trim().isEmpty())
			return or;
		int arg = 0;
		for (String alternative : selection.trim().split("(?i)\\s+or\\s+")) {
			List<Term> and = new ArrayList<Term>();
			for (String s : alternative.split("(?i)\\s+and\\s+")) {
				Matcher m = TERM.matcher(s.trim());
				// Only column = value and column like value terms joined by and/or are understood;
				// other SQL that SQLite accepts, such as <, in or nested brackets, throws here.
				if (!m.matches())
					throw new IllegalArgumentException("unsupported selection: " + selection);
				Term t = new Term();
				t.column = m.group(1);
				t.like = m.group(2).equalsIgnoreCase("like");
				String v = m.group(3);
				t.value = v.equals("?") ? args[arg++] : v.startsWith("'") ? v.substring(1, v.length() - 1) : v;
				and.add(t);
			}
			or.add(and);
		}
		return or;
	}

	private static boolean matches(Map<String, Object> row, List<List<Term>> where, String[] columns) {
		if (where.isEmpty())
			return true;
		for (List<Term> and : where) {
			boolean all = true;
			for (Term t : and) {
				if (!Arrays.asList(columns).contains(t.column))
					throw new IllegalArgumentException("no such column: " + t.column);
				Object v = row.get(t.column);
				String s = v == null ? null : String.valueOf(v);
				if (s == null || !(t.like ? likeMatches(s, t.value) : s.equals(t.value)))
					all = false;
			}
			if (all)
				return true;
		}
		return false;
	}

	/** SQL LIKE: % any run, _ any one character, letters in any case. */
	private static boolean likeMatches(String s, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char ch : pattern.toCharArray())
			re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s).matches();
	}

	/** Sorts by "col [asc|desc], ..."; a COLLATE clause is taken as case-insensitive order. */
	private static List<Map<String, Object>> sort(List<Map<String, Object>> rows, String sortOrder) {
		if (sortOrder == null)
			return rows;
		for (String[] key : reversed(sortOrder.split(","))) {
			final String col = key[0];
			final boolean desc = key[key.length - 1].equalsIgnoreCase("desc");
			Collections.sort(rows, (a, b) -> {
				Object x = a.get(col), y = b.get(col);
				int r = x instanceof Number && y instanceof Number
						? Long.compare(((Number) x).longValue(), ((Number) y).longValue())
						: String.valueOf(x).compareToIgnoreCase(String.valueOf(y));
				return desc ? -r : r;
			});
		}
		return rows;
	}

	/** The sort keys, split into words, last first (a stable sort by each key in turn). */
	private static List<String[]> reversed(String[] keys) {
		List<String[]> list = new ArrayList<String[]>();
		for (String k : keys)
			list.add(0, k.trim().split("\\s+"));
		return list;
	}
}
