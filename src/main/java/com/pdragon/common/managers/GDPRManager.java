package com.pdragon.common.managers;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pdragon.common.UserApp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Where the user is, for the GDPR.
 */
public class GDPRManager {

	// The EU's 27 countries, Iceland, Liechtenstein and Norway
	private static final Set<String> EEA = new HashSet<>(Arrays.asList("at", "be", "bg", "hr", "cy", "cz", "dk",
			"ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk",
			"si", "es", "se", "is", "li", "no"));

	/**
	 * The device's country from its SIM, else its network, else its locale: true when that is
	 * unknown or in the EEA.
	 */
	public boolean locationInEeaOrUnknown() {
		TelephonyManager tm = (TelephonyManager) UserApp.curApp().getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm.getSimCountryIso();
		if (TextUtils.isEmpty(country)) {
			country = tm.getNetworkCountryIso();
		}
		if (TextUtils.isEmpty(country)) {
			// A locale with no country, such as a bare "en", leaves country empty, which counts as
			// restricted.
			country = Locale.getDefault().getCountry();
		}
		// Root-locale lower case, since Locale gives upper-case codes like "DE" and a Turkish
		// default locale would change the letter I.
		return TextUtils.isEmpty(country) || EEA.contains(country.toLowerCase(Locale.ROOT));
	}
}
