/*
 * Keeps one UploadTask per photo group ID in a map guarded by one lock, creating a task when an ID
 * is first seen, and holds the user ID and token that tasks read when registering photos.
 * appendPhotosToTask both queues a photo and starts uploading; a task removes itself through
 * deleteUploadTask after its last photo. userID and token are set and read without the lock.
 */
package com.evvidor.melonclient.sdk;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class UploadTaskManager {
	/**
	 * new String() yields an object no other code can hold, unlike an interned literal, so only
	 * this class locks on it.
	 */
	private final String managerLock = new String();
	private final Map<String, UploadTask> tasksMap = new HashMap<String, UploadTask>();
	private String userID;
	private String token;
	
	
	// if the task exit, return it, otherwise, create and return
	public UploadTask createUploadTask (String photoGroupID, IndexClient.UploadCallbacks callbacks) {
		synchronized (managerLock) {
			UploadTask retTask = tasksMap.get(photoGroupID);
			// initMembers runs before the setters because it resets callbacks, group ID and parent
			// to null.
			if (null == retTask) {
				retTask = new UploadTask();
				retTask.initMembers();
				retTask.setCallbacks (callbacks);
				retTask.setPhotoGroupID (photoGroupID);
				retTask.setParentManager(this);
				tasksMap.put (photoGroupID, retTask);
			}
			return retTask;
		}
	}
	
	public  UploadTask getUploadTask(String photoGroupID) {
		synchronized (managerLock) {
			UploadTask retTask = tasksMap.get(photoGroupID);
			return retTask;
		}
	}
	
	public boolean pauseUploadTask (String photoGroupID) {
		boolean ret = false;
		synchronized (managerLock) {
			UploadTask curTask = tasksMap.get(photoGroupID);
			if (null != curTask) {
				curTask.pauseUpload();
				ret = true;
			}
			return ret;
	    }
	}
	
	public boolean resumeUploadTask (String photoGroupID) {
		boolean ret = false;
		synchronized (managerLock) {
			UploadTask curTask = tasksMap.get(photoGroupID);
			if (null != curTask) {
				curTask.resumeUpload();
				ret = true;
			}
			return ret;
	    }
	}
	 
	// if the task exits, internal delete, otherwise do nothing
	public boolean deleteUploadTask (String photoGroupID) {
		boolean ret = false;
		synchronized (managerLock) {
		    UploadTask retTask = tasksMap.get(photoGroupID);
			// An unknown ID leaves the map unchanged.
			if (null != retTask) {
				tasksMap.remove (photoGroupID);
			}	
		    return ret;
		}
	}
	
	public boolean appendPhotosToTask (String photoGroupID,
			JSONObject appendingPhotos, IndexClient.UploadCallbacks callbacks)
	{
		boolean ret = false;
		synchronized (managerLock) {
			UploadTask retTask = tasksMap.get(photoGroupID);
			if (null == retTask) {
				retTask = new UploadTask();
				retTask.initMembers();
				retTask.setCallbacks (callbacks);
				retTask.setPhotoGroupID (photoGroupID);
				retTask.setParentManager(this);
				tasksMap.put (photoGroupID, retTask);
			}
			// The callbacks argument is used only when a new task is created here; an existing
			// task keeps its own. The result of appendPhotos is ignored.
			retTask.appendPhotos(appendingPhotos);
			// If a transfer is already running, the status is Started and this call does nothing,
			// so the new photo waits for the chain to reach it.
			retTask.startUpload();
		    return ret;
		}
	}
	
	public void setNULLCallbacks (String photoGroupID) {
		synchronized (managerLock) {
			UploadTask retTask = tasksMap.get(photoGroupID);
			if (null != retTask) {
				// Only the callbacks are removed; the task stays in the map.
				retTask.setCallbacks(null);
			}	
		    return;
		}
	}
	
	public void setUserID (String userID) {
		this.userID = userID;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	public String getUserID () {
		return this.userID;
	}
	
	public String getToken() {
		return this.token;
	}
}
