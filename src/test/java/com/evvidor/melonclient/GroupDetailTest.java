/*
 * Checks the group detail screens, a friend's and my own, and the photo viewer against the server.
 * share() makes a fresh owner and friend, a group shared with the friend, and photos each filled
 * with one colour. open() logs in, has MelonMetaData write the group to a file, parses it into a
 * PhotoGroupItem and starts the screen as a list row does. Tests act through the like and comment
 * popup, then compare the screen with group() and comments() and read the intent Back starts.
 * owner, friend, the logins and groupId are set by share() and read by the helpers, so share()
 * must run first.
 */
package com.evvidor.melonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.photogroup.PhotoGroupItem;
import com.evvidor.melonclient.photogroup.PhotoViewPagerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;


/**
 * Native graphics give decoded bitmaps real pixels, which the colour check reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupDetailTest extends AppTestBase {
	private static final String PASSWORD = "secret1";
	private String owner, friend;
	private JSONObject ownerLogin, friendLogin;
	private String groupId;
	/**
	 * Photo i is filled with COLORS[i], so a screen's photo can be told by its centre colour.
	 */
	private static final int[] COLORS = { Color.RED, Color.BLUE, Color.rgb(0, 160, 0) };

	/** J11 on a friend's group: header, photos two a row, like then unlike, a comment, and Back hands the changed group to the list. */
	@Test
	public void friendsGroupLikeUnlikeCommentAndBack() throws Exception {
		share(3);
		FriendSharedPhotoGroup detail = open(friend, FriendSharedPhotoGroup.class);
		assertEquals(owner, text(detail, R.id.poster_name));
		assertEquals("春游", text(detail, R.id.photo_stream_name));
		assertEquals("3", text(detail, R.id.photo_num));
		assertEquals("樱花开了", text(detail, R.id.topic));
		ListView photos = (ListView) detail.findViewById(R.id.shared_photo_listview);
		// One header row, two photo rows for three photos at two a row, and one last row that
		// holds the comments.
		assertEquals(1 + 2 + 1, photos.getAdapter().getCount());
		// Child 1 is the first photo row; its second image shows because the row holds two photos.
		ImageView first = (ImageView) photos.getChildAt(1).findViewById(R.id.friend_photo_overview_image_1);
		assertEquals(View.VISIBLE, photos.getChildAt(1).findViewById(R.id.friend_photo_overview_image_2).getVisibility());
		// Waits until the first photo has loaded and decoded as red.
		waitFor(() -> shows(first, COLORS[0]));

		// menu() returns the item's title before clicking it, so the first tap finds the like item
		// and likes.
		assertEquals("赞", menu(detail, 0));
		TextView likes = (TextView) detail.findViewById(R.id.like_detail_info);
		// The likes line shows the liker's phone once the server's answer is applied.
		waitFor(() -> likes.getVisibility() == View.VISIBLE && friend.equals(likes.getText().toString()));
		assertEquals(friendLogin.getString("user_id"), group().getJSONObject("praise_list").getJSONArray("praises").getJSONObject(0).getString("user_id"));
		// The same item now reads as unlike; clicking it removes the like.
		assertEquals("取消赞", menu(detail, 0));
		waitFor(() -> likes.getVisibility() == View.GONE);
		assertEquals(0, group().getJSONObject("praise_list").getJSONArray("praises").length());

		assertEquals("评论", menu(detail, 1));
		send(detail, "真美");
		ViewGroup rows = commentRows(detail, 1);
		// A row reads phone, ":", then the text.
		assertEquals(friend + ":真美", text(rows.getChildAt(0), R.id.shared_photo_comment_text));
		assertEquals("真美", comments().getJSONObject(0).getString("content"));

		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(detail.isFinishing());
		// When the group changed, Back starts the list with the group and its row index instead of
		// only closing.
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivityFriendShared.class.getName(), back.getComponent().getClassName());
		assertEquals(0, back.getIntExtra("photoGroupItemNo", -1));
		PhotoGroupItem changed = (PhotoGroupItem) back.getSerializableExtra("PhotoGroupItem");
		assertEquals("真美", changed.getComments().get(0).getComment());
		assertTrue(changed.getLikes().isEmpty());
	}

	/** A tapped comment row acts on that comment: my own one is deleted through its popup, another's is replied to. */
	@Test
	public void replyOrDeleteOnFriendsGroup() throws Exception {
		share(1);
		replyOrDelete(FriendSharedPhotoGroup.class, MainActivityFriendShared.class, friend, friendLogin, owner, ownerLogin);
	}

	@Test
	public void replyOrDeleteOnMyGroup() throws Exception {
		share(1);
		replyOrDelete(MySharedPhotoGroup.class, MainActivityMyShared.class, owner, ownerLogin, friend, friendLogin);
	}

	/** With comments [other's, mine] the rows show mine first; Back hands the change to the screen's own list. */
	private void replyOrDelete(Class<? extends Activity> cls, Class<?> list, String me, JSONObject myLogin, String other, JSONObject otherLogin) throws Exception {
		// Both comments are added on the server before the screen opens: the other's first, then
		// mine.
		as(otherLogin, "AddCommentRequest", "photo_group_id", groupId, "comment", new JSONObject().put("content", "第一").put("user_id", otherLogin.getString("user_id")).put("user_phone", other));
		as(myLogin, "AddCommentRequest", "photo_group_id", groupId, "comment", new JSONObject().put("content", "第二").put("user_id", myLogin.getString("user_id")).put("user_phone", me));
		Activity detail = open(me, cls);
		ListView rows = commentRows(detail, 2);
		assertEquals(me + ":第二", text(rows.getChildAt(0), R.id.shared_photo_comment_text));
		// Tapping my own comment opens a popup whose first item deletes it.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertEquals("删除", popupItem(0).getText().toString());
		((View) popupItem(0).getParent()).performClick();
		// The screen drops the row once the server answers, leaving the other's comment on both
		// sides.
		waitFor(() -> rows.getAdapter().getCount() == 1);
		assertEquals(1, comments().length());
		assertEquals("第一", comments().getJSONObject(0).getString("content"));

		// The remaining row is the other's comment, so the tap starts a reply to it.
		rows.performItemClick(commentRows(detail, 1).getChildAt(0), 0, 0);
		EditText edit = (EditText) detail.findViewById(R.id.comment_edit_text);
		assertEquals("回复:" + other, edit.getHint().toString());
		send(detail, "谢谢");
		// The new reply is row 0 and reads me, the reply word, the other, ":" and the text.
		assertEquals(me + "回复" + other + ":谢谢", text(commentRows(detail, 2).getChildAt(0), R.id.shared_photo_comment_text));
		// The server appends, so the reply is the second comment there.
		JSONObject reply = comments().getJSONObject(1);
		assertEquals("谢谢", reply.getString("content"));
		assertEquals(other, reply.getString("reply_to_phone"));
		// The reply carries both the phone and the user id of the comment's writer.
		assertEquals(otherLogin.getString("user_id"), reply.getString("reply_to_user_id"));
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back after a change goes to the list class of this screen.
		assertEquals(list.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** An empty comment can't be sent; a tap outside hides the edit zone; Back with nothing changed only closes. */
	@Test
	public void emptyCommentAndUnchangedBack() throws Exception {
		share(1);
		Activity detail = open(friend, FriendSharedPhotoGroup.class);
		// Item 1 opens the comment zone.
		menu(detail, 1);
		EditText edit = (EditText) detail.findViewById(R.id.comment_edit_text);
		Button send = (Button) detail.findViewById(R.id.send_comment_btn);
		assertEquals(View.VISIBLE, edit.getVisibility());
		// Send follows the text: disabled when empty, enabled as soon as there is text.
		assertFalse(send.isEnabled());
		edit.setText("好");
		assertTrue(send.isEnabled());
		edit.setText("");
		assertFalse(send.isEnabled());
		long t = SystemClock.uptimeMillis();
		// A touch at (10, 10) falls outside the edit zone and hides both the field and the button.
		detail.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.GONE, edit.getVisibility());
		assertEquals(View.GONE, send.getVisibility());
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(detail.isFinishing());
		// No change, so Back finishes without starting the list.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, comments().length());
	}

	/** Opened without a group, either detail screen shows none and Back only closes it. */
	@Test
	public void openedWithoutAGroup() throws Exception {
		// No group is shared here, so friend is set by hand.
		friend = newPhone();
		account(friend, PASSWORD);
		logIn(friend, PASSWORD);
		for (Class<? extends Activity> cls : java.util.Arrays.asList(FriendSharedPhotoGroup.class, MySharedPhotoGroup.class)) {
			// Built with no extras, so the screen has no PhotoGroupItem to show.
			Activity detail = Robolectric.buildActivity(cls).setup().get();
			detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(detail.isFinishing());
		}
	}

	/** J12: a tapped photo opens the viewer at that photo; paging shows the others. */
	@Test
	public void photoOpensTheViewerAtItAndPages() throws Exception {
		share(3);
		Activity detail = open(friend, FriendSharedPhotoGroup.class);
		ListView photos = (ListView) detail.findViewById(R.id.shared_photo_listview);
		assertEquals(1 + 2 + 1, photos.getAdapter().getCount());
		// Child 2 is the second photo row, which holds only the third photo, so its second image
		// is gone.
		View secondRow = photos.getChildAt(2);
		assertEquals(View.GONE, secondRow.findViewById(R.id.friend_photo_overview_image_2).getVisibility());
		secondRow.findViewById(R.id.friend_photo_overview_image_1).performClick();
		PhotoViewPagerActivity viewer = follow(PhotoViewPagerActivity.class);
		TextView tips = (TextView) viewer.findViewById(R.id.choice_tips);
		Gallery pager = (Gallery) viewer.findViewById(R.id.photo_view_pager);
		// The counter is one-based: "3/3" for selected position 2.
		assertEquals("3/3", tips.getText().toString());
		assertEquals(2, pager.getSelectedItemPosition());
		waitFor(() -> shows((ImageView) pager.getSelectedView().findViewById(R.id.imageView), COLORS[2]));
		// A swipe to the right goes back one photo, and one to the left goes forward.
		swipe(pager, 1);
		assertEquals("2/3", tips.getText().toString());
		waitFor(() -> shows((ImageView) pager.getSelectedView().findViewById(R.id.imageView), COLORS[1]));
		swipe(pager, 1);
		assertEquals("1/3", tips.getText().toString());
		swipe(pager, -1);
		assertEquals("2/3", tips.getText().toString());
	}

	/** Taps the like / comment button and then the item at pos of its popup; returns that item's title. */
	private String menu(Activity detail, int pos) {
		// The comment button opens the popup that popupItem reads.
		detail.findViewById(R.id.comment_btn).performClick();
		TextView title = popupItem(pos);
		String text = title.getText().toString();
		((View) title.getParent()).performClick();
		return text;
	}

	private TextView popupItem(int pos) {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// Items are children of the popup's tracks container; each shows its title in tv_title.
		return (TextView) ((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(pos).findViewById(R.id.tv_title);
	}

	/** Types text in the open comment zone and sends it; waits until the server has answered. */
	private void send(Activity detail, String text) throws Exception {
		EditText edit = (EditText) detail.findViewById(R.id.comment_edit_text);
		assertEquals(View.VISIBLE, edit.getVisibility());
		// Counted before sending, so the wait ends on the one new comment.
		int before = comments().length();
		edit.setText(text);
		detail.findViewById(R.id.send_comment_btn).performClick();
		// The zone hides right after the tap, before the server answers.
		assertEquals(View.GONE, edit.getVisibility());
		waitFor(() -> {
			try {
				// comments() throws checked exceptions, so a failure is rethrown unchecked inside
				// the condition.
				return comments().length() == before + 1;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The comment list at the end of the detail, scrolled into view once it shows count rows. */
	private static ListView commentRows(Activity detail, int count) throws Exception {
		ListView photos = (ListView) detail.findViewById(R.id.shared_photo_listview);
		waitFor(() -> {
			// The comment list exists only while the last row is laid out, so each poll selects
			// that row again.
			photos.setSelection(photos.getCount() - 1);
			ListView rows = (ListView) detail.findViewById(R.id.comments_listview);
			// Both the adapter count and the laid-out children must equal count, so every row can
			// be read.
			return rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() == count && rows.getChildCount() == count;
		});
		return (ListView) detail.findViewById(R.id.comments_listview);
	}

	/** Whether the view shows a loaded photo of about that colour (JPEG shifts it a little). */
	private static boolean shows(ImageView view, int color) {
		if (!(view.getDrawable() instanceof BitmapDrawable))
			return false;
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Only the centre pixel is compared.
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		// Sum of the RGB differences must stay below 24. Red read as (250, 4, 3) gives 5 + 4 + 3 =
		// 12 and passes; green (0, 160, 0) against blue (0, 0, 255) gives 415 and fails.
		return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color)) + Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The group as the server has it now. */
	private JSONObject group() throws Exception {
		// Read with the owner's session, since the owner may read the group; the id goes as a
		// number.
		return as(ownerLogin, "GetPhotoGroupRequest", "photo_group_id", Long.parseLong(groupId)).getJSONObject("photo_group");
	}

	private JSONArray comments() throws Exception {
		return group().getJSONObject("comment_list").getJSONArray("comments");
	}

	/** A finger drawn across the view, to the right (dir 1) or to the left (-1). */
	private static void swipe(View view, int dir) throws Exception {
		long t = android.os.SystemClock.uptimeMillis();
		// Starts a third of the width before the centre, against the direction. On an 800 px view
		// with dir 1, the swipe starts at 133.3 and moves 100 px a step.
		float y = view.getHeight() / 2f, from = view.getWidth() / 2f - dir * view.getWidth() / 3f;
		for (int i = 0; i <= 6; i++) {
			int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 6 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
			// Steps are 100 ms apart; x stops growing after step 5, so the up event lands where
			// the last move did (633.3 in that example), 5/8 of the width from the start.
			android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + 100 * i, action, from + dir * Math.min(i, 5) * view.getWidth() / 8f, y, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
		// the pager scrolls in steps posted one after another: let the clock run frame by frame until it rests
		for (int i = 0; i < 200 && !shadowOf(android.os.Looper.getMainLooper()).isIdle(); i++) {
			android.os.SystemClock.sleep(16);
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		}
		assertTrue(shadowOf(android.os.Looper.getMainLooper()).isIdle());
	}

	/** The owner shares a group of photos with a friend, each photo sent as the uploader sends it. */
	private void share(int photos) throws Exception {
		// New phones for each call, so groups from other tests never mix in.
		owner = newPhone();
		friend = newPhone();
		ownerLogin = account(owner, PASSWORD);
		friendLogin = account(friend, PASSWORD);
		groupId = group(ownerLogin, "春游", "公园", "樱花开了", friend);
		for (int i = 0; i < photos; i++) {
			// Widths are 400, 500, 600 for photos 0, 1, 2, all 300 high.
			photo(ownerLogin, groupId, "/DCIM/p" + i + ".jpeg", COLORS[i], 400 + 100 * i, 300);
		}
	}

	/** Logs phone in and opens the group's detail as a list row does, with the group the app saved. */
	private <T extends Activity> T open(String phone, Class<T> cls) throws Exception {
		logIn(phone, PASSWORD);
		MelonMetaData meta = MelonMetaData.GetInstance(phone);
		// Holds the callback's code; it is -1 until the read calls back.
		int[] done = { -1 };
		boolean mine = cls == MySharedPhotoGroup.class;
		if (mine) {
			meta.readMyPhotoGroupMeta(Long.parseLong(groupId), code -> done[0] = code);
		} else {
			meta.readFriendsPhotoGroupMeta(Long.parseLong(groupId), code -> done[0] = code);
		}
		// Waits for code 0; a read that reports any other code never ends the wait.
		waitFor(() -> done[0] == 0);
		// The read writes my groups under my_photo_groups and a friend's under
		// shared_photo_groups, each in a folder named by the group id.
		PhotoGroupItem item = PhotoGroupItem.parseFromFile(phone, "/" + (mine ? "my" : "shared") + "_photo_groups/" + groupId + "/photo_group.json");
		// Row index 0 and the parsed group, as a list row would send them.
		Intent intent = new Intent(app, cls).putExtra("photoGroupItemNo", 0).putExtra("PhotoGroupItem", item);
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(100);
		return activity;
	}
}
