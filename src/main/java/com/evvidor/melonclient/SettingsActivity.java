/*
 * Shows a settings panel whose entries each open another screen and then close this one through
 * AppManager. Touches outside the panel reach onTouchEvent and close it, while taps on the panel
 * itself show a hint toast instead. clickQuit stops MessageService, clears the login flag and asks
 * AppManager to exit the app.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.contacts.AddressBook;
import com.evvidor.melonclient.contacts.BlackList;
import com.evvidor.melonclient.contacts.Person;
import com.evvidor.melonclient.messageservice.MessageService;

import java.util.ArrayList;

public class SettingsActivity extends Activity {
	
	static final String LOG_TAG = SettingsActivity.class.getSimpleName();

	
	LinearLayout dialog;
	// 当前黑名单
	private ArrayList<Person> currentBlackList = new ArrayList<Person>();
	private AppManager appManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		this.dialog = (LinearLayout) this.findViewById(R.id.main_dialog_layout);
		// Giving the panel a click listener makes it consume taps, so they don't fall through to
		// onTouchEvent and close the window.
		this.dialog.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();				
			}
		});
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch event not consumed by a view, starting with the first down event, finishes the
		// activity.
		appManager.finishActivity(this);
		return true;
	}
	
	public void clickAccountManage(View v){
		Intent intent = new Intent();
		intent.setClass(SettingsActivity.this, AccountManage.class);
		startActivity(intent);
		// Each entry starts its target first and then finishes this panel, so the panel doesn't
		// stay behind the new screen.
		appManager.finishActivity(this);
	}
	
	public void clickAddressBlock(View v){
		Intent intent = new Intent();
		intent.setClass(SettingsActivity.this, AddressBook.class);
		startActivity(intent);
		appManager.finishActivity(this);
	}
	
	public void clickBlacklist(View v){
		Intent intent = new Intent();
		intent.setClass(SettingsActivity.this, BlackList.class);
		// Sends currentBlackList, which is created empty when the activity is built, under the
		// currentSharedPerson key.
		intent.putParcelableArrayListExtra("currentSharedPerson",
				currentBlackList);
		startActivity(intent);
		appManager.finishActivity(this);
	}
	
	public void clickSystemConfig(View v){
		Intent intent = new Intent();
		intent.setClass(SettingsActivity.this, SystemConfig.class);
		startActivity(intent);
		appManager.finishActivity(this);	}
	
	public void clickSuggestionFeedback(View v){
		Intent intent = new Intent();
		intent.setClass(SettingsActivity.this, SuggestionFeedback.class);
		startActivity(intent);
		appManager.finishActivity(this);	}
	
    /**
     * Stop the MessageService and exit the app.
     * @param v
     */
	public void clickQuit(View v){
        Log.d(LOG_TAG, "stop MessageService...");
        Intent intent = new Intent(this, MessageService.class);
        // The service is stopped before the login flag is cleared and the app exits.
        stopService(intent);
        // Mark the user as logged out
        AppConfig.setLoginStatus(getApplicationContext(), false);
        appManager.AppExit(getApplicationContext());
	}
}
