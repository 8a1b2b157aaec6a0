/*
 * Splash screen that, after a one-second delay, loads the phone's address book into AppConfig. It
 * then routes to registration, login or the main screen depending on the stored account name and
 * login status, and finishes itself.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.contacts.AddressBookProvider;
import com.evvidor.melonclient.contacts.Person;
import com.evvidor.melonclient.sdk.LoginClient;

import java.util.ArrayList;

public class Appstart extends Activity {
	static final String LOG_TAG = Appstart.class.getSimpleName();

	private AppManager appManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.appstart);

		// wait 1s to display appstart pages
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Context context = getApplicationContext();

				// get contacts
				AddressBookProvider addressBookProvider = new AddressBookProvider(getApplicationContext());
				ArrayList<Person> contactBook = addressBookProvider.getAddressBook();
				AppConfig appConfig = AppConfig.getAppConfig(getApplicationContext());
				appConfig.setContactBook(contactBook);

				// judge whether user login or not
				// read account from preferences
				if ("".equals(AppConfig.getAccountName(Appstart.this))) {
					// current account isn't register yet, so user need to
					// register an account firstly
					Intent intent = new Intent(Appstart.this, RegisterNewAccountFirstStep.class);
					startActivity(intent);
				} else {
					// judge whether current account has been login successfully
					// or not
					boolean isLogined = AppConfig.getLoginStatus(context);
					if (!isLogined) {
						// current account hasn't login, so let the account to
						// login
						Intent intent = new Intent(Appstart.this, Login.class);
						startActivity(intent);
					} else {
						// get userId, credential, indexserverendpoint from
						// preferences
						String userId = AppConfig.getUserId(context);
						String credential = AppConfig.getCredential(context);
						String indexServerEndPoint = AppConfig.getIndexServerEndPoint(context);
						// initialze login client with endpoint
						LoginClient loginClient = LoginClient.GetInstance("http://server.example:10000");
						loginClient.setUserId(userId);
						loginClient.setCredential(credential);
						loginClient.setEndPoint(indexServerEndPoint);
						// goto main activity
						Intent intent = new Intent(Appstart.this, MainActivityFriendShared.class);
						startActivity(intent);
					}
				}

				// finish current activity
				appManager.finishActivity(Appstart.this);
			}
		}, 1000);

		// add activity to AppManager
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}

}
