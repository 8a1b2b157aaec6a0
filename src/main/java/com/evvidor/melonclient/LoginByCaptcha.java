/*
 * Logs in with a captcha instead of a password: the caller passes "countryCode" and "phoneNum",
 * which are shown as "code-phone". On submit the typed captcha is MD5-hashed and posted with the
 * phone as a LoginRequest JSON through LoginClient. UserLoginCallback turns the returned error
 * code into either the main page or an error dialog. On success the shown account string is saved
 * as the account name, and this screen is finished.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.utils.MD5;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class LoginByCaptcha extends Activity {

	private static final String LOG_TAG = LoginByCaptcha.class.getSimpleName();
	private TextView phoneNumber;
	private EditText captcha;
	private LoginClient loginClient;
	private AppManager appManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_by_captcha);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		this.phoneNumber = (TextView) findViewById(R.id.phone_num_text_view);
		this.captcha = (EditText) findViewById(R.id.captcha_edit_text);

		Intent intent = this.getIntent();
		String countrycode = intent.getStringExtra("countryCode");
		String phoneNum = intent.getStringExtra("phoneNum");
		this.phoneNumber.setText(countrycode + "-" + phoneNum);
		
		// GetInstance is given a fixed login endpoint.
		loginClient = LoginClient.GetInstance("http://login.example:10000");
		
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}

	public void userLoginByCaptcha(View v) {
		String captchaString = this.captcha.getText().toString();
		// An empty captcha stops here with a dialog, and no request is sent.
		if (captchaString.length() == 0) {
			new AlertDialog.Builder(this)
					.setIcon(
							getResources().getDrawable(
									R.drawable.login_error_icon))
					.setTitle(R.string.login_failed_tile)
					.setMessage(R.string.captcha_is_empty_reminder).create()
					.show();
			return;
		}
		// The captcha hash is sent in the same "password_hash" field a password login would use.
		String passwdHash = MD5.HashStr(captchaString);

		Map<String, String> map = new HashMap<String, String>();
		map.put("Melon-Proto", "LoginRequest");
		// The phone is read from the shown text, so the server gets the full "code-phone" string.
		map.put("phone", this.phoneNumber.getText().toString());
		map.put("password_hash", passwdHash);

		JSONObject jsonObject = JSONObject.fromObject(map);
		UserLoginCallback loginCallback = new LoginByCaptcha.UserLoginCallback();
		loginClient.PostRequest(jsonObject, loginCallback);
	}

	public class UserLoginCallback implements LoginClient.Callback {

		@Override
		public void complete(int error_code) {
			// Zero means success; each known failure code gets its own message.
			if (error_code == 0) {
				// Saved in "code-phone" form, which Login later splits at the dash.
				AppConfig.setAccountName(LoginByCaptcha.this, phoneNumber.getText()
						.toString());
				Intent intent = new Intent(LoginByCaptcha.this,
						MainActivityFriendShared.class);
				LoginByCaptcha.this.startActivity(intent);
				
				appManager.finishActivity(LoginByCaptcha.this);
			} else if (error_code == LoginClient.ErrorCode.kPhoneNotExist) {
				new AlertDialog.Builder(LoginByCaptcha.this)
						.setIcon(
								getResources().getDrawable(
										R.drawable.login_error_icon))
						.setTitle(R.string.login_failed_tile)
						.setMessage(R.string.account_not_existed_reminder)
						.create().show();
			} else if (error_code == LoginClient.ErrorCode.kVerifyPasswordFailed) {
				new AlertDialog.Builder(LoginByCaptcha.this)
						.setIcon(
								getResources().getDrawable(
										R.drawable.login_error_icon))
						.setTitle(R.string.login_failed_tile)
						.setMessage(R.string.password_error_reminder).create()
						.show();
			} else if (error_code == LoginClient.ErrorCode.kAccountFreezed) {
				new AlertDialog.Builder(LoginByCaptcha.this)
						.setIcon(
								LoginByCaptcha.this.getResources().getDrawable(
										R.drawable.login_error_icon))
						.setTitle(R.string.login_failed_tile)
						.setMessage(R.string.acount_freezed_reminder).create()
						.show();
			} else {
				// Unlisted codes are logged, and their text from ErrorCodeToString is added to the
				// system error message.
				Log.e(LOG_TAG, "user login failed, error_code=" + error_code);
				new AlertDialog.Builder(LoginByCaptcha.this)
						.setIcon(
								getResources().getDrawable(
										R.drawable.login_error_icon))
						.setTitle(R.string.login_failed_tile)
						.setMessage(
								getString(R.string.system_error_reminder)
										+ LoginClient.ErrorCodeToString(error_code))
						.create().show();
			}
		}

	};

}
