/*
 * Login screen that fills in the country code and phone number, shows the saved avatar for that
 * account and passes the credentials to Logining. Accounts are stored as "countryCode-phone"; the
 * phone comes from the SIM if it has one, otherwise from the last saved account, and
 * "phoneNum"/"countryCode" extras override both. Other buttons open registration, account
 * switching, forgotten-password recovery, and a country code picker whose answer comes back in
 * onActivityResult.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.utils.SIMCardInfo;

public class Login extends Activity {

	private static final String LOG_TAG = Login.class.getSimpleName();
	private TextView countryCodeText;
	private EditText phoneNumEditText;
	private EditText password;
	private ImageView avatar;
	private int requestCode = 0;
	private AppManager appManager;

	/**
	 * Returns the part after the first dash, e.g. "1-5550100" gives "5550100"; a name without a
	 * dash is returned whole.
	 */
	private String getPhoneNumFromAppConfig() {
		String lastAccountName = AppConfig.getAccountName(this);
		String dash = "-";
		if (lastAccountName.contains(dash)) {
			int start = lastAccountName.indexOf(dash) + 1;
			return lastAccountName.substring(start);
		} else {
			return AppConfig.getAccountName(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		countryCodeText = (TextView) findViewById(R.id.country_code);
		phoneNumEditText = (EditText) findViewById(R.id.editView_login_account);
		password = (EditText) findViewById(R.id.editText_passwd);
		avatar = (ImageView) findViewById(R.id.imageView_login_user);

		// set phone number
		phoneNumEditText.setText(this.getPhoneNumFromAppConfig());
		SIMCardInfo simCardInfo = new SIMCardInfo(this);
		String nativePhoneNumber = simCardInfo.getNativePhoneNumber();
		// When the SIM gives a number, the country code stays at the layout default instead of the
		// saved one.
		if (nativePhoneNumber != null && !nativePhoneNumber.isEmpty()) {
			phoneNumEditText.setText(nativePhoneNumber);
		} else {
			phoneNumEditText.setText(this.getPhoneNumFromAppConfig());
			String lastAccountName = AppConfig.getAccountName(this);
			if (lastAccountName.contains("-")) {
				countryCodeText.setText(lastAccountName.substring(0, lastAccountName.indexOf("-")));
			}
		}
		// the phone whose password ResetPassword has just set
		if (getIntent().hasExtra("phoneNum")) {
			countryCodeText.setText(getIntent().getStringExtra("countryCode"));
			phoneNumEditText.setText(getIntent().getStringExtra("phoneNum"));
		}

		// set avatar
		String avatarAccount = countryCodeText.getText().toString() + "-"
				+ phoneNumEditText.getText().toString();
		// The same "code-phone" string is used for both calls, so the avatar is looked up for the
		// account now on screen.
		FileOperator.switchAccount(avatarAccount);
		if (FileOperator.GetInstance(avatarAccount).isFileExist("", "avatar")) {
			Log.d(LOG_TAG, "read avatar file, account=" + avatarAccount);
			Bitmap bm = FileOperator.GetInstance(avatarAccount).readPhoto("", "avatar");
			// The file exists but cannot be decoded: a dialog is shown and the layout's image is
			// kept.
			if (bm == null) {
				new AlertDialog.Builder(this)
						.setIcon(
								getResources().getDrawable(
										R.drawable.login_error_icon))
						.setTitle(R.string.avator_title)
						.setMessage(R.string.read_avator_failed_reminder)
						.create().show();
				Log.e(LOG_TAG, "Login, avatar bitmap is null");
			} else {
				avatar.setImageBitmap(bm);
			}
		} else {
			Log.w(LOG_TAG, "avatar file is not exist");
			avatar.setImageResource(R.drawable.super_man_avatar);
		}

		appManager = AppManager.getAppManager();
		appManager.addActivity(this);

	}

	public void userLogin(View v) {
		// get input account information
		String account = countryCodeText.getText().toString() + "-"
				+ phoneNumEditText.getText().toString();
		String passwd = password.getText().toString();

		// filter empty information
		if (phoneNumEditText.getText().length() != 0 && passwd.length() != 0) {
			Intent intent = new Intent();
			intent.putExtra("account", account);
			intent.putExtra("password", passwd);
			intent.setClass(this, Logining.class);
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.account_or_password_is_empty_reminder,
					Toast.LENGTH_LONG).show();
		}
	}

	public void userRegister(View v) {
		// goto register account activity
		Intent intent = new Intent();
		intent.setClass(this, RegisterNewAccountFirstStep.class);
		startActivity(intent);
		
		// Only registration finishes this screen; the other buttons leave it on the stack.
		appManager.finishActivity(this);
	}

	public void userSwtichAccount(View v) {
		Intent intent = new Intent();
		intent.setClass(this, SwitchAccount.class);
		startActivity(intent);
	}

	public void userSwtichCountryCode(View v) {
		// skip to country code selection activity
		Intent intent = new Intent();
		intent.setClass(this, SwitchCountryCode.class);
		// requestCode is always 0 and this is the only request, so onActivityResult does not check
		// it.
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// no data when the selection was cancelled
		if (data == null) {
			return;
		}
		// The picker returns the code under the key "CountryCode".
		String code = data.getStringExtra("CountryCode");
		countryCodeText.setText(code);
	}

	public void userForgetPassword(View v) {
		Intent intent = new Intent();
		intent.setClass(this, GetCaptcha.class);
		startActivity(intent);
	}
}
