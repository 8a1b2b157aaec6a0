/*
 * Shows one photo group's images in a grid, downloading any remote images not yet stored locally
 * before building it, and lets the user select images, add photos, delete the selected photos or
 * the whole group, and open permission editing. onCreate compares local file names with the
 * group's remote image list and starts one asynchronous ImageLoader download per missing name.
 * Each saved download bumps a shared counter, and doLoadImagesToLocal builds the grid once the
 * counter equals the number requested, or at once when nothing is missing. Selection state
 * (fileList, hashImage, select_layout, choseButton) is shared by the grid click handler and the
 * thumbnail click handler. Deletions go through IndexClient with callbacks that remove local
 * files, refresh metadata and return to the MyShared page.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.photogroup.PhotoGroupItem;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.selectmorepictures.FileTraversal;
import com.evvidor.melonclient.selectmorepictures.FileUtil;
import com.evvidor.melonclient.selectmorepictures.ImgCallBack;
import com.evvidor.melonclient.selectmorepictures.ImgsAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.json.JSONObject;

public class MyPhotoGroupOperatePage extends Activity {
	static final String LOG_TAG = MyPhotoGroupOperatePage.class.getSimpleName();
	Button choseButton;
	RelativeLayout contextMenuClickLayout;
	/**
	 * Paths of the currently selected images in selection order; DeletePhoto turns these into the
	 * request's photo ids.
	 */
	ArrayList<String> fileList;
	GridView imgGridView;
	/**
	 * Grid position to the thumbnail added to select_layout, so deselecting a grid cell can find
	 * and remove its thumbnail.
	 */
	HashMap<Integer, ImageView> hashImage;
	FileUtil util;
	LinearLayout select_layout;
	RelativeLayout showSelectedRelativeLayout;
	/**
	 * Read from the intent extras; it forms the local folder "my_photo_groups/<id>" and is parsed
	 * as a long in UpdatePhotoGroupMeta.
	 */
	String photoGroupId;
	String account;
	FileOperator fileOperator;
	FileTraversal fileTraversal;
	PhotoGroupItem photoGroupItem;
	TextView showPhotosReminder;
	private IndexClient indexClient;
	private LoginClient loginClient;
	private MelonMetaData mMetaData;
	private AppManager appManager;
	private Bundle bundle;
	
	// image loader related params
	private DisplayImageOptions options;
	/**
	 * How many remote images were missing locally; set once in onCreate before any download starts
	 * and compared against loadedImagesNum.
	 */
	private int needLoadImagesNum = 0;
	/**
	 * Counts downloads that completed and were written to disk; atomic so increments from separate
	 * listener callbacks are not lost.
	 */
	private final AtomicInteger loadedImagesNum = new AtomicInteger(0);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_group_operate_page);
		
		showPhotosReminder = (TextView)findViewById(R.id.show_photos_of_this_photogroup);
		imgGridView = (GridView) findViewById(R.id.gridView_listPhotoGroup);
		// Extras must be present and carry "photoGroupId" and "account"; both are used unchecked
		// below.
		bundle = getIntent().getExtras();
		photoGroupId = bundle.getString("photoGroupId");
		account = bundle.getString("account");
		// The group description passed by the caller; it is dereferenced without a null check
		// below.
		photoGroupItem = (PhotoGroupItem)getIntent().getSerializableExtra(("PhotoGroupItem"));

		// Failed, empty and in-progress loads all show the same empty drawable; RGB_565 uses 2
		// bytes per pixel, and IN_SAMPLE_INT downsamples by an integer factor to limit memory.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty)
				.showImageForEmptyUri(R.drawable.empty)
				.showImageOnFail(R.drawable.empty)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565) 
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();

        // Per-account file store, used to write downloaded photos and delete local copies after
        // server deletes.
        fileOperator = FileOperator.GetInstance(account);
		util = new FileUtil(this);		
		String photoGroupFolder = "my_photo_groups/" + photoGroupId;		
        loginClient = LoginClient.GetInstance("http://api.service.example:10000");
        // The index service address is derived from the login client's endpoint, so the login
        // client must be set up first.
        indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());
        appManager = AppManager.getAppManager();
        // Registering lets appManager.finishActivity close this page when navigating away.
        appManager.addActivity(this);
        mMetaData = MelonMetaData.GetInstance(account);
        
		// check if the photos are all local...
        List<String> localImagesName = util.getFileNameInDir(account, photoGroupFolder);
        // Keyed by bare file name, so two remote images with the same name collapse into one
        // download and the later URL wins.
        HashMap<String, String> imageName2Url = new HashMap<String, String>();
        	
        if (photoGroupItem.getPhotos() != null) {
        	Log.d(LOG_TAG, "local images number=" + localImagesName.size() + ", remote images number=" + photoGroupItem.getPhotos().getImages().size());
        	
        	List<PhotoGroupItem.ImageItem> remoteImages = photoGroupItem.getPhotos().getImages();
        	for (int idx = 0; idx < remoteImages.size(); idx++) {
        		PhotoGroupItem.ImageItem curImage = remoteImages.get(idx);
        		String curImagePath = curImage.getName();
        		// Keeps the text after the last "/", e.g. "a/b/c.jpg" gives "c.jpg"; with no slash
        		// lastIndexOf is -1 and the whole string is kept.
        		String curImageName = curImagePath.substring(curImagePath.lastIndexOf("/") + 1);        		
        	    // not local, insert to the table
    			if (!localImagesName.contains(curImageName)) {
    				String curImageUrl = curImage.getUrl();
    				imageName2Url.put(curImageName, curImageUrl);
    			}
        	}
        	
        	// Set before any download starts, so the listener's completion check compares against
        	// the final target.
        	needLoadImagesNum = imageName2Url.size();

        	// there are non-existed images in local storage 
        	if (needLoadImagesNum > 0) {
        		// now load images url to local
        		Iterator<String> iter = imageName2Url.keySet().iterator();
        		
        		while (iter.hasNext()) {
        			String loadImageName = iter.next(); 
        			
        			String loadImageUrl = imageName2Url.get(loadImageName);
        			
        			Log.d(LOG_TAG, "load image, url=" + loadImageUrl);
        			
     			    // Asynchronous; each listener carries its folder and name so the bitmap is
     			    // saved under the right file.
     			    ImageLoader.getInstance().loadImage(loadImageUrl, 
     			    								options, 
     			    								new MyImageLoadingListener(photoGroupFolder, loadImageName));
        		}
        	}
        	else {
        		// all images are ready
        		Log.d(LOG_TAG, "needLoadImagesNum is 0");
        		// Every remote image already exists locally, so the grid is built immediately.
        		doLoadImagesToLocal();
        	}        	
        }
        else {
        	// In this case no grid adapter is set and the selection fields stay unset.
        	Log.e(LOG_TAG, "photoGroupItem.getPhotos() is null");
        }

	}

	@SuppressLint("UseSparseArrays")
	public void doLoadImagesToLocal() {
		String photoGroupFolder = "my_photo_groups/" + photoGroupId;
        // Only the first FileTraversal is used; with none found an empty one is made, which gives
        // an empty grid.
        List<FileTraversal> data = util.photoGroupImgFileList(account, photoGroupFolder);
        Log.d(LOG_TAG, "doLoadImagesToLocal photoGroupImgFileList FileTraversal data.size()=" + data.size() + ", photoGroupFolder=" + photoGroupFolder);
        if (data.size()>0) {
            fileTraversal = data.get(0);
        }else {
            fileTraversal = new FileTraversal();
        }
        
        // onItemClickClass is a field initializer, so it already exists here; the grid click
        // handler relies on the views found below.
        imgsAdapter = new ImgsAdapter(this, fileTraversal.fileContent, onItemClickClass);
        imgGridView.setAdapter(imgsAdapter);
        contextMenuClickLayout = (RelativeLayout) findViewById(R.id.context_menu_click_layout);
        select_layout = (LinearLayout) findViewById(R.id.selected_image_layout);
        showSelectedRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_show_selected);
        
        choseButton = (Button) findViewById(R.id.meta_button);
        // Fresh selection state each time the grid is built.
        hashImage = new HashMap<Integer, ImageView>();
        fileList = new ArrayList<String>();
    }
	
	/**
	 * Error code 0 reloads local metadata and returns to the MyShared page; 1 only logs; any other
	 * code is ignored.
	 */
	public class ReadMyPhotoGroupMetaCallback implements MelonMetaData.Callback {
		public void complete(int errorCode) {
	        switch (errorCode) {
	        case 0:
	        	// load local persistent meta data
	    		mMetaData.readMyPhotoGroupMeta(account, false);
	    		// jump back to MyShared page
	    		GotoMyShared();
	            break;
	        case 1:
	    		Log.e(LOG_TAG, "update my shared finished, ReadMyPhotoGroupMeta failed");
	            break;
	        default:
	            break;
	        }
		}
	}
	
	/**
	 * Toggles a grid cell: a checked cell is unchecked and its thumbnail and path removed; an
	 * unchecked cell is checked and gets a thumbnail and path. The button text shows the thumbnail
	 * count taken from select_layout, e.g. three thumbnails give "已选择(3)张".
	 */
	ImgsAdapter.OnItemClickClass onItemClickClass = new ImgsAdapter.OnItemClickClass() {
		public void OnItemClick(View v, int Position, CheckBox checkBox) {
			String filapath = fileTraversal.fileContent.get(Position);
			if(checkBox.isChecked()){
				checkBox.setChecked(false);
				select_layout.removeView(hashImage.get(Position));
				fileList.remove(filapath);
				choseButton.setText("已选择("+select_layout.getChildCount()+")张");
			}else{
				try {
					checkBox.setChecked(true);
					// The checkbox is checked before the thumbnail is built, so an exception here
					// leaves it checked with nothing recorded.
					ImageView imageView = iconImage(filapath, Position, checkBox);
					if(imageView != null){
						hashImage.put(Position, imageView);
						fileList.add(filapath);
						select_layout.addView(imageView);
						choseButton.setText("已选择("+select_layout.getChildCount()+")张");
					}
				} catch (FileNotFoundException e) {
					Log.e(LOG_TAG, "file not found exception", e);
				}
				
			}
		}
	};

	
	@SuppressLint("NewApi")
	public ImageView iconImage(final String filepath, final int index, final CheckBox checkBox) throws FileNotFoundException {
		// 自定义控件
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(showSelectedRelativeLayout.getMeasuredHeight()-10, showSelectedRelativeLayout.getMeasuredHeight()-10);
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(params);
			imageView.setBackgroundResource(R.drawable.imgbg);
			imageView.setAlpha(100.0f);
			// The bitmap is produced by util and delivered to imgCallBack, which sets it on this
			// view.
			util.imgExcute(imageView, imgCallBack, filepath);
			// Tapping a thumbnail in the strip deselects its image.
			imageView.setOnClickListener(new ImgOnclick(filepath, checkBox));
			return imageView;
	}
	
	/**
	 * Takes a View, the signature of a layout click handler; it closes this page through
	 * AppManager.
	 */
	public void tobreak(View view){
		appManager.finishActivity(this);
	}
	
	ImgCallBack imgCallBack = new ImgCallBack() {
		@Override
		public void resultImgCall(ImageView imageView, Bitmap bitmap) {
			imageView.setImageBitmap(bitmap);
		}
	};
	
	/**
	 * Removes the view it was clicked on directly rather than looking it up in hashImage, and
	 * unchecks the grid cell it was built for.
	 */
	class ImgOnclick implements View.OnClickListener{
			private final String filePath;
			private final CheckBox checkBox;
			public ImgOnclick(String filepath, CheckBox checkBox){
				this.filePath = filepath;
				this.checkBox = checkBox;
			}
			
			@Override
			public void onClick(View arg0) {
				checkBox.setChecked(false);
				select_layout.removeView(arg0);
				choseButton.setText("已选择("+select_layout.getChildCount()+")张");
				fileList.remove(filePath);
			}
		}

	ImgsAdapter imgsAdapter;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		CreateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Item ids 0 to 3 match the cases in MenuChoice; add and delete go in the action bar with
	 * text, while group delete and permissions stay in the overflow menu.
	 */
	private void CreateMenu(Menu menu)
	{
		MenuItem itemAddPhoto = menu.add(0, 0, 0, R.string.add_photo_menu_reminder);
		itemAddPhoto.setIcon(R.drawable.add);
		itemAddPhoto.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
		
		MenuItem itemDeletePhoto = menu.add(0, 1, 0, R.string.delete_photo_menu_reminder);
		itemDeletePhoto.setIcon(R.drawable.delete);
		itemDeletePhoto.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT); 

		MenuItem itemDeletePhotoGroup = menu.add(0, 2, 0, R.string.delete_photo_group_menu_reminder);
		itemDeletePhotoGroup.setIcon(R.drawable.folder_remove);
		itemDeletePhotoGroup.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); 

		MenuItem itemModifyPermission = menu.add(0, 3, 0, R.string.modify_permission_menu_reminder);
		itemModifyPermission.setIcon(R.drawable.modify_shared_permission);
		itemModifyPermission.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); 
	}
	
	@Override
	public boolean onMenuItemSelected(int featureID, MenuItem item)
	{
		return MenuChoice(item);
	}
	

	
    /**
     * Always returns true, so every item, including unknown ids, counts as handled; the home id
     * returns to MainActivityMyShared.
     */
    private boolean MenuChoice(MenuItem item)
    {
        switch(item.getItemId()) {
        case 0:
        	AddPhoto();
            break;
        case 1:
        	DeletePhoto();
            break;        
        case 2:
        	DeletePhotoGroup();
        	break;
        case 3:
        	ModifySharedPermissions();
        	break;
        case android.R.id.home:
        	Intent intent = new Intent();
    		intent.setClass(MyPhotoGroupOperatePage.this, com.evvidor.melonclient.MainActivityMyShared.class);
    		startActivity(intent);
    		appManager.finishActivity(this);
        	break; 
        default:
            break;
        }

        return true;
    }
    

    
    /**
     * Passes the same group extras to the picker screen and closes this page, so returning means
     * opening the group again.
     */
    private void AddPhoto() 
    {
		Bundle bundle = new Bundle();
		bundle.putString("photoGroupId", photoGroupId);
		bundle.putString("account",account);
		bundle.putSerializable("PhotoGroupItem", photoGroupItem);
		
		Intent intent = new Intent();        
    	intent.putExtras(bundle);		
		intent.setClass(MyPhotoGroupOperatePage.this, ImgFileListActivity.class);
		startActivity(intent);
		appManager.finishActivity(this);
    }
    
	/**
	 * Sends a DeletePhotoRequest carrying photo_group_id, the selected photo ids, user_id and
	 * token; with nothing selected it only shows a dialog.
	 */
	private void DeletePhoto() 
	{
		if (fileList != null && fileList.size()>0) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Melon-Proto", "DeletePhotoRequest");
            map.put("photo_group_id", photoGroupId);
            
            Set<String> photoIds = new HashSet<String>();
            HashSet<String> fileNames = new HashSet<String>();

            // Reloads metadata from local storage so the name-to-id map reflects the current group
            // contents.
            this.mMetaData.readMyPhotoGroupMeta(account, false);
            
            HashMap<String, HashMap<String, HashSet<String>>> PhotoNameToIdPerPhotoGroup =
            				mMetaData.GetPhotoNameToIdsPerPhotoGroup();
            
            // For this group, each file name maps to a set of server photo ids, so one selected
            // file can delete several ids.
            HashMap<String, HashSet<String>> photoNameToIds = PhotoNameToIdPerPhotoGroup.get(photoGroupId);

            for (int idx = 0; idx < fileList.size(); idx++) {
            	String filePath = fileList.get(idx);
            	// Selected paths are local files, so the name is the text after the last platform
            	// separator.
            	String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
            	Log.d(LOG_TAG, "delete file, fileName=" + fileName);
            	fileNames.add(fileName);
            	
            	HashSet<String> ids = photoNameToIds.get(fileName);
            	
            	// A name with no ids stops the loop; ids gathered so far are still sent, and this
            	// name is already in fileNames.
            	if (ids == null) {
            		Log.e(LOG_TAG, "photoNameToIds get failed, is null, fileName=" + fileName);
            		break;
            	}
            	
            	Iterator<String> iter = ids.iterator();
                while (iter.hasNext()) {
                	Log.d(LOG_TAG, "delete file, id=" + iter.next());
                }
                
                if (ids != null) {
                	photoIds.addAll(ids);
                }
            }

            map.put("photo_ids", photoIds);
            map.put("user_id", loginClient.getUserId());
            map.put("token", loginClient.getCredential());

            // json-lib turns the map into a JSON object, with the id set written as an array.
            JSONObject jsonObject = JSONObject.fromObject(map); 
            DeletePhotoCallback callback = new DeletePhotoCallback(photoGroupId, fileNames);
            indexClient.DeletePhotoWithCallback(jsonObject, callback);			
		}
		else {
			new AlertDialog.Builder(MyPhotoGroupOperatePage.this)
			.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
			.setTitle(R.string.select_photo_title)
			.setMessage(R.string.not_selected_photo_reminder)
			.create()
			.show();    
		}
	}

	/**
	 * Opens the MyShared list and closes this page.
	 */
	public void GotoMyShared()
	{
		Intent intent = new Intent();
		intent.setClass(MyPhotoGroupOperatePage.this, com.evvidor.melonclient.MainActivityMyShared.class);
		startActivity(intent);
		appManager.finishActivity(this);
	}
	
    public void UpdatePhotoGroupMeta(String photoGroupId)
    {	
    	// update persistent meta data
    	ReadMyPhotoGroupMetaCallback userCallback = new ReadMyPhotoGroupMetaCallback();
		Log.d(LOG_TAG, "readMyPhotoGroupMeta start in ReadMyPhotoGroupMetaCallback");
		// Asynchronous read for this group; ReadMyPhotoGroupMetaCallback does the navigation when
		// it finishes.
		mMetaData.readMyPhotoGroupMeta(Long.parseLong(photoGroupId), userCallback);
	}
    
	/**
	 * On success, deletes the local copy of each requested name from the group folder, then
	 * refreshes metadata, whose callback returns to MyShared; on failure, shows the error text for
	 * the code.
	 */
	public class DeletePhotoCallback implements IndexClient.Callback {
		private final String photoGroupId;
		private final HashSet<String> fileNames;
		public DeletePhotoCallback(String photoGroupId, HashSet<String> fileNames) {
			this.photoGroupId = photoGroupId;
			this.fileNames = fileNames;
		}

		@Override
		public void complete(int errorCode) {
			if (errorCode == 0) {				
				Log.d(LOG_TAG, "delete photo success");

				String folder = "my_photo_groups" + File.separator + photoGroupId;
				
				Object[] files = fileNames.toArray();
				for (int idx = 0; idx < files.length; idx++) {
					String fileName = (String)files[idx];
				    fileOperator.deleteFile(folder, fileName);
				}
				      
		        UpdatePhotoGroupMeta(photoGroupId);
			}
			else {
				new AlertDialog.Builder(MyPhotoGroupOperatePage.this)
                .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
                .setTitle(R.string.delete_photo_failed_title)
                .setMessage(getString(R.string.system_error_reminder) + IndexClient.ErrorCodeToString(errorCode))
                .create()
                .show();
			}

		}
	}
	
	/**
	 * On success, removes the group's whole local folder, reloads account metadata and returns to
	 * MyShared; on failure, shows a dialog.
	 */
	public class DeletePhotoGroupCallback implements IndexClient.Callback {
		private final String photoGroupId;
		public DeletePhotoGroupCallback(String photoGroupId) {
			this.photoGroupId = photoGroupId;
		}

		@Override
		public void complete(int errorCode) {
			if (errorCode == 0) {				
				Log.d(LOG_TAG, "delete photo group success");

				String folder = "my_photo_groups" + File.separator + photoGroupId;
				fileOperator.deleteDirectory(folder);      
 
		        mMetaData.readMyPhotoGroupMeta(account, false);

				GotoMyShared();
			}
			else {
				new AlertDialog.Builder(MyPhotoGroupOperatePage.this)
                .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
                .setTitle(R.string.delete_photo_group_failed_title)
                .setMessage(getString(R.string.system_error_reminder) + IndexClient.ErrorCodeToString(errorCode))
                .create()
                .show();
			}

		}
	}
	
	/**
	 * Sends the request at once with no confirmation step; all local cleanup happens in
	 * DeletePhotoGroupCallback.
	 */
	private void DeletePhotoGroup() 
	{
        Map<String, String> map = new HashMap<String, String>();
        map.put("Melon-Proto", "DeletePhotoGroupRequest");
        map.put("photo_group_id", photoGroupId);
        map.put("user_id", loginClient.getUserId());
        map.put("token", loginClient.getCredential());        
        JSONObject jsonObject = JSONObject.fromObject(map);
        DeletePhotoGroupCallback callback = new DeletePhotoGroupCallback(photoGroupId);
        indexClient.DeletePhotoGroupWithCallback(jsonObject, callback);	
	}

	/**
	 * Only the group item is passed, and this page stays open underneath.
	 */
	private void ModifySharedPermissions() 
	{	
		Bundle bundle = new Bundle();
		bundle.putSerializable("PhotoGroupItem", photoGroupItem);	
		
		Intent intent = new Intent();        
		intent.putExtras(bundle);		
		intent.setClass(MyPhotoGroupOperatePage.this, SharedFriendsInfoActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Saves each downloaded bitmap into the group folder and triggers grid building after the last
	 * expected save.
	 */
	private class MyImageLoadingListener implements ImageLoadingListener {
		private final String imageFolder;
		private final String imageName;
		MyImageLoadingListener(String folder, String name) {
			imageFolder = folder;
			imageName = name;
		}
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			Log.i(LOG_TAG, "start load image, url:" + imageUri);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			Log.e(LOG_TAG, "load image failed, url:" + imageUri + ", reason:" + failReason.getType(), failReason.getCause());
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// save bitmap to file
			String imageFileName = imageName.substring(imageName.lastIndexOf("/") + 1);
			Log.i(LOG_TAG, "load image completed, url:" + imageUri + ", imageFolder=" + imageFolder + ", imageName=" + imageName + ", imageFileName=" + imageFileName);
			
			fileOperator.writePhoto(imageFolder, imageFileName, loadedImage);
			
			// just the last thread will go to the following logic
			loadedImagesNum.incrementAndGet();
			// With e.g. 3 missing images, the grid is built when the third saved download makes
			// the count 3.
			if (loadedImagesNum.get() == needLoadImagesNum) {
				doLoadImagesToLocal();
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			Log.w(LOG_TAG, "load image canceled, url:" + imageUri);
		}
	}
}
