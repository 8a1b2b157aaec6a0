/*
 * Takes an http URL string made of the prefix, a host, a colon and the rest, and returns the same
 * string with the host replaced by its resolved IP address text. It returns an empty string when
 * the form does not match or the lookup fails.
 */
package com.evvidor.melonclient.utils;

import android.util.Log;

import java.net.InetAddress;

public class Address {
    final static String LOG_TAG = Address.class.getSimpleName();
    
    public static String
    DomainToHost(String domain) {
    	String host = "";
    	try {
	        String prefix = "http://";
	        int prefix_end = domain.lastIndexOf(prefix);
	        int url_end = domain.lastIndexOf(":");
	        Log.d(LOG_TAG,  "domain=" + domain + " prefix_end=" + prefix_end + " url_end=" + url_end);
	        if (prefix_end == 0 && url_end > prefix.length()) {
	            String url  = domain.substring(prefix.length(), url_end);
	        	String suffix = domain.substring(url_end);
	        	Log.d(LOG_TAG, "domain=" + domain + " url=" + url);
	            // This may block on a network name lookup, so the method should not run where
	            // blocking matters.
	            InetAddress inetAdd = InetAddress.getByName(url);
	            host = prefix + inetAdd.getHostAddress() + suffix;
	            Log.d(LOG_TAG, "domain=" + domain + " host=" + host);
	        } else {
	            host = "";
	        }
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "Exception domain=" + domain, e);
    		host = "";
    	}
        
        return host;
    }
}
