/*
 * Receives the progress of hasBought. The addon lists hold addon ids split by their bought state,
 * and onResult carries only the application's answer.
 */
package cz.dorvezo.shop;

import java.util.List;

/**
 * Steps of Shop.hasBought, in the order they are called: the local check, the server check, then
 * the result.
 */
public interface ShopListener {
	void onLocalCheckStart();

	void onLocalResult(boolean iHasBoughtSoftphone, List<String> iBoughtAddons, List<String> iNotBoughtAddons);

	void onServerCheckStart();

	/**
	 * Not called when the shop server cannot be reached.
	 */
	void onServerResult(boolean iHasBoughtSoftphone, List<String> iBoughtAddons, List<String> iNotBoughtAddons);

	void onResult(boolean bought);
}
