/*
 * Holds one account's profile and preferences, filled from a JSON object that is either read from
 * an account file or passed in as text. parseFromFile reads the file through FileOperator and
 * passes its text to parseFromJson, which sets only the keys that are present; absent keys leave
 * the Java defaults of 0, false or null. The blacklist is parsed separately by
 * parseBlackListFromJson from a JSONObject and attached with setBlackList. parseFromJson never
 * sets the version, password or blacklist, so those need their setters.
 */
package com.evvidor.melonclient.settings;

import android.util.Log;

import com.evvidor.melonclient.file.FileOperator;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
	/**
	 * One blacklist entry, stored in the map under its userId.
	 */
	public static class BlackListItem {
		private long userId;
		private String userName;
		private String userPhoneNumber;
		
		public long
		getUserId() {
			return userId;
		}
		
		public void
		setUserId(long id) {
			this.userId = id;
		}
		
		public String
		getUserName() {
			return userName;
		}
		
		public void
		setUserName(String name) {
			this.userName = name;
		}
		
		public String
		getUserPhoneNumber() {
			return userPhoneNumber;
		}
		
		public void
		setUserPhoneNumber(String phoneNumber) {
			this.userPhoneNumber = phoneNumber;
		}
	}
	
	private static final String LOG_TAG = Settings.class.getSimpleName();
	
	private String currentVersion;
	private long userId;
	private String userPwd;
	private String phone;
	private long registerTime;
	private String nickName;
	private int sex;
	private String icon;
	private long lastIconModified;
	private boolean enableNotifyNewMessage;
	private boolean enableDownloadOnlyWifi;
	/**
	 * Keyed by user id; stays null until setBlackList is called.
	 */
	private HashMap<Long, BlackListItem> myBlackList;
	
	public static Settings
	parseFromFile(String account, String fileName) {
		Log.d(LOG_TAG, "Settings parseFromFile, account=" + account + ", fileName=" + fileName);
		// The empty first argument is passed as is to readFile; a null result means nothing was
		// read, and the method returns null without parsing.
		String data = FileOperator.GetInstance(account).readFile("", fileName);
		Settings settings = null;
		if (null == data) {
			Log.d(LOG_TAG, "Settings parseFromFile, data is null");
		} else {
			Log.d(LOG_TAG, "data=" + data);
			settings = Settings.parseFromJson(data);
		}
		return settings;
	}

	public static Settings
	parseFromJson(String jsonData) {
		Settings settings = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			// The object is created only after the text parses as a JSON object, so unparseable
			// text returns null and no half-filled object is returned.
			settings = new Settings();
			// Numeric ids and times are read with getString and then parsed, so they may arrive as
			// JSON strings or numbers. A non-numeric value throws NumberFormatException, which
			// also returns null.
			if (jsonObj.has("user_id")) {
				settings.setUserId(Long.parseLong(jsonObj.getString("user_id")));
			}
			if (jsonObj.has("phone")) {
				settings.setPhone(jsonObj.getString("phone"));
			}
			if (jsonObj.has("register_time")) {
				settings.setRegisterTime(Long.parseLong(jsonObj.getString("register_time")));
			}
			if (jsonObj.has("nick_name")) {
				settings.setNickName(jsonObj.getString("nick_name"));
			}
			if (jsonObj.has("sex")) {
				// Unlike the ids above, sex is read directly as a JSON int.
				settings.setSex(jsonObj.getInt("sex"));
			}
			if (jsonObj.has("icon")) {
				settings.setIcon(jsonObj.getString("icon"));
			}
			if (jsonObj.has("last_icon_modified")) {
				settings.setLastIconModified(Long.parseLong(jsonObj.getString("last_icon_modified")));
			}
			// The JSON key is "update_only_wifi" while the field is enableDownloadOnlyWifi, so
			// both names must be kept in step when either changes.
			if (jsonObj.has("update_only_wifi")) {
				settings.setEnableDownloadOnlyWifi(jsonObj.getBoolean("update_only_wifi"));
			}
			if (jsonObj.has("allow_notify")) {
				settings.setEnableNotifyNewMessage(jsonObj.getBoolean("allow_notify"));
			}
		} catch (JSONException e) {
			// Any failure, even after some fields were already set, drops the whole object and
			// returns null.
			Log.e(LOG_TAG, "json exception", e);
			settings = null;
		} catch (NumberFormatException e) {
			Log.e(LOG_TAG, "number format exception", e);
			settings = null;
		}
		return settings;
	}
	
	public static HashMap<Long, BlackListItem>
	parseBlackListFromJson(JSONObject obj) {
		HashMap<Long, BlackListItem> blackListMap = new HashMap<Long, Settings.BlackListItem>();
		try {
			// A missing "blacklist_items" array throws and yields null rather than an empty map.
			JSONArray blackListObjs = obj.getJSONArray("blacklist_items");
			for (int i = 0; i < blackListObjs.length(); ++i) {
				JSONObject oneBlackListItem = blackListObjs.getJSONObject(i);
				// Each item needs "userid", "name" and "cellphone"; if any of these is absent in
				// any item, the whole map becomes null.
				long userId = oneBlackListItem.getLong("userid");
				String userName = oneBlackListItem.getString("name");
				String phoneNumber = oneBlackListItem.getString("cellphone");
				
				BlackListItem blackListItem = new BlackListItem();
				blackListItem.setUserId(userId);
				blackListItem.setUserName(userName);
				blackListItem.setUserPhoneNumber(phoneNumber);
				// A repeated userid replaces the earlier item, so the map keeps the last one seen.
				blackListMap.put(userId, blackListItem);
			}
		} catch (JSONException e) {
			blackListMap = null;
		}
		return blackListMap;
	}
	
	public void
	setBlackList(HashMap<Long, BlackListItem> blackList) {
		// Stores the given map reference itself, so later changes to that map show through
		// getBlackList.
		this.myBlackList = blackList;
	}
	
	public HashMap<Long, BlackListItem>
	getBlackList() {
		return this.myBlackList;
	}
	
	public void
	setEnableNotifyNewMessage(boolean notifyNewMessage) {
		this.enableNotifyNewMessage = notifyNewMessage;
	}
	
	public boolean
	getEnableNotifyNewMessage() {
		return this.enableNotifyNewMessage;
	}
	
	public void
	setEnableDownloadOnlyWifi(boolean downloadOnlyWifi) {
		this.enableDownloadOnlyWifi = downloadOnlyWifi;
	}
	
	public boolean
	getEnableDownloadOnlyWifi() {
		return this.enableDownloadOnlyWifi;
	}
	
	public void
	setUserId(long id) {
		this.userId = id;
	}
	
	public long
	getUserId() {
		return this.userId;
	}
	
	public void
	setUserPwd(String pwd) {
		this.userPwd = pwd;
	}
	
	public String
	getUserPwd() {
		return this.userPwd;
	}
	
	public void
	setCurrentVersion(String version) {
		this.currentVersion = version;
	}
	
	public String
	getCurrentVersion() {
		return this.currentVersion;
	}
	
	public void
	setPhone(String phone) {
		this.phone = phone;
	}
	
	public String
	getPhone() {
		return phone;
	}
	
	public void
	setRegisterTime(long registerTime) {
		this.registerTime = registerTime;
	}
	
	public long
	getRegisterTime() {
		return this.registerTime;
	}
	
	public void
	setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	public String
	getNickName() {
		return this.nickName;
	}
	
	public void
	setSex(int sex) {
		this.sex = sex;
	}
	
	public int
	getSex() {
		return this.sex;
	}
	
	public void
	setIcon(String icon) {
		this.icon = icon;
	}
	
	public String
	getIcon() {
		return this.icon;
	}
	
	public void
	setLastIconModified(long lastIconModified) {
		this.lastIconModified = lastIconModified;
	}
	
	public long
	getLastIconModified() {
		return this.lastIconModified;
	}
}
