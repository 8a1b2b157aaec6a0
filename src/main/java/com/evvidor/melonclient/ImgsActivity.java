/*
 * Shows the images of one folder in a grid, lets the user pick up to Constant.MAX_UPLOAD_PHOTO_NUM
 * of them, moves the picks into the photo group's uploading folder and opens
 * AddPhotoToMyPhotoGroup with the new paths. onCreate needs the extras "data" (a FileTraversal)
 * and "photoGroupId". A selection is held in three places that must change together: fileList
 * holds the paths, selectLayout holds the thumbnail strip, and hashImage maps grid position to
 * thumbnail. onItemClickClass adds or removes a selection when a grid cell is tapped, and
 * ImgOnclick removes one when its thumbnail is tapped. The upload menu item (id 0) runs sendFiles.
 */
package com.evvidor.melonclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.constant.Constant;
import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.selectmorepictures.FileTraversal;
import com.evvidor.melonclient.selectmorepictures.FileUtil;
import com.evvidor.melonclient.selectmorepictures.ImgCallBack;
import com.evvidor.melonclient.selectmorepictures.ImgsAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class ImgsActivity extends Activity {

	ImgsAdapter imgsAdapter;
	GridView imgGridView;
	/**
	 * Keyed by grid position, so unchecking a grid cell can find and remove its thumbnail from the
	 * strip.
	 */
	HashMap<Integer, ImageView> hashImage;
	/**
	 * Kept so the home item can pass the same extras back to ImgFileListActivity.
	 */
	Bundle bundle;
	LinearLayout selectLayout;
	RelativeLayout selectMetaInfoLayout;
	Button choseButton;
	ArrayList<String> fileList;
	ArrayList<String> uploadingFileList;
	FileUtil fileUtil;
	FileTraversal fileTraversal;
	FileOperator fileOperator;
	String photoGroupIdNeedAddPhoto;
	static final String LOG_TAG = ImgsActivity.class.getSimpleName();
	private AppManager appManager;

	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photogrally);

		imgGridView = (GridView) this.findViewById(R.id.gridView_file_list);

		bundle = getIntent().getExtras();

		// There is no null check: the extras and "data" must be present.
		fileTraversal = bundle.getParcelable("data");
		photoGroupIdNeedAddPhoto = bundle.getString("photoGroupId");

		imgsAdapter = new ImgsAdapter(this, fileTraversal.fileContent,
				onItemClickClass);
		imgGridView.setAdapter(imgsAdapter);

		selectMetaInfoLayout = (RelativeLayout) this
				.findViewById(R.id.select_meta_info_layout);
		selectLayout = (LinearLayout) this
				.findViewById(R.id.selected_image_layout);
		choseButton = (Button) this.findViewById(R.id.selected_button);

		// 记录选中图片的hashMap
		hashImage = new HashMap<Integer, ImageView>();
		// 记录用户选中的图片的文件路径
		fileList = new ArrayList<String>();
		uploadingFileList = new ArrayList<String>();
		fileUtil = new FileUtil(this);
		String account = AppConfig.getAccountName(this);
		// File operations are bound to the currently saved account name.
		fileOperator = FileOperator.GetInstance(account);
		
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}

	// 实例化滚动条内部内容的底层部分方法
	@SuppressLint("NewApi")
	public ImageView iconImage(String filepath, int Position, CheckBox checkBox)
			throws FileNotFoundException {
		// Thumbnails are square and sized from the meta layout's measured height minus 10, e.g. a
		// height of 90 gives 80 by 80.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				selectMetaInfoLayout.getMeasuredHeight() - 10,
				selectMetaInfoLayout.getMeasuredHeight() - 10);
		ImageView image = new ImageView(this);
		image.setLayoutParams(params);
		image.setBackgroundResource(R.drawable.imgbg);
		image.setAlpha(100.0F);
		// The bitmap reaches the view through imgCallBack, which sets it on the ImageView.
		fileUtil.imgExcute(image, imgCallBack, filepath);
		// Tapping the thumbnail deselects the photo and unchecks its grid checkbox.
		image.setOnClickListener(new ImgOnclick(filepath, checkBox));

		return image;
	}

	// 返回上一个页面
	public void tobreak(View view) {
		appManager.finishActivity(this);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return MenuChoice(item);
	}

	private boolean MenuChoice(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// Id 0 is the upload item added in CreateMenu.
		case 0:
			sendFiles();
			result = true;
			break;
		case android.R.id.home:
			Intent intent = new Intent(this, ImgFileListActivity.class);
			// The saved extras still hold "photoGroupId", so the folder list keeps the same target
			// group.
			intent.putExtras(bundle);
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

	private void CreateMenu(Menu menu) {
		// Item id 0 must match the case in MenuChoice.
		menu.add(0, 0, 0, R.string.upload_text).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	// 传递文件的方法
	public void sendFiles() {
		Intent intent = new Intent(this, AddPhotoToMyPhotoGroup.class);
		// With nothing selected, a dialog is shown and the user stays on this page.
		if (fileList.size() > 0) {
			String dstFullFolderPath = fileOperator.generateMyPhotoGroupUploadingPath(photoGroupIdNeedAddPhoto);
			// Cleared so that repeated uploads do not carry over earlier paths.
			uploadingFileList.clear();
			for(int i = 0; i < ImgsActivity.this.fileList.size(); ++i) {
				String fullFilePath = ImgsActivity.this.fileList.get(i);
				// Splits at the last separator, e.g. "/sdcard/DCIM/a.jpg" gives folder
				// "/sdcard/DCIM" and name "a.jpg".
				String srcFullFolderPath = fullFilePath.substring(0,
						fullFilePath.lastIndexOf(File.separator));
				String fileName = fullFilePath.substring(fullFilePath
						.lastIndexOf(File.separator) + 1);

				Log.d(LOG_TAG, "srcFolder="
						+ srcFullFolderPath + ", fileName=" + fileName
						+ "， dstFolder=" + dstFullFolderPath);
				if(fileOperator.moveUploadingPhoto(srcFullFolderPath,
						fileName, dstFullFolderPath)) {
					// Rebuilds the moved file's path from the name before its last dot plus a
					// fixed suffix and ".jpeg", e.g. "a.jpg" becomes "a" + suffix + ".jpeg" in the
					// destination folder.
					String dstFullFilePath = dstFullFolderPath + File.separator + fileName.substring(0, fileName.lastIndexOf("."))
							+ "_JZQ080" + ".jpeg";
					// A failed move is logged and left out, so the next page gets only files that
					// were moved.
					uploadingFileList.add(dstFullFilePath);
				} else {
					Log.e(LOG_TAG, "file operator move photos to uploading directory failed");
				}
				
			}
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("files", uploadingFileList);
			bundle.putString("photoGroupId", this.photoGroupIdNeedAddPhoto);
			intent.putExtras(bundle);
			startActivity(intent);
			// Finished so that Back from the upload page does not return to this grid.
			appManager.finishActivity(this);
		} else {
			new AlertDialog.Builder(this)
					.setIcon(
							getResources().getDrawable(
									R.drawable.login_error_icon))
					.setTitle(R.string.select_photo_title)
					.setMessage(R.string.not_selected_photo_reminder).create()
					.show();
		}

	}

	// 选择文件时GridView内部ImageView图片加载回调实例化
	ImgCallBack imgCallBack = new ImgCallBack() {
		@Override
		public void resultImgCall(ImageView imageview, Bitmap bitmap) {
			imageview.setImageBitmap(bitmap);
		}
	};

	// 选择文件时GridView内部ImageView点击事件回调实例化
	ImgsAdapter.OnItemClickClass onItemClickClass = new ImgsAdapter.OnItemClickClass() {
		@Override
		public void OnItemClick(View v, int Position, CheckBox checkBox) {
			// Position indexes fileTraversal.fileContent, the same list the adapter was built
			// from.
			final String filepath = fileTraversal.fileContent.get(Position);
			// The checkbox state decides whether this tap deselects or selects.
			if (checkBox.isChecked()) {
				checkBox.setChecked(false);
				selectLayout.removeView(hashImage.get(Position));
				fileList.remove(filepath);
				choseButton.setText("已选择(" + selectLayout.getChildCount() + ")张");
			} else {
				try {
					// The limit is counted from the thumbnail strip's children, which track
					// fileList one to one.
					if(selectLayout.getChildCount() >= Constant.MAX_UPLOAD_PHOTO_NUM) {
						new AlertDialog.Builder(ImgsActivity.this)
							.setIcon(
									getResources().getDrawable(
											R.drawable.login_error_icon))
							.setTitle(R.string.upload_photo_exceed_max_limit)
							.setMessage(R.string.upload_photo_exceed_max_limit).create()
							.show();
					} else {
						checkBox.setChecked(true);
						ImageView iconImage = iconImage(filepath, Position, checkBox);
						// Only a thumbnail that was built is recorded, so all three selection
						// stores grow together.
						if (iconImage != null) {
							hashImage.put(Position, iconImage);
							fileList.add(filepath);
							selectLayout.addView(iconImage);
							choseButton.setText("已选择(" + selectLayout.getChildCount()
									+ ")张");
						}
						Log.d(LOG_TAG, "#########ImgsAdapter.OnItemClickClass filePath="
								+ filepath);
					}
				} catch (FileNotFoundException e) {
					Log.e(LOG_TAG,
							"file not found in ImgsAdapter.OnItemClickClass", e);
				}
			}
		}
	};

	// 滚动条图标的点击事件方法实例化
	class ImgOnclick implements View.OnClickListener {
		String filepath;
		CheckBox checkBox;

		public ImgOnclick(String filepath, CheckBox checkBox) {
			this.filepath = filepath;
			this.checkBox = checkBox;
		}

		@Override
		public void onClick(View view) {
			// Undoes a grid selection from the strip side: the checkbox, the thumbnail and the
			// path are all cleared so the next grid tap selects again.
			checkBox.setChecked(false);
			selectLayout.removeView(view);
			choseButton.setText("已选择(" + selectLayout.getChildCount() + ")张");
			fileList.remove(filepath);

		}
	}
}
