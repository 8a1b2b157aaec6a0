/*
 * Lets the signed-in user change their nickname, avatar and password. On create it fills the
 * fields from the account's MelonMetaData settings and stored avatar file. The finish item then
 * takes one of two paths. It can send a profile request to the index server, whose callback saves
 * the avatar locally, rereads settings and then chains a password change. Otherwise it sends only
 * the password change to the login server. The screen leaves for MainActivityFriendShared only
 * after the last request succeeds, and any failure shows a dialog with the mapped error text.
 */
package com.evvidor.melonclient;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.utils.MD5;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class AccountManage extends AvatarActivity {
	public static final String LOG_TAG = AccountManage.class.getSimpleName();

	private TextView accountValue;
	private EditText nameValue;
	private EditText oldPassword;
	private EditText newPassword;
	private ImageView avatar;
	private String account;

	private MelonMetaData melonMetaData;
	private LoginClient loginClient;
	private IndexClient indexClient;
	private AppManager appManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_manage);

		accountValue = (TextView) findViewById(R.id.account_value);
		nameValue = (EditText) findViewById(R.id.name_value);
		oldPassword = (EditText) findViewById(R.id.editText_old_passwd);
		newPassword = (EditText) findViewById(R.id.editText_new_passwd);
		avatar = (ImageView) findViewById(R.id.avatar_value);
		// set avatar by clicking the imageView
		avatar.setOnClickListener(new ExchangeAvatarClickListener());

		accountValue.setText(AppConfig.getAccountName(this));
		// get melon meta data's nickname information
		account = AppConfig.getAccountName(this);
		melonMetaData = MelonMetaData.GetInstance(account);
		if (melonMetaData.getSettings() != null) {
			nameValue.setText(melonMetaData.getSettings().getNickName());
		}

		String accountString = accountValue.getText().toString();
		// display avatar
		if (FileOperator.GetInstance(accountString).isFileExist("", "avatar")) {
			Bitmap bm = FileOperator.GetInstance(accountString).readPhoto("", "avatar");
			if (bm != null) {
				avatar.setImageBitmap(bm);
			} else {
				Log.e(LOG_TAG, "avatar bitmap is null");
				avatar.setImageResource(R.drawable.super_man_avatar);
			}
		} else {
			Log.e(LOG_TAG, "avatar file is not exist");
			avatar.setImageResource(R.drawable.super_man_avatar);
		}

		// get login client and index client
		loginClient = LoginClient.GetInstance("http://server.example:10000");
		// The IndexClient address is built from the login client's endpoint, so that endpoint must
		// already be set before this screen opens, as Appstart does from preferences.
		indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());

		// add activity to AppManager
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		CreateMenu(menu);
		return true;
	}

	private void CreateMenu(Menu menu) {
		// The finish item gets id 0, which MenuChoice handles as its save case.
		int idx = 0;
		// add finish action
		MenuItem miFinish = menu.add(Menu.NONE, idx, idx, R.string.finish_text);
		miFinish.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}

	private boolean MenuChoice(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case 0: // save button clicked
			// The drawing cache must be enabled before getDrawingCache, and the copy is taken
			// before it is disabled again. The file is written on every save, even when nothing
			// changed.
			avatar.setDrawingCacheEnabled(true);
			Bitmap avatarBitmap = Bitmap.createBitmap(avatar.getDrawingCache());
			String account = accountValue.getText().toString();
			Log.d(LOG_TAG, "write avatar file, account=" + account);
			FileOperator.GetInstance(account).writePhoto("", "avatar", avatarBitmap);
			avatar.setDrawingCacheEnabled(false);

			// get old password and new password
			String oldPasswordString = oldPassword.getText().toString();
			String newPasswordString = newPassword.getText().toString();

			// save nickname and avatar to index server when either was changed
			String nickName = melonMetaData.getSettings() == null ? "" : melonMetaData.getSettings().getNickName();
			// The profile is sent when IsAvatarChoiced() is true or the typed name differs from
			// the stored nickname. With null settings the stored name counts as empty, so typing
			// "Ann" sends a profile request. An unchanged name with no avatar choice goes to the
			// password branch instead.
			if (IsAvatarChoiced() || !nameValue.getText().toString().equals(nickName)) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("Melon-Proto", "SetSelfProfileRequest");
				map.put("user_id", loginClient.getUserId());
				map.put("token", loginClient.getCredential());
				Map<String, Object> userProfileMap = new HashMap<String, Object>();
				try {
					// If encoding fails, the error is only logged and nick_name is left out of the
					// profile map.
					userProfileMap.put("nick_name", new String(nameValue.getText().toString().getBytes(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "nick name encoding exception", e);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The image currently in the view is sent as a JPEG at quality 80, Base64-encoded
				// with the DEFAULT flag, with the current time in milliseconds as its modification
				// stamp.
				avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				byte[] iconBytes = baos.toByteArray();
				byte[] avatarBytes = android.util.Base64.encode(iconBytes, android.util.Base64.DEFAULT);
				userProfileMap.put("icon", new String(avatarBytes));
				userProfileMap.put("last_icon_modified", System.currentTimeMillis());
				JSONObject userProfileJsonObj = JSONObject.fromObject(userProfileMap);
				map.put("self_profile", userProfileJsonObj);
				JSONObject jsonObject = JSONObject.fromObject(map);
				// The password strings travel in the callback, so a password change is attempted
				// only after the profile update succeeds.
				SetSelfProfileCallback callback = new SetSelfProfileCallback(oldPasswordString, newPasswordString);
				indexClient.SetSelfProfileWithCallback(jsonObject, callback);
			} else {
				// Nothing in the profile changed in this branch, so empty password fields leave
				// nothing to save. A reminder dialog is shown and the screen stays open.
				if (oldPasswordString.length() == 0 || newPasswordString.length() == 0) {
					Log.e(LOG_TAG, "oldPasswordString or newPasswordString is empty");
					new AlertDialog.Builder(this)
							.setIcon(this.getResources().getDrawable(R.drawable.login_error_icon))
							.setTitle(R.string.account_manage_titile).setMessage(R.string.password_empty_reminder)
							.create().show();
					result = true;
					break;
				}
				// try to modify password
				Map<String, String> map = new HashMap<String, String>();
				map.put("Melon-Proto", "ModifyPasswordRequest");
				map.put("user_id", loginClient.getUserId());
				// Only MD5 hashes of the old and new passwords, made by MD5.HashStr, are put into
				// the request.
				String oldPasswordHashString = MD5.HashStr(oldPasswordString);
				String newPasswordHashString = MD5.HashStr(newPasswordString);
				map.put("old_password_hash", oldPasswordHashString);
				map.put("new_password_hash", newPasswordHashString);

				JSONObject jsonObject = JSONObject.fromObject(map);
				ModifyPasswordCallback callback = new ModifyPasswordCallback();
				loginClient.PostRequest(jsonObject, callback);
			}
			result = true;
			break;
		// The action bar home button drops any edits and returns to MainActivityFriendShared.
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivityFriendShared.class);
			startActivity(intent);
			appManager.finishActivity(this);
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	protected ImageView getAvatarView() {
		return avatar;
	}

	/**
	 * This public method takes a View, matching the onClick handler form, and opens the same
	 * dialog as the listener set in onCreate.
	 */
	public void exchangeAvatar(View v) {
		showSetAvatarDialog();
	}

	/**
	 * Writes whatever the avatar view currently shows to the account's avatar file. It repeats the
	 * save-time write once the server has accepted the profile.
	 */
	private void updateAvatar() {
		avatar.setDrawingCacheEnabled(true);
		Bitmap avatarBitmap = Bitmap.createBitmap(avatar.getDrawingCache());
		String account = accountValue.getText().toString();
		FileOperator.GetInstance(account).writePhoto("", "avatar", avatarBitmap);
		Log.d(LOG_TAG, "update avatar, account=" + account);
		avatar.setDrawingCacheEnabled(false);
	}

	private class ExchangeAvatarClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			showSetAvatarDialog();
		}
	}

	/**
	 * Handles the password change result. Code 0 closes the screen and returns to
	 * MainActivityFriendShared. Any other code keeps the screen open and shows the text from
	 * LoginClient.ErrorCodeToString.
	 */
	public class ModifyPasswordCallback implements LoginClient.Callback {
		@Override
		public void complete(int errorCode) {
			if (errorCode == 0) {
				Intent intent = new Intent(AccountManage.this, MainActivityFriendShared.class);
				startActivity(intent);
				appManager.finishActivity(AccountManage.this);
				return;
			}
			Log.e(LOG_TAG, "modify password failed, error_code=" + errorCode);
			new AlertDialog.Builder(AccountManage.this)
					.setIcon(AccountManage.this.getResources().getDrawable(R.drawable.login_error_icon))
					.setTitle(R.string.account_manage_titile)
					.setMessage(getString(R.string.system_error_reminder) + LoginClient.ErrorCodeToString(errorCode))
					.create().show();
		}
	}

	/**
	 * Continues the save after the profile request. On success it refreshes local data, then
	 * either leaves the screen or starts the password change. On failure it shows the index
	 * server's error text.
	 */
	public class SetSelfProfileCallback implements IndexClient.Callback {
		private String oldPasswordString = null;
		private String newPasswordString = null;

		public SetSelfProfileCallback(String oldPasswordString, String newPasswordString) {
			this.oldPasswordString = oldPasswordString;
			this.newPasswordString = newPasswordString;
		}

		@Override
		public void complete(int errorCode) {
			if (errorCode == 0) {
				// update avatar file
				updateAvatar();
				// and the local copy of the profile with the new nickname
				melonMetaData.readSettings(new MelonMetaData.Callback() {
					@Override
					public void complete(int errorCode) {
						melonMetaData.readSelfProfileMetaFromLocal(account);
					}
				});

				// Empty password fields mean only the profile was meant to change, so the screen
				// closes here. Otherwise navigation waits for ModifyPasswordCallback.
				if (oldPasswordString.length() == 0 || newPasswordString.length() == 0) {
					Intent intent = new Intent(AccountManage.this, MainActivityFriendShared.class);
					startActivity(intent);
					appManager.finishActivity(AccountManage.this);
					return;
				}

				// try to modify password
				Map<String, String> map = new HashMap<String, String>();
				map.put("Melon-Proto", "ModifyPasswordRequest");
				map.put("user_id", loginClient.getUserId());
				String oldPasswordHashString = MD5.HashStr(oldPasswordString);
				String newPasswordHashString = MD5.HashStr(newPasswordString);
				map.put("old_password_hash", oldPasswordHashString);
				map.put("new_password_hash", newPasswordHashString);
				JSONObject jsonObject = JSONObject.fromObject(map);
				ModifyPasswordCallback callback = new ModifyPasswordCallback();
				loginClient.PostRequest(jsonObject, callback);
			} else {
				Log.e(LOG_TAG, "set self profile failed, error_code=" + errorCode);
				new AlertDialog.Builder(AccountManage.this)
						.setIcon(AccountManage.this.getResources().getDrawable(R.drawable.login_error_icon))
						.setTitle(R.string.account_manage_titile)
						.setMessage(getString(R.string.system_error_reminder) + IndexClient.ErrorCodeToString(errorCode))
						.create().show();
			}
		}
	}
}
