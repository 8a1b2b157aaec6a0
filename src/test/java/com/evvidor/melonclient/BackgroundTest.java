/*
 * Exercises the app's background parts: MessageService's heartbeat, polling and notifications, the
 * profile cache and friends' list after login, the WeChat share and its answer screen, and the
 * JSBridge message exchange with a WebView. The service is driven by hand. start builds it from
 * the intent the app passed to startService, poll calls the message thread's getServerMessage
 * directly instead of waiting for its timer, and stop destroys it and interrupts its threads.
 * Server state is built with the base class's direct requests, and the app's reaction is then read
 * from shadow notifications, logs and views.
 */
package com.evvidor.melonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvidor.melonclient.jsbridge.JSBridge;
import com.evvidor.melonclient.jsbridge.WebViewClient4JSBridge;
import com.evvidor.melonclient.messageservice.MessageService;
import com.evvidor.melonclient.profile.ProfileOperator;
import com.evvidor.melonclient.utils.Utils;
import com.evvidor.melonclient.wxapi.WXEntryActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

/**
 * Native graphics gives real pixels, which the avatar colour check and the JPEG and PNG encoding
 * need. The qualifiers fix the screen the list is laid out on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackgroundTest extends AppTestBase {
	private static final String PASSWORD = "secret1";
	/**
	 * JUnit makes a new instance for every test, so every test gets its own pair of phones.
	 */
	private final String me = newPhone(), friend = newPhone();
	private ServiceController<MessageService> service;

	@org.junit.After
	public void stopService() throws Exception {
		if (service != null) {
			stop(service);
		}
	}

	/** J23: started by the friends' list, the service beats, polls, notifies each kind of message, erases them; a notification opens its group. */
	@Test
	public void messagesAreNotifiedErasedAndOpenTheirGroup() throws Exception {
		JSONObject myLogin = account(me, PASSWORD), friendLogin = account(friend, PASSWORD);
		logIn(me, PASSWORD);
		// The friends' list opened by logIn is what queued the service's start intent; start(null)
		// takes that intent.
		service = start(null);
		// Polling starts only after the heartbeat has reached the server once.
		waitFor(() -> ShadowLog.getLogsForTag("MessageService").stream().anyMatch(l -> "Heartbeat success".equals(l.msg)));

		String shared = group(friendLogin, "春游", "公园", "公园的照片", me);
		photo(friendLogin, shared, "/DCIM/a.jpeg", Color.RED, 40, 30);
		String mine = group(myLogin, "秋游", "香山", "香山的照片", friend);
		as(friendLogin, "AddPraiseRequest", "photo_group_id", mine, "praise", new JSONObject().put("user_id", friendLogin.getString("user_id")).put("user_phone", friend));
		as(friendLogin, "AddCommentRequest", "photo_group_id", mine, "comment", new JSONObject().put("content", "好").put("user_id", friendLogin.getString("user_id")).put("user_phone", friend));
		poll(service);
		// Notification ids run from 1000 in the order the messages arrive, so text(0) to text(3)
		// follow the order of the requests above.
		waitFor(() -> notes().size() == 4);
		// Messages the service has read are erased on the server, so my queue there empties.
		waitFor(() -> messages(myLogin) == 0);
		assertEquals(friend + "分享相片组[公园], 公园的照片", text(0));
		assertEquals(friend + "添加新相片[/DCIM/a.jpeg]到相片组[公园]", text(1));
		assertEquals("相片组[香山]有点赞，来自[" + friend + "]", text(2));
		assertEquals("相片组[香山]有新评论，来自[" + friend + "]", text(3));

		// Tapping the share notification opens the friend's group and removes that notification,
		// which leaves three.
		FriendSharedPhotoGroup detail = tap(0, FriendSharedPhotoGroup.class);
		assertEquals("公园的照片", ((TextView) detail.findViewById(R.id.topic)).getText().toString());
		assertEquals(3, notes().size());
		// Index 3 is the comment on my own group, which opens MySharedPhotoGroup instead.
		MySharedPhotoGroup mineDetail = tap(3, MySharedPhotoGroup.class);
		assertEquals("香山的照片", ((TextView) mineDetail.findViewById(R.id.topic)).getText().toString());
	}

	/** J23 paths: SystemConfig's start joins the running service; a message whose group is gone when it is read posts nothing. */
	@Test
	public void secondStartAndAMessageForAGroupNoLongerThere() throws Exception {
		JSONObject myLogin = account(me, PASSWORD), friendLogin = account(friend, PASSWORD);
		logIn(me, PASSWORD);
		service = start(null);
		Robolectric.buildActivity(SystemConfig.class).setup();
		// This second start delivers SystemConfig's intent to the same controller. The counts
		// below show it starts no second message or heartbeat thread.
		start(service);
		assertEquals(1, alive(MessageService.MessageThread.class));
		assertEquals(1, alive(MessageService.HeartbeatThread.class));

		// the poll's answer waits on a looper of the test's own until the friend has deleted the group
		String gone = group(friendLogin, "春游", "公园", "公园的照片", me);
		// The reader thread gets its own looper, so the answer to its poll is queued there and not
		// handled until the test lets that looper run.
		Looper[] looper = new Looper[1];
		CountDownLatch polled = new CountDownLatch(1), deleted = new CountDownLatch(1);
		Thread reader = new Thread(() -> {
			Looper.prepare();
			looper[0] = Looper.myLooper();
			// Called on the reader thread, so the asynchronous answer is bound to that thread's
			// looper rather than the main one.
			poller(service).getServerMessage();
			polled.countDown();
			try {
				deleted.await();
			} catch (InterruptedException e) {
				return;
			}
			Looper.loop();
		});
		reader.start();
		polled.await();
		StringBuilder queue = new StringBuilder();
		// The builder is reset on each pass because dump appends the whole queue every time.
		while (queue.indexOf("what=3") < 0) {	// loopj's finish message: the answer is queued before it
			Thread.sleep(10);
			queue.setLength(0);
			looper[0].dump(queue::append, "");
		}
		// The group is deleted after the poll's answer has listed its message but before the app
		// handles it, so reading the group's meta fails.
		as(friendLogin, "DeletePhotoGroupRequest", "photo_group_id", gone);
		deleted.countDown();
		// This failure shows only in the log; no notification is posted for it.
		waitFor(() -> ShadowLog.getLogsForTag("MessageService").stream().anyMatch(l -> l.msg.contains("ReadFriendsPhotoGroupMeta failed")));
		group(friendLogin, "秋游", "香山", "香山的照片", me);
		poll(service);
		waitFor(() -> notes().size() == 1);
		assertEquals(friend + "分享相片组[香山], 香山的照片", text(1));	// the gone group's message had number 0
		waitFor(() -> messages(myLogin) == 0);
		// Ends the reader's loop so its thread does not outlive the test.
		looper[0].quitSafely();
	}

	/** J23 paths: the service is restarted with the intent that started it; stopped, it leaves no location listener behind. */
	@Test
	public void restartWithItsIntentAndNoListenerLeft() throws Exception {
		account(me, PASSWORD);
		logIn(me, PASSWORD);
		// peek leaves the intent in the queue, so start(null) can still take it.
		Intent intent = shadowOf(app).peekNextStartedService();
		service = start(null);
		// Delivering the saved intent again with start id 2 shows the service asks to be
		// redelivered its intent if restarted.
		assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(intent, 0, 2));
		ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// While the service runs it has exactly one location listener registered.
		assertEquals(1, location.getLocationUpdateListeners().size());
		stop(service);
		// Cleared so that stopService does not stop the service a second time.
		service = null;
		assertTrue(location.getLocationUpdateListeners().isEmpty());
	}

	/** J24: after login my profile and my friend's profile and avatar are on the phone; the friends' list shows the friend by nickname and avatar. */
	@Test
	public void profilesAreKeptAndFriendsShownByNickname() throws Exception {
		account(me, PASSWORD);
		JSONObject friendLogin = account(friend, PASSWORD);
		// The friend's profile gets a nickname and a red 16 x 16 PNG, base64-encoded, as the icon.
		as(friendLogin, "SetSelfProfileRequest", "self_profile", new JSONObject().put("nick_name", "小明").put("icon", png(Color.RED)));
		// Sharing a group with me is what puts the friend on my friends' list.
		group(friendLogin, "春游", "公园", "公园的照片", me);
		MainActivityFriendShared list = logIn(me, PASSWORD);
		ProfileOperator profiles = new ProfileOperator(me);
		// Waits until the friend's profile is cached and the avatar file is non-empty. My own
		// nickname is checked to default to my phone number.
		waitFor(() -> profiles.readProfile(friend) != null && new File(profiles.getAvatarFileName(friend)).length() > 0);
		assertEquals(me, profiles.readProfile(me).getNickName());
		assertEquals("小明", Utils.getUserName(list, friend));

		ListView rows = list.getListView();
		PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.friends_shared_pull_refresh_list);
		// The down, move and release events from y=100 to y=400 form one pull gesture sharing down
		// time t, which makes the list refresh.
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 400, 0));
		waitFor(() -> rows.getCount() == 1);
		// Gives the refreshed row time to be laid out before its child views are read.
		idle(500);
		View row = rows.getChildAt(0);
		assertTrue(((TextView) row.findViewById(R.id.user_info)).getText().toString().startsWith("小明, "));
		ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
		// Waiting for a red pixel at (4,4) shows that the friend's icon itself, not a placeholder,
		// was decoded into the row's avatar.
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(4, 4) == Color.RED);
	}

	/** J25: the share icon hands WeChat the invitation; WeChat's answer is shown when it starts WXEntryActivity. */
	@Test
	public void inviteThroughWeChat() throws Exception {
		account(me, PASSWORD);
		// The last log under the WXAPI tag describes the request handed over by the share icon.
		logIn(me, PASSWORD).findViewById(R.id.wx_share_img).performClick();
		java.util.List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("WXAPI");
		String request = sent.get(sent.size() - 1).msg;
		assertTrue(request, request.contains("SendMessageToWX$Req, scene 0: 云影集 / 邀请使用云影集，追忆精彩时刻，在家人和朋友间分享影集, http://www.photo-share.example, thumbnail "));
		// A thumbnail of 0 bytes would mean no image went with the invitation.
		assertFalse(request.endsWith(" 0 bytes"));
		answer(BaseResp.ErrCode.ERR_OK, "分享成功");
	}

	/** J25 paths: a cancelled, denied or unknown answer each gets its own message. */
	@Test
	public void weChatAnswersOtherThanShared() {
		answer(BaseResp.ErrCode.ERR_USER_CANCEL, "分享已取消");
		answer(BaseResp.ErrCode.ERR_AUTH_DENIED, "分享被拒绝");
		answer(-3, "分享结果未知");
	}

	/** J26: a page calls a registered Java method and is answered; Java calls the page, whose answer reaches the callback once; data left out is passed on as null. */
	@Test
	public void jsBridgeExchangesMessages() throws Exception {
		WebView web = new WebView(app);
		JSBridge bridge = new JSBridge(web);
		WebViewClient4JSBridge client = new WebViewClient4JSBridge(bridge);
		// The handler sums a and b from the page's data; a missing key fails the test at once.
		bridge.addJavaMethod("add", data -> {
			try {
				return new JSONObject().put("sum", data.getInt("a") + data.getInt("b"));
			} catch (org.json.JSONException e) {
				throw new AssertionError(e);
			}
		});
		// The page's has-message signal is consumed and answered by loading the script that makes
		// the page flush its queue.
		assertTrue(client.shouldOverrideUrlLoading(web, "wvjbscheme://__WVJB_HAS_MESSAGE__"));
		assertEquals("javascript:if (window.WebViewJavascriptBridge) {window.WebViewJavascriptBridge._fetchQueue()}", shadowOf(web).getLastLoadedUrl());
		// The page's queue arrives URL-encoded after __SEND_MESSAGE__&. The call with callbackId 7
		// is answered with responseId 7 and add's result.
		assertTrue(client.shouldOverrideUrlLoading(web, fromPage("[{\"callbackId\":7,\"methodName\":\"add\",\"data\":{\"a\":1,\"b\":2}}]")));
		assertEquals(toPage("{\"responseId\":7,\"responseData\":{\"sum\":3}}"), shadowOf(web).getLastLoadedUrl());
		java.util.List<JSONObject> answers = new java.util.ArrayList<JSONObject>();
		bridge.addJavaMethod("ping", data -> {
			answers.add(data);
			return null;
		});
		// A call without data reaches the handler as null. When the handler returns null, the
		// answer carries only responseId.
		assertTrue(client.shouldOverrideUrlLoading(web, fromPage("[{\"callbackId\":8,\"methodName\":\"ping\"}]")));
		assertEquals(toPage("{\"responseId\":8}"), shadowOf(web).getLastLoadedUrl());
		assertEquals(java.util.Collections.singletonList(null), answers);
		answers.clear();

		// Java's own calls are numbered from 1. The single quote in the data is escaped with a
		// backslash so it cannot end the quoted string the message is wrapped in.
		bridge.invoke("greet", new JSONObject().put("name", "O'Neil"), answers::add);
		assertEquals(toPage("{\"callbackId\":1,\"methodName\":\"greet\",\"data\":{\"name\":\"O\\'Neil\"}}"), shadowOf(web).getLastLoadedUrl());
		String answer = fromPage("[{\"responseId\":1,\"responseData\":{\"ok\":true}}]");
		// The same answer arrives twice, yet the callback for id 1 runs only once.
		assertTrue(client.shouldOverrideUrlLoading(web, answer));
		assertTrue(client.shouldOverrideUrlLoading(web, answer));
		assertEquals(1, answers.size());
		assertTrue(answers.get(0).getBoolean("ok"));
		// A null data argument is accepted and the call still takes id 2. An answer without
		// responseData passes null to its callback.
		bridge.invoke("bye", null, answers::add);
		assertTrue(client.shouldOverrideUrlLoading(web, fromPage("[{\"responseId\":2}]")));
		assertEquals(java.util.Arrays.asList(answers.get(0), null), answers);
	}

	/** J26 paths: an unknown method is answered with an error; other URLs and a message URL without its payload go to the WebView. */
	@Test
	public void jsBridgeUnknownMethodAndOtherUrls() throws Exception {
		WebView web = new WebView(app);
		WebViewClient4JSBridge client = new WebViewClient4JSBridge(new JSBridge(web));
		// A method that was never registered still gets an answer under the same id, carrying an
		// errorMessage.
		assertTrue(client.shouldOverrideUrlLoading(web, fromPage("[{\"callbackId\":8,\"methodName\":\"nope\",\"data\":{}}]")));
		assertEquals(toPage("{\"responseId\":8,\"responseData\":{\"errorMessage\":\"No such method\"}}"), shadowOf(web).getLastLoadedUrl());
		assertFalse(client.shouldOverrideUrlLoading(web, "http://www.photo-share.example/"));
		// Without the & and its payload the URL is not taken as a message, so it is left for the
		// WebView to load.
		assertFalse(client.shouldOverrideUrlLoading(web, "wvjbscheme://__SEND_MESSAGE__"));
	}

	private static String fromPage(String json) throws Exception {
		// The JSON is URL-encoded because the queue travels inside a URL; the bridge decodes it
		// after the &.
		return "wvjbscheme://__SEND_MESSAGE__&" + java.net.URLEncoder.encode(json, "UTF-8");
	}

	private static String toPage(String json) {
		// The message sits inside single quotes in a javascript: URL, which is why quotes in the
		// data must be escaped.
		return "javascript:if (window.WebViewJavascriptBridge) {window.WebViewJavascriptBridge._handleMessageFromNative('" + json + "')}";
	}

	/** Starts WXEntryActivity as the WeChat app does with its answer, and checks the message shown. */
	private void answer(int code, String shown) {
		// Only the error code extra is set; create() alone is enough for the entry to show its
		// toast and finish.
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent(app, WXEntryActivity.class)
				.putExtra(IWXAPI.EXTRA_ERR_CODE, code)).create().get();
		assertEquals(shown, ShadowToast.getTextOfLatestToast());
		assertTrue(entry.isFinishing());
	}

	private static String png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Base64.DEFAULT breaks lines every 76 characters; the icon goes to the server as this
		// string.
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	/** Starts the service (or starts it again) with the intent the app last handed to startService. */
	private ServiceController<MessageService> start(ServiceController<MessageService> service) {
		// Each call takes the next intent off the queue, and the service component is checked
		// before the intent is used.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(MessageService.class.getName(), intent.getComponent().getClassName());
		// A new controller is made only for the first start. Later starts hand the new intent to
		// the same service through withIntent, with flags and start id 0.
		return (service == null ? Robolectric.buildService(MessageService.class, intent).create() : service.withIntent(intent)).startCommand(0, 0);
	}

	/** Runs the poll that the service's message thread makes each minute, without the minute's wait. */
	private static void poll(ServiceController<MessageService> service) throws Exception {
		poller(service).getServerMessage();
	}

	private static MessageService.MessageThread poller(ServiceController<MessageService> service) {
		try {
			// messageThread is a private field of the service, read by reflection.
			return (MessageService.MessageThread) field(service.get(), "messageThread");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Stops the service as stopService does, and wakes its sleeping threads so that they end now. */
	private static void stop(ServiceController<MessageService> service) throws Exception {
		service.destroy();
		// The service's threads are found by class among all threads in the JVM. interrupt wakes
		// them from sleep, and join waits up to 5 s for each.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MessageService.MessageThread || t instanceof MessageService.HeartbeatThread) {
				t.interrupt();
				t.join(5000);
			}
		}
	}

	private static int alive(Class<?> cls) {
		// Counts live threads of cls across the whole JVM, so unended threads from an earlier test
		// would count too.
		return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> cls.isInstance(t) && t.isAlive()).count();
	}

	private ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The text of the i-th notification posted. */
	private String text(int i) {
		// A missing id yields null here, which throws a NullPointerException rather than failing
		// an assertion.
		return notes().getNotification(1000 + i).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Taps the i-th notification and runs the screen it opens. */
	private <T extends android.app.Activity> T tap(int i, Class<T> cls) throws Exception {
		// Drains the started-activity queue, so follow sees only the activity the tap starts.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		// send fires the PendingIntent as a tap would, and follow checks the class of the screen
		// it opens.
		notes().getNotification(1000 + i).contentIntent.send();
		T screen = follow(cls);
		// The opened notification must be cancelled.
		assertNull(notes().getNotification(1000 + i));
		return screen;
	}

	private int messages(JSONObject login) {
		try {
			// The number of messages still waiting on the server for this user.
			return as(login, "GetPushMessageRequest").getJSONObject("msg_list").getJSONArray("msgs").length();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Object field(Object o, String name) throws Exception {
		// Only fields declared by the object's own class are looked up, not those of its
		// superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

}
