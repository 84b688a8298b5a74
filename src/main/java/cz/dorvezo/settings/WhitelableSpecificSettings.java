/*
 * Switches the shared Settings into a white-label configuration by overwriting feature, identity,
 * addon and display fields. It also installs a nested account-management subclass. It must run
 * before code reads those fields, since each assignment simply replaces the default set in
 * Settings.
 */
package cz.dorvezo.settings;

public class WhitelableSpecificSettings {
	public static void initSettings() {

		Settings.Features.Calls.multiple = true;
		Settings.Features.Calls.groups = true;
		Settings.Features.Calls.transfer = true;
	       
		Settings.whitelabel = true;
		Settings.applicationId = "android.softphone.zyxel";
		Settings.couponId = "com.zyxel.softphone.addon.g729";
		Settings.addonCode = "zy";
		
		// Later reads of Settings.accountManagement get this subclass, which inherits the business
		// layout and forwarding behaviour.
		Settings.accountManagement = new ZyxelAccountManagement();

		// G729 is no longer sold as an addon; it is enabled unconditionally instead.
		Settings.Addons.G729.addon = false;
		Settings.Addons.G729.alwaysOn = true;

		Settings.addonsInSettings = false;
		Settings.hideSipLogSendToDorvezo = true;
		Settings.useFormBackgroundResource = true;        
	}
	/**
	 * Differs from BusinessAccountManagement only by returning -1 from getMaxAccountCount instead
	 * of the inherited value.
	 */
	static class ZyxelAccountManagement extends BusinessAccountManagement {
		@Override
		public int getMaxAccountCount() { return -1; }
	}
}
