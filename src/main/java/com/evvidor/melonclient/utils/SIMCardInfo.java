/*
 * Reads the SIM's phone number from TelephonyManager and strips a leading calling code found in
 * the calling_code string array, which the constructor loads once.
 */
package com.evvidor.melonclient.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evvidor.melonclient.R;

public class SIMCardInfo {
	private final TelephonyManager telephonyManager;
	private final String[] callingCodes;

	public SIMCardInfo(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		callingCodes = context.getResources().getStringArray(R.array.calling_code);
	}

	/**
	 * The SIM's own number without its "+CC" calling code, as the phone field beside the country
	 * code takes it; null or "" when the SIM does not tell it.
	 */
	public String getNativePhoneNumber() {
		// getLine1Number needs phone-state permission and may give null or an empty string.
		String number = telephonyManager.getLine1Number();
		if (number == null) {
			return null;
		}
		// the longest calling code that the number starts with, if any
		String code = "";
		for (String callingCode : callingCodes) {
			// The longest match wins: with codes "+1" and "+1264", "+12645550100" loses "+1264"
			// and gives "5550100".
			if (number.startsWith(callingCode) && callingCode.length() > code.length()) {
				code = callingCode;
			}
		}
		// When no code matches, code stays empty and the number comes back whole.
		return number.substring(code.length());
	}
}
