/*
 * Robolectric tests for the home screens: the friends' shared list, my groups list, the tabbed
 * main screen and search. Each test first creates two accounts and their groups, likes and
 * comments through request helpers. It then logs in, drags the pull-to-refresh lists with
 * synthetic touches and reads rows through row() and text(). The phone numbers and the login
 * answers are per-instance fields, and accounts() must run before any helper that reads myLogin or
 * friendLogin. pullDown() expects exactly one new group per pull, which is what makes row order
 * predictable.
 */
package com.evvidor.melonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.photogroup.MyPhotoOverviewAdapter;
import com.evvidor.melonclient.photogroup.PhotoGroupItem;
import com.evvidor.melonclient.sdk.LoginClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest extends AppTestBase {
	/**
	 * Both accounts use this password, so logIn(me, PASSWORD) works for whichever account
	 * accounts() created.
	 */
	private static final String PASSWORD = "secret1";
	/**
	 * photoGroup() paints photo i with COLORS[i], so no group here may hold more than six photos.
	 */
	private static final int[] COLORS = { Color.RED, Color.BLUE, Color.rgb(0, 160, 0), Color.YELLOW, Color.MAGENTA, Color.CYAN };
	/**
	 * JUnit builds a new instance for each test, so every test gets two fresh phone numbers and
	 * therefore its own accounts.
	 */
	private final String me = newPhone(), friend = newPhone();
	/**
	 * Both stay null until accounts() runs; helpers that call getString on them before that throw
	 * a NullPointerException.
	 */
	private JSONObject myLogin, friendLogin;

	/** J8: pull down fetches one new group a pull, rows show photos, likes and comments, a row's changes come back, pull up reads an older group. */
	@Test
	public void friendsSharedList() throws Exception {
		accounts();
		// Groups are created oldest first and the list shows the newest first, so this group ends
		// up as row 3, below 长城, 海边 and 香山.
		String park = photoGroup(friendLogin, "春游", "公园", me, 3);
		// My like on the park group is what makes its like_detail read my phone number.
		as(myLogin, "AddPraiseRequest", "photo_group_id", park, "praise", new JSONObject().put("user_id", myLogin.getString("user_id")).put("user_phone", me));
		// The row previews only the newest comments, newest first, which is why child 0 is 好 and
		// child 1 is 下周再去.
		for (String text : new String[] { "樱花开了", "人很多", "下周再去", "好" })
			comment(friendLogin, friend, park, text);
		// The hills group gets six photos, so its overview slot _6 is filled, and that slot is
		// expected to show COLORS[0], the first photo added.
		photoGroup(friendLogin, "秋游", "香山", me, 6);
		photoGroup(friendLogin, "夏天", "海边", me, 1);
		photoGroup(friendLogin, "冬天", "长城", me, 2);
		MainActivityFriendShared list = logIn(me, PASSWORD);
		ListView rows = list.getListView();
		// Four pulls, each adding one group, bring in all four groups.
		pullDown(list, R.id.friends_shared_pull_refresh_list, 4);
		assertEquals("长城", text(row(rows, 0), R.id.photo_group_name));
		View row = row(rows, 3);
		assertEquals("公园", text(row, R.id.photo_group_name));
		// The group was just created, so its age reads as zero minutes.
		assertEquals(friend + ", 0 分钟前", text(row, R.id.user_info));
		assertEquals("3 相片", text(row, R.id.photo_info));
		assertEquals(me, text(row, R.id.like_detail));
		ViewGroup preview = (ViewGroup) row.findViewById(R.id.comments_listview);
		assertEquals(friend + ":好", text(preview.getChildAt(0), R.id.shared_photo_comment_text));
		assertEquals(friend + ":下周再去", text(preview.getChildAt(1), R.id.shared_photo_comment_text));
		assertEquals("5", text(row, R.id.comment_num));
		View hills = row(rows, 2);
		// Nobody liked the hills group, so its like zone is hidden.
		assertEquals(View.GONE, hills.findViewById(R.id.like_zone).getVisibility());
		ImageView oldest = (ImageView) hills.findViewById(R.id.friend_photo_overview_image_6);
		// Thumbnails load asynchronously, so the test polls until a bitmap is set; pixel (2, 2)
		// lies inside the photo's solid colour.
		waitFor(() -> oldest.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) oldest.getDrawable()).getBitmap().getPixel(2, 2) == COLORS[0]);

		// a like in the group's detail comes back to its row when the detail returns to the list
		hills.findViewById(R.id.photo_zone_linear_layout).performClick();
		// Clicking the photo zone starts the detail screen; likeAndBack() likes the group there
		// and returns the intent that the back key starts.
		Intent back = likeAndBack(follow(FriendSharedPhotoGroup.class));
		// The list is singleTask, so going back reuses the existing instance through onNewIntent;
		// the test delivers that intent itself.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
		list.onNewIntent(back);
		waitFor(() -> me.equals(text(row(rows, 2), R.id.like_detail)));

		// opened again, the list re-reads the three newest local groups; pull up re-reads the next one
		MainActivityFriendShared again = Robolectric.buildActivity(MainActivityFriendShared.class).setup().get();
		ListView againRows = again.getListView();
		waitFor(() -> againRows.getCount() == 3);
		// Pulling up from the end adds one older group, taking the count from 3 to 4.
		pull(again, R.id.friends_shared_pull_refresh_list, false);
		waitFor(() -> againRows.getCount() == 4);

		// the bar at the bottom goes to my groups and to the settings
		((View) list.findViewById(R.id.imageView_my_shared).getParent()).performClick();
		// getNextStartedActivity removes the intent it returns, so each check sees only the screen
		// started by the click just before it.
		assertEquals(MainActivityMyShared.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		((View) list.findViewById(R.id.imageView3).getParent()).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** J9: my groups with my name, pulled down and up, a row's thumbnails and counts; its icon, the share button and the row open their screens. */
	@Test
	public void myGroupsList() throws Exception {
		accounts();
		// This group's three photos are 300, 400 and 500 px wide (300 + 100 * i in photoGroup()).
		String mine = photoGroup(myLogin, "家", "生日", friend, 3);
		// The friend's single like and single comment give like_num 1 and comment_num 1.
		as(friendLogin, "AddPraiseRequest", "photo_group_id", mine, "praise", new JSONObject().put("user_id", friendLogin.getString("user_id")).put("user_phone", friend));
		comment(friendLogin, friend, mine, "生日快乐");
		// These three groups are newer than 生日, so after four pulls 生日 is row 3.
		for (String name : new String[] { "周末", "聚会", "毕业" })
			photoGroup(myLogin, name, name, friend, 1);
		MainActivityFriendShared home = logIn(me, PASSWORD);
		((View) home.findViewById(R.id.imageView_my_shared).getParent()).performClick();
		MainActivityMyShared list = follow(MainActivityMyShared.class);
		ListView rows = list.getListView();
		assertEquals(me, text(list.getWindow().getDecorView(), R.id.user_name));
		assertTrue(((ImageView) list.findViewById(R.id.avatar)).getDrawable() != null);
		pullDown(list, R.id.my_shared_pull_refresh_list, 4);
		View row = row(rows, 3);
		assertEquals("生日", text(row, R.id.photo_group_name));
		assertEquals("3", text(row, R.id.photo_num));
		assertEquals("1", text(row, R.id.like_num));
		assertEquals("1", text(row, R.id.comment_num));
		GridView grid = (GridView) row.findViewById(R.id.my_photo_gridview);
		assertEquals(3, grid.getCount());
		for (int i = 0; i < 3; i++) {
			ImageView thumbnail = (ImageView) grid.getChildAt(i).findViewById(R.id.shared_photo);
			// Thumbnails are a quarter of the photo width: 300, 400 and 500 become 75, 100 and
			// 125, which is 75 + 25 * i.
			int width = 75 + 25 * i;
			waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == width);
		}

		// The add_iamge icon opens the operate page for its own group, identified by the
		// photoGroupId extra.
		row.findViewById(R.id.add_iamge).performClick();
		Intent operate = shadowOf(app).getNextStartedActivity();
		assertEquals(MyPhotoGroupOperatePage.class.getName(), operate.getComponent().getClassName());
		assertEquals(mine, operate.getStringExtra("photoGroupId"));
		((ViewGroup) list.findViewById(R.id.header_zone)).getChildAt(2).performClick();
		assertEquals(CreatePhotoGroup.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		row.findViewById(R.id.photo_zone_linear_layout).performClick();
		// My like from the detail screen raises the row's like count from 1 to 2 once the list
		// receives the intent.
		list.onNewIntent(likeAndBack(follow(MySharedPhotoGroup.class)));
		waitFor(() -> "2".equals(text(row(rows, 3), R.id.like_num)));

		// A reopened list shows three stored rows, and one pull up adds the fourth, just as in the
		// friends' list.
		MainActivityMyShared again = Robolectric.buildActivity(MainActivityMyShared.class).setup().get();
		ListView againRows = again.getListView();
		waitFor(() -> againRows.getCount() == 3);
		pull(again, R.id.my_shared_pull_refresh_list, false);
		waitFor(() -> againRows.getCount() == 4);
	}

	/** J10: the tabbed home has the two lists and the settings as tabs (Robolectric's TabHost only records them: each tab's screen is run from its intent). */
	@Test
	public void tabbedHome() throws Exception {
		accounts();
		logIn(me, PASSWORD);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// RoboMenu gives onCreateOptionsMenu a menu to inflate into without a real action bar.
		Menu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals("设置", menu.findItem(R.id.action_settings).getTitle());
		String[] labels = { "已共享", "我的共享", "设置" };
		Class<?>[] screens = { MainActivityFriendShared.class, MainActivityMyShared.class, SettingsActivity.class };
		for (int i = 0; i < 3; i++) {
			// Switching tabs is what lets the shadow report the current TabSpec, so its label and
			// content intent can be read.
			main.getTabHost().setCurrentTab(i);
			TabHost.TabSpec tab = shadowOf(main.getTabHost()).getCurrentTabSpec();
			assertEquals(labels[i], shadowOf(tab).getIndicatorLabel());
			Intent content = shadowOf(tab).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
			// Starting each tab's screen from its own intent checks that it comes up with that
			// intent's extras.
			Robolectric.buildActivity(screens[i].asSubclass(Activity.class), content).setup();
		}
	}

	/** J13: the search icon's search, set up by the manifest, lists the local groups by name or album; a result opens its group. */
	@Test
	public void search() throws Exception {
		accounts();
		photoGroup(friendLogin, "春游", "公园", me, 1);
		photoGroup(friendLogin, "秋游", "香山", me, 2);
		MainActivityFriendShared list = logIn(me, PASSWORD);
		// Both groups must be stored locally before searching, because search works over local
		// groups.
		pullDown(list, R.id.friends_shared_pull_refresh_list, 2);
		list.findViewById(R.id.search_img).performClick();

		// Robolectric's SearchManager has no search dialog: the search goes as the dialog sends it, to
		// the searchable activity the framework finds from the manifest
		PackageManager pm = app.getPackageManager();
		// The default_searchable value is appended to the package name on the next line, so it
		// holds a name relative to the package.
		String searchable = pm.getActivityInfo(list.getComponentName(), PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
		ActivityInfo info = pm.getActivityInfo(new ComponentName(app, app.getPackageName() + searchable), PackageManager.GET_META_DATA);
		// SearchableInfo.getActivityMetaData is not public API, so it is reached by reflection; it
		// parses the searchable XML named in the activity's metadata.
		SearchableInfo si = (SearchableInfo) SearchableInfo.class.getMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class).invoke(null, app, info, 0);
		// Searching for 秋 matches the album 秋游, whose group is named 香山, so there is exactly one
		// result.
		Intent query = new Intent(Intent.ACTION_SEARCH).setComponent(si.getSearchActivity()).putExtra(SearchManager.QUERY, "秋");
		assertEquals(SearchActivity.class.getName(), pm.resolveActivity(query, 0).activityInfo.name);
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, query).setup();
		ListView results = (ListView) controller.get().findViewById(R.id.search_result_list);
		assertEquals(1, results.getCount());
		assertEquals("香山", text(row(results, 0), R.id.photo_group_name));
		// A new query to the same activity replaces its results: 公园 matches the name of the other
		// group.
		controller.newIntent(new Intent(query).putExtra(SearchManager.QUERY, "公园"));
		assertEquals(1, results.getCount());
		assertEquals("公园", text(row(results, 0), R.id.photo_group_name));
		row(results, 0).findViewById(R.id.photo_zone_linear_layout).performClick();
		FriendSharedPhotoGroup detail = follow(FriendSharedPhotoGroup.class);
		assertEquals("公园", ((PhotoGroupItem) detail.getIntent().getSerializableExtra("PhotoGroupItem")).getPhotoGroupName());
		// a change made there comes back with the result's row number, which is another group's row in the home list
		list.onNewIntent(likeAndBack(detail));
		// The home list keeps its order of 香山 then 公园 after receiving the intent.
		assertEquals("香山", text(row(list.getListView(), 0), R.id.photo_group_name));
		assertEquals("公园", text(row(list.getListView(), 1), R.id.photo_group_name));
	}

	/** A group without photos is a row of its own in both lists. */
	@Test
	public void groupWithoutPhotos() throws Exception {
		accounts();
		// Groups with zero photos, one in each list, must still produce rows.
		photoGroup(friendLogin, "空", "空的", me, 0);
		photoGroup(myLogin, "空", "我的空", friend, 0);
		MainActivityFriendShared friends = logIn(me, PASSWORD);
		pullDown(friends, R.id.friends_shared_pull_refresh_list, 1);
		// Zero photos is shown as a count, not by hiding the row.
		assertEquals("0 相片", text(row(friends.getListView(), 0), R.id.photo_info));
		MainActivityMyShared mine = Robolectric.buildActivity(MainActivityMyShared.class).setup().get();
		pullDown(mine, R.id.my_shared_pull_refresh_list, 1);
		assertEquals("0", text(row(mine.getListView(), 0), R.id.photo_num));
	}

	/** A stored group without a photo list, its like and comment without a time, is read with them; its row, reused for a group with photos, shows their grid. */
	@Test
	public void groupWithoutPhotoListOrTimes() throws Exception {
		// The group prefix is left unclosed so each file below appends its own lists and the final
		// brace.
		String group = "{owner_user_id:'1',owner_phone:'" + me + "',photo_stream_name:'家',photo_group_name:'空',photo_group_id:'1',create_time:'0',";
		// One entry, with a null create_time, serves as both the like and the comment.
		String entry = "{id:'2',user_id:'2',user_phone:'" + friend + "',content:'好',create_time:null}";
		// empty.json has likes and comments but no photo_list; full.json has one photo and no
		// likes or comments.
		FileOperator.GetInstance(me).writeFile("", "empty.json", group + "praise_list:{praises:[" + entry + "]},comment_list:{comments:[" + entry + "]}}");
		FileOperator.GetInstance(me).writeFile("", "full.json", group + "photo_list:{photos:[{id:'3',upload_time:'0'}]}}");
		PhotoGroupItem empty = PhotoGroupItem.parseFromFile(me, "empty.json");
		assertEquals(1, empty.getLikes().size());
		assertEquals(1, empty.getComments().size());
		MyPhotoOverviewAdapter rows = new MyPhotoOverviewAdapter(Robolectric.buildActivity(Activity.class).setup().get(),
				new ArrayList<>(Arrays.asList(empty, PhotoGroupItem.parseFromFile(me, "full.json"))), 0);
		// The row built for position 0 is passed back as convertView for position 1, so the reused
		// row must rebuild the grid for the group that has photos.
		View row = rows.getView(1, rows.getView(0, null, null), null);
		assertEquals(1, ((GridView) row.findViewById(R.id.my_photo_gridview)).getCount());
	}

	/** With the server unreachable both lists end their pulls and stay empty, and can be brought back. */
	@Test
	public void serverUnreachable() throws Exception {
		// A client is set up by hand with an id and credential but no real login, so both lists
		// start as if logged in.
		AppConfig.setAccountName(app, me);
		LoginClient client = LoginClient.GetInstance("http://server.example:10000");
		client.setUserId("1");
		client.setCredential("0");
		// Port 1 on the test host has nothing listening, so every request fails to connect.
		client.setEndPoint(System.getProperty("melon.host", "127.0.0.1") + ":1");
		MainActivityFriendShared friends = Robolectric.buildActivity(MainActivityFriendShared.class).setup().get();
		MainActivityMyShared mine = Robolectric.buildActivity(MainActivityMyShared.class).setup().get();
		for (Activity list : new Activity[] { friends, mine }) {
			int id = list == friends ? R.id.friends_shared_pull_refresh_list : R.id.my_shared_pull_refresh_list;
			for (boolean down : new boolean[] { true, false }) {
				pull(list, id, down);
				// Child 0 of the pull view is the header shown while pulling down, and child 2 is
				// the footer shown while pulling up.
				View end = ((ViewGroup) list.findViewById(id)).getChildAt(down ? 0 : 2);
				assertEquals(View.VISIBLE, end.getVisibility());
				// The indicator must hide again after the failure; if it stayed visible the pull
				// would never end.
				waitFor(() -> end.getVisibility() == View.GONE);
			}
			assertEquals(0, ((ListActivity) list).getListView().getCount());
		}
		// the other list's bar brings back the first, which has no rows yet
		friends.onNewIntent(new Intent(app, MainActivityFriendShared.class));
		mine.onNewIntent(new Intent(app, MainActivityMyShared.class));
	}

	/** In both lists a pull down that finds the oldest group gone leaves pull up to bring the next older group. */
	@Test
	public void pullUpAfterTheOldestGroupIsGone() throws Exception {
		accounts();
		// The id of the oldest group in each list is kept so it can be deleted later.
		String[] oldest = { photoGroup(friendLogin, "一", "一", me, 0), photoGroup(myLogin, "一", "一", friend, 0) };
		for (String name : new String[] { "二", "三", "四", "五" }) {
			photoGroup(friendLogin, name, name, me, 0);
			photoGroup(myLogin, name, name, friend, 0);
		}
		// Five pulls store all five groups of each list locally.
		pullDown(logIn(me, PASSWORD), R.id.friends_shared_pull_refresh_list, 5);
		pullDown(Robolectric.buildActivity(MainActivityMyShared.class).setup().get(), R.id.my_shared_pull_refresh_list, 5);
		JSONObject[] owners = { friendLogin, myLogin };
		Class<?>[] lists = { MainActivityFriendShared.class, MainActivityMyShared.class };
		int[] ids = { R.id.friends_shared_pull_refresh_list, R.id.my_shared_pull_refresh_list };
		for (int i = 0; i < 2; i++) {
			// The reopened list shows the three newest stored groups: 五, 四 and 三.
			ListActivity again = (ListActivity) Robolectric.buildActivity(lists[i].asSubclass(Activity.class)).setup().get();
			waitFor(() -> again.getListView().getCount() == 3);
			// Deleting 一 on the server means the pull down finds it gone.
			as(owners[i], "DeletePhotoGroupRequest", "photo_group_id", oldest[i]);
			for (boolean down : new boolean[] { true, false }) {
				pull(again, ids[i], down);
				View end = ((ViewGroup) again.findViewById(ids[i])).getChildAt(down ? 0 : 2);
				waitFor(() -> end.getVisibility() == View.GONE);
			}
			// Three rows plus the next older group, 二, that the pull up brings back, give four.
			assertEquals(4, again.getListView().getCount());
		}
	}

	/** Likes the group in its detail screen and goes back: the intent the detail starts for its list. */
	private Intent likeAndBack(Activity detail) throws Exception {
		// The comment button opens a popup, and the first child of its tracks is the like action.
		detail.findViewById(R.id.comment_btn).performClick();
		((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tracks)).getChildAt(0).performClick();
		// The like is sent asynchronously, so the test waits until the detail's like info names
		// me.
		waitFor(() -> text(detail.findViewById(R.id.like_zone), R.id.like_detail_info).contains(me));
		// The back key makes the detail start its list screen, and that intent is returned.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return shadowOf(app).getNextStartedActivity();
	}

	private void accounts() throws Exception {
		myLogin = account(me, PASSWORD);
		friendLogin = account(friend, PASSWORD);
	}

	/** Pulls the list down until it shows rows rows, one new group a pull. */
	private static void pullDown(Activity list, int id, int rows) throws Exception {
		ListView view = ((ListActivity) list).getListView();
		// Pulls repeat until the count reaches rows; starting at or above rows does nothing.
		while (view.getCount() < rows) {
			int before = view.getCount();
			pull(list, id, true);
			// The condition is equality, so a pull that added two rows at once would never satisfy
			// it.
			waitFor(() -> view.getCount() == before + 1);
		}
	}

	/** Drags the list down from its top or up from its end. */
	private static void pull(Activity list, int id, boolean down) {
		View view = list.findViewById(id);
		ListView rows = ((ListActivity) list).getListView();
		// A pull up only works from the end, so the list is scrolled 500 px at a time, idling 50
		// ms between steps, until it can scroll no further.
		while (!down && rows.canScrollList(1)) {
			rows.scrollListBy(500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		long t = SystemClock.uptimeMillis();
		// Down drags from y 100 to 400; up drags from 400 to 100. Both are 300 px at x 50.
		int from = down ? 100 : 400, to = down ? 400 : 100;
		// The down, move and up events are stamped 0, 10 and 20 ms after t, so they form one quick
		// drag.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, to, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, to, 0));
	}

	/** The row at position, scrolled to the top of the list. */
	private static View row(ListView rows, int position) {
		// setSelection scrolls the position to the top, and idling lets the layout settle.
		rows.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Near the end the list cannot scroll the position to the top. For example, with four
		// short rows, selecting 3 leaves the first visible row at 0, so child 3 is returned.
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void comment(JSONObject login, String phone, String group, String text) throws Exception {
		as(login, "AddCommentRequest", "photo_group_id", group, "comment", new JSONObject().put("content", text).put("user_id", login.getString("user_id")).put("user_phone", phone));
	}

	/** A group of owner's shared with phone, its photos of different colours and sizes. */
	private String photoGroup(JSONObject owner, String album, String name, String phone, int photos) throws Exception {
		// The empty argument is passed through as it stands; phone is the number the group is
		// shared with.
		String id = group(owner, album, name, "", phone);
		for (int i = 0; i < photos; i++) {
			// Widths cycle 300, 400, 500 with a height of 300, and photo i is painted COLORS[i].
			photo(owner, id, "/DCIM/" + name + i + ".jpeg", COLORS[i], 300 + 100 * (i % 3), 300);
		}
		return id;
	}
}
