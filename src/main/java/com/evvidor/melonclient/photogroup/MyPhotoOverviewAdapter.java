/*
 * Binds a list of photo groups to overview rows, one row per group. Each row shows the photo, like
 * and comment counts, the place and time of the first image, an optional topic, and a nested grid
 * of up to four thumbnails built by PhotoGridViewAdapter. Rows are recycled through a ViewHolder
 * kept in the view's tag, so getView rewrites every text field and the topic and photo-zone
 * visibility on each bind. Two listeners leave the row: the operate icon opens
 * MyPhotoGroupOperatePage, and the photo zone opens MySharedPhotoGroup for a result.
 */
package com.evvidor.melonclient.photogroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvidor.melonclient.MyPhotoGroupOperatePage;
import com.evvidor.melonclient.MySharedPhotoGroup;
import com.evvidor.melonclient.R;
import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.utils.DateUtil;
import com.evvidor.melonclient.view.InterceptEventLinearLayout;
import com.evvidor.melonclient.view.PhotoGridView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MyPhotoOverviewAdapter extends BaseAdapter {

	private static final String LOG_TAG = MyPhotoOverviewAdapter.class.getSimpleName();

	private static final String TIME_FORMAT = "MM/dd/yyyy";

    /**
     * Limit passed to each row's PhotoGridViewAdapter, so a group with seven images shows only
     * four thumbnails.
     */
    private static final int IMAGE_MAX_SHOW_NUM = 4;


	
	private final Activity activity;

	private final LayoutInflater inflater;

	private final String account;

	/**
	 * Kept as the caller's list, not a copy, so getCount and getView read whatever the caller has
	 * put in it.
	 */
	private final ArrayList<PhotoGroupItem> photoGroups;

	/**
	 * Handed to every PhotoZoneClickListener, so the hosting activity can pick out the detail
	 * page's result by this code.
	 */
	private final int showPhotoGroupDetailRequestCode;
    
 
	public MyPhotoOverviewAdapter(Activity activity, ArrayList<PhotoGroupItem> photoGroups, int showPhotoGroupDetailRequestCode) {
		this.activity = activity;
		this.photoGroups = photoGroups;
		inflater = LayoutInflater.from(activity);
		// Read once when the adapter is built; every operate click sends this same account.
		account = AppConfig.getAccountName(activity);
		this.showPhotoGroupDetailRequestCode = showPhotoGroupDetailRequestCode;
		
	}

	@Override
	public int getCount() {
		
		return photoGroups.size();
	}

	@Override
	public Object getItem(int position) {
		
		return photoGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// The id is just the row position, so it changes when groups are inserted or removed ahead
		// of a row.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		// Inflation and view lookups run only for a new row; recycled rows take their cached views
		// from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_photo_group_overview_item, null);
			viewHolder = new ViewHolder();

			viewHolder.photoNum = (TextView) convertView.findViewById(R.id.photo_num);
			viewHolder.photoGroupName = (TextView) convertView.findViewById(R.id.photo_group_name);
	
			viewHolder.takePlace = (TextView) convertView.findViewById(R.id.take_place_text);

			viewHolder.takeTime = (TextView) convertView.findViewById(R.id.take_time_text);
			viewHolder.likeNum = (TextView) convertView.findViewById(R.id.like_num);

			viewHolder.commentNum = (TextView) convertView.findViewById(R.id.comment_num);
			viewHolder.photoGroupOperator = (ImageView) convertView.findViewById(R.id.add_iamge);
			viewHolder.topic = (TextView)convertView.findViewById(R.id.topic);
			viewHolder.photoLinearLayout = (InterceptEventLinearLayout)convertView.findViewById(R.id.photo_zone_linear_layout);
			viewHolder.setCoverImage((ImageView)convertView.findViewById(R.id.photo_group_cover_image));
			viewHolder.photoGridView = (PhotoGridView)convertView.findViewById(R.id.my_photo_gridview);
	
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		PhotoGroupItem photoGroupItem = photoGroups.get(position);

		// A group with no Photos object shows a count of "0" and, below, an empty place and a
		// hidden photo zone.
		PhotoGroupItem.Photos photos = photoGroupItem.getPhotos();
		if(photos != null) {
			Log.d(LOG_TAG, "photos num=" + photos.getImages().size());
			viewHolder.photoNum.setText(String.valueOf(photos.getImages().size()));
		} else {
			Log.d(LOG_TAG, "photos is null");
			viewHolder.photoNum.setText("0");
		}
		String photoGroupName = "";
		try {
			photoGroupName = new String(photoGroupItem.getPhotoGroupName().getBytes("UTF-8"), "UTF-8");

		} catch(UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "photo group name encoding exception", e);
		}
		viewHolder.photoGroupName.setText(photoGroupName);

		viewHolder.photoGroupOperator.setOnClickListener(new OperatePhotoGroupClickListener(activity, photoGroupItem));
		List<PhotoGroupItem.ImageItem> images= null;
		if(photos != null) {
			images = photos.getImages();
		}

		// Place and time both come from the first image only, whatever the order of the rest.
		if((images != null) && (images.size() > 0)) {
			String addressStr = images.get(0).getTakePlace();
			viewHolder.takePlace.setText(addressStr);
		} else {
			viewHolder.takePlace.setText("");
		}

		long imgTime;
		if(((images != null) && (images.size() > 0))) {
			imgTime = images.get(0).getImageOriginalTime();
		} else {
			// With no images, the row shows the current date instead of a blank time.
			imgTime = System.currentTimeMillis();
		}
		// TIME_FORMAT gives month, day and four-digit year separated by slashes.
		String strImgTime = DateUtil.convertTimestampToDateTime(imgTime, TIME_FORMAT);
		viewHolder.takeTime.setText(strImgTime);

		if(photoGroupItem.getLikes() != null) {
			viewHolder.likeNum.setText(String.valueOf(photoGroupItem.getLikes().size()));
		} else {
			viewHolder.likeNum.setText("0");
		}

		if(photoGroupItem.getComments() != null) {
			viewHolder.commentNum.setText(String.valueOf(photoGroupItem.getComments().size()));
		} else {
			viewHolder.commentNum.setText("0");
		}


		// A recycled row may still hold an earlier group's topic, so the null case clears the text
		// and hides the view.
		if(photoGroupItem.getTopic() != null) {
			String topic="";

			try {
				topic = new String(photoGroupItem.getTopic().getBytes("UTF-8"), "UTF-8");


			} catch(UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "topic encoding exception", e);
			}
			viewHolder.topic.setText(topic);
			viewHolder.topic.setVisibility(View.VISIBLE);
		} else {
			viewHolder.topic.setText(null);
			viewHolder.topic.setVisibility(View.GONE);

		}


		// A null image list hides the whole photo zone, while an empty but non-null list keeps it
		// visible with an empty grid.
		if(images != null) {

            // A new grid adapter is built on every bind, so a recycled row never keeps the
            // previous group's thumbnails.
            viewHolder.photoGridView.setAdapter(new PhotoGridViewAdapter(activity, images, IMAGE_MAX_SHOW_NUM));
			viewHolder.photoLinearLayout.setVisibility(View.VISIBLE);


			// The position is fixed when the row is bound and is sent back through the intent as
			// photoGroupItemNo.
			viewHolder.photoLinearLayout.setOnClickListener(new PhotoZoneClickListener(activity, showPhotoGroupDetailRequestCode,photoGroupItem, position));

		} else {
			viewHolder.photoGridView.setAdapter(null);
			viewHolder.photoLinearLayout.setVisibility(View.GONE);
		}

		return convertView;
	}
	




	/**
	 * Caches the row's child views so recycled rows skip findViewById; the cover image is stored
	 * here but is not set in getView.
	 */
	private class ViewHolder {

		TextView photoNum;
		TextView photoGroupName;
		TextView takePlace;
		TextView takeTime;
		TextView likeNum;
		TextView commentNum;
		ImageView photoGroupOperator;
		TextView topic;
        InterceptEventLinearLayout photoLinearLayout;

		PhotoGridView photoGridView;


		private ImageView coverImage;

		public ImageView getCoverImage() {
			return coverImage;
		}

		public void setCoverImage(ImageView coverImage) {
			this.coverImage = coverImage;
		}
	}

	
	/**
	 * Captures the group and its id when the row is bound; the account comes from the enclosing
	 * adapter's field.
	 */
	private class OperatePhotoGroupClickListener implements View.OnClickListener {
		
		private final Context context;
		
		private final PhotoGroupItem photoGroupItem;
		
		private final String photoGroupId;
		
		public OperatePhotoGroupClickListener(Context context, PhotoGroupItem photoGroupItem) {
			this.context = context;
			this.photoGroupItem = photoGroupItem;
			photoGroupId = photoGroupItem.getPhotoGroupId();
		}
		
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("photoGroupId", photoGroupId);
			bundle.putString("account", account);
			// The whole group travels in the bundle as a Serializable, next to its id and the
			// account.
			bundle.putSerializable("PhotoGroupItem", photoGroupItem);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(context, MyPhotoGroupOperatePage.class);
			context.startActivity(intent);
		}
		
	}

	/**
	 * Opens the group's detail page for a result, so the activity that owns this adapter receives
	 * the outcome.
	 */
	private class PhotoZoneClickListener implements View.OnClickListener {

		private final Activity activity;

		private final PhotoGroupItem photoGroupItem;
		//position of the photo group item in the adapter
		private final int photoGroupItemNo;

		private final int showPhotoGroupDetailRequestCode;


		public PhotoZoneClickListener(Activity activity, int showPhotoGroupDetailRequestCode, PhotoGroupItem photoGroupItem, int photoGroupItemNo) {
			this.activity = activity;
			this.showPhotoGroupDetailRequestCode = showPhotoGroupDetailRequestCode;
			this.photoGroupItem = photoGroupItem;
			this.photoGroupItemNo = photoGroupItemNo;
		}

		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putInt("photoGroupItemNo", photoGroupItemNo);
			bundle.putSerializable("PhotoGroupItem", photoGroupItem);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(activity, MySharedPhotoGroup.class);
			// The result goes to the activity passed in, tagged with the request code from the
			// adapter's constructor.
			activity.startActivityForResult(intent, showPhotoGroupDetailRequestCode);
		}
	}
	
}
