/*
 * Click handler for a get-captcha button: each click clears the captcha field, disables the button
 * and posts a GetCaptchaRequest for the phone and purpose fixed at construction. On success the
 * callback shows a toast and starts the TimeCount; on any failure it enables the button again and
 * shows a failure toast.
 */
package com.evvidor.melonclient;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.utils.TimeCount;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

class GetCaptchaButtonClickListener implements View.OnClickListener 
{
	private Context curContext;
	TimeCount timeCount;
	private TextView cpatchaTextView;
	private Button getCaptchaButton;
	private String phoneNum;
	private String purpose;

	public GetCaptchaButtonClickListener(Context context, TimeCount iTimeCount, 
			TextView captcha, Button getCaptcha, String phoneWithCountryCode, String captchaPurpose) 
	{
		curContext = context;
		timeCount = iTimeCount;
		cpatchaTextView = captcha;
		getCaptchaButton = getCaptcha;
		// Copies of the given strings; the phone is sent unchanged as the request's phone field.
		phoneNum = new String(phoneWithCountryCode);
		purpose = new String(captchaPurpose);
	}

	@Override
	public void onClick(View v) 
	{
		cpatchaTextView.setText("");
		// The button stays disabled until the callback runs, so repeated clicks can't send
		// overlapping requests; after a success this class leaves it disabled and only starts
		// timeCount.
		getCaptchaButton.setClickable(false);
	
     	Map<String, String> map = new HashMap<String, String>();
     	map.put("Melon-Proto", "GetCaptchaRequest");	     	
     	
     	map.put("phone", phoneNum);
     	map.put("purpose", purpose);
     	
     	final JSONObject josnObject = JSONObject.fromObject(map);     	
     	GetCaptchaCallback getCaptchaCallback = new GetCaptchaCallback();
     	
     	final LoginClient loginClient = LoginClient.GetInstance("http://photos.example:10000");
     	loginClient.PostRequest(josnObject, getCaptchaCallback);		
	}
	
	private class GetCaptchaCallback implements LoginClient.Callback
    {
    	@Override
    	public void complete(int errorCode)
    	{
    		if (errorCode == 0)
    		{
    			Toast.makeText(curContext, R.string.captcha_sent_reminder, Toast.LENGTH_LONG).show();
    			timeCount.start();    			
    		}			
    		else if (errorCode == LoginClient.ErrorCode.kServerUnReachable)
    		{
				getCaptchaButton.setClickable(true);
    			Toast.makeText(curContext, R.string.get_captcha_failed_reminder, Toast.LENGTH_LONG).show();
    		}
    		else 
    		{
				getCaptchaButton.setClickable(true);
    			Toast.makeText(curContext, R.string.get_captcha_failed_reminder, Toast.LENGTH_LONG).show();
			}
    	}		
    }
};
