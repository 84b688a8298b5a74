/*
 * Holds application-wide configuration as public mutable static fields, some grouped in nested
 * classes for features, addons and display switches. Fields start at the defaults written here.
 * Variant setup code such as WhitelableSpecificSettings.initSettings overwrites them, and other
 * classes read them directly, so setup must run before those reads. A static map ties plist file
 * names to raw resource ids; it is filled with base entries at class load and can be extended by
 * AccountManagement subclasses. initSettings fills appVersionCode from the package manager.
 */
package cz.dorvezo.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.webkit.WebViewClient;

import cz.dorvezo.forms.data.AccountManagement;
import cz.dorvezo.forms.gui.FormActivity;
import cz.dorvezo.softphone.EulaInterface;
import cz.dorvezo.softphone.R;

import java.util.HashMap;
import java.util.Map;

public class Settings {

    public static boolean whitelabel = false;
    public static boolean whitelabelLicensing = true;
    public static boolean useShop = true;
    public static boolean dontBuyAlien = false;
    public static String applicationId = null;
    public static String addonCode = null;
    public static String couponId = null;
    /**
     * Set once by the static block below when the class loads.
     */
    public static String osVersionCode;
    /**
     * Stays 0 until initSettings is called with a Context.
     */
    public static int appVersionCode;

    /**
     * Computed in int arithmetic: 2*7*24*60*60*1000 = 1,209,600,000 ms, which is below
     * Integer.MAX_VALUE (2,147,483,647). A period longer than about 24.8 days would wrap before
     * widening to long unless one factor is written as a long.
     */
    public static final long WHITELABLE_CALL_REGISTRATION_PERIOD_MS = 2 * 7 * 24 * 60 * 60 * 1000; // two weeks

    public static Class<?> loginDialogClass = null;
    public static EulaInterface eula = null;

    public static String library = "softphone-audio";

    public static boolean requestCoupon = false;
    public static boolean payedMain = false;
    public static boolean beta = false;
    public static boolean demo = false;

    public static boolean loggingEnabled = false;

    public static int maxUnregisterWaitMillis = 5000;

    /**
     * The nested classes only namespace static flags; they are read and written through their
     * qualified names.
     */
    public static final class Features {
        public static boolean isSMSEnabled  = false;

        public static final class Calls {
            public static boolean recording = true;
            public static boolean multiple = false;
            public static boolean groups = false;
            public static boolean transfer = false;
            /**
             * BusinessAccountManagement.addPreferencesButtons reads this: true wires the forward
             * button to ForwardingActivity, false hides the forwarding layout.
             */
            public static boolean forward = true;
        }
    }

    // for in-app purchasing
    public static final class Addons {
        public static final class G729 {
            /**
             * WhitelableSpecificSettings.initSettings turns alwaysOn on and addon off for G729.
             */
            public static boolean alwaysOn = false;
            public static boolean addon = true;
            public static boolean coupon = false;
        }
        public static final class Zrtp {
            public static boolean alwaysOn = false;
            public static boolean addon = true;
            public static boolean coupon = false;
        }
    }
    
    /**
     * Cleared by the white-label setup.
     */
    public static boolean addonsInSettings = true;

    public static final String SHOP_PC_ROOT_URL = "https://shop.vendor.example/";
    /**
     * Concatenated from the root constant at compile time, so changing the root changes this as
     * well.
     */
    public static final String SHOP_BROWSER_SHOPPING_URL = SHOP_PC_ROOT_URL + "purchase";

    public static final String SHOP_HAS_BOUGHT_URL = "https://shop.vendor.example/api/apps";

    public static boolean addBalance = true;

    // We will register as this account
    public static String registrationUrl;

    public static boolean shareWithFriends = false;
    public static String shareWithFriendsFacebookURL = null;
    public static String facebookAppId = null;

    public static final String ADVANCED_PLIST_FILE = "advanced.plist";
    public static final String DTMF_PLIST_FILE = "dtmf.plist";
    public static final String CODEC_PLIST_FILE = "codec.plist";
    public static final String CODEC3G_PLIST_FILE = "codec3g.plist";
    public static final String OUTBOUND_PROXY_PLIST_FILE = "outboundproxy.plist";
    public static final String SRTP_PLIST_FILE = "srtp.plist";
    public static final String RINGTONE_WAV_FILE = "rp.wav";

    public static String secondAccountPrefix = null;
    public static String secondAccountName = null;

    public static boolean voiceMailButtonHidden = false;
    public static boolean hideDeleteScross = false;

    public static boolean backspaceRightofNumber = false;

    public static int historyContactBackground = 0;
    /**
     * Holds a drawable resource id, resolved from the softphone R class when this class loads.
     */
    public static int historyDetailEmptyPortrait = cz.dorvezo.softphone.R.drawable.empty_portrait;
    
    public static boolean integrateWithNativeHistory = true;

    public static boolean backgroundOptionInExitConfirmation = true;
    public static boolean useFormBackgroundResource = false;
    public static Class<?> formActivity = FormActivity.class;

    /**
     * Defaults to the plain base class. WhitelableSpecificSettings.initSettings replaces it with a
     * subclass, so any caller that caches this reference before setup keeps the old object.
     */
    public static AccountManagement accountManagement = new AccountManagement();

    public static boolean showGSMAccount = false;

    public static boolean showSipAccountsListLegend = true;

    public static WebViewClient embededBrowserClient = null;
    public static boolean useNativeBrowser = false;

    public static boolean showNewAccountDialog = true;
    public static boolean showNewAccountDialogOnce = false;
    public static Class<?> customNewAccountActivity = null;

    // CallActivity settings
    public static boolean changeCallButtons = true;
    public static String defaultQuickdialDescription = null;
    public static boolean ignoreQuickdialLongClick = false;
    public static boolean hideQuickDialType = true;
    public static boolean quickDialShowEditWhenEmpty = true;
    public static boolean quickDialDescriptionEditText = false;
    public static boolean quickDialHideEmptyLabel = true;
    public static boolean enableDialerEditMode = true;
    public static boolean showCallEstablishedState = true;

    public static boolean showHistoryListResult = true;
    public static boolean showHistoryListNumber = true;
    public static boolean showHistoryListTypeGroup = true;
    public static int historyListCallTypeImageResource = cz.dorvezo.softphone.R.id.icon;
    public static boolean g729ToFront = false;
    public static boolean historyListBackgroundColorDT = false;

    public static boolean showAdvancedPreferences = true;
    public static boolean hideSdcardLog = false;
    public static boolean hideSipLog = false;
    public static boolean hideSipLogSendToDorvezo = false;

    public static boolean forceHideLoggingSettings = false;

    public static boolean showScreenHardwareLockOptions = true;
    public static boolean showPhotoOnCallIfNoContact = false;

    public static int quickdialNewCaption = 0; // text for button that allows adding new quickdial entry

    public static boolean bluetoothSettingsEnabled = true;

    public static boolean reCreateDeletedAccount = false;

    public static boolean dialingNumberOnly = false;

    /**
     * Holds View visibility constants; the default GONE removes the views from layout instead of
     * only hiding them.
     */
    public static int call6ButtonsHiddenStateTopLine = View.GONE;
    public static int call6ButtonsHiddenStateBottomLine = View.GONE;

    public static boolean forcePortraitMode = true;

    public static boolean dialingDTMFNative = false;

    public static int simulatedMicrophoneResource = cz.dorvezo.softphone.R.raw.gsminterruption;

    public static boolean showRecordAllCallsCheckbox = true;

    public static boolean changeCallButtonTextColor = false;

    public static boolean showFormSubactivityButtons = true;

    public static boolean configurableCountryFlag = true;

    public static Class<?> helpActivityClass = null;

    public static boolean clickableDialerTopBar = true;

    public static boolean showWifiSettings = true;
    public static boolean showControlsSettings = true;
    public static boolean showUsage = true;

    public static boolean unholdFisrtOtherCallAfrerHangup = false;

    public static Runnable dialer1LongClick = null;

    public static FormTextChangedListener formTextChangedListener = null;

    public static String aboutVersionBuildSeparator = "\n";
    public static boolean showVersionBuild = true;    

    public static boolean showSettingsInformationText = true;

    /**
     * Both arrays default to empty, so code that iterates them does nothing unless they are
     * assigned.
     */
    public static int[] extraStringKeys = new int[0];
    public static int[] extraStrings = new int[0];

    public static int mohResource = 0; // for supplemental services -- music on hold
    public static String mohResourceExtension = null;
    /**
     * A string resource id, not text.
     */
    public static int exitCancelResource = cz.dorvezo.softphone.R.string.cancel;

    public static final class Show {
        public static final class Calls {
            public static boolean codec = true;
        }
    }

    /**
     * Maps a plist file name to its raw resource id. It is a plain HashMap, so later puts with the
     * same key overwrite the earlier entry.
     */
    public static Map<String, Integer> mapPlist2Resource;

    public static final String NEW_ACCOUNT_URL = "https://providers.vendor.example/api/accounts";

    public static final String NEW_ACCOUNT_PLIST_FILE = "newaccount.plist";
    public static final String EDIT_ACCOUNT_PLIST_FILE = "editaccount.plist";
    public static final String WHITELABLE_NEW_EDIT_ACCOUNT_PLIST_FILE = "accounttemplate.plist";

    static {
        // This static block runs after the earlier static field initializers in textual order, so
        // the file-name constants are already set. It leaves nine base entries;
        // BusinessAccountManagement.addExtraResourcePlists adds two more.
        mapPlist2Resource = new HashMap<String, Integer>();
        mapPlist2Resource.put(NEW_ACCOUNT_PLIST_FILE, R.raw.newaccount);
        mapPlist2Resource.put(EDIT_ACCOUNT_PLIST_FILE, R.raw.editaccount);
        mapPlist2Resource.put(WHITELABLE_NEW_EDIT_ACCOUNT_PLIST_FILE, R.raw.accounttemplate);
        mapPlist2Resource.put(ADVANCED_PLIST_FILE, R.raw.advanced);
        mapPlist2Resource.put(DTMF_PLIST_FILE, R.raw.dtmf);
        mapPlist2Resource.put(CODEC_PLIST_FILE, R.raw.codec);
        mapPlist2Resource.put(CODEC3G_PLIST_FILE, R.raw.codec3g);
        mapPlist2Resource.put(OUTBOUND_PROXY_PLIST_FILE, R.raw.outboundproxy);
        mapPlist2Resource.put(SRTP_PLIST_FILE, R.raw.srtp);
    }
  
    /**
     * Not final, so it can be reassigned at runtime, unlike the shop and account URLs.
     */
    public static String SIP_LOG_URL = "https://www.vendor.example/SIPLog/upload.php";

    static {
        // Build.VERSION.SDK gives the platform API level as a string.
        osVersionCode = Build.VERSION.SDK;
    }

    /**
     * Must run with a Context before anything reads appVersionCode.
     */
    public static void initSettings(Context context) {
        appVersionCode = getAppVersion(context);
    }

    /**
     * Looks up this app's own PackageInfo with flags 0 and returns its versionCode. It returns -1
     * when the package name is not found.
     */
    public static int getAppVersion(Context context){
        String pkg = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {            
        }
        return -1;
    }
       
    /**
     * Same lookup as getAppVersion but returns versionName, or an empty string when the package is
     * not found.
     */
    public static String getAppVersionName(Context context){
        String pkg = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {            
        }
        return "";
    }
}
