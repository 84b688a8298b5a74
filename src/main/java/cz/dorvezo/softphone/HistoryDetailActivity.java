/*
 * Shows one call-history record, chosen by the id in the intent. It displays a photo, the record's
 * type, time and duration, and a list of actions. The adapter always holds the call row at
 * position 0 and the contact row at position 1, plus a recording row at 2 when the record has one.
 * bindContact fills rows 0 and 1 from a contacts cursor looked up by number, falling back to
 * QuickDial and then to the bare number. Cursor observers re-run bindContact when contact data
 * changes, and the lifecycle methods requery, deactivate and close that cursor.
 */
package cz.dorvezo.softphone;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.Util;

public final class HistoryDetailActivity extends BackToCallListActivity
{
    public static final String INTENT_EXTRA_ID = "id";
    /**
     * Equal to RESULT_FIRST_USER, so the caller can tell removal apart from RESULT_OK and
     * RESULT_CANCELED.
     */
    public static final int RESULT_REMOVED = RESULT_FIRST_USER;

    private CallHistory.Record mRecord;
    private ArrayAdapter<HistoryDetailItem> mAdapter;
    private ContentResolver mContentResolver;
    private Cursor mCursor;
    private ImageView mPhotoView;

    @Override
    protected Dialog onCreateDialog(int id)
    {
	       // A null result means the id is not a call-error dialog, so the base class handles it.
	       Dialog d = Util.createCallErrorDialog(id, this);
	        if (d == null) {
	            d = super.onCreateDialog(id);
	        }
	        return d;
    }
    @Override
	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        SoftphoneApplication.start();
        long id = getIntent().getLongExtra(INTENT_EXTRA_ID, 0);
        // 0 is the default when the extra is missing, so a missing id closes the screen
        // immediately.
        if (id == 0)
        {
            finish();
            return;
        }
        mRecord = CallHistory.getRecord(id);
        if (mRecord == null)
        {
            finish();
            return;
        }
        
        setContentView(R.layout.history_detail);

        mPhotoView = (ImageView) findViewById(R.id.photo);
        
        mContentResolver = getContentResolver();
        
        mAdapter = new HistoryDetailAdapter(this, R.layout.history_detail_item, R.id.action);
        // Turned off so each add below does not refresh the list; a single notifyDataSetChanged
        // follows the adds.
        mAdapter.setNotifyOnChange(false);
        
        // Placeholder rows: position 0 (call) and 1 (contact) get their text, number and intent
        // from bindContact. Positions 0, 1 and 2 are relied on by onListItemClick, onKeyDown and
        // the delete-recording menu.
        mAdapter.add(new HistoryDetailItem(android.R.drawable.sym_action_call));
        mAdapter.add(new HistoryDetailItem());

        if (mRecord.recording != null) {
        	HistoryDetailItem item = new HistoryDetailItem();
        	item.icon = R.drawable.recording;
        	item.action = getString(R.string.menu_play_recording);
        	item.intent = new Intent(this, RecordingActivity.class)
        		.putExtra(RecordingActivity.EXTRA_WAV_FILE, mRecord.recording);
        	mAdapter.add(item);
        }
        
        mAdapter.notifyDataSetChanged();
        setListAdapter(mAdapter);

        // The cursor is matched against the record's number. A null cursor closes the activity
        // even though the record exists.
        mCursor = Contact.Phone.Lookup.query(mContentResolver, mRecord.number);

        if (mCursor == null)
        {
            finish();
            return;
        }
        
        mCursor.registerContentObserver(new ContentObserver(new Handler())
            {
                @Override public void onChange(boolean selfChange)
                {
                    // requery so that the data set observer rebinds the contact
                    mCursor.requery();
                }
            });
        
        // Fires after each requery, whether from onRestart or from the content observer, and
        // rebinds rows 0 and 1.
        mCursor.registerDataSetObserver(new DataSetObserver()
            {
                @Override public void onChanged()
                {
                    bindContact();
                }
            });

        bindContact();
        bindRecord();
    }

    @Override
	protected void onRestart()
    {
        super.onRestart();
        
        // mCursor is null when onCreate finished early. Otherwise this refreshes the cursor that
        // onStop deactivated.
        if (mCursor != null)
            mCursor.requery();
    }

    @Override
	protected void onStop()
    {
        super.onStop();
        
        if (mCursor != null)
            mCursor.deactivate();
    }

    @Override
	protected void onDestroy()
    {
        super.onDestroy();

        // Also runs after an early finish in onCreate, hence the null check.
        if (mCursor != null)
            mCursor.close();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.history_detail, menu);
        // The delete-recording item is shown only when the record has a non-empty recording path,
        // which is also the case that added row 2.
        menu.findItem(R.id.menu_delete_recording).setVisible(!TextUtils.isEmpty(mRecord.recording));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        final int res = item.getItemId();

        if (res == R.id.menu_remove_history)
        {
            // Only reports RESULT_REMOVED and closes; nothing is removed from CallHistory here.
            setResult(RESULT_REMOVED);
            finish();
            return true;
        }

        if (res == R.id.menu_delete_recording)
        {
        	item.setVisible(false);
            // Row 2 is the recording row. notifyDataSetChanged in onCreate reset ArrayAdapter's
            // notify flag to true, so this remove refreshes the list by itself.
            mAdapter.remove(mAdapter.getItem(2));
            CallHistory.deleteRecording(mRecord.id);
        	return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
	protected void onListItemClick(final ListView l, final View view, final int position, final long id)
    {
        final HistoryDetailItem item = mAdapter.getItem(position);

        // Row 0 dials only if Util.canCall allows it; every other row launches the intent that
        // bindContact or onCreate attached to it.
        if (position == 0)
        {
            if (Util.canCall(false, this)) {
                Contact.call(this, item.number);
            }
        }
        else
            startActivity(item.intent);
    }
    
    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_CALL:
            // The call key dials row 0's number directly, without the canCall check used for list
            // clicks.
            Contact.call(this, mAdapter.getItem(0).number);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void bindContact()
    {
        Bitmap photo;
        HistoryDetailItem call = mAdapter.getItem(0);
        HistoryDetailItem contact = mAdapter.getItem(1);
        
        // Expected columns: 0 contact id, 1 lookup key (read only when Contact.Utils.hasKey), 2
        // name, 3 phone type, 4 custom label, 5 number. Only the first matching row is used.
        if (mCursor.moveToFirst())
        {
            String key = null;
            final long id = mCursor.getLong(0);
            if (Contact.Utils.hasKey())
                key = mCursor.getString(1);
            final String name = mCursor.getString(2);
            final int type = mCursor.getInt(3);
            final String label = mCursor.getString(4);
            call.action = String.format(getString(R.string.call_number), name);
            call.label = Contact.Utils.getPhoneLabel(this, type, label).toString();
            // Uses the number as stored in the contact, which may be written differently from
            // mRecord.number.
            call.number = mCursor.getString(5);

            contact.icon = R.drawable.sym_action_view_contact;
            contact.action = getString(R.string.menu_view_contact);
            contact.intent = new Intent(HistoryDetailActivity.this, ContactDetailActivity.class)
                .setData(Contact.Utils.getLookupUri(id, key));

            photo = Contact.Utils.getPhoto(mContentResolver, ContentUris.withAppendedId(Contact.CONTENT_URI, id));
        }
        else
        {
            /*
             * If the contact for a number is not found, try QuickDial.
             */
            QuickDialUtil.QuickDialItem item = QuickDialUtil.queryByNumber(mRecord.number);
            // A QuickDial match gives a named call row but still offers to create a contact for
            // the record's number.
            if (item != null) {
            	call.action = String.format(
            			getString(R.string.call_number), item.name);
            	call.label = item.label;
            	call.number = item.number;
            	contact.icon = R.drawable.sym_action_add;
            	contact.action = getString(R.string.menu_create_contact);
            	contact.intent = new Intent(Contact.Insert.ACTION,
            			Contact.CONTENT_URI).putExtra(Contact.Insert.PHONE,
            					mRecord.number);
            	photo = QuickDialUtil.loadPhoto(this, item.getPhotoFile());
            }
            else {
            	// With no match anywhere, row 0 redials the raw number with no label.
            	call.action = getString(R.string.call_again);
            	call.label = null;
            	call.number = mRecord.number;
            	contact.icon = R.drawable.sym_action_add;
            	contact.action = getString(R.string.menu_create_contact);
            	contact.intent = new Intent(Contact.Insert.ACTION,
            			Contact.CONTENT_URI).putExtra(Contact.Insert.PHONE,
            					mRecord.number);
            	photo = null;
            }
        }

        if (photo != null) {
            mPhotoView.setImageBitmap(photo);
        } else {
            // Without a contact or QuickDial photo, the configured empty portrait is shown.
            mPhotoView.setImageResource(Settings.historyDetailEmptyPortrait);
        }
        
        // One refresh after both rows are updated, since automatic notify was turned off in
        // onCreate.
        mAdapter.notifyDataSetChanged();
    }
    
    private void bindRecord()
    {
        final TextView typeView = (TextView) findViewById(R.id.type);
        final TextView timeView = (TextView) findViewById(R.id.time);
        final TextView durationView = (TextView) findViewById(R.id.duration);

        final int dir;

        

        // Maps the result to a direction icon and a second line. Connected calls show a duration:
        // accepted uses the incoming icon, answered and initiated use outgoing. Failed calls show
        // the result label instead. For error, the icon depends on direction: an incoming error
        // shows the missed icon.
        switch (mRecord.result)
        {
        case accepted:
        	dir = R.drawable.ic_call_incoming;
        	durationView.setText(mRecord.getDurationLabel());
        	break;
        case missed:
        case rejected:
        	dir = R.drawable.ic_call_missed;
        	durationView.setText(mRecord.getResultLabel(this));
            break;
        case busy:
        case unanswered:
            case canceled:
            	dir = R.drawable.ic_call_failed;
            	durationView.setText(mRecord.getResultLabel(this));
            	break;
        case answered:
        case initiated:
        	dir = R.drawable.ic_call_outgoing;
        	durationView.setText(mRecord.getDurationLabel());
            break;
        case error:
        	if (mRecord.direction == CallHistory.Direction.incoming)
        		dir = R.drawable.ic_call_missed;
        	else
        		dir = R.drawable.ic_call_failed;
        	durationView.setText(mRecord.getResultLabel(this));
        	break;
        case forwarded:
            dir = R.drawable.ic_call_forward;
        	durationView.setText(mRecord.getDurationLabel());
            break;
        default:
            // An unlisted result gets no icon, and the duration view keeps whatever text the
            // layout gave it.
            dir = 0;
        }

        typeView.setCompoundDrawablesWithIntrinsicBounds(dir, 0, 0, 0);
        // The type text depends only on direction, while the icon above depends mostly on result.
        typeView.setText(mRecord.direction == CallHistory.Direction.incoming ? R.string.incoming_call : R.string.outgoing_call);
        timeView.setText(mRecord.getTimeLabel(this));
    }
}
