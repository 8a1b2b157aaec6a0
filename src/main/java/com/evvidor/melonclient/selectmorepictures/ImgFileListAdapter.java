/*
 * Backs a list of photo folders, with one row per map holding the folder's name, image count and
 * cover image path. Rows are inflated once per position and kept in holderList instead of
 * recycling convertView. The cover is loaded with Universal Image Loader only while the
 * application allows image transfer.
 */
package com.evvidor.melonclient.selectmorepictures;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evvidor.melonclient.MyApplication;
import com.evvidor.melonclient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImgFileListAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, String>> listData;
	/**
	 * Inflated rows in the order they were first built; each list index is meant to equal the row
	 * position.
	 */
	private List<View> holderList;
	private static final String imgPath = "imgpath";
	private static final String fileCount = "filecount";
	private static final String fileName = "filename";
	/**
	 * Highest position inflated so far; -1 means no row has been built yet.
	 */
	private int index = -1;
	FileUtil util;
	
	private final DisplayImageOptions options;

	
	public ImgFileListAdapter(Context context,
			List<HashMap<String, String>> listdata) {
		this.context = context;
		listData = listdata;
		util = new FileUtil(context);
		holderList = new ArrayList<View>();
		// Placeholders cover the loading, empty and failed cases; RGB_565 uses 2 bytes per pixel
		// instead of ARGB_8888's 4, and IN_SAMPLE_INT shrinks by whole-number factors.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty).showImageForEmptyUri(R.drawable.empty)
				.showImageOnFail(R.drawable.empty).cacheInMemory(true)
				.cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		//选择图像窗口 Adapter中不做磁盘缓存
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A position already built reuses its stored row and ignores convertView; this lookup
		// matches only when new positions arrive one at a time in increasing order, as when
		// scrolling down from the top.
		if (position <= index) {
			holder = (Holder) holderList.get(position).getTag();
			convertView = holderList.get(position);
		} else {
			index = position;
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.imgfileadapter, null);
			holder.photoImgView = (ImageView) convertView
					.findViewById(R.id.filephoto_imgview);
			holder.fileCountTextView = (TextView) convertView
					.findViewById(R.id.filecount_textview);
			holder.fileNameTextView = (TextView) convertView
					.findViewById(R.id.filename_textview);
			// 设置标签
			convertView.setTag(holder);
			holderList.add(convertView);
		}
		holder.fileNameTextView.setText(listData.get(position).get(fileName));
		holder.fileCountTextView.setText(listData.get(position).get(fileCount));
		//设置图片
		final Activity activity = (Activity) this.context;
		MyApplication app =  (MyApplication) activity.getApplication();
		
		String curImageUrl = "file://"+this.listData.get(position).get(imgPath);		
		if (app.isUploadAndDownloadImage()) {
			ImageLoader.getInstance().displayImage(curImageUrl, holder.photoImgView, options);			
		}else{
			// With transfer turned off no cover is requested, and the loader's memory and disk
			// caches are emptied on every row bind.
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
		}	
		
		return convertView;
	}
	class Holder {
		public ImageView photoImgView; // 图片
		public TextView fileNameTextView; // 图片所在文件夹名称
		public TextView fileCountTextView; // 文件夹下面的图片数目
	}
}
