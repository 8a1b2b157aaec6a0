/*
 * Holds a set of blocked phone strings, built from JSON text either given directly or read through
 * FileOperator for an account. parseFromFile reads the file and hands its text to parseFromJson.
 * Both return null rather than a partial object when reading or parsing fails.
 */
package com.evvidor.melonclient.settings;

import android.util.Log;

import com.evvidor.melonclient.file.FileOperator;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackListSettings {
	private static final String LOG_TAG = BlackListSettings.class.getSimpleName();
	/**
	 * A set, so the same phone added twice is stored once.
	 */
	private HashSet<String> blackList = new HashSet<String>();
	
	public void
	addBlackPhone(String phone) {
		blackList.add(phone);
	}
	
	/**
	 * Returns the live set, so changes made by the caller alter this object.
	 */
	public HashSet<String>
	getBlackList() {
		return blackList;
	}
	
	public static BlackListSettings
	parseFromJson(String jsonData) {
		BlackListSettings blackListSettings = new BlackListSettings();
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			// A missing "phones" key is not an error and leaves the list empty.
			if (jsonObj.has("phones")) {
				JSONArray phonesJsonArray = jsonObj.getJSONArray("phones");
				for (int idx = 0; idx < phonesJsonArray.length(); ++idx) {
					String phone = phonesJsonArray.getString(idx);
					blackListSettings.addBlackPhone(phone);
				}
			}
		} catch (JSONException e) {
			// One bad entry discards the whole result, so callers get null rather than the phones
			// read so far.
			blackListSettings = null;
		}
		return blackListSettings;
	}
	
	public static BlackListSettings
	parseFromFile(String account, String fileName) {
		Log.d(LOG_TAG, "BlackListSettings parseFromFile, account=" + account + ", fileName=" + fileName);
		String data = FileOperator.GetInstance(account).readFile("", fileName);
		BlackListSettings blackList = null;
		if (null == data) {
			Log.d(LOG_TAG, "BlackListSettings parseFromFile, data is null");
		} else {
			Log.d(LOG_TAG, "data=" + data);
			blackList = BlackListSettings.parseFromJson(data);
		}
		return blackList;
	}
}
