/*
 * Walks the screens for creating and sharing a photo group and checks the result on the server.
 * Each test makes accounts, saves phone contacts through Device, and drives the screens by clicks
 * and menu items. It then reads the server's answer to JSON requests. Screens started for a result
 * go through open(), which records each one's request in requests. finish() later replays that
 * screen's result to the screen that started it, so every open() needs a matching finish() before
 * the starter is used again.
 */
package com.evvidor.melonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvidor.melonclient.contacts.FriendGroupDetail;
import com.evvidor.melonclient.contacts.SelectContacts;
import com.evvidor.melonclient.host.Device;
import com.evvidor.melonclient.utils.MelonPhoneNumber;
import com.evvidor.melonclient.wheelview.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class CreateShareTest extends AppTestBase {
	/**
	 * Every account gets this password; login() sends its MD5 as password_hash, which is what the
	 * server compares on login.
	 */
	private static final String PASSWORD = "secret1";
	/**
	 * JUnit 4 builds a new instance for each test method, so each test gets its own three fresh
	 * phones, and groups left by other tests never match them.
	 */
	private final String me = newPhone(), friend = newPhone(), other = newPhone();
	/**
	 * Keyed by the screen open() built; holds the intent it was started with, so finish() can pass
	 * back the matching request. Entries stay until the instance is dropped.
	 */
	private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<Activity, ShadowActivity.IntentForResult>();

	/** J14 with a new album: name it, pick a friend from the contacts, finish; my list shows the group, the friend gets it. */
	@Test
	public void createWithNewAlbum() throws Exception {
		// The friend's login is kept to list, later, the groups shared with that friend.
		JSONObject friendLogin = account(friend, PASSWORD);
		account(me, PASSWORD);
		// The contact lacks the account phone's first four characters (for "+86-13800000001",
		// "13800000001"), so the app must add the country code back to reach the account, as
		// contactNumbers checks.
		Device.addContact("Bob", friend.substring(4));
		CreatePhotoGroup create = openCreate();

		NeworSelectAlbumNameActivity album = open(create, R.id.editText_select_album, NeworSelectAlbumNameActivity.class);
		// A fresh account has no album yet, and the new-album field shows before any choice is
		// made.
		assertEquals(View.VISIBLE, album.findViewById(R.id.editText_new_album).getVisibility());
		((TextView) album.findViewById(R.id.editText_new_album)).setText("毕业旅行");
		// Menu item 0 confirms the screen; clickMenuItem returns true only when the activity
		// handled it.
		assertTrue(shadowOf(album).clickMenuItem(0));
		// The album screen's result writes the chosen name into the album field of the create
		// screen.
		finish(album, create);
		assertEquals("毕业旅行", text(create, R.id.editText_select_album));

		((TextView) create.findViewById(R.id.editText_photogroup)).setText("云南");
		((TextView) create.findViewById(R.id.editText_photogroup_topic)).setText("大理和丽江");
		pickFriends(create, "Bob");
		// The toast lists the shared numbers as saved in the contacts, each followed by ";".
		assertEquals("分享好友:" + friend.substring(4) + ";", ShadowToast.getTextOfLatestToast());

		// Menu item 0 of the create screen submits. On success the app starts my list, which
		// myListShows follows.
		assertTrue(shadowOf(create).clickMenuItem(0));
		myListShows("云南");
		// A fresh login gives a token of its own, so the check does not rest on the app's session.
		// Submitting made the typed album, which is the only stream.
		JSONArray streams = as(login(me), "ListMyPhotoStreamRequest").getJSONObject("stream_list").getJSONArray("streams");
		assertEquals(1, streams.length());
		assertEquals("毕业旅行", streams.getJSONObject(0).getString("photo_stream_name"));
		JSONArray shared = as(friendLogin, "ListSharedPhotoGroupRequest").getJSONObject("group_list").getJSONArray("groups");
		assertEquals("云南", shared.getJSONObject(0).getString("photo_group_name"));
		// owner_phone is the full account phone, not the contact form.
		assertEquals(me, shared.getJSONObject(0).getString("owner_phone"));
	}

	/** J14 with an album of mine picked on the wheel; the friend's contact is saved with its country code. */
	@Test
	public void createInExistingAlbum() throws Exception {
		JSONObject friendLogin = account(friend, PASSWORD);
		JSONObject myLogin = account(me, PASSWORD);
		// Two albums exist before the screen opens. trip's id later tells which stream got the
		// group.
		as(myLogin, "NewPhotoStreamRequest", "photo_stream_name", "家庭");
		String trip = as(myLogin, "NewPhotoStreamRequest", "photo_stream_name", "旅行").getString("photo_stream_id");
		// Saved with its country code, without the dash: the "+8613800000001" form.
		Device.addContact("Amy", friend.replace("-", ""));
		CreatePhotoGroup create = openCreate();

		NeworSelectAlbumNameActivity album = open(create, R.id.editText_select_album, NeworSelectAlbumNameActivity.class);
		album.findViewById(R.id.radio_button_existed_album).performClick();
		WheelView wheel = (WheelView) album.findViewById(R.id.main_wheelview);
		// The wheel's first child holds its rows.
		ViewGroup rows = (ViewGroup) wheel.getChildAt(0);
		// The rows are built after the albums load, so the test waits for the count it expects
		// with two albums.
		waitFor(() -> rows.getChildCount() == 4);
		assertEquals(View.INVISIBLE, album.findViewById(R.id.editText_new_album).getVisibility());
		// Which album sits in row 1 is not fixed. If row 1 already holds the target, k is 0.
		// Otherwise k is 1 and the wheel scrolls one row down, taking height/3 as a row: a 300 px
		// wheel scrolls 100.
		int k = text(rows.getChildAt(1)).equals("旅行") ? 0 : 1;
		// Idle before and after the scroll so layout and the settling of the wheel both run before
		// the confirm reads the choice.
		idle(200);
		wheel.scrollTo(0, k * wheel.getHeight() / 3);
		idle(200);
		assertTrue(shadowOf(album).clickMenuItem(0));
		finish(album, create);
		assertEquals("旅行", text(create, R.id.editText_select_album));

		((TextView) create.findViewById(R.id.editText_photogroup)).setText("海边");
		pickFriends(create, "Amy");
		assertTrue(shadowOf(create).clickMenuItem(0));
		myListShows("海边");
		JSONArray streams = as(myLogin, "ListMyPhotoStreamRequest").getJSONObject("stream_list").getJSONArray("streams");
		assertEquals(2, streams.length());
		for (int i = 0; i < 2; i++) {
			JSONObject s = streams.getJSONObject(i);
			// Only the picked album gains the group: trip's stream has 1 group and the other has
			// 0.
			assertEquals(s.getString("photo_stream_id").equals(trip) ? 1 : 0, s.getJSONObject("group_list").getJSONArray("groups").length());
		}
		JSONArray shared = as(friendLogin, "ListSharedPhotoGroupRequest").getJSONObject("group_list").getJSONArray("groups");
		assertEquals(1, shared.length());
		assertEquals("海边", shared.getJSONObject(0).getString("photo_group_name"));
	}

	/** Empty album or group names stop the screens with an alert; an album name I already have is refused by the server. */
	@Test
	public void emptyOrTakenNames() throws Exception {
		// This account already owns an album with the name used below, so only the server can
		// refuse it.
		as(account(me, PASSWORD), "NewPhotoStreamRequest", "photo_stream_name", "空");
		CreatePhotoGroup create = openCreate();
		// With album and group names empty, the friend picker is refused with an alert and starts
		// nothing.
		create.findViewById(R.id.editText_select_friend).performClick();
		assertAlert(R.string.photo_stream_or_group_name_is_empty_reminder);
		// open() drains the application's started-activity queue, so any entry here would come
		// from this tap.
		assertNull(shadowOf(app).peekNextStartedActivity());
		shadowOf(create).clickMenuItem(0);
		assertAlert(R.string.photo_stream_name_is_empty);

		NeworSelectAlbumNameActivity album = open(create, R.id.editText_select_album, NeworSelectAlbumNameActivity.class);
		shadowOf(album).clickMenuItem(0);
		assertAlert(R.string.photo_stream_name_is_empty);
		// The alert keeps the album screen open instead of finishing it.
		assertFalse(album.isFinishing());
		((TextView) album.findViewById(R.id.editText_new_album)).setText("空");
		// The album screen accepts the taken name; no local check compares it with existing
		// albums.
		assertTrue(shadowOf(album).clickMenuItem(0));
		finish(album, create);
		create.findViewById(R.id.editText_select_friend).performClick();
		// The group name is still empty, so the picker stays refused.
		assertAlert(R.string.photo_stream_or_group_name_is_empty_reminder);
		shadowOf(create).clickMenuItem(0);
		assertAlert(R.string.photo_group_name_is_empty);
		((TextView) create.findViewById(R.id.editText_photogroup)).setText("重名");
		shadowOf(create).clickMenuItem(0);
		// The refusal arrives with the server's answer. assertAlert reset the latest dialog just
		// before, so only a new dialog ends the wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.create_photo_stream_failed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		JSONArray streams = as(login(me), "ListMyPhotoStreamRequest").getJSONObject("stream_list").getJSONArray("streams");
		assertEquals(1, streams.length());
		// The refused submit left the one album as it was, with no group in it.
		assertEquals(0, streams.getJSONObject(0).getJSONObject("group_list").getJSONArray("groups").length());
	}

	/** Contact numbers become account phones with or without their country code. */
	@Test
	public void contactNumbers() {
		// Spaces and dashes are dropped, and a number without a code gets "+86-".
		assertEquals("+86-13800000001", MelonPhoneNumber.ConvertToMelonPhoneNumber("138 0000-0001", app));
		// A leading "+86" is split from the number by a dash.
		assertEquals("+86-13800000001", MelonPhoneNumber.ConvertToMelonPhoneNumber("+8613800000001", app));
		// Other country codes are kept, here the three-digit "+852".
		assertEquals("+852-61234567", MelonPhoneNumber.ConvertToMelonPhoneNumber("+852 6123 4567", app));
	}

	/** J16's share part: my group's page lists who sees it; the friend added from the contacts sees it, the one removed no longer; 完成 alone changes nothing. */
	@Test
	public void shareWithMoreFriends() throws Exception {
		JSONObject myLogin = account(me, PASSWORD);
		JSONObject friendLogin = account(friend, PASSWORD);
		JSONObject otherLogin = account(other, PASSWORD);
		// Starts with one group of mine shared with friend only.
		group(myLogin, "家庭", "春节", "", friend);
		Device.addContact("Bob", friend.substring(4));
		// The second contact matches an account that does not yet see the group.
		Device.addContact("Cat", other.replace("-", ""));
		// The click handlers are called directly with a null view.
		logIn(me, PASSWORD).clickMyShared(null);
		MainActivityMyShared mine = follow(MainActivityMyShared.class);
		ListView list = mine.getListView();
		idle(500);
		// The first idle lets the list screen settle; the pull then makes the list load my groups,
		// and the wait ends when the first row shows its button.
		pullDown(mine);
		waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.add_iamge) != null);
		list.getChildAt(0).findViewById(R.id.add_iamge).performClick();
		MyPhotoGroupOperatePage page = follow(MyPhotoGroupOperatePage.class);
		// Menu item 3 of the group page opens the list of who sees the group.
		assertTrue(shadowOf(page).clickMenuItem(3));
		SharedFriendsInfoActivity info = follow(SharedFriendsInfoActivity.class);
		// Each shared phone is shown followed by ";".
		assertEquals(friend + ";", text(info, R.id.shared_friend_info_list));

		FriendGroupDetail detail = open(info, R.id.select_friend_to_add, FriendGroupDetail.class);
		assertTrue(shows(detail.getWindow().getDecorView(), "Bob"));
		// Tiles are the chosen friends, then "+", then "-". With one friend, tile 1 is "+".
		tapTile(detail, 1);
		// Id 0: tapTile already made the tap that starts the contact picker.
		SelectContacts select = open(detail, 0, SelectContacts.class);
		// A contact the group is already shared with is not offered again.
		assertFalse(shows(select.getWindow().getDecorView(), "Bob"));
		tapRow(select, "Cat");
		select.findViewById(R.id.select_contact_confirm).performClick();
		finish(select, detail);
		// With two friends the tiles are [friend, other, +, -]. Tile 3 turns on removing, and tile
		// 0 then removes the first friend.
		tapTile(detail, 3);	// "-", then Bob
		tapTile(detail, 0);
		detail.findViewById(R.id.finish).performClick();
		finish(detail, info);
		assertEquals(other + ";", text(info, R.id.shared_friend_info_list));

		// Confirming sends the shown friends. The server keeps only those phones and shares with
		// the new one.
		shadowOf(info).clickMenuItem(0);
		myListShows("春节");
		assertEquals(0, as(friendLogin, "ListSharedPhotoGroupRequest").getJSONObject("group_list").getJSONArray("groups").length());
		JSONArray shared = as(otherLogin, "ListSharedPhotoGroupRequest").getJSONObject("group_list").getJSONArray("groups");
		assertEquals("春节", shared.getJSONObject(0).getString("photo_group_name"));

		// A new screen built from the same intent is confirmed without edits.
		shadowOf(Robolectric.buildActivity(SharedFriendsInfoActivity.class, info.getIntent()).setup().get()).clickMenuItem(0);
		myListShows("春节");
		// The other friend still sees exactly one group: the unedited confirm neither removed nor
		// repeated the share.
		assertEquals(1, as(otherLogin, "ListSharedPhotoGroupRequest").getJSONObject("group_list").getJSONArray("groups").length());
	}

	/** Logs me in and goes from my list to the new-group screen. */
	private CreatePhotoGroup openCreate() throws Exception {
		logIn(me, PASSWORD).clickMyShared(null);
		// From my list, the share button leads to the new-group screen.
		follow(MainActivityMyShared.class).clickShared(null);
		return follow(CreatePhotoGroup.class);
	}

	/** Waits until my list, which the app opens, shows the group (its loading ends before the test does). */
	private void myListShows(String name) throws Exception {
		MainActivityMyShared mine = follow(MainActivityMyShared.class);
		// Waits until a shown text view on the list contains the name.
		waitFor(() -> shows(mine.getWindow().getDecorView(), name));
	}

	/** From the new-group screen: friend picker, "+" tile, contacts, tick each name, confirm, finish. */
	private void pickFriends(CreatePhotoGroup create, String... names) throws Exception {
		FriendGroupDetail detail = open(create, R.id.editText_select_friend, FriendGroupDetail.class);
		// Finish stays disabled until at least one friend is chosen.
		assertFalse(detail.findViewById(R.id.finish).isEnabled());
		// With no friend yet, tile 0 is the "+" tile.
		tapTile(detail, 0);
		SelectContacts select = open(detail, 0, SelectContacts.class);
		Button confirm = (Button) select.findViewById(R.id.select_contact_confirm);
		// Confirm stays disabled until a row is ticked.
		assertFalse(confirm.isEnabled());
		for (String name : names) {
			tapRow(select, name);
		}
		// The label carries the ticked count: one name gives "(1)" after the confirm text.
		assertEquals("确定(" + names.length + ")", confirm.getText().toString());
		confirm.performClick();
		finish(select, detail);
		// The picker now shows the first chosen contact by name.
		assertTrue(shows(detail.getWindow().getDecorView(), names[0]));
		detail.findViewById(R.id.finish).performClick();
		finish(detail, create);
	}

	/** Taps view id of from (0: none, the tap was made) and runs the activity it starts for a result. */
	private <T extends Activity> T open(Activity from, int id, Class<T> cls) throws Exception {
		// Id 0 means the caller has already tapped.
		if (id != 0) {
			from.findViewById(id).performClick();
		}
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		// Also drains the application's queue so later peeks, as in emptyOrTakenNames, don't see
		// this start.
		shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, next.intent).setup().get();
		requests.put(activity, next);
		// Lets the new screen's posted loading run before the test reads it.
		idle(100);
		return activity;
	}

	/** Hands the result of the finished activity back to the one that started it. */
	private void finish(Activity done, Activity to) throws Exception {
		assertTrue(done.isFinishing());
		// Passing the stored intent lets the starter match its request code; without a prior
		// open() for done, the lookup gives null.
		shadowOf(to).receiveResult(requests.get(done).intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle(100);
	}

	private static void pullDown(MainActivityMyShared mine) {
		View pull = mine.findViewById(R.id.my_shared_pull_refresh_list);
		long t = SystemClock.uptimeMillis();
		// The drag goes down, then 300 px further, then up, all with the same down time, which the
		// list takes as a pull.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	private static void tapTile(FriendGroupDetail detail, int position) {
		GridView grid = (GridView) detail.findViewById(R.id.select_contact_gridview);
		// The position is used both as the child index and as the adapter position, which agree
		// while every tile is shown from the top.
		grid.performItemClick(grid.getChildAt(position), position, 0);
	}

	private static void tapRow(SelectContacts select, String name) {
		ListView list = (ListView) select.findViewById(R.id.contacts_list);
		// Only laid-out rows are searched. The adapter position adds the first visible one, so a
		// scrolled list still maps right.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i).findViewById(R.id.list_element_name)).equals(name)) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				return;
			}
		}
		fail("no row " + name);
	}

	private void assertAlert(int message) {
		assertEquals(app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Clearing the latest dialog keeps a stale alert from passing a later check.
		ShadowAlertDialog.reset();
	}

	private static boolean shows(View view, String text) {
		// isShown needs the view and all its parents visible, so hidden text doesn't count; a
		// substring is enough.
		if (view instanceof TextView && view.isShown() && text(view).contains(text)) {
			return true;
		}
		// Depth first over the children of a group; the loop doesn't run for leaves.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	private JSONObject login(String phone) throws Exception {
		// A fresh session for server checks; push_way is sent as 1.
		return post("LoginRequest", "phone", phone, "password_hash", com.evvidor.melonclient.utils.MD5.HashStr(PASSWORD), "push_way", 1);
	}
}
