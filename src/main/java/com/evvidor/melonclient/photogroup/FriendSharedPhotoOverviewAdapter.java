/*
 * Feeds a list of shared photo groups to a ListView, one recycled row per group showing a photo
 * collage, the poster's avatar, name and post age, a photo count with a place, and a like and
 * comment summary. getView inflates a row once and keeps its child views in a ViewHolder stored as
 * the row's tag. On reuse it calls Reset to hide the photo, like and comment views before
 * refilling them. showPhotoZone sizes photos from their pixel dimensions through ImageLayoutHelper
 * to fill the screen width, then loads them through the shared ImageLoader.
 */
package com.evvidor.melonclient.photogroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evvidor.melonclient.FriendSharedPhotoGroup;
import com.evvidor.melonclient.R;
import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.photometa.PhotoMeta;
import com.evvidor.melonclient.utils.DateUtil;
import com.evvidor.melonclient.utils.Utils;
import com.evvidor.melonclient.view.CircleImageView;
import com.evvidor.melonclient.view.CommentListView;
import com.evvidor.melonclient.view.InterceptEventLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class FriendSharedPhotoOverviewAdapter extends BaseAdapter {

	private static final String LOG_TAG = FriendSharedPhotoOverviewAdapter.class.getSimpleName();

    /**
     * Passed to each row's CommentListViewAdapter with the full comment list; the summary total
     * still counts every comment.
     */
    private static int COMMENT_MAX_SHOW_NUM = 2;
	/**
	 * Pixel gap between neighbouring photos, taken out of the width or height of the photo that
	 * has the neighbour so the row still fits the screen width.
	 */
	private static final int MARGIN_SIZE = 5;

	private static class PhotoZone {
		ImageView imageViews[] = new ImageView[6]; // In case the user post more than three photos

		/**
		 * Hides every slot so a recycled row shows none of the previous group's photos;
		 * showPhotoZone makes the needed ones visible again.
		 */
		void Reset() {
			for (int i = 0; i < imageViews.length; ++i) {
				imageViews[i].setVisibility(View.GONE);
			}
		}
	}

	private static class CommentSummaryZone {
		LinearLayout commentSummaryLayout;
		LinearLayout likeLayout;
		TextView likeDetail;
		CommentListView commentListView;
		TextView commentSummaryNum;

		/**
		 * showCommentSummaryZone turns each part back on only when the new item has data for it,
		 * so hiding here keeps an earlier group's likes or comments from showing.
		 */
		void Reset() {
			commentSummaryLayout.setVisibility(View.GONE);
			likeLayout.setVisibility(View.GONE);
			commentListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Child views are looked up once at inflation, so rebinding a recycled row needs no
	 * findViewById calls.
	 */
	private static class ViewHolder {
		InterceptEventLinearLayout photoLinearLayout;
		PhotoZone photoZone;

		CircleImageView avatar;
		TextView photoGroupName;
		TextView userInfo;
		TextView photoInfo;

		CommentSummaryZone commentSummaryZone;

		void Reset() {
			photoZone.Reset();
			commentSummaryZone.Reset();
		}
	}

	/**
	 * The result of the opened screen comes back to the hosting activity under the request code
	 * given to the adapter.
	 */
	private class PhotoZoneClickListener implements View.OnClickListener {

		private final Activity activity;
		private final int showPhotoGroupDetailRequestCode;
		private final PhotoGroupItem photoGroupItem;
		private final int photoGroupItemNo;

		public PhotoZoneClickListener(Activity activity, int showPhotoGroupDetailRequestCode, PhotoGroupItem photoGroupItem, int photoGroupItemNo) {
			super();
			this.activity = activity;
			this.showPhotoGroupDetailRequestCode = showPhotoGroupDetailRequestCode;
			this.photoGroupItem = photoGroupItem;
			this.photoGroupItemNo = photoGroupItemNo;
		}

		@Override
		public void onClick(View v) {
			// The group goes in as a Serializable under "PhotoGroupItem" and its row position
			// under "photoGroupItemNo".
			Bundle bundle = new Bundle();
			bundle.putInt("photoGroupItemNo", photoGroupItemNo);
			bundle.putSerializable("PhotoGroupItem", photoGroupItem);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(activity, FriendSharedPhotoGroup.class);
			activity.startActivityForResult(intent, showPhotoGroupDetailRequestCode);
		}

	}

	/**
	 * Kept by reference, so getCount and getView see later changes the caller makes to this list.
	 */
	private final ArrayList<PhotoGroupItem> photoGroups;
	private final LayoutInflater inflater; 
	private final Activity activity;
	private final String account;
	private final int showPhotoGroupDetailRequestCode;
	private final DisplayImageOptions options; 
	
	public FriendSharedPhotoOverviewAdapter(Activity activity, ArrayList<PhotoGroupItem> photoGroups, int showPhotoGroupDetailRequestCode) {
		super();
		this.activity = activity;
		this.photoGroups = photoGroups;
		inflater = LayoutInflater.from(activity);
		account = AppConfig.getAccountName(activity);
		this.showPhotoGroupDetailRequestCode = showPhotoGroupDetailRequestCode;
		// Each slot shows the empty drawable while loading, for a missing URL and on failure, so a
		// recycled slot does not keep an old photo; images are cached in memory and on disk and
		// decoded as RGB_565 with integer downsampling.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty)
				.showImageForEmptyUri(R.drawable.empty)
				.showImageOnFail(R.drawable.empty)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
		Log.d(LOG_TAG, "Mark cur photoGroups size is " + photoGroups.size());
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
		// The row position serves as the id.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		// A null convertView means no row to recycle, so the layout is inflated and its views
		// found once; otherwise the cached holder is taken from the tag and reset.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.friend_photo_overview_item, null); // Other available arguments: final ViewGroup root, final boolean attachToRoot
			viewHolder = new ViewHolder();
			
			viewHolder.photoLinearLayout = (InterceptEventLinearLayout) rowView.findViewById(R.id.photo_zone_linear_layout);
			
			viewHolder.photoZone = new PhotoZone();
			viewHolder.photoZone.imageViews[0] = (ImageView) rowView.findViewById(R.id.friend_photo_overview_image_1);
			viewHolder.photoZone.imageViews[1] = (ImageView) rowView.findViewById(R.id.friend_photo_overview_image_2);
			viewHolder.photoZone.imageViews[2] = (ImageView) rowView.findViewById(R.id.friend_photo_overview_image_3);
			viewHolder.photoZone.imageViews[3] = (ImageView) rowView.findViewById(R.id.friend_photo_overview_image_4);
			viewHolder.photoZone.imageViews[4] = (ImageView) rowView.findViewById(R.id.friend_photo_overview_image_5);
			viewHolder.photoZone.imageViews[5] = (ImageView) rowView.findViewById(R.id.friend_photo_overview_image_6);

			viewHolder.avatar = (CircleImageView) rowView.findViewById(R.id.avatar);
			viewHolder.photoGroupName = (TextView) rowView.findViewById(R.id.photo_group_name);
			viewHolder.userInfo = (TextView) rowView.findViewById(R.id.user_info);
			viewHolder.photoInfo = (TextView) rowView.findViewById(R.id.photo_info);

			viewHolder.commentSummaryZone = new CommentSummaryZone();
			viewHolder.commentSummaryZone.commentSummaryLayout = (LinearLayout) rowView.findViewById(R.id.comment_summary_zone);
			viewHolder.commentSummaryZone.likeLayout = (LinearLayout) rowView.findViewById(R.id.like_zone);
			viewHolder.commentSummaryZone.commentListView = (CommentListView) rowView.findViewById(R.id.comments_listview);
			viewHolder.commentSummaryZone.likeDetail = (TextView) rowView.findViewById(R.id.like_detail);
			viewHolder.commentSummaryZone.commentSummaryNum = (TextView) rowView.findViewById(R.id.comment_num);

			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
			viewHolder.Reset();
		}

		PhotoGroupItem photoGroupItem = photoGroups.get(position);
		int imageNum = 0;
		String addressStr = "";
		// Without a photo list the click listener is cleared, since a recycled row could still
		// carry the one set for a previous group, and the count stays 0; the place comes from the
		// first element of the image list.
		if (photoGroupItem.getPhotos() != null && photoGroupItem.getPhotos().getImages() != null) {
			viewHolder.photoLinearLayout.setOnClickListener(new PhotoZoneClickListener(activity, showPhotoGroupDetailRequestCode, photoGroupItem, position));
			List<PhotoGroupItem.ImageItem> images = photoGroupItem.getPhotos().getImages();
			showPhotoZone(images, viewHolder.photoZone);
			imageNum = images.size();
			if (imageNum > 0)
				addressStr = images.get(0).getTakePlace();
		} else {
			viewHolder.photoLinearLayout.setOnClickListener(null);
		}

		Utils.displayAvatar(activity, photoGroupItem.getUserPhone(), viewHolder.avatar);

		viewHolder.photoGroupName.setText(photoGroupItem.getPhotoGroupName());

		String userName = Utils.getUserName(activity, photoGroupItem.getUserPhone());

		// The post age is relative to the moment of binding and is recomputed whenever the row is
		// bound.
		long curTime = System.currentTimeMillis();
		long createTime = photoGroupItem.getCreateTime();
		String postTimeDiff = DateUtil.getHumanReadableTimeDiff(activity, curTime, createTime);
		viewHolder.userInfo.setText(userName + ", " + postTimeDiff);

		// The count is the full list size, though a row shows at most six photos and only three
		// for four or five.
		String photoInfo = imageNum + " 相片";
		if (!addressStr.isEmpty()) {
			photoInfo += (", " + addressStr);
		}
		viewHolder.photoInfo.setText(photoInfo);

		showCommentSummaryZone(viewHolder.commentSummaryZone, photoGroupItem);

		return rowView;
	}

	/**
	 * Slot i shows images.get(imageNum - i - 1), so the list's last image comes first. One or two
	 * photos sit in one row; three to five show three, one left and two stacked right; six or more
	 * add a row of three beneath, and any beyond six are not shown.
	 */
	private void showPhotoZone(List<PhotoGroupItem.ImageItem> images, PhotoZone photoZone) {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int imageNum = images.size();

		List<LinearLayout.LayoutParams> params = new ArrayList<LinearLayout.LayoutParams>();
		// For example 400x300 and 300x600 photos on a 1080-pixel screen become 785x589 and
		// 294x589; the first then loses 5 pixels for its right margin, giving 780 + 5 + 294 =
		// 1079.
		if (imageNum < 3) {
			for (int i = 0; i < imageNum; ++i) {
				LinearLayout.LayoutParams param = getLayoutParams(photoZone.imageViews[i], images.get(imageNum - i - 1));
				params.add(param);
			}

			ImageLayoutHelper.adjustLayout4HorizontalImage(params, screenWidth);

			for (int i = 0; i < params.size() - 1; ++i) {
				LinearLayout.LayoutParams param = params.get(i);
				param.width -= MARGIN_SIZE;
				param.setMargins(0, 0, MARGIN_SIZE, 0);
			}
		} else { // With three or more photos, show one photo on the left and two stacked on the right.
			LinearLayout.LayoutParams left = getLayoutParams(photoZone.imageViews[0], images.get(imageNum - 1));
			LinearLayout.LayoutParams rightTop = getLayoutParams(photoZone.imageViews[1], images.get(imageNum - 2));
			LinearLayout.LayoutParams rightBottom = getLayoutParams(photoZone.imageViews[2], images.get(imageNum - 3));
			ImageLayoutHelper.adjustLayout4MixedImage(left, rightTop, rightBottom, screenWidth);

			// The gaps fall between the left photo and the right column and between the two right
			// photos; the bottom right photo keeps its full size.
			left.width -= MARGIN_SIZE;
			left.setMargins(0, 0, MARGIN_SIZE, 0);
			rightTop.height -= MARGIN_SIZE;
			rightTop.setMargins(0, 0, 0, MARGIN_SIZE);
			params.add(left);
			params.add(rightTop);
			params.add(rightBottom);

			// The second row uses slots 3 to 5; the first row's left and bottom right photos gain
			// a bottom margin to part the rows, without their heights shrinking for it.
			if (imageNum >= 6) {
				left.setMargins(0, 0, MARGIN_SIZE, MARGIN_SIZE);
				rightBottom.setMargins(0, 0, 0, MARGIN_SIZE);
				List<LinearLayout.LayoutParams> partParams = new ArrayList<LinearLayout.LayoutParams>();
				for (int i = 3; i < 6; ++i) {
					LinearLayout.LayoutParams param = getLayoutParams(photoZone.imageViews[i], images.get(imageNum - i - 1));
					partParams.add(param);
				}

				ImageLayoutHelper.adjustLayout4HorizontalImage(partParams, screenWidth);
				for (int i = 0; i < partParams.size() - 1; ++i) {
					LinearLayout.LayoutParams param = partParams.get(i);
					param.width -= MARGIN_SIZE;
					param.setMargins(0, 0, MARGIN_SIZE, 0);
				}
				params.addAll(partParams);
			}
		}

		// params holds one entry per shown slot in slot order, so only those slots become visible;
		// the rest stay hidden from Reset.
		for (int i = 0; i < params.size(); ++i) {
			ImageView imageView = photoZone.imageViews[i];
			imageView.setLayoutParams(params.get(i));
			imageView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(images.get(imageNum - i - 1).getUrl(), imageView, options);
		}
	}

	/**
	 * Writes the photo's pixel size into the view's current params and returns a LinearLayout
	 * copy, which the helper then scales.
	 */
	private LinearLayout.LayoutParams getLayoutParams(ImageView imageView, PhotoGroupItem.ImageItem imageItem) {
		ViewGroup.LayoutParams param = imageView.getLayoutParams();
		PhotoMeta photoMeta = imageItem.getPhotoMeta();
		param.width = photoMeta.getPixelWidth();
		param.height = photoMeta.getPixelHeight();
		return new LinearLayout.LayoutParams(param);
	}

	/**
	 * At most the first three likers are named, joined by ", ", while the total counts every like;
	 * five likes and two comments show three names and 7. Any non-null comment list, even empty,
	 * makes the list visible, and the summary appears only above zero.
	 */
	private void showCommentSummaryZone(CommentSummaryZone commentSummaryZone, PhotoGroupItem photoGroupItem) {
		int likeNum = 0;
		List<PhotoGroupItem.LikeItem> likes = photoGroupItem.getLikes();
		if (likes != null && !likes.isEmpty()) {
			likeNum = likes.size();
			String likeDetail = "";
			for (int i = 0; i < likeNum && i < 3; ++i) {
				if (i != 0) {
					likeDetail += ", ";
				}
				String userName = Utils.getUserName(activity, likes.get(i).getUserPhone());
				likeDetail += userName;
			}
			commentSummaryZone.likeDetail.setText(likeDetail);
			commentSummaryZone.likeLayout.setVisibility(View.VISIBLE);
		}

		int commentNum = 0;
		List<PhotoGroupItem.CommentItem> comments = photoGroupItem.getComments();
		if (comments != null) {
			commentNum = comments.size();
			commentSummaryZone.commentListView.setAdapter(new CommentListViewAdapter(activity, comments, COMMENT_MAX_SHOW_NUM, false));
			commentSummaryZone.commentListView.setVisibility(View.VISIBLE);
		}

		int commentSummaryNum = likeNum + commentNum;
		if (commentSummaryNum > 0) {
			commentSummaryZone.commentSummaryLayout.setVisibility(View.VISIBLE);
			commentSummaryZone.commentSummaryNum.setText(String.valueOf(commentSummaryNum));
		}
	}

}
