/*
 * Handles search intents by filtering the current account's friend photo groups by substring and
 * showing the matches in a list. onCreate loads the account's MelonMetaData and handles the Intent
 * that launched the activity. onNewIntent replaces the stored Intent and runs the same path, so
 * later searches reuse this activity. Each search rebuilds matchedPhotoGroups and creates a new
 * FriendSharedPhotoOverviewAdapter, replacing the previous results.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.photogroup.FriendSharedPhotoOverviewAdapter;
import com.evvidor.melonclient.photogroup.PhotoGroupItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class SearchActivity extends Activity {
	
	private static final String LOG_TAG = SearchActivity.class.getSimpleName();
	
	private MelonMetaData mMetaData;
	private ListView searchResultListView;
	private FriendSharedPhotoOverviewAdapter friendSharedPhotoAdapter;
	private ArrayList<PhotoGroupItem> matchedPhotoGroups;
	private String account;
	private AppManager appManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_result);
		searchResultListView = (ListView) findViewById(R.id.search_result_list);
		account = AppConfig.getAccountName(this);
		// Metadata is fetched once per creation, for the account AppConfig reports at that moment;
		// searches delivered later through onNewIntent use the same instance.
		mMetaData = MelonMetaData.GetInstance(account);
		Log.d(LOG_TAG, "SearchActivity onCreate account is " + account);
		
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
		
		// get the intent when onCreate called
		handleIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(LOG_TAG, "SearchActivity onNewIntent begin");
		// setIntent keeps getIntent in step with the latest search for any later caller.
		setIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
		Log.d(LOG_TAG, "handleIntent query_type=" + intent.getAction());
		// get the query text from the intent
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// try to get the query string from the intent
			String query = intent.getStringExtra(SearchManager.QUERY);
			// search on the album and photo group names
			doSearch(query);
		}else{
			// Actions other than search only log; the list keeps its current adapter, or stays
			// empty on first launch.
			Log.e(LOG_TAG, "handleIntent unmatch action");
		}
	}
	
	private void doSearch(String queryStr) {
		Log.d(LOG_TAG, "query=" + queryStr);
		// search in the friends photo group list
		TreeSet<PhotoGroupItem> allPhotoGroups = this.mMetaData.getFriendsPhotoGroups();
		// display the result in the listView
		searchPhotoGroups(allPhotoGroups, queryStr);
		// Created after searchPhotoGroups has replaced matchedPhotoGroups, so the adapter holds
		// only this query's matches.
		friendSharedPhotoAdapter = new FriendSharedPhotoOverviewAdapter(this, matchedPhotoGroups, 0);
		Log.d(LOG_TAG, "doSearch setAdapter");
		searchResultListView.setAdapter(friendSharedPhotoAdapter);
		friendSharedPhotoAdapter.notifyDataSetChanged();
		Log.d(LOG_TAG, "doSearch finished");
	}
	
	/**
	 * Collects the photo groups whose name or album name contains the keyword
	 * into matchedPhotoGroups.
	 * @param photoGroups
	 * @param keyWord
	 * The keyword to be search
	 */
	private void searchPhotoGroups(TreeSet<PhotoGroupItem> photoGroups, String keyWord){
		matchedPhotoGroups = new ArrayList<PhotoGroupItem>();
		matchedPhotoGroups.clear();
		Iterator<PhotoGroupItem> it = photoGroups.iterator();
		while(it.hasNext()){
			PhotoGroupItem curPhotoGroup = it.next();
			String photoGroupName = curPhotoGroup.getPhotoGroupName();
			String albumName = curPhotoGroup.getAlbumName();
			Log.d(LOG_TAG, "current album is "+albumName+", pg is "+photoGroupName);
			// Case-sensitive substring match on either name; keyword Beach matches album Beach2
			// but not beach, and an empty keyword matches every group because every string
			// contains the empty string.
			if(photoGroupName.contains(keyWord) || albumName.contains(keyWord)){
				matchedPhotoGroups.add(curPhotoGroup);
				Log.d(LOG_TAG, "search keyword is "+keyWord+"; matched album is "+albumName+", pg is "+photoGroupName);
			}
		}
	}
}
