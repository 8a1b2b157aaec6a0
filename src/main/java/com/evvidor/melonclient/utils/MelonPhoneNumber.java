/*
 * Normalizes a phone number into "+code-number" form. When the number lacks a leading plus, the
 * country code comes from the SIM's country. When it has one, the country code trie is used to
 * split the code from the rest.
 */
package com.evvidor.melonclient.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evvidor.melonclient.R;

public class MelonPhoneNumber {
	private static final String LOG_TAG = MelonPhoneNumber.class.getSimpleName();
	@SuppressLint("Assert")
	public static String
	ConvertToMelonPhoneNumber(String phoneNumOfPerson, Context context) {
		CountryCodeManager countryCodeMgr = CountryCodeManager.GetInstance(context.getResources());
        // Spaces and dashes are removed first, so later steps see only the digits and an optional
        // leading plus.
        phoneNumOfPerson = phoneNumOfPerson.replace(" ", "");
        phoneNumOfPerson = phoneNumOfPerson.replace("-", "");
		if (!phoneNumOfPerson.startsWith("+")) {
	    	String CountryZipCode = "";
	    	
	    	//利用telephonyManager.getSimCountryIso()获取本地存放的用户手机卡运营商国家代码
	    	TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		    String simCountryIso = telephonyManager.getSimCountryIso().toUpperCase();
		    String[] countryCodeEntries = context.getResources().getStringArray(R.array.CountryCodes);  
		    for (int i = 0; i < countryCodeEntries.length; i++) {  
		        String[] country = countryCodeEntries[i].split(",");  
		        // Each CountryCodes entry is split at commas into a code, then ISO country
		        // letters. Example: code "1" with number "5551234" gives "+1-5551234".
		        if (country[1].trim().equals(simCountryIso.trim())) {
		        	CountryZipCode= country[0];  
		        	break;  
		        }  
		    } 
		    if (CountryZipCode.isEmpty()) {
		    	// 中国区号
		    	CountryZipCode = "86";
		    }
		    
   		 	String melonPhoneNum = "+" + CountryZipCode + "-" + phoneNumOfPerson;
   		 	Log.d(LOG_TAG, "CountryZipCode=" + CountryZipCode + ", phoneNumOfPerson=" + phoneNumOfPerson + ", melonPhoneNum=" + melonPhoneNum);
   		 	phoneNumOfPerson = melonPhoneNum;
		} else {
			 int maxLengthCode = countryCodeMgr.MaxLength();
			 int cmpLen = maxLengthCode;
			 Log.d(LOG_TAG, "maxLengthCode=" + maxLengthCode);
			 // Starts with cmpLen equal to the trie depth and takes the cmpLen - 1 characters
			 // after the plus, then shortens by one until isPrefixExist accepts. The number must
			 // be at least cmpLen characters long, or substring throws. Example: with depth 4,
			 // "+44207" tries "442" and, if that is rejected, "44", ending with cmpLen 3 and
			 // giving "+44-207".
			 String prefixStr = phoneNumOfPerson.substring(1, cmpLen);
			 while (prefixStr.length() > 0 && !countryCodeMgr.isPrefixExist(prefixStr)) {
				 prefixStr = phoneNumOfPerson.substring(1, --cmpLen);
			 }
			 
			 Log.d(LOG_TAG, "cmpLen=" + cmpLen + ", prefixStr=" + prefixStr);
			 
			 assert(prefixStr.length() > 0);
			 
			 if (!phoneNumOfPerson.contains("-")) {
				 String melonPhoneNum = phoneNumOfPerson.substring(0, cmpLen) + "-" + phoneNumOfPerson.substring(cmpLen);
				 Log.d(LOG_TAG, "cmpLen=" + cmpLen + ", prefixStr.length()=" + prefixStr.length() + ", phoneNumOfPerson=" + phoneNumOfPerson);
				 phoneNumOfPerson = melonPhoneNum;
			 } else {
				 Log.d(LOG_TAG, "cmpLen=" + cmpLen + ", prefixStr.length()=" + prefixStr.length() + ", phoneNumOfPerson=" + phoneNumOfPerson);
			 }
		}
		 return phoneNumOfPerson;
	}
}
