/*
 * Checked exception that carries the validation message of a form element.
 */
package cz.dorvezo.forms.gui;

/**
 * Thrown by a form element whose value is not valid; the message is shown to the user.
 */
public class FormValidatorException extends Exception {

    public FormValidatorException(String message) {
        super(message);
    }
}
