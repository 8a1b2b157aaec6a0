/*
 * Sets up the app process. At start it configures the shared Universal Image Loader with a rule
 * for naming disk cache files. It also reads and writes two boolean settings that AppConfig keeps
 * as strings. getConfig turns a stored string back into a boolean and falls back to a default when
 * the key was never set.
 */
package com.evvidor.melonclient;

import android.app.Application;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.imageloader.TrimParamFromUriMD5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// This has to run before any screen calls displayImage, because the loader must be
		// initialised before it loads anything.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCacheFileNameGenerator(new TrimParamFromUriMD5FileNameGenerator())
				.build();
		ImageLoader.getInstance().init(config);
	}

	public boolean isGetNotice() {
		return getConfig(AppConfig.CONF_GET_NOTICE, true);
	}

	public void setConfigGetNotice(boolean enable) {
		AppConfig.getAppConfig(this).set(AppConfig.CONF_GET_NOTICE, String.valueOf(enable));
	}

	/**
	 * The setting is "upload and download images only over Wi-Fi".
	 */
	public void setConfigUploadAndDownloadImage(boolean onlyWifi) {
		AppConfig.getAppConfig(this).set(AppConfig.CONF_UPLOAD_AND_DOWNLOAD_IMAGE, String.valueOf(onlyWifi));
	}

	/**
	 * Whether images may be uploaded and downloaded now.
	 */
	public boolean isUploadAndDownloadImage() {
		// With the Wi-Fi-only setting off (false, also the default), images are always allowed;
		// with it on, they are allowed only while SystemConfig reports Wi-Fi.
		return !getConfig(AppConfig.CONF_UPLOAD_AND_DOWNLOAD_IMAGE, false) || SystemConfig.isWifiConnected(this);
	}

	private boolean getConfig(String key, boolean defaultValue) {
		String value = AppConfig.getAppConfig(this).get(key);
		// Boolean.parseBoolean ignores case, so any stored text other than "true" in some case
		// reads as false.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
