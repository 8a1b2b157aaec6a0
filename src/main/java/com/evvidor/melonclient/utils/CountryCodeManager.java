/*
 * Loads the calling_code string array once into a trie and answers maximum-length and prefix
 * queries on it. One lazily created instance is shared by all callers.
 */
package com.evvidor.melonclient.utils;

import android.content.res.Resources;

import com.evvidor.melonclient.R;

public class CountryCodeManager {
    private String[] callingCodes = null;
    private Trie countryCodeTrie = null;

    private static volatile CountryCodeManager instance = null;
    
    private CountryCodeManager(Resources resources) {
    	this.countryCodeTrie = new Trie();
        this.callingCodes = resources.getStringArray(R.array.calling_code);
        for (int idx = 0; idx < this.callingCodes.length; ++idx) {
   		 	// The first character of each entry is dropped before the entry goes into the trie.
   		 	String codeStr = this.callingCodes[idx].substring(1);
   		 	this.countryCodeTrie.addWord(codeStr);
    	}
    }
    
    public static CountryCodeManager
    GetInstance(Resources resources) {
    	// Double-checked locking on the volatile field creates one instance. The resources from
    	// the first call are used, and the arguments of later calls are ignored.
    	if (null == instance) {
    		synchronized(CountryCodeManager.class) {
    			if (null == instance) {
    				instance = new CountryCodeManager(resources);
    			}
    		}
    	}
    	return instance;
    }
    
    public int
    MaxLength() {
    	return this.countryCodeTrie.Depth();
    }
    
    public boolean
    isPrefixExist(String prefix) {
    	return this.countryCodeTrie.countPrefixes(prefix) != 0;
    }
}
