/*
 * A login form for another account. A spinner picks a country, and its calling code is shown in a
 * text view. The login button checks the phone and password and builds an account string
 * "code-phone", which it records with FileOperator.switchAccount. It then starts Logining with the
 * account and password as extras and closes this screen through AppManager.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.file.FileOperator;

public class SwitchAccount extends Activity
{
	private static final String LOG_TAG = SwitchAccount.class.getSimpleName();

	private TextView countryCodeTextView;
	private Spinner countriesSpinner;
	private EditText phoneNumEditText;
	private EditText passwdEditText;
	private Button loginButton;

	/**
	 * Read from the calling_code array in onCreate; spinner positions index straight into it, so
	 * its entries must line up with the spinner's.
	 */
	private String[] callingCodes = null;
	
	private AppManager appManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switch_account);
		// Shows the action bar up arrow next to the title.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		callingCodes = getResources().getStringArray(R.array.calling_code);

		countryCodeTextView = (TextView) findViewById(R.id.country_code);

		countriesSpinner = (Spinner) findViewById(R.id.countries_list);
		countriesSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		
		phoneNumEditText = (EditText)findViewById(R.id.phone_num_edit_text);
		
		passwdEditText = (EditText)findViewById(R.id.password_edit_text);
		
		loginButton = (Button)findViewById(R.id.switch_account_login_button);
		loginButton.setOnClickListener(new LoginButtonClickListener());
		
		appManager = AppManager.getAppManager();
    	appManager.addActivity(this);
	}

	private class LoginButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			String phoneNum = phoneNumEditText.getText().toString();
			// The phone is checked before the password, so at most one reminder toast shows per
			// tap.
			if(phoneNum.equals(""))
			{
				Toast.makeText(getApplicationContext(), R.string.input_phone_number_reminder, Toast.LENGTH_SHORT).show();
			}
			else
			{
				String passwd = passwdEditText.getText().toString();
				if(passwd.equals(""))
				{
					Toast.makeText(getApplicationContext(), R.string.input_passwd_reminder, Toast.LENGTH_SHORT).show();
				}
				else
				{
					String countryCode = countryCodeTextView.getText().toString();
					// Calling code X and phone Y give the account "X-Y"; if no country was chosen,
					// the prefix is whatever the label holds.
					String account = countryCode + "-" + phoneNum;
					
					// The account is switched in storage before Logining starts.
					FileOperator.switchAccount(account);
					Log.d(LOG_TAG, "account=" + account);
					Intent intent = new Intent();
					intent.putExtra("account", account);
					intent.putExtra("password", passwd);
					intent.setClass(SwitchAccount.this, Logining.class);
					startActivity(intent);
					// Closes the activity by its class through AppManager, not by this instance.
					appManager.finishActivity(SwitchAccount.class);
				}
			}
		}
	}

	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener
	{

		/**
		 * The selected position is used directly as an index into callingCodes.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// 用户选中的国家
			countryCodeTextView.setText(callingCodes[position]);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}
}
