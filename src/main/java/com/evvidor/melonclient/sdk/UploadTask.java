/*
 * Uploads a queue of photo descriptors (JSON objects) one photo at a time: for each one, the file
 * named by thumbnail_name is PUT to thumbnail_url, then the file named by name is PUT to url, and
 * then the descriptor is POSTed to the URL from IndexClient.GetMelonServerUrl to register it.
 * Control moves as a chain of async handlers: startUpload picks the file from
 * curUploadingPhotoIndex and isCurThumbnailPhotoCompleted, and transmitPhotoFileToCloud's handler
 * either flips the flag and calls startUpload again or calls registerCurFileToIndexServer, whose
 * handlers advance the index and restart. When the index passes the last photo, callbacks.complete
 * runs and the task removes itself from its parent manager. initMembers must run first, and
 * setCallbacks and setParentManager after it, because the handlers dereference both and the
 * manager supplies the user ID and token.
 */
package com.evvidor.melonclient.sdk;

import android.annotation.SuppressLint;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import net.sf.json.JSONObject;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

public class UploadTask {
	private final static String LOG_TAG = UploadTask.class.getSimpleName();
	private IndexClient.UploadCallbacks callbacks;
	private ArrayList<JSONObject> uploadingPhotos;
	/**
	 * Position in uploadingPhotos of the photo in progress; it moves forward after registration or
	 * after a failed transfer, and never moves back.
	 */
	private int curUploadingPhotoIndex;
	/**
	 * False while the thumbnail is being sent, true while the full file is sent and registered; it
	 * is reset to false for each new photo.
	 */
	private boolean isCurThumbnailPhotoCompleted;
	/**
	 * One of StatusCode; while it is Started, startUpload does nothing, which keeps a second
	 * transfer from starting in parallel.
	 */
	private int curStatus;
	private String curPhotoGroupID;
	private UploadTaskManager parentManager;
	/**
	 * Passed to callbacks.onProgress as the finished-photo count; it is incremented on
	 * registration success and on either kind of failure.
	 */
	private int curUploadedPhotoNum;
	public class StatusCode {
		public final static  int kUploadStatusInit = 0;
		public final static  int kUploadStatusStarted = 1;
		public final static  int kUploadStatusCompleted = 2;
		public final static  int kUploadStatusCanceled = 3;
		public final static  int kUploadStatusCurPhotoTransmitFailed = 4;
		public final static  int kUploadStatusCurPhotoTransmitted = 5;
		public final static  int kUploadStatusPaused = 6;
	}
	
	private AsyncHttpClient asyncHttpClient;
	/**
	 * Fields get no values in their declarations, so this must be called before any other method;
	 * calling it again drops the queued photos and nulls callbacks and parentManager.
	 */
	public void initMembers() {
		callbacks = null;
		uploadingPhotos = new ArrayList<JSONObject>();
		curUploadingPhotoIndex = 0;
		isCurThumbnailPhotoCompleted = false;
		curStatus = StatusCode.kUploadStatusInit;
		curPhotoGroupID = null;
		parentManager = null;
		curUploadedPhotoNum = 0;
		asyncHttpClient = new AsyncHttpClient();
	}
	/**
	 * Photos are appended at the end and sent in insertion order; duplicates are not checked, and
	 * a rejected photo returns false with the queue unchanged.
	 */
	public boolean appendPhotos(JSONObject photoInfo) {
		boolean ret = false;
		if (curStatus == StatusCode.kUploadStatusCompleted
				|| curStatus == StatusCode.kUploadStatusCanceled) {
			ret = false;
		} else {
			uploadingPhotos.add(photoInfo);
			ret = true;
		}
		return ret;
	}
	
	public void setCallbacks(IndexClient.UploadCallbacks callbacks) {
		this.callbacks = callbacks;
	}
	
	final public IndexClient.UploadCallbacks getCallbacks() {
		return callbacks;
	}
	
	public void setPhotoGroupID(String photoGroupID) {
		this.curPhotoGroupID = photoGroupID;
	}
	public String getPhotoGroupId() {
		return this.curPhotoGroupID;
	}
	
	public void setParentManager(UploadTaskManager parentManager) {
		this.parentManager = parentManager;
	}
	
	/**
	 * Returns true without acting while Started; otherwise it needs an element at
	 * curUploadingPhotoIndex, so an empty queue throws IndexOutOfBoundsException. It returns false
	 * only when the file could not be opened or read, and by then the failure handler has already
	 * been told.
	 */
	public boolean startUpload() {
		boolean ret = true;
		if (StatusCode.kUploadStatusStarted != curStatus) {
			String curPhotoFileName = null;
			String curPhotoUrl = null;
			
			// Set before the transfer starts, so a call made while it runs (such as from
			// appendPhotosToTask) is ignored.
			curStatus = StatusCode.kUploadStatusStarted;
			JSONObject curPhoto = uploadingPhotos.get(curUploadingPhotoIndex);
			// the thumbnail is uploaded first, then the full photo
			if (isCurThumbnailPhotoCompleted) {
				curPhotoFileName = curPhoto.getString("name");
				curPhotoUrl = curPhoto.getString("url");
			} else {
				curPhotoFileName = curPhoto.getString("thumbnail_name");
				curPhotoUrl = curPhoto.getString("thumbnail_url");
			}
			
			boolean transmitRet = transmitPhotoFileToCloud (curPhotoFileName, curPhotoUrl);
			if (!transmitRet) {
				Log.e(LOG_TAG, "Transmit photo failed, file name " + curPhotoFileName + ", cloudUrl: " + curPhotoUrl + "!!!");
				ret = false;
			}
		}
		
		return ret;
	}
	
	public void pauseUpload() {
		
	}
	
	public void resumeUpload() {
		
	}
	
	/*
	 * Notice: the result code from MelonServer isn't processed properly, need to improve
	 */
	public void registerCurFileToIndexServer() {
		AsyncHttpResponseHandler asyncHttpResponseHandler = new IndexClient.KeptResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String responseGroupID = null;
					String curFile = null;
				    String response = new String(responseBody);
					JSONObject responseJSONObj = JSONObject.fromObject(response);
					// This group ID from the response body is the key handed to deleteUploadTask
					// on completion.
					responseGroupID = responseJSONObj.getString("photo_group_id");
					curFile = uploadingPhotos.get(curUploadingPhotoIndex).getString("name");
					
					switch (statusCode) {
					// Only the HTTP status picks the branch; a nonzero ret_code is reported as
					// kInvalidRequest, but the photo still counts as done and the queue advances.
					case 200: 
						// A registration the server refuses (nonzero ret_code) is reported as failed.
						callbacks.singleFileComplete (curFile, responseJSONObj.getInt("ret_code") == 0 ? IndexClient.ErrorCode.kSuccess : IndexClient.ErrorCode.kInvalidRequest);
						++curUploadedPhotoNum;
						++curUploadingPhotoIndex;
						isCurThumbnailPhotoCompleted = false;
						
						// all photos are completed
						int total_num_photos = uploadingPhotos.size();
						// Example: with 3 photos, registering the third makes the index 3, and 3
						// >= 3 ends the task.
						if (curUploadingPhotoIndex >= total_num_photos) {
							callbacks.complete();
							parentManager.deleteUploadTask(responseGroupID);
						} else {
							if (StatusCode.kUploadStatusPaused != curStatus) {
								// Moving off Started is required; startUpload ignores calls while
								// the status is Started.
								curStatus = StatusCode.kUploadStatusCurPhotoTransmitted;
								startUpload();
							}
						}
						break;
					// Here the index, the thumbnail flag and curUploadedPhotoNum are all left as
					// they are.
					case 400:
					    Log.e(LOG_TAG, "registerCurFileToIndexServer onSuccess, invalid request");
					    callbacks.singleFileComplete (curFile, IndexClient.ErrorCode.kInvalidRequest);
					    if (StatusCode.kUploadStatusPaused != curStatus) {
							startUpload();
						}
						break;
					default: 
						// Thrown into the catch below, where it is only printed, so no callback is
						// made for this photo.
						throw new Exception("MelonServer NewPhotoStream return code isn't processsed");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
				JSONObject curPhoto = null;
				String curFile = null;
				String responseGroupID = null;
				
				curPhoto = uploadingPhotos.get(curUploadingPhotoIndex);
				curFile = curPhoto.getString("name");
				// Unlike the success path, the group ID comes from the photo's own descriptor,
				// since there may be no usable response body.
				responseGroupID = curPhoto.getString("photo_group_id");
				
				Log.e(LOG_TAG, "registerCurFileToIndexServer onFailure, invalid request" + ", curFile=" + curFile + ", responseGroupID=" + responseGroupID);
			    
				callbacks.singleFileComplete (curFile, IndexClient.ErrorCode.kInvalidRequest);
				// A failed photo is counted as well, so curUploadedPhotoNum counts finished photos
				// whatever their outcome. kInvalidRequest reports failure, kSuccess success.
				++curUploadedPhotoNum;
				++curUploadingPhotoIndex;
				isCurThumbnailPhotoCompleted = false;
				
				// all photos are completed
				int total_num_photos = uploadingPhotos.size();
				if (curUploadingPhotoIndex >= total_num_photos) {
					callbacks.complete();
					parentManager.deleteUploadTask(responseGroupID);
				} else {
					if (StatusCode.kUploadStatusPaused != curStatus) {
						curStatus = StatusCode.kUploadStatusCurPhotoTransmitted;
						startUpload();
					}
				}
			}
		};
		
		JSONObject addPhotoRequest;
		JSONObject curPhoto;
		String currentPhotoGroupID;
		
		// The group ID sent is the photo's own photo_group_id field, not curPhotoGroupID.
		curPhoto = uploadingPhotos.get(curUploadingPhotoIndex);
		currentPhotoGroupID = curPhoto.getString("photo_group_id");
		
        addPhotoRequest = new JSONObject();
        String userID = this.parentManager.getUserID();
        String token = this.parentManager.getToken();
        addPhotoRequest.put("Melon-Proto", "AddPhotoRequest");
		addPhotoRequest.put("user_id", userID);
		addPhotoRequest.put("token", token);
		Log.d(LOG_TAG, "curPhoto photo meta=" + curPhoto.toString());
		addPhotoRequest.put("photo", curPhoto.toString());
		addPhotoRequest.put("photo_group_id", currentPhotoGroupID);
		// the token is left out of the log
		Log.d(LOG_TAG, "registerCurFileToIndexServer, user_id=" + userID + ", photo_group_id=" + currentPhotoGroupID);
	    HttpEntity se = null;
		try {
			// se stays null only if building the entity throws, and the POST then goes out without
			// a body.
			se = new StringEntity(addPhotoRequest.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        String melonServerUrl = IndexClient.GetMelonServerUrl();
		asyncHttpClient.post(null, melonServerUrl, se, "application/json", asyncHttpResponseHandler);
	}
	
	
	/**
	 * Returns true once the PUT is queued; the transfer's result arrives only through the handler
	 * below. The annotation silences Android lint's warning about assert.
	 */
	@SuppressLint("Assert")
	public boolean transmitPhotoFileToCloud(String fileName, String cloudURL) {
		
		AsyncHttpResponseHandler asyncHttpResponseHandler = 
		new IndexClient.KeptResponseHandler() {
			
		@Override
		public void onStart() {
			Log.d(LOG_TAG, "transmitPhotoFileToCloud onStart");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		    if (headers != null) {
		    	for (Header header:headers) {
			    	Log.d(LOG_TAG, "transmitPhotoFileToCloud, header name=" + header.getName() + "header value=" + header.getValue());
			    }
		    }
			Log.d(LOG_TAG, "transmitPhotoFileToCloud onSuccess");
			if (isCurThumbnailPhotoCompleted == false) {
				// The status leaves Started so that the nested startUpload is not ignored; with
				// the flag now true, it sends the full-size file.
				curStatus = StatusCode.kUploadStatusCurPhotoTransmitted;
				isCurThumbnailPhotoCompleted = true;
				startUpload();
			} else {
				// Started is kept while the photo is registered, so that a photo appended meanwhile
				// waits for its turn instead of sending the current photo again.
				registerCurFileToIndexServer();
			}
		}
		
		@Override
		public void onProgress (int bytesWritten, int totalSize) {
			Log.d(LOG_TAG, "transmitPhotoFileToCloud onProgress, isCurThumbnailPhotoCompleted="
				+ isCurThumbnailPhotoCompleted + ", bytesWritten=" + bytesWritten + ", totalSize=" + totalSize);
			// Progress is reported only for the full-size file; thumbnail bytes are not passed to
			// the callbacks.
			if (true == isCurThumbnailPhotoCompleted) {
				String curFile = uploadingPhotos.get(curUploadingPhotoIndex).getString("name");
				int totalPhotoNum = uploadingPhotos.size();
				int sucPhotoNum = curUploadedPhotoNum;
				callbacks.onProgress (totalPhotoNum, sucPhotoNum, curFile, totalSize, bytesWritten);
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
		{
			if (headers != null) {
			   	for (Header header:headers) {
				    Log.d(LOG_TAG, "transmitPhotoFileToCloud, header name=" + header.getName() + "header value=" + header.getValue());
				}
			}   
			Log.d(LOG_TAG, "transmitPhotoFileToCloud onFailure, statusCode=" + statusCode + ", headers=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (responseBody != null ? new String(responseBody) : "null"));
			JSONObject curPhoto = null;
			String curFile = null;
			String responseGroupID = null;
			curPhoto = uploadingPhotos.get(curUploadingPhotoIndex);
			curFile = curPhoto.getString("name");
			responseGroupID = curPhoto.getString("photo_group_id");
			
			Log.e(LOG_TAG, "transmitPhotoFileToCloud onFailure, invalid request", error);
			callbacks.singleFileComplete (curFile, IndexClient.ErrorCode.kInvalidRequest);
			// A failed transfer of either file skips the rest of this photo, including its
			// registration, and moves to the next one.
			++curUploadedPhotoNum;
			++curUploadingPhotoIndex;
			isCurThumbnailPhotoCompleted = false;
			
			// all photos are completed
			int total_num_photos = uploadingPhotos.size();
			if (curUploadingPhotoIndex >= total_num_photos) {
				callbacks.complete();
				parentManager.deleteUploadTask(responseGroupID);
			} else {
				if (StatusCode.kUploadStatusPaused != curStatus) {
					// Leaving Started lets startUpload go on to the next photo.
					curStatus = StatusCode.kUploadStatusCurPhotoTransmitFailed;
					startUpload();
				}
			}
		}
		};
		
        File imageFile = new File(fileName);
        // The whole file is read into one array sized from File.length cast to int.
        int fileLen = (int)imageFile.length();
        FileInputStream fin = null;
        
	    try {
			fin = new FileInputStream(imageFile);
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "transmitPhotoFileToCloud, file not found, fileName=" + fileName, e);
			// Failure goes through the handler, so the same onFailure logic used for network
			// errors reports this photo and moves to the next one.
			asyncHttpResponseHandler.sendFailureMessage(0, null, null, e);
			asyncHttpResponseHandler.sendFinishMessage();
			return false;
		}
	    byte[] data = new byte[fileLen];
	    int copyRet = 0;
	    try {
			copyRet = fin.read(data);
			// A single read call is expected to fill the array; this check runs only when
			// assertions are enabled.
			assert fileLen == copyRet;
			fin.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "transmitPhotoFileToCloud, file input stream read failed", e);
			asyncHttpResponseHandler.sendFailureMessage(0, null, null, e);
			asyncHttpResponseHandler.sendFinishMessage();
			return false;
		}
	    ByteArrayEntity byteArrayEntity = new ByteArrayEntity(data);
	    Log.d(LOG_TAG, "transmitPhotoFileToCloud, fileName=" + fileName + ", cloudURL=" + cloudURL);
        // The raw bytes are PUT with a null context and content type; the handler above continues
        // the chain.
        asyncHttpClient.put(null, cloudURL, byteArrayEntity, null, asyncHttpResponseHandler);
        return true;
	}
}
