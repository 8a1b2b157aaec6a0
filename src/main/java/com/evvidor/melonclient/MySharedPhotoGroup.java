/*
 * Shows one shared photo group passed in by Intent and lets the current user like, unlike, comment
 * on, reply to and delete comments on it. onCreate builds a header and footer around a photo list
 * and fills them from the PhotoGroupItem model. Server requests go through IndexClient with
 * callbacks that change the model under a shared lock, set a changed flag, and post a message to a
 * Handler that redraws the like or comment zone. On back or home, a changed model is sent to
 * MainActivityMyShared along with its list index.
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
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.evvidor.melonclient.photogroup.PhotoGroupItem.CommentItem;
import com.evvidor.melonclient.photogroup.PhotoGroupItem.LikeItem;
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
import net.londatiga.android.QuickAction.OnActionItemClickListener;
import net.sf.json.JSONObject;

public class MySharedPhotoGroup extends Activity {
	private static final String LOG_TAG = MySharedPhotoGroup.class.getSimpleName();
	
	/**
	 * Message codes for the Handler, telling it which footer zone to redraw after a request
	 * succeeds.
	 */
	private static final int LIKE_OPERATION = 0;
	private static final int COMMENT_OPERATION = 1;

	private AppManager appManager;
	private String account;
	private long myUserId;
	private LoginClient loginClient;
	private IndexClient indexClient;
	private Settings settings;
	/**
	 * Shared between the UI thread and the IndexClient callbacks, which change it only while
	 * holding lock.
	 */
	private volatile PhotoGroupItem photoGroupItem;
	/**
	 * Position of this group in the caller's list, -1 if the Intent lacks it; returned unchanged
	 * on exit so the caller can find the item.
	 */
	private int photoGroupItemNo;
	private ListView photoListView;
	private final Header header = new Header();
	private final Footer footer = new Footer();
	/**
	 * Set by any successful like or comment request; only then do back and home relaunch
	 * MainActivityMyShared with the edited item.
	 */
	private volatile boolean isPhotoGroupItemChanged;
	/**
	 * Whether the current user's like is on this group; picks the label of the like action and
	 * whether tapping it adds or cancels.
	 */
	private volatile boolean hasAddLike;

	/**
	 * Guards model edits made inside the request callbacks.
	 */
	private final Object lock = new Object();
	/**
	 * A no-argument Handler binds to the looper of the thread that builds it, the Activity's main
	 * thread, so the zone redraws run there whatever thread a callback uses.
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

		// The clients, settings and user id are read again in onResume, so later requests use the
		// values current at that time.
		account = AppConfig.getAccountName(this);
		loginClient = LoginClient.GetInstance("http://api.example:10000");
		indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());
		settings = MelonMetaData.GetInstance(account).getSettings();
		myUserId = Long.valueOf(loginClient.getUserId());
		final Intent intent = getIntent();
		// 加载照片组信息, 尤其是Images
		photoGroupItem = (PhotoGroupItem) intent.getSerializableExtra("PhotoGroupItem");
		Log.d(LOG_TAG, "intent to MySharedPhotoGroup, photoGroupItem=" + (photoGroupItem == null ? null : photoGroupItem.debugInfo()));
		// Views are built only when the Intent carries a PhotoGroupItem; hasAddLike must be set
		// before the footer's comment button can be tapped.
		if (photoGroupItem != null) {
			photoGroupItemNo = intent.getIntExtra("photoGroupItemNo", -1);
			Log.d(LOG_TAG, "photoGroupItemNo=" + photoGroupItemNo);
			hasAddLike = isCurUserHasAddLike();
			showFriendPhotoGroup();
		}
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
		Log.d(LOG_TAG, "intent to MySharedPhotoGroup, photoGroupItemNo=" + photoGroupItemNo);
		
		String msgId = intent.getStringExtra("msgId");
		int notificationId = intent.getIntExtra("notificationId", -1);
		// A notification is cancelled only when both a non-empty msgId and a real notification id
		// came with the Intent.
		if (msgId != null && !msgId.isEmpty() && notificationId != -1) {
			Log.d(LOG_TAG, "onCreate, before clearOldNotification, msgId=" + msgId + ", notificationId=" + notificationId);
			clearOldNotification(msgId, notificationId);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes the new Intent the one onResume reads next, so its notification id is
		// also handled there.
		setIntent(intent);
		String msgId = getIntent().getStringExtra("msgId");
		int notificationId = getIntent().getIntExtra("notificationId", -1);
		if (msgId != null && !msgId.isEmpty() && notificationId != -1) {
			Log.d(LOG_TAG, "onNewIntent, before clearOldNotification, msgId=" + msgId + ", notificationId=" + notificationId);
			clearOldNotification(msgId, notificationId);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		account = AppConfig.getAccountName(this);
		loginClient = LoginClient.GetInstance("http://api.example:10000");
		indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());
		settings = MelonMetaData.GetInstance(account).getSettings();
		myUserId = Long.valueOf(loginClient.getUserId());
		
		Intent intent = getIntent();
		String msgId = intent.getStringExtra("msgId");
		int notificationId = intent.getIntExtra("notificationId", -1);
		if (msgId != null && !msgId.isEmpty() && notificationId != -1) {
			Log.d(LOG_TAG, "onResume, before clearOldNotification, msgId=" + msgId + ", notificationId=" + notificationId);
			clearOldNotification(msgId, notificationId);
		}
	}
	
	/**
	 * msgId is only logged; the notification is cancelled by its id alone.
	 */
	private void clearOldNotification(String msgId, int notificationId)
	{
		Log.d(LOG_TAG, "clearOldNotification, erase push message success");
		if (notificationId != -1) {           
			NotificationManager messageNotificatioManager = (NotificationManager)MySharedPhotoGroup.this.getSystemService(Context.NOTIFICATION_SERVICE);
			messageNotificatioManager.cancel(notificationId);
			Log.d(LOG_TAG, "clearOldNotification, notificationId=" + notificationId);
		}
	}

	/**
	 * Header and footer must be inflated before showPhotoZone, which attaches them to the list.
	 */
	private void showFriendPhotoGroup() {
		initHeaderLayout();
		initFooterLayout();
		showPhotoZone();
	}

	/**
	 * Scans the likes for one whose user id equals myUserId; a null or empty list gives false.
	 */
	private boolean isCurUserHasAddLike() {
		boolean rst = false;
		final List<LikeItem> likes = photoGroupItem.getLikes();
		if (likes != null) {
			for (LikeItem like : likes) {
				if (like.getUserId() == myUserId) {
					rst = true;
					break;
				}
			}
		}
		return rst;
	}

	@SuppressLint("InflateParams")
	private void initHeaderLayout() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.friend_photo_group_header, null);
		header.layout = layout;
		header.photoNum = (TextView) layout.findViewById(R.id.photo_num);
		header.posterName = (TextView) layout.findViewById(R.id.poster_name);
		header.photoStreamName = (TextView) layout.findViewById(R.id.photo_stream_name);
		header.postTime = (TextView) layout.findViewById(R.id.post_time);
		header.topic = (TextView) layout.findViewById(R.id.topic);
		// The poster is shown by the name Utils resolves from the poster's phone.
		final String userName = Utils.getUserName(this, photoGroupItem.getUserPhone());
		header.posterName.setText(userName);
		// 相册名称
		if (photoGroupItem.getAlbumName() != null) {
			header.photoStreamName.setText(photoGroupItem.getAlbumName());
		} else
			header.photoStreamName.setText("");
		// 照片数量
		int photoNum = 0;
		if (photoGroupItem.getPhotos() != null && photoGroupItem.getPhotos().getImages() != null) {
			photoNum = photoGroupItem.getPhotos().getImages().size();
		}
		header.photoNum.setText(String.valueOf(photoNum));
		// post time
		final long curTime = System.currentTimeMillis();
		final long createTime = photoGroupItem.getCreateTime();
		final String postTimeDiff = DateUtil
				.getHumanReadableTimeDiff(this, curTime, createTime);
		header.postTime.setText(postTimeDiff);
		// topic
		final String topicStr = photoGroupItem.getTopic();
		// The topic view is made visible only for a non-empty topic; otherwise it keeps the
		// visibility its layout gives it.
		if (topicStr != null && !topicStr.isEmpty()) {
			header.topic.setText(topicStr);
			header.topic.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("InflateParams")
	private void initFooterLayout() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.friend_photo_group_footer, null);
		footer.layout = layout;
		footer.commentBtn = (Button) layout.findViewById(R.id.comment_btn);
		footer.likeZone = (LinearLayout) layout.findViewById(R.id.like_zone);
		footer.likeImage = (ImageView) layout.findViewById(R.id.like_image);
		footer.likeDetailInfo = (TextView) layout
				.findViewById(R.id.like_detail_info);
		footer.commentsListView = (CommentListView) layout
				.findViewById(R.id.comments_listview);
		footer.commentEditLayout = (LinearLayout) layout
				.findViewById(R.id.comment_edit_zone);
		footer.commentEditText = (EditText) footer.commentEditLayout
				.findViewById(R.id.comment_edit_text);
		footer.sendCommentBtn = (Button) footer.commentEditLayout
				.findViewById(R.id.send_comment_btn);
		// Both zones are filled right away from the model that came in the Intent; later redraws
		// come from the Handler.
		footer.commentBtn.setOnClickListener(new CommentBtnClickListener());
		updateLikeZone();
		updateCommentZone();
	}

	private void showPhotoZone() {
		photoListView = (ListView) findViewById(R.id.shared_photo_listview);
		// Header and footer are added before setAdapter, which older ListView versions require;
		// the false flag keeps them from being selectable.
		photoListView.addHeaderView(header.layout, null, false);
		photoListView.addFooterView(footer.layout, null, false);
		DefaultPhotoListViewAdapter photoAdapter = new DefaultPhotoListViewAdapter(
				this, photoGroupItem);
		photoListView.setAdapter(photoAdapter);
	}

	/**
	 * Joins the names of all likers with commas, e.g. two likes give "NameA,NameB"; with no likes
	 * only the text view is hidden, not the like zone.
	 */
	private void updateLikeZone() {
		final List<LikeItem> likes = photoGroupItem.getLikes();
		if (likes == null || likes.isEmpty()) {
			footer.likeDetailInfo.setVisibility(View.GONE);
		} else {
			final int likeNum = likes.size();
			String detailInfo = "";
			for (int i = 0; i < likeNum; i++) {
				if (i != 0)
					detailInfo += ",";
				detailInfo += Utils.getUserName(this,
						likes.get(i).getUserPhone());
			}
			footer.likeDetailInfo.setText(detailInfo);
			footer.likeDetailInfo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A fresh adapter is set on each redraw, so the list always shows the model's current comment
	 * list.
	 */
	private void updateCommentZone() {
		final List<CommentItem> comments = photoGroupItem.getComments();
		if (comments == null || comments.isEmpty()) {
			footer.commentsListView.setVisibility(View.GONE);
		} else {
			footer.commentsListView.setAdapter(new CommentListViewAdapter(this,
					comments));
			footer.commentsListView
					.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View childView, int position, long id) {
							// the comment shown in the tapped row (the adapter shows them newest first)
							CommentItem commentItem = (CommentItem) parent.getItemAtPosition(position);
							// A comment counts as the user's own if either its user id or its
							// phone matches; own comments offer delete, others open a reply.
							if (commentItem.getUserId() == myUserId || commentItem.getUserPhone().equals(account)) {
								// show delete zone
								showDeleteCommentPopWindow(childView, commentItem);
							} else {
								// show input edit
								MySharedPhotoGroup.this.showCommentEditZone(commentItem);
							}
						}
					});
			footer.commentsListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only ACTION_DOWN can close the comment editor; a press outside the edit zone hides the
	 * keyboard, the text field and the send button, and the event still reaches its views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// handle touch event
			if (isShouldHideEditZone(ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(
							footer.commentEditText.getWindowToken(), 0);
				footer.commentEditText.setVisibility(View.GONE);
				footer.sendCommentBtn.setVisibility(View.GONE);
			}
			// Allow continued propagation
			ret = super.dispatchTouchEvent(ev);
		} else {
			// Other actions go first to the window's views, then to onTouchEvent if no view
			// consumed them.
			ret = getWindow().superDispatchTouchEvent(ev)
					|| onTouchEvent(ev);
		}
		return ret;
	}

	/**
	 * Returns true when the touch lies outside the edit zone's window bounds. Example: zone at
	 * left 0, top 1200, 1080 wide and 150 high gives bottom 1350; a touch at y 1300 is inside
	 * (false), while y 1350 is outside because the bounds are strict (true).
	 */
	private boolean isShouldHideEditZone(MotionEvent event) {
		final int[] leftTop = { 0, 0 };
		// 获取输入框当前的location位置
		footer.commentEditLayout.getLocationInWindow(leftTop);
		final int left = leftTop[0];
		final int top = leftTop[1];
		final int bottom = top + footer.commentEditLayout.getHeight();
		final int right = left + footer.commentEditLayout.getWidth();
		return !(event.getX() > left && event.getX() < right
				&& event.getY() > top && event.getY() < bottom);
	}

	/**
	 * Sends an AddPraiseRequest whose "praise" object carries the user id, the phone, and the
	 * nickname only if it is non-empty; LikeOperationCallback(true) adds the like to the model on
	 * success.
	 */
	private void AddLike() {
		Map<String, Object> like = new HashMap<String, Object>();
		like.put("user_id", loginClient.getUserId());
		like.put("user_phone", account);
		if (settings.getNickName() != null && settings.getNickName().length() > 0) {
			like.put("user_nick_name", settings.getNickName());
		}

		Map<String, Object> req = new HashMap<String, Object>();
		req.put("Melon-Proto", "AddPraiseRequest");
		req.put("user_id", loginClient.getUserId());
		req.put("token", loginClient.getCredential());
		req.put("photo_group_id", photoGroupItem.getPhotoGroupId());
		req.put("praise", like);

		// JSONObject.fromObject turns the nested maps into nested JSON objects.
		JSONObject jsonObject = JSONObject.fromObject(req);
		final LikeOperationCallback callback = new LikeOperationCallback(true);
		this.indexClient.AddPraiseWithCallback(jsonObject, callback);
	}

	/**
	 * Sends a DeletePraiseRequest for this group and user; LikeOperationCallback(false) removes
	 * the like from the model on success.
	 */
	private void CancelLike() {
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("Melon-Proto", "DeletePraiseRequest");
		req.put("photo_group_id", photoGroupItem.getPhotoGroupId());
		req.put("user_id", loginClient.getUserId());
		req.put("token", loginClient.getCredential());

		JSONObject jsonObject = JSONObject.fromObject(req);
		final LikeOperationCallback callback = new LikeOperationCallback(false);
		this.indexClient.AddPraiseWithCallback(jsonObject, callback);
	}

	/**
	 * A null beReplyCommentItem means a new top-level comment with an empty hint; otherwise the
	 * hint names the user being replied to.
	 */
	private void showCommentEditZone(final CommentItem beReplyCommentItem) {
		footer.commentEditText.setVisibility(View.VISIBLE);
		footer.sendCommentBtn.setVisibility(View.VISIBLE);
		if (beReplyCommentItem != null) {
			final String phone = beReplyCommentItem.getUserPhone();
			final String replyToName = Utils.getUserName(this, phone);
			footer.commentEditText.setHint(getResources().getString(
					R.string.reply)
					+ ":" + replyToName);
		} else
			footer.commentEditText.setHint("");
		footer.commentEditText.requestFocus();
		// edit
		footer.commentEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0)
					footer.sendCommentBtn.setEnabled(false);
				else
					footer.sendCommentBtn.setEnabled(true);
			}
		});
		// 点击发送按钮
		footer.sendCommentBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 触发隐藏软键盘动作
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(
							footer.commentEditText.getWindowToken(), 0);
				}
				footer.commentEditText.setVisibility(View.GONE);
				footer.sendCommentBtn.setVisibility(View.GONE);
				// Text is read and trimmed before the field is cleared, and the reply target
				// captured here goes with it to AddComment.
				final String comment = footer.commentEditText.getText().toString().trim();
				footer.commentEditText.setText("");
				AddComment(beReplyCommentItem, comment);
			}
		});
	}

	/**
	 * Reply fields are added only for a reply, with the target user id sent as a string. The
	 * callback keeps the target and text so it can build the local comment on success.
	 */
	private void AddComment(CommentItem beReplyCommentItem,
			String comment) {

		Map<String, Object> commentCell = new HashMap<String, Object>();
		commentCell.put("content", comment);
		commentCell.put("user_id", loginClient.getUserId());
		commentCell.put("user_phone", account);
		if (settings.getNickName() != null && settings.getNickName().length() > 0) {
			commentCell.put("user_nick_name", settings.getNickName());
		}
		if (beReplyCommentItem != null) {
			commentCell.put("reply_to_user_id", String.valueOf(beReplyCommentItem.getUserId()));
			commentCell.put("reply_to_phone", beReplyCommentItem.getUserPhone());
		}

		Map<String, Object> req = new HashMap<String, Object>();
		req.put("Melon-Proto", "AddCommentRequest");
		req.put("user_id", loginClient.getUserId());
		req.put("token", loginClient.getCredential());
		req.put("photo_group_id", photoGroupItem.getPhotoGroupId());
		req.put("comment", commentCell);

		JSONObject jsonObject = JSONObject.fromObject(req);
		final AddCommentCallback callback = new AddCommentCallback(
				beReplyCommentItem, comment);
		this.indexClient.AddCommentWithCallback(jsonObject, callback);
	}

	private void showDeleteCommentPopWindow(View v, final CommentItem commentItem) {
		final String deleteTip = getResources().getString(R.string.delete);
		ActionItem deleteCommentActionItem = new ActionItem(-1, deleteTip);
		final QuickAction quickAction = new QuickAction(this, 0);
		quickAction.addActionItem(deleteCommentActionItem);
		quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				deleteComment(commentItem);
			}
		});
		quickAction.show(v);
	}

	/**
	 * The single comment id is put in a set, so it is sent as a one-element "comment_ids" array of
	 * strings.
	 */
	private void deleteComment(CommentItem deleteCommentItem) {
		Set<String> commentIds = new HashSet<String>();
		commentIds.add(String.valueOf(deleteCommentItem.getId()));

		Map<String, Object> req = new HashMap<String, Object>();
		req.put("Melon-Proto", "DeleteCommentRequest");
		req.put("photo_group_id", photoGroupItem.getPhotoGroupId());
		req.put("user_id", loginClient.getUserId());
		req.put("token", loginClient.getCredential());
		req.put("comment_ids", commentIds);

		JSONObject jsonObject = JSONObject.fromObject(req);
		final DeleteCommentCallback callback = new DeleteCommentCallback(deleteCommentItem);
		this.indexClient.DeleteCommentWithCallback(jsonObject, callback);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rst = false;
		// keyCode 是返回键，且按下键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 是否需要刷新首页
			if (isPhotoGroupItemChanged) {
				final Bundle bundle = new Bundle();
				bundle.putInt("photoGroupItemNo", photoGroupItemNo);
				bundle.putSerializable("PhotoGroupItem", photoGroupItem);
				final Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(MySharedPhotoGroup.this, MainActivityMyShared.class);
				startActivity(intent);
			}			
			appManager.finishActivity(this);
			// Returning true keeps the default back handling from also running.
			rst = true;
		} else {
			rst = super.onKeyDown(keyCode, event);
		}
		return rst;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return MenuChoice(item);
	}

	/**
	 * Home mirrors the back key; every menu item, handled or not, returns true.
	 */
	private boolean MenuChoice(MenuItem item) {
		boolean rst = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (isPhotoGroupItemChanged) {
				final Bundle bundle = new Bundle();
				bundle.putInt("photoGroupItemNo", photoGroupItemNo);
				bundle.putSerializable("PhotoGroupItem", photoGroupItem);
				final Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(MySharedPhotoGroup.this,
						MainActivityMyShared.class);
				startActivity(intent);
			}
			appManager.finishActivity(this);
			break;
		default:
			break;
		}
		return rst;
	}

	/**
	 * Callback for AddCommentRequest; on error code 0 it builds the new comment locally from the
	 * request data and the server's "comment_id".
	 */
	private class AddCommentCallback implements IndexClient.CallbackV2 {
		private final CommentItem beReplyCommentItem;
		private final String comment;

		public AddCommentCallback(CommentItem beReplyCommentItem,
				String comment) {
			this.beReplyCommentItem = beReplyCommentItem;
			this.comment = comment;
		}

		@Override
		public void complete(int errorCode, JSONObject rspJsonObject) {
			Log.d(LOG_TAG, "AddComment completed, errorCode=" + errorCode);
			switch (errorCode) {
			case 0: {
				// The break inside this block releases the lock and leaves the switch, so success
				// never reaches the failure log below.
				synchronized (lock) {
					isPhotoGroupItemChanged = true;
					// 增加一条comment
					final CommentItem newCommentItem = new CommentItem();
					newCommentItem.setUserId(myUserId);
					newCommentItem.setUserPhone(account);
					newCommentItem.setComment(comment);
					newCommentItem.setCreateTime(System.currentTimeMillis());
					// The id arrives as a string; Long.valueOf throws NumberFormatException if it
					// is not numeric.
					newCommentItem.setId(Long.valueOf(rspJsonObject.getString("comment_id")));
					if (beReplyCommentItem != null) {
						newCommentItem.setReply(true);
						newCommentItem.setReplyUserId(beReplyCommentItem.getUserId());
						newCommentItem.setReplyUserPhone(beReplyCommentItem.getUserPhone());
					}
					// The model changes under lock, but the views are redrawn on the Handler's
					// thread.
					photoGroupItem.addComment(newCommentItem);
					final Message msg = new Message();
					msg.what = COMMENT_OPERATION;
					handler.sendMessage(msg);
					break;
				}
			}
			default:
				Log.e(LOG_TAG, "add comment failed");
				break;
			}
		}
	}

	/**
	 * Opens a two-item popup, like or cancel-like and comment, under the footer's comment button.
	 */
	private class CommentBtnClickListener implements OnClickListener {
		private static final int ID_LIKE = 1;
		private static final int ID_COMMENT = ID_LIKE + 1;

		@Override
		public void onClick(View v) {
			String likeItemTip;
			// The label is chosen from hasAddLike when the popup opens, matching the call made
			// when the item is tapped.
			if (hasAddLike)
				likeItemTip = getResources().getString(R.string.cancel_like_tip);
			else
				likeItemTip = getResources().getString(R.string.add_like_tip);
			String commentItemTip = getResources().getString(
					R.string.add_comment_tip);
			ActionItem likeActionItem = new ActionItem(ID_LIKE, likeItemTip,
					getResources().getDrawable(R.drawable.menuitem_like));
			ActionItem commentActionItem = new ActionItem(ID_COMMENT,
					commentItemTip,
					getResources().getDrawable(R.drawable.menuitem_comment));
			final QuickAction quickAction = new QuickAction(
					MySharedPhotoGroup.this, 0);
			quickAction.addActionItem(likeActionItem);
			quickAction.addActionItem(commentActionItem);
			quickAction
					.setOnActionItemClickListener(new OnActionItemClickListener() {
						@Override
						public void onItemClick(QuickAction source, int pos,
								int actionId) {
							if (actionId == ID_LIKE) {
								if (hasAddLike)
									CancelLike();
								else
									AddLike();
							} else if (actionId == ID_COMMENT) {
								showCommentEditZone(null);
							}
						}
					});
			quickAction.show(v);
		}
	}

	/**
	 * Holder for the header views, filled by initHeaderLayout.
	 */
	private static class Header {
		LinearLayout layout;
		TextView posterName;
		TextView photoStreamName;
		TextView photoNum;
		TextView postTime;
		TextView topic;
	}

	/**
	 * Holder for the footer views, filled by initFooterLayout and read by the zone redraws, touch
	 * handling and comment editing.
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
	 * Shared by add and cancel; isAdd decides whether success adds a like for myUserId or deletes
	 * it, and hasAddLike is set to match.
	 */
	private class LikeOperationCallback implements IndexClient.Callback {
		private final boolean isAdd;

		public LikeOperationCallback(boolean isAdd) {
			this.isAdd = isAdd;
		}

		@Override
		public void complete(int errorCode) {
			Log.d(LOG_TAG, "LikeOperation completed, errorCode=" + errorCode);
			switch (errorCode) {
			case 0: {
				// On error code 0 the break inside this block ends the switch; any other code only
				// logs, leaving the model and hasAddLike unchanged.
				synchronized (lock) {
					isPhotoGroupItemChanged = true;
					if (isAdd) {
						final LikeItem likeItem = new LikeItem();
						likeItem.setUserId(myUserId);
						likeItem.setUserPhone(account);
						likeItem.setCreateTime(System.currentTimeMillis());
						photoGroupItem.addLikeItem(likeItem);
						hasAddLike = true;
					} else {
						photoGroupItem.deleteLikeItem(myUserId);
						hasAddLike = false;
					}
					final Message msg = new Message();
					msg.what = LIKE_OPERATION;
					handler.sendMessage(msg);
					break;
				}
			}
			default:
				Log.e(LOG_TAG, "like operation failed");
				break;
			}
		}
	}

	/**
	 * On success, removes the given comment from the model and asks the Handler to redraw the
	 * comment zone; on failure, only logs.
	 */
	private class DeleteCommentCallback implements IndexClient.Callback {
		private final CommentItem deleteCommentItem;
		
		public DeleteCommentCallback(CommentItem deleteCommentItem) {
			this.deleteCommentItem = deleteCommentItem;
		}

		@Override
		public void complete(int errorCode) {
			Log.d(LOG_TAG, "DeleteComment completed, errorCode=" + errorCode);
			switch (errorCode) {
			case 0: {
				synchronized (lock) {
					isPhotoGroupItemChanged = true;
					photoGroupItem.deleteCommentItem(deleteCommentItem);
					final Message msg = new Message();
					msg.what = COMMENT_OPERATION;
					handler.sendMessage(msg);
					break;
				}
			}
			default:
				Log.e(LOG_TAG, "delete comment failed");
				break;
			}
		}
	}
}
