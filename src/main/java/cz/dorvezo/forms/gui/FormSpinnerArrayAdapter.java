/*
 * Gives a spinner its titles as plain text rows, using the platform's standard spinner layouts for
 * the closed view and for the dropdown.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The titles of a FormSpinner, in the order of its values.
 */
public class FormSpinnerArrayAdapter extends ArrayAdapter<String> {

    public FormSpinnerArrayAdapter(Context context, String[] titles) {
        super(context, android.R.layout.simple_spinner_item, titles);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
