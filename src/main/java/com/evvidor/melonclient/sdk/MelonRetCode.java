/*
 * Defines the numeric ret_code values a server reply carries, which LoginClient's response handler
 * compares against to choose an ErrorCode, plus a lookup that turns one of these codes into its
 * constant name for logging.
 */
package com.evvidor.melonclient.sdk;

public class MelonRetCode {
	/**
	 * The constants are package-private, so code outside com.evvidor.melonclient.sdk can reach
	 * only ErrorCodeToString.
	 */
	static final int kSuccess = 0;
	static final int kPhoneAlreadyExist = 1;
	static final int kPhoneNotExist = 2;
	static final int kAccountFreezed = 3;

	static final int kVerifyPasswordFailed = 4;
	static final int kMysqlAccessError = 5;
	static final int kSendCaptcheFailed = 6;
	static final int kVerifyCaptcheFailed = 7;
	static final int kNotifyMelonServerFailed = 8;
	static final int kVerifyTokenFailed = 9;
	static final int kPhotoStreamNameConflict = 10;
	static final int kOperationDenied = 11;
	static final int kRequestTimeout = 12;
	static final int kResponseTimeout = 13;
	static final int kNetFrameConnectionClosed = 14;
	
	/**
	 * Has a case for each code from 0 to 14; any other value, including negatives, returns the
	 * literal "null string" rather than null.
	 */
	public static String ErrorCodeToString(int errorCode) {
		String name = "null string";
		switch (errorCode) {
		case kSuccess:
			name = "kSuccess";
			break;
		case kPhoneAlreadyExist:
			name = "kPhoneAlreadyExist";
			break;
		case kPhoneNotExist:
			name = "kPhoneNotExist";
			break;
		case kAccountFreezed:
			name = "kAccountFreezed";
			break;
		case kVerifyPasswordFailed:
			name = "kVerifyPasswordFailed";
			break;
		case kMysqlAccessError:
			name = "kMysqlAccessError";
			break;
		case kSendCaptcheFailed:
			name = "kSendCaptcheFailed";
			break;
		case kVerifyCaptcheFailed:
			name = "kVerifyCaptcheFailed";
			break;
		case kNotifyMelonServerFailed:
			name = "kNotifyMelonServerFailed";
			break;
		case kVerifyTokenFailed:
			name = "kVerifyTokenFailed";
			break;
		case kPhotoStreamNameConflict:
			name = "kPhotoStreamNameConflict";
			break;
		case kOperationDenied:
			name = "kOperationDenied";
			break;
		case kRequestTimeout:
			name = "kRequestTimeout";
			break;
		case kResponseTimeout:
			name = "kResponseTimeout";
			break;
		case kNetFrameConnectionClosed:
			name = "kNetFrameConnectionClosed";
			break;
		default:
			break;
		}
		return name;
	}
}
