/*
 * A plain value holder for one detail row; the adapter reads its fields, and the intent is kept
 * for the click.
 */
package cz.dorvezo.softphone;

import android.content.Intent;

/**
 * One row of HistoryDetailActivity: an icon, the action's text, an optional phone label and
 * number, and the intent that a click starts.
 */
public class HistoryDetailItem
{
    /**
     * 0 means no icon, and the adapter hides the image view.
     */
    public int icon;
    public String action;
    public String label;
    public String number;
    public Intent intent;

    public HistoryDetailItem()
    {
    }

    public HistoryDetailItem(int icon)
    {
        this.icon = icon;
    }

    /** The adapter's text view shows the action. */
    @Override
    public String toString()
    {
        return action;
    }
}
