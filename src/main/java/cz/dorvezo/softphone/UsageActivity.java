/*
 * Shows three talk-time counters kept in Instance.Settings as seconds: total, this month and
 * previous month. getTimeString turns one value into a single truncated unit: seconds below 60,
 * then minutes below 60, then hours below 24, and otherwise days. It picks the unit word from the
 * last digit of the number. The reset button writes "0" to all three options and calls fillData
 * again, so the screen reflects the stored values.
 */
package cz.dorvezo.softphone;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.SoftphoneActivity;

public class UsageActivity extends SoftphoneActivity
{
	private String getTimeString(String opt)
	{
		String timeStr = Instance.Settings.getOptionValue(opt);
		long time = 0;
		Resources resources = getResources();
		
		try
		{
			// A missing or non-numeric value throws and is swallowed, leaving time at 0, which
			// displays as "0" with the default unit word.
			time = Long.valueOf(timeStr);
		}
		catch(Exception e)
		{
		}
		
		if (time < 60)
		{
			// in seconds
			switch ((int)(time % 10))
			{
			default:
				timeStr = time + " " + resources.getString(R.string.second5);
				break;
			case 1:
				timeStr = time + " " + resources.getString(R.string.second);
				break;
			case 2:
			case 3:
			case 4:
				timeStr = time + " " + resources.getString(R.string.second24);
				break;
			}
		}
		else
		{
			// Integer division drops the remainder: 150 s becomes 2 minutes, shown with the
			// minute24 word.
			time /= 60; 
			if (time < 60)
			{
				// in minutes
				switch ((int)(time % 10))
				{
				default:
					timeStr = time + " " + resources.getString(R.string.minute5);
					break;
				case 1:
					timeStr = time + " " + resources.getString(R.string.minute);
					break;
				case 2:
				case 3:
				case 4:
					timeStr = time + " " + resources.getString(R.string.minute24);
					break;
				}
			}
			else
			{
				time /= 60; 
				if (time < 24)
				{
					// in hours
					switch ((int)(time % 10))
					{
					default:
						timeStr = time + " " + resources.getString(R.string.hour5);
						break;
					case 1:
						timeStr = time + " " + resources.getString(R.string.hour);
						break;
					case 2:
					case 3:
					case 4:
						timeStr = time + " " + resources.getString(R.string.hour24);
						break;
					}
				}
				else
				{
					// For example, 90000 s becomes 1500 min, then 25 h, then 1 day, shown with the
					// singular day word.
					time /= 24;
					//in days
					switch ((int)(time % 10))
					{
					default:
						timeStr = time + " " + resources.getString(R.string.day5);
						break;
					case 1:
						timeStr = time + " " + resources.getString(R.string.day);
						break;
					case 2:
					case 3:
					case 4:
						timeStr = time + " " + resources.getString(R.string.day24);
						break;
					}
				}
			}
		}
		
		return timeStr;
	}

	private void fillData()
	{
		setTextViewString(R.id.usage_total,
				getTimeString("totalTalkTimeInSeconds"));
		setTextViewString(R.id.usage_this_month,
				getTimeString("thisMonthTalkTimeInSeconds"));
		setTextViewString(R.id.usage_previous_month,
				getTimeString("prevMonthTalkTimeInSeconds"));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.usage);
		
		fillData();
		
		findViewById(R.id.usage_reset).setOnClickListener(
			new View.OnClickListener()
			{			
				@Override
				public void onClick(View view)
				{
					final String newValue = "0";
					// initialize to zero
					Instance.Settings.setOptionValue("totalTalkTimeInSeconds", newValue);
					Instance.Settings.setOptionValue("thisMonthTalkTimeInSeconds", newValue);
					Instance.Settings.setOptionValue("prevMonthTalkTimeInSeconds", newValue);
					// Re-reads the options just written, so all three fields show the reset
					// values.
					fillData();
				}
			});		
	}
}
