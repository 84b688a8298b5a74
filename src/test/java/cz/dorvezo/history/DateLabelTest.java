/*
 * Checks the label a call history record gives its date, using local calendar day boundaries.
 * label wraps a timestamp in a throwaway record and asks it for its label. dayStart gives local
 * midnight a number of days back. The single test walks back across these boundaries: today shows
 * a time, yesterday shows a word, the days up to seven back show the weekday, and older dates show
 * the date itself.
 */
package cz.dorvezo.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.libsoftphone2.CallHistory;
import host.App;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DateLabelTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Every field except the date has a fixed value, so only the timestamp changes between calls.
	 */
	private String label(long date) {
		return new CallHistory.Record(1, date, 0, 0, CallHistory.Result.accepted,
				CallHistory.Direction.incoming, "t", "1", null).getDateLabel(context);
	}

	/**
	 * The time fields are cleared before days are subtracted, so the result is a local midnight.
	 * For example, dayStart(1) - 1 is the last millisecond of the day before yesterday.
	 */
	private static long dayStart(int daysBack) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, -daysBack);
		return c.getTimeInMillis();
	}

	@Test
	public void todayShowsTimeYesterdayTheWordTheWeekBeforeTheWeekdayOlderTheDate() {
		App.start();
		String yesterday = context.getString(cz.dorvezo.softphone.R.string.yesterday);
		String today = label(dayStart(0));
		assertNotEquals(yesterday, today);
		assertEquals(true, today.matches(".*\\d:\\d\\d.*"));

		assertEquals(yesterday, label(dayStart(1)));
		// One millisecond before today's midnight already counts as yesterday, so the boundary is
		// exact to the millisecond.
		assertEquals(yesterday, label(dayStart(0) - 1));

		SimpleDateFormat weekday = new SimpleDateFormat("EEEE", Locale.getDefault());
		// The weekday range runs from dayStart(1) - 1 back to dayStart(7) inclusive. One
		// millisecond earlier than that falls outside it.
		assertEquals(weekday.format(dayStart(1) - 1), label(dayStart(1) - 1));
		assertEquals(weekday.format(dayStart(7)), label(dayStart(7)));

		String older = label(dayStart(7) - 1);
		assertNotEquals(weekday.format(dayStart(7) - 1), older);
		// Past the weekday range the label is no longer the weekday name, but it contains the day
		// of the month.
		assertEquals(true, older.contains(Integer.toString(dayOfMonth(dayStart(7) - 1))));
	}

	private static int dayOfMonth(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		return c.get(Calendar.DAY_OF_MONTH);
	}
}
