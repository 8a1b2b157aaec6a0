/*
 * Logs in with the account and password passed in the launching intent, then loads the user's
 * settings, saves the session and opens the friends-shared screen. Control runs from onCreate to
 * doLogin, then to UserLoginCallback once the LoginClient request finishes, and then to
 * ReadMySettingsCallback once MelonMetaData.readSettings finishes. The callbacks share the outer
 * fields account, loginClient and melonMetaData. melonMetaData is assigned in UserLoginCallback
 * before readSettings starts, and ReadMySettingsCallback depends on that order. Every failure path
 * ends in showDialog, which closes this activity.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.constant.Constant;
import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.profile.UpdateProfileTask;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.utils.MD5;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class Logining extends Activity {

	private static final String LOG_TAG = Logining.class.getSimpleName();

	private String account;
	private String password;
	private AppManager appManager;
	private LoginClient loginClient;
	private MelonMetaData melonMetaData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logining);
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);

		// The same client instance is queried after a successful login for the user id, credential
		// and end point that get stored in AppConfig.
		loginClient = LoginClient.GetInstance("http://index.service.example:10000");
		Intent intent = getIntent();
		account = intent.getStringExtra("account");
		password = intent.getStringExtra("password");
		// The request starts as soon as the screen is created, so this activity exists only to
		// wait for the login result.
		doLogin();
	}

	/**
	 * Both the confirm button and the back key dismiss the dialog and finish this activity. Other
	 * keys return false and get default handling.
	 */
	private void showDialog(int iconId, int titleId, int msgId) {
		new AlertDialog.Builder(this).setIcon(getResources().getDrawable(iconId))
				.setTitle(titleId)
				.setMessage(msgId)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						appManager.finishActivity(Logining.this);
					}
					
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							appManager.finishActivity(Logining.this);
							return true;
						}else {
							return false;
						}
					}
				}).create().show();
	}

	private void doLogin() {
		// Only the MD5 hash of the password goes into the request. The plain password is never
		// sent.
		String hashPassword = MD5.HashStr(password);
		Log.i(LOG_TAG, "account="+account);
		Map<String,Object> data = new HashMap<String,Object>();
		data.put("Melon-Proto", "LoginRequest");
		data.put("phone", account);
		data.put("password_hash", hashPassword);
		data.put("push_way", 1);
	
		// The map keys become the JSON field names of the request body, so they must match what
		// the server expects.
		JSONObject json = JSONObject.fromObject(data);
		UserLoginCallback loginCallback = new UserLoginCallback();
		loginClient.PostRequest(json, loginCallback);
	}
	
	/**
	 * Rounds the initial sample size up to a power of two when it is 8 or less, and otherwise up
	 * to a multiple of 8. For example, an initial size of 5 gives 8 through 1, 2, 4, 8, and 13
	 * gives (13 + 7) / 8 * 8 = 16.
	 */
	private int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * The lower bound keeps the pixel count under maxNumOfPixels and the upper bound keeps both
	 * sides at least minSideLength; -1 disables either limit. For example, a 1000x800 image with
	 * maxNumOfPixels 100000 gives ceil(sqrt(8)) = 3, and with minSideLength -1 the upper bound is
	 * 128, so 3 is returned.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	// Read stream
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		outputStream.close();
		inStream.close();
		return outputStream.toByteArray();
	}

	public class ReadMySettingsCallback implements MelonMetaData.Callback {

		/**
		 * Holds the account captured when the callback is built, and it shadows the outer field of
		 * the same name.
		 */
		private final String 	account;

		public ReadMySettingsCallback(String account) {
			this.account = account;
		}

		@Override
		public void complete(int error_code) {
			Log.d(LOG_TAG, "ReadMySettingsCallback finished");
			switch (error_code) {
				case 0: {
						// On success this reloads the profile from local storage and writes the
						// Base64-decoded icon as the avatar file, but only when the decoded bytes
						// are not empty.
						melonMetaData.readSelfProfileMetaFromLocal(account);
						if (melonMetaData.getSettings() != null) {
							String iconStr = melonMetaData.getSettings().getIcon();
							Log.e(LOG_TAG, "iconBytes.length=" + iconStr.length());
							byte[] avatarBytes = Base64.decode(iconStr, Base64.DEFAULT);
							if (avatarBytes.length > 0) {
								FileOperator.GetInstance(account).writeFile("", "avatar", avatarBytes);
							}
						} else {
							Log.e(LOG_TAG, "melonMetaData.getSettings() is null");
						}

						// 获取登录相关信息
						String userId = loginClient.getUserId();
						String credential = loginClient.getCredential();
						String indexServerEndPoint = loginClient.getEndPoint();
						Context context = getApplicationContext();
						// Stores the account, login flag, user id, credential and end point in
						// AppConfig so that later screens can reuse the session.
						AppConfig.setAccountName(getApplicationContext(), account);
						AppConfig.setLoginStatus(context, true);
						AppConfig.setUserId(context, userId);
						AppConfig.setCredential(context, credential);
						AppConfig.setIndexServerEndPoint(context, indexServerEndPoint);

						// 定时更新Profile
						UpdateProfileTask task = UpdateProfileTask.getInstance();
						// Starts the periodic profile update for this account at the interval set
						// in Constant.
						task.start(account, Constant.UPDATE_PROFILE_INTERVAL_IN_SECS);

						// 页面跳转
						Intent intent = new Intent();
						intent.setClass(Logining.this, MainActivityFriendShared.class);
						startActivity(intent);
						// Finishes the Login and SwitchAccount activities as well as this one
						// through AppManager after the main screen is started.
						appManager.finishActivity(Login.class);
						appManager.finishActivity(SwitchAccount.class);
						appManager.finishActivity(Logining.this);
					}
					break;
				default:
					// Any nonzero code from reading settings shows the network error message,
					// whatever the cause.
					showDialog(R.drawable.login_error_icon, R.string.login_failed_tile, R.string.network_error_reminder);
					break;
			}
		}

	}

	public class UserLoginCallback implements LoginClient.Callback {

		@Override
		public void complete(int error_code) {
			if (error_code == 0) {
				// Switches FileOperator to this account before the account's MelonMetaData
				// instance is fetched and its settings are read.
				FileOperator.switchAccount(account);
				melonMetaData = MelonMetaData.GetInstance(account);
				ReadMySettingsCallback readSelfProfileCallback = new ReadMySettingsCallback(account);
				Log.d(LOG_TAG, "user login complete, read settings start");
				melonMetaData.readSettings(readSelfProfileCallback);
			} else {
				Log.e(LOG_TAG, "user login failed, error_code=" + error_code);
				// Codes that match none of the branches below keep this system error message.
				int errorMsgId = R.string.system_error_reminder;
				if (error_code == LoginClient.ErrorCode.kPhoneNotExist) {
					errorMsgId = R.string.account_not_existed_reminder;
				} else if (error_code == LoginClient.ErrorCode.kVerifyPasswordFailed) {
					errorMsgId = R.string.password_error_reminder;
				} else if (error_code == LoginClient.ErrorCode.kAccountFreezed) {
					errorMsgId = R.string.acount_freezed_reminder;
				} else if (error_code == LoginClient.ErrorCode.kVerifyCapchaFailed) {
					errorMsgId = R.string.captcha_error_reminder;
				} else if (error_code == LoginClient.ErrorCode.kServerUnReachable) {
					errorMsgId = R.string.service_unreachable_reminder;
				} else if (error_code == LoginClient.ErrorCode.kInvalidRequest) {
					errorMsgId = R.string.invalid_request_reminder;
				} else if (error_code == LoginClient.ErrorCode.kPhoneAlreadyExist) {
					errorMsgId = R.string.acount_existed_reminder;
				}

				showDialog(R.drawable.login_error_icon, R.string.login_failed_tile, errorMsgId);
			}
		}

	}

}
