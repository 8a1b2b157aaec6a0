/*
 * Resolves a contact account into what the UI shows for it: a local avatar image shown through the
 * shared ImageLoader, and a nickname read from stored profiles. Both lookups first read the
 * signed-in account name from AppConfig and build a ProfileOperator scoped to it, so they rely on
 * that account being set. Image options live in one static field that displayAvatar reads through
 * getOptions, and setOptions replaces it for every later call.
 */
package com.evvidor.melonclient.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evvidor.melonclient.R;
import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.profile.ProfileOperator;
import com.evvidor.melonclient.profile.UserProfile;

public class Utils {
    public static final String LOG_TAG = Utils.class.getSimpleName();
    /**
     * The default avatar drawable covers loading, an empty URI and a failed load, so a contact
     * without an avatar file still gets an image; nothing is cached in memory or on disk.
     */
    private static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_avatar)
            .showImageForEmptyUri(R.drawable.default_avatar)
            .showImageOnFail(R.drawable.default_avatar)
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

    private static String MELON_PUBLIC_ACCOUNT = "+86-1234567890";
    private static String MELON_PUBLIC_ACCOUNT_NICK_NAME = "Melon";

    public static void displayAvatar(Context context, String account, ImageView imageView) {
        String myAccount = AppConfig.getAccountName(context);
        ProfileOperator profileOperator = new ProfileOperator(myAccount);
        String avatarFileName = profileOperator.getAvatarFileName(account);
        String imageUrl = String.format("file://%s", avatarFileName);
        ImageLoader.getInstance().displayImage(imageUrl, imageView, getOptions());
    }

    public static String getUserName(Context context, String account) {
        String myAccount = AppConfig.getAccountName(context);
        ProfileOperator profileOperator = new ProfileOperator(myAccount);
        UserProfile profile = profileOperator.readProfile(account);
        // Without a profile or a nickname, the raw account string is returned unchanged, except
        // that the public account constant is mapped to its fixed nick name.
        if (profile == null || profile.getNickName() == null) {
            Log.d(LOG_TAG + ".getUserName", "Get nick name from profile failed");
            if (account.equals(MELON_PUBLIC_ACCOUNT)) {
                account = MELON_PUBLIC_ACCOUNT_NICK_NAME;
            }
        } else {
            Log.d(LOG_TAG + ".getUserName", "Get nick name from profile successfully");
            account = profile.getNickName();
        }

        return account;
    }

    public static DisplayImageOptions getOptions() {
        return options;
    }

    public static void setOptions(DisplayImageOptions options) {
        Utils.options = options;
    }

}
