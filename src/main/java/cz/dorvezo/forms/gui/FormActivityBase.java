/*
 * Keeps the values of a form's sub-forms in one static map that every form screen shares, so the
 * values outlive each activity. requestClear only raises a flag, and the map is emptied the next
 * time a screen calls clearIfRequested. getString looks up a string resource by name at run time.
 */
package cz.dorvezo.forms.gui;

import android.app.Activity;
import android.content.Context;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.service.SoftphoneApplication;

import java.util.HashMap;

/**
 * Base of the form screens. The values entered in a form's sub-forms are kept here across the
 * form screens until requestClear.
 */
public abstract class FormActivityBase extends Activity {

    protected static final HashMap<String, Node> sValues = new HashMap<String, Node>();
    private static boolean sClearRequested = false;

    /**
     * Makes the next form start empty.
     */
    public static void requestClear() {
        sClearRequested = true;
    }

    /**
     * The flag is reset before the map is emptied, so one request clears the values only once;
     * without a request the values stay.
     */
    protected static void clearIfRequested() {
        if (sClearRequested) {
            sClearRequested = false;
            sValues.clear();
        }
    }

    /**
     * The string resource of that name, else the key itself.
     */
    public static String getString(String key) {
        Context context = SoftphoneApplication.sInstance;
        // getIdentifier returns 0 when no string of that name exists, and then the key itself
        // comes back unchanged.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }
}
