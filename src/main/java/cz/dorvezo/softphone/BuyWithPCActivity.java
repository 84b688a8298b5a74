/*
 * Shows the shop's root URL and the device's license code in two text views of the buy_with_pc
 * layout.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

/**
 * Tells the user where to buy on a computer and which license code to give there.
 */
public class BuyWithPCActivity extends SoftphoneActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_with_pc);
		setTextViewString(R.id.buy_with_pc_url, Settings.SHOP_PC_ROOT_URL);
		setTextViewString(R.id.buy_with_pc_code, Util.getLicense());
	}
}
