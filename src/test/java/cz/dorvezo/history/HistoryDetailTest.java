/*
 * Drives HistoryDetailActivity, the screen for one call history record, under Robolectric. open
 * sends only the record's id, so the record must already be stored, as HistoryListTest.add does;
 * WAV files come from RecordingTest.wav. One test checks a number that belongs to a contact: it
 * expects a call row and a contact row, and tapping the call row dials. The other checks a number
 * with no contact and a recording: it expects three rows, and deleting the recording removes the
 * file, clears the stored field and drops the play row.
 */
package cz.dorvezo.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contacts.ContactsProvider;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.CallHistory.Direction;
import cz.dorvezo.libsoftphone2.CallHistory.Result;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.ContactDetailActivity;
import cz.dorvezo.softphone.HistoryDetailActivity;
import cz.dorvezo.softphone.HistoryDetailItem;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.RecordingActivity;
import host.App;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HistoryDetailTest {

	/**
	 * Only the id travels in the intent. The activity then looks the record up in storage, so it
	 * must already have been added.
	 */
	private static HistoryDetailActivity open(CallHistory.Record r) {
		return App.<HistoryDetailActivity>open(new Intent(RuntimeEnvironment.getApplication(), HistoryDetailActivity.class)
				.putExtra(HistoryDetailActivity.INTENT_EXTRA_ID, r.id)).get();
	}

	@Test
	public void callsBackAndViewsTheContact() {
		CallEndTest.start();
		// The contact is added before the detail screen opens. That is why the call row for 777 is
		// labelled with Bob's name.
		ContactsProvider.add(RuntimeEnvironment.getApplication(), "Bob", null, "777");
		HistoryDetailActivity detail = open(HistoryListTest.add(System.currentTimeMillis(), Result.answered,
				Direction.outgoing, "777", null));
		ListView rows = detail.getListView();
		// A number that belongs to a contact gets two rows: one to call and one whose intent
		// targets ContactDetailActivity.
		assertEquals(2, rows.getCount());
		assertEquals("Call Bob", ((HistoryDetailItem) rows.getItemAtPosition(0)).action);
		assertEquals(ContactDetailActivity.class.getName(),
				((HistoryDetailItem) rows.getItemAtPosition(1)).intent.getComponent().getClassName());

		// Clicking the call row places a call. After idling there is one call group, its first
		// call dials 777, and CallActivity has been started.
		shadowOf(rows).performItemClick(0);
		App.idle();
		assertEquals(1, Softphone.Calls.getGroupCount());
		assertEquals("777", Softphone.Calls.getContact(Softphone.Calls.getCallFromGroup(Softphone.Calls.getGroup(0), 0)).username);
		assertEquals(CallActivity.class.getName(), App.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rowsOfAnUnknownNumberWithRecording() throws Exception {
		App.start();
		File wav = RecordingTest.wav("detail.wav", 1000);
		CallHistory.Record r = HistoryListTest.add(System.currentTimeMillis(), Result.missed, Direction.incoming,
				"555", wav.getPath());
		HistoryDetailActivity detail = open(r);

		assertEquals("Incoming call", ((TextView) detail.findViewById(R.id.type)).getText().toString());
		assertEquals("Missed", ((TextView) detail.findViewById(R.id.duration)).getText().toString());
		ListView rows = detail.getListView();
		// The row views are laid out so that the number shown in row 0 can be read.
		shadowOf(rows).populateItems();
		// An unknown number with a recording gets three rows: call again, create a contact with
		// the number, and play the recording.
		assertEquals(3, rows.getCount());
		HistoryDetailItem call = (HistoryDetailItem) rows.getItemAtPosition(0);
		assertEquals(detail.getString(R.string.call_again), call.action);
		assertEquals("555", ((TextView) rows.getChildAt(0).findViewById(R.id.number)).getText().toString());
		Intent create = ((HistoryDetailItem) rows.getItemAtPosition(1)).intent;
		assertEquals(Contact.Insert.ACTION, create.getAction());
		assertEquals("555", create.getStringExtra(Contact.Insert.PHONE));

		// Row 2 is the play row. It starts RecordingActivity with the file's path.
		shadowOf(rows).performItemClick(2);
		Intent play = App.nextStartedActivity();
		assertEquals(RecordingActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(wav.getPath(), play.getStringExtra(RecordingActivity.EXTRA_WAV_FILE));

		// Deleting the recording removes the file and clears the stored record's recording field.
		// The play row also disappears, leaving two rows.
		shadowOf(detail).clickMenuItem(R.id.menu_delete_recording);
		assertFalse(wav.exists());
		assertNull(CallHistory.getRecord(r.id).recording);
		assertEquals(2, rows.getCount());
	}
}
