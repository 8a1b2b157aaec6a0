/*
 * Robolectric tests for putting photos into my groups and taking them out. Photos are picked
 * through the DCIM folder and grid pickers, uploaded with progress wheels, kept or deleted on the
 * operate page, and the failures of upload tasks and file writes are reported. myGroup() sets the
 * shared login and groupId, and photos() writes camera files into DCIM. server() reads the group's
 * photo count and groupFolder() gives its local folder. myGroup() must run before as(), server()
 * or groupFolder(), since all three read login or groupId.
 */
package com.evvidor.melonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.host.Device;
import com.evvidor.melonclient.photogroup.PhotoGroupItem;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.UploadTaskManager;
import com.evvidor.melonclient.selectmorepictures.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoTest extends AppTestBase {
	private static final String PASSWORD = "secret1";
	/**
	 * The colour of a filled progress bar, compared pixel for pixel in done().
	 */
	private static final int BAR = Color.rgb(0x3c, 0xb3, 0x71);
	/**
	 * myGroup() paints photo i with COLORS[i], so a group holds at most four photos.
	 */
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
	private final String me = newPhone();
	private JSONObject login;
	/**
	 * Set by myGroup() from the server's answer; null until then.
	 */
	private String groupId;

	/** J15: add photo, a DCIM folder (its row bound again in its own view), two of its photos, upload with progress; the group then holds them. */
	@Test
	public void addPhotosToMyGroup() throws Exception {
		// Camera gets three photos and Screenshots one, so the folder list has two rows, with
		// counts of 3 and 1.
		photos("Camera", Color.RED, 3);
		photos("Screenshots", Color.BLUE, 1);
		myGroup(0);
		MyPhotoGroupOperatePage page = openMyGroup();
		// Options menu item 0 on the operate page opens the folder list.
		assertTrue(shadowOf(page).clickMenuItem(0));
		ImgFileListActivity folders = follow(ImgFileListActivity.class);
		ListView list = (ListView) folders.findViewById(R.id.photo_parent_directory_list);
		assertEquals(2, list.getCount());
		View camera = list.getChildAt(0);
		assertEquals("Camera", text(camera, R.id.filename_textview));
		assertEquals("3张", text(camera, R.id.filecount_textview));
		assertEquals("Screenshots", text(list.getChildAt(1), R.id.filename_textview));
		assertEquals("1张", text(list.getChildAt(1), R.id.filecount_textview));
		// Binding a row again with itself as convertView must return the same view.
		assertSame(camera, list.getAdapter().getView(0, camera, list));
		// near() tolerates JPEG colour shift when the Screenshots cover is checked.
		waitFor(() -> near(color(list.getChildAt(1).findViewById(R.id.filephoto_imgview)), Color.BLUE));

		// Opening Screenshots and pressing home returns to the folder list; pick() then opens
		// Camera.
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(follow(ImgsActivity.class)).clickMenuItem(android.R.id.home);
		ImgsActivity imgs = pick(follow(ImgFileListActivity.class));
		GridView grid = (GridView) imgs.findViewById(R.id.gridView_file_list);
		assertEquals(3, grid.getCount());
		// Picking photos 0 and 2 selects two, as the button label reports.
		grid.getChildAt(0).performClick();
		grid.getChildAt(2).performClick();
		assertEquals("已选择(2)张", text(imgs.getWindow().getDecorView(), R.id.selected_button));
		// The second thumbnail in the selection strip loads asynchronously.
		waitFor(() -> color(((LinearLayout) imgs.findViewById(R.id.selected_image_layout)).getChildAt(1)) != 0);
		assertTrue(shadowOf(imgs).clickMenuItem(0));

		AddPhotoToMyPhotoGroup upload = follow(AddPhotoToMyPhotoGroup.class);
		GridView rows = (GridView) upload.findViewById(R.id.photo_grid_view);
		assertEquals(2, rows.getCount());
		// Both photos must reach the server and both wheels must be drawn full.
		waitFor(() -> server() == 2 && done(rows, 0) && done(rows, 1));
		File folder = groupFolder();
		// Uploaded files move out of uploading into the group folder, keeping their names, so
		// uploading ends up empty.
		assertTrue(new File(folder, "IMG_0_JZQ080.jpeg").isFile());
		assertTrue(new File(folder, "IMG_2_JZQ080.jpeg").isFile());
		assertEquals(0, new File(folder, "uploading").list().length);
		assertTrue(shadowOf(upload).clickMenuItem(0));
		MainActivityMyShared mine = follow(MainActivityMyShared.class);
		// The local group JSON now lists the two photos.
		assertEquals(2, PhotoGroupItem.parseFromFile(me, "/my_photo_groups/" + groupId + "/photo_group.json").getPhotos().getImages().size());
		ListView groups = mine.getListView();
		waitFor(() -> groups.getChildCount() > 0 && "2".equals(text(groups.getChildAt(0), R.id.photo_num)));
		assertEquals(2, ((GridView) groups.getChildAt(0).findViewById(R.id.my_photo_gridview)).getCount());
		JSONArray photos = as("GetPhotoGroupRequest", "photo_group_id", Long.parseLong(groupId)).getJSONObject("photo_group")
				.getJSONObject("photo_list").getJSONArray("photos");
		for (int i = 0; i < 2; i++) {
			JSONObject photo = photos.getJSONObject(i);
			// The server records the name the photo had in uploading.
			assertTrue(photo.getString("name").matches(".*/uploading/IMG_[02]_JZQ080.jpeg"));
			// The 640-wide camera photo keeps its width on the server, and its thumbnail is a
			// quarter of that, 160.
			assertEquals(640, BitmapFactory.decodeStream(new URL(photo.getString("url")).openStream()).getWidth());
			assertEquals(160, BitmapFactory.decodeStream(new URL(photo.getString("thumbnail_url")).openStream()).getWidth());
		}
	}

	/** J16: the page keeps the group's photos on the device; picked photos are deleted, then the group. */
	@Test
	public void keepSelectAndDeleteInMyGroup() throws Exception {
		myGroup(3);
		// P1 is written locally first as a 40 x 30 black JPEG, unlike the 400 x 300 one on the
		// server.
		File kept = new File(groupFolder(), "P1_JZQ080.jpeg");
		kept.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(kept)) {
			out.write(jpeg(Color.BLACK, 40, 30));
		}
		MyPhotoGroupOperatePage page = openMyGroup();
		GridView grid = (GridView) page.findViewById(R.id.gridView_listPhotoGroup);
		waitFor(() -> grid.getCount() == 3 && grid.getChildCount() == 3);
		assertTrue(new File(groupFolder(), "P0_JZQ080.jpeg").isFile());
		assertTrue(new File(groupFolder(), "P2_JZQ080.jpeg").isFile());
		// A height of 30 shows that the page kept the existing file rather than downloading it
		// again, while P0 and P2 were downloaded.
		assertEquals(30, BitmapFactory.decodeFile(kept.getPath()).getHeight());
		for (int i = 0; i < 3; i++) {
			grid.getChildAt(i).performClick();
		}
		LinearLayout strip = (LinearLayout) page.findViewById(R.id.selected_image_layout);
		assertEquals("已选择(3)张", text(page.getWindow().getDecorView(), R.id.meta_button));
		waitFor(() -> color(strip.getChildAt(2)) != 0);
		// Clicking the strip's second thumbnail removes photo 1 from the selection: the strip
		// drops to 2, the label to 2 and its checkbox is cleared.
		strip.getChildAt(1).performClick();
		assertEquals(2, strip.getChildCount());
		assertEquals("已选择(2)张", text(page.getWindow().getDecorView(), R.id.meta_button));
		assertFalse(((CheckBox) grid.getChildAt(1).findViewById(R.id.checkBox1)).isChecked());

		// Menu item 1 deletes the picked photos, P0 and P2, on the server and on the device,
		// leaving P1.
		assertTrue(shadowOf(page).clickMenuItem(1));
		MainActivityMyShared mine = follow(MainActivityMyShared.class);
		assertEquals(1, server());
		assertTrue(new File(groupFolder(), "P1_JZQ080.jpeg").isFile());
		assertFalse(new File(groupFolder(), "P0_JZQ080.jpeg").exists());
		assertFalse(new File(groupFolder(), "P2_JZQ080.jpeg").exists());
		ListView list = refreshed(mine);
		assertEquals("1", text(list.getChildAt(0), R.id.photo_num));

		list.getChildAt(0).findViewById(R.id.add_iamge).performClick();
		page = follow(MyPhotoGroupOperatePage.class);
		// Menu item 2 deletes the whole group: the server answers with an error, the folder is
		// removed and the list empties.
		assertTrue(shadowOf(page).clickMenuItem(2));
		mine = follow(MainActivityMyShared.class);
		assertEquals(-1, server());
		assertFalse(groupFolder().exists());
		assertEquals(0, refreshed(mine).getChildCount());
	}

	/** Nothing picked is refused on both pages (home from the folders goes back to the group); a tenth photo is refused. */
	@Test
	public void nothingPickedAndAtMostNine() throws Exception {
		photos("Camera", Color.RED, 10);
		myGroup(0);
		MyPhotoGroupOperatePage page = openMyGroup();
		// Delete with nothing picked only shows the alert.
		assertTrue(shadowOf(page).clickMenuItem(1));
		assertEquals("选择相片:还没有选择相片", alert());
		assertTrue(shadowOf(page).clickMenuItem(0));
		// Home from the folder list goes back to the operate page, not to a folder.
		shadowOf(follow(ImgFileListActivity.class)).clickMenuItem(android.R.id.home);
		assertTrue(shadowOf(follow(MyPhotoGroupOperatePage.class)).clickMenuItem(0));
		ImgsActivity imgs = pick(follow(ImgFileListActivity.class));
		assertTrue(shadowOf(imgs).clickMenuItem(0));
		assertEquals("选择相片:还没有选择相片", alert());
		// Confirming with nothing picked starts no upload screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		GridView grid = (GridView) imgs.findViewById(R.id.gridView_file_list);
		// The tenth tap is refused with an alert and leaves its box unchecked; nine stay selected.
		for (int i = 0; i < 10; i++) {
			grid.getChildAt(i).performClick();
		}
		assertEquals("一次最多上传 9 张相片:一次最多上传 9 张相片", alert());
		assertFalse(((CheckBox) grid.getChildAt(9).findViewById(R.id.checkBox1)).isChecked());
		assertEquals(9, ((LinearLayout) imgs.findViewById(R.id.selected_image_layout)).getChildCount());
		assertEquals("已选择(9)张", text(imgs.getWindow().getDecorView(), R.id.selected_button));
	}

	/** A presign the server refuses (the group was deleted meanwhile) is shown; nothing is moved. */
	@Test
	public void failedPresignIsShown() throws Exception {
		photos("Camera", Color.RED, 1);
		myGroup(0);
		MyPhotoGroupOperatePage page = openMyGroup();
		assertTrue(shadowOf(page).clickMenuItem(0));
		ImgsActivity imgs = pick(follow(ImgFileListActivity.class));
		((GridView) imgs.findViewById(R.id.gridView_file_list)).getChildAt(0).performClick();
		// Deleting the group on the server before confirming makes the presign request fail.
		as("DeletePhotoGroupRequest", "photo_group_id", groupId);
		assertTrue(shadowOf(imgs).clickMenuItem(0));
		GridView rows = (GridView) follow(AddPhotoToMyPhotoGroup.class).findViewById(R.id.photo_grid_view);
		waitFor(() -> "上传照片:获取上传照片签证失败".equals(alert()));
		assertFalse(done(rows, 0));
		// The picked photo stays in uploading and is never moved into the group folder.
		assertTrue(new File(groupFolder(), "uploading/IMG_0_JZQ080.jpeg").isFile());
		assertFalse(new File(groupFolder(), "IMG_0_JZQ080.jpeg").exists());
	}

	/** A photo that can't be decoded leaves the picker running (a task's uncaught exception ends the app on a phone). */
	@Test
	public void undecodablePhoto() throws Exception {
		// An array lets the handler lambda record the exception; a local variable could not be
		// assigned from inside it.
		Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		photos("Camera", Color.RED, 1);
		// An empty file named like a photo cannot be decoded.
		new FileOutputStream(new File(Device.dcim(), "Camera/IMG_9.jpg")).close();
		ImgsActivity imgs = pick(Robolectric.buildActivity(ImgFileListActivity.class).setup().get());
		GridView grid = (GridView) imgs.findViewById(R.id.gridView_file_list);
		// the decoding tasks run one after another: wait until the good photo's thumbnail replaces its placeholder
		waitFor(() -> crash[0] != null || IntStream.of(0, 1).anyMatch(i ->
				!(((ImageView) grid.getChildAt(i).findViewById(R.id.imageView1)).getDrawable() instanceof FileUtil.AsyncDrawable)));
		// Idling lets the remaining decoding task finish, so a late crash is still caught.
		idle(200);
		// The default handler is reset before the assertion, so other tests are not affected even
		// if it fails.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);
	}

	/** A photo whose upload broke off can't be loaded: the page shows no grid, and delete photo asks for a pick. */
	@Test
	public void brokenPhotoAndNothingToDelete() throws Exception {
		myGroup(1);
		JSONObject photo = as("GetPhotoGroupRequest", "photo_group_id", Long.parseLong(groupId)).getJSONObject("photo_group")
				.getJSONObject("photo_list").getJSONArray("photos").getJSONObject(0);
		// Replacing the stored photo with the first 20 bytes of a JPEG leaves a file that fails to
		// decode.
		put(photo.getString("url"), Arrays.copyOf(jpeg(Color.RED, 400, 300), 20));
		MyPhotoGroupOperatePage page = openMyGroup();
		waitFor(() -> ShadowLog.getLogsForTag(MyPhotoGroupOperatePage.LOG_TAG).stream().anyMatch(log -> log.msg.startsWith("load image failed")));
		// With no photos loaded there is nothing to pick, so delete shows the same alert.
		assertTrue(shadowOf(page).clickMenuItem(1));
		assertEquals("选择相片:还没有选择相片", alert());
	}

	/** Photos that fail (the file gone, the upload refused, the registration refused) are reported failed; the others go on. */
	@Test
	public void failedPhotosDoNotStopTheOthers() throws Exception {
		myGroup(0);
		// The index client is created for the login's server endpoint before any task is appended.
		IndexClient.GetInstance("http://" + login.getString("server_endpoint"));
		UploadTaskManager tasks = new UploadTaskManager();
		tasks.setUserID(login.getString("user_id"));
		tasks.setToken(login.getString("token"));
		List<String> reports = new ArrayList<String>();
		// Each file's callback records its base name and result code; complete() records the end
		// of a batch.
		IndexClient.UploadCallbacks callbacks = new IndexClient.UploadCallbacks() {
			public void onProgress(int fileCount, int fileIndex, String fileName, int bytesWritten, int totalSize) {
			}
			public void singleFileComplete(String name, int code) {
				reports.add(new File(name).getName() + ":" + code);
			}
			public void complete() {
				reports.add("complete");
			}
			public void wifiLost() {
			}
			public void wifiGot() {
			}
		};
		net.sf.json.JSONObject refused = presigned("refused");
		// Appending x to the presigned URL makes the server refuse the upload.
		refused.put("url", refused.getString("url") + "x");
		for (net.sf.json.JSONObject photo : Arrays.asList(presigned("gone"), refused, presigned("kept"))) {
			tasks.appendPhotosToTask(groupId, photo, callbacks);
		}
		waitFor(() -> reports.contains("complete"));
		// The photos report in the order appended: code 2 for each failure and 0 for the success,
		// then complete once.
		assertEquals(Arrays.asList("gone.jpeg:2", "refused.jpeg:2", "kept.jpeg:0", "complete"), reports);
		tasks.setToken("0");	// a session the server no longer takes
		tasks.appendPhotosToTask(groupId, presigned("late"), callbacks);
		// The late photo adds its own report and a second complete, for six entries in all.
		waitFor(() -> reports.size() == 6);
		assertEquals("late.jpeg:2", reports.get(4));
		// Only kept.jpeg was registered on the server.
		assertEquals(1, server());
	}

	/** A photo written on a full disk, or moved up once its file is gone, is not reported done. */
	@Test
	public void fullDiskAndGonePhotoAreNotDone() throws Exception {
		FileOperator files = FileOperator.GetInstance(me);
		File full = new File(files.getAccountPath(), "my_photo_groups/1/uploading/IMG_0_JZQ080.jpeg");
		full.getParentFile().mkdirs();
		// On Linux every write to /dev/full fails with no space left, so writePhoto must return
		// false.
		Files.createSymbolicLink(full.toPath(), Paths.get("/dev/full"));
		assertFalse(files.writePhoto("my_photo_groups/1/uploading", full.getName(), Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		// IMG_1 was never written, so moving it up must return false.
		assertFalse(files.moveUploadedPhotoToParentDir(new File(full.getParentFile(), "IMG_1_JZQ080.jpeg").getPath()));
	}

	/** A photo presigned for my group; its file and thumbnail are ready to upload unless it is the one "gone". */
	private net.sf.json.JSONObject presigned(String name) throws Exception {
		// The photo and its thumbnail live in uploading as name.jpeg and name.t.jpeg.
		File file = new File(groupFolder(), "uploading/" + name + ".jpeg"), thumbnail = new File(file.getParentFile(), name + ".t.jpeg");
		// For gone the files are not written, so its upload finds no file.
		if (!"gone".equals(name)) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), jpeg(Color.RED, 40, 30));
			Files.write(thumbnail.toPath(), jpeg(Color.RED, 10, 8));
		}
		// The answer is converted through its string form because appendPhotosToTask takes a
		// net.sf.json object.
		return net.sf.json.JSONObject.fromObject(as("GetPresignedUrlRequest", "photo_group_id", groupId, "photo_for_presign", new JSONObject()
				.put("photo_group_id", groupId).put("name", file.getPath()).put("thumbnail_name", thumbnail.getPath())).getJSONObject("photo").toString());
	}

	/** Opens the first DCIM folder. */
	private ImgsActivity pick(ImgFileListActivity folders) throws Exception {
		ListView list = (ListView) folders.findViewById(R.id.photo_parent_directory_list);
		// The first row is the first DCIM folder, Camera in these tests.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return follow(ImgsActivity.class);
	}

	/** A new group of mine holding count photos, sent as the app sends them. */
	private void myGroup(int count) throws Exception {
		login = account(me, PASSWORD);
		groupId = group(login, "旅行", "海边", "");
		for (int i = 0; i < count; i++) {
			// Photo i is 400 x 300 in COLORS[i] and named P<i>_JZQ080.jpeg, the names checked in
			// the group folder.
			photo(login, groupId, "/DCIM/Camera/P" + i + "_JZQ080.jpeg", COLORS[i], 400, 300);
		}
	}

	/** Logs in and opens the group's operate page from its row in my list. */
	private MyPhotoGroupOperatePage openMyGroup() throws Exception {
		// clickMyShared is called directly with a null view to open my list.
		logIn(me, PASSWORD).clickMyShared(null);
		ListView list = refreshed(follow(MainActivityMyShared.class));
		// The row is bound asynchronously, so the test waits until its add_iamge icon exists.
		waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.add_iamge) != null);
		list.getChildAt(0).findViewById(R.id.add_iamge).performClick();
		return follow(MyPhotoGroupOperatePage.class);
	}

	/** Pulls my list down and waits for it to finish loading. */
	private static ListView refreshed(MainActivityMyShared mine) throws Exception {
		// Idling first lets the screen finish its start-up loading before the drag.
		idle(500);
		View pull = mine.findViewById(R.id.my_shared_pull_refresh_list);
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 400, 0));
		// The header text is shown while refreshing and hidden when the load ends.
		View header = mine.findViewById(R.id.pull_to_refresh_text);
		assertTrue(header.isShown());
		waitFor(() -> !header.isShown());
		return mine.getListView();
	}

	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The result has the form title:message, or is null when no dialog was shown.
		return dialog == null ? null : shadowOf(dialog).getTitle() + ":" + shadowOf(dialog).getMessage();
	}

	private File groupFolder() {
		return new File(android.os.Environment.getExternalStorageDirectory(), "melon/" + me + "/my_photo_groups/" + groupId);
	}

	/** The photos of the group on the server, -1 when it is gone. */
	private int server() {
		try {
			JSONObject answer = as("GetPhotoGroupRequest", "photo_group_id", Long.parseLong(groupId));
			// A non-zero ret_code, as after the group is deleted, returns -1.
			return answer.getInt("ret_code") != 0 ? -1 : answer.getJSONObject("photo_group").getJSONObject("photo_list").getJSONArray("photos").length();
		} catch (Exception e) {
			// Checked exceptions are wrapped so server() can be called inside waitFor lambdas.
			throw new AssertionError(e);
		}
	}

	private JSONObject as(String proto, Object... keysAndValues) throws Exception {
		return as(login, proto, keysAndValues);
	}

	/** count photos taken by the camera app into DCIM/folder, the first one of color. */
	private static void photos(String folder, int color, int count) throws Exception {
		File dir = new File(Device.dcim(), folder);
		dir.mkdirs();
		for (int i = 0; i < count; i++) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, "IMG_" + i + ".jpg"))) {
				// Each photo's colour is offset by i * 0x30 so the photos differ; all are 640 x
				// 480.
				out.write(jpeg(color + i * 0x30, 640, 480));
			}
		}
	}

	/** Whether the row's progress wheel is drawn full: its bar reaches the ring's left, 270 degrees on. */
	private static boolean done(GridView rows, int row) {
		View wheel = rows.getChildAt(row).findViewById(R.id.upload_image_progress_bar);
		Bitmap bitmap = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
		wheel.draw(new Canvas(bitmap));
		// The pixel is 3 dp from the left at mid-height; at xhdpi, with a density of 2, that is x
		// = 6.
		return bitmap.getPixel((int) (3 * wheel.getResources().getDisplayMetrics().density), wheel.getHeight() / 2) == BAR;
	}

	/** The colour in the middle of an ImageView's bitmap, 0 when it shows none. */
	private static int color(View view) {
		android.graphics.drawable.Drawable drawable = ((ImageView) view).getDrawable();
		// Placeholders and empty views count as no colour.
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
			return 0;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static boolean near(int color, int expected) {
		// The sum of the channel differences must stay under 12, which allows for JPEG rounding.
		return Math.abs(Color.red(color) - Color.red(expected)) + Math.abs(Color.green(color) - Color.green(expected))
				+ Math.abs(Color.blue(color) - Color.blue(expected)) < 12;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
