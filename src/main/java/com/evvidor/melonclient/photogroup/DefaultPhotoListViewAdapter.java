/*
 * Lays out a photo group's images in rows of two inside a list view. For each row it takes layout
 * sizes from each image's pixel dimensions and passes them with the screen width to
 * ImageLayoutHelper. It then trims margins between images and rows, and loads the pictures through
 * Universal Image Loader. Tapping an image opens PhotoViewPagerActivity with the whole image list
 * and that image's index.
 */
package com.evvidor.melonclient.photogroup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evvidor.melonclient.R;
import com.evvidor.melonclient.photogroup.PhotoGroupItem.ImageItem;
import com.evvidor.melonclient.photogroup.PhotoGroupItem.ImageItemList;
import com.evvidor.melonclient.photometa.PhotoMeta;

import java.util.ArrayList;
import java.util.List;

public class DefaultPhotoListViewAdapter extends BaseAdapter {
	public class ImageClickListener implements OnClickListener {
		private final Context context;
		private final ImageItemList imageItemList;
		private final int position;

		/**
		 * The position is the index in the full image list, not the row number, so the pager can
		 * open on the tapped image.
		 */
		public ImageClickListener(Context context, int position, List<ImageItem> images) {
			this.context = context;
			this.position = position;
			this.imageItemList = new ImageItemList(images);
		}

		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			// The pager activity reads the list and start index back under these two keys.
			bundle.putSerializable("ImageItemList", imageItemList);
			bundle.putInt("position", position);

			Intent intent =new Intent();
			intent.putExtras(bundle);
			intent.setClass(context, PhotoViewPagerActivity.class);
			
			context.startActivity(intent);
		}

	}

	/**
	 * Each row has two image slots; a row holding one image leaves the second slot hidden.
	 */
	private static class PhotoZone {
		ImageView[] imageViews;

		PhotoZone() {
			imageViews = new ImageView[2];
		}

		/**
		 * Hides both slots so a recycled row that previously showed two images does not keep a
		 * stale second picture.
		 */
		void Reset() {
			for (int i = 0; i < imageViews.length; ++i) {
				imageViews[i].setVisibility(View.GONE);
			}

		}
	}

	private static class ViewHolder {
		PhotoZone photoZone;

		void Reset() {
			photoZone.Reset();
		}

	}

	private static final int MARGIN_SIZE = 5;

	private final List<ImageItem> images;
	private final LayoutInflater inflater;
	private final Context context;
	private final DisplayImageOptions options;

	public DefaultPhotoListViewAdapter(Context context, PhotoGroupItem photoGroupItem) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		if (photoGroupItem.getPhotos() != null) {
			images = photoGroupItem.getPhotos().getImages();
		} else {
			images = null;
		}

		// Shows the empty drawable while loading, for an empty URI and on failure, and caches in
		// memory and on disk. RGB_565 uses 2 bytes per pixel, and IN_SAMPLE_INT decodes
		// downsampled by an integer factor.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty)
				.showImageForEmptyUri(R.drawable.empty).showImageOnFail(R.drawable.empty).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	public int getCount() {
		// Two images per row, rounded up: 5 images give 3 rows, 4 give 2, and no photos give 0.
		return images == null ? 0 : (images.size() + 1) / 2;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.photo_default_style, null);
			viewHolder = new ViewHolder();
			viewHolder.photoZone = new PhotoZone();
			viewHolder.photoZone.imageViews[0] = (ImageView) convertView
					.findViewById(R.id.friend_photo_overview_image_1);
			viewHolder.photoZone.imageViews[1] = (ImageView) convertView
					.findViewById(R.id.friend_photo_overview_image_2);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// Recycled rows are reset first; the last loop shows again only the slots this row
			// fills.
			viewHolder.Reset();
		}

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
		int screenWidth = wm.getDefaultDisplay().getWidth();
		
		List<LayoutParams> params = new ArrayList<LayoutParams>();
		int i = 0;
		// Row position p covers images 2p and 2p+1; with 5 images, row 2 has offset 4 and the loop
		// stops after a single image.
		int offset = position * 2;
		// ListView asks only for positions below getCount, which is 0 when images is null, so
		// images is set here.
		int imageNum = images.size();
		while (i + offset < imageNum && i < 2) {
			ImageView imageView = viewHolder.photoZone.imageViews[i];
			ImageItem imageItem = images.get(i + offset);
			LayoutParams param = getLayoutParams(imageView, imageItem);
			params.add(param);
			++i;
		}

		// The list may hold one or two params; the margin step below works on the params as they
		// are after this call.
		ImageLayoutHelper.adjustLayout4HorizontalImage(params, screenWidth);
		int paramNum = params.size();
		int count = getCount();
		for (i = 0; i < params.size(); ++i) {
			LayoutParams param = params.get(i);
			int marginRight = 0;
			// Every image except the last in its row gives up MARGIN_SIZE of width to a right
			// margin, so the row keeps its total width; 300 becomes 295 plus 5.
			if (i != paramNum - 1) {
				param.width = param.width - MARGIN_SIZE;
				marginRight = MARGIN_SIZE;
			}

			int marginBottom = 0;
			// Every row except the last gives up MARGIN_SIZE of height to a bottom margin, leaving
			// the last row flush with the list end.
			if (position != count - 1) {
				param.height = param.height - MARGIN_SIZE;
				marginBottom = MARGIN_SIZE;
			}
			
			param.setMargins(0, 0, marginRight, marginBottom);

		}

		// Bounded by params.size(), so only slots that have an image are shown, loaded and made
		// clickable.
		for (i = 0; i < params.size(); ++i) {
			ImageView imageView = viewHolder.photoZone.imageViews[i];
			imageView.setLayoutParams(params.get(i));
			imageView.setVisibility(View.VISIBLE);

			ImageLoader.getInstance().displayImage(images.get(i + offset).getUrl(), imageView, options);

			imageView.setOnClickListener(new ImageClickListener(context, offset + i, images));
		}
		return convertView;
	}

	private LayoutParams getLayoutParams(ImageView imageView, ImageItem imageItem) {
		// Writes the photo's pixel size into the view's current params object first, then copies
		// it into new LinearLayout params for the layout step.
		ViewGroup.LayoutParams param = imageView.getLayoutParams();
		PhotoMeta photoMeta = imageItem.getPhotoMeta();
		param.width = photoMeta.getPixelWidth();
		param.height = photoMeta.getPixelHeight();
		return new LinearLayout.LayoutParams(param);
	}
}
