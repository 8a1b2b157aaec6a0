/*
 * Stores profiles as JSON plus avatar bytes under a per-phone folder in the account's file space,
 * and reads them back as UserProfile objects. writeProfile checks that the phone can serve as a
 * single folder name and takes the base64 icon out of the JSON. It then writes the remaining JSON
 * and the decoded avatar, each through a temporary file renamed over the final name. All paths
 * come from getProfileFolderName, so reads, writes and avatar lookups agree on the
 * /profile/<phone>/ layout.
 */
package com.evvidor.melonclient.profile;

import android.util.Base64;
import android.util.Log;

import com.evvidor.melonclient.file.FileOperator;

import java.io.File;

import net.sf.json.JSONObject;

public class ProfileOperator {

    private static final String LOG_TAG = ProfileOperator.class.getSimpleName();
    private static final String FRIEND_PROFILE_DIR_NAME = "profile";
    private static final String USER_PROFILE_FILE_NAME = "profile.json";
    private static final String AVATAR_FILE_NAME = "avatar";

    private final FileOperator fileOperator;

    /**
     * Every path below is relative to the storage of this one account phone.
     */
    public ProfileOperator(String accountPhone) {
        this.fileOperator = FileOperator.GetInstance(accountPhone);
    }

    public UserProfile readProfile(String phone){
        String profileFolderName = getProfileFolderName(phone);
        String profileFileName = profileFolderName + File.separator + USER_PROFILE_FILE_NAME;
        // Returns what UserProfile.parseFromFile gives, which is null when the file can't be read
        // or parsed.
        return UserProfile.parseFromFile(fileOperator, profileFileName);
    }

    public void writeProfile(JSONObject jsonProfile) {
        // A profile without a phone string is dropped silently, since the phone names its folder.
        String phone = jsonProfile.optString("phone", null);
        if (phone == null) {
            return;
        }
        // Rejects ".", ".." and names holding a separator or NUL, so the phone stays a single
        // folder under profile.
        if (!isFolderComponent(phone)) {
            Log.e(LOG_TAG, "invalid phone for profile folder, phone=" + phone);
            return;
        }

        byte[] iconData = null;
        if (jsonProfile.containsKey("icon")) {
            iconData = Base64.decode(jsonProfile.getString("icon"), Base64.DEFAULT);
            // Clears the icon entry so the base64 text is not written into profile.json; the
            // caller's JSON object is changed by this.
            jsonProfile.put("icon", null);
        } else {
            Log.w(LOG_TAG, "icon is not exist, phone=" + phone);
        }

        writeBasicProfile(phone, jsonProfile);
        // An empty decode result writes no avatar, leaving any earlier avatar file in place.
        if (iconData != null && iconData.length != 0) {
            writeAvatar(phone, iconData);
        }
    }

    public String getAvatarFileName(String phone) {
        // Absolute form: the account path followed by /profile/<phone>/avatar.
        return fileOperator.getAccountPath() + getProfileFolderName(phone) + File.separator + AVATAR_FILE_NAME;
    }

    public String getAvatarRelativePath(String phone) {
        return getProfileFolderName(phone) + File.separator + AVATAR_FILE_NAME;
    }

    private void writeBasicProfile(String phone, JSONObject profile) {
        String dir = getProfileFolderName(phone);
        String tempProfileFileName = USER_PROFILE_FILE_NAME + ".tmp";
        String profileFileName = dir + File.separator + USER_PROFILE_FILE_NAME;
        String tempProfilePath = dir + File.separator + tempProfileFileName;

        // Writing a .tmp file first and renaming it only on success means a failed write leaves
        // the previous profile.json untouched.
        if (fileOperator.writeFile(dir, tempProfileFileName, profile.toString())) {
            fileOperator.rename(tempProfilePath, profileFileName);
        } else {
            Log.e(LOG_TAG, "write basic profile to file failed, phone=" + phone);
        }
    }

    private void writeAvatar(String phone, byte[] iconData) {
        String dir = getProfileFolderName(phone);
        String tempAvatarFileName = AVATAR_FILE_NAME + ".tmp";
        String avatarFileName = dir + File.separator + AVATAR_FILE_NAME;
        String tempAvatarPath = dir + File.separator + tempAvatarFileName;

        // Same temp-then-rename order as the basic profile, so a failed write keeps the old
        // avatar.
        if (fileOperator.writeFile(dir, tempAvatarFileName, iconData)) {
            fileOperator.rename(tempAvatarPath, avatarFileName);
        } else {
            Log.e(LOG_TAG, "write avatar to file failed, phone=" + phone);
        }
    }

    private String getProfileFolderName(String phone) {
        // Begins with a separator: phone 123 gives /profile/123 where the separator is '/'.
        return File.separator + FRIEND_PROFILE_DIR_NAME + File.separator + phone;
    }

    /**
     * Checks both '/' and the platform separator, which differ where the separator is a backslash.
     */
    private static boolean isFolderComponent(String name) {
        return !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
                && name.indexOf('\0') < 0;
    }
}
