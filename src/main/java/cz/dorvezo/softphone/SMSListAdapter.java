/*
 * Adapts a list of SMS conversation messages to rows that show an unread marker, recipient names,
 * the message text and a relative date label. Rows are inflated once and reused through a
 * ViewHolder stored in the row's tag, and each bind refreshes the holder's fields from the message
 * at that position. A click on a row's inner layout opens the message thread for the recipients
 * kept in the holder.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.util.SMSUtil;

import java.util.ArrayList;
import java.util.List;

public class SMSListAdapter extends ArrayAdapter<SMS.Message> implements
		View.OnClickListener {

	private List<SMS.Message> mItems = new ArrayList<SMS.Message>();
	private final Activity mActivity;

	public SMSListAdapter(Activity activity, List<SMS.Message> items) {
		super(activity, R.layout.message_item, items);
		// The caller's list is kept as given, so the rows show exactly its contents.
		mItems = items;
		mActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHolder viewHolder;

		// Inflation and child lookups happen only for new rows; a reused row takes its holder from
		// the tag.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.sms_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.rowId = (LinearLayout) rowView.findViewById(R.id.rowId);
			viewHolder.status = (ImageView) rowView.findViewById(R.id.status);
			viewHolder.name = (TextView) rowView.findViewById(R.id.name);
			viewHolder.text = (TextView) rowView
					.findViewById(R.id.text_message);
			viewHolder.date = (TextView) rowView.findViewById(R.id.time);
			// The click listener is attached once per inflated row, so reused rows keep it.
			viewHolder.rowId.setOnClickListener(this);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		SMS.Message msg = mItems.get(position);
		if (msg != null) {
			// The unread marker becomes INVISIBLE rather than GONE, so the row layout keeps the
			// same shape whether or not it has unread messages.
			if (msg.getUnreadCount() == 0) {
				viewHolder.status.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.status.setVisibility(View.VISIBLE);
			}
			String recipients = msg.getRecipientTitles();
			viewHolder.name.setText(getAddresses(recipients));
			// The recipients are stored in the holder so a click can open the matching thread
			// without knowing the position.
			viewHolder.number = msg.getRecipients();
			viewHolder.text.setText(msg.getText());
			viewHolder.date.setText(getDateLabel(mActivity.getApplicationContext(),
					msg.getSentDate()));
		} else {
			rowView = null;
		}

		return rowView;
	}

	public String getAddresses(String recipients) {

		String addresses = "";
		String[] list = recipients.split(",");
		int n = list.length;
		for (int i = 0; i < n; i++) {
			String name = SMSUtil.getContactName(mActivity, list[i]);
			if (name == null) {
				name = list[i];
			}
			addresses += name + ",";
		}
		if (!addresses.equals("")) {
			addresses = addresses.substring(0, addresses.length() - 1);
		}
		return addresses;
	}

	/**
	 * Picks a label by age relative to the start of today: time of day for today, the yesterday
	 * string for the previous day, the weekday within the past week, and the date for anything
	 * older.
	 */
	public String getDateLabel(Context context, long timestamp) {
		Time treshold = new Time();
		treshold.setToNow();
		// Zeroing the time fields turns the current time into today's midnight, the first
		// threshold.
		treshold.hour = 0;
		treshold.minute = 0;
		treshold.second = 0;
		String label;
		if (timestamp >= treshold.toMillis(false)) {
			label = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM
					| DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);
		} else {
			// Moves the threshold back one day to yesterday's midnight.
			treshold.monthDay -= 1;
			if (timestamp >= treshold.toMillis(true)) {
				label = context.getString(R.string.yesterday);
			} else {
				// The threshold is now seven days before today's midnight. For example, a message
				// sent three days ago is past it and shows its weekday, while one sent ten days
				// ago shows its date.
				treshold.monthDay -= 6;
				if (timestamp >= treshold.toMillis(true)) {
					label = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_WEEKDAY);
				} else {
					label = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE);
				}
			}
		}
		return label;
	}

	/**
	 * Caches a row's child views and the recipients of the message it currently shows.
	 */
	private static class ViewHolder {
		public LinearLayout rowId;
		public ImageView status;
		public String number;
		public TextView name;
		public TextView text;
		public TextView date;
	}

	@Override
	public void onClick(View v) {
		ViewHolder rowHolder = (ViewHolder) v.getTag();
		Intent intent = new Intent(mActivity, ListMessageActivity.class);
		intent.putExtra("recipient", rowHolder.number);
		mActivity.startActivity(intent);
	}
}
