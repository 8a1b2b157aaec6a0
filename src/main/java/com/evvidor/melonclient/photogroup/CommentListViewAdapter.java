/*
 * Feeds a list view with a photo's comments, newest first, optionally capped at a maximum row
 * count. Each row's text is the commenter's name, then for replies the reply word and the
 * replied-to name, then a colon and the comment body, with a clickable span over each name.
 * Account name and app config are read once in the constructor and only handed out through
 * getters. Avatar and post-time views are looked up and filled only when the flag given at
 * construction is set.
 */
package com.evvidor.melonclient.photogroup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvidor.melonclient.R;
import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.photogroup.PhotoGroupItem.CommentItem;
import com.evvidor.melonclient.utils.DateUtil;
import com.evvidor.melonclient.utils.Utils;
import com.evvidor.melonclient.view.CircleImageView;

import java.util.List;

public class CommentListViewAdapter extends BaseAdapter {
	/**
	 * Holds a row's child views in the row's tag so recycled rows skip findViewById; avatar and
	 * postTime stay null unless showAvatarAndPostTime is set.
	 */
	private class ViewHolder {
		TextView commentText;
		CircleImageView avatar;
		TextView postTime;
	}

	private static class UserClickableSpan extends ClickableSpan {

		public UserClickableSpan(long userId) {
			
		}

		@Override
		public void onClick(View widget) {
		}
		
		/**
		 * Draws name spans in a fixed blue with no underline, replacing the link look that the
		 * super call applies.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(0xff0e7afe);
			ds.setUnderlineText(false);
		}
	}

	private final Context context;
	private final List<CommentItem> comments;
	private final LayoutInflater inflater;
	private final String replyText;
	private final String account;
	private final AppConfig appConfig;
	private final boolean showAvatarAndPostTime;
	/**
	 * Upper bound on rows shown; getCount returns the smaller of this and the list size.
	 */
	private final int commentMaxShowNum;
	/**
	 * Integer.MAX_VALUE means the two-argument constructor never cuts the list short.
	 */
	private static final int DEFAULT_COMMENT_SHOW_NUM = Integer.MAX_VALUE;

	public CommentListViewAdapter(Context context, List<CommentItem> comments) {
		this(context, comments, DEFAULT_COMMENT_SHOW_NUM, true);
	}
	
	public CommentListViewAdapter(Context context, List<CommentItem> comments, int commentMaxShowNum, boolean showAvatarAndPostTime) {
		this.comments = comments;
		this.commentMaxShowNum = commentMaxShowNum;
		this.context = context;
		this.showAvatarAndPostTime = showAvatarAndPostTime;
		inflater = LayoutInflater.from(context);
		// Looked up once because getView uses its length to place the second name span.
		replyText = context.getResources().getString(R.string.reply);
		account = AppConfig.getAccountName(context);
		appConfig = AppConfig.getAppConfig(context);
	}

	@Override
	public int getCount() {
		int commentNum = comments.size();
		// With 5 comments and a cap of 3 the count is 3; with 2 comments it stays 2.
		if (commentNum >= commentMaxShowNum) {
			commentNum = commentMaxShowNum;
		}
		return commentNum;
	}

	@Override
	public Object getItem(int position) {
		// the comment shown in row position (rows are in reverse order, see getView)
		return comments.get(comments.size() - position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.shared_photo_comment_item, null); 
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.commentText = (TextView) convertView.findViewById(R.id.shared_photo_comment_text);
			// The flag is final, so every row this adapter recycles was built the same way and
			// matches the same check further down.
			if (showAvatarAndPostTime) {
				viewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
				viewHolder.postTime = (TextView) convertView.findViewById(R.id.post_time);
				viewHolder.avatar.setVisibility(View.VISIBLE);
				viewHolder.postTime.setVisibility(View.VISIBLE);
			}
			convertView.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		// Rows are shown newest first. With 5 comments and a cap of 3, positions 0, 1 and 2 read
		// comments 4, 3 and 2.
		int transformLoc = comments.size() - position - 1;
		CommentItem commentItem = comments.get(transformLoc);
		String userName = Utils.getUserName(context, commentItem.getUserPhone());
		String commentContent = commentItem.getComment();
		// The append order below fixes the span offsets: name, then the optional reply word plus
		// replied-to name, then the colon and body.
		SpannableStringBuilder commentText = new SpannableStringBuilder();
		commentText.append(userName);
		if (commentItem.isReply()) {
			String replyUserName = Utils.getUserName(context, commentItem.getReplyUserPhone());
			commentText.append(replyText).append(replyUserName);
		}
		commentText.append(new StringBuilder(":").append(commentContent).toString());
		
		// make the user names clickable
		UserClickableSpan userClickableSpan = new UserClickableSpan(commentItem.getUserId());
		// The first span covers exactly the commenter's name at the start of the text; 0 is passed
		// as the span flags.
		commentText.setSpan(userClickableSpan, 0, userName.length(), 0);
		if (commentItem.isReply()) {	
			String replyUserName = Utils.getUserName(context, commentItem.getReplyUserPhone());
			// The replied-to name starts after the commenter name and the reply word; with lengths
			// 3 and 2 and a 4-character replied name, the span covers 5 to 9.
			int start = userName.length() + replyText.length();
			int end = start + replyUserName.length();
			UserClickableSpan beReplyUserClickableSpan = new UserClickableSpan(commentItem.getReplyUserId());
			commentText.setSpan(beReplyUserClickableSpan, start, end, 0);
		}
		
		// The SPANNABLE buffer type keeps the spans attached to the text that is shown.
		viewHolder.commentText.setText(commentText, TextView.BufferType.SPANNABLE);

		if (showAvatarAndPostTime) {
			Utils.displayAvatar(context, commentItem.getUserPhone(), viewHolder.avatar);

			// The relative post time is computed fresh against the current clock each time the row
			// is bound.
			long curTime = System.currentTimeMillis();
			long createTime = commentItem.getCreateTime();
			String postTimeDiff = DateUtil.getHumanReadableTimeDiff(context, curTime, createTime);
			viewHolder.postTime.setText(postTimeDiff);
		}
			
		return convertView;
	}

	/**
	 * Returns the value captured in the constructor; nothing in this class changes it afterwards.
	 */
	public String getAccount() {
		return account;
	}

	public AppConfig getAppConfig() {
		return appConfig;
	}
}
