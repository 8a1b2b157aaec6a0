/*
 * Keeps one process-wide client that posts JSON requests to a single server URL and reports each
 * outcome through small callback interfaces. GetInstance builds the client once. Each request
 * method serialises a JSONObject, queues it on an AsyncHttpClient that runs one request at a time,
 * and returns at once. An anonymous KeptResponseHandler maps the later answer to an ErrorCode; on
 * success, get and list calls first store part of the body in a cur* or new* field, so the
 * callback can read it through a getter. getPhotoByUrl streams a download into a file, and an
 * upload answer goes to the UploadTaskManager.
 */
package com.evvidor.melonclient.sdk;

import android.annotation.SuppressLint;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.evvidor.melonclient.utils.OrgJsonHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import net.sf.json.JSONObject;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * The only constructor is private, so GetInstance is the one way to get an instance, and every
 * caller in the process shares its cached response objects and its request queue.
 */
public class IndexClient {
	private static final String LOG_TAG = "IndexClient";
	
	/**
	 * Every post and the file download use this one client; because all JSON posts target this
	 * same address, the body the caller builds is the only thing that differs from one operation
	 * to the next.
	 */
	private  final String melonServerUrl;
	/**
	 * Shared by every method in this class, including the file download in getPhotoByUrl, so they
	 * all wait in the single queue the constructor sets up.
	 */
	private  final AsyncHttpClient asyncHttpClient;
	/**
	 * Final and assigned once in the constructor to kInitStatus, so getCurStatus reports 0 for the
	 * whole life of the instance.
	 */
	private  final int curStatus;
	/**
	 * Created in the constructor and owned by this client; SetUserId and SetToken only forward to
	 * it, and a successful presign answer in UploadPhotosWithCallback is appended to one of its
	 * tasks.
	 */
	private  final UploadTaskManager uploadTasksManager;

	/**
	 * Forwards to the upload manager only; nothing else in this class reads the value back, and
	 * UploadPhotosWithCallback takes its user id and token as parameters instead.
	 */
	public void SetUserId(String userId) {
		uploadTasksManager.setUserID(userId);
	}
	
	public void SetToken(String token) {
		uploadTasksManager.setToken(token);
	}
	
	/**
	 * Declared volatile so that a thread which sees a non-null reference outside the lock also
	 * sees a fully constructed client; the double-checked locking in GetInstance depends on this.
	 */
	private static volatile IndexClient indexClient;
	/**
	 * Returns the one client, creating it on the first call. The URL matters only on that first
	 * call: GetInstance("a") followed by GetInstance("b") returns the same client both times,
	 * still posting to "a", and the second URL is silently dropped.
	 */
	public static IndexClient GetInstance(String melonServerUrl) {
		// This check skips the lock once the client exists. The repeated check inside the lock
		// stops two threads that both saw null from each building a client.
		if (indexClient == null) {
			synchronized (IndexClient.class) {
				if (indexClient == null) {
					indexClient = new IndexClient(melonServerUrl);
					Log.d(LOG_TAG, "init IndexClient, melonServerUrl=" + melonServerUrl);
				}
			}
		}
		
		return indexClient;
	}
	
	/**
	 * Reads the singleton without creating it, so it returns null until GetInstance has run at
	 * least once.
	 */
	public static String GetMelonServerUrl() {
		return indexClient != null ? indexClient.getMelonServerUrl() : null;
	}
	
	public String getMelonServerUrl() {
		return melonServerUrl;
	}
	
	public int getCurStatus() {
		return curStatus;
	}
	
	/**
	 * Written only by NewPhotoStreamWithCallback's handler on ret_code 0; until then it holds the
	 * long default of 0, which callers should not take for a real id.
	 */
	private long newPhotoStreamId;
	/**
	 * Written only by AddPhotoWithCallback's handler from the response's photo_group_id.
	 * NewPhotoGroupWithCallback stores a whole object in newPhotoGroupJsonObj instead and leaves
	 * this value alone.
	 */
	private long newPhotoGroupId;
	
	/**
	 * Each cur* and new* object holds one part of the most recent successful response of one
	 * request kind. It stays null until that request first succeeds, and each later success
	 * replaces it outright. This one is filled from "stream_list" by
	 * ListMyPhotoStreamWithCallback.
	 */
	private JSONObject curMyPhotoStreamListJsonObj;
	/**
	 * Filled from "photo_stream" by GetPhotoStreamWithCallback and returned by
	 * GetCurMyPhotoStreamJsonObj.
	 */
	private JSONObject curMyPhotoStremJsonObj;
	private JSONObject curMyPhotoGroupListJsonObj;
	/**
	 * Filled from "group_list" by ListSharedPhotoGroupWithCallback and returned by
	 * GetCurFriendsPhotoGroupListJsonObj, whose name differs from the field's.
	 */
	private JSONObject curSharedPhotoGroupListJsonObj;
	/**
	 * Filled from "photo_group" by NewPhotoGroupWithCallback. GetPhotoGroupWithCallback reads the
	 * same key into curPhotoGroupJsonObj, so the two results never overwrite each other.
	 */
	private JSONObject newPhotoGroupJsonObj;
	/**
	 * Filled from "photo_group" by GetPhotoGroupWithCallback; modifying or deleting a group
	 * through this client does not touch it.
	 */
	private JSONObject curPhotoGroupJsonObj;
	/**
	 * Filled from "photo_list" by ListPhotoWithCallback; DeletePhotoWithCallback leaves it
	 * unchanged, so a deleted photo stays listed here until the next successful listing.
	 */
	private JSONObject curPhotoListJsonObj;
	/**
	 * Filled from "comment_list" by ListCommentWithCallback; adding or deleting a comment does not
	 * update it.
	 */
	private JSONObject curCommentListJsonObj;
	/**
	 * Filled from "praise_list" by ListPraiseWithCallback; AddPraiseWithCallback does not update
	 * it.
	 */
	private JSONObject curPraiseListJsonObj;
	/**
	 * Filled from "self_profile" by GetSelfProfileWithCallback; SetSelfProfileWithCallback does
	 * not write here.
	 */
	private JSONObject curSelfProfileJsonObj;
	/**
	 * Filled from "profile_list" by GetFriendProfileWithCallback.
	 */
	private JSONObject curFriendProfileListJsonObj;
	/**
	 * Filled from "msg_list" by GetPushMessageWithCallback; ErasePushMessageWithCallback leaves it
	 * as it was.
	 */
	private JSONObject curPushMessageListJsonObj;
	
	/**
	 * Meaningful only after NewPhotoStreamWithCallback has reported kSuccess to its callback,
	 * because the id is stored just before that call.
	 */
	public long GetNewPhotoStreamId() {
		return newPhotoStreamId;
	}
	
	/**
	 * Reflects the group of the last photo added through AddPhotoWithCallback, not the last group
	 * created.
	 */
	public long GetNewPhotoGroupId() {
		return newPhotoGroupId;
	}
	
	/**
	 * These getters return the stored object itself rather than a copy. A caller that changes it
	 * changes what every later caller sees, until the next successful response of that kind
	 * replaces the field.
	 */
	public  JSONObject GetCurMyPhotoStreamListJsonObj() {
		return curMyPhotoStreamListJsonObj;
	}
	
	public  JSONObject GetCurMyPhotoStreamJsonObj() {
		return curMyPhotoStremJsonObj;
	}
	
	public  JSONObject GetCurMyPhotoGroupListJsonObj() {
		return curMyPhotoGroupListJsonObj;
	}
	
	public JSONObject GetCurFriendsPhotoGroupListJsonObj() {
		return curSharedPhotoGroupListJsonObj;
	}
	
	public JSONObject GetNewPhotoGroupJsonObj() {
		return newPhotoGroupJsonObj;
	}
	
	public JSONObject GetCurPhotoGroupJsonObj() {
		return curPhotoGroupJsonObj;
	}
	
	public JSONObject GetCurPhotoListJsonObj() {
		return curPhotoListJsonObj;
	}
	
	public JSONObject GetCurCommentListJsonObj() {
		return curCommentListJsonObj;
	}
	
	public JSONObject GetCurPraiseListJsonObj() {
		return curPraiseListJsonObj;
	}
	
	public JSONObject GetCurSelfProfileJsonObj() {
		return curSelfProfileJsonObj;
	}
	
	public JSONObject GetCurFriendProfileListJsonObj() {
		return curFriendProfileListJsonObj;
	}
	
	public JSONObject GetCurPushMessageListJsonObj() {
		return curPushMessageListJsonObj;
	}
	
	/**
	 * Receives a single ErrorCode value once per request. Most request methods here report through
	 * this form, and it carries no payload, so any data is read afterwards from the getters.
	 */
	public interface Callback {
		void complete(int errorCode);
	}
	
	/**
	 * Used only by AddCommentWithCallback. On kSuccess the second argument is the entire parsed
	 * response; with every other code it is null.
	 */
	public interface CallbackV2 {
		void complete(int errorCode, JSONObject responseJsonObj);
	}
	
	/**
	 * Takes totalSize before bytesWritten, the reverse of loopj's own onProgress order, so
	 * getPhotoByUrl swaps the arguments when forwarding.
	 */
	public interface GotCloudPhotoCallbacks {
		void onProgress(int totalSize, int bytesWritten);
		/**
		 * Called once at the end of a download: with kSuccess when the file is written, and with
		 * kInvalidRequest for any failure.
		 */
		void complete(int errorCode);
	}
	
	/**
	 * Values meant for curStatus; only kInitStatus is ever assigned in this class.
	 */
	public class StatusCode {
		static final int kInitStatus = 0;
		static final int kVerifyingTokenStatus = 1;
		static final int kVerifyedTokenStatus = 2;
		static final int kVerifyTokenFailedStatus = 3;
	}

	/**
	 * Codes passed to the callbacks. 0 is success, 1 covers any transport or HTTP failure, and 2 a
	 * 400 answer; most of the values from 3 up name the kind of request whose ret_code was
	 * nonzero.
	 */
	public class ErrorCode {
		public static final int kSuccess =  0;
		public static final int kServerUnReachable = 1;
		public static final int kInvalidRequest = 2;
		public static final int kVerifyTokenFailed = 3;
		public static final int kNewPhotoStreamFailed = 4;
		public static final int kNewPhotoGroupFailed = 5;
		public static final int kAddPhotoFailed  = 6;
		public static final int kAddCommentFailed = 7;
		public static final int kAddPraiseFailed = 8;
		public static final int kListMyPhotoStreamFailed = 9;
		public static final int kListSharedPhotoGroupFailed = 10;
		public static final int kGetPhotoStreamFailed = 11;
		public static final int kGetPhotoGroupFailed = 12;
		public static final int kListPhotoFailed = 13;
		public static final int kListCommentFailed = 14;
		public static final int kListPraiseFailed = 15;
		public static final int kModifyPhotoStreamFailed = 16;
		public static final int kModifyPhotoGroupFailed = 17;
		public static final int kDeletePhotoFailed = 18;
		public static final int kDeleteCommentFailed = 19;
		public static final int kDeletePhotoGroupFailed = 20;
		public static final int kDeletePhotoStreamFailed = 21;
		/**
		 * Distinct from kHeartbeatFailed (29) further down. HeartBeatWithCallback reports this
		 * value (22) and HeartbeatWithCallback the other, so a caller that checks for one will not
		 * match the other.
		 */
		public static final int kHeartBeatFailed = 22;
		public static final int kSetUserProfileFailed = 23;
		public static final int kGetUserProfileFailed = 24;
		public static final int kFeedbackFailed = 25;
		public static final int kUploadPhotosFailed = 26;
		public static final int kGetPushMessageFailed = 27;
		public static final int kErasePushMessageFailed = 28;
		public static final int kHeartbeatFailed = 29;
	}
	
	/**
	 * Maps a code to the name of its constant, for log output. Any value outside 0 to 29, such as
	 * -1 or 30, falls through to the default text.
	 */
	public static String ErrorCodeToString(int errorCode) {
		switch (errorCode) {
		case ErrorCode.kSuccess:
			return "kSucess";
		case ErrorCode.kServerUnReachable:
			return "kServerUnReachable";
		case ErrorCode.kInvalidRequest:
			return "kInvalidRequest";
		case ErrorCode.kVerifyTokenFailed:
			return "kVerifyTokenFailed";
		case ErrorCode.kNewPhotoStreamFailed:
			return "kNewPhotoStreamFailed";
		case ErrorCode.kNewPhotoGroupFailed:
			return "kNewPhotoGroupFailed";
		case ErrorCode.kAddPhotoFailed:
			return "kAddPhotoFailed";
		case ErrorCode.kAddCommentFailed:
			return "kAddCommentFailed";
		case ErrorCode.kAddPraiseFailed:
			return "kAddPraiseFailed";
		case ErrorCode.kListMyPhotoStreamFailed:
			return "kListMyPhotoStreamFailed";
		case ErrorCode.kListSharedPhotoGroupFailed:
			return "kListSharedPhotoGroupFailed";
		case ErrorCode.kGetPhotoStreamFailed:
			return "kGetPhotoStreamFailed";
		case ErrorCode.kGetPhotoGroupFailed:
			return "kGetPhotoGroupFailed";
		case ErrorCode.kListPhotoFailed:
			return "kListPhotoFailed";
		case ErrorCode.kListCommentFailed:
			return "kListCommentFailed";
		case ErrorCode.kListPraiseFailed:
			return "kListPraiseFailed";
		case ErrorCode.kModifyPhotoStreamFailed:
			return "kModifyPhotoStreamFailed";
		case ErrorCode.kModifyPhotoGroupFailed:
			return "kModifyPhotoGroupFailed";
		case ErrorCode.kDeletePhotoFailed:
			return "kDeletePhotoFailed";
		case ErrorCode.kDeleteCommentFailed:
			return "kDeleteCommentFailed";
		case ErrorCode.kDeletePhotoGroupFailed:
			return "kDeletePhotoGroupFailed";
		case ErrorCode.kDeletePhotoStreamFailed:
			return "kDeletePhotoStreamFailed";
		case ErrorCode.kHeartBeatFailed:
			return "kHeartBeatFailed";
		case ErrorCode.kSetUserProfileFailed:
			return "kSetUserProfileFailed";
		case ErrorCode.kGetUserProfileFailed:
			return "kGetUserProfileFailed";
		case ErrorCode.kFeedbackFailed:
			return "kFeedbackFailed";
		case ErrorCode.kUploadPhotosFailed:
			return "kUploadPhotosFailed";
		case ErrorCode.kGetPushMessageFailed:
			return "kGetPushMessageFailed";
		case ErrorCode.kErasePushMessageFailed:
			return "kErasePushMessageFailed";
		case ErrorCode.kHeartbeatFailed:
			return "kHeartbeatFailed";
		default:
			return "null string";
		}
	}
	
	/**
	 * A response handler kept reachable until its answer has been handled. loopj hands an answer to
	 * the requesting thread's Looper through a Handler that holds the response handler only weakly,
	 * so a garbage collection before the Looper takes the answer would drop it.
	 */
	static abstract class KeptResponseHandler extends AsyncHttpResponseHandler {
		/**
		 * Holds strong references to every handler that has been built but has not yet finished.
		 * The set is synchronized because construction and onFinish can run on different threads.
		 */
		private static final Set<KeptResponseHandler> pending = Collections.synchronizedSet(new HashSet<KeptResponseHandler>());

		/**
		 * Registration happens in the constructor, so a handler is held from the moment it exists,
		 * before its request is even queued.
		 */
		KeptResponseHandler() {
			pending.add(this);
		}

		/**
		 * Any subclass that overrides onFinish must call super.onFinish(), or its handler stays in
		 * pending for good; none of the handlers in this class overrides it.
		 */
		@Override
		public void onFinish() {
			pending.remove(this);
		}
	}

	/**
	 * Private, so GetInstance is the only path here; it runs at most once per process.
	 */
	private IndexClient(String melonServerUrl) {
		this.melonServerUrl = melonServerUrl;
		this.asyncHttpClient = new AsyncHttpClient();
		// The library shares one HttpContext among a client's requests, so requests sent at the same
		// time can take each other's connection and fail: this client sends one at a time.
		this.asyncHttpClient.setThreadPool((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
		curStatus = StatusCode.kInitStatus;
		this.uploadTasksManager = new UploadTaskManager();
	}
	
	/**
	 * A failed per-file result arrives in singleFileComplete with a null fileName and a
	 * nonzero ErrorCode.
	 */
	public interface UploadCallbacks {
		/**
		 * fileCount and fileIndex place the current file within the batch. totalSize and
		 * bytesWritten come in that order, the reverse of loopj's own progress order.
		 */
		void onProgress(int fileCount, int fileIndex, String fileName, int totalSize, int bytesWritten);
		void singleFileComplete(String fileName, int errorCode);
		void complete();
		void wifiLost();
		void wifiGot();
	}
	
	/**
	 * Asks the server for presigned upload targets for the photos in photoObjectsJsonObj within
	 * one group. It returns false and sends nothing when photoGroupID is empty, and returns true
	 * once the request is queued; photoGroupID must not be null, because isEmpty is called on it.
	 * Failures come back later as singleFileComplete(null, code), and a good answer is passed on,
	 * together with callbacks, to uploadTasksManager.
	 */
	public boolean UploadPhotosWithCallback(String photoGroupID, String userID, String Token, JSONObject photoObjectsJsonObj, final UploadCallbacks callbacks) {		
		boolean ret = false;
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
		    public void onStart() {
		        Log.d(LOG_TAG, "uploadPhotos onStart");
		    }

			@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.d(LOG_TAG, "uploadPhotos OnSuccess begin...");
                try {
    				switch(statusCode) {
    				case 200 :
    					{
    						// new String decodes the body with the platform default charset, which
    						// is UTF-8 on Android.
    						Log.d(LOG_TAG, "UploadPhotosWithCallback onSuccess, response=" + new String(response));
    						JSONObject responseJSONObj = new JSONObject();
    						// Unlike the other handlers, this one parses through
    						// OrgJsonHelper.toMap and copies each entry into a new json-lib
    						// object, so every top-level value enters responseJSONObj as a String
    						// before ret_code and photo are read from it.
    						Map<String, String> values = OrgJsonHelper.toMap(new String(response));
    						for (Iterator<?> it = values.entrySet().iterator(); it.hasNext();) {
    			                Map.Entry entry = (Map.Entry) it.next();
    			                String key = (String) entry.getKey();
    			                String value = (String) entry.getValue();
    			                Log.d(LOG_TAG, "key=" + entry.getKey() + ", value=" + entry.getValue());
    			                responseJSONObj.put(key, value);
    			            }
    						
    						Log.d(LOG_TAG, "responseJSONObj=" + responseJSONObj.toString());
    					    int retCode = responseJSONObj.getInt("ret_code");
    					    
    					    if (retCode != 0) {
    					    	// MelonRetCode is used only for the log text. Whatever ret_code
    					    	// the server sent, the caller sees kUploadPhotosFailed.
    					    	Log.e(LOG_TAG, "UploadPhotosWithCallback ret_code=" + MelonRetCode.ErrorCodeToString(retCode));
    					    	callbacks.singleFileComplete(null, ErrorCode.kUploadPhotosFailed);
    					    }
    					    else {
    					    	JSONObject photoJsonObj = responseJSONObj.getJSONObject("photo");
    					    	// isNullObject is json-lib's marker for a JSON null, so an answer
    					    	// with "photo": null takes the else branch and is not appended to
    					    	// any task.
    					    	if (!photoJsonObj.isNullObject()) {
    					    		// The group id comes from the response, not from the
    					    		// photoGroupID argument, so the answer is appended to the task
    					    		// for the group the server named.
    					    		String responsePGID = photoJsonObj.getString("photo_group_id");
    					    		Log.d(LOG_TAG, "photoJsonObj=" + photoJsonObj.toString());
    					    		// On this path the handler makes no direct call on callbacks.
    					    		// Later progress and completion for the group go through the
    					    		// upload manager, which receives the same callbacks object.
    					    		uploadTasksManager.appendPhotosToTask(responsePGID, photoJsonObj, callbacks);
    					    	}
    					    	else {
    					    		Log.e(LOG_TAG, "UploadPhotosWithCallback, response photo json object is null");
        					    	callbacks.singleFileComplete(null, ErrorCode.kUploadPhotosFailed);
    					    	}
    						}
    						
    						break;
    					}
    				case 400 :
    					{
    						Log.e(LOG_TAG, "UploadPhotosWithCallback, invalid request");
    						callbacks.singleFileComplete(null, ErrorCode.kInvalidRequest);
	    					break;	
    					}
    				// Any other status, a body that is not JSON, or a missing "ret_code" all end
    				// in the catch below, which reports them as kUploadPhotosFailed.
    				default:
    					throw new Exception("MelonServer ListPraise return code isn't processsed");
    				}
                } catch (Exception exception) {
                    exception.printStackTrace();
                    callbacks.singleFileComplete(null, ErrorCode.kUploadPhotosFailed);
                }
            }
			
			@Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                Log.e(LOG_TAG, "uploadPhotos onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
                // Any failure loopj reports lands here and is reported as kServerUnReachable,
                // whether it is an error status or a connection problem that comes with no
                // response (statusCode 0).
                callbacks.singleFileComplete(null, ErrorCode.kServerUnReachable);
            }
			
		};

		// With an empty id no request is made and no callback ever runs; the false return value is
		// the caller's only signal.
		if (photoGroupID.isEmpty()) {
			ret = false;
		}
		else {
			//get presignedurl
			JSONObject presignURLRequest = new JSONObject();
			// The body carries the request kind in Melon-Proto, along with the group, the photo
			// descriptions and the caller's credentials; the other methods leave the whole body to
			// the caller.
			presignURLRequest.put("Melon-Proto", "GetPresignedUrlRequest");
			presignURLRequest.put("photo_group_id", photoGroupID);
			presignURLRequest.put("photo_for_presign", photoObjectsJsonObj);
			presignURLRequest.put("user_id", userID);
			presignURLRequest.put("token", Token);
			HttpEntity body = null;
			Log.d(LOG_TAG, "presignURLRequest, photo_group_id=" + photoGroupID);
			try {
				// UTF-8 is a charset that every Java platform must support, so this catch is not
				// expected to run.
				body = new StringEntity(presignURLRequest.toString(), "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// No Context is passed. The post joins the client's one-thread queue, so it waits
			// behind any earlier request or download from this client.
			asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
			ret = true;
		}
		
		return ret;
	}
	
	public boolean pauseUploading(String groupID) {
		boolean ret = true;
		
		return ret;
	}
	
	public boolean resumeUploading(String groupID) {
		boolean ret = true;
		
		return ret;
	}
	
	/**
	 * Downloads photoUrl into the file at fileName and reports progress and the result through
	 * callbacks. It returns true as soon as the GET is queued. Because it shares the one-thread
	 * client, a large download holds back every later JSON request until it finishes.
	 */
	public boolean getPhotoByUrl(String photoUrl, String fileName, final GotCloudPhotoCallbacks callbacks) {
		boolean ret = false;
		
		final File resultFile = new File(fileName);
		
		// A plain FileAsyncHttpResponseHandler rather than a KeptResponseHandler, so it is not
		// added to the pending set.
		AsyncHttpResponseHandler fileHandler = new FileAsyncHttpResponseHandler(resultFile) {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "getPhotoByUrl onStart, fileName=" + this.getTargetFile().getAbsolutePath());
            }

			@Override
            public void onProgress(int bytesWritten, int totalSize) {
                Log.d(LOG_TAG, "getPhotoByUrl onProgress, fileName=" + this.getTargetFile().getAbsolutePath());
                // loopj passes (bytesWritten, totalSize), and the interface wants them the other
                // way round. For example, 512 of 2048 bytes is forwarded as onProgress(2048, 512).
                callbacks.onProgress(totalSize, bytesWritten);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Log.e(LOG_TAG, "getPhotoByUrl onFailure, statusCode=" + statusCode + ", file path=" + file.getPath() + ", file absolute path=" + file.getAbsolutePath(), throwable);
                // Removes whatever partial file the failed transfer left, so the caller does not
                // find a half-written photo at fileName.
                file.delete();
                // Every download failure, from the network or from an HTTP status, is reported as
                // kInvalidRequest here, where the JSON requests would use kServerUnReachable.
                callbacks.complete(ErrorCode.kInvalidRequest);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Log.d(LOG_TAG, "getPhotoByUrl onSuccess, fileName=" + this.getTargetFile().getAbsolutePath());
                // By now the body has been written to the target file; the callback gets only the
                // code and reads the photo from fileName itself.
                callbacks.complete(ErrorCode.kSuccess);
            }
        };

		Log.d(LOG_TAG, "getPhotoByUrl, get url=" + photoUrl +", fileName=" + fileName);
		
		asyncHttpClient.get(photoUrl, fileHandler);
		ret = true;
		
		return ret;
	}
	
	/**
	 * Posts the caller's JSON to create a photo stream and returns true right away. On ret_code 0
	 * the new stream's id is stored in newPhotoStreamId before the callback hears kSuccess. A
	 * nonzero ret_code, a body that is not JSON, or a bad id all become kNewPhotoStreamFailed.
	 */
	public boolean NewPhotoStreamWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "NewPhotoStream onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "NewPhotoStream OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
	            			// The whole body is parsed as one JSON object. A body that is not JSON
	            			// throws here and is reported through the catch below.
	            			JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
				            int retCode = responseJSONObj.getInt("ret_code");
				            // Any nonzero ret_code, for example 3 or 17, becomes
				            // kNewPhotoStreamFailed; the server's own value is not passed on.
				            if (retCode != 0) {
				            	callback.complete(ErrorCode.kNewPhotoStreamFailed);
				            }
				            else {
								String newPhotoStreamIdString = responseJSONObj.getString("photo_stream_id");
					            // The server sends the id as a string. A value that is not a valid
					            // long throws NumberFormatException, which is caught below and
					            // reported as kNewPhotoStreamFailed. The id is stored before
					            // complete() is called, so the callback can read it through
					            // GetNewPhotoStreamId.
					            newPhotoStreamId = Long.parseLong(newPhotoStreamIdString);
					            callback.complete(ErrorCode.kSuccess);
				            }	            		
	            			break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer NewPhotoStream return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	                callback.complete(ErrorCode.kNewPhotoStreamFailed);
	            }
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "NewPhotoStream onFailure, StatusCode=" + statusCode + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            // Transport failures and error statuses both map to kServerUnReachable, so the
	            // caller cannot tell a 500 answer from an unreachable host by the code alone.
	            callback.complete(ErrorCode.kServerUnReachable);
	        }
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json;", responseHandler);
		return true;
	}
	
	/**
	 * Posts the caller's JSON to create a photo group. On ret_code 0, the server's photo_group
	 * object is stored in newPhotoGroupJsonObj, and GetNewPhotoGroupJsonObj can read it once the
	 * callback sees kSuccess. The group's id is not parsed into newPhotoGroupId here.
	 */
	public boolean NewPhotoGroupWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "NewPhotoGroup onStart");
            }

	        @Override
	        @SuppressLint("Assert")
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	        	Log.d(LOG_TAG, "NewPhotoGroup OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
		            		JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							
		            		int retCode = responseJSONObj.getInt("ret_code");
						    if (retCode != 0) {
						    	// This handler logs the failing ret_code with its number before
						    	// reporting kNewPhotoGroupFailed.
						    	Log.e(LOG_TAG, "NewPhotoGroup failed, retCode=" + retCode);
						    	callback.complete(ErrorCode.kNewPhotoGroupFailed);
						    }
						    else {
						    	// With assertions off, as on Android by default, this line does
						    	// nothing. A missing photo_group is then caught by the next line,
						    	// because json-lib's getJSONObject throws for an absent key.
						    	assert(responseJSONObj.has("photo_group"));
						    	newPhotoGroupJsonObj = responseJSONObj.getJSONObject("photo_group");
						    	callback.complete(ErrorCode.kSuccess);
						    }
						    
						    break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer NewPhotoStream return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "NewPhotoGroup onFailure, StatusCode=" + statusCode + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
	        }
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json;", responseHandler);
		return true;
	}
	
	/**
	 * Posts a photo addition. On ret_code 0 the response's photo_group_id string is parsed into
	 * newPhotoGroupId, so GetNewPhotoGroupId reports the group of the last photo added. No photo
	 * data is cached.
	 */
	public boolean AddPhotoWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "AddPhoto onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            // This line logs under the tag MelonClient rather than LOG_TAG, so a log filter on
	            // IndexClient will not show it.
	            Log.d("MelonClient", "AddPhoto OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0)  {
								callback.complete(ErrorCode.kAddPhotoFailed);
							}
							else {
								// Long.parseLong throws NumberFormatException for an id such as
								// "12a". Like a missing photo_group_id, that ends in the catch
								// below, and newPhotoGroupId keeps its old value.
								newPhotoGroupId = Long.parseLong(responseJSONObj.getString("photo_group_id"));
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer AddPhoto return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "AddPhoto onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
	        }
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);		
		return true;
	}
	
	/**
	 * Posts a new comment. On ret_code 0 the whole parsed response goes to the CallbackV2, so the
	 * caller takes whatever the server returned about the comment from that object. Every other
	 * outcome passes null along with the code.
	 */
	public boolean AddCommentWithCallback(JSONObject jsonObject, final CallbackV2 callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "AddComment onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "AddComment OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0)  {
								// The failing ret_code appears only in the log; the callback gets
								// kAddCommentFailed with a null object.
								Log.e(LOG_TAG, "AddComment return, ret_code:" + retCode);
								callback.complete(ErrorCode.kAddCommentFailed, null);
							}
							else {
								// The object handed over is the entire response, ret_code
								// included, not a comment sub-object. Nothing is cached, and
								// curCommentListJsonObj stays as it was.
								callback.complete(ErrorCode.kSuccess, responseJSONObj);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest, null);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer AddComment return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "AddComment onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable, null);
	        }
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
		return true;
	}
	
	/**
	 * Posts a praise and reports only a code. Nothing is cached on success, so a previously
	 * fetched curPraiseListJsonObj does not include the new praise.
	 */
	public boolean AddPraiseWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "AddPraise onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "AddPraise OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0)  {
								// Any nonzero ret_code collapses into kAddPraiseFailed, whatever
								// its value.
								callback.complete(ErrorCode.kAddPraiseFailed);
							}
							else {
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer AddPraise return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "AddPraise onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	        	callback.complete(ErrorCode.kServerUnReachable);
	        }
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
		return true;
	}
	
	/**
	 * Lists the caller's photo streams. On ret_code 0 the stream_list object replaces
	 * curMyPhotoStreamListJsonObj before the callback runs; on a nonzero code the previous list is
	 * kept.
	 */
	public boolean ListMyPhotoStreamWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "ListMyPhotoStream onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "ListMyPhotoStream OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								// On failure the numeric code goes to the error log and the full
								// response to the debug log, so the server's reason can be seen
								// there even though the callback gets only
								// kListMyPhotoStreamFailed.
								Log.e(LOG_TAG, "index server error, retCode=" + retCode);
								Log.d(LOG_TAG, "list my photo stream, response=" + responseJSONObj.toString());
								callback.complete(ErrorCode.kListMyPhotoStreamFailed);
							}
							else {
								// Stored before complete() so that the callback can read it
								// through GetCurMyPhotoStreamListJsonObj. A missing stream_list
								// throws before either step, so neither the field nor the callback
								// is touched.
								curMyPhotoStreamListJsonObj = responseJSONObj.getJSONObject("stream_list");
								Log.d(LOG_TAG, "streamListJsonObj=" + curMyPhotoStreamListJsonObj.toString());
								callback.complete(ErrorCode.kSuccess);
		            		}
							break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer ListMyPhotoStream return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "ListMyPhotoStream onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
			}
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);

		return true;
	}
	
	/**
	 * Lists the photo groups shared with the user. On ret_code 0 the group_list object replaces
	 * curSharedPhotoGroupListJsonObj, which is read through GetCurFriendsPhotoGroupListJsonObj.
	 */
	public boolean ListSharedPhotoGroupWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "ListSharedPhoto OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0)  {
								callback.complete(ErrorCode.kListSharedPhotoGroupFailed);
							}
							else {
								// A response with ret_code 0 but no group_list throws here, before
								// the field changes, so any earlier list survives.
								curSharedPhotoGroupListJsonObj = responseJSONObj.getJSONObject("group_list");
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer ListSharedPhoto return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                Log.e(LOG_TAG, "MelonServer ListSharedPhoto exception", e);
	            }
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "ListSharedPhoto onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
	        }
		};
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
		return true;
	}
	
	/**
	 * Fetches one photo stream. On ret_code 0 the photo_stream object is stored in
	 * curMyPhotoStremJsonObj, which GetCurMyPhotoStreamJsonObj returns. For example, a body
	 * {"ret_code":4} yields kGetPhotoStreamFailed and leaves the stored stream unchanged.
	 */
	public boolean GetPhotoStreamWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "GetPhotoStream onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "GetPhotoStream OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kGetPhotoStreamFailed);
							}
							else {
								curMyPhotoStremJsonObj = responseJSONObj.getJSONObject("photo_stream");
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer GetPhotoStream return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "GetPhotoStream onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
	        }
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
		return true;
	}
	
	/**
	 * Fetches one photo group and stores its photo_group object in curPhotoGroupJsonObj. It reads
	 * the same key as NewPhotoGroupWithCallback but writes a different field, so fetching a group
	 * never replaces the object from the last creation.
	 */
	public boolean GetPhotoGroupWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "GetPhotoGroup OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kGetPhotoGroupFailed);
							}
							else {
								curPhotoGroupJsonObj = responseJSONObj.getJSONObject("photo_group");
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer GetPhotoGroup return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                Log.e(LOG_TAG, "MelonServer GetPhotoGroup exception", e);
	            }
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "GetPhotoGroup onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            // Each header's name and value gets its own error-log line, after the summary line
	            // above.
	            if (headers != null) {
	            	for (int i = 0; i < headers.length; ++i) {
	            		Header header = headers[i];
	            		Log.e(LOG_TAG, "key=" + header.getName() + ", value=" + header.getValue());
	            	}
	            }
	            	
	            // Each byte of the error body is logged as a signed number on its own line, so a
	            // 200-byte body produces 200 log lines.
	            if (errorResponse != null) {
	            	for (int i = 0; i < errorResponse.length; ++i) {
	            		byte error = errorResponse[i];
	            		Log.e(LOG_TAG, "error=" + error);
	            	}
	            }
	            callback.complete(ErrorCode.kServerUnReachable);
	        }
		};
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
		return true;
	}
	
	/**
	 * Lists photos as the caller's JSON specifies. On ret_code 0 the photo_list object replaces
	 * curPhotoListJsonObj, and GetCurPhotoListJsonObj reads it once the callback sees kSuccess.
	 */
	public boolean ListPhotoWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "ListPhoto onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "ListPhoto OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kListPhotoFailed);
							}
							else {
								// A missing photo_list throws here, before the assignment, so the
								// earlier list stays in place.
								curPhotoListJsonObj = responseJSONObj.getJSONObject("photo_list");
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer ListPhoto return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "ListPhoto onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
	        }
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
		return true;
	}
	
	/**
	 * Lists comments. On ret_code 0 the comment_list object replaces curCommentListJsonObj; a
	 * nonzero code, for example 2, gives kListCommentFailed and keeps the old list.
	 */
	public boolean ListCommentWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "ListComment onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "ListComment OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kListCommentFailed);
							}
							else {
								curCommentListJsonObj = responseJSONObj.getJSONObject("comment_list");
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer ListComment return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "ListComment onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
	        }
		};

	    HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
		return true;
	}
	
	/**
	 * Lists praises. On ret_code 0 the praise_list object replaces curPraiseListJsonObj; every
	 * other outcome leaves that field alone.
	 */
	public boolean ListPraiseWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "ListPraise onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "ListPraise OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kListPraiseFailed);
							}
							else {
								curPraiseListJsonObj = responseJSONObj.getJSONObject("praise_list");
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer ListPraise return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "ListPraise onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
	        }
		};

		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
		return true;
	}

	/**
	 * Sends a change to a photo stream and reports only a code. The changed stream is not read
	 * back, so curMyPhotoStremJsonObj and curMyPhotoStreamListJsonObj show the old data until
	 * GetPhotoStreamWithCallback or ListMyPhotoStreamWithCallback succeeds again.
	 */
	public boolean ModifyPhotoStreamWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "ModifyPhotoStream onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "ModifyPhotoStream OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kModifyPhotoStreamFailed);
							}
							else {
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer ModifyPhotoStream return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "ModifyPhotoStream onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
			}
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);

		return true;
	}
	
	/**
	 * Sends a change to a photo group and reports only a code. curPhotoGroupJsonObj keeps the old
	 * copy until GetPhotoGroupWithCallback succeeds again.
	 */
	public boolean ModifyPhotoGroupWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "ModifyPhotoGroup onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "ModifyPhotoGroup OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kModifyPhotoGroupFailed);
							}
							else {
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer ModifyPhotoGroup return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "ModifyPhotoGroup onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
			}
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
		return true;
	}
	
	/**
	 * Deletes a photo and reports only a code. Cached lists such as curPhotoListJsonObj keep the
	 * removed entry until they are fetched again.
	 */
	public boolean DeletePhotoWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "DeletePhoto onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "DeletePhoto OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kDeletePhotoFailed);
							}
							else {
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer DeleteComment return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "DeleteComment onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
			}
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
	    return true;
	}
	
	/**
	 * Deletes a comment and reports only a code. curCommentListJsonObj still contains it until
	 * ListCommentWithCallback succeeds again.
	 */
	public boolean DeleteCommentWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "DeleteComment onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "DeleteComment OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kDeleteCommentFailed);
							}
							else {
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer DeleteComment return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "DeleteComment onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
			}
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
	    return true;
	}
	
	/**
	 * Deletes a photo group and reports only a code. curPhotoGroupJsonObj and
	 * curSharedPhotoGroupListJsonObj are left as they were.
	 */
	public boolean DeletePhotoGroupWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "DeletePhotoGroup onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "DeletePhotoGroup OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kDeletePhotoGroupFailed);
							}
							else {
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer DeletePhotoGroup return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "DeletePhotoGroup onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
			}
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
	    return true;
	}
	
	/**
	 * Deletes a photo stream and reports only a code. curMyPhotoStremJsonObj and
	 * curMyPhotoStreamListJsonObj are not cleared.
	 */
	public boolean DeletePhotoStreamWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "DeletePhotoStream onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "DeletePhotoStream OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kDeletePhotoStreamFailed);
							}
							else {
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer DeletePhotoStream return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "DeletePhotoStream onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
			}
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
	    return true;
	}
	
	/**
	 * One of two heartbeat senders. This one reports a nonzero ret_code as kHeartBeatFailed (22),
	 * while HeartbeatWithCallback uses kHeartbeatFailed (29). It shares the one-thread queue, so a
	 * heartbeat waits behind any request or download still running.
	 */
	public boolean HeartBeatWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "HeartBeat onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "HeartBeat OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kHeartBeatFailed);
							}
							else {
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer HeartBeat return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "HeartBeat onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
			}
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
	    return true;
	}
	
	/**
	 * Sends the caller's profile changes and reports only a code. curSelfProfileJsonObj is not
	 * updated, so reading the stored profile back needs another GetSelfProfileWithCallback.
	 */
	public boolean SetSelfProfileWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "SetSelfProfile onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "SetSelfProfile OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kSetUserProfileFailed);
							}
							else {
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer SetSelfProfile return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
	            // This handler decodes the error body as text, so the server's message is readable
	            // in the log rather than shown as an array reference.
	            Log.e(LOG_TAG, "SetSelfProfile onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? new String(errorResponse) : "null"), e);
	            if (headers != null) {
	            	for (int i = 0; i < headers.length; ++i) {
	            		Header header = headers[i];
	            		Log.e(LOG_TAG, "key=" + header.getName() + ", value=" + header.getValue());
	            	}
	            }
	            callback.complete(ErrorCode.kServerUnReachable);
			}
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
		return true;
	}
	
	/**
	 * Fetches the user's own profile. On ret_code 0 the self_profile object replaces
	 * curSelfProfileJsonObj. A nonzero code gives kGetUserProfileFailed, the same value
	 * GetFriendProfileWithCallback uses.
	 */
	public boolean GetSelfProfileWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "GetSelfProfile OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
		            		JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
		            		
		            		int retCode = responseJSONObj.getInt("ret_code");
						    if (retCode != 0) {
						    	callback.complete(ErrorCode.kGetUserProfileFailed);
						    }
						    else {
						    	// A missing self_profile key throws here, before the field or the
						    	// callback is touched.
						    	curSelfProfileJsonObj = responseJSONObj.getJSONObject("self_profile");
						    	callback.complete(ErrorCode.kSuccess);
						    }
						    
						    break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer GetSelfProfile return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                Log.e(LOG_TAG, "MelonServer GetSelfProfile exception", e);
	            }
	        }
			
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "GetSelfProfile onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
	        }
		};
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
		return true;
	}
	
	/**
	 * Fetches friends' profiles and, on ret_code 0, stores profile_list in
	 * curFriendProfileListJsonObj. Its failure code kGetUserProfileFailed is shared with
	 * GetSelfProfileWithCallback, so the code alone does not say which profile request failed.
	 */
	public boolean GetFriendProfileWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "GetFriendProfile onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "GetFriendProfile OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
		            		JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
		            		
		            		int retCode = responseJSONObj.getInt("ret_code");
						    if (retCode != 0) {
						    	callback.complete(ErrorCode.kGetUserProfileFailed);
						    }
						    else {
						    	curFriendProfileListJsonObj = responseJSONObj.getJSONObject("profile_list");
						    	callback.complete(ErrorCode.kSuccess);
						    }
						    
						    break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer GetFriendProfile return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
			
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "GetFriendProfile onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
	        }
		};
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
		return true;
	}
	
	/**
	 * Sends feedback and reports only a code; nothing is cached. Any nonzero ret_code becomes
	 * kFeedbackFailed.
	 */
	public boolean FeedbackWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "Feedback onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "Feedback OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kFeedbackFailed);
							}
							else {
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer Feedback return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "Feedback onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
			}
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
	    return true;
	}
	
	/**
	 * Fetches pending push messages. On ret_code 0 the msg_list object replaces
	 * curPushMessageListJsonObj before the callback runs. The failure path logs every header on
	 * its own line before reporting kServerUnReachable.
	 */
	public boolean GetPushMessageWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "GetPushMessage onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "GetPushMessage OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
		            		JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
		            		
		            		int retCode = responseJSONObj.getInt("ret_code");
						    if (retCode != 0) {
						    	callback.complete(ErrorCode.kGetPushMessageFailed);
						    }
						    else {
						    	curPushMessageListJsonObj = responseJSONObj.getJSONObject("msg_list");
						    	callback.complete(ErrorCode.kSuccess);
						    }
						    
						    break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer GetPushMessage return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "GetPushMessage onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            if (headers != null) {
	            	for (int i = 0; i < headers.length; ++i) {
	            		Header header = headers[i];
	            		Log.e(LOG_TAG, "key=" + header.getName() + ", value=" + header.getValue());
	            	}
	            }
	            
	            callback.complete(ErrorCode.kServerUnReachable);
			}
		};
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
	    return true;
	}
	
	/**
	 * Asks the server to erase push messages and reports only a code. curPushMessageListJsonObj is
	 * left as it was, so erased messages remain in it until GetPushMessageWithCallback succeeds
	 * again.
	 */
	public boolean ErasePushMessageWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "ErasePushMessage onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "ErasePushMessage OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kErasePushMessageFailed);
							}
							else {
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer ErasePushMessage return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "ErasePushMessage onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
			}
		};
		
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
	    return true;
	}
	
	/**
	 * The second heartbeat sender. It reports a nonzero ret_code as kHeartbeatFailed (29), not the
	 * kHeartBeatFailed (22) of HeartBeatWithCallback, and otherwise follows the same request and
	 * response path.
	 */
	public boolean HeartbeatWithCallback(JSONObject jsonObject, final Callback callback) {
		final AsyncHttpResponseHandler responseHandler = new KeptResponseHandler() {
			@Override
            public void onStart() {
                Log.d(LOG_TAG, "Heartbeat onStart");
            }

	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            Log.d(LOG_TAG, "Heartbeat OnSuccess");
	            try {
	            	switch(statusCode) {
	            	case 200:
	            		{
							JSONObject responseJSONObj = JSONObject.fromObject(new String(response));
							int retCode = responseJSONObj.getInt("ret_code");
							if (retCode != 0) {
								callback.complete(ErrorCode.kHeartbeatFailed);
							}
							else {
								callback.complete(ErrorCode.kSuccess);
			            	}
			            	
			            	break;
	            		}
	            	case 400:
	            		{
	            			callback.complete(ErrorCode.kInvalidRequest);
	            			break;
	            		}
	            	default:
	            		throw new Exception("MelonServer Heartbeat return code isn't processsed");
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
	            Log.e(LOG_TAG, "Heartbeat onFailure, StatusCode=" + statusCode + ", header=" + (headers != null ? headers.toString() : "null") + ", errorResponse=" + (errorResponse != null ? errorResponse.toString() : "null"), e);
	            callback.complete(ErrorCode.kServerUnReachable);
			}
		};
		HttpEntity body = null;
		try {
			body = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncHttpClient.post(null, melonServerUrl,body, "application/json", responseHandler);
	    return true;
	}
}
