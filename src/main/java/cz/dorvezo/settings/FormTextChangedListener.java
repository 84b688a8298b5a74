/*
 * Callback that receives the form element whose text changed, together with the new text.
 */
package cz.dorvezo.settings;

import cz.dorvezo.forms.gui.FormElementGuiBase;

/**
 * Hears the text changes of the form's text fields (Settings.formTextChangedListener).
 */
public interface FormTextChangedListener {
    public void onTextChanged(FormElementGuiBase element, String text);
}
