/*
 * Asks the login server to send a password-reset captcha to a phone number and, once it has been
 * sent, moves on to ResetPassword. The spinner listener copies the calling code of the chosen
 * country into countryCode. getCaptcha joins that code with the typed number and posts a
 * GetCaptchaRequest. GetCaptchaCallback then either passes both values to ResetPassword and closes
 * this screen, or shows an error dialog.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.sdk.LoginClient;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class GetCaptcha extends Activity
{
	private static final String LOG_TAG = GetCaptcha.class.getSimpleName();
	
	private EditText phoneNumEditText;
	private TextView countryCode;
	private Spinner countriesSpinner;
	/**
	 * Calling codes looked up by spinner position, so this array and the spinner's entries must be
	 * in the same order and of the same length.
	 */
	private String[] callingCodes = null;
	private LoginClient loginClient;
	private AppManager appManager;
	
	/** Called when the activity is first created. */    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.get_captcha);	   
	    
	    countryCode = (TextView) findViewById(R.id.country_code);
	    callingCodes = getResources().getStringArray(R.array.calling_code);
	    countriesSpinner = (Spinner) findViewById(R.id.countries_list);
	    countriesSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		
	    phoneNumEditText = (EditText) findViewById(R.id.phone_num_edit_text_of_get_captcha);
	    
	    loginClient = LoginClient.GetInstance("http://photos.example:10000");
	    appManager = AppManager.getAppManager();
		// Registers with AppManager so that the callback and the home button can close this screen
		// through it.
		appManager.addActivity(this);	
	}
	
	/**
	 * Keeps countryCode in step with the spinner; onNothingSelected leaves the last code in place.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener
	{
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long rowid)
	    {
	    	countryCode.setText(callingCodes[position]);
	    }
	    
	    @Override
	    public void onNothingSelected(AdapterView<?> parent)
	    {
	    	
	    }
	}	
	   
	public void getCaptcha(View view)
	{		
		final String phoneNum = phoneNumEditText.getText().toString();
		// An empty number only shows a toast and sends nothing.
		if (phoneNum.length() == 0)
		{
			Toast.makeText(getApplicationContext(), R.string.input_phone_number_reminder, Toast.LENGTH_SHORT).show();			
		}
		else
		{
		     	Map<String, String> map = new HashMap<String, String>();
		     	map.put("Melon-Proto", "GetCaptchaRequest");		     	
		     	final String code = countryCode.getText().toString();
		     	// The server phone format is code, dash, number, e.g. code "+1" and number
		     	// "5550100" give "+1-5550100".
		     	final String phoneWithCountry = code + "-" + phoneNum;		     	
		     	map.put("phone", phoneWithCountry);
		     	// The purpose is always ResetPassword on this screen.
		     	map.put("purpose", "ResetPassword");
		     	
		     	final JSONObject josnObject = JSONObject.fromObject(map);
		     	
		     	GetCaptchaCallback getCaptchaCallback = new GetCaptchaCallback();
		     	loginClient.PostRequest(josnObject, getCaptchaCallback);
		}
	}	
	
	public class GetCaptchaCallback implements LoginClient.Callback
    {
    	@Override
    	public void complete(int errorCode)
    	{
    		if (errorCode == 0)
    		{
    			Log.i(LOG_TAG, "get captcha success");
    			Toast.makeText(GetCaptcha.this, R.string.captcha_has_sent_to_phone, Toast.LENGTH_SHORT).show();				
				Log.i(LOG_TAG, "will activity ResetPassword");
				Intent myIntent = new Intent();
				myIntent.setClass(GetCaptcha.this, ResetPassword.class);
				// 将注册的电话号码传递给重新设定登陆密码页面
				myIntent.putExtra("countryCode", countryCode.getText().toString());
				myIntent.putExtra("phoneNum", phoneNumEditText.getText().toString());
				startActivity(myIntent);
				Log.i(LOG_TAG, "will finish GetCaptcha");
				appManager.finishActivity(GetCaptcha.this);
    		}
    		else 
    		{
    			// Every non-zero code leads to the same network-error dialog.
    			Log.e(LOG_TAG, "get captcha failed, error_code=" + errorCode);
    			new AlertDialog.Builder(GetCaptcha.this) //
				.setIcon(getResources().getDrawable(R.drawable.login_error_icon)) //
				.setTitle(R.string.get_captcha_failed_title) //
				.setMessage(R.string.network_error_reminder) //
				.create().show();	
			}
    	}		
    }
	
	@Override
 	public boolean onOptionsItemSelected(MenuItem item) 
 	{		
 		// Handle item selection
		Log.d(LOG_TAG, "onOptionsItemSelected. id=" + item.getItemId());
 		switch (item.getItemId()) 
 		{ 		
 			// The action-bar home button closes this screen through AppManager; other items go to
 			// the default handling.
 			case android.R.id.home:
 				appManager.finishActivity(this);
 				return true;
 			default:
 		    	return super.onOptionsItemSelected(item);
 		}
 	} 	
}
