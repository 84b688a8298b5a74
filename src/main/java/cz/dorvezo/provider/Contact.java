/*
 * Wraps the platform's ContactsContract for the app. It places a call to a number, and it looks up
 * a phone number's contact either synchronously or through an AsyncQueryHandler, always with the
 * same column order. It also has helpers for photos, phone type labels and conversion between
 * contact id URIs and lookup URIs. Because both lookups share PROJECTION, code that reads the
 * results indexes columns by position.
 */
package cz.dorvezo.provider;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.util.Util;

import java.io.InputStream;

/**
 * The phone's contacts as the app reads them, and placing a call to a number.
 */
public final class Contact {

	public static final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

	/**
	 * Calls the number through the engine on the current network and shows the call screen.
	 */
	public static void call(Activity activity, String number) {
		// The engine places the call before the call screen starts, so that screen finds a call to
		// show on its first refresh.
		Softphone.Calls.call(Util.getNetworkType(), number);
		activity.startActivity(new Intent(activity, CallActivity.class));
	}

	/**
	 * The system's "insert contact" intent.
	 */
	public static final class Insert {
		public static final String ACTION = ContactsContract.Intents.Insert.ACTION;
		public static final String PHONE = ContactsContract.Intents.Insert.PHONE;
	}

	public static final class Phone {
		public static final class Lookup {
			/**
			 * Column order: 0 contact id, 1 lookup key, 2 name, 3 type, 4 label, 5 number.
			 */
			public static final String[] PROJECTION = { PhoneLookup._ID, PhoneLookup.LOOKUP_KEY,
					PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL, PhoneLookup.NUMBER };

			/**
			 * The number is encoded as one path segment, so characters such as '#' or '/' in it
			 * cannot change the URI's structure.
			 */
			private static Uri uri(String number) {
				return Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			}

			/**
			 * Runs on the caller's thread. The caller owns the returned cursor and must close it,
			 * and ContentResolver.query may return null.
			 */
			public static Cursor query(ContentResolver resolver, String number) {
				return resolver.query(uri(number), PROJECTION, null, null, null);
			}

			/**
			 * Returns at once; the cursor arrives in the handler's onQueryComplete together with
			 * the same token and cookie.
			 */
			public static void startQuery(AsyncQueryHandler handler, int token, Object cookie, String number) {
				handler.startQuery(token, cookie, uri(number), PROJECTION, null, null, null);
			}
		}
	}

	public static final class Utils {
		/**
		 * @return the contact's photo, null when it has none
		 */
		public static Bitmap getPhoto(ContentResolver resolver, Uri contactUri) {
			// openContactPhotoInputStream gives null for a contact without a photo, which then
			// yields null here too.
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
			return in == null ? null : BitmapFactory.decodeStream(in);
		}

		/**
		 * @return whether contacts have lookup keys
		 */
		public static boolean hasKey() {
			// Lookup keys came with ContactsContract at API level 5 (ECLAIR), so older platforms
			// report false.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
		}

		public static CharSequence getPhoneLabel(Context context, int type, CharSequence label) {
			return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label);
		}

		/**
		 * @return the lookup URI, or the contact's URI by id when there is no key
		 */
		public static Uri getLookupUri(long id, String key) {
			// A null or empty key falls back to the plain id URI, for example contacts/42.
			if (TextUtils.isEmpty(key))
				return ContentUris.withAppendedId(CONTENT_URI, id);
			return ContactsContract.Contacts.getLookupUri(id, key);
		}

		/**
		 * A lookup URI (contacts/lookup/key/id) becomes contacts/id; any other URI is returned as
		 * it is.
		 */
		public static Uri getContactUri(Uri uri) {
			java.util.List<String> path = uri.getPathSegments();
			// Example: the path of a lookup URI splits into [contacts, lookup, abc, 42], which is
			// four segments with "lookup" second, so the result is contacts/42. The last segment
			// must parse as a long, or parseLong throws NumberFormatException.
			if (path.size() == 4 && ContactsContract.Contacts.CONTENT_LOOKUP_URI.getLastPathSegment().equals(path.get(1)))
				return ContentUris.withAppendedId(CONTENT_URI, Long.parseLong(path.get(3)));
			return uri;
		}
	}
}
