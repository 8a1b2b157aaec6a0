/*
 * Robolectric tests that work the settings screens from the overlay down. Each test makes an
 * account with the AppTestBase helpers, logs in, and opens SettingsActivity and one of the screens
 * it leads to. It then acts on widgets and menu items and checks both what the screen shows and
 * what the server answers to direct post calls. Effects that follow a server reply are awaited
 * with waitFor, while what a screen does at once is asserted at once. The private helpers at the
 * end open Account manage, read the latest dialog or a TextView, tap a view or its clickable
 * parent, and feed a picked avatar back as an activity result.
 */
package com.evvidor.melonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import com.evvidor.melonclient.contacts.AddressBook;
import com.evvidor.melonclient.contacts.BlackList;
import com.evvidor.melonclient.host.Device;
import com.evvidor.melonclient.messageservice.MessageService;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.utils.MD5;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * NATIVE graphics give Bitmaps real pixels, which the avatar check reads through getPixel.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTestBase {

	/** J17: the overlay opens each settings screen, a tap outside closes it, quit logs out and ends the app. */
	@Test
	public void settingsOverlayOpensEachScreenAndQuits() throws Exception {
		String phone = newPhone();
		account(phone, "pw1");
		MainActivityFriendShared main = logIn(phone, "pw1");
		main.clickSettings(null);
		SettingsActivity settings = follow(SettingsActivity.class);
		// A tap inside the dialog only toasts the hint and leaves the screen open, while the
		// ACTION_DOWN at 20,20 below falls outside the dialog layout and finishes it.
		tap(settings, R.id.main_dialog_layout);
		assertEquals("提示：点击窗口外部关闭窗口！", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		assertTrue(settings.isFinishing());

		// items and screens are read in pairs: item i must start screen i, so both arrays must
		// keep the same order and length.
		int[] items = { R.id.imageView_account_manage, R.id.imageView_address_book, R.id.imageView_black_list,
				R.id.imageView_system_config, R.id.imageView_suggestion_feedback };
		Class<?>[] screens = { AccountManage.class, AddressBook.class, BlackList.class, SystemConfig.class,
				SuggestionFeedback.class };
		for (int i = 0; i < items.length; i++) {
			// A fresh SettingsActivity is built each round, because every tap also finishes the
			// overlay, as the assertion below checks.
			settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			tap(settings, items[i]);
			// getNextStartedActivity removes the intent it returns, so each round reads only the
			// start made by its own tap.
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertTrue(settings.isFinishing());
			if (screens[i] == BlackList.class) {
				// The new account shares with nobody, so BlackList is handed an empty
				// currentSharedPerson list; a missing extra would fail here on isEmpty.
				assertTrue(next.getParcelableArrayListExtra("currentSharedPerson").isEmpty());
			}
		}

		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		tap(settings, R.id.imageView_quit);
		// Quit stops MessageService and finishes both the friends' list and the overlay, and the
		// next launch resolves to Login, so the login is not kept.
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing() && settings.isFinishing());
		assertEquals(Login.class.getName(), launch());
	}

	/** J18: a new avatar and nickname reach the server and show; then only the new password logs in. */
	@Test
	public void accountManageChangesAvatarNicknameAndPassword() throws Exception {
		String phone = newPhone();
		JSONObject login = account(phone, "pw1");
		logIn(phone, "pw1");
		AccountManage manage = openAccountManage();
		// Before any nickname is set, both the account field and the name field show the phone
		// number.
		assertEquals(phone, text(manage, R.id.account_value));
		assertEquals(phone, text(manage, R.id.name_value));
		// pickAvatar hands in a 300x300 red PNG, which the pixel check looks for again after the
		// screen is reopened.
		pickAvatar(manage);
		((EditText) manage.findViewById(R.id.name_value)).setText("小明");
		// clickMenuItem delivers a menu item with id 0, which these screens take as their submit
		// action; a successful save leads back to the friends' list.
		shadowOf(manage).clickMenuItem(0);
		follow(MainActivityFriendShared.class);
		assertTrue(manage.isFinishing());
		// The server's own copy of the profile, read with the login's token, must hold the new
		// nickname and a non-empty icon.
		JSONObject profile = profile(login);
		assertEquals("小明", profile.getString("nick_name"));
		assertTrue(profile.getString("icon").length() > 0);

		// The local settings take the new name some time after the save, so the test waits before
		// reopening the screen that shows it.
		waitFor(() -> "小明".equals(MelonMetaData.GetInstance(phone).getSettings().getNickName()));
		manage = openAccountManage();
		assertEquals("小明", text(manage, R.id.name_value));
		Bitmap shown = ((BitmapDrawable) ((ImageView) manage.findViewById(R.id.avatar_value)).getDrawable()).getBitmap();
		// Color.RED has red 255, so a red value above 200 at the centre still proves that the
		// picked image shows, with room left for scaling and compression.
		assertTrue(Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 200);

		((EditText) manage.findViewById(R.id.editText_old_passwd)).setText("pw1");
		((EditText) manage.findViewById(R.id.editText_new_passwd)).setText("pw2");
		shadowOf(manage).clickMenuItem(0);
		follow(MainActivityFriendShared.class);
		// Direct logins after the change: the old hash now gets code 4, while the new one gets 0.
		assertEquals(4, post("LoginRequest", "phone", phone, "password_hash", MD5.HashStr("pw1"), "push_way", 1).getInt("ret_code"));
		assertEquals(0, post("LoginRequest", "phone", phone, "password_hash", MD5.HashStr("pw2"), "push_way", 1).getInt("ret_code"));
	}

	/** J18's paths: empty password fields and a wrong old password are refused on the screen. */
	@Test
	public void accountManageRefusesEmptyAndWrongPasswords() throws Exception {
		String phone = newPhone();
		account(phone, "pw1");
		logIn(phone, "pw1");
		AccountManage manage = openAccountManage();
		shadowOf(manage).clickMenuItem(0);
		// With both password fields empty, the screen shows password_empty_reminder, and it shows
		// it again with only the new field filled, so both fields must be given.
		assertEquals(app.getString(R.string.password_empty_reminder), dialogMessage());
		((EditText) manage.findViewById(R.id.editText_new_passwd)).setText("pw2");
		shadowOf(manage).clickMenuItem(0);
		assertEquals(app.getString(R.string.password_empty_reminder), dialogMessage());

		((EditText) manage.findViewById(R.id.editText_old_passwd)).setText("wrong");
		shadowOf(manage).clickMenuItem(0);
		// The server rejects the wrong old password with code 5, and that code's text ends the
		// dialog message.
		waitFor(() -> dialogMessage().endsWith(LoginClient.ErrorCodeToString(5)));
		assertFalse(manage.isFinishing());
		// pw1 still logs in, so the refused change left the password as it was.
		assertEquals(0, post("LoginRequest", "phone", phone, "password_hash", MD5.HashStr("pw1"), "push_way", 1).getInt("ret_code"));
	}

	/** J18 for a user just registered (no profile read yet): the screen opens, and a new nickname alone is saved. */
	@Test
	public void newUserSavesNicknameAlone() throws Exception {
		String phone = newPhone();
		// Requesting a register captcha through post lets server.captcha supply its value to the
		// third step below, which is opened directly with the country code given apart from the
		// number.
		post("GetCaptchaRequest", "phone", phone, "purpose", "Register");
		Intent register = new Intent(app, RegisterNewAccountThirdStep.class).putExtra("countryCode", "+86")
				.putExtra("phoneNum", phone.substring(4)).putExtra("password_hash", MD5.HashStr("pw1"));
		RegisterNewAccountThirdStep third = Robolectric.buildActivity(RegisterNewAccountThirdStep.class, register).setup().get();
		((EditText) third.findViewById(R.id.input_verification_code_edit_text)).setText(server.captcha(phone));
		third.findViewById(R.id.submit_button).performClick();
		// From the fresh registration, the test goes through the UI to Account manage, with no
		// profile read beforehand.
		follow(MainActivityFriendShared.class).clickSettings(null);
		tap(follow(SettingsActivity.class), R.id.imageView_account_manage);
		AccountManage manage = follow(AccountManage.class);
		((EditText) manage.findViewById(R.id.name_value)).setText("小红");
		shadowOf(manage).clickMenuItem(0);
		follow(MainActivityFriendShared.class);
		JSONObject login = post("LoginRequest", "phone", phone, "password_hash", MD5.HashStr("pw1"), "push_way", 1);
		assertEquals("小红", profile(login).getString("nick_name"));
	}

	/** J19: the profile's switches show and are saved, cache size and clearing, version, About. */
	@Test
	public void systemConfigShowsAndSavesSettings() throws Exception {
		String phone = newPhone();
		JSONObject login = account(phone, "pw1");
		// The profile is set on the server before login, so the config screen must show Wi-Fi only
		// on and notices off.
		post("SetSelfProfileRequest", "user_id", login.get("user_id"), "token", login.get("token"), "self_profile",
				new JSONObject().put("update_only_wifi", true).put("allow_notify", false));
		logIn(phone, "pw1");
		// A 3000-byte file in the cache directory, together with PackageStats of the same size
		// registered with the shadow package manager, gives the screen a known cache size to show
		// and to delete.
		File cached = new File(app.getCacheDir(), "thumbnail");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[3000]);
		}
		PackageStats stats = new PackageStats(app.getPackageName());
		stats.cacheSize = cached.length();
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).addPackage(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES), stats);

		tap(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.imageView_system_config);
		SystemConfig config = follow(SystemConfig.class);
		Switch onlyWifi = config.findViewById(R.id.upload_download_only_wifi_switch);
		Switch notify = config.findViewById(R.id.new_message_switch);
		// Both switches and the application's notice flag follow the profile only after it has
		// been fetched, hence the wait.
		waitFor(() -> onlyWifi.isChecked() && !notify.isChecked() && !((MyApplication) app).isGetNotice());
		// 新消息提醒 off: the friends' list starts no message service; turned on it starts, turned off it stops
		while (shadowOf(app).getNextStartedService() != null) {
		}
		// The loop above drained every service started so far, so a null here means the friends'
		// list started no MessageService while notices are off.
		Robolectric.buildActivity(MainActivityFriendShared.class).setup();
		assertNull(shadowOf(app).getNextStartedService());
		// 3000 / 1024 = 2.9297, shown as 2.92KB: the screen cuts the size to two decimals rather
		// than rounding it.
		assertEquals("2.92KB", text(config, R.id.cache_size_reminder));
		assertEquals(pm.getPackageInfo(app.getPackageName(), 0).versionName, text(config, R.id.version_reminder));

		// Turning notices on saves allow_notify to the server, sets the application's flag and
		// starts MessageService.
		notify.performClick();
		waitFor(() -> profile(login).optBoolean("allow_notify"));
		assertTrue(((MyApplication) app).isGetNotice());
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertFalse(((MyApplication) app).isUploadAndDownloadImage()); // only over Wi-Fi, and there is none
		// Turning Wi-Fi only off saves update_only_wifi as false, after which the application
		// allows image transfer without Wi-Fi.
		onlyWifi.performClick();
		waitFor(() -> !profile(login).optBoolean("update_only_wifi", true));
		assertTrue(((MyApplication) app).isUploadAndDownloadImage());
		notify.performClick();
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		tap(config, R.id.clean_cache_reminder);
		assertFalse(cached.exists());

		tap(config, R.id.about_reminder);
		AboutUs about = follow(AboutUs.class);
		// Pressing android.R.id.home on About goes up to SystemConfig and finishes About.
		shadowOf(about).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(app).getNextStartedActivity();
		assertEquals(SystemConfig.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0); // back to the one open, not a second
		assertTrue(about.isFinishing());

		// a switch turned before the profile has come is not sent; the profile's value then shows
		config = Robolectric.buildActivity(SystemConfig.class).create().get();
		Switch early = config.findViewById(R.id.upload_download_only_wifi_switch);
		early.performClick();
		assertTrue(early.isChecked());
		// The profile still holds the false saved at the Wi-Fi step, so the switch flips back; had
		// the early click been sent, the server would now hold true.
		waitFor(() -> !early.isChecked());
		assertFalse(profile(login).optBoolean("update_only_wifi", true));
	}

	/** J20: a rating and a text are sent and acknowledged; an empty text and a refused request are shown. */
	@Test
	public void feedbackIsSentWithRating() throws Exception {
		String phone = newPhone();
		account(phone, "pw1");
		logIn(phone, "pw1");
		tap(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.imageView_suggestion_feedback);
		SuggestionFeedback feedback = follow(SuggestionFeedback.class);
		// Submitting with no text only toasts feedback_hint and opens no dialog, so nothing was
		// sent.
		shadowOf(feedback).clickMenuItem(0);
		assertEquals(app.getString(R.string.feedback_hint), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		((RatingBar) feedback.findViewById(R.id.ratingBar_grade)).setRating(4);
		((EditText) feedback.findViewById(R.id.editText_suggestion)).setText("很好用");
		// A rating of 4 with some text is accepted, and the success dialog's positive button then
		// closes the screen.
		shadowOf(feedback).clickMenuItem(0);
		waitFor(() -> app.getString(R.string.submit_feedback_success_text).equals(dialogMessage()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(feedback::isFinishing);

		// Replacing the credential makes the server refuse the next request, so the error dialog
		// appears and the screen stays open.
		LoginClient.GetInstance("").setCredential("expired");
		SuggestionFeedback refused = Robolectric.buildActivity(SuggestionFeedback.class).setup().get();
		((EditText) refused.findViewById(R.id.editText_suggestion)).setText("很好用");
		shadowOf(refused).clickMenuItem(0);
		waitFor(() -> dialogMessage().startsWith(app.getString(R.string.request_error_message)));
		assertFalse(refused.isFinishing());
	}

	/**
	 * Reads the profile back from the server with the login's user_id and token, wrapping any
	 * exception as a RuntimeException so the method can be called inside waitFor lambdas.
	 */
	private JSONObject profile(JSONObject login) {
		try {
			return post("GetSelfProfileRequest", "user_id", login.get("user_id"), "token", login.get("token")).getJSONObject("self_profile");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns an empty string rather than null when no dialog is shown, so the waitFor conditions
	 * can call equals, startsWith and endsWith before a dialog appears.
	 */
	private static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
	}

	private AccountManage openAccountManage() throws Exception {
		tap(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.imageView_account_manage);
		return follow(AccountManage.class);
	}

	/**
	 * Writes a red PNG into the Device.dcim folder, opens the avatar dialog and picks its first
	 * item, then answers the resulting start-for-result with the file's Uri, as if a picker had
	 * chosen it.
	 */
	private void pickAvatar(AccountManage manage) throws Exception {
		File image = new File(Device.dcim(), "me.png");
		image.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(image)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		manage.findViewById(R.id.avatar_value).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(manage).getNextStartedActivityForResult();
		// Drops the same picker start from the application's queue, so that later
		// getNextStartedActivity calls see only the starts that follow.
		shadowOf(app).getNextStartedActivity();
		shadowOf(manage).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
	}

	/**
	 * Some ids name an inner view whose parent row holds the click listener, so a view that is not
	 * clickable and has no listeners passes the tap to its parent.
	 */
	private static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		(view.isClickable() || view.hasOnClickListeners() ? view : (View) view.getParent()).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
