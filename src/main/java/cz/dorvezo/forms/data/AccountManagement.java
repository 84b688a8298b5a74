package cz.dorvezo.forms.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.method.DialerKeyListener;
import android.text.method.KeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.components.SizeChanger;
import cz.dorvezo.forms.gui.FormElementGuiBase;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.PreferencesActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Most methods are hooks whose defaults pass values through unchanged or do nothing, so the
 * behaviour can be replaced by overriding them.
 */
public class AccountManagement {
    /** Hook for changing a value when it is loaded; by default returns it unchanged.
     * 
     * @param id STRING: how value is lookuped from Settings
     * @param value STRING: loaded setting
     * @param window VIEW: activity for which by now is this value
     * @param setType INT: type of change element
     */
    public String loadValue(String id, String value, View window, int setType){
        return value;
    }

    /** Hook for changing a value before it is saved; by default returns it unchanged.
     * 
     * @param id STRING: how value is lookuped from Settings
     * @param value STRING: loaded setting
     * @param setType INT: type of change element
     */
    public String saveValue(String id, String value, int setType){
        return value;
    }
    
    /**
     * 
     * @param id STRING: how value is lookuped from Settings
     * @param map parameters
     * @param subActivityType int: type of the subactivity
     */
    public int onStartSubactivity(String id, Map<String, Node> map, int subActivityType){
        return 0;
    }

    /** Validates a subactivity.
     * 
     * @param map parameters
     * @param subActivityType int: type of the subactivity
     * @return null if everything is OK, otherwise an error message
     */
    public String onSubactivityValidation(Map<String, Node> map, int subActivityType){
        return null;
    }

    /** Hook called when a subactivity is applied.
     *  
     * @param map parameters
     * @param formElements list of GUi elements which create dialog
     * @param subActivityType int: type of the subactivity
     */
    public void applySubactivity(Map<String, Node> map, List<FormElementGuiBase> formElements, int subActivityType){
    }

    /** Puts the value of each GUI element into the map under its xml tag.
     * 
     * @param newValues new values to put into xml description
     * @param guiList List of element from Gui DOM
     * @param subActivityType int: type of the subactivity
     */
    public void addGuiValuesToMap(HashMap<String, Node> newValues, List<FormElementGuiBase> guiList, int subActivityType){
        Iterator<FormElementGuiBase> ii = guiList.iterator();
        while(ii.hasNext()){
            FormElementGuiBase key = ii.next();
            // Both the key and the node use the element's xml tag. If two elements share a tag,
            // the later one replaces the earlier.
            newValues.put(key.getXmlTag(), new Node(key.getXmlTag(), key.getValue()));
        }
    }

    /** Adds extra resource plist file.
     */
    public void addExtraResourcePlists(){ }
    
    /** Invoked when the dialer text changes.
     * 
     */
    public void dialerTextChanged(String text){}
    
    /** Changes the number before it is formatted; by default returns it unchanged.
     * 
     */
    public String changeStringBeforeFormatting(String dialerNumber){
        return dialerNumber;
    }
    
    /** Gets the balance of an account.
     * 
     * @return balance string, or null if no balance is known.
     */
    public String getBalance(String selectedAccount){
        Balance.Record balance = InstanceEx.Registration.getBalance(selectedAccount);
        // Null when no balance record exists for the account.
        return balance == null ? null : balance.balanceString;
    }
    
    /** Gets the balance shown during a call; by default the account balance.
     */
    public String getInCallBalance(String selectedAccount, String number, RateCache.RateQueryCallcack rateCallback,
            RateCache cache){
        return getBalance(selectedAccount);
    }
    
    /** Changes dialer button to get rate from.
     * @return True if will try to call in the future (callback.onRate). False means use default.
     */
    public boolean getNumberRate(String dialerNumber, RateCallback callback){
        return false;
    }

    public interface RateCallback{
        public void onRate(String dialerNumber, String ratInfo);
    }
    
    public void couponRequest(Context c){
    }
    
    /** Registers the default ringtones and selects one if the default handle is not set.
     */
    public void initRingtones(){
        addDefaultRingtones();
        // "default" means no ringtone has been chosen. The ringtones are registered first so that
        // the handle set here refers to a registered one.
        if (Instance2.Ringtones.getDefaultHandle().equals("default"))
        {
            Instance2.Ringtones.setDefaultHandle(R.raw.ringtone_jz1);
            Instance2.Ringtones.save();
        }
    }
    
    /** Adds default ringtones.
     */
    protected void addDefaultRingtones(){
        Resources res = SoftphoneApplication.sInstance.getResources();
        // The extension must match the resource's file format; most entries are ".caf", but dr and
        // rp are ".wav".
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_bb, ".caf", res.getString(R.string.ringtone_bb), 0, 0);
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_bl, ".caf", res.getString(R.string.ringtone_bl), 0, 0); 
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_br, ".caf", res.getString(R.string.ringtone_br), 0, 0);
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_cy, ".caf", res.getString(R.string.ringtone_cy), 0, 0);
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_dd, ".caf", res.getString(R.string.ringtone_dd), 0, 0);
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_dm, ".caf", res.getString(R.string.ringtone_dm), 0, 0);
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_dr, ".wav", res.getString(R.string.ringtone_dr), 0, 0);
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_hc, ".caf", res.getString(R.string.ringtone_hc), 0, 0);
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_jz1, ".caf", res.getString(R.string.ringtone_jz1), 0, 0);
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_jz2, ".caf", res.getString(R.string.ringtone_jz2), 0, 0);
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_jz3, ".caf", res.getString(R.string.ringtone_jz3), 0, 0);
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_op, ".caf", res.getString(R.string.ringtone_op), 0, 0);
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_ra, ".caf", res.getString(R.string.ringtone_ra), 0, 0);
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_rp, ".wav", res.getString(R.string.ringtone_rp), 0, 0);
        Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_sb, ".caf", res.getString(R.string.ringtone_sb), 0, 0);
    }
    
    /** Gets the key listener used by the dialer.
     */
    public KeyListener getDialerKeyListener(){
        return new DialerKeyListener(); 
    }
    
    /** Fixes the height of the bottom in-call layout.
     * 
     * @param activity
     */
    public void fixBusinessLayout(CallActivity activity){
        // Requires the call layout to hold a SizeChanger with id R.id.actions; any other view type
        // throws ClassCastException.
        SizeChanger sizeChangerBottom = (SizeChanger) activity.findViewById(R.id.actions);
        sizeChangerBottom.setOnSizeChangedListener(new ChangeLayoutListenerStatic(activity, R.id.inflatable_layout_bottom));
    }
    
    /** For changing OK and Cancel buttons.
     * 
     * @param button button to change.
     */
    public void changeFormOkCancelButton(Button button){
    }
    
    /** For changing OK and Cancel buttons.
     * 
     * @param okButton OK button.
     * @param cancelButton Cancel button.
     */
    public void adaptImageButton(View okButton, View cancelButton){ }

    /** Put in order and create TableRow style EditText element.
     */
    public void addEditTextToForm(TableRow row, EditText editText, TextView textEdit){
        TableRow.LayoutParams lpt = new TableRow.LayoutParams();
        // The label gets a 5-unit right margin. The edit field spans two columns and, with weight
        // 1, takes the row's spare width.
        lpt.rightMargin=5;
        row.addView(textEdit, lpt);
        
        TableRow.LayoutParams lpe = new TableRow.LayoutParams();
        lpe.span=2;
        lpe.weight=1;
        row.addView(editText, lpe);
    }
    
    /** Whether switching between accounts is allowed.
     * 
     * @return false if only one account is allowed.
     */
    public boolean allowSwitchAccounts(){
        // Switching is allowed for any limit except exactly 1. For example, whitelabel gives 1, so
        // false; otherwise -1, so true.
        return getMaxAccountCount() != 1;
    }
    
    /** Gets max account count allowed in activities.
     * Whitelabel builds allow a single account.
     */
    public int getMaxAccountCount(){
        // Non-whitelabel builds return -1, which allowSwitchAccounts treats as permitting
        // switching.
        return Settings.whitelabel?1:-1;
    }
    
    /** Sets the height of a layout when the observed view changes size.
     */
    public class ChangeLayoutListener implements SizeChanger.OnSizeChangedListener{
        Activity mActivity;
        int mLayout;
        
        public ChangeLayoutListener(Activity activity, int layout){
            mActivity = activity;
            mLayout = layout;
        }
        
        /** Fixes layout per size.
         * 
         * @param h
         */
        protected void fixLayout(final int h){
            // The Handler binds to the calling thread's Looper, so this must run on a thread that
            // has one. Posting defers the height change until after the current size-change
            // callback returns.
            Handler hh = new Handler();
            hh.post(new Runnable() {
                public void run() {
                    View inflatableLayout = mActivity.findViewById(mLayout);
                    ViewGroup.LayoutParams vl = inflatableLayout.getLayoutParams();
                    vl.height = h;
                    inflatableLayout.setLayoutParams(vl);
                }
                    
            });
        }
        
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // A previous size of 0x0 marks the first layout. Later resizes are ignored, so the
            // height stays at the first measured value.
            if( (oldw == 0 && oldh == 0)){ // initialization no dynamic height known
                fixLayout(h);
            }
        }
    }

    /** Extends ChangeLayoutListener keeping the smallest height seen.
     */
    public class ChangeLayoutListenerStatic extends ChangeLayoutListener{

        public ChangeLayoutListenerStatic(Activity activity, int layout) {
            super(activity, layout);
        }

        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Acts on the first layout or whenever the view gets shorter than the stored minimum.
            // The minimum is static on CallActivity, so it carries over to later call screens. For
            // example, stored 120 and new h 100 gives a layout of 100; after the first layout, h
            // 150 is ignored; on a first layout with h 150, the layout stays at 120.
            if( (oldw == 0 && oldh == 0) | (CallActivity.sMinBottomLayoutHeight>h)){ // initialization no dynamic height known
                // A negative value means no height has been recorded yet.
                if(CallActivity.sMinBottomLayoutHeight<0 | (CallActivity.sMinBottomLayoutHeight>h)){
                    CallActivity.sMinBottomLayoutHeight = h;                       
                }
                fixLayout(CallActivity.sMinBottomLayoutHeight);
            }
        }
    }

    /** Overriden if want change contacts button actions.
     * 
     */
    public void handleContactButton(SoftphoneActivity activity){}

    /** Hook called before an account is saved.
     * @return null by default
     */
    public String changeAccountSave(Map<String, Node> accountEntity, String replacingAccount, StringBuffer purpose) { return null; }

    /** Can change the url opened by an account button.
     * @return the url to open; by default unchanged
     */
    public String changeOpenWebButtonUrl(View accountFeatureButton, String accountId) { return accountId; }

    /** Preference activity update method - add buttons/things requiring custom code
     */
    public void addPreferencesButtons(PreferencesActivity preferencesActivity) { }
}
