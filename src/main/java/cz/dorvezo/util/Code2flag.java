/*
 * Looks up the flag drawable by name through Resources.getIdentifier, which gives 0 when no
 * resource of that name exists.
 */
package cz.dorvezo.util;

import android.content.Context;

import cz.dorvezo.service.SoftphoneApplication;

import java.util.Locale;

/**
 * Maps a three-letter country code to its flag drawable, flag_ followed by the code in lower case.
 */
public final class Code2flag
{
	/**
	 * @return the drawable id, or 0 (no drawable) for a code that has no flag
	 */
	public static int getFlagResource( String country )
	{
		Context context = SoftphoneApplication.sInstance;
		// Locale.US keeps lowercasing independent of the device language. For example, "CZE" looks
		// up "flag_cze".
		return context.getResources().getIdentifier( "flag_" + country.toLowerCase( Locale.US ), "drawable", context.getPackageName() );
	}
}
