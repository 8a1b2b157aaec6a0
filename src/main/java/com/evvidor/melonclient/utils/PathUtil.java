/*
 * Gives the absolute path of the device's primary external storage, as the base for the app's file
 * paths.
 */
package com.evvidor.melonclient.utils;

import android.os.Environment;

public class PathUtil {
	/**
	 * The external storage root with no trailing separator, the root of FileOperator's files and of
	 * MediaStore's image paths.
	 */
	public static String getSDcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
