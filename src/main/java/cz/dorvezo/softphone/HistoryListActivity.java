/*
 * The call history list: records sorted newest first, optionally grouped into rows, with each row
 * named from contacts, quick dial or the record itself. refresh() rebuilds the rows and the
 * adapter whenever CallHistory's version differs from the one last shown. A click remembers the
 * row's newest record id and opens HistoryDetailActivity for a result. RESULT_REMOVED deletes that
 * record and refreshes, and the menu clears all records or only the missed ones before refreshing.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.QuickDialUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * History tab: the call history records, newest first. A click opens HistoryDetailActivity (for a
 * grouped row, of its newest record), which answers RESULT_REMOVED when that record is to be
 * deleted.
 */
public class HistoryListActivity extends BackToCallListActivity
{
    private static final int REQUEST_DETAIL = 1;

    /**
     * Caches the display name per number across getView calls; "" records that no contact or quick
     * dial name exists, so the lookup is not repeated.
     */
    private final HashMap<String, String> mNames = new HashMap<String, String>();
    /**
     * -1 is not a version CallHistory reports here, so the first onResume always builds the list.
     */
    private long mVersion = -1;
    /**
     * Kept between the click and onActivityResult, because the result carries no id.
     */
    private long mSelectedId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_list);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Calls that ended while the tab was away change the version.
        if (mVersion != CallHistory.getVersion())
            refresh();
    }

    private void refresh()
    {
        // The version is stored before reading, so a change that lands during the read shows up as
        // a new version on the next resume.
        mVersion = CallHistory.getVersion();
        CallHistory.Record[] records = CallHistory.getAllRecords();
        // Sorted by date descending, newest first; the grouping below depends on this order.
        Arrays.sort(records, (a, b) -> Long.compare(b.date, a.date));
        // A row holds the consecutive records that group() joins while the setting is on, newest first.
        List<List<CallHistory.Record>> rows = new ArrayList<List<CallHistory.Record>>();
        for (CallHistory.Record r : records) {
            // Each record is compared with the first (newest) record of the current row, not with
            // the previous one. For example, with A, B, C where A.group(B) holds but A.group(C)
            // does not, the rows are [A, B] and [C]. With the setting off, every record gets its
            // own row.
            if (rows.isEmpty() || !Settings.showHistoryListTypeGroup || !rows.get(rows.size() - 1).get(0).group(r))
                rows.add(new ArrayList<CallHistory.Record>());
            rows.get(rows.size() - 1).add(r);
        }
        // Cleared on each rebuild so names reflect contact edits made since the last refresh.
        mNames.clear();
        // A fresh adapter is set on every refresh, and it holds the rows list built above.
        setListAdapter(new ArrayAdapter<List<CallHistory.Record>>(this, R.layout.history_item, rows)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Reused row views are rebound fully by bindRecord, which sets every field and
                // visibility.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.history_item, parent, false);
                bindRecord(view, getItem(position));
                return view;
            }
        });
    }

    private void bindRecord(View view, List<CallHistory.Record> row)
    {
        // The row's first record is the newest; it supplies the name, date, result, number and
        // icon.
        CallHistory.Record r = row.get(0);
        ((TextView) view.findViewById(R.id.name)).setText(getName(r));
        TextView count = (TextView) view.findViewById(R.id.count);
        count.setText(getString(R.string.number_calls_formatter, row.size()));
        // The count appears only for grouped rows, so a single call shows no "1".
        count.setVisibility(row.size() > 1 ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.date)).setText(r.getDateLabel(this));
        TextView result = (TextView) view.findViewById(R.id.result);
        result.setText(r.getResultLabel(this));
        result.setVisibility(Settings.showHistoryListResult ? View.VISIBLE : View.GONE);
        TextView number = (TextView) view.findViewById(R.id.number);
        number.setText(r.number);
        number.setVisibility(Settings.showHistoryListNumber ? View.VISIBLE : View.GONE);
        ((ImageView) view.findViewById(Settings.historyListCallTypeImageResource)).setImageResource(getIcon(r));
    }

    /**
     * The contact's name for the record's number, else its quick-dial name, else the record's
     * title, else the number itself.
     */
    private String getName(CallHistory.Record r)
    {
        // A cached "" counts as found, so numbers without a name are not queried again.
        String name = mNames.get(r.number);
        if (name == null) {
            Cursor c = Contact.Phone.Lookup.query(getContentResolver(), r.number);
            if (c != null) {
                // The third column of the lookup result is taken as the name.
                if (c.moveToFirst())
                    name = c.getString(2);
                c.close();
            }
            if (name == null) {
                QuickDialUtil.QuickDialItem item = QuickDialUtil.queryByNumber(r.number);
                // "" is stored instead of null so the miss is cached.
                name = item == null ? "" : item.name;
            }
            mNames.put(r.number, name);
        }
        // Empty values fall through in order. For example, with no name and no title, the raw
        // number is shown.
        return !TextUtils.isEmpty(name) ? name : !TextUtils.isEmpty(r.title) ? r.title : r.number;
    }

    /** The direction and result icon, as HistoryDetailActivity shows it. */
    static int getIcon(CallHistory.Record r)
    {
        switch (r.result) {
        case accepted:
            return R.drawable.ic_call_incoming;
        case missed:
        case rejected:
            return R.drawable.ic_call_missed;
        case busy:
        case unanswered:
        case canceled:
            return R.drawable.ic_call_failed;
        case answered:
        case initiated:
            return R.drawable.ic_call_outgoing;
        case error:
            // An error shows the missed icon for incoming calls and the failed icon for outgoing
            // ones.
            return r.direction == CallHistory.Direction.incoming ? R.drawable.ic_call_missed : R.drawable.ic_call_failed;
        case forwarded:
            return R.drawable.ic_call_forward;
        default:
            // 0 means no icon for any other result.
            return 0;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Each list item is the row's list of records; its first element is the newest record,
        // whose id goes to the detail screen.
        mSelectedId = ((CallHistory.Record) ((List<?>) l.getItemAtPosition(position)).get(0)).id;
        startActivityForResult(new Intent(this, HistoryDetailActivity.class)
                .putExtra(HistoryDetailActivity.INTENT_EXTRA_ID, mSelectedId), REQUEST_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DETAIL && resultCode == HistoryDetailActivity.RESULT_REMOVED) {
            // Only the single record that was opened is deleted, even when its row grouped
            // several.
            CallHistory.deleteRecord(mSelectedId);
            refresh();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.history_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int res = item.getItemId();
        if (res == R.id.menu_clear_history)
            CallHistory.deleteAllRecords();
        else if (res == R.id.menu_clear_history_missed)
            CallHistory.deleteMissedRecords();
        else
            return super.onOptionsItemSelected(item);
        // Both menu actions change the history, so the list is rebuilt at once instead of waiting
        // for the next version check.
        refresh();
        return true;
    }
}
