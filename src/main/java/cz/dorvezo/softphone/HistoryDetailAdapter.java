/*
 * Binds HistoryDetailItem objects to row views. The base ArrayAdapter fills the constructor's text
 * view with the item's toString (its action), and getView then fills the icon, label and number
 * views, hiding each one whose value is missing. A recycled row gets every view's visibility set
 * again, so no state carries over from its previous item.
 */
package cz.dorvezo.softphone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of HistoryDetailActivity. The text view given to the constructor shows the action; the
 * icon, label and number views are filled from the item, and hidden while it has none.
 */
public class HistoryDetailAdapter extends ArrayAdapter<HistoryDetailItem>
{
    public HistoryDetailAdapter(Context context, int layout, int textViewId)
    {
        // The text view id is what the base class fills with each item's toString().
        super(context, layout, textViewId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The base class inflates or reuses the row and sets the action text before the extra
        // views are set here.
        View view = super.getView(position, convertView, parent);
        HistoryDetailItem item = getItem(position);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageResource(item.icon);
        // An icon of 0 means "none": the view is given resource 0 and hidden.
        icon.setVisibility(item.icon == 0 ? View.GONE : View.VISIBLE);
        setText(view, R.id.label, item.label);
        setText(view, R.id.number, item.number);
        return view;
    }

    /**
     * Text and visibility are always set together, so a reused row never shows an old value for a
     * null field.
     */
    private static void setText(View row, int id, String text)
    {
        TextView view = (TextView) row.findViewById(id);
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
