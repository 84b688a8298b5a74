/*
 * Models call-history entries and turns their raw fields into display strings, while the static
 * native methods at the end fetch and delete those entries. A Record holds a millisecond date plus
 * elapsed and duration counts in seconds. Its label methods pass these to Android's DateUtils and
 * resolve its Result through Result.getLabel, which maps most outcomes to a string resource.
 * getDateLabel measures the record date against midnight boundaries built from the current local
 * time, so its output for the same record changes as days pass.
 */
package cz.dorvezo.libsoftphone2;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import cz.dorvezo.libsoftphone.R;

public final class CallHistory {

	public static enum Direction {
		unknown, incoming, outgoing;
	}

	public static enum Result {
		unknown, accepted, missed, rejected, busy, answered, unanswered, canceled, error, forwarded, initiated, answeredElsewhere;

		/**
		 * unknown and answeredElsewhere have no case, so they fall to default and yield an empty
		 * string. A null type throws NullPointerException at the switch.
		 */
		public static CharSequence getLabel(Context context, Result type) {
			int res = 0;

			switch (type) {
			case accepted: res = R.string.call_history_result_accepted; break;
			case missed: res = R.string.call_history_result_missed; break;
			case rejected: res = R.string.call_history_result_rejected; break;
			case busy: res = R.string.call_history_result_busy; break;
			case answered: res = R.string.call_history_result_answered; break;
			case unanswered: res = R.string.call_history_result_unanswered; break;
			case canceled: res = R.string.call_history_result_canceled; break;
			case error: res = R.string.call_history_result_error; break;
			case forwarded: res = R.string.call_history_result_forwarded; break;
			case initiated: res = R.string.call_history_result_initiated; break;
			default: return "";
			}

			return context.getText(res);
		}
	}

	public static final class Record {

		public long id;
		public long date;
		public long elapsed;
		public long duration;
		public Result result;
		public Direction direction;
		public String title;
		public String number;
		public String recording;

		public Record(long id, long date, long elapsed, long duration,
				Result result, Direction direction, String title,
				String number, String recording) {

			this.id = id;
			this.date = date;
			this.elapsed = elapsed;
			this.duration = duration;
			this.result = result;
			this.direction = direction;
			this.title = title;
			this.number = number;
			this.recording = recording;
		}

		/**
		 * The other record's number is dereferenced, so it must be non-null; a null number on this
		 * record just makes equals return false.
		 */
		public boolean group(Record other) {
			return other != null && other.number.equals(this.number);
		}

		/**
		 * FORMAT_NO_NOON and FORMAT_NO_MIDNIGHT keep 12:00 as digits rather than words, and
		 * FORMAT_CAP_AMPM capitalizes the AM/PM marker.
		 */
		public String getTimeLabel(Context context) {

			return DateUtils.formatDateTime(
					context,
					this.date,
					DateUtils.FORMAT_SHOW_TIME |
					DateUtils.FORMAT_SHOW_YEAR |
					DateUtils.FORMAT_SHOW_DATE |
					DateUtils.FORMAT_CAP_AMPM |
					DateUtils.FORMAT_NO_NOON |
					DateUtils.FORMAT_NO_MIDNIGHT);
		}

		/**
		 * Picks the coarsest label the record's age allows: time of day for today, a fixed
		 * yesterday string, a weekday name within the six days before yesterday, and otherwise a
		 * date.
		 */
		public String getDateLabel(Context context) {
			Time t = new Time();
			t.setToNow();
			// Zeroing the time fields of now gives local midnight, the start of today; any date at
			// or after it counts as today.
			t.hour = t.minute = t.second = 0;
			if (this.date >= t.toMillis(false)) {
				return DateUtils.formatDateTime(
						context,
						this.date,
						DateUtils.FORMAT_SHOW_TIME |
						DateUtils.FORMAT_CAP_AMPM |
						DateUtils.FORMAT_NO_NOON |
						DateUtils.FORMAT_NO_MIDNIGHT);
			}

			// toMillis normalizes the out-of-range day, so on the 1st this rolls back into the
			// previous month; passing true ignores the DST flag.
			t.monthDay--;
			if (this.date >= t.toMillis(true)) {
				return context.getString(R.string.yesterday);
			}

			// Six more days back puts the cutoff at midnight seven days before today: on a
			// Thursday the boundary is the previous Thursday 00:00, so records from then until
			// Wednesday 00:00 get a weekday name.
			t.monthDay -= 6;
			if (this.date >= t.toMillis(true)) {
				return DateUtils.formatDateTime(
						context,
						this.date,
						DateUtils.FORMAT_SHOW_WEEKDAY);
			}

			return DateUtils.formatDateTime(
					context,
					this.date,
					DateUtils.FORMAT_SHOW_DATE);
		}

		/**
		 * formatElapsedTime reads its argument as seconds, so an elapsed value of 3725 renders as
		 * 1:02:05.
		 */
		public String getElapsedLabel() {

			return DateUtils.formatElapsedTime(this.elapsed);
		}

		public String getDurationLabel() {

			return DateUtils.formatElapsedTime(this.duration);
		}

		public CharSequence getResultLabel(Context context) {

			return Result.getLabel(context, this.result);
		}
	}

	public native static long getVersion();

	public native static Record[] getAllRecords();

	public native static Record[] getChangedRecords();

	public native static Record getRecord(long id);

	public native static boolean deleteRecord(long id);
	public native static boolean deleteMissedRecords();
	public native static boolean deleteAllRecords();

	public native static void deleteRecording(long id);
}
