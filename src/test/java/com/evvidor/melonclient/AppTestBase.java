/*
 * Before each Robolectric test, this starts a new server and device. After the test, it clears the
 * app's static singletons, its activity stack and the image loader, so the next test begins as a
 * new process would. Some helpers drive the app's own screens (launch, follow, logIn) by taking
 * the next started activity from Robolectric's shadow application. Others talk to the server
 * directly over HTTP (post, as, account, group, photo, put) to build the state the app will then
 * read. waitFor and idle run the main looper through Start.idle, so the server's answers to the
 * app's asynchronous requests reach their callbacks. account must run for a phone before logIn,
 * and group and photo need the owner's login answer that account returns.
 */
package com.evvidor.melonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.host.Device;
import com.evvidor.melonclient.host.Start;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.profile.UpdateProfileTask;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.utils.CountryCodeManager;
import com.evvidor.melonclient.utils.MD5;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import melonserver.MelonServer;

/**
 * Each test runs the app as a fresh process on a phone with a mounted SD card, against the
 * stand-in Melon server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Seeded from the last five decimal digits of the clock, so separate runs tend to draw
	 * different numbers. incrementAndGet keeps tests in one JVM from sharing a number. Example: a
	 * seed of 12345 makes the first phone +86-13800012346.
	 */
	private static final AtomicInteger phones = new AtomicInteger((int) (System.currentTimeMillis() % 100000));
	protected MelonServer server;
	protected Application app;

	@Before
	public void startPhone() {
		// A new server and device state for every test, then the application the helpers use as
		// their context.
		server = MelonServer.start();
		Device.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** Ends the app's process: its singletons go with it, once answers on their way are in. */
	@After
	public void endProcess() throws Exception {
		// Half a second of looper time lets answers still on their way reach their callbacks
		// before the singletons they write into are cleared.
		idle(500);
		// For each listed class, any static field whose type is that class itself is treated as
		// its singleton and set to null, so the next GetInstance builds a new one. Other statics
		// are left as they are.
		for (Class<?> cls : new Class<?>[] { LoginClient.class, IndexClient.class, FileOperator.class, MelonMetaData.class,
				AppConfig.class, CountryCodeManager.class, UpdateProfileTask.class }) {
			for (Field field : cls.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		// The activity stack is a static field of AppManager and is emptied by reflection, so no
		// activity of this test carries into the next.
		Field stack = AppManager.class.getDeclaredField("activityStack");
		stack.setAccessible(true);
		((java.util.Stack<?>) stack.get(null)).clear();
		ImageLoader.getInstance().destroy();
	}

	/** A phone number no other test uses, as the app writes it: "+86-1xxxxxxxxxx". */
	protected static String newPhone() {
		// Zero padding to eight digits keeps every number at eleven digits after the country code,
		// as long as the counter stays below 100000000.
		return "+86-138" + String.format("%08d", phones.incrementAndGet());
	}

	/** Lets the main looper run until cond holds (30 s at most). */
	protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// The condition is checked once before any idling, so one that already holds costs no
		// looper time. Otherwise 600 steps of 50 ms give the 30 s limit.
		boolean held = cond.getAsBoolean();
		for (int i = 0; i < 600 && !held; i++) {
			Start.idle(50);
			held = cond.getAsBoolean();
		}
		// The test fails here rather than returning, so callers can rely on cond holding
		// afterwards.
		assertTrue("timed out", held);
	}

	protected static void idle(long millis) throws InterruptedException {
		Start.idle(millis);
	}

	/** Starts the app from its launcher; returns the class of the screen it goes to. */
	protected String launch() throws InterruptedException {
		// Taking the launch intent from the package manager starts the activity with the same
		// intent the launcher would send.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start and resume. The splash starts its next screen asynchronously,
		// so the next started activity is polled rather than read once.
		Robolectric.buildActivity(Appstart.class, launcher).setup();
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it found. getNextStartedActivity
		// removes that intent from the queue, so it must be read only here.
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0].getComponent().getClassName();
	}

	/** Waits for the app to start cls and runs that activity. */
	protected <T extends Activity> T follow(Class<T> cls) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		// The activity is built from the very intent the app sent, so its extras reach onCreate.
		return Robolectric.buildActivity(cls, next[0]).setup().get();
	}

	/** Sends one request to the server the way the app's clients do. */
	protected JSONObject post(String proto, Object... keysAndValues) throws Exception {
		// Every request carries its protocol name under Melon-Proto. keysAndValues alternates key
		// and value, so it must have an even length.
		JSONObject request = new JSONObject().put("Melon-Proto", proto);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			request.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		// The host can be set with the melon.host system property; port 10000 and path / are
		// fixed.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + System.getProperty("melon.host", "127.0.0.1") + ":10000/").openConnection();
		connection.setDoOutput(true);
		// The body is written and closed before the answer is read. getInputStream then sends the
		// request and throws on an error status.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request.toString().getBytes("UTF-8"));
		}
		try (InputStream in = connection.getInputStream()) {
			// With the \A delimiter, next() returns the whole answer as one token.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	/** A request of the user whose login answer this is, with its user_id and token. */
	protected JSONObject as(JSONObject login, String proto, Object... keysAndValues) throws Exception {
		// The caller's pairs are copied into an array four longer, and the credentials fill the
		// tail. Example: ("a", 1) becomes ("a", 1, "user_id", id, "token", tok).
		Object[] all = java.util.Arrays.copyOf(keysAndValues, keysAndValues.length + 4);
		System.arraycopy(new Object[] { "user_id", login.getString("user_id"), "token", login.getString("token") }, 0, all, keysAndValues.length, 4);
		return post(proto, all);
	}

	/** A JPEG of one colour, as a camera would write it. */
	protected static byte[] jpeg(int color, int width, int height) {
		// Every pixel is erased to one colour, so the quality-90 JPEG is a small file of that
		// colour.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Uploads bytes to a presigned URL as the app's UploadTask does. */
	protected static void put(String url, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		// Only status 200 counts as uploaded; any other status fails the test.
		assertEquals(200, connection.getResponseCode());
	}

	/** An album of owner's holding one group, shared with phones, made as the app makes them; returns the group's id. */
	protected String group(JSONObject owner, String album, String name, String descr, String... phones) throws Exception {
		// The stream id comes back as a string and is parsed to a long for the group request. The
		// phones become the phones array of shared_phone_list.
		String stream = as(owner, "NewPhotoStreamRequest", "photo_stream_name", album).getString("photo_stream_id");
		return as(owner, "NewPhotoGroupRequest", "photo_stream_id", Long.parseLong(stream), "photo_group_name", name, "photo_group_descr", descr,
				"shared_phone_list", new JSONObject().put("phones", new JSONArray(phones))).getJSONObject("photo_group").getString("photo_group_id");
	}

	/** A photo of one colour added to group as the app's uploader adds it: presign, PUT of it and its quarter-size thumbnail, AddPhoto. */
	protected void photo(JSONObject owner, String group, String name, int color, int width, int height) throws Exception {
		// The thumbnail name swaps ".jpeg" for ".t.jpeg", so /DCIM/a.jpeg gives /DCIM/a.t.jpeg.
		// The pixel size travels as a JSON string inside meta. The answer's photo holds both
		// upload URLs.
		JSONObject photo = as(owner, "GetPresignedUrlRequest", "photo_group_id", group, "photo_for_presign", new JSONObject().put("photo_group_id", group)
				.put("name", name).put("thumbnail_name", name.replace(".jpeg", ".t.jpeg"))
				.put("meta", new JSONObject().put("PixelWidth", width).put("PixelHeight", height).toString())).getJSONObject("photo");
		put(photo.getString("url"), jpeg(color, width, height));
		// The thumbnail is a quarter of each side, using integer division: 40 x 30 gives 10 x 7.
		put(photo.getString("thumbnail_url"), jpeg(color, width / 4, height / 4));
		// The same photo object from the presign answer is sent back. A ret_code of 0 means it was
		// added.
		assertEquals(0, as(owner, "AddPhotoRequest", "photo_group_id", group, "photo", photo).getInt("ret_code"));
	}

	/** Registers phone with password on the server; returns the login answer (user_id, token). */
	protected JSONObject account(String phone, String password) throws Exception {
		// A captcha has to be requested before registering; server.captcha reads the code the
		// server issued for this phone.
		post("GetCaptchaRequest", "phone", phone, "purpose", "Register");
		// The country sent is the part before the first hyphen, so +86-13800012346 gives +86.
		assertEquals(0, post("RegisterRequest", "phone", phone, "password_hash", MD5.HashStr(password),
				"captcha", server.captcha(phone), "country", phone.split("-")[0]).getInt("ret_code"));
		// The login uses the same hash as the registration; its answer supplies the user_id and
		// token that as() attaches.
		JSONObject login = post("LoginRequest", "phone", phone, "password_hash", MD5.HashStr(password), "push_way", 1);
		assertEquals(0, login.getInt("ret_code"));
		return login;
	}

	/** Logs phone in through the app's Logining screen and returns the friends' list it opens. */
	protected MainActivityFriendShared logIn(String phone, String password) throws Exception {
		// Logining is started directly with the credentials as extras, bypassing the launcher and
		// the Login screen.
		Intent intent = new Intent(app, Logining.class).putExtra("account", phone).putExtra("password", password);
		Robolectric.buildActivity(Logining.class, intent).setup();
		MainActivityFriendShared main = follow(MainActivityFriendShared.class);
		assertNotNull(main);
		return main;
	}
}
