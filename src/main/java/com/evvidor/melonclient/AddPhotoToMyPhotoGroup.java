/*
 * Shows the photos chosen for an existing photo group in a grid. The photos, the group id and the
 * account are handed to an ImgsUploadProgressAdapter together with a UI-thread Handler. The file
 * list and group id come from the launching intent's extras. Tapping the finish item rereads the
 * group's metadata. When that succeeds, the local copy is refreshed and the app moves to
 * MainActivityMyShared.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.selectmorepictures.ImgsUploadProgressAdapter;
import com.evvidor.melonclient.view.PhotoGridView;

import java.util.ArrayList;

public class AddPhotoToMyPhotoGroup extends Activity {
	private static final String LOG_TAG = AddPhotoToMyPhotoGroup.class.getSimpleName();
	private String account;

	private MelonMetaData mMetaData;
	private AppManager appManager;
	ArrayList<String> listFile;
	PhotoGridView imgGridView;
	ImgsUploadProgressAdapter imgsAdapter;
	String photoGroupIdNeedAddPhoto;

	/**
	 * The Handler is created during construction on the UI thread, so it is bound to the main
	 * looper. It is passed to the grid adapter.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_photo_to_my_photo_group);

		listFile = new ArrayList<String>();
		Bundle bundle = this.getIntent().getExtras();
		// Missing extras are only logged, so the file list stays empty and
		// photoGroupIdNeedAddPhoto stays null.
		if (bundle != null) {
			if (bundle.getStringArrayList("files") != null) {
				listFile = bundle.getStringArrayList("files");
			} else {
				Log.e(LOG_TAG, "get files list from ImgsActivity sendFiles is null");
			}
			if (bundle.getString("photoGroupId") != null) {
				photoGroupIdNeedAddPhoto = bundle.getString("photoGroupId");
			} else {
				Log.e(LOG_TAG, "get string photoGroupId is null");
			}
		} else {
			Log.e(LOG_TAG, "get bundle is null");
		}

		imgGridView = (PhotoGridView) this.findViewById(R.id.photo_grid_view);
		account = AppConfig.getAccountName(this);
		imgsAdapter = new ImgsUploadProgressAdapter(this, handler, imgGridView, listFile, photoGroupIdNeedAddPhoto,
		    account);
		imgGridView.setAdapter(imgsAdapter);
		mMetaData = MelonMetaData.GetInstance(account);

		// add activity to AppManager
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return MenuChoice(item);
	}

	private boolean MenuChoice(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case 0:
			// Need to update photoGroup's meta information.
			UpdatePhotoGroupMeta();
			result = true;
			break;
		}
		return result;
	}

	public void GotoMyShared() {
		Intent intent = new Intent(this, MainActivityMyShared.class);
		startActivity(intent);
		appManager.finishActivity(this);
	}

	/**
	 * Reads photoGroup's meta information; on success goes to my shared.
	 */
	public void UpdatePhotoGroupMeta() {
		// Update PhotoGroup's meta information.
		ReadMyPhotoGroupMetaCallback userCallback = new ReadMyPhotoGroupMetaCallback();
		Log.d(LOG_TAG, "readMyPhotoGroupMeta start in ReadMyPhotoGroupMetaCallback");
		// This requires the photoGroupId extra, because Long.parseLong throws
		// NumberFormatException when the value is null or not a decimal number.
		mMetaData.readMyPhotoGroupMeta(Long.parseLong(photoGroupIdNeedAddPhoto), userCallback);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		CreateMenu(menu);
		return true;
	}

	private void CreateMenu(Menu menu) {
		int idx = 0;
		// add finish action
		MenuItem miFinish = menu.add(Menu.NONE, idx, idx, R.string.finish_text);
		miFinish.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	/**
	 * Code 0 refreshes the local group meta before navigating. Code 1 is logged and the screen
	 * stays open. Other codes do nothing.
	 */
	public class ReadMyPhotoGroupMetaCallback implements MelonMetaData.Callback {
		@Override
		public void complete(int errorCode) {
			switch (errorCode) {
			case 0:
				// update photoGroup local meta
				mMetaData.readMyPhotoGroupMeta(account, false);
				// Go to MyShared
				GotoMyShared();
				break;
			case 1:
				Log.e(LOG_TAG, "update my shared finished, ReadMyPhotoGroupMeta failed");
				break;
			}
		}
	}
}
