/*
 * Contract for one form field: a check that throws on bad input, the entered value, the xml tag it
 * is stored under, and its view.
 */
package cz.dorvezo.forms.gui;

import android.view.View;

/**
 * A field of a form: its view, and its value under its xml tag.
 */
public interface FormElementGuiBase {

    /**
     * @throws FormValidatorException when the value is not valid
     */
    public void validatorError() throws FormValidatorException;

    public String getValue();

    public String getXmlTag();

    public View getView();
}
