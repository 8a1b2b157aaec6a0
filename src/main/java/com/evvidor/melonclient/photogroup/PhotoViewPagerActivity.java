/*
 * Shows a group's photos in a full-screen browser. onCreate unpacks the image list and start index
 * from the intent, builds Universal Image Loader options and feeds a Gallery through
 * ImagePagerAdapter. Each page loads its URL with those options and hides its progress bar once
 * loading ends, whether it succeeded or failed. Selecting a page, and the initial position, update
 * choiceTips. The screen registers with AppManager so that app exit finishes it.
 */
package com.evvidor.melonclient.photogroup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evvidor.melonclient.R;
import com.evvidor.melonclient.app.AppManager;

import java.util.List;

/**
 * The photos of a group one per page, full screen, starting at the extra "position" of the extra
 * "ImageItemList"; choice_tips shows "page/pages".
 */
@SuppressWarnings("deprecation")
public class PhotoViewPagerActivity extends Activity {
	private List<PhotoGroupItem.ImageItem> images;
	private TextView choiceTips;
	private DisplayImageOptions options;
	private AppManager appManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why these calls come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo_view_pager);

		// The intent must carry an ImageItemList under "ImageItemList", as
		// PhotoGridViewItemClickListener puts it.
		images = ((PhotoGroupItem.ImageItemList) getIntent().getSerializableExtra("ImageItemList")).getImages();
		// Without the extra, browsing starts at the first photo.
		int position = getIntent().getIntExtra("position", 0);
		// Images are cached in memory and on disk and decoded as RGB_565, which takes half the
		// bytes per pixel of ARGB_8888, at a power-of-two sample size; empty URIs and failures
		// show R.drawable.empty.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty)
				.showImageOnFail(R.drawable.empty).cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		choiceTips = (TextView) findViewById(R.id.choice_tips);
		Gallery pager = (Gallery) findViewById(R.id.photo_view_pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showChoiceTips(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The tip is also set directly, so it is right from the first frame without waiting for
		// the selection callback.
		pager.setSelection(position);
		showChoiceTips(position);

		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}

	private void showChoiceTips(int position) {
		// Example: the third of eight photos shows 3/8, since position counts from zero.
		choiceTips.setText((position + 1) + "/" + images.size());
	}

	private class ImagePagerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled page keeps its inflated layout; only binding the image and the progress
			// bar is repeated.
			if (convertView == null) {
				convertView = LayoutInflater.from(PhotoViewPagerActivity.this).inflate(
						R.layout.photo_view_pager_image_zone, parent, false);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
			// final so that the loading listener below can reach this page's own bar.
			final View progressBar = convertView.findViewById(R.id.download_image_progress_bar);
			// the progress bar shows until the image is loaded or has failed
			ImageLoader.getInstance().displayImage(images.get(position).getUrl(), imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							progressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// A failed load also hides the bar, and the options show
							// R.drawable.empty in its place.
							progressBar.setVisibility(View.GONE);
						}
					});
			return convertView;
		}
	}
}
