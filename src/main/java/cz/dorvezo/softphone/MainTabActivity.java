/*
 * Hosts the app's five tabs (quick dial, history, dialer, contacts, SMS) and runs the start-up
 * sequence. onCreate starts the application and loads Settings before building the tabs, then
 * calls showFirstDialogs to show, in order, the EULA, the shop purchase check and the new-account
 * prompt. onActivityResult carries that chain on when the EULA or custom account screens return.
 * Static flags such as exitApp and showNewAccountDialogInOnResume hold decisions across resumes
 * and activity instances. The class also listens for incoming messages so the unread SMS counter
 * stays current.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;

import cz.dorvezo.components.BackToCallTabActivity;
import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.components.TabCaptionView;
import cz.dorvezo.components.TabCaptionViewOverlap;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.shop.ShopListener;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainTabActivity extends BackToCallTabActivity implements Softphone.IncomingMessageListener {
	public static final String QUICK_DIAL_ID = "QuickDial";
	public static final String HISTORY_ID = "History";
	public static final String DIALER_ID = "Dialer";
	public static final String CONTACTS_ID = "Contacts";
	public static final String SMS_ID = "SMS";
	/**
	 * These indices must match the order of the addTab calls in createTabs, because setCurrentTab
	 * and getChildTabViewAt address tabs by position.
	 */
	public static final int TAB_INDEX_QUICK_DIAL=0;
	public static final int TAB_INDEX_HISTORY=1;
	public static final int TAB_INDEX_DIALER=2;
	public static final int TAB_INDEX_CONTACTS=3;
	public static final int TAB_INDEX_SMS=4;
	
	public static final String INTENT_EXTRA_CALL_NUMBER = "INTENT_EXTRA_CALL_NUMBER";
	
	/**
	 * onCreateDialog asks Util.createCallErrorDialog first, and these ids reach its own switch
	 * only when that call returns null.
	 */
	public static final int DIALOG_VOICEMAIL_FAILED = 5002;
	public static final int DIALOG_CALL_FAILED = 5003;
	public static final int DIALOG_CALL_FAILED_NETWORK = 5004;
	
	private static final int DEMO_DIALOG = 1;
	private static final int BUY_DIALOG = 2;

	/**
	 * Set in onCreate and cleared in onDestroy, so other code can reach the live activity only
	 * while it exists.
	 */
	public static MainTabActivity instance = null;
	
	/**
	 * One-shot guard for the new-account prompt: showNewAccountIfNotExists clears it before doing
	 * anything, and onResume sets it again only when showNewAccountDialogInOnResume asks for that.
	 */
	public static boolean showNewAccountDialog = true;
	public static boolean showNewAccountDialogInOnResume = false;
	private final static String NEW_ACCOUNT_PREFERENCES_STARTED = "NEW_ACCOUNT_PREFERENCES_STARTED";
	
	/**
	 * Set by the buy-dialog purchase buttons; the next onResume then stops the service and
	 * finishes, closing the app when the user comes back from buying.
	 */
	private static boolean exitApp = false;
	
    protected void onDestroy() {
    	instance = null;
    	// Persistent data is saved before the base class tears the activity down.
    	Instance2.System.savePersistentData();
        super.onDestroy();
    }

	private static final int REQUEST_CODE_EULA = 1;
	private static final int REQUEST_CODE_CUSTOM_NEW_ACCOUNT = 2;
	private static final int REQUEST_CODE_CUSTOM_REGISTER = 3;


	public static final int RESULT_LOGIN = 1000;
	public static final int RESULT_REGISTER = 1001;
	public static final int RESULT_LOGIN_AFTER_REGISTER = 1002;
	
	/**
	 * Static, so the demo dialog appears at most once per process even if the activity is
	 * recreated.
	 */
	private static boolean first = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		JNI.log3("Trying to start the application...");
        // The application is started before any view, Settings or dialog work in this method.
        SoftphoneApplication.start();
        JNI.log3("Application started, preparing view...");
        instance = this;
        setContentView(R.layout.main_tab);
        JNI.log3("MainTabActivity.onCreate");
	    
        // Loaded before the demo check and showFirstDialogs, which read Settings fields.
        Settings.initSettings(this);

        createTabs();
        
        
        if(first){
	        first=false;
	        if (Settings.demo) showDialog(DEMO_DIALOG);
	    }
        
        
        JNI.log3("Service started");	    

        showFirstDialogs();
        
    }
    
    public void createTabs() {
    	
        WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();
		int width = d.getWidth(); 
		int height = d.getHeight();
		
		// Sizes come from the longer screen side, so they match in portrait and landscape.
		// Example: on 800x480, bigger is 800, the icon is 65*800/480 = 108 by 25*800/480 = 41, and
		// the tab bar is 55*800/480 = 91 pixels high.
		int bigger = (width > height) ? width : height;
		int widthIcon = scaleToHight(bigger, 65);
		int heightIcon = scaleToHight(bigger, 25);
		
		TabHost tabs = getTabHost();
		
	    tabs.getTabWidget().getLayoutParams().height = scaleToHight(bigger, 55);
	    
	    // tab0: quick dial
		addTab(QUICK_DIAL_ID, widthIcon, heightIcon, getResources().getText(R.string.quick_dial).toString(),
				R.drawable.selector_tab_quick_dial, QuickDialTableActivity.class, null);
	    
		// tab1: history
	    addTab(HISTORY_ID, widthIcon, heightIcon, getResources().getText(R.string.history).toString(), 
	    		R.drawable.selector_tab_history, HistoryListActivity.class, null);
	    
	    // tab2: dialer
	    String number = null;
	    // A number passed in the launching intent goes only to the dialer tab, through
	    // INTENT_EXTRA_CALL_NUMBER.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	number = extras.getString(INTENT_EXTRA_CALL_NUMBER);
	    }
	    addTab(DIALER_ID, widthIcon, heightIcon, getResources().getText(R.string.dialer).toString(), 
	    		R.drawable.selector_tab_dialer, DialerActivity.class, number);
	    
		// tab3: contact
	    addTab(CONTACTS_ID, widthIcon, heightIcon, getResources().getText(R.string.contacts).toString(), 
	    		R.drawable.selector_tab_contacts, ContactListActivity.class, null);
	   
	    // Registers this activity so that onIncomingMessage refreshes the unread counter.
	    Softphone.setIncomingMessageListener(this);
	    // tab4: sms
	    	addTab(SMS_ID, widthIcon, heightIcon, getResources().getText(R.string.sms).toString(), 
	    			R.drawable.selector_tab_sms, SMSListActivity.class, null);
	    
	    // The dialer is the tab selected at start.
	    tabs.setCurrentTab(TAB_INDEX_DIALER);
	    
	    TabWidget w = tabs.getTabWidget();
	    // Runs after every tab is added, so each indicator view gets the tab background.
	    for (int i = 0; i < w.getChildCount(); i++) {
	      w.getChildAt(i).setBackgroundResource(R.drawable.tab);
	    }
        
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending exit from the buy dialog wins over all other resume work.
        if (exitApp) {
	        Intent i = new Intent(this, SoftphoneService.class);
	        stopService(i);
	        finish();
        }
        else {
        	// Moves the deferred request into showNewAccountDialog so that
        	// showNewAccountIfNotExists can act on it.
        	if (showNewAccountDialogInOnResume) {
        		showNewAccountDialogInOnResume = false;
        		showNewAccountDialog = true;
        		showNewAccountIfNotExists();
        	}
	        
        	// Show or hide sms tab
        	View tab = getTabWidget().getChildTabViewAt(TAB_INDEX_SMS);
	        // Its visibility is decided on every resume, so the tab follows changes in SMS
	        // support.
	        if (!SMSUtil.isEnabled()) { //check if sms is supported
	        	tab.setVisibility(View.GONE);
	        }
	        else {
	        	tab.setVisibility(View.VISIBLE);
	    		
	            SMSUtil.updateNumberSMSUnread(); //refresh sms counter
	            
	            // Opens the SMS tab when launched from an SMS notification. The static flag and the
	            // extra are cleared so later resumes do not switch again.
	            if (SoftphoneApplication.sIsSMSNotification || (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("SMS"))) 
	            {
	            	SoftphoneApplication.sIsSMSNotification = false;
	            	getIntent().removeExtra("SMS");
					if (getTabHost() != null){
						getTabHost().setCurrentTab(TAB_INDEX_SMS);
					}
	            }
	        }
        }
    }
    
	@Override
    protected Dialog onCreateDialog(int id) {
		// Shared call-error dialogs are tried first; this activity's own cases run only when Util
		// returns null.
		Dialog d = Util.createCallErrorDialog(id, this);
		if (d == null)
		switch (id)
		{
			case DEMO_DIALOG:
				d = (new AlertDialog.Builder(this))
	            .setTitle(getResources().getString(R.string.demo_version))
	            .setMessage(getResources().getString(R.string.will_not_work))
	            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// Closes the app only when the current date is past the fixed cutoff
	                	// checked in maybeTerminate; before that, OK just dismisses the dialog.
	                	maybeTerminate();
	                }
	            })	            
	            .setCancelable(false)
	            .create();
			break;
			
			case BUY_DIALOG:
				if (Settings.beta) {
					// The beta variant offers only an exit button, and its message includes
					// Instance.getUniqueId.
					d = (new AlertDialog.Builder(this))
		            .setTitle("Limited beta version")
		            .setMessage("Available for beta testers only. Contact beta@softphone.example if you would "
		            		+ "like to beta test Softphone. Please include the code "
		            		+ Instance.getUniqueId())
		            .setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		        			JNI.log3("Not bought exit - beta");
		        	        Intent i = new Intent(MainTabActivity.this, SoftphoneService.class);
		        	        stopService(i);
		        	        finish();
		                }
		            })	            
		            .setCancelable(false)
		            .create();
				}
				else {
					d = (new AlertDialog.Builder(this))
		            .setTitle(getResources().getString(R.string.please_buy))
		            .setMessage(getResources().getString(R.string.must_buy_softphone))
		            .setPositiveButton(getResources().getString(R.string.buy_with_android_browser), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	Shop.buyWithBrowser(Shop.SOFTPHONE, MainTabActivity.this);
		                	// The app closes on the next onResume, after the browser hands control
		                	// back.
		                	exitApp = true;
		                }
		            })
		            .setNeutralButton(getResources().getString(R.string.buy_with_pc_browser), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {	                	
		                	Intent i = new Intent();
		        	        i.setClass(MainTabActivity.this, BuyWithPCActivity.class);
		        	        startActivity(i);
		                	exitApp = true;
		                }
		            })
		            .setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		        			JNI.log3("Not bought exit");
		        	        Intent i = new Intent(MainTabActivity.this, SoftphoneService.class);
		        	        stopService(i);
		        	        finish();
		                }
		            })	            
		            .setCancelable(false)
		            .create();
				}
			break;
				
			case DIALOG_VOICEMAIL_FAILED:
				d = (new AlertDialog.Builder(this))
		        .setTitle(getResources().getString(R.string.failed_to_dial_vm))
		        .setMessage(getResources().getString(R.string.please_make_sure_vm))
		        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        })
		        .create();
				break;
			
			default:
				// Unknown ids fall through to the base class.
				d = super.onCreateDialog(id);
		}
		return d;
	}

			
	private void addTab(String id, int widthIcon, int heightIcon,
		  String caption, int drawable, Class<?> cls, String number)
	{
		TabHost tabs = getTabHost();
		TabHost.TabSpec tab = tabs.newTabSpec(id);
      	// setIndicator(View) is found and called by reflection; any exception, such as a missing
      	// method, falls back to the caption-and-icon indicator.
      	try {
            // setIndicator(View) is called via reflection; fall back to caption and icon if it fails
            Class<?> o = tab.getClass();
            Method method = o.getMethod("setIndicator", new Class[] { View.class });
            // The SMS tab gets TabCaptionViewOverlap and the others get TabCaptionView, with the
            // same caption, icon and size arguments.
            if (id.equals(MainTabActivity.SMS_ID))
            {
                method.invoke(tab, new TabCaptionViewOverlap(this, caption, getResources()
                    .getDrawable(drawable), widthIcon, heightIcon));
            }
            else
            {
            	method.invoke(tab, new TabCaptionView(this, caption, getResources()
    	            .getDrawable(drawable), widthIcon, heightIcon));
            }
        } catch (Exception e) {
			tab.setIndicator(caption, getResources().getDrawable(drawable));
		}

		Intent i = (new Intent()).setClass(this, cls);
		// The extra is added only when a number exists, so the other tabs get plain intents.
		if (number != null)
			i.putExtra(INTENT_EXTRA_CALL_NUMBER, number);
		tab.setContent(i);
		tabs.addTab(tab);
	}
  
	/**
	 * Scales pixel in proportion when height is above the 480 px baseline and returns it unchanged
	 * otherwise. Example: height 960 doubles 55 to 110, while height 320 keeps 55.
	 */
	private int scaleToHight(int height, int pixel)
	{
		// sizes are scaled relative to a 480 px baseline
		int standard = 480;
  	if (height > standard) {
  		return pixel * height / standard;
  	}
  	else {
  		return pixel;
  	}
	}
  
	private void maybeTerminate()
	{
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		// Calendar.MONTH counts from 0 for January, so month values here are zero-based.
		if (year > 2012 || (year == 2012 && month > 9)) {
			Intent i = new Intent(this, SoftphoneService.class);
		    stopService(i);
		    finish();
		}
	}
	
    private void showNewAccountIfNotExists()
    {
    	// Both the Settings switch and the static guard must be true; the guard is cleared at
    	// once, so later calls do nothing until onResume sets it again.
    	if (Settings.showNewAccountDialog && showNewAccountDialog) {
    		showNewAccountDialog = false;
    	
    		// In once-only mode the preference is written before any account screen opens, so
    		// every later run returns here, even if the user never finished the screen.
    		if (Settings.showNewAccountDialogOnce) {
	    		SharedPreferences pref = getPreferences(MODE_PRIVATE);
	    		boolean was = pref.getBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, false);
	    		if (was) {
	    			return;   			
	    		}
	    		else {
	    	    	SharedPreferences.Editor e = pref.edit();
	    	    	e.putBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, true);
	    	    	e.commit();
	    		}
    		}
	
	        // The prompt appears only when the account count is at most one.
	        if (InstanceEx.Registration.getAccountCount() <= 1) {
	        	// The prompt is chosen in order: a configured custom activity (its result handled
	        	// in onActivityResult), then the whitelabel dialog, then settings with provider
	        	// creation turned on.
	        	if (Settings.customNewAccountActivity != null) {
	        		Intent i = new Intent();
	        		i.setClass(this, Settings.customNewAccountActivity);
	        		startActivityForResult(i, REQUEST_CODE_CUSTOM_NEW_ACCOUNT);
	        	}
	        	else
	        	if (Settings.whitelabel) {
	        		Util.startWhitelableAccountDialog(this, false);
	        	}
	        	else {
	        		Intent i = new Intent();
			        i.setClass(this, SettingsActivity.class);
			        i.putExtra(SettingsActivity.EXTRA_CREATE_PROVIDERS, true);
	        		startActivity(i);
	        	}
	        }
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
	    	// An EULA result and an unknown request return right away; both custom account
	    	// requests go on to the shared resultCode check below.
	    	switch (requestCode) {
			case REQUEST_CODE_EULA:
				// Cancelling the EULA activity stops the service and closes the app; accepting it
				// continues to the new-account prompt.
				if (resultCode == RESULT_CANCELED) {
					Intent i = new Intent(this, SoftphoneService.class);
	    	        stopService(i);
	    	        finish();
				}
				else {
					showNewAccountIfNotExists();
				}
				return;
			case REQUEST_CODE_CUSTOM_NEW_ACCOUNT:
				switch (resultCode) {
				case RESULT_LOGIN:
					Util.startWhitelableAccountDialog(this, false);
					break;
				case RESULT_REGISTER:
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// The registration URL opens in the embedded browser, and its result comes
					// back as REQUEST_CODE_CUSTOM_REGISTER.
					intent.setData(Uri.parse(Settings.registrationUrl));
					intent.setClass(this, EmbededBrowserActivity.class);
					startActivityForResult(intent, REQUEST_CODE_CUSTOM_REGISTER);
					break;
				}
				break;
			case REQUEST_CODE_CUSTOM_REGISTER:
				break;
			default:
				return;
	    	}
	    	
	    	// Shared by both custom account requests: login after registration.
	    	switch (resultCode) {
	    	case RESULT_LOGIN_AFTER_REGISTER:
	    		Util.startWhitelableAccountDialog(this, false);
	    		break;
	    	}
    }
    
    /**
     * Reads the acceptance flag from the preferences file and key named by Settings.eula, and
     * returns true when it has to ask, either with a dialog or by starting the EULA activity for a
     * result. With no EULA configured it returns false.
     */
    private boolean maybeShowEula()
    {
    	boolean dialogShown = false;
    	if (Settings.eula != null) {
    		SharedPreferences p = getSharedPreferences(Settings.eula.getEula(), MODE_PRIVATE);
    		boolean accept = p.getBoolean(Settings.eula.getAccept(), false);
    		if (!accept) {
    			dialogShown = true;
    			AlertDialog dialog = Settings.eula.getAlertDialog(this);
    			if (dialog != null) {
    				dialog.show();
    			}
    			else {
    				Intent i = new Intent(this, Settings.eula.getActivity());
    				startActivityForResult(i, REQUEST_CODE_EULA);
    			}
    		}
    	}
    	return dialogShown;
    }

    private boolean shlouldPostShop() {
    	// Whitelabel and dontBuyAlien builds skip the shop only when both addons are already enabled.
    	boolean result = false;
    	// With useShop off there is no shop check at all.
    	if (Settings.useShop) {
    		if (Settings.whitelabel || Settings.dontBuyAlien) {
    			// Restore the saved addon status.
	    		SharedPreferences pref = getSharedPreferences("G729PREFS", MODE_PRIVATE);
	    		boolean enabledG729 = pref.getBoolean("G729ENABLED", false);
	    		boolean enabledZrtp = pref.getBoolean("ZRTPENABLED", false);
	    		if (enabledG729)
	    		{
	    			JNI.setAddonEnabled(JNI.getG729AddonId(), true);
	    		}
	    		if (enabledZrtp)
	    		{
	    			JNI.setAddonEnabled(JNI.getZrtpAddonId(), true);
	    		}
	    		// A shop check is needed when either addon is not yet enabled from the saved
	    		// preferences.
	    		if (!enabledG729 || !enabledZrtp)
	    		{
	    			result = true;
	    		}
    		}
    		else
    			result = true;
    	}
    	
    	return result;
    }

    /**
     * Builds addon ids as "<applicationId>.<addonId>" and asks the shop about them. onLocalResult
     * sets both addons on or off, onServerResult only turns them on, and onResult decides between
     * the account prompt and the buy dialog.
     */
    private void doPostShop(final boolean showDialog) {
        // Get bought addons.
        String appID = JNI.getApplicationId();
        List<String> addonsToCheck = new ArrayList<String>();
        addonsToCheck.add(appID+'.'+JNI.getG729AddonId());
        addonsToCheck.add(appID+'.'+JNI.getZrtpAddonId());
        Shop.hasBought(appID, addonsToCheck, new ShopListener() {

    		public void onServerResult(boolean iHasBoughtSoftphone, List<String> iBoughtAddons, List<String> iNotBoughtAddons) {
                if ( Util.isG729InList(iBoughtAddons) )
                {
                	JNI.setAddonEnabled(JNI.getG729AddonId(), true);
                }
                if ( Util.isZrtpInList(iBoughtAddons) )
                {
                	JNI.setAddonEnabled(JNI.getZrtpAddonId(), true);
                }
            }
    		
    		public void onServerCheckStart() {
    		}
    		
    		public void onResult(boolean bought) {
    			// Demo, whitelabel and payedMain builds go on as if the app were bought;
    			// showDialog is false while the EULA is pending, so the account prompt is not
    			// stacked on top of it.
    			if (bought || Settings.demo || Settings.whitelabel || Settings.payedMain) {
    				if (showDialog) {
    					// Show new account dialog.
    					showNewAccountIfNotExists();
    				}
    			}
    			else {
    				 // Becomes 1 only when the tab host has a current activity, and only then is
    				 // the buy dialog shown.
    				 int currentTabActivity = getLocalActivityManager().getCurrentActivity() != null ? 1 : 0;
    		            
    		            if (currentTabActivity != 0) {
    		            	showDialog(BUY_DIALOG);
    		            }
    			}
	        }
    		
    		public void onLocalResult(boolean iHasBoughtSoftphone, List<String> iBoughtAddons, List<String> iNotBoughtAddons) {

    			// Unlike the server result, the local result can also turn an addon off when it is
    			// not in the bought list and its alwaysOn setting is false.
    			JNI.setAddonEnabled(JNI.getG729AddonId(), Util.isG729InList(iBoughtAddons) || Settings.Addons.G729.alwaysOn);
    			JNI.setAddonEnabled(JNI.getZrtpAddonId(), Util.isZrtpInList(iBoughtAddons) || Settings.Addons.Zrtp.alwaysOn);
    		}
    		
    		public void onLocalCheckStart() {
    		}
    	});
    }
    
    private void showFirstDialogs() {
    	// Show the EULA if it has not been accepted yet.
    	boolean dialogShown = maybeShowEula();
    	
    	// Check purchases and addon status with the shop when needed.
		if (shlouldPostShop()) {
			// Passing !dialogShown delays the account prompt while the EULA is showing; when the
			// EULA activity returns, onActivityResult shows the prompt instead.
			doPostShop(!dialogShown);
		}
		else
    	if (!dialogShown) {
    		showNewAccountIfNotExists();
    	}
    }

	/**
	 * Refreshes the unread SMS counter whichever message arrived.
	 */
	public void onIncomingMessage(int iMessageId) {
		SMSUtil.updateNumberSMSUnread();
	}
}
