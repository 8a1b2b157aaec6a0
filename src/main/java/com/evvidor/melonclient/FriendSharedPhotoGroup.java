/*
 * Shows a photo group that a friend shared, passed in as a serialized PhotoGroupItem extra, as a
 * ListView with a header and a footer. The header shows the poster, album, photo count, age and
 * topic; the footer shows likes, comments and a comment editor. Like, unlike, add-comment and
 * delete-comment build JSON request maps and hand them to IndexClient with a callback. On success
 * the callback edits photoGroupItem under lock, sets isPhotoGroupItemChanged and posts a message
 * so handler redraws the like or comment zone. On back or home a changed item is sent to
 * MainActivityFriendShared with its list position, and each lifecycle entry cancels the push
 * notification named in the intent.
 */
package com.evvidor.melonclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.photogroup.CommentListViewAdapter;
import com.evvidor.melonclient.photogroup.DefaultPhotoListViewAdapter;
import com.evvidor.melonclient.photogroup.PhotoGroupItem;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.settings.Settings;
import com.evvidor.melonclient.utils.DateUtil;
import com.evvidor.melonclient.utils.Utils;
import com.evvidor.melonclient.view.CommentListView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.sf.json.JSONObject;

/**
 * Reads these intent extras: PhotoGroupItem (serializable), photoGroupItemNo (int, default -1),
 * msgId and notificationId (int, default -1); when PhotoGroupItem is absent no header, footer or
 * list content is built.
 */
public class FriendSharedPhotoGroup extends Activity {
	private static final String LOG_TAG =
			FriendSharedPhotoGroup.class.getSimpleName();
			
	/**
	 * Message codes for handler that say which footer zone to redraw after a callback has changed
	 * photoGroupItem.
	 */
	private static final int LIKE_OPERATION = 0;
	private static final int COMMENT_OPERATION = 1;
	
	private AppManager appManager;
	
	private String account;
	private Settings settings;
	private LoginClient loginClient;
	private IndexClient indexClient;
	/**
	 * Numeric id of the signed-in user, parsed from LoginClient's string id and compared with the
	 * long ids in like and comment items to decide ownership.
	 */
	private long myUserId;
	
	/*
	 * Photo group that friend has shared.
	 * The callbacks of like/comment operations modify photoGroupItem, the lock
	 * object is used to sync photoGroupItem.
	 */
	private volatile PhotoGroupItem photoGroupItem;
	// Synchronize lock, protect photoGroupItem.
	private final Object lock = new Object();
	/**
	 * Position of this group in the caller's list, passed back unchanged on exit so the caller can
	 * place the updated item; -1 when the intent did not carry it.
	 */
	private int photoGroupItemNo;
	// Photo group item is changed or not.
	private volatile boolean isPhotoGroupItemChanged;
	// If cur user has add like for this photo group, then this field is true.
	private volatile boolean hasAddLike;
	
	private final Header header = new Header();
	private final Footer footer = new Footer();
	private ListView photoListView;
	
	/**
	 * Created with the no-argument constructor during activity construction, so it is bound to the
	 * main thread's Looper; callbacks route view updates through it instead of touching views
	 * themselves.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case LIKE_OPERATION:
					updateLikeZone();
					break;
				case COMMENT_OPERATION:
					updateCommentZone();
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_photo_group);
		/**
		 * Init Client instance.
		 */
		account = AppConfig.getAccountName(this);
		loginClient = LoginClient.GetInstance("http://photo-server.example:10000");
		// The index client's base address is built from the endpoint that loginClient reports, so
		// loginClient must be obtained first.
		indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());
		settings = MelonMetaData.GetInstance(account).getSettings();
		// getUserId returns a string; it is parsed here so it can be compared with the long user
		// ids in like and comment items.
		myUserId = Long.valueOf(loginClient.getUserId());

		/**
		 * Init photoGroupItem.
		 */
		Intent intent = getIntent();
		photoGroupItem = (PhotoGroupItem) intent.getSerializableExtra("PhotoGroupItem");
		Log.d(LOG_TAG, "intent to FriendSharedPhotoGroup, photoGroupItem=" + (photoGroupItem == null ? null : photoGroupItem.debugInfo()));
		// Order matters here: isCurUserHasAddLike compares against myUserId, which is set above,
		// and the views are built only when the extra was present.
		if (photoGroupItem != null) {
			photoGroupItemNo = intent.getIntExtra("photoGroupItemNo", -1);
			Log.d(LOG_TAG, "photoGroupItemNo=" + photoGroupItemNo);
			hasAddLike = isCurUserHasAddLike();
			showFriendPhotoGroup();
		}
		
		/**
		 * Init AppManager instance.
		 */
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
		
		Log.d(LOG_TAG, "intent to FriendSharedPhotoGroup, photoGroupItemNo=" + photoGroupItemNo);
		
		// Clear the notification of the push message.
		String msgId = intent.getStringExtra("msgId");
		int notificationId = intent.getIntExtra("notificationId", -1);
		// A notification is cancelled only when the intent carries both a non-empty msgId and a
		// notification id other than the -1 default.
		if (msgId != null && !msgId.isEmpty() && notificationId != -1) {
			Log.d(LOG_TAG, "onCreate, before clearOldNotification, msgId=" + msgId +
					", notificationId=" + notificationId);
			clearOldNotification(msgId, notificationId);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls, including the one in onResume, see the new
		// extras; the displayed photo group is not rebuilt from them.
		setIntent(intent);
		
		// Clear the notification of the push message.
		String msgId = getIntent().getStringExtra("msgId");
		int notificationId = getIntent().getIntExtra("notificationId", -1);
		if (msgId != null && !msgId.isEmpty() && notificationId != -1) {
			Log.d(LOG_TAG, "onNewIntent, before clearOldNotification, msgId=" + msgId +
					", notificationId=" + notificationId);
			clearOldNotification(msgId, notificationId);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		/**
		 * Re-Init Client instance.
		 */
		account = AppConfig.getAccountName(this);
		loginClient = LoginClient.GetInstance("http://photo-server.example:10000");
		indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());
		settings = MelonMetaData.GetInstance(account).getSettings();
		myUserId = Long.valueOf(loginClient.getUserId());
		
		// Clear the notification of the push message.
		Intent intent = getIntent();
		String msgId = intent.getStringExtra("msgId");
		int notificationId = intent.getIntExtra("notificationId", -1);
		if (msgId != null && !msgId.isEmpty() && notificationId != -1) {
			Log.d(LOG_TAG, "onResume, before clearOldNotification, msgId=" + msgId +
					", notificationId=" + notificationId);
			clearOldNotification(msgId, notificationId);
		}
	}
	
	private void clearOldNotification(String msgId, int notificationId){
		Log.d(LOG_TAG, "clearOldNotification, erase push message success");

		if (notificationId != -1) {
			NotificationManager messageNotificatioManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes the status-bar notification with this id through the system
			// NotificationManager.
			messageNotificatioManager.cancel(notificationId);
			Log.d(LOG_TAG, "clearOldNotification, notificationId=" + notificationId);
		}
	}
	
	private void showFriendPhotoGroup() {
		// Header and footer must be inflated before showPhotoZone, because that method attaches
		// header.layout and footer.layout to the list.
		initHeaderLayout();
		initFooterLayout();
		showPhotoZone();
	}
	
	/**
	 * Scans the like list linearly for an entry whose user id equals myUserId, and treats a null
	 * list as not liked; for example, likes from users 7 and 12 with myUserId 12 return true at
	 * the second entry.
	 */
	private boolean isCurUserHasAddLike() {
		boolean hasLike = false;
		List<PhotoGroupItem.LikeItem> likes = photoGroupItem.getLikes();
		if (likes != null) {
			for (PhotoGroupItem.LikeItem like : likes) {
				if (like.getUserId() == myUserId) {
					hasLike = true;
					break;
				}
			}
		}
		return hasLike;
	}
	
	@SuppressLint("InflateParams")
	private void initHeaderLayout() {
		// Inflated with a null parent because ListView.addHeaderView later adopts the view; the
		// SuppressLint annotation silences the lint warning for that.
		LinearLayout headerLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.friend_photo_group_header, null);
		header.layout = headerLayout;
		header.photoNum = (TextView) headerLayout.findViewById(R.id.photo_num);
		header.posterName = (TextView) headerLayout.findViewById(R.id.poster_name);
		header.photoStreamName = (TextView) headerLayout.findViewById(R.id.photo_stream_name);
		header.postTime = (TextView) headerLayout.findViewById(R.id.post_time);
		header.topic = (TextView) headerLayout.findViewById(R.id.topic);
		
		// Poster Name
		String userName = Utils.getUserName(this, photoGroupItem.getUserPhone());
		header.posterName.setText(userName);
		// Photo Stream Name
		if (photoGroupItem.getAlbumName() != null) {
			header.photoStreamName.setText(photoGroupItem.getAlbumName());	
		} else {
			header.photoStreamName.setText("");
		}
		// Photo Number
		int photoNum =0;
		if (photoGroupItem.getPhotos() != null && photoGroupItem.getPhotos().getImages() != null) {
			photoNum = photoGroupItem.getPhotos().getImages().size();
		}
		header.photoNum.setText(String.valueOf(photoNum));
		// Post Time
		long curTime = System.currentTimeMillis();
		long createTime = photoGroupItem.getCreateTime();
		String postTimeDiff = DateUtil.getHumanReadableTimeDiff(this, curTime, createTime);
		header.postTime.setText(postTimeDiff);
		// Topic
		String topicStr = photoGroupItem.getTopic();
		// An empty or null topic leaves the topic view at the visibility set in the layout; it is
		// made visible here when a topic exists.
		if (topicStr != null && !topicStr.isEmpty()) {
			header.topic.setText(topicStr);
			header.topic.setVisibility(View.VISIBLE);
		}
	}
	
	@SuppressLint("InflateParams")
	private void initFooterLayout() {
		LinearLayout footerLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.friend_photo_group_footer, null);
		footer.layout = footerLayout;
		footer.commentBtn = (Button) footerLayout.findViewById(R.id.comment_btn);
		footer.likeZone = (LinearLayout) footerLayout.findViewById(R.id.like_zone);
		footer.likeImage = (ImageView) footerLayout.findViewById(R.id.like_image);
		footer.likeDetailInfo = (TextView) footerLayout.findViewById(R.id.like_detail_info);
		footer.commentsListView = (CommentListView) footerLayout.findViewById(R.id.comments_listview);

		footer.commentEditLayout = (LinearLayout) footerLayout.findViewById(R.id.comment_edit_zone);
		footer.commentEditText = (EditText) footer.commentEditLayout.findViewById(R.id.comment_edit_text);
		footer.sendCommentBtn = (Button) footer.commentEditLayout.findViewById(R.id.send_comment_btn);
		// The comment button is wired here; the send button gets its listener each time the edit
		// zone is opened.
		footer.commentBtn.setOnClickListener(new CommentBtnClickListener());
		
		// Fills both footer zones from the current item once; after each successful operation
		// handler calls the same two methods again.
		updateLikeZone();
		
		updateCommentZone();
	}
	
	private void showPhotoZone(){
		photoListView = (ListView)findViewById(R.id.shared_photo_listview);
		// Passing false makes header and footer non-selectable; both are added before setAdapter,
		// which older platform versions require.
		photoListView.addHeaderView(header.layout, null, false);
		photoListView.addFooterView(footer.layout, null, false);
		photoListView.setAdapter(new DefaultPhotoListViewAdapter(this, photoGroupItem));
	}
	
	private void updateLikeZone() {
		// Joins the display names of all likers with commas; for example, two likes whose phones
		// resolve to A and B give "A,B". No likes, or a null list, hides the text.
		List<PhotoGroupItem.LikeItem> likes = photoGroupItem.getLikes();
		if (likes != null && !likes.isEmpty()) {
			// Update like detail info.
			int likeNum = likes.size();
			String detailInfo = "";
			for (int i = 0; i < likeNum; i++) {
				if (i != 0) {
					detailInfo += ",";
				}
				detailInfo += Utils.getUserName(this, likes.get(i).getUserPhone());
			}
			footer.likeDetailInfo.setText(detailInfo);
			footer.likeDetailInfo.setVisibility(View.VISIBLE);
		} else {
			footer.likeDetailInfo.setVisibility(View.GONE);
		}
	}
	
	private void updateCommentZone() {
		List<PhotoGroupItem.CommentItem> comments = photoGroupItem.getComments();
		if (comments != null && !comments.isEmpty()) {
			// A fresh adapter is built on every call, so after an add or delete the list shows the
			// current contents of the comments list.
			CommentListViewAdapter commentsAdapter = new CommentListViewAdapter(this, comments);
			footer.commentsListView.setAdapter(commentsAdapter);
			// Listener: Click to deal it by myself;
			footer.commentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Comment is myself, then show quick action window.
					// Comment is not myself, then show a edit widget.
					final PhotoGroupItem.CommentItem commentItem =
							(PhotoGroupItem.CommentItem) parent.getItemAtPosition(position);
					// A comment counts as the user's own if either the numeric id or the phone
					// matches; own comments offer deletion, while others open the editor as a
					// reply to that comment.
					if (commentItem.getUserId() == myUserId ||
							commentItem.getUserPhone().equals(account)) {
						showDeleteCommentPopWindow(view, commentItem);
					} else {
						showCommentEditZone(commentItem);
					}
				}
			});
			footer.commentsListView.setVisibility(View.VISIBLE);
		} else {
			footer.commentsListView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On ACTION_DOWN the editor is hidden when the touch falls outside it, and the event is
		// then dispatched normally, so a tap on the send button inside the zone still reaches it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (isShouldHideEditZone(ev)) {
				InputMethodManager imm = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(footer.commentEditText.getWindowToken(), 0);
				}
				footer.commentEditText.setVisibility(View.GONE);
				footer.sendCommentBtn.setVisibility(View.GONE);
			}
			return super.dispatchTouchEvent(ev);
		}
		// Necessary for other event.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	private boolean isShouldHideEditZone(MotionEvent event) {
		int leftTop[] = new int[2];
		//Get the position of coordinates, left-up
		footer.commentEditLayout.getLocationInWindow(leftTop);
		int left = leftTop[0];
		int top = leftTop[1];
		// Bounds come from the edit layout's window position plus its size; for example, left 0,
		// top 1500, width 1080 and height 120 give right 1080 and bottom 1620.
		int bottom = top + footer.commentEditLayout.getHeight();
		int right = left + footer.commentEditLayout.getWidth();
		/* If touch event is out of editLayout widget's area, then return true to deal with hidden widget. */
		if (event.getX() > left && event.getX() < right
			&& event.getY() > top && event.getY() < bottom) {
			// No need to hide edit widget, we are operating it.
			return false;
		} else {
			// The comparisons are strict, so a touch exactly on an edge, such as y 1620 in the
			// example above, counts as outside and hides the editor.
			return true;
		}
	}
	
	/**
	 * Sends an AddPraiseRequest whose praise entry carries the id, the phone and, when set, the
	 * nickname. hasAddLike is not changed here; the callback flips it only after the server
	 * reports success, so a failed request leaves the menu label as it was.
	 */
	private void AddLike() {
		// Construct request.
		Map<String, Object> likeMap = new HashMap<String, Object>();
		likeMap.put("user_id", loginClient.getUserId());
		likeMap.put("user_phone", account);
		if (settings.getNickName() != null && settings.getNickName().length() > 0) {
			likeMap.put("user_nick_name", settings.getNickName());
		}
		
		Map<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("Melon-Proto", "AddPraiseRequest");
		reqMap.put("user_id", loginClient.getUserId());
		reqMap.put("token", loginClient.getCredential());
		reqMap.put("photo_group_id", photoGroupItem.getPhotoGroupId());
		reqMap.put("praise", likeMap);
		
		// json-lib converts the nested maps into nested JSON objects, so praise becomes an object
		// inside the request.
		JSONObject jsonObject = JSONObject.fromObject(reqMap);
		
		LikeOperationCallback callback = new LikeOperationCallback(true);
		indexClient.AddPraiseWithCallback(jsonObject, callback);
	}
	
	/**
	 * Carries only the group id, user id and token; the callback is built with isAdd false, so on
	 * success this user's like is removed locally.
	 */
	private void CancelLike() {
		// Construct request.
		Map<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("Melon-Proto", "DeletePraiseRequest");
		reqMap.put("photo_group_id", photoGroupItem.getPhotoGroupId());
		reqMap.put("user_id", loginClient.getUserId());
		reqMap.put("token", loginClient.getCredential());
		
		JSONObject jsonObject = JSONObject.fromObject(reqMap);
		
		LikeOperationCallback callback = new LikeOperationCallback(false);
		indexClient.AddPraiseWithCallback(jsonObject, callback);
	}
	
	/**
	 * Serves both new comments (null) and replies, and the hint shows the name of the person
	 * replied to. The send listener captures beReplyCommentItem, and setOnClickListener replaces
	 * the listener from any earlier opening.
	 */
	private void showCommentEditZone(final PhotoGroupItem.CommentItem beReplyCommentItem) {
		// Show comment layout.
		footer.commentEditText.setVisibility(View.VISIBLE);
		footer.sendCommentBtn.setVisibility(View.VISIBLE);
		
		if (beReplyCommentItem != null) {
			String phone = beReplyCommentItem.getUserPhone();
			String replyToName = Utils.getUserName(FriendSharedPhotoGroup.this, phone);
			footer.commentEditText.setHint(
					getResources().getString(R.string.reply) + ":" + replyToName);
		} else {
			footer.commentEditText.setHint("");
		}
		
		footer.commentEditText.requestFocus();
		// Enable or disable sendCommentBtn.
		footer.commentEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					footer.sendCommentBtn.setEnabled(false);
				} else {
					footer.sendCommentBtn.setEnabled(true);
				}
			}
		});
		// Listener of send comment.
		footer.sendCommentBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hide soft input.
				InputMethodManager imm = 
						(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(
							FriendSharedPhotoGroup.this.footer.commentEditText.getWindowToken(),
							0);
				}
				// Hide comment layout.
				footer.commentEditText.setVisibility(View.GONE);
				footer.sendCommentBtn.setVisibility(View.GONE);
				// Add comment to server.
				String comment = footer.commentEditText.getText().toString().trim();
				footer.commentEditText.setText("");
				AddComment(beReplyCommentItem, comment);				
			}
		});
	}
	
	/**
	 * Reply fields are added only for replies, with the target id sent as a string. The callback
	 * keeps the text and reply target because it builds the local comment from them plus the
	 * comment_id in the response.
	 */
	private void AddComment(PhotoGroupItem.CommentItem beReplyCommentItem, String comment) {
		// Construct request.
		Map<String, Object> commentMap = new HashMap<String, Object>();
		commentMap.put("content", comment);
		commentMap.put("user_id", loginClient.getUserId());
		commentMap.put("user_phone", account);
		if (settings.getNickName() != null && settings.getNickName().length() > 0) {
			commentMap.put("user_nick_name", settings.getNickName());
		}
		if (beReplyCommentItem != null) {
			commentMap.put("reply_to_user_id", String.valueOf(beReplyCommentItem.getUserId()));
			commentMap.put("reply_to_phone", beReplyCommentItem.getUserPhone());
		}
		
		Map<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("Melon-Proto", "AddCommentRequest");
		reqMap.put("user_id", loginClient.getUserId());
		reqMap.put("token", loginClient.getCredential());
		reqMap.put("photo_group_id", photoGroupItem.getPhotoGroupId());
		reqMap.put("comment", commentMap);
		
		JSONObject jsonObject = JSONObject.fromObject(reqMap);
		
		AddCommentCallback callback = new AddCommentCallback(beReplyCommentItem, comment);
		indexClient.AddCommentWithCallback(jsonObject, callback);
	}
	
	private void showDeleteCommentPopWindow(View v, final PhotoGroupItem.CommentItem commentItem){
		
		String deleteTip = getResources().getString(R.string.delete);
		ActionItem deleteCommentActionItem = new ActionItem(-1, deleteTip);
		// A one-item popup anchored at the tapped row; choosing it starts the delete request at
		// once, with no confirmation step.
		final QuickAction quickAction = new QuickAction(FriendSharedPhotoGroup.this, 0);
		quickAction.addActionItem(deleteCommentActionItem);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				deleteComment(commentItem);
			}
		});
		
		quickAction.show(v);
	}

	private void deleteComment(final PhotoGroupItem.CommentItem deleteCommentItem) {
		// Construct request.
		Set<String> commentIds = new HashSet<String>();
		commentIds.add(String.valueOf(deleteCommentItem.getId()));
		
		Map<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("Melon-Proto", "DeleteCommentRequest");
		reqMap.put("photo_group_id", photoGroupItem.getPhotoGroupId());
		reqMap.put("user_id", loginClient.getUserId());
		reqMap.put("token", loginClient.getCredential());
		reqMap.put("comment_ids", commentIds);
		
		JSONObject jsonObject = JSONObject.fromObject(reqMap);
		
		DeleteCommentCallback callback = new DeleteCommentCallback(deleteCommentItem);
		indexClient.DeleteCommentWithCallback(jsonObject, callback);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hands the item to MainActivityFriendShared only when a callback changed it; either
		// way the activity finishes through AppManager and the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isPhotoGroupItemChanged) {
				Bundle bundle = new Bundle();
				bundle.putInt("photoGroupItemNo", photoGroupItemNo);
				bundle.putSerializable("PhotoGroupItem", photoGroupItem);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, MainActivityFriendShared.class);
				startActivity(intent);
			}
			appManager.finishActivity(this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return MenuChoice(item);
	}

	/**
	 * The home item follows the same return path as back; every menu item is reported as handled
	 * because the method always returns true.
	 */
	private boolean MenuChoice(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (isPhotoGroupItemChanged) {
				Bundle bundle = new Bundle();
				bundle.putInt("photoGroupItemNo", photoGroupItemNo);
				bundle.putSerializable("PhotoGroupItem", photoGroupItem);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, MainActivityFriendShared.class);
				startActivity(intent);
			}
			appManager.finishActivity(this);
			break;
		default:
			// Do nothing.
		}
		return true;
	}
	
	/**
	 * Holds the views of the list header inflated in initHeaderLayout.
	 */
	private static class Header {
		LinearLayout layout;
		TextView photoNum;
		TextView posterName;
		TextView photoStreamName;
		TextView postTime;
		TextView topic;
	}
	
	/**
	 * Holds the views of the list footer inflated in initFooterLayout: the action button, the like
	 * zone, the comment list and the comment editor.
	 */
	private static class Footer {
		LinearLayout layout;
		Button commentBtn;
		
		LinearLayout likeZone;
		ImageView likeImage;
		TextView likeDetailInfo;
		
		CommentListView commentsListView;
		LinearLayout commentEditLayout;
		EditText commentEditText;
		Button sendCommentBtn;
	}
	
	/**
	 *  Click listener of adding like and comment.
	 *  Menu item list:
	 *  	1. Add Like
	 *  	2. Add Comment
	 */
	private class CommentBtnClickListener implements View.OnClickListener {
		/**
		 * Action ids that the popup listener below compares against to tell a like choice from a
		 * comment choice.
		 */
		private static final int ID_LIKE = 1;
		private static final int ID_COMMENT = 2;
		
		public void onClick(View v) {
			String likeItemTip;
			// The label is taken from hasAddLike at the moment the button is tapped, offering
			// cancel when the user already likes the group.
			if (hasAddLike) {
				likeItemTip = getResources().getString(R.string.cancel_like_tip);
			} else {
				likeItemTip = getResources().getString(R.string.add_like_tip);
			}
			String commentItemTip = getResources().getString(R.string.add_comment_tip);
			ActionItem likeActionItem = new ActionItem(ID_LIKE, likeItemTip,
					getResources().getDrawable(R.drawable.menuitem_like));
			ActionItem commentActionItem = new ActionItem(ID_COMMENT, commentItemTip,
					getResources().getDrawable(R.drawable.menuitem_comment));
			
			QuickAction quickAction = new QuickAction(FriendSharedPhotoGroup.this, 0);
			quickAction.addActionItem(likeActionItem);
			quickAction.addActionItem(commentActionItem);
			
			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				public void onItemClick(QuickAction source, int pos, int actionId) {
					if (actionId == ID_LIKE) {
						// hasAddLike is read again when the item is chosen, and that value decides
						// between sending a cancel request and sending an add request.
						if (hasAddLike) {
							CancelLike();
						} else {
							AddLike();
						}
					} else if (actionId == ID_COMMENT) {
						showCommentEditZone(null);
					}
				}
			});
			quickAction.show(v);
		}
	}
	
	/**
	 * Handles both adding and removing a like; isAdd tells which local change to mirror once the
	 * server reports success.
	 */
	private class LikeOperationCallback implements IndexClient.Callback {
		private final boolean isAdd;
		
		public LikeOperationCallback(boolean isAdd) {
			this.isAdd = isAdd;
		}
		
		public void complete(int err) {
			Log.d(LOG_TAG, "LikeOperation completed, errorCode=" + err);
			// Model changes are made under lock and the view update is posted to handler instead
			// of being done here; any non-zero code is logged and leaves the item untouched.
			switch (err) {
				case 0:
					synchronized(lock) {
						isPhotoGroupItemChanged = true;
						if (isAdd) {
							// The locally added like uses the device clock for its time, not a
							// value from the server.
							PhotoGroupItem.LikeItem likeItem = new PhotoGroupItem.LikeItem();
							likeItem.setUserId(myUserId);
							likeItem.setUserPhone(account);
							likeItem.setCreateTime(System.currentTimeMillis());
							photoGroupItem.addLikeItem(likeItem);
							hasAddLike = true;
						} else {
							photoGroupItem.deleteLikeItem(myUserId);
							hasAddLike = false;
						}
						
						Message msg = new Message();
						msg.what = LIKE_OPERATION;
						handler.sendMessage(msg);
					}
					break;
				default:
					Log.e(LOG_TAG, "like operation failed");
					break;
			}
		}
	}
	
	private class DeleteCommentCallback implements IndexClient.Callback {
		private final PhotoGroupItem.CommentItem deleteCommentItem;
		
		public DeleteCommentCallback(PhotoGroupItem.CommentItem deleteCommentItem) {
			this.deleteCommentItem = deleteCommentItem;
		}
		
		public void complete(int err) {
			Log.d(LOG_TAG, "DeleteComment completed, errorCode=" + err);
			switch (err) {
				case 0:
					// On success the deleted comment is removed from the local item and the
					// comment zone is redrawn through handler.
					synchronized(lock) {
						isPhotoGroupItemChanged = true;
						photoGroupItem.deleteCommentItem(deleteCommentItem);
						
						Message msg = new Message();
						msg.what = COMMENT_OPERATION;
						handler.sendMessage(msg);
					}
					break;
				default:
					Log.e(LOG_TAG, "delete comment failed");
					break;
			}
		}
	}
	
	private class AddCommentCallback implements IndexClient.CallbackV2 {
		private final PhotoGroupItem.CommentItem beReplyCommentItem;
		private final String comment;
		
		public AddCommentCallback(PhotoGroupItem.CommentItem beReplyCommentItem,
				String comment) {
			this.beReplyCommentItem = beReplyCommentItem;
			this.comment = comment;
		}
		
		public void complete(int err, JSONObject rspJsonObject) {
			Log.d(LOG_TAG, "AddComment completed, errorCode=" + err);
			switch (err) {
				case 0:
					synchronized(lock) {
						isPhotoGroupItemChanged = true;
						
						PhotoGroupItem.CommentItem newCommentItem = new PhotoGroupItem.CommentItem();						
						newCommentItem.setUserId(myUserId);
						newCommentItem.setUserPhone(account);
						newCommentItem.setComment(comment);
						newCommentItem.setCreateTime(System.currentTimeMillis());
						// The new comment's id is parsed from the response's comment_id string, so
						// later deletes of this comment send the server's id.
						newCommentItem.setId(Long.valueOf(rspJsonObject.getString("comment_id")));
						// For replies, the reply flag and the target's id and phone are copied
						// from the comment being answered.
						if (beReplyCommentItem != null) {
							newCommentItem.setReply(true);
							newCommentItem.setReplyUserId(beReplyCommentItem.getUserId());
							newCommentItem.setReplyUserPhone(beReplyCommentItem.getUserPhone());
						}
						photoGroupItem.addComment(newCommentItem);
						
						Message msg = new Message();
						msg.what = COMMENT_OPERATION;
						handler.sendMessage(msg);
					}
					break;
				default:
					Log.e(LOG_TAG, "add comment failed");
					break;
			}			
		}
	}
}
