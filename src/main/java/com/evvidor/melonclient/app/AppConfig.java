/*
 * Keeps the app's settings in two stores. The static getters and setters keep account, login
 * state, user id, credential, server end point and two on/off switches in the default
 * SharedPreferences. The instance methods read and rewrite a Properties file in the app's private
 * storage. The instance also keeps an in-memory map from phone number to Person, filled by
 * setContactBook. Instance methods need the object from getAppConfig, because the file is found
 * through the Context saved there. Every write to the file first reads the whole file, changes it,
 * then writes all of it back.
 */
package com.evvidor.melonclient.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvidor.melonclient.contacts.Person;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class AppConfig {
	/**
	 * Names both the private directory and the Properties file inside it; getDir adds the app_
	 * prefix to the directory name.
	 */
	private static final String APP_CONFIG = "config";
	//用于判断登录状态（是否已登陆成功）
	public static final String LOGIN_STATUS = "com.evvidor.melonclient.LoginStatus";
	public static final String USER_ID = "com.evvidor.melonclient.USERID";
	public static final String CREDENTIAL = "com.evvidor.melonclient.CREDENTIAL";
	public  static final String CONF_CHECKUP="com.evvidor.melonclient.PerfCheckup";
    public static final String CONF_APP_UNIQUEID="com.evvidor.melonclient.AppUniqueId";
    public  static final String CONF_GET_NOTICE="com.evvidor.melonclient.PerfGetNotice";
    public  static final String CONF_UPLOAD_AND_DOWNLOAD_IMAGE="com.evvidor.melonclient.PerfUploadAndDownloadImage";
    public static final String INDEX_SERVER_END_POINT="com.evvidor.melonclient.IndexServerEndPoint";
	private static final String ACCOUNT_PREFERENCES = "com.evvidor.melonclient.AccountPreferences";
	private static final String ENABLE_NEW_MESSAGE_NOTIFIY = "com.evvidor.melonclient.NewMessageNotifyPreferences";
	private static final String ENABLE_DOWNLOAD = "com.evvidor.melonclient.DownloadPreferences";
	/**
	 * Keyed by the phone number as normalized in setContactBook; stays null until that method
	 * first runs.
	 */
	private HashMap<String, Person> contactBookMap;
	private Context mContext;
	/**
	 * Held in a static field, so one instance serves the whole process while the class is loaded.
	 */
	private static AppConfig appConfig;
	
	/**
	 * Only the Context of the first call is stored; contexts passed in later calls are ignored, so
	 * every later file access uses the first caller's Context.
	 */
	public static AppConfig getAppConfig(Context context) {
		if (appConfig == null) {
			appConfig = new AppConfig();
			appConfig.mContext = context;
		}
		return appConfig;
	}
	
	/**
	 * Adds to the map without clearing it, so entries from earlier calls remain. A number with
	 * exactly one dash is keyed by the part after it, e.g. "1-5551234" gives key "5551234". Any
	 * other number, such as "555-123-4567" (three parts) or one with no dash, is keyed as it
	 * stands. When two people share a key, the later one in the list replaces the earlier. Each
	 * Person must have a non-null phone number.
	 */
	public void setContactBook(ArrayList<Person> contactBook) {
		if (contactBookMap == null) {
			contactBookMap = new HashMap<String, Person>();
		}
		for (int i = 0; i < contactBook.size(); i++) {
			Person curPerson = contactBook.get(i);
			String origPhone = curPerson.getPhoneNum();
			String[] phone = origPhone.split("-");
			Log.d("config", "current phone=" + origPhone);
			if (phone.length != 2) {
				contactBookMap.put(origPhone, curPerson);
				Log.d("config", "prepare contact book, phone=" + origPhone);
			} else {
				contactBookMap.put(phone[1], curPerson);
				Log.d("config", "prepare contact book, phone=" + phone[1]);
			}
		}
	}
	
	/**
	 * Returns the live map, not a copy, so changes by callers show up here; returns null if
	 * setContactBook was never called.
	 */
	public HashMap<String, Person> getContactBook() {
		return contactBookMap;
	}
	
	/* The following methods access user's personal configurations, for example:
	 * 1. Does he/she want to receive notifications of new messages?
	 * 2. Does he/she want to enable downloading thumbnails automatically?
	 * */

	
	public static SharedPreferences getSharedPreferences(Context context) {
		// Every static getter and setter below goes through this one default preferences file,
		// each value under its own key constant.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/***get local user's account name*****/
	public static String getAccountName(Context context) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		return LocalPreferences.getString(ACCOUNT_PREFERENCES, "");
	}
	
	/*** set local user's account name*****/
	public static void setAccountName(Context context, String accountName) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = LocalPreferences.edit();
		preferencesEditor.putString(ACCOUNT_PREFERENCES, accountName);
		// commit writes synchronously before returning; each setter below follows the same
		// edit-put-commit pattern.
		preferencesEditor.commit();
	}
	
	/*** Do we need to notify user new messages coming?******/
	public static boolean getNewMessageStatus(Context context) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		// Defaults to true, so notifications stay on until the user turns them off.
		return LocalPreferences.getBoolean(ENABLE_NEW_MESSAGE_NOTIFIY, true);
	}
	
	/*** set whether notify user new messages coming?******/
	public static void setNewMessageStatus(Context context, boolean enableNewMessage) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = LocalPreferences.edit();
		preferencesEditor.putBoolean(ENABLE_NEW_MESSAGE_NOTIFIY, enableNewMessage);
		preferencesEditor.commit();
	}
	
	/*** Do we need to enable downloading thumbnails automatically?***/
	public static boolean getDownloadStatus(Context context) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		// Defaults to true, so automatic thumbnail download is on until switched off.
		return LocalPreferences.getBoolean(ENABLE_DOWNLOAD, true);
	}
	
	/*** set whether enable downloading thumbnails automatically?******/
	public static void setDownloadStatus(Context context, boolean enableDownload) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = LocalPreferences.edit();
		preferencesEditor.putBoolean(ENABLE_DOWNLOAD, enableDownload);
		preferencesEditor.commit();
	}
	
	public static boolean getLoginStatus(Context context) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		// Defaults to false, so a fresh install counts as logged out.
		return LocalPreferences.getBoolean(LOGIN_STATUS, false);
	}
	
	public static void setLoginStatus(Context context, boolean loginStatus) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = LocalPreferences.edit();
		preferencesEditor.putBoolean(LOGIN_STATUS, loginStatus);
		preferencesEditor.commit();
	}
	
	public static String getUserId(Context context) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		// An unset id reads as an empty string, not null; the string getters below behave the same
		// way.
		return LocalPreferences.getString(USER_ID, "");
	}
	
	public static void setUserId(Context context, String userId) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = LocalPreferences.edit();
		preferencesEditor.putString(USER_ID, userId);
		preferencesEditor.commit();
	}
	
	public static String getCredential(Context context) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		return LocalPreferences.getString(CREDENTIAL, "");
	}
	
	public static void setCredential(Context context, String credential) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = LocalPreferences.edit();
		preferencesEditor.putString(CREDENTIAL, credential);
		preferencesEditor.commit();
	}
	
	public static String getIndexServerEndPoint(Context context) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		return LocalPreferences.getString(INDEX_SERVER_END_POINT, "");
	}
	
	public static void setIndexServerEndPoint(Context context, String indexServerEndPoint) {
		SharedPreferences LocalPreferences = getSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = LocalPreferences.edit();
		preferencesEditor.putString(INDEX_SERVER_END_POINT, indexServerEndPoint);
		preferencesEditor.commit();
	}

    /**
     * Reads the whole file on each call; returns null when the key is absent or the file could not
     * be read.
     */
    public  String get(String key){
        Properties props=get();
        return (props!=null)?props.getProperty(key):null;
    }
    /**
     * Any error while opening or loading is swallowed, including a file that does not exist yet.
     * The caller then gets an empty or partly loaded Properties instead of an exception.
     */
    public  Properties get(){
        FileInputStream fis=null;
        Properties props=new Properties();
        try{
            //读取app_config目录下的config
            File dirConf=mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
            fis = new FileInputStream(dirConf.getPath() + File.separator + APP_CONFIG);

            props.load(fis);
        }catch(Exception e){
        }finally{
            // close sits in its own try so that neither a failing close nor a stream that never
            // opened escapes this method.
            try {
                fis.close();
            } catch (Exception e) {}
        }
        return props;
    }

    /**
     * Replaces the whole file with p, since FileOutputStream truncates the old content. Keys
     * missing from p are therefore lost, which is why every caller starts from get(). Errors are
     * printed, not thrown.
     */
    private void setProps(Properties p){
        FileOutputStream fos = null;
        try{
            //把config建在(自定义)app_config的目录下
            File dirConf=mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
            File conf=new File(dirConf, APP_CONFIG);
            fos = new FileOutputStream(conf);

            p.store(fos, null);
            fos.flush();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try {
                fos.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Read-modify-write: keys in ps overwrite existing ones, and all other stored keys remain.
     */
    public void set(Properties ps){
        Properties props = get();
        props.putAll(ps);
        setProps(props);
    }
    /**
     * Same merge for a single pair; Properties.setProperty throws NullPointerException for a null
     * key or value.
     */
    public void set(String key,String value){
        Properties props = get();
        props.setProperty(key, value);
        setProps(props);
    }

    /**
     * Keys that are not present are ignored; with no keys given, it still rewrites the file
     * unchanged.
     */
    public void remove(String...key){
        Properties props = get();
        for(String k:key)
            props.remove(k);
        setProps(props);
    }
}
