/*
 * Static helpers for the SMS screens. Contact lookups by number go through
 * Contact.Phone.Lookup.query and read one cursor column, or use the same first row for the name,
 * id and key. Lookup by name queries the phone table with PHONE_PROJECTION. updateNumberSMSUnread
 * needs the main tab screen running and does nothing without it. createMessage builds an outgoing
 * SMS.Message from the engine's default account. The call and contact helpers start activities on
 * behalf of an SMS screen.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.ContactDetailActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;

import java.util.List;

/**
 * Helpers of the SMS screens: the feature switch, the unread badge, sounds, contact lookups by
 * number and new outgoing messages.
 */
public final class SMSUtil {

	/**
	 * These are the ids taken by playSound. SMALL plays the received sound at half volume, LARGE
	 * at full volume.
	 */
	public static final int ID_SOUND_SMS_INCOMING_SMALL = 0;
	public static final int ID_SOUND_SMS_INCOMING_LARGE = 1;
	public static final int ID_SOUND_SMS_OUTCOMING = 2;

	/**
	 * Columns of a picked contact: 0 contact id, 1 name.
	 */
	public static final String[] CONTACT_PROJECTION = { ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME };

	/**
	 * Columns of phone rows: 0 row id (CursorAdapter needs it), 1 lookup key, 2 name, 3 contact id,
	 * 4 type, 5 number.
	 */
	public static final String[] PHONE_PROJECTION = { ContactsContract.CommonDataKinds.Phone._ID,
			ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.CommonDataKinds.Phone.NUMBER };

	/**
	 * The private constructor means the class is never instantiated; all members are static.
	 */
	private SMSUtil() {
	}

	public static boolean isEnabled() {
		return Settings.Features.isSMSEnabled;
	}

	/**
	 * Shows the engine's total unread count on the SMS tab of the main screen, hidden at zero.
	 */
	public static void updateNumberSMSUnread() {
		MainTabActivity main = MainTabActivity.instance;
		// When the main tab screen is not running, there is no badge to update.
		if (main == null)
			return;
		// The badge lives inside the SMS tab's indicator view of the main screen.
		TextView count = (TextView) main.getTabWidget().getChildTabViewAt(MainTabActivity.TAB_INDEX_SMS)
				.findViewById(R.id.count_sms);
		int unread = InstanceEx.Messaging.getTotalUnreadCount();
		count.setText(String.valueOf(unread));
		count.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Plays the sent sound, or the received one: at full volume for a notice, at half volume while
	 * the conversation is on screen.
	 */
	public static void playSound(Context context, int id) {
		// Only ID_SOUND_SMS_OUTCOMING picks the sent sound; every other id plays the received one.
		MediaPlayer player = MediaPlayer.create(context,
				id == ID_SOUND_SMS_OUTCOMING ? R.raw.sent_message : R.raw.received_message);
		// create gives null when the sound cannot be played
		if (player == null)
			return;
		// Only the small incoming id is halved; the others keep the player's default full volume.
		if (id == ID_SOUND_SMS_INCOMING_SMALL)
			player.setVolume(0.5f, 0.5f);
		// The player releases itself when the sound ends, since no field keeps a reference to it.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	/**
	 * One column of the contact that has the number, null when no contact has it.
	 */
	private static String lookup(Context context, String number, int column) {
		// The column index refers to the cursor returned by Contact.Phone.Lookup.query. The
		// callers use 0 for the id, 1 for the lookup key and 2 for the name.
		Cursor c = Contact.Phone.Lookup.query(context.getContentResolver(), number);
		if (c == null)
			return null;
		try {
			// Only the first row counts when several contacts share the number.
			return c.moveToFirst() ? c.getString(column) : null;
		} finally {
			// The finally block closes the cursor on every path, including a failing getString.
			c.close();
		}
	}

	public static String getContactName(Context context, String number) {
		return lookup(context, number, 2);
	}

	public static long getContactId(Context context, String number) {
		String id = lookup(context, number, 0);
		// 0 stands for no contact. A non-numeric column would make parseLong throw.
		return id == null ? 0 : Long.parseLong(id);
	}

	public static String getContactKey(Context context, String number) {
		return lookup(context, number, 1);
	}

	/**
	 * The number of the contact with that name, null when there is none.
	 */
	public static String getContactNumber(Context context, String name) {
		// LIKE with no wildcards matches the whole name, case-insensitive for ASCII in SQLite, so
		// "john" finds "John". Column 5 is the number in PHONE_PROJECTION.
		Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				PHONE_PROJECTION, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?",
				new String[] { name }, null);
		if (c == null)
			return null;
		try {
			return c.moveToFirst() ? c.getString(5) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * The contact names of the numbers, or the numbers where no contact has them, joined by ", ".
	 */
	public static String getContactString(Context context, List<String> numbers) {
		StringBuilder s = new StringBuilder();
		for (String number : numbers) {
			String name = getContactName(context, number);
			// The separator goes before every entry but the first. For example, ["123", "456"],
			// where only 456 belongs to Bob, gives "123, Bob". An empty list gives "".
			if (s.length() > 0)
				s.append(", ");
			s.append(name == null ? number : name);
		}
		return s.toString();
	}

	/**
	 * A new outgoing message to the numbers, dated now, from the default account.
	 */
	public static SMS.Message createMessage(String text, List<String> numbers) {
		SMS.Message message = SMS.Message.create();
		message.setText(text);
		// The sent date is the creation time in milliseconds.
		message.setSentDate(System.currentTimeMillis());
		message.setDirection(SMS.Direction.outgoing);
		// The account is the default one at the time of creation, not at sending.
		message.setAccountId(InstanceEx.Registration.getDefaultAccountId());
		for (String number : numbers)
			message.addRecipient(new SMS.Recipient(number));
		return message;
	}

	public static void addToContact(Activity activity, String number) {
		// Opens the system contact editor with the number filled in.
		activity.startActivity(new Intent(Contact.Insert.ACTION, Contact.CONTENT_URI).putExtra(
				Contact.Insert.PHONE, number));
	}

	public static void viewContact(Activity activity, String number) {
		// The id and the key come from two separate lookups of the same number. When no contact
		// matches, the id is 0 and the key is null.
		activity.startActivity(new Intent(activity, ContactDetailActivity.class).setData(Contact.Utils
				.getLookupUri(getContactId(activity, number), getContactKey(activity, number))));
	}

	public static void sipCall(Activity activity, String number) {
		// The call starts only when Util.canCall allows it.
		if (Util.canCall(false, activity))
			Contact.call(activity, number);
	}
}
