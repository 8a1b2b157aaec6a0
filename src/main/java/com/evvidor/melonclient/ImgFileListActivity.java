/*
 * Shows each local image folder as one list row and, when a row is tapped, hands that folder to
 * ImgsActivity for picking photos. onCreate reads the target photo group id from the launching
 * intent, asks FileUtil for the folder list, and turns each FileTraversal into a map of photo
 * count, first image path and folder name for ImgFileListAdapter. localList is kept as a field so
 * onItemClick can pass the FileTraversal at the tapped position; rows and list entries line up
 * because both come from the same list in the same order. The action-bar home item goes back to
 * MyPhotoGroupOperatePage with the original extras.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.selectmorepictures.FileTraversal;
import com.evvidor.melonclient.selectmorepictures.FileUtil;
import com.evvidor.melonclient.selectmorepictures.ImgFileListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImgFileListActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String LOG_TAG = ImgFileListActivity.class
			.getSimpleName();
	ImgFileListAdapter listAdapter;
	FileUtil fileUtil;
	List<FileTraversal> localList;
	String photoGroupIdNeedAddPhoto;
	private AppManager appManager;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 寻找，实例化当前的布局
		setContentView(R.layout.imgfilelist);
		// 获取当前的Intent传值
		Bundle bundle;
		bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing id is only logged; the page still opens and forwards a null
			// photoGroupIdNeedAddPhoto on the next tap.
			if (bundle.getString("photoGroupId") != null) {
				this.photoGroupIdNeedAddPhoto = bundle.getString("photoGroupId");
			} else {
				Log.e(LOG_TAG, "photo group id which need add photo is null");
			}
		} else {
			Log.e(LOG_TAG,
					"bundle which transfered by MyPhotoGroupOperatePage activity is null");
		}

		listView = (ListView) findViewById(R.id.photo_parent_directory_list);

		fileUtil = new FileUtil(this);

		// 获取所有的文件夹以及文件夹中的图片数据，并且设定想要展现的数据格式
		localList = fileUtil.LocalImgFileList();
		List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
		// A null folder list leaves listData empty, so the adapter shows no rows.
		if (localList != null) {
			for (int i = 0; i < localList.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("filecount", localList.get(i).fileContent.size() + "张");
				// The first path in the folder is the row's thumbnail.
				map.put("imgpath", localList.get(i).fileContent.get(0));
				map.put("filename", localList.get(i).fileName);
				listData.add(map);
			}
		}
		listAdapter = new ImgFileListAdapter(this, listData);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

		// 加入到activity栈中
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 跳转到文件夹中选择图片的页面
		Intent intent = new Intent(this, ImgsActivity.class);
		// The incoming extras are copied first, so the bundle added below replaces any
		// "photoGroupId" already in them and adds the chosen folder as "data".
		intent.putExtras(getIntent());
		Bundle bundle = new Bundle();
		bundle.putParcelable("data", localList.get(position));
		bundle.putString("photoGroupId", photoGroupIdNeedAddPhoto);
		intent.putExtras(bundle);
		this.startActivity(intent);
		// This page is finished on leaving, and ImgsActivity's home item opens a new instance of
		// it.
		appManager.finishActivity(this);
	}

	// 当ActionBar上的项目被点击的时候执行
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return MenuChoice(item);
	}

	/**
	 * Only the home item is handled here; any other id returns false.
	 */
	private boolean MenuChoice(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MyPhotoGroupOperatePage.class);
			intent.putExtras(getIntent());
			this.startActivity(intent);
			appManager.finishActivity(this);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 创建选项菜单
		CreateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * No items are added, so the action bar keeps only the framework's own entries.
	 */
	private void CreateMenu(Menu menu) {
	}

}
