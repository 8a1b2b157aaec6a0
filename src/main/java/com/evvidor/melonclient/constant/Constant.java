/*
 * Holds fixed values shared across the client: server addresses, the photo upload count limit, a
 * storage size cap, storage path segments, file names and suffixes, and a profile refresh
 * interval.
 */
package com.evvidor.melonclient.constant;

public class Constant {

	public static final String INDEX_SERVER_URL_HEAD = "http://";
	
	public static final String LOGIN_SERVER_URL = "http://login.example:10000";
	
	public static final String LOGIN_SERVER_HOST_DEFAULT = "http://192.168.138.129:10000";

	public static final int MAX_UPLOAD_PHOTO_NUM = 9;

	/**
	 * 4 GiB: 1024 × 1024 × 1024 × 4 = 4,294,967,296 bytes. The L suffixes keep the product in
	 * long, since it exceeds the int range.
	 */
	public static final long MY_PHOTO_GROUP_MAX_TATAL_SIZE = 1024L * 1024L * 1024L * 4L;

	public static final String FRIEND_SHARED_PHOTO_GROUP_PATH = "/shared_photo_groups/";

	public static final String FRIEND_ICONS_PATH = "/friends/icons/";

	public static final String MY_PHOTO_GROUP_PATH = "/my_photo_groups/";

	public static final String FRIEND_ICON_FILE_SUFFIX_NAME = ".png";

	public static final String PHOTO_SUFFIX = ".jpeg";

	/**
	 * Ends with PHOTO_SUFFIX as well, so a plain ".jpeg" suffix test also matches thumbnails.
	 */
	public static final String THUMB_PHOTO_SUFFIX = ".t.jpeg";

	public static final String AVATAR_FILE_NAME = "avatar";

	public static final String PERSONAL_ICON_FILE_NAME = "personal_icon.png";

	public static final String DEFAULT_MELON_PHONE_NUMBER = "";

	/**
	 * 600 seconds, i.e. ten minutes between profile updates.
	 */
	public static final int UPDATE_PROFILE_INTERVAL_IN_SECS = 600;

	public static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";

}
