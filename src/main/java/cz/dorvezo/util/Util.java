/*
 * Static helpers that connect Android framework services with the native softphone library. They
 * cover key listeners on view trees, time formatting, reading files and resources, bitmap scaling,
 * opening the account form, shutdown after unregistering, queries over call groups, and small
 * string and stream utilities. Many methods reach the app through SoftphoneApplication.sInstance,
 * so that instance must be set before they are called. The only mutable static state is the tasks
 * counter, which exitWithUnregisterAll's timer uses to measure the unregister timeout. Call
 * helpers walk groups by index, then the calls inside each group, and query Softphone.Calls for
 * each call id.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.forms.gui.FormActivity;
import cz.dorvezo.forms.gui.FormActivityBase;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.CustomAlertActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

public class Util {
    public static final String DIALER_CURRENT_NUMBER = "DIALER_CURRENT_NUMBER";
    public static final String CALL_PREFERENCES = "CALL_PREFERENCES";
    /**
     * Linear search with equals that returns the index of the first match, or -1 when there is
     * none. what must not be null because equals is called on it, and null list entries never
     * match. Example: "b" in [a, b, b] gives 1.
     */
    public static int getIndex(String what, List<String> list)
    {
        int i;
        for (i = 0; i < list.size(); i++)
            if (what.equals(list.get(i)))
                break;
        // When nothing matched, the loop ends with i equal to the list size, and that value
        // becomes -1.
        if (i >= list.size()) i = -1;
        return i;
    }
    /*
     * Static methods
     */
    public static void setOnKeyListenerToAll(View at, View.OnKeyListener listener, Object sound_checkbox) {
        if (!at.equals(sound_checkbox)) {
            at.setOnKeyListener(listener);
            if (at instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) at;
                int count = container.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = container.getChildAt(i);
                    setOnKeyListenerToAll(child, listener, sound_checkbox);
                }
            }
        }
    }
    public static String getHumanReadableTime(long elapsedMillis)
    {
        // Formats elapsed time as mm:ss, and minutes wrap at 60, so hours are dropped. Example:
        // 3725000 ms gives 3725 s, minutes 62 % 60 = 2 and seconds 5, which produce "02:05".
        long elapsedSeconds = elapsedMillis / 1000L;
        int minutes = (int) (elapsedSeconds / 60 % 60);
        int seconds = (int) (elapsedSeconds % 60);
        String str_seconds = Integer.toString(seconds);
        String str_minutes = Integer.toString(minutes);
        // Pads each part to two digits. Adding the char '0' to a String concatenates rather than
        // adding numbers.
        if (str_seconds.length() < 2)
            str_seconds = '0' + str_seconds;
        if (str_minutes.length() < 2)
            str_minutes = '0' + str_minutes;
        return str_minutes + ':' + str_seconds;
    }
    public static ColorStateList loadColorStateList(int colorStateListId, Context context) {
        // Both parse exceptions are swallowed, so a bad color-list XML returns null, and callers
        // must handle that.
        ColorStateList colorStateList = null;
        XmlResourceParser xrp;
        try {
            xrp = context.getResources().getXml(colorStateListId);
            colorStateList = ColorStateList.createFromXml(context.getResources(), xrp);
        } catch (XmlPullParserException e) {

        }catch (IOException e) {

        }
        return colorStateList;
    }

    /**
     * Reads a whole text file line by line with the platform default charset. Every line ending
     * becomes '\n', and one is appended after the last line even if the file had none. Any failure
     * is logged and returns "", so a missing file and an empty file give the same result.
     */
    public static String readFile(String file) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file))))) {
            String inputLine;
            StringBuffer s = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                s.append(inputLine);
                s.append('\n');
            }

            return s.toString();
        } catch (Exception e) {
            JNI.log2(e.toString());
        }
        return "";
    }
    public static String readResource(int res) {
        StringBuffer s = new StringBuffer();
        // Same reading scheme as readFile, but from a raw resource of the application's resources.
        // An unknown id or a read error is logged and returns "".
        try (BufferedReader in = new BufferedReader(new InputStreamReader(SoftphoneApplication.sInstance.getResources().openRawResource(res)))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                s.append(inputLine);
                s.append('\n');
            }
        } catch (Exception e) {
            JNI.log2(e.toString());
            return "";
        }
        return s.toString();
    }
    /**
     * Shrinks the bitmap so the chosen side (width if horizontal, else height) is at most scale,
     * keeping the aspect ratio. Images already that small are wrapped unchanged and never
     * enlarged. Example: 800x600, scale 200, horizontal gives factor 0.25 and a 200x150 bitmap.
     */
    private static Drawable scaleBitmap(Bitmap bmp, int scale, boolean horizontal) {
        Drawable drawable;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        if ((horizontal ? width : height) > scale) {
            // The float cast is needed, because integer division would give 0 for any downscale.
            // The true passed to createBitmap enables filtering for a smoother result.
            float sf = (float) scale / (horizontal ? width : height);
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(sf, sf);
            // "RECREATE" THE NEW BITMAP
            bmp = Bitmap.createBitmap(
                                bmp, 0, 0, width, height, matrix, true);
            drawable = new BitmapDrawable(bmp);

        } else drawable = new BitmapDrawable(bmp);
        return drawable;
    }
    public static Drawable loadAndScaleImage(String url, int scale, boolean horizontalScale)
    throws MalformedURLException, IOException {
        // Fetches the content through URL.getContent and casts it to InputStream.
        // try-with-resources closes the stream after decoding. URL and network errors propagate to
        // the caller.
        URL aURL = new URL(url);
        try (InputStream is = (InputStream)aURL.getContent()) {
            Bitmap bmp = BitmapFactory.decodeStream(is);
            return scaleBitmap(bmp, scale, horizontalScale);
        }
    }
    public static Drawable loadAndScaleResource(int resourceId, int scale, boolean horizontalScale) {
        // Decodes the resource at full size first, then applies the same size cap as
        // loadAndScaleImage.
        Bitmap bmp = BitmapFactory.decodeResource(
                SoftphoneApplication.sInstance.getResources(),
                resourceId);
        return scaleBitmap(bmp, scale, horizontalScale);
    }
    public static String [] getAccounts() {
        // One string per registered account, in registration index order, taken from each
        // account's toString. startWhitelableAccountDialog parses these strings back into Account
        // objects.
        String [] r = new String[InstanceEx.Registration.getAccountCount()];
        for (int i = 0; i < r.length; i++)
            r[i] = InstanceEx.Registration.getAccount(i).toString();
        return r;
    }

    /**
     * Request code passed to startActivityForResult, so the caller can recognise the account
     * form's result.
     */
    public static final int REQUEST_CODE_FORM = 158;

    /**
     * Opens the account form. Unless a new account is forced and if more than one account
     * exists, the ids of the existing non-GSM accounts are passed to the form for editing.
     */
    public static void startWhitelableAccountDialog(Activity activity, boolean newAccountsOnly) {
        Intent intent = new Intent();
        intent.setClass(activity, Settings.formActivity);
        intent.putExtra(FormActivity.INTENT_EXTRA_PATH, Settings.WHITELABLE_NEW_EDIT_ACCOUNT_PLIST_FILE);
        intent.putExtra("INTENT_EXTRA_PROVIDER_INDEX", 0);
        intent.putExtra("INTENT_EXTRA_PLIST_FILE", false);
        // Edit mode is used only with more than one account. Otherwise, or when newAccountsOnly is
        // set, the form opens for a new account only.
        if (!newAccountsOnly && InstanceEx.Registration.getAccountCount() > 1) {
            String [] accounts = Util.getAccounts();
            String account_id = null;
            String account_id2 = null;
            // With no second-account prefix, the first non-GSM account is edited. With a prefix,
            // each non-GSM account is sorted by whether its map has that key: the last one without
            // it becomes account_id and the last one with it becomes account_id2. Either id can
            // stay null.
            if (Settings.secondAccountPrefix == null) {
                for (int iAccount = 0; iAccount < accounts.length; iAccount++) {
                    Account a = new Account(accounts[iAccount]);
                    if (!a.isGsm()) {
                        account_id = a.mId;
                        break;
                    }
                }
            }
            else {
                for (int iAccount = 0; iAccount < accounts.length; iAccount++) {
                    JNI.log2("--------------- Account " + iAccount + "------------");
                    Account a = new Account(accounts[iAccount]);
                    if (!a.isGsm()) {
                        if (a.mMap.get(Settings.secondAccountPrefix) == null)
                            account_id = a.mId;
                        else
                            account_id2 = a.mId;
                    }

                }
            }
            intent.putExtra(FormActivity.INTENT_EXTRA_EDIT_ONLY, true);
            intent.putExtra(FormActivity.INTENT_EXTRA_ID, account_id);
            intent.putExtra(FormActivity.INTENT_EXTRA_ID2, account_id2);
            intent.putExtra(FormActivity.INTENT_EXTRA_MENU_ENABLED, true);
        } else
            intent.putExtra(FormActivity.INTENT_EXTRA_NEW_ONLY, true);
        FormActivityBase.requestClear();
        activity.startActivityForResult(intent, REQUEST_CODE_FORM);
    }
    public static void exitNow() {
        JNI.log3("exitNow()");
        // Stops SoftphoneService through the application context, and does nothing if the
        // application instance is not set.
        Context context = SoftphoneApplication.sInstance;
        if (context != null)
            context.stopService(
                    new Intent(context, SoftphoneService.class));
    }
    public static boolean allUnregistered() {
        // True when every account is None, NotRegistered or Error. Any other state, such as
        // Registered, returns false at once. With no accounts the loop is skipped and the result
        // is true.
        int n = InstanceEx.Registration.getAccountCount();
        for (int i = 0; i < n; i++) {
            String accountId = InstanceEx.Registration.getAccountId(i);
            RegistrationState rs = Softphone.getRegistrationState(accountId);
            switch (rs) {
            case None:
            case NotRegistered:
            case Error: break;
            default: return false;
            }
        }
        return true;
    }
    /**
     * Tick count of the unregister timer. It is static and reset on each exitWithUnregisterAll
     * call, so overlapping calls share one counter.
     */
    static int tasks;
    /**
     * Unregisters all accounts, then ticks once a second, starting immediately. When the timeout
     * passes or every account is unregistered, JNI.stopInstance(true) is called. A later tick that
     * sees the instance terminating cancels the timer and stops the service through exitNow.
     */
    public static void exitWithUnregisterAll() {
        JNI.log3("exitWithUnregisterAll()");
        InstanceEx.Registration.unregisterAll();
        tasks = 0;
        Timer timer = new Timer();

        // Polls once a second until the instance terminates, then stops the service
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (JNI.instanceIsTerminating()) {
                    timer.cancel();
                    exitNow();
                }
                else {
                    tasks++;
                    // Each tick counts as 1000 ms. Example: with maxUnregisterWaitMillis of 5000,
                    // the sixth non-terminating tick gives 6000 > 5000 and stops the instance,
                    // unless allUnregistered became true earlier.
                    if (tasks * 1000 > Settings.maxUnregisterWaitMillis || allUnregistered()) {
                        JNI.stopInstance(true);
                    }
                }
            }
        };

        timer.scheduleAtFixedRate(task, 0, 1000);
    }
    public static String generateId() {
        // The id is the current wall-clock time in milliseconds as a decimal string, so two calls
        // in the same millisecond return the same id.
        return Long.toString(Calendar.getInstance().getTimeInMillis());
    }
    /**
     * Copies name/default attribute pairs from the children of the account's "props" element into
     * defaultValues. Entries with the same name are replaced, and props missing either attribute
     * are skipped.
     */
    public static void addPropsToDefaultValues(Tree account, HashMap<String, Node> defaultValues) {
        Tree props = account.getFirstChild("props");
        List<Tree> propList = props.getChildren();
        Iterator<Tree> iter = propList.iterator();
        while (iter.hasNext()) {
            Tree prop = iter.next();
            Map<String, String> attr = prop.getAttributes();
            String name = attr.get("name");
            String def = attr.get("default");
            if (name != null && def != null)
                defaultValues.put(name, new Node(name, def));
        }
    }
    /**
     * Failure codes returned by copy, which returns 0 on success.
     */
    public static final int INPUT_FILE_NOT_FOUND = 1;
    public static final int OUTPUT_FILE_NOT_FOUND = 2;
    public static final int INPUT_FILE_IO = 3;
    public static final int OUTPUT_FILE_IO = 4;
    /**
     * Copies a file in 4 KB chunks and reports failures as codes instead of exceptions. The input
     * flag records whether the last operation touched the source or the destination, so the catch
     * blocks can pick the right code. Example: a destination in a missing directory makes
     * FileOutputStream throw FileNotFoundException while input is false, which returns 2.
     */
    public static int copy(String from, String to) {
        // true while the input file is being accessed
        boolean input = true;
        FileInputStream fin = null;
        FileOutputStream fout = null;
        try {
            fin = new FileInputStream(from);
            input = false;
            fout = new FileOutputStream(to);
            byte [] buf = new byte[4096];
            int n;
            input = true;
            // read returns -1 at end of stream. A non-empty buffer never gets 0, so the loop ends
            // only at end of file.
            while (0 < (n = fin.read(buf))) {
                input = false;
                fout.write(buf, 0, n);
                input = true;
            }
            // The flag is set before each close, so an IOException on fin.close maps to
            // INPUT_FILE_IO and one on fout.close maps to OUTPUT_FILE_IO.
            input = true;
            fin.close();
            input = false;
            fout.close();
        }
        catch(FileNotFoundException e) {
            if (input)
                return INPUT_FILE_NOT_FOUND;
            return OUTPUT_FILE_NOT_FOUND;
        }
        catch(IOException e) {
            if (input)
                return INPUT_FILE_IO;
            return OUTPUT_FILE_IO;
        }
        finally {
            // A failure leaves the streams open; closing a closed stream does nothing.
            try {
                if (fin != null) fin.close();
            } catch (IOException e) {
            }
            try {
                if (fout != null) fout.close();
            } catch (IOException e) {
            }
        }
        return 0;
    }
    /**
     * Builds a compact trace: the throwable's toString, then one line per frame as "method
     * file:line". Class names are left out. A frame without a file name prints "null", and its
     * line is whatever number the frame reports.
     */
    public static String getStackTrace(Throwable e) {
        StackTraceElement [] els = e.getStackTrace();
        StringBuffer buf = new StringBuffer();

        buf.append(e.toString()).append(" at \n");
        for (int iEl = 0; iEl < els.length; iEl++) {
            StackTraceElement el = els[iEl];
            buf.append(el.getMethodName()).append(' ');
            buf.append(el.getFileName()).append(':');
            buf.append(el.getLineNumber()).append('\n');
        }
        return buf.toString();
    }
    public static String getLicense() {
        // The license string is the unique id, prefixed with the addon code and a dash only when
        // an addon code is set.
        return (Settings.addonCode == null? "":Settings.addonCode + "-") + Instance.getUniqueId();
    }
    public static boolean isProximitySensor() {
        // True when the device reports a default proximity sensor.
        SensorManager sensorManager = (SensorManager) SoftphoneApplication.
                sInstance.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null)
            return true;
        return false;
    }
    public static HashMap<String, Node> convertMap(Map<String, String> source) {
        // Wraps each value in a Node under the same key, so null values are wrapped as well.
        HashMap<String, Node> target = new HashMap<String, Node>();
        Iterator<String> iter = source.keySet().iterator();
        while(iter.hasNext()) {
            String key = iter.next();
            String value = source.get(key);
            target.put(key, new Node(key, value));
        }
        return target;
    }
    public static String get(Map<String, Node> map, String key) {
        Node node = map.get(key);
        // Null when the key is absent; otherwise the node's basic value.
        return node == null? null: node.getBasicValue();
    }
    public static int getAudioMode() {
        int defaultMode = 0;
        // A missing, non-numeric or out-of-range audioMode option falls back to 0.
        // Integer.valueOf(null) throws NumberFormatException. Example: "2" gives 2, and "5" or "x"
        // gives 0.
        String s = Instance.Settings.getOptionValue("audioMode");
        try {
            int n = Integer.valueOf(s);
            if (n < 0 || n > 3)
                n = defaultMode;
            return n;
        }
        catch(NullPointerException e) {
        }
        catch(NumberFormatException e) {
        }
        return defaultMode;
    }
    public static boolean startAlert(String xml, boolean skipIfRunning) {
        // When skipIfRunning is set and an alert activity already exists, nothing starts and false
        // is returned.
        if (CustomAlertActivity.instanceExists() && skipIfRunning)
            return false;
        Intent i = new Intent();
        i.setClass(SoftphoneApplication.sInstance, CustomAlertActivity.class);
        i.putExtra(CustomAlertActivity.EXTRA_XML, xml);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SoftphoneApplication.sInstance.startActivity(i);
        return true;
    }

    public static boolean isEmulator(Context ctx) {
        // True only when the telephony device id equals the constant compared below. Any
        // exception, such as a missing permission, leaves the result false.
        boolean isEmulator = false;
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            if ("000000000000000".equals(deviceId))
                isEmulator = true;
        } catch (Exception e) {}
        return isEmulator;
    }
    public static boolean isNonWiFi() {
        // True only for an active network that is connected and not Wi-Fi. No active network gives
        // false, unlike getNetworkType, which reports that case as Wifi.
        ConnectivityManager manager = (ConnectivityManager) SoftphoneApplication.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED)
            if (info.getType() != ConnectivityManager.TYPE_WIFI)
                return true;
        return false;
    }
    public static void setBackToCallView(Activity activity) {
        // Registers the activity's back-to-call view, if the layout has one, with
        // MainTabActivity.instance, which must be set. The view is shown now when any call is
        // still non-terminal; this method never hides it.
        View v = activity.findViewById(R.id.back_to_call);
        if (v != null) {
            MainTabActivity.instance.addBackToCallView(v);
            if (Softphone.Calls.getNonTerminalCallCount() > 0)
                v.setVisibility(View.VISIBLE);
        }
    }
    public static int getNonTerminalGroupSize(String groupId) {
        // Counts the calls in the group whose state is not terminal.
        int nCall = Softphone.Calls.getGroupSize(groupId);
        int n = 0;
        for (int iCall = 0; iCall < nCall; iCall++) {
            String callId = Softphone.Calls.getCallFromGroup(groupId, iCall);
            CallState callState = Softphone.Calls.getCallState(callId);
            if (!CallState.isTerminal(callState))
                n++;
        }
        return n;
    }
    public static String getFirstCallBeeingTransfered() {
        // Returns the first call that is transferring, searching groups in order and calls within
        // each group in order, or null if there is none.
        int nGroup = Softphone.Calls.getGroupCount();
        for (int iGroup = 0; iGroup < nGroup; iGroup++) {
            String groupId = Softphone.Calls.getGroup(iGroup);
            int nCall = Softphone.Calls.getGroupSize(groupId);
            for (int iCall = 0; iCall < nCall; iCall++) {
                String callId = Softphone.Calls.getCallFromGroup(groupId, iCall);
                if (Softphone.Calls.isTransferring(callId))
                    return callId;
            }
        }
        return null;
    }
    public static String getFirstCallBeeingForwarded() {
        // Same search order as getFirstCallBeeingTransfered, but for calls that are forwarding.
        int nGroup = Softphone.Calls.getGroupCount();
        for (int iGroup = 0; iGroup < nGroup; iGroup++) {
            String groupId = Softphone.Calls.getGroup(iGroup);
            int nCall = Softphone.Calls.getGroupSize(groupId);
            for (int iCall = 0; iCall < nCall; iCall++) {
                String callId = Softphone.Calls.getCallFromGroup(groupId, iCall);
                if (Softphone.Calls.isForwarding(callId))
                    return callId;
            }
        }
        return null;
    }
    /**
     * Returns true if an account is given and forwarding is enabled either in the options
     * or by a forwarding number set in that account.
     */
    public static boolean ifForwardOn(XMLTree account) {
        boolean isForward = false;
        if (account != null) {
            // Forward setting in OPTIONS
            boolean forwardingEnabled =  PreferencesUtil.string2Boolean(
                    Instance.Settings.getOptionValue("forwardingEnabled"));
            // The options are checked first. The account's own forwardingNumber is consulted only
            // when the options do not enable forwarding with a non-empty number.
            if (forwardingEnabled && (!(Instance.Settings.getOptionValue("forwardingNumber")).equals("")))
                isForward = true;
            // When forward is not on according to OPTIONS settings
            // we double check it with account settings.
            if (!isForward) {
                XMLTree accountTree = account.getChild("forwardingNumber");
                if (accountTree != null) {
                    String forwardNumber = accountTree.getValue();
                    if(forwardNumber != null && !forwardNumber.equals("")) isForward = true;
                }
            }
        }
        return isForward;
    }
    public static void cancelAllTransfers() {
        // For every call in every group, cancels a transfer if one is active, else a forward. A
        // call reporting both only has its transfer cancelled.
        int nGroup = Softphone.Calls.getGroupCount();
        for (int iGroup = 0; iGroup < nGroup; iGroup++) {
            String groupId = Softphone.Calls.getGroup(iGroup);
            int nCall = Softphone.Calls.getGroupSize(groupId);
            for (int iCall = 0; iCall < nCall; iCall++) {
                String callId = Softphone.Calls.getCallFromGroup(groupId, iCall);
                if (Softphone.Calls.isTransferring(callId))
                    Softphone.Calls.cancelTransfer(callId);
                else if (Softphone.Calls.isForwarding(callId))
                    Softphone.Calls.cancelForward(callId);
            }
        }
    }
    /**
     * @return ThreeG for an active non-WiFi network, Wifi otherwise
     */
    public static Network getNetworkType() {
        // Uses the connectivity manager cached on the application rather than fetching the system
        // service. A missing active network is reported as Wifi.
        ConnectivityManager manager = SoftphoneApplication.sInstance.mConnectivityManager;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.getType() != ConnectivityManager.TYPE_WIFI ? Network.ThreeG : Network.Wifi;
    }
    /**
     * Returns the comma-separated items of whole that are not listed in part, kept in their
     * original order. Example: whole "a,b,c" and part "b" give "a,c". Each item is tested
     * separately, so every copy of a matched value is removed.
     */
    public static String getComplementValues(String whole, String part) {
        String [] a = whole.split(",");
        String [] b = part.split(",");

        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < b.length; j++)
                if (a[i].equals(b[j])) {
                    // Matched items are marked with null so the joining loop skips them.
                    a[i] = null;
                    break;
                }
        StringBuffer rv = new StringBuffer();
        for (int i = 0; i < a.length; i++)
            if (a[i] != null) {
                // Commas go only between kept items, so there is no leading or trailing comma.
                if (rv.length() != 0)
                    rv.append(',');
                rv.append(a[i]);
            }
        return rv.toString();
    }
    public static boolean isAddonInList(String addonId, List<String> list) {
        boolean found = false;
        // A null id or list gives false. Otherwise the id is qualified as applicationId + "." +
        // addonId before comparison, and null entries in the list are skipped.
        if (addonId == null || list == null)
            return found;
        addonId = JNI.getApplicationId() + '.' + addonId;
        Iterator<String> iter = list.iterator();
        while (iter.hasNext()) {
            String s = iter.next();
            if (s == null)
                continue;
            if (s.equals(addonId)) {
                found = true;
                break;
            }
        }
        return found;
    }
    public static boolean isG729InList(List<String> addons) {
        // Both addon checks take their ids from the native layer and compare them in qualified
        // form through isAddonInList.
        String addonId = JNI.getG729AddonId();
        return isAddonInList(addonId, addons);
    }
    public static boolean isZrtpInList(List<String> addons) {
        String addonId = JNI.getZrtpAddonId();
        return isAddonInList(addonId, addons);
    }
    /**
     * Null-safe prefix test: a null argument or a search longer than s gives false, and an empty
     * search gives true.
     */
    public static boolean startWith(String s, String search) {
        boolean ifTrue;
        if (s == null || search == null || s.length() < search.length())
            ifTrue = false;
        else
            ifTrue = s.substring(0, search.length()).equals(search);
        return ifTrue;
    }
    /**
     * Null-safe suffix test with the same rules as startWith, comparing the last search.length()
     * characters.
     */
    public static boolean endsWith(String s, String search) {
        boolean ifTrue;
        if (s == null || search == null || s.length() < search.length())
            ifTrue = false;
        else
            ifTrue = s.substring(s.length() - search.length(), s.length()).equals(search);
        return ifTrue;
    }
    /*
     * Can place calls
     */
    public static boolean canCall(boolean callFromFragment, Activity activity) {
        // Only Registered and NotRegistered allow a call. Any other state shows an error dialog
        // and returns false.
        boolean ok = true;
        String accountId = InstanceEx.Registration.getDefaultAccountId();
        RegistrationState registrationState = Softphone.getRegistrationState(accountId);

        if (registrationState != RegistrationState.Registered && registrationState != RegistrationState.NotRegistered) {
            // the error dialog is shown in the parent activity if requested
            Activity a = activity;
            // From a fragment, the dialog is shown on the parent activity.
            if(callFromFragment){
                a = activity.getParent();
            }

                // The dialog ids must match the cases built in createCallErrorDialog.
                if (registrationState == RegistrationState.None && !Softphone.isNetwork()) {
                    a.showDialog(MainTabActivity.DIALOG_CALL_FAILED_NETWORK);
                } else {
                    a.showDialog(MainTabActivity.DIALOG_CALL_FAILED);
                }
                ok = false;
            }
        return ok;
    }
    public static AlertDialog createCallErrorDialog(int id, Activity activity) {

        // Builds the two call-error dialogs. Their OK listeners do nothing, so the button only
        // dismisses the dialog. The not-registered message joins the app name and the string
        // directly, with no added separator.
        AlertDialog dialog = null;
        Resources res = activity.getResources();
        // Only the two call-error ids are handled. Any other id returns null.
        switch (id) {
        case MainTabActivity.DIALOG_CALL_FAILED:
            dialog = new AlertDialog.Builder(activity)
                .setTitle(res.getString(R.string.connection_failed))
                .setMessage(res.getString(R.string.app_name) + res.getString(R.string.is_not_registered))
                .setPositiveButton(res.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                            DialogInterface dialog,
                            int whichButton) {
                        }
                    }).create();
            break;
        case MainTabActivity.DIALOG_CALL_FAILED_NETWORK:
            dialog = new AlertDialog.Builder(activity)
                .setTitle(res.getString(R.string.no_network_connection))
                .setMessage(res.getString(R.string.please_connect_to_network))
                .setPositiveButton(res.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                            DialogInterface dialog,
                            int whichButton) {
                        }
                    }).create();
            break;
        }
        return dialog;
    }
    public static String convertStreamToString(java.io.InputStream is) {
        String s = "";
        try {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // stream as a single token. An empty stream throws NoSuchElementException, which gives
            // "".
            s = new java.util.Scanner(is).useDelimiter("\\A").next();
        } catch (java.util.NoSuchElementException e) {
            s = "";
        }
        return s;
    }
    public static byte[] convertStreamToByteArray(java.io.InputStream is) throws IOException {
        // Reads in 1 KB chunks until read returns -1 and returns every byte read. The input stream
        // is not closed here, so the caller still owns it.
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        final int bufsize = 1024;
        byte[] buffer = new byte[bufsize];
        while (true) {
            int nRead = is.read(buffer, 0, buffer.length);
            if (nRead == -1)
                break;
            o.write(buffer, 0, nRead);
        }
        o.flush();
        return o.toByteArray();
    }

}
