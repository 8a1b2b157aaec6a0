/*
 * Feeds a thumbnail grid from a list of image items and shows no more than imageMaxShowNum of
 * them. Each cell loads its thumbnail URL through Universal Image Loader, with a placeholder and
 * memory and disk caching. A flag on MyApplication is checked on every bind. When it is set, the
 * thumbnail is requested; when it is off, both image caches are cleared instead and no image is
 * requested. The loading listeners only log each request's lifecycle.
 */
package com.evvidor.melonclient.photogroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.evvidor.melonclient.MyApplication;
import com.evvidor.melonclient.R;
import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.file.FileOperator;

import java.util.List;

public class PhotoGridViewAdapter extends BaseAdapter {
	
	private static final String LOG_TAG = PhotoGridViewAdapter.class.getSimpleName();


	private final Context context;
	
	private final LayoutInflater inflater;
	
	private final List<PhotoGroupItem.ImageItem> images;

	private final int imageMaxShowNum;
	
	/**
	 * The empty drawable stands in while loading, for a null or empty URL, and on failure; RGB_565
	 * uses two bytes per pixel, and IN_SAMPLE_INT decodes down by whole-number sample factors.
	 */
	private final DisplayImageOptions options;

	private final FileOperator myFileOperator;

	private String account;
	
	/**
	 * Without a limit, every image in the list gets a cell.
	 */
	public PhotoGridViewAdapter(Context context, List<PhotoGroupItem.ImageItem> images) {
		this(context, images, Integer.MAX_VALUE);
	}
	
	public PhotoGridViewAdapter(Context context, List<PhotoGroupItem.ImageItem> images, int imageMaxShowNum) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.images = images;
		this.imageMaxShowNum = imageMaxShowNum;
		
		this.options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty)
		.showImageForEmptyUri(R.drawable.empty)
		.showImageOnFail(R.drawable.empty)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();

		account = AppConfig.getAccountName(context);
		// A file operator for this account is passed to each loading listener.
		myFileOperator = FileOperator.GetInstance(account);
	}

	@Override
	public int getCount() {	
		int imageNum = images.size();
		// The count is the smaller of the list size and the limit: seven images with a limit of
		// four gives 4, and two images gives 2.
		if(imageNum >= imageMaxShowNum) {
			imageNum = imageMaxShowNum;
		}
		return imageNum;
	}

	@Override
	public Object getItem(int position) {
		
		// Positions below getCount are below the list size, so the modulo returns the same index.
		return images.get(position % images.size());
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		if(convertView == null) {
			
			convertView = inflater.inflate(R.layout.shared_photo_grid_item, null);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.image = (ImageView)convertView.findViewById(R.id.shared_photo);
			
			convertView.setTag(viewHolder);
		}
		
		ViewHolder viewHolder = (ViewHolder)convertView.getTag();
		
		PhotoGroupItem.ImageItem imageItem = images.get(position % images.size());
		String curImageThumbnailUrl = imageItem.getThumbnailUrl();
		
		Log.d(LOG_TAG, "curImageThumbnailUrl=" + curImageThumbnailUrl);

		
		// The constructor takes any Context, but getView casts it here, so the adapter has to be
		// built with an Activity.
		Activity activity =(Activity)context;
		MyApplication ac = (MyApplication) activity.getApplication();
		if(ac.isUploadAndDownloadImage()) {
			// Cached thumbnails come from memory or disk before any network fetch, because of the
			// options built in the constructor.
			ImageLoader.getInstance().displayImage(curImageThumbnailUrl, viewHolder.image, options, new MyImageLoadingListener(myFileOperator, imageItem), new MyImageLoadingProgressListener());
		} else {
			// image loading is turned off, so drop cached images
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
		}

		return convertView;
	}

	
	/**
	 * Static, so it holds no reference to the adapter; it stores the file operator and image item
	 * but only logs the URI.
	 */
	private static class MyImageLoadingListener implements ImageLoadingListener {
		
		private FileOperator myFileOperator;
		
		private PhotoGroupItem.ImageItem imageItem;
		
	    MyImageLoadingListener(FileOperator myFileOperator, PhotoGroupItem.ImageItem imageItem) {
            this.myFileOperator = myFileOperator;
            this.imageItem = imageItem;
        }

        @Override
		public void onLoadingCancelled(String imageUri, View view) {
			Log.w(LOG_TAG, "load image canceled, url:" + imageUri);
			
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			Log.i(LOG_TAG, "load image completed, url:" + imageUri);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// A failure may have no cause, so the log falls back to the failure type.
			Throwable cause = failReason.getCause();
			Log.e(LOG_TAG, "load image failed, url:" + imageUri +", reason:" + (cause != null ? cause.getMessage() : failReason.getType()));
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			Log.i(LOG_TAG, "start load image, url:" + imageUri);
		}	
	}
	
	/**
	 * Passed on every display call; its progress callback does nothing.
	 */
	public static class MyImageLoadingProgressListener implements ImageLoadingProgressListener {

		@Override
		public void onProgressUpdate(String imageUri, View view, int current, int total) {
		}
	}
	
	private class ViewHolder {
		ImageView image;
	}
	
}
