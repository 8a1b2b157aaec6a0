/*
 * Third registration step: shows the phone number as countryCode-phoneNum, starts a 60-second
 * captcha countdown at once, and on submit posts a RegisterRequest JSON map through LoginClient.
 * The phone number, country code, password hash and avatar all come from the Intent that opened
 * the activity, so init has to read them before either listener can fire. The submit listener and
 * the callback share the phoneNum and countryCode fields. UserRegisterCallback turns the returned
 * error code into a result: 0 records the account, saves the avatar and opens the main screen, and
 * any other code shows a matching error dialog.
 */
package com.evvidor.melonclient;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.utils.TimeCount;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class RegisterNewAccountThirdStep extends AvatarActivity{

	private static final String LOG_TAG = RegisterNewAccountThirdStep.class.getSimpleName();
	
	private EditText inputCaptchaEditText;
	/**
	 * Raw country code from the Intent, kept on its own because the request sends it again as a
	 * separate country field.
	 */
	String countryCode;
	/**
	 * Holds the combined form after init: countryCode 86 and phoneNum 12345 give 86-12345, and
	 * that string is used as the phone field, the account name and the avatar storage key.
	 */
	String phoneNum;
	/**申请验证码之后显示的已注册的手机号*/
	private TextView registeredPhoneNum;
	/**提交按钮*/
	private Button submitButton;
	/**获取验证码按钮*/
	private Button getCaptchaButton;
	
	private AppManager appManager;
	/**
	 * The captcha-button listener is handed this same instance, so both of them drive one
	 * countdown.
	 */
	private TimeCount timeCount;
	/**登录客户端*/
	private LoginClient loginClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_new_account_third_step);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		init();
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}
	
	private void init(){
		loginClient = LoginClient.GetInstance("http://server.example:10000");
		registeredPhoneNum = (TextView) findViewById(R.id.registered_phone_num);
		//获取登录需要的信息
		Intent intent = getIntent();
		countryCode = intent.getStringExtra("countryCode");
		phoneNum = intent.getStringExtra("phoneNum");
		// Overwrites the bare number with the combined form; a missing extra turns into the text
		// null here, for example null-12345, because string concatenation renders null that way.
		phoneNum = countryCode+"-"+phoneNum;
		// 已申请的手机号码
		registeredPhoneNum.setText(phoneNum);
		// 验证码编辑框
		inputCaptchaEditText = (EditText) findViewById(R.id.input_verification_code_edit_text);
		// 获取验证码按钮
		getCaptchaButton = (Button) findViewById(R.id.get_verification_code_button);
		// Arguments are 60000 ms in total, 1000 ms per tick, the button being driven, and the two
		// label texts.
		timeCount = new TimeCount(60000L, 1000L, getCaptchaButton, "秒后重新获取", "获取验证码");
		// 点击获取验证码
		GetCaptchaButtonClickListener getCaptchaButtonClickListener = new GetCaptchaButtonClickListener(RegisterNewAccountThirdStep.this, timeCount, inputCaptchaEditText, getCaptchaButton, phoneNum, "Register");
		getCaptchaButton.setOnClickListener(getCaptchaButtonClickListener);
		// 提交按钮
		submitButton = (Button) findViewById(R.id.submit_button);
		submitButton.setEnabled(true);
		SubmitButtonClickListener submitButtonClickListener = new SubmitButtonClickListener();
		submitButton.setOnClickListener(submitButtonClickListener);
		
		// Started without any click, so the countdown runs from the moment the screen is created.
		timeCount.start();
	}

	@Override
	protected ImageView getAvatarView() {
		return null;	// no avatar in this activity
	}
	/**
	 * 提交按钮监听
	 */
	private class SubmitButtonClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Empty input and input longer than six characters are rejected locally with a dialog;
			// one to six characters of any kind, not checked to be digits, go to the server.
			String inputCaptchaString = inputCaptchaEditText.getText().toString();
			// 未输入验证码的情况
			if (inputCaptchaString.isEmpty()) {
				new AlertDialog.Builder(RegisterNewAccountThirdStep.this).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle(R.string.register_failed_title)
				.setMessage(R.string.captcha_is_empty).create().show();
			}else if(inputCaptchaString.length() > 6){//验证码不超过6位数
				new AlertDialog.Builder(RegisterNewAccountThirdStep.this).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle(R.string.register_failed_title)
				.setMessage(R.string.captcha_error_reminder).create().show();
			}else {
				// 登录需要的其他信息
				Intent intent = getIntent();
				
				intent.putExtra("verificationCode", inputCaptchaString);
				
				// The password arrives already hashed from an earlier step and is sent unchanged;
				// a missing extra puts null into the map.
				String passwordString=intent.getStringExtra("password_hash");
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("Melon-Proto", "RegisterRequest");
				map.put("phone", phoneNum);
				map.put("password_hash", passwordString);
				map.put("captcha", inputCaptchaString);
				map.put("country", countryCode);

				// Turns the five-entry map into a JSON object, with Melon-Proto carrying the
				// request type string RegisterRequest.
				JSONObject json = JSONObject.fromObject(map);
				UserRegisterCallback registerCallback = new UserRegisterCallback();
				// The outcome is handled only in registerCallback.complete, not here.
				loginClient.PostRequest(json, registerCallback);
			}
		}
		
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Log.d(LOG_TAG, "onOptionsItemSelected. id="+item.getItemId());
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up button: close this activity
			appManager.finishActivity(RegisterNewAccountThirdStep.this);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * 注册回调
	 */
	public class UserRegisterCallback implements LoginClient.Callback {

		@Override
		public void complete(int error_code) {
			// Zero means success; the two named LoginClient codes get specific messages, and every
			// other code is reported as a network error.
			if(error_code == 0){
				Toast.makeText(getApplicationContext(), R.string.register_success, Toast.LENGTH_SHORT).show();
				// mark account name
				AppConfig.setAccountName(getApplicationContext(), phoneNum);
				// 存储第二步选择的头像
				Bitmap avatar = getIntent().getParcelableExtra("avatar");
				// The avatar is optional: without one, registration still counts as successful and
				// nothing is written.
				if (avatar != null) {
					// Stores the bitmap for the new account under the combined phone, with an
					// empty first argument and the name avatar.
					FileOperator.switchAccount(phoneNum).writePhoto("", "avatar", avatar);
				}
				Log.i(LOG_TAG, "register success");
				// Starts the main screen first and then finishes this step through AppManager.
				Intent intent = new Intent(RegisterNewAccountThirdStep.this,MainActivityFriendShared.class);
				startActivity(intent);
				// 注册成功，关闭Activity
				appManager.finishActivity(RegisterNewAccountThirdStep.this);
			}
			
			else if(error_code==LoginClient.ErrorCode.kPhoneAlreadyExist){
				// 手机号已注册
				new AlertDialog.Builder(RegisterNewAccountThirdStep.this).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle(R.string.register_failed_title)
				.setMessage(R.string.phone_has_registered_reminder).create().show();
				
			}else if(error_code==LoginClient.ErrorCode.kVerifyCapchaFailed){
				// 验证码错误
				new AlertDialog.Builder(RegisterNewAccountThirdStep.this).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle(R.string.register_failed_title)
				.setMessage(R.string.captcha_error_reminder).create().show();
				
			}else{
				new AlertDialog.Builder(RegisterNewAccountThirdStep.this).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle(R.string.register_failed_title)
				.setMessage(R.string.network_error_reminder).create().show();
			}
		}
		
	}
}
