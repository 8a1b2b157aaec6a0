/*
 * Lets a user with a known phone number set a new password. The number comes from the Intent, a
 * 60-second captcha countdown starts at once, and resetPassword checks the captcha and both
 * password fields before posting a ResetPasswordRequest through LoginClient. The new password is
 * hashed with MD5 here before it is put into the request. ResetPasswordCallback turns the error
 * code into either a return to Login, carrying the same country code and number, or an error
 * dialog. phoneWithCountryCode, built in Init, is the single phone value used for display, captcha
 * requests and the reset request.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.utils.MD5;
import com.evvidor.melonclient.utils.TimeCount;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 重设密码类
 */
public class ResetPassword extends Activity {
	private static final String LOG_TAG = ResetPassword.class.getSimpleName();
	/** 手机号文本，用于提示用户手机号 */
	private TextView phoneNumTextView;
	/** 验证码编辑框 */
	private EditText captcahEditText;
	/** 输入新密码的编辑框 */
	private EditText newPasswordEditText;
	/** 再次输入新密码的编辑框 */
	private EditText newPasswordEditTextAgain;
	/** AppManager */
	private AppManager appManager;
	/**提交按钮*/
	private Button submitButton;
	/** 获取验证码的按钮 */
	private Button getCaptchaButton;
	
	/**倒计时*/
	TimeCount timeCount;
	String countryCode;
	String phoneNum;
	/**
	 * Built once in Init as countryCode-phoneNum; the two parts are also kept because Login is
	 * reopened with them as separate extras.
	 */
	String phoneWithCountryCode;
	/**登陆客户端*/
	private LoginClient loginClient;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		
		Init();
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}
	
	private void Init(){
		Intent intent = getIntent();
		loginClient = LoginClient.GetInstance("http://server.example:10000");
		countryCode=intent.getStringExtra("countryCode");
		phoneNum = intent.getStringExtra("phoneNum");
		// A missing extra turns into the text null inside this value, for example null-12345,
		// because string concatenation renders null that way.
		phoneWithCountryCode = countryCode+"-"+phoneNum;
		
		// 手机号码提示文本
		phoneNumTextView = (TextView) findViewById(R.id.registered_phone_num);
		phoneNumTextView.setText(phoneWithCountryCode);
		Log.i(LOG_TAG, "phone="+phoneWithCountryCode);
		// 验证码框
		captcahEditText = (EditText) findViewById(R.id.input_verification_code_edit_text);
		// 获取验证码按钮
		getCaptchaButton = (Button) findViewById(R.id.get_verification_code_button);
		// Same countdown as registration: 60000 ms in total with 1000 ms ticks on the captcha
		// button.
		timeCount = new TimeCount(60000L, 1000L, getCaptchaButton, "秒后重新获取", "获取验证码");
		// 点击获取验证码
		GetCaptchaButtonClickListener getCaptchaButtonClickListener = new GetCaptchaButtonClickListener(ResetPassword.this, timeCount, captcahEditText, getCaptchaButton, phoneWithCountryCode, "ResetPassword");
		getCaptchaButton.setOnClickListener(getCaptchaButtonClickListener);
		
		//初次输入密码框
		newPasswordEditText = (EditText) findViewById(R.id.input_new_passwd_edit_text);
		//第二次输入密码框
		newPasswordEditTextAgain = (EditText) findViewById(R.id.input_new_passwd_again_edit_text);
		// 提交按钮
		submitButton = (Button) findViewById(R.id.submit_button);
		submitButton.setEnabled(true);
				
		timeCount.start();
	}
	
	/**
	 * 提交新密码
	 * @param v —— 代表“提交”button
	 */
	public void resetPassword(View v){
		// Get captcha
		String strecptcha = captcahEditText.getText().toString();
		// Checks run in this order: captcha empty, either password empty, passwords not matching.
		// The first failure shows a short toast and returns, so no request is sent; unlike
		// registration, the captcha has no length limit.
		if(strecptcha.length() == 0){
			Log.i(LOG_TAG, "resetPassword. captcha shouldn't be empty");
			Toast.makeText(this, R.string.captcha_is_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		//////////////////////////////////////////////
		// Verify two input password
		String inputNewPassword = newPasswordEditText.getText().toString();
		String inputNewPasswordAgain = newPasswordEditTextAgain.getText().toString();
		// Emptiness is checked before equality, so two blank fields report empty rather than a
		// mismatch.
		if(inputNewPassword.length()==0 || inputNewPasswordAgain.length()==0){
			Log.i(LOG_TAG, "resetPassword. password shouldn't be empty");
			Toast.makeText(this, R.string.password_is_empty, Toast.LENGTH_SHORT).show();
			return;
		}else if(!inputNewPassword.equals(inputNewPasswordAgain)){
			Log.i(LOG_TAG, "resetPassword. two password not equal");
			Toast.makeText(this, R.string.input_password_not_consistency_reminder,  Toast.LENGTH_SHORT).show();
			return;
		}
		//////////////////////////////////////////////
		Map<String, String> map = new HashMap<String, String>();
		map.put("Melon-Proto", "ResetPasswordRequest");
		map.put("phone", phoneWithCountryCode);
		map.put("captcha", strecptcha);
		// Only the hash goes into the map, under new_password_hash; the plain text is never put in
		// the request.
		String newPasswordHash = MD5.HashStr(inputNewPassword);
		map.put("new_password_hash", newPasswordHash);
		
		JSONObject json = JSONObject.fromObject(map);
		ResetPasswordCallback resetPasswordCallback = new ResetPasswordCallback();
		// The outcome is handled in ResetPasswordCallback.complete.
		loginClient.PostRequest(json, resetPasswordCallback);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Log.d(LOG_TAG, "onOptionsItemSelected. id="+item.getItemId());
		switch (item.getItemId()) {
		case android.R.id.home:
			appManager.finishActivity(this);	// 只需要结束当前的Activity
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * 重设密码回调
	 */
	public class ResetPasswordCallback implements LoginClient.Callback{
		@Override
		public void complete(int errorCode) {
			// Success shows a fixed toast and opens Login with the country code and number passed
			// separately, then finishes this activity.
			if(errorCode == 0) {
				Log.i(LOG_TAG, "reset password success");
				Toast.makeText(getApplicationContext(), "新密码设置成功，请重新登录", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setClass(ResetPassword.this, Login.class);

				intent.putExtra("countryCode", countryCode);
				intent.putExtra("phoneNum", phoneNum);
				startActivity(intent);
		
				// 重设密码成功，关闭Activity
				appManager.finishActivity(ResetPassword.this);
			} else if(errorCode == LoginClient.ErrorCode.kVerifyCapchaFailed){
				// 验证码错误
				Log.e(LOG_TAG, "reset password failed, error_code="+errorCode);
				new AlertDialog.Builder(ResetPassword.this).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle(R.string.reset_password_failed_title)
				.setMessage(R.string.captcha_error_reminder).create().show();
			}else if (errorCode == LoginClient.ErrorCode.kPhoneNotExist) {
				// 手机号未注册
				Log.e(LOG_TAG, "reset password failed, error_code="+errorCode);
				new AlertDialog.Builder(ResetPassword.this).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle(R.string.reset_password_failed_title)
				.setMessage(R.string.phone_has_not_registered_reminder).create().show();
			} 		
			else {
				// Every failure path logs the code at error level before its dialog; any code
				// other than the two named ones shows the network-error message.
				Log.e(LOG_TAG, "reset password failed, error_code="+errorCode);
				new AlertDialog.Builder(ResetPassword.this).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle(R.string.reset_password_failed_title)
				.setMessage(R.string.network_error_reminder).create().show();
			}
		}
		
	}
}
