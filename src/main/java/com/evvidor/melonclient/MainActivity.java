/*
 * Builds the main screen as a tab host with three tabs: friends-shared, my-shared and settings.
 * Each tab runs its own activity through an Intent rather than a view. The activity registers with
 * AppManager after the tabs are added, so it can be finished together with the others.
 */
package com.evvidor.melonclient;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TabHost;

import com.evvidor.melonclient.app.AppManager;

public class MainActivity extends TabActivity {

	/**
	 * Each constant serves as both the tab's tag and its indicator label.
	 */
	private static final String 	FRIENDS_SHARED_SPEC 	= "已共享";
	private static final String 	MY_SHARED_SPEC 			= "我的共享";
	private static final String 	SETTINGS_SPEC 			= "设置";

	private AppManager				appManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		TabHost tabHost = getTabHost();
		
		TabHost.TabSpec friendsShareSpec = tabHost.newTabSpec(FRIENDS_SHARED_SPEC);
		friendsShareSpec.setIndicator(FRIENDS_SHARED_SPEC, getResources().getDrawable(R.drawable.tab_friend_shared_pressed));
		Intent inboxIntent = new Intent(this, MainActivityFriendShared.class);
		friendsShareSpec.setContent(inboxIntent);

		TabHost.TabSpec mySharedSpec = tabHost.newTabSpec(MY_SHARED_SPEC);
		mySharedSpec.setIndicator(MY_SHARED_SPEC, getResources().getDrawable(R.drawable.tab_my_shared_pressed));
		Intent outboxIntent = new Intent(this, MainActivityMyShared.class);
		mySharedSpec.setContent(outboxIntent);

		TabHost.TabSpec settingSpec = tabHost.newTabSpec(SETTINGS_SPEC);
		// Unlike the other two tabs, the settings tab uses its normal icon rather than its pressed
		// one.
		settingSpec.setIndicator(SETTINGS_SPEC, getResources().getDrawable(R.drawable.tab_settings_normal));
		Intent profileIntent = new Intent(this, SettingsActivity.class);
		settingSpec.setContent(profileIntent);
		
		// Adding all TabSpec to TabHost
		tabHost.addTab(friendsShareSpec); // Adding friends_share tab
		tabHost.addTab(mySharedSpec); // Adding my_shared tab
		tabHost.addTab(settingSpec); // Adding settings tab

		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}
}
