/*
 * Holds a user's profile fields and builds one from a stored JSON file. parseFromFile reads the
 * file through the account's FileOperator and hands the text to parseFromJson. That method reads
 * six fixed keys and fills a new object through its setters. A missing file or any JSON error
 * yields null rather than a partial profile.
 */
package com.evvidor.melonclient.profile;

import android.util.Log;

import com.evvidor.melonclient.file.FileOperator;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class UserProfile  {

    private static final String LOG_TAG = UserProfile.class.getSimpleName();

    private long userId;
    private String phone;
    /**
     * Filled from the register_time key.
     */
    private long registeTime;
    private String nickName;
    /**
     * Kept as the raw integer from the sex key; no meaning is given to its values here.
     */
    private int sex;
    private long lastIconModifiedTime;

    public static UserProfile parseFromFile(String accountPhone, String profileFileName) {
        // Looks up the account's FileOperator first, then defers to the overload below.
        FileOperator fileOperator = FileOperator.GetInstance(accountPhone);
        return parseFromFile(fileOperator, profileFileName);
    }

    public static UserProfile parseFromFile(FileOperator fileOperator, String profileFileName) {
        String jsonString = fileOperator.readFile("", profileFileName);
        // Null means the file could not be read, and it is passed on as null.
        if (jsonString == null) {
            return null;
        }

        return parseFromJson(jsonString);
    }

    private static UserProfile parseFromJson(String jsonString) {
        UserProfile profile = null;

        // All keys are read before the object is made, so a missing or mistyped key throws and
        // profile stays null.
        try {
            JSONObject jsonProfile = JSONObject.fromObject(jsonString);
            long userId = jsonProfile.getLong("user_id");
            String phone = jsonProfile.getString("phone");
            long registeTime = jsonProfile.getLong("register_time");
            String nickName = jsonProfile.getString("nick_name");
            int sex = jsonProfile.getInt("sex");
            long lastIconModified = jsonProfile.getLong("last_icon_modified");

            profile = new UserProfile();
            profile.setUserId(userId);
            profile.setPhone(phone);
            profile.setRegisteTime(registeTime);
            profile.setNickName(nickName);
            profile.setSex(sex);
            profile.setLastIconModifiedTime(lastIconModified);
        } catch (JSONException e) {
            // Errors are logged, not rethrown; callers must check the result for null.
            Log.e(LOG_TAG, "parse user profile failed", e);
        }

        return profile;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getRegisteTime() {
        return registeTime;
    }

    public void setRegisteTime(long registeTime) {
        this.registeTime = registeTime;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public long getLastIconModifiedTime() {
        return lastIconModifiedTime;
    }

    public void setLastIconModifiedTime(long lastIconModifiedTime) {
        this.lastIconModifiedTime = lastIconModifiedTime;
    }
}
