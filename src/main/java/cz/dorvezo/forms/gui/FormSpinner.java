package cz.dorvezo.forms.gui;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import cz.dorvezo.util.Translator;

import java.util.List;

public class FormSpinner extends Spinner implements FormElementGuiBase {

    private String mTag;
    private FormSpinnerArrayAdapter mAdapter;

    private List<String> mTitles;

    private List<String> mValues;

    

    public FormSpinner(Context context, String tag, List<String> titles, List<String> values){
        super(context);
        mTag = tag;
        // Titles are kept as the caller's list, not a copy, so renameTitle changes that list too.
        mTitles = titles;
        mValues = values;
        refreshAdapter();
        }

    private void refreshAdapter() {
        String[] arrayTitles = new String[mTitles.size()];
        for(int i=0; i<mTitles.size(); i++){
            // Each title is used as a string key and then translated. The position order must
            // match mValues, because getValue indexes mValues by the selected position.
            arrayTitles[i] = Translator.translate(FormActivityBase.getString(mTitles.get(i)));
        }
        mAdapter = new FormSpinnerArrayAdapter(getContext(), arrayTitles);
        setAdapter(mAdapter);
    }
    
    /** Renames title.
     * Visually.
     * 
     * @param index
     * @param title
     */
    public void renameTitle(int index, String title){
        mTitles.set(index, title);
        // The adapter is rebuilt so the new title shows; mValues is untouched, so the value at
        // that index stays the same. A new adapter selects its first entry, so the pick is kept.
        int sel = getSelectedItemPosition();
        refreshAdapter();
        setSelection(sel);
    }

    @Override
    public void validatorError() throws FormValidatorException {
        
    }

    @Override
    public String getValue() {
        int sel = getSelectedItemPosition();
        // The selected position indexes mValues directly, so mValues must be parallel to the
        // titles.
        return mValues.get(sel);
    }

    @Override
    public String getXmlTag() {
        return mTag;
    }

    @Override
    public View getView() {
        return this;
    }

    public FormSpinnerArrayAdapter getFormAdapter() {
        return mAdapter;
    }
    
}
