/*
 * Keeps one account's photo group metadata in memory and on disk, and refreshes it from the
 * server. Server requests go through IndexClient; their callbacks either fill the remote id sets
 * or write each group's JSON to my_photo_groups/<id>/photo_group.json or
 * shared_photo_groups/<id>/photo_group.json. The read methods then rebuild the in-memory sorted
 * sets, id-keyed maps and the name-to-image-id index from those files. A full refresh therefore
 * runs in this order: list ids, fetch each group, then reload from local. All getters hand out the
 * live collections of a single shared instance.
 */
package com.evvidor.melonclient.metainfo;

import android.annotation.SuppressLint;
import android.util.Log;

import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.photogroup.PhotoGroupItem;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.sdk.MelonRetCode;
import com.evvidor.melonclient.settings.BlackListSettings;
import com.evvidor.melonclient.settings.Settings;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class MelonMetaData {
	private static final String MY_PHOTO_GROUPS = "my_photo_groups";
	private static final String SHARED_PHOTO_GROUPS = "shared_photo_groups";
	private static final String PHOTO_GROUP_JSON = "photo_group.json";
	private static final String SETTING_JSON = "setting.json";
	private static final String BLACK_LIST_JSON = "black_list.json";
	private static final String LOG_TAG = MelonMetaData.class.getSimpleName();

	private final LoginClient loginClient;
	private final IndexClient indexClient;
	private final FileOperator myFileOperator;
	private Settings mySettings;
	private BlackListSettings blackListSettings;
	/**
	 * Ordered by PhotoGroupItemComparator, so iteration runs in descending string order of group
	 * id; getMyPhotoGroupItemIndex counts positions in this same order.
	 */
	private final TreeSet<PhotoGroupItem> myPhotoGroups;
	private final TreeSet<PhotoGroupItem> friendsPhotoGroups;

	/**
	 * Remote id set, filled only by ListMyPhotoGroupIdsMetaCallback; readMyPhotoGroupMeta with a
	 * true flag deletes any local directory whose id is missing here.
	 */
	private final TreeSet<Long> myPhotoGroupIds;
	/**
	 * Filled only for my photo groups, by updatePhotoNameToIds; friends' groups never enter it.
	 * readMyPhotoGroupMeta clears it before rebuilding.
	 */
	private final HashMap<String, HashMap<String, HashSet<String>>> PhotoNameToIdPerPhotoGroup;

	// photo group id is string type
	// the HashMap key is photo group id,
	// the HashMap value is a HashMap, its key is image name, its value is HashSet contain image id
	public HashMap<String, HashMap<String, HashSet<String>>> GetPhotoNameToIdsPerPhotoGroup() {
		// Returns the live map, so callers see every later reload, and any change they make alters
		// this instance's state.
		return PhotoNameToIdPerPhotoGroup;
	}

	// sort friendsPhotoGroupIds in ascending order
	private final TreeSet<Long> friendsPhotoGroupIds;
	/**
	 * Keyed by the item's id string parsed as a long; rebuilt together with myPhotoGroups on each
	 * local read.
	 */
	private final HashMap<Long, PhotoGroupItem> myPhotoGroupMap;
	public HashMap<Long, PhotoGroupItem> GetMyPhotoGroupMap() {
		return myPhotoGroupMap;
	}
	/**
	 * Same as myPhotoGroupMap, for shared groups under shared_photo_groups.
	 */
	private final HashMap<Long, PhotoGroupItem> friendsPhotoGroupMap;
	public HashMap<Long, PhotoGroupItem> GetFriendsPhotoGroupMap() {
		return friendsPhotoGroupMap;
	}
	// total size of my photo groups as reported by the server
	private long myPhotoGroupTotalSize;

	/**
	 * volatile so the double-checked read in GetInstance sees a fully built instance without
	 * taking the lock.
	 */
	private static volatile MelonMetaData metaData;

	/**
	 * The account is used only by the call that creates the instance; later calls return the same
	 * instance whatever account they pass.
	 */
	public static MelonMetaData GetInstance(final String account) {
		if (metaData == null) {
			synchronized (MelonMetaData.class) {
				if (metaData == null) {
					Log.d(LOG_TAG, "init MelonMetaData, account=" + account);
					// published only once the local metadata is loaded, since readers skip the lock
					MelonMetaData newMetaData = new MelonMetaData(account);
					// Loaded with needClean false because the remote id sets are still empty here;
					// with true, every local group directory would be deleted as missing from the
					// server.
					newMetaData.updateMetaDataFromLocal(account, false);
					metaData = newMetaData;
				}
			}
		}
		return metaData;
	}

	/**
	 * The constructor is public, so calling it directly gives a separate instance with empty
	 * collections that has not read any local file.
	 */
	@SuppressLint("UseSparseArrays")
	public MelonMetaData(final String account) {
		myFileOperator = FileOperator.GetInstance(account);
		mySettings = new Settings();
		blackListSettings = new BlackListSettings();
		myPhotoGroups = new TreeSet<PhotoGroupItem>(new PhotoGroupItemComparator());
		friendsPhotoGroups = new TreeSet<PhotoGroupItem>(new PhotoGroupItemComparator());
		myPhotoGroupIds = new TreeSet<Long>();
		PhotoNameToIdPerPhotoGroup = new HashMap<String, HashMap<String, HashSet<String>>>();
		// RevertSort returns the same sign as Long.compareTo, so this set keeps plain ascending
		// order.
		friendsPhotoGroupIds = new TreeSet<Long>(new RevertSort());
		myPhotoGroupMap = new HashMap<Long, PhotoGroupItem>();
		friendsPhotoGroupMap = new HashMap<Long, PhotoGroupItem>();
		myPhotoGroupTotalSize = 0;
		// The login client is built with a fixed endpoint. The index client's address is then
		// formed by prefixing the endpoint reported by that login client with the scheme.
		loginClient = LoginClient.GetInstance("http://login.example:10000");
		indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());
	}

	/**
	 * Receives GetMetaDataErrorCode values (kSuccess or kFail), never the raw server code, which
	 * is only logged.
	 */
	public interface Callback {
		void complete(final int errorCode);
	}

	/**
	 * Compares ids as strings, not as numbers, and inverts the result.
	 */
	public class PhotoGroupItemComparator implements Comparator<PhotoGroupItem> {
		// photo_group_id is String type, return descending order
		@Override
		public int compare(PhotoGroupItem left, PhotoGroupItem right) {
			int ret = left.getPhotoGroupId().compareTo(right.getPhotoGroupId());
			// Example: "10".compareTo("9") is negative, so this returns 1 and "9" sorts before
			// "10". Equal id strings give 0, so a TreeSet keeps the first item added with that id
			// and ignores later ones.
			return ret < 0 ? 1 : (ret == 0 ? 0 : -1);
		}
	}

	public TreeSet<Long> GetMyPhotoGroupIds() {
		return myPhotoGroupIds;
	}

	public TreeSet<Long> GetFriendsPhotoGroupIds() {
		return friendsPhotoGroupIds;
	}

	/**
	 * Linear scan that returns the position in friendsPhotoGroups iteration order, or -1 if no
	 * item matches. A non-numeric item id throws NumberFormatException from parseLong.
	 */
	public int getFriendPhotoGroupItemIndex(final long photoGroupId) {
		int idx = 0;
		Iterator<PhotoGroupItem> iter = friendsPhotoGroups.iterator();
		while (iter.hasNext()) {
			PhotoGroupItem item = iter.next();
			if (photoGroupId == Long.parseLong(item.getPhotoGroupId())) {
				return idx;
			}
			++idx;
		}
		return -1;
	}

	/**
	 * Same scan over myPhotoGroups; the index matches the order of getMyPhotoGroups().
	 */
	public int getMyPhotoGroupItemIndex(final long photoGroupId) {
		int idx = 0;
		Iterator<PhotoGroupItem> iter = myPhotoGroups.iterator();
		while (iter.hasNext()) {
			PhotoGroupItem item = iter.next();
			if (photoGroupId == Long.parseLong(item.getPhotoGroupId())) {
				return idx;
			}
			++idx;
		}
		return -1;
	}

	public long getMyPhotoGroupTotalSize() {
		return myPhotoGroupTotalSize;
	}

	/**
	 * Normalizes the sign to -1, 0 or 1 without reversing it.
	 */
	public class RevertSort implements Comparator<Long> {
		// long type, return ascending order
		@Override
		public int compare(Long left, Long right) {
			int ret = left.compareTo(right);
			return ret > 0 ? 1 : (ret < 0 ? -1 : 0);
		}
	}

	/**
	 * Reads settings, then my groups, then friends' groups. With needClean true, local groups
	 * absent from the remote id sets are deleted, so both list requests must have completed first.
	 */
	public void updateMetaDataFromLocal(final String account, boolean needClean) {
		Log.d(LOG_TAG, "begin updateMetaDataFromLocal");
		readSettingsMeta(account);
		// get my photo group config data from local
		readMyPhotoGroupMeta(account, needClean);
		// get friends photo group config data from local
		readFriendPhotoGroupMetaFromLocal(account, needClean);
		Log.d(LOG_TAG, "end updateMetaDataFromLocal");
	}

	/**
	 * Asynchronous. On success the callback only writes setting.json; mySettings is refreshed only
	 * by a later readSelfProfileMetaFromLocal or updateMetaDataFromLocal.
	 */
	public void readSettings(Callback userCallback) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Melon-Proto", "GetSelfProfileRequest");
		map.put("user_id", loginClient.getUserId());
		map.put("token", loginClient.getCredential());
		JSONObject jsonObject = JSONObject.fromObject(map);
		ReadSelfProfileCallback callback = new ReadSelfProfileCallback(userCallback);
		indexClient.GetSelfProfileWithCallback(jsonObject, callback);
	}

	/**
	 * Its callback replaces myPhotoGroupIds and resets myPhotoGroupTotalSize, so call it before
	 * the per-group reads.
	 */
	public void readMyPhotoGroupIdsMeta(Callback userCallback) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Melon-Proto", "ListMyPhotoStreamRequest");
		map.put("user_id", loginClient.getUserId());
		map.put("token", loginClient.getCredential());
		JSONObject jsonObject = JSONObject.fromObject(map);

		ListMyPhotoGroupIdsMetaCallback callback = new ListMyPhotoGroupIdsMetaCallback(userCallback);
		Log.d(LOG_TAG, "ListMyPhotoStreamWithCallback start");
		indexClient.ListMyPhotoStreamWithCallback(jsonObject, callback);
	}

	/**
	 * The response is written under my_photo_groups and its size is added to the running total;
	 * in-memory sets change only on the next local read.
	 */
	public void readMyPhotoGroupMeta(long myPhotoGroupId, Callback userCallback) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Melon-Proto", "GetPhotoGroupRequest");
		map.put("photo_group_id", myPhotoGroupId);
		map.put("user_id", loginClient.getUserId());
		map.put("token", loginClient.getCredential());
		JSONObject jsonObject = JSONObject.fromObject(map);
		ReadMyPhotoGroupMetaCallback callback = new ReadMyPhotoGroupMetaCallback(userCallback);
		indexClient.GetPhotoGroupWithCallback(jsonObject, callback);
	}

	/**
	 * Its callback clears and refills friendsPhotoGroupIds.
	 */
	public void readFriendsPhotoGroupIdsMeta(Callback userCallback) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Melon-Proto", "ListSharedPhotoGroupRequest");
		map.put("user_id", loginClient.getUserId());
		map.put("token", loginClient.getCredential());
		JSONObject jsonObject = JSONObject.fromObject(map);
		ListFriendsPhotoGroupIdsCallback callback = new ListFriendsPhotoGroupIdsCallback(userCallback);
		indexClient.ListSharedPhotoGroupWithCallback(jsonObject, callback);
	}

	/**
	 * The response is written under shared_photo_groups; in-memory friend collections are not
	 * updated here.
	 */
	public void readFriendsPhotoGroupMeta(long friendsPhotoGroupId, Callback userCallback) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Melon-Proto", "GetPhotoGroupRequest");
		map.put("photo_group_id", friendsPhotoGroupId);
		map.put("user_id", loginClient.getUserId());
		map.put("token", loginClient.getCredential());
		JSONObject jsonObject = JSONObject.fromObject(map);
		ReadFriendsPhotoGroupMetaCallback callback = new ReadFriendsPhotoGroupMetaCallback(userCallback);
		indexClient.GetPhotoGroupWithCallback(jsonObject, callback);
	}

	public class ReadSelfProfileCallback implements IndexClient.Callback {
		private final Callback userCallback;
		public ReadSelfProfileCallback(Callback callback) {
			userCallback = callback;
		}
		@Override
		public void complete(int errorCode) {
			switch (errorCode) {
			case 0:
				// The profile is taken from the index client's latest stored response, not passed
				// to the callback, so it reflects whatever that client holds when the callback
				// runs.
				JSONObject selfProfileJsonObj = indexClient.GetCurSelfProfileJsonObj();
				writeSelfProfileMetaToLocal(selfProfileJsonObj);
				userCallback.complete(GetMetaDataErrorCode.kSuccess);
				break;
			default:
				Log.e(LOG_TAG, "ReadSharedPhotoGroupMeta failed, ret_code="
						+ MelonRetCode.ErrorCodeToString(errorCode));
				userCallback.complete(GetMetaDataErrorCode.kFail);
				break;
			}
		}
	}

	public class ReadFriendsPhotoGroupMetaCallback implements IndexClient.Callback {
		private final Callback userCallback;
		public ReadFriendsPhotoGroupMetaCallback(Callback callback) {
			userCallback = callback;
		}
		@Override
		public void complete(int errorCode) {
			switch (errorCode) {
			case 0:
				JSONObject curPhotoGroupJsonObj = indexClient.GetCurPhotoGroupJsonObj();
				// The folder name comes from the response's photo_group_id, not from the id that
				// was requested. writeFriendsPhotoGroupMetaToLocal skips non-numeric ids but still
				// reports success.
				String photoGroupIdString = curPhotoGroupJsonObj.getString("photo_group_id");
				writeFriendsPhotoGroupMetaToLocal(photoGroupIdString, curPhotoGroupJsonObj);
				userCallback.complete(GetMetaDataErrorCode.kSuccess);
				break;
			default:
				Log.e(LOG_TAG, "ReadSharedPhotoGroupMeta failed, ret_code="
						+ MelonRetCode.ErrorCodeToString(errorCode));
				userCallback.complete(GetMetaDataErrorCode.kFail);
				break;
			}
		}
	}

	public class ReadMyPhotoGroupMetaCallback implements IndexClient.Callback {
		private final Callback userCallback;
		public ReadMyPhotoGroupMetaCallback(Callback callback) {
			userCallback = callback;
		}
		@Override
		public void complete(int errorCode) {
			switch (errorCode) {
			case 0:
				JSONObject curPhotoGroupJsonObj = indexClient.GetCurPhotoGroupJsonObj();
				String photoGroupIdString = curPhotoGroupJsonObj.getString("photo_group_id");
				// The file is written before the size is added, and is written even when no size
				// field is present.
				writeMyPhotoGroupMeta(photoGroupIdString, curPhotoGroupJsonObj);

				// A response without photo_group_size leaves the total unchanged. A non-numeric
				// size throws before userCallback runs.
				if (curPhotoGroupJsonObj.has("photo_group_size")) {
					final long photoGroupSize = Long.parseLong(curPhotoGroupJsonObj.getString(
							"photo_group_size"));
					myPhotoGroupTotalSize += photoGroupSize;
				}
				userCallback.complete(GetMetaDataErrorCode.kSuccess);
				break;
			default:
				Log.e(LOG_TAG, "ReadMyPhotoGroupMeta ret_code=" + MelonRetCode.ErrorCodeToString(errorCode));
				userCallback.complete(GetMetaDataErrorCode.kFail);
				break;
			}
		}
	}

	public class GetMetaDataErrorCode {
		public static final int kSuccess = 0;
		public static final int kFail = 1;
	}

	public class ListFriendsPhotoGroupIdsCallback implements IndexClient.Callback {
		private final Callback userCallback;
		public ListFriendsPhotoGroupIdsCallback(Callback callback) {
			userCallback = callback;
		}
		@Override
		public void complete(int errorCode) {
			switch (errorCode) {
			case 0:
				// Cleared before the response is checked, so a null list object leaves the friends
				// id set empty. The my-ids callback instead keeps its old set in that case.
				friendsPhotoGroupIds.clear();
				JSONObject friendsPhotoGroupListJsonObj = indexClient.GetCurFriendsPhotoGroupListJsonObj();
				// isNullObject is json-lib's marker for a JSON null rather than a missing object.
				if (!friendsPhotoGroupListJsonObj.isNullObject()) {
					Log.d(LOG_TAG, "friendsPhotoGroupListJsonObj="
							+ friendsPhotoGroupListJsonObj.toString());
					JSONArray groups = friendsPhotoGroupListJsonObj.getJSONArray("groups");
					for (int i = 0; i < groups.size(); ++i) {
						String groupIdString = groups.getJSONObject(i).getString("photo_group_id");
						// A non-numeric id throws NumberFormatException here, before userCallback
						// is called.
						long groupId = Long.parseLong(groupIdString);
						friendsPhotoGroupIds.add(groupId);
					}
				}
				userCallback.complete(GetMetaDataErrorCode.kSuccess);
				break;
			default:
				Log.e(LOG_TAG, "ListFriendsPhotoGroupIds ret_code=" + MelonRetCode.ErrorCodeToString(errorCode));
				userCallback.complete(GetMetaDataErrorCode.kFail);
				break;
			}
		}
	}

	public class ListMyPhotoGroupIdsMetaCallback implements IndexClient.Callback {
		private final Callback userCallback;
		public ListMyPhotoGroupIdsMetaCallback(Callback callback) {
			userCallback = callback;
		}
		@Override
		public void complete(int errorCode) {
			Log.d(LOG_TAG, "ListMyPhotoGroupIdsMetaCallback");
			switch (errorCode) {
			case 0:
				JSONObject myPhotoStreamListJsonObj = indexClient.GetCurMyPhotoStreamListJsonObj();
				// A null stream list reports success and keeps the previous ids and total size
				// untouched.
				if (myPhotoStreamListJsonObj.isNullObject()) {
					userCallback.complete(GetMetaDataErrorCode.kSuccess);
					break;
				}

				myPhotoGroupIds.clear();
				myPhotoGroupTotalSize = 0;

				final JSONArray streams = myPhotoStreamListJsonObj.getJSONArray("streams");
				for (int idx = 0; idx < streams.size(); ++idx) {
					JSONObject streamJsonObj = streams.getJSONObject(idx);
					// Streams without a group_list are skipped. Ids from all streams merge into
					// one set, so an id listed in two streams is kept once.
					if (!streamJsonObj.has("group_list")) {
						continue;
					}
					JSONObject groupListJsonObj = streamJsonObj.getJSONObject("group_list");
					JSONArray groups = groupListJsonObj.getJSONArray("groups");
					for (int i = 0; i < groups.size(); ++i) {
						String groupIdString = groups.getJSONObject(i).getString("photo_group_id");
						long groupId = Long.parseLong(groupIdString);
						myPhotoGroupIds.add(groupId);
					}
				}
				userCallback.complete(GetMetaDataErrorCode.kSuccess);
				break;
			default:
				Log.e(LOG_TAG, "ListMyPhotoGroupIds ret_code=" + MelonRetCode.ErrorCodeToString(errorCode));
				userCallback.complete(GetMetaDataErrorCode.kFail);
				break;
			}
		}
	}

	public Settings getSettings() {
		return mySettings;
	}

	public BlackListSettings getBlackListSettings() {
		return blackListSettings;
	}

	public TreeSet<PhotoGroupItem> getMyPhotoGroups() {
		return myPhotoGroups;
	}

	public TreeSet<PhotoGroupItem> getFriendsPhotoGroups() {
		return friendsPhotoGroups;
	}

	/**
	 * If parsing fails, the null is stored in mySettings and getSettings then returns null.
	 */
	private void readSettingsMeta(final String account) {
		Log.d(LOG_TAG, "readSettingsMeta start");
		String filePath = File.separator + SETTING_JSON;
		mySettings = Settings.parseFromFile(account, filePath);
		if (null == mySettings) {
			Log.e(LOG_TAG, "mySettings is null");
		}
	}

	/**
	 * With the flag false, every local group directory is loaded. With true, a directory whose id
	 * is not in myPhotoGroupIds is deleted instead of loaded. Only myPhotoGroups,
	 * PhotoNameToIdPerPhotoGroup and myPhotoGroupMap are cleared; myPhotoGroupIds is left as the
	 * server reported it.
	 */
	public void readMyPhotoGroupMeta(final String account, boolean isGetPhotoGroupIds) {
		myPhotoGroups.clear();
		PhotoNameToIdPerPhotoGroup.clear();
		myPhotoGroupMap.clear();
		// Subdirectory names are treated as group ids. In the true branch each name is parsed as a
		// long, so a non-numeric directory name throws.
		List<String> localMyPhotoGroupIds = myFileOperator.getSubDirectory(MY_PHOTO_GROUPS);

		Log.d(LOG_TAG, "localMyPhotoGroupIds size=" + localMyPhotoGroupIds.size());
		for (int idx = 0; idx < localMyPhotoGroupIds.size(); ++idx) {
			final String curMyPhotoGroupId = localMyPhotoGroupIds.get(idx);
			if (false == isGetPhotoGroupIds) {
				String filePath = File.separator + MY_PHOTO_GROUPS
						+ File.separator + curMyPhotoGroupId + File.separator + PHOTO_GROUP_JSON;
				PhotoGroupItem photoGroupItem = PhotoGroupItem.parseFromFile(account, filePath);
				if (null == photoGroupItem) {
					Log.d(LOG_TAG, "photoGroupItem is null, filePath="
							+ filePath);
					continue;
				}
				myPhotoGroups.add(photoGroupItem);
				updatePhotoNameToIds(photoGroupItem);
				Log.d(LOG_TAG, "readMyPhotoGroupMeta, photoGroupItem, filePath="
						+ filePath + ", photoGroupId=" + photoGroupItem.getPhotoGroupId());
				myPhotoGroupMap.put(Long.parseLong(photoGroupItem.getPhotoGroupId()), photoGroupItem);
				continue;
			}
			// Example: local directories 5 and 7 with remote ids {5}: directory 7 is deleted and
			// skipped, and 5 is loaded.
			if (!myPhotoGroupIds.contains(Long.parseLong(curMyPhotoGroupId))) {
				Iterator<Long> it = myPhotoGroupIds.iterator();
				while (it.hasNext()) {
					Log.d(LOG_TAG, "remote photo group id="
							+ String.valueOf(it.next()));
				}
				Log.d(LOG_TAG, "myPhotoGroupIds size="
						+ myPhotoGroupIds.size()
						+ ", delete local curMyPhotoGroupId=" + curMyPhotoGroupId);
				myFileOperator.deleteDirectory("/" + MY_PHOTO_GROUPS + "/" + curMyPhotoGroupId);
				continue;
			}

			String filePath = File.separator + MY_PHOTO_GROUPS
					+ File.separator + curMyPhotoGroupId + File.separator + PHOTO_GROUP_JSON;
			PhotoGroupItem photoGroupItem = PhotoGroupItem.parseFromFile(account, filePath);
			if (null == photoGroupItem) {
				Log.d(LOG_TAG, "photoGroupItem is null, filePath="
						+ filePath);
				continue;
			}
			myPhotoGroups.add(photoGroupItem);
			updatePhotoNameToIds(photoGroupItem);
			Log.d(LOG_TAG, "readMyPhotoGroupMeta, photoGroupItem, filePath="
					+ filePath + ", photoGroupId=" + photoGroupItem.getPhotoGroupId());
			myPhotoGroupMap.put(Long.parseLong(photoGroupItem.getPhotoGroupId()), photoGroupItem);
		}
	}

	/**
	 * Builds a fresh map from file name to image ids for one group and replaces any previous map
	 * for that group id. A group with no photos leaves an earlier entry in place.
	 */
	private void updatePhotoNameToIds(final PhotoGroupItem photoGroupItem) {
		String photoGroupId = photoGroupItem.getPhotoGroupId();
		PhotoGroupItem.Photos photos = photoGroupItem.getPhotos();
		if (null == photos) {
			return;
		}
		List<PhotoGroupItem.ImageItem> images = photos.getImages();
		HashMap<String, HashSet<String> > photoName2Ids = new HashMap<String, HashSet<String>>();
		for (int idx = 0; idx < images.size(); ++idx) {
			PhotoGroupItem.ImageItem image = images.get(idx);
			String photoPath = image.getName();
			// Keeps only the part after the last separator, e.g. "a/b/c.jpg" gives "c.jpg"; a name
			// with no separator is kept whole because lastIndexOf returns -1.
			String photoName = photoPath.substring(photoPath.lastIndexOf(File.separator) + 1);
			Log.d(LOG_TAG, "updatePhotoNameToIds, photoName=" + photoName);

			HashSet<String> ids = photoName2Ids.get(photoName);
			if (null == ids) {
				ids = new HashSet<String>();
			}
			Log.d(LOG_TAG, "updatePhotoNameToIds, image id=" + image.getId());
			// Images with the same file name in different directories of one group collect all
			// their ids in one set.
			ids.add(image.getId());
			photoName2Ids.put(photoName, ids);
		}
		PhotoNameToIdPerPhotoGroup.put(photoGroupId, photoName2Ids);
	}

	/**
	 * Accepts only strings that Long.parseLong accepts, so the id written into a folder name is
	 * always a plain number and never something like "..".
	 */
	private static boolean isPhotoGroupId(final String photoGroupId) {
		try {
			Long.parseLong(photoGroupId);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Overwrites photo_group.json inside the group's folder. Invalid ids are logged and dropped
	 * without telling the caller.
	 */
	public void writeMyPhotoGroupMeta(final String myPhotoGroupId, final JSONObject contentJsonObj) {
		if (!isPhotoGroupId(myPhotoGroupId)) {
			Log.e(LOG_TAG, "invalid photo_group_id=" + myPhotoGroupId);
			return;
		}
		String folder = MY_PHOTO_GROUPS + File.separator + myPhotoGroupId;
		Log.d(LOG_TAG, "folder=" + folder + " photo_group_id=" + myPhotoGroupId
				+ " photo_group_content=" + contentJsonObj.toString());
		myFileOperator.writeFile(folder, PHOTO_GROUP_JSON, contentJsonObj.toString());
	}

	/**
	 * Fills the caller's set with the local shared group ids in its own order; a non-numeric
	 * directory name throws.
	 */
	public void refreshFriendPhotoGroupSubDir(TreeSet<Long> localFriendsPhotoGroupIds) {
		localFriendsPhotoGroupIds.clear();
		List<String> ids = myFileOperator.getSubDirectory(SHARED_PHOTO_GROUPS);
		for (int idx = 0; idx < ids.size(); ++idx) {
			final String curFriendPhotoGroupId = ids.get(idx);
			localFriendsPhotoGroupIds.add(Long.parseLong(curFriendPhotoGroupId));
		}
	}

	/**
	 * Same for my_photo_groups.
	 */
	public void refreshMyPhotoGroupSubDir(TreeSet<Long> localMyPhotoGroupIds) {
		localMyPhotoGroupIds.clear();
		List<String> ids = myFileOperator.getSubDirectory(MY_PHOTO_GROUPS);
		for (int idx = 0; idx < ids.size(); ++idx) {
			String curMyPhotoGroupId = ids.get(idx);
			localMyPhotoGroupIds.add(Long.parseLong(curMyPhotoGroupId));
		}
	}

	/**
	 * Checks that each directory exists before deleting it and logs the ones that are missing.
	 */
	public void deleteNotExistedFriendPhotoGroupIds(final TreeSet<Long> notExistedIds) {
		Iterator<Long> it = notExistedIds.iterator();
		while (it.hasNext()) {
			Long photoGroupId = it.next();
			Log.d(LOG_TAG, "not existed photo group id=" + photoGroupId);
			if (myFileOperator.isDirectoryExist("", "/" + SHARED_PHOTO_GROUPS + "/" + photoGroupId)) {
				myFileOperator.deleteDirectory("/" + SHARED_PHOTO_GROUPS + "/" + photoGroupId);
			} else {
				Log.e(LOG_TAG, "directory not existed, dir=" + "/" + SHARED_PHOTO_GROUPS + "/" + photoGroupId);
			}
		}
	}

	/**
	 * Unlike the friends variant, deletes without checking that the directory exists.
	 */
	public void deleteNotExistedMyPhotoGroupIds(final TreeSet<Long> notExistedIds) {
		Iterator<Long> it = notExistedIds.iterator();
		while (it.hasNext()) {
			Long groupId = it.next();
			Log.d(LOG_TAG, "not existed photo group id=" + groupId);
			myFileOperator.deleteDirectory("/" + MY_PHOTO_GROUPS + "/" + groupId);
		}
	}

	/**
	 * Adds to friendsPhotoGroups and friendsPhotoGroupMap without clearing them first, so callers
	 * that want a replacement must clear beforehand. Unreadable files are skipped.
	 */
	public void readExistedFriendPhotoGroupMetaFromLocal(final String account, final TreeSet<Long> exitedIds) {
		Iterator<Long> iter = exitedIds.iterator();
		while (iter.hasNext()) {
			Long curFriendPhotoGroupId = iter.next();
			String filePath = File.separator + SHARED_PHOTO_GROUPS
					+ File.separator + curFriendPhotoGroupId + File.separator + PHOTO_GROUP_JSON;
			PhotoGroupItem photoGroupItem = PhotoGroupItem.parseFromFile(account, filePath);
			if (null == photoGroupItem) {
				Log.d(LOG_TAG, "photoGroupItem is null, filePath=" + filePath);
				continue;
			}
			friendsPhotoGroups.add(PhotoGroupItem.parseFromFile(account, filePath));
			friendsPhotoGroupMap.put(Long.parseLong(photoGroupItem.getPhotoGroupId()), photoGroupItem);
		}
	}

	/**
	 * Same as the friends variant, but it does not update PhotoNameToIdPerPhotoGroup.
	 */
	public void readExistedMyPhotoGroupMetaFromLocal(final String account, final TreeSet<Long> exitedIds) {
		Iterator<Long> iter = exitedIds.iterator();
		while (iter.hasNext()) {
			Long curMyPhotoGroupId = iter.next();
			String filePath = File.separator + MY_PHOTO_GROUPS
					+ File.separator + curMyPhotoGroupId + File.separator + PHOTO_GROUP_JSON;
			PhotoGroupItem photoGroupItem = PhotoGroupItem.parseFromFile(account, filePath);
			if (null == photoGroupItem) {
				Log.d(LOG_TAG, "photoGroupItem is null, filePath=" + filePath);
				continue;
			}
			myPhotoGroups.add(PhotoGroupItem.parseFromFile(account, filePath));
			myPhotoGroupMap.put(Long.parseLong(photoGroupItem.getPhotoGroupId()), photoGroupItem);
		}
	}

	/**
	 * Mirrors readMyPhotoGroupMeta for shared groups, using friendsPhotoGroupIds as the remote
	 * set; no name-to-id index is built.
	 */
	public void readFriendPhotoGroupMetaFromLocal(final String account, boolean isGetPhotoGroupIds) {
		friendsPhotoGroups.clear();
		List<String> localFriendsPhotoGroupIds = myFileOperator.getSubDirectory(SHARED_PHOTO_GROUPS);
		friendsPhotoGroupMap.clear();

		Log.d(LOG_TAG, "localFriendsPhotoGroupIds size=" + localFriendsPhotoGroupIds.size());
		for (int idx = 0; idx < localFriendsPhotoGroupIds.size(); ++idx) {
			final String curFriendPhotoGroupId = localFriendsPhotoGroupIds.get(idx);

			if (false == isGetPhotoGroupIds) {
				String filePath = File.separator + SHARED_PHOTO_GROUPS
						+ File.separator + curFriendPhotoGroupId + File.separator + PHOTO_GROUP_JSON;
				PhotoGroupItem photoGroupItem = PhotoGroupItem.parseFromFile(account, filePath);
				if (null == photoGroupItem) {
					Log.d(LOG_TAG, "photoGroupItem is null, filePath="
							+ filePath);
					continue;
				}
				friendsPhotoGroups.add(PhotoGroupItem.parseFromFile(account, filePath));
				Log.d(LOG_TAG, "readFriendPhotoGroupMeta, photoGroupItem, filePath="
						+ filePath + ", photoGroupId=" + photoGroupItem.getPhotoGroupId());
				friendsPhotoGroupMap.put(Long.parseLong(photoGroupItem.getPhotoGroupId()), photoGroupItem);
				 continue;
			}

			// With the true flag, a local directory missing from the remote set is deleted, e.g.
			// local {3, 8} with remote {8} deletes 3.
			if (!friendsPhotoGroupIds.contains(Long.parseLong(curFriendPhotoGroupId))) {
				Iterator<Long> it = friendsPhotoGroupIds.iterator();
				while (it.hasNext()) {
					Log.d(LOG_TAG, "remote photo group id="
							+ String.valueOf(it.next()));
				}
				Log.d(LOG_TAG, "friendsPhotoGroupIds size="
						+ friendsPhotoGroupIds.size()
						+ ", delete local curFriendPhotoGroupId=" + curFriendPhotoGroupId);
				myFileOperator.deleteDirectory("/" + SHARED_PHOTO_GROUPS + "/" + curFriendPhotoGroupId);
				 continue;
			}

			String filePath = File.separator + SHARED_PHOTO_GROUPS
					+ File.separator + curFriendPhotoGroupId + File.separator + PHOTO_GROUP_JSON;
			PhotoGroupItem photoGroupItem = PhotoGroupItem.parseFromFile(account, filePath);
			if (null == photoGroupItem) {
				Log.d(LOG_TAG, "photoGroupItem is null, filePath="
						+ filePath);
				continue;
			}
			friendsPhotoGroups.add(PhotoGroupItem.parseFromFile(account, filePath));
			Log.d(LOG_TAG, "readFriendPhotoGroupMeta, photoGroupItem, filePath="
					+ filePath + ", photoGroupId=" + photoGroupItem.getPhotoGroupId());
			friendsPhotoGroupMap.put(Long.parseLong(photoGroupItem.getPhotoGroupId()), photoGroupItem);
		}
	}

	/**
	 * Invalid ids are logged and dropped; the callback still reports success.
	 */
	public void writeFriendsPhotoGroupMetaToLocal(final String friendsPhotoGroupId, final JSONObject contentJsonObj) {
		if (!isPhotoGroupId(friendsPhotoGroupId)) {
			Log.e(LOG_TAG, "invalid photo_group_id=" + friendsPhotoGroupId);
			return;
		}
		String folder = SHARED_PHOTO_GROUPS + File.separator + friendsPhotoGroupId;
		myFileOperator.writeFile(folder, PHOTO_GROUP_JSON, contentJsonObj.toString());
	}

	/**
	 * Same as readSettingsMeta, without logging; a failed parse also stores null.
	 */
	public void readSelfProfileMetaFromLocal(final String account) {
		String filePath = File.separator + SETTING_JSON;
		mySettings = Settings.parseFromFile(account, filePath);
	}

	/**
	 * Overwrites setting.json with the server profile exactly as received; mySettings is not
	 * updated.
	 */
	public void writeSelfProfileMetaToLocal(final JSONObject selfProfileJsonObj) {
		myFileOperator.writeFile("", SETTING_JSON, selfProfileJsonObj.toString());
	}

	/**
	 * Not called by updateMetaDataFromLocal, so blackListSettings stays the empty constructor
	 * instance until this runs. A failed parse stores whatever parseFromFile returns.
	 */
	public void readBlackListMeta(final String account) {
		String filePath = File.separator + BLACK_LIST_JSON;
		blackListSettings = BlackListSettings.parseFromFile(account, filePath);
	}

	/**
	 * Overwrites black_list.json; blackListSettings is refreshed only by a later
	 * readBlackListMeta.
	 */
	public void writeBlackListMeta(final JSONObject blackPhoneListJsonObj) {
		myFileOperator.writeFile("", BLACK_LIST_JSON, blackPhoneListJsonObj.toString());
	}
}
