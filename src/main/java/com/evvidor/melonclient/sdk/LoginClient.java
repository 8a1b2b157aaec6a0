/*
 * Posts JSON account requests to a login server and reports each outcome to a Callback as an
 * ErrorCode. GetInstance keeps one shared client. PostRequest resolves the server host on a new
 * worker thread, then hands off to a Handler on the calling thread. That Handler posts the JSON
 * body through AsyncHttpClient with a LoginResponseHandler attached. The handler maps the HTTP
 * status and the server's ret_code onto ErrorCode and records the result in curStatus; on success
 * it stores the token, user id and endpoint from the reply through InitEnv before invoking the
 * callback.
 */
package com.evvidor.melonclient.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.evvidor.melonclient.utils.Address;

import java.io.UnsupportedEncodingException;

import net.sf.json.JSONObject;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class LoginClient {
	/**
	 * Of these values, only kInitStatus is read in this class, as the starting value of curStatus.
	 */
	public class StatusCode {
		static final int kInitStatus = 0;

		static final int kRegistingStatus = 1;
		static final int kRegistedStatus = 2;
		static final int kRegistFailedStatus = 3;

		static final int kLoginingStatus = 4;
		static final int kLoginedStatus = 5;
		static final int kLoginFailedStatus = 6;

		static final int kResetingPasswordStatus = 7;
		static final int kResetedPasswordStatus = 8;
		static final int kResetPasswordFailedStatus = 9;

		static final int kModifyingPasswordStatus = 10;
		static final int kModifiedPasswordStatus = 11;
		static final int kModifyPasswordFailedStatus = 12;

		static final int kModifyingPhoneStatus = 13;
		static final int kModifiedPhoneStatus = 14;
		static final int kModifyPhoneFailedStatus = 15;

		static final int kGetingCapchaStatus = 16;
		static final int kGotCapchaStatus = 17;
		static final int kGetCapchaFailedStatus = 18;
	};

	/**
	 * Values the response handler writes to curStatus: kDone only when ret_code is 0, kFailed on
	 * the other paths it sets.
	 */
	public class RequestStatusCode {
		static final int kInitStatus = 0;
		static final int kOngoing = 1;
		static final int kDone = 2;
		static final int kFailed = 3;
	};

	public class RequestType {
		public static final int kInitType = 0;
		public static final int kRegisterType = 1;
		public static final int kLoginType = 2;
		public static final int kResetPasswordType = 3;
		public static final int kModifyPasswordType = 4;
		public static final int kModifyPhoneType = 5;
		public static final int kGetCapchaType = 6;
	};

	/**
	 * Gives a log-friendly name for a RequestType value; anything outside 0 to 6 returns
	 * "Unknown".
	 */
	String RequestTypeToName(int type) {
		String name = "Unknown";
		switch (type) {
		case RequestType.kInitType:
			name = "Init";
			break;
		case RequestType.kRegisterType:
			name = "Register";
			break;
		case RequestType.kLoginType:
			name = "Login";
			break;
		case RequestType.kResetPasswordType:
			name = "ResetPassword";
			break;
		case RequestType.kModifyPasswordType:
			name = "ModifyPassword";
			break;
		case RequestType.kModifyPhoneType:
			name = "ModifyPhone";
			break;
		case RequestType.kGetCapchaType:
			name = "GetCapcha";
			break;
		default:
			break;
		}
		return name;
	}

	/**
	 * Codes handed to Callback.complete; kSucess shares the value 0 with MelonRetCode.kSuccess, so
	 * the success path can pass the server's ret_code straight through.
	 */
	public static class ErrorCode {
		public static final int kSucess = 0;
		public static final int kServerUnReachable = 1;
		public static final int kInvalidRequest = 2;
		public static final int kPhoneAlreadyExist = 3;
		public static final int kPhoneNotExist = 4;
		public static final int kVerifyPasswordFailed = 5;
		public static final int kAccountFreezed = 6;
		public static final int kVerifyCapchaFailed = 7;

		// internal use
		public static final int kOtherError = 100;
	};

	/**
	 * Codes with no case, among them kVerifyCapchaFailed (7) and kOtherError (100), return the
	 * literal "null string".
	 */
	public static String ErrorCodeToString(int errorCode) {
		String name = "null string";
		switch (errorCode) {
		case ErrorCode.kSucess:
			name = "kSuccess";
			break;
		case ErrorCode.kServerUnReachable:
			name = "kServerUnReachable";
			break;
		case ErrorCode.kInvalidRequest:
			name = "kInvalidRequest";
			break;
		case ErrorCode.kPhoneAlreadyExist:
			name = "kPhoneAlreadyExist";
			break;
		case ErrorCode.kPhoneNotExist:
			name = "kPhoneNotExist";
			break;
		case ErrorCode.kVerifyPasswordFailed:
			name = "kVerifyPasswordFailed";
			break;
		case ErrorCode.kAccountFreezed:
			name = "kAccountFreezed";
			break;
		default:
			break;
		}
		return name;
	}

	/**
	 * A new instance is built for each PostRequest call; it holds that request's JSON and the
	 * caller's callback, and reports the reply or the failure to that callback.
	 */
	private class LoginResponseHandler extends IndexClient.KeptResponseHandler {
		private final JSONObject jsonObject;
		private final Callback callback;
		
		private String requestName;
		
		LoginResponseHandler(JSONObject curJsonObject, Callback curCallback) {
			// The request name comes from the request's "Melon-Proto" field and is used only in
			// log lines; an empty value is logged as an error and replaced with "Unknown".
			requestName = curJsonObject.getString("Melon-Proto");
			if(requestName.isEmpty()){
				Log.e(LOG_TAG, "Unknown request.");
				requestName = "Unknown";
			}
			
			jsonObject = curJsonObject;
			callback = curCallback;
		}

		@Override
		public void onStart() {
			Log.d(LOG_TAG, requestName + " onStart");
		}

		/*
		 * Maps the server's ret_code to an ErrorCode passed to the callback.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			Log.d(LOG_TAG, requestName + " onSuccess, statusCode=" + statusCode
					+ ", headers=" + headers.toString() + ", response="
					+ response.toString());
			try {
				switch (statusCode) {
				case 200:
					// Starts as failed and becomes kDone only on ret_code 0. If parsing or getInt
					// throws, the exception is printed, the status stays failed and the callback
					// gets kOtherError.
					curStatus = RequestStatusCode.kFailed;
					
					JSONObject responseJSONObj = JSONObject
							.fromObject(new String(response));

					int retCode = responseJSONObj.getInt("ret_code");				
					if (retCode == MelonRetCode.kSuccess) {
						curStatus = RequestStatusCode.kDone;
						// InitEnv runs before complete, so the callback can already read the new
						// credential, user id and endpoint.
						InitEnv(responseJSONObj);
						callback.complete(retCode);
					} else if (retCode == MelonRetCode.kPhoneNotExist) {
						callback.complete(ErrorCode.kPhoneNotExist);
					} else if (retCode == MelonRetCode.kPhoneAlreadyExist) {
						callback.complete(ErrorCode.kPhoneAlreadyExist);
					} else if (retCode == MelonRetCode.kVerifyPasswordFailed) {
						callback.complete(ErrorCode.kVerifyPasswordFailed);
					} else if (retCode == MelonRetCode.kVerifyCaptcheFailed) {
						callback.complete(ErrorCode.kVerifyCapchaFailed);
					} else if (retCode == MelonRetCode.kAccountFreezed) {
						callback.complete(ErrorCode.kAccountFreezed);
					} else if (retCode == MelonRetCode.kMysqlAccessError || retCode == MelonRetCode.kSendCaptcheFailed || retCode == MelonRetCode.kNotifyMelonServerFailed) {
						callback.complete(ErrorCode.kServerUnReachable);
					} else {
						curStatus = RequestStatusCode.kFailed;
						callback.complete(ErrorCode.kOtherError);
					}
					break;
				// A 400 reply is reported as kInvalidRequest without reading the body.
				case 400:
					curStatus = RequestStatusCode.kFailed;
					callback.complete(ErrorCode.kInvalidRequest);
					break;

				// Any other 2xx status is caught below, and the callback gets kOtherError for it.
				default:
					throw new Exception(
							"LoginServer return code isn't processsed");
				}
			} catch (Exception e) {
				e.printStackTrace();
				callback.complete(ErrorCode.kOtherError);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] errorResponse, Throwable e) {
			Log.e(LOG_TAG, requestName
					+ " onFailure, StatusCode=" + statusCode
					+ ", headers="
					+ (headers != null ? headers.toString() : "null")
					+ ", errorResponse="
					+ (errorResponse != null ? errorResponse.toString() : "null"), e);
			curStatus = RequestStatusCode.kFailed;
			// Every failure that reaches this method is reported as kServerUnReachable, whatever
			// its status code.
			callback.complete(ErrorCode.kServerUnReachable);
		}

		public JSONObject getJsonObject() {
			return jsonObject;
		}
	}

	public interface Callback {
		void complete(int retCode);
	};

	private final AsyncHttpClient asyncHttpClient;
	/**
	 * Volatile, so the unlocked first check in GetInstance sees a fully built client published by
	 * another thread.
	 */
	private static volatile LoginClient loginClient = null;

	private static final String LOG_TAG = "LoginClient";

	private String endPoint;
	private String credential;
	private String userId;

	/**
	 * loginServerUrl is the address given at construction; loginServerHostUrl is the resolved form
	 * actually posted to, written by PostRequest's worker thread and read on the handler's thread.
	 */
	private final String loginServerUrl;
	private String loginServerHostUrl;


	/**
	 * Starts at 0; after a request finishes, the response handler stores a RequestStatusCode value
	 * here.
	 */
	private int curStatus;

	public int getCurStatus() {
		return curStatus;
	}

	private LoginClient(String loginServerUrl) {
		this.loginServerUrl = loginServerUrl;
		
		asyncHttpClient = new AsyncHttpClient();
		userId = "";

		curStatus = StatusCode.kInitStatus;
	}

	/**
	 * Double-checked locking: only the first call's loginServerUrl takes effect, and later
	 * arguments are ignored until shutdownConnection clears the instance.
	 */
	public static LoginClient GetInstance(String loginServerUrl) {
		if (loginClient == null) {
			synchronized (LoginClient.class) {
				if (loginClient == null) {
					loginClient = new LoginClient(loginServerUrl);
				}
			}
		}
		return loginClient;
	}

	/**
	 * Must be called on a thread with a Looper, because the no-argument Handler binds to the
	 * calling thread's Looper, and the HTTP post is issued from that thread. Returns at once; the
	 * outcome arrives only through curCallback.
	 */
	public void PostRequest(JSONObject curJsonObject, Callback curCallback) {
		final LoginResponseHandler responseHandler = new LoginResponseHandler(curJsonObject, curCallback);
		
		final JSONObject jsonObject = curJsonObject;
		final Handler handler = new Handler(){  
		    @Override  
		    public void handleMessage(Message message) {  
		    	HttpEntity entity = null;
		    	try {
					// If encoding fails, the error is logged and the post still goes out with a
					// null entity.
					entity = new StringEntity(jsonObject.toString());
		    	} catch (UnsupportedEncodingException e) {
		    		Log.e(LOG_TAG, "new StringEntity failed", e);
		    	}
		    
		    	Log.d(LOG_TAG, responseHandler.requestName + " post, loginServerHostUrl=" + loginServerHostUrl);
		        asyncHttpClient.post(null, loginServerHostUrl, entity, "application/json", responseHandler);  
		    }  
		 };
		
		Thread netThread=new Thread(new Runnable() {  
		    @Override  
		    public void run() {
		    	// resolve the login server host on a worker thread, then post from the handler
		        String host = Address.DomainToHost(loginServerUrl);
		        // A non-empty resolved host replaces the previous one. On an empty result, a host
		        // resolved by an earlier call is kept, and the raw loginServerUrl is used only
		        // when none exists.
		        if(!host.isEmpty()){
		            loginServerHostUrl = host;
		        } else if((loginServerHostUrl == null || loginServerHostUrl.isEmpty())) {
		            loginServerHostUrl = loginServerUrl;
		        }
		        Log.d(LOG_TAG, "loginServerHostUrl=" + loginServerHostUrl);
		        // The message carries no data and only signals the handler's thread;
		        // loginServerHostUrl is assigned before sending, so the handler reads the value
		        // chosen above.
		        Message msg=new Message();
		        handler.sendMessage(msg);  
		    }
		}); 
		netThread.start(); 
	}

	/**
	 * Only keys present in the reply overwrite stored values; a reply without "token", for
	 * example, leaves the earlier credential in place.
	 */
	private void InitEnv(JSONObject responseJSONObj) {
		if (responseJSONObj.has("token")) {
			credential = responseJSONObj.getString("token");
			Log.d(LOG_TAG, "InitEnv token received");
		}

		if (responseJSONObj.has("user_id")) {
			userId = responseJSONObj.getString("user_id");
			Log.d(LOG_TAG, "InitEnv user_id=" + userId);
		}

		if (responseJSONObj.has("server_endpoint")) {
			endPoint = responseJSONObj.getString("server_endpoint");
			Log.d(LOG_TAG, "InitEnv endpont=" + endPoint);
		}
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}

	public String getCredential() {
		return credential;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public String getEndPoint() {
		return endPoint;
	}

	/**
	 * Drops only the shared reference, so the next GetInstance builds a fresh client, possibly
	 * with a different URL; nothing is cancelled and this object's fields stay as they are.
	 */
	public void shutdownConnection() {
		if (loginClient != null) {
			synchronized (LoginClient.class) {
				loginClient = null;
			}
		}
	}
}
