/*
 * Robolectric tests of registration, password and captcha login, account switching and password
 * reset. They run against the server that `AppTestBase` provides. Each test builds Activities
 * directly, types into fields by view id, clicks, and follows the Activities the app starts. It
 * then checks toasts, dialogs, stored settings and files. `server.captcha` reads the captcha the
 * server issued, and `post` sends raw requests to check the server's state independently of the
 * app. Private helpers at the end wrap view lookup and the waits for toasts and dialogs.
 */
package com.evvidor.melonclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Jobs J2-J7: register, log in, pick the country code, switch account, forgot password, captcha login. */
public class AccountTest extends AppTestBase {

	/** J2: phone, then avatar + password twice + agreement, then the captcha the server sent. */
	@Test
	public void registerInThreeSteps() throws Exception {
		String phone = newPhone();
		RegisterNewAccountFirstStep first = Robolectric.buildActivity(RegisterNewAccountFirstStep.class).setup().get();
		// The field takes the number without the first four characters of `newPhone`; the second
		// step must show the full phone again, which proves the first step put the code back.
		type(first, R.id.phone_num_edit_text, phone.substring(4));
		click(first, R.id.register_next_step_button);

		RegisterNewAccountSecondStep second = follow(RegisterNewAccountSecondStep.class);
		assertEquals(phone, text(second, R.id.registered_phone_num));
		click(second, R.id.add_avatar_button);
		// Item 0 of the avatar dialog starts a picker; its result is supplied by hand below with a
		// file URI.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		File png = new File(app.getCacheDir(), "me.png");
		// A freshly created `BufferedImage` is all black, which the last assertion relies on.
		Files.write(png.toPath(), png(40));
		ShadowActivity.IntentForResult pick = shadowOf(second).getNextStartedActivityForResult();
		shadowOf(second).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertTrue(second.IsAvatarChoiced());
		// Taking the picker off the started-activity queue means the next Activity looked for is
		// the agreement screen.
		shadowOf(app).getNextStartedActivity(); // the image picker
		click(second, R.id.service_agreement_text_view);
		follow(ServiceAgreement.class);
		assertFalse(second.findViewById(R.id.register_button).isEnabled());
		click(second, R.id.agree_to_service_agreement_radio_button);
		assertTrue(second.findViewById(R.id.register_button).isEnabled());
		type(second, R.id.input_passwd_edit_text, "secret");
		type(second, R.id.input_passwd_again_edit_text, "secret");
		click(second, R.id.register_button);

		RegisterNewAccountThirdStep third = follow(RegisterNewAccountThirdStep.class);
		assertEquals(phone, text(third, R.id.registered_phone_num));
		// The captcha is read from the server only after the countdown text appears, i.e. once the
		// third step has asked for it.
		waitFor(() -> text(third, R.id.get_verification_code_button).matches("\\d+秒后重新获取"));
		type(third, R.id.input_verification_code_edit_text, server.captcha(phone));
		click(third, R.id.submit_button);
		follow(MainActivityFriendShared.class);
		assertEquals(phone, AppConfig.getAccountName(app));
		// The server itself accepts `md5("secret")`, so the hash that registration sent is the
		// right one.
		assertEquals(0, post("LoginRequest", "phone", phone, "password_hash", md5("secret")).getInt("ret_code"));
		// the picked (black) avatar, not the default, is what Login shows next
		Login next = Robolectric.buildActivity(Login.class).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) next.findViewById(R.id.imageView_login_user)).getDrawable()).getBitmap();
		// A black pixel has every channel at 0; the limit of 32 leaves room for scaling.
		assertTrue(Color.blue(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) < 32);
	}

	/** J2's checks: an empty phone, an empty or repeated-wrong password, empty and wrong captchas, a taken phone. */
	@Test
	public void registerRejectsBadInput() throws Exception {
		RegisterNewAccountFirstStep first = Robolectric.buildActivity(RegisterNewAccountFirstStep.class).setup().get();
		click(first, R.id.register_next_step_button);
		awaitToast(R.string.input_phone_number_reminder);

		String phone = newPhone();
		// The second step is started directly, with the extras the first step would pass.
		Intent intent = new Intent(app, RegisterNewAccountSecondStep.class).putExtra("countryCode", "+86")
				.putExtra("phoneNum", phone.substring(4));
		RegisterNewAccountSecondStep second = Robolectric.buildActivity(RegisterNewAccountSecondStep.class, intent).setup().get();
		click(second, R.id.register_button);
		awaitToast(R.string.password_is_empty);
		type(second, R.id.input_passwd_edit_text, "secret");
		type(second, R.id.input_passwd_again_edit_text, "secreT");
		click(second, R.id.register_button);
		awaitToast(R.string.input_password_not_consistency_reminder);
		// Failed checks must not lead to a captcha being requested.
		assertEquals(null, server.captcha(phone));

		// The same intent is reused for the third step, with the password hash added.
		intent.setClass(app, RegisterNewAccountThirdStep.class).putExtra("password_hash", md5("secret"));
		RegisterNewAccountThirdStep third = Robolectric.buildActivity(RegisterNewAccountThirdStep.class, intent).setup().get();
		click(third, R.id.submit_button);
		awaitDialog(R.string.captcha_is_empty);
		post("GetCaptchaRequest", "phone", phone, "purpose", "Register");
		String old = server.captcha(phone);
		// The test requests a captcha itself to learn its value; the resend then replaces it, so
		// the old one must be refused.
		click(third, R.id.get_verification_code_button); // resend: the old captcha is void
		awaitToast(R.string.captcha_sent_reminder);
		type(third, R.id.input_verification_code_edit_text, old);
		click(third, R.id.submit_button);
		awaitDialog(R.string.captcha_error_reminder);

		// Registers the phone between the captcha and the submit, so a valid captcha still meets
		// the phone-taken error.
		account(phone, "other");
		post("GetCaptchaRequest", "phone", phone, "purpose", "Register");
		type(third, R.id.input_verification_code_edit_text, server.captcha(phone));
		click(third, R.id.submit_button);
		awaitDialog(R.string.phone_has_registered_reminder);
	}

	/** J3: Login shows the stored account with its country code; Logining stores the avatar, setting.json and the login; profile sync runs. */
	@Test
	public void logInWithPassword() throws Exception {
		// A non-default code tests that Login splits the stored name into "+852" and the number.
		String phone = "+852-" + newPhone().substring(4);
		JSONObject session = account(phone, "secret");
		byte[] icon = png(8);
		// The uploaded icon should be downloaded at login into the account's `avatar` file and
		// match byte for byte.
		post("SetSelfProfileRequest", "user_id", session.getString("user_id"), "token", session.getString("token"),
				"self_profile", new JSONObject().put("icon", Base64.encodeToString(icon, Base64.NO_WRAP)));
		AppConfig.setAccountName(app, phone);

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("+852", text(login, R.id.country_code));
		assertEquals(phone.substring(5), text(login, R.id.editView_login_account));
		type(login, R.id.editText_passwd, "secret");
		click(login, R.id.button_login);
		follow(Logining.class);
		follow(MainActivityFriendShared.class);

		assertTrue(AppConfig.getLoginStatus(app));
		assertEquals(session.getString("user_id"), AppConfig.getUserId(app));
		assertTrue(AppConfig.getCredential(app).length() > 0);
		String dir = FileOperator.GetInstance(phone).getAccountPath();
		assertArrayEquals(icon, Files.readAllBytes(new File(dir, "avatar").toPath()));
		assertTrue(new File(dir, "setting.json").exists());
		// Profile sync finishes after the main screen appears, so it is waited for.
		waitFor(() -> new File(dir, "profile/" + phone + "/profile.json").exists());
		// neither the password nor its hash is written to the log
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, String.valueOf(item.msg).contains("secret") || String.valueOf(item.msg).contains(md5("secret")));
		}
	}

	/** J3's errors: an empty phone, a wrong password, an unknown phone, an index server out of reach. */
	@Test
	public void logInShowsWhyItFailed() throws Exception {
		String phone = newPhone();
		account(phone, "secret");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.editText_passwd, "wrong");
		click(login, R.id.button_login);
		// With an empty account field, the toast appears and no `Logining` is started.
		awaitToast(R.string.account_or_password_is_empty_reminder);
		type(login, R.id.editView_login_account, phone.substring(4));
		click(login, R.id.button_login);
		Logining logining = follow(Logining.class);
		// Pressing OK on the error is what makes `Logining` finish.
		awaitDialog(R.string.password_error_reminder).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(logining::isFinishing);

		type(login, R.id.editView_login_account, newPhone().substring(4));
		click(login, R.id.button_login);
		follow(Logining.class);
		awaitDialog(R.string.account_not_existed_reminder);

		// Points the index client at a host under the reserved `.invalid` domain, which never
		// resolves; the login succeeds, but reading the settings fails.
		IndexClient.GetInstance("http://index.invalid:10000"); // the settings can't be read after the login
		type(login, R.id.editView_login_account, phone.substring(4));
		type(login, R.id.editText_passwd, "secret");
		click(login, R.id.button_login);
		Logining unread = follow(Logining.class);
		awaitDialog(R.string.network_error_reminder).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(unread::isFinishing);
		// A failure after the login itself must leave the app logged out.
		assertFalse(AppConfig.getLoginStatus(app));
	}

	/** J4: the code of the row picked from the list filtered by typing comes back to Login. */
	@Test
	public void pickCountryCodeFromFilteredList() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		click(login, R.id.country_code);
		ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		SwitchCountryCode pick = Robolectric.buildActivity(SwitchCountryCode.class, request.intent).setup().get();
		ListView list = pick.getListView();
		list.setFilterText("英");
		// Filtering happens asynchronously; waiting for both the adapter count and the laid-out
		// children means `getChildAt(0)` exists.
		waitFor(() -> list.getCount() == 1 && list.getChildCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertTrue(pick.isFinishing());
		// Hands the picker's result back to Login, as a return from the picker would.
		shadowOf(login).receiveResult(request.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals("+44", text(login, R.id.country_code));
	}

	/** J5: from Login, log in as another account with another country code. */
	@Test
	public void switchAccount() throws Exception {
		String phone = "+852-" + newPhone().substring(4);
		account(phone, "secret");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		click(byText(login, R.string.switch_account_text));
		SwitchAccount switcher = follow(SwitchAccount.class);
		((Spinner) switcher.findViewById(R.id.countries_list)).setSelection(1);
		// Spinner position 1 must yield "+852"; the wait confirms it.
		waitFor(() -> "+852".equals(text(switcher, R.id.country_code)));
		type(switcher, R.id.phone_num_edit_text, phone.substring(5));
		click(switcher, R.id.switch_account_login_button);
		// The password is checked after the phone: a phone alone gives the reminder.
		awaitToast(R.string.input_passwd_reminder);
		type(switcher, R.id.password_edit_text, "secret");
		click(switcher, R.id.switch_account_login_button);
		follow(Logining.class);
		follow(MainActivityFriendShared.class);
		assertEquals(phone, AppConfig.getAccountName(app));
		// A successful switch closes both Login and the switcher.
		assertTrue(login.isFinishing() && switcher.isFinishing());
	}

	/** J6: forgot password: captcha to the phone, a new password, and Login takes it and not the old one. */
	@Test
	public void resetForgottenPassword() throws Exception {
		String phone = newPhone();
		account(phone, "old");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		click(login, R.id.testView_forget_password);
		GetCaptcha get = follow(GetCaptcha.class);
		type(get, R.id.phone_num_edit_text_of_get_captcha, phone.substring(4));
		click(get, R.id.get_captcha_button);
		ResetPassword reset = follow(ResetPassword.class);
		// `GetCaptcha` closes itself once `ResetPassword` starts.
		assertTrue(get.isFinishing());
		assertEquals(phone, text(reset, R.id.registered_phone_num));
		type(reset, R.id.input_verification_code_edit_text, server.captcha(phone));
		type(reset, R.id.input_new_passwd_edit_text, "new");
		type(reset, R.id.input_new_passwd_again_edit_text, "new");
		click(reset, R.id.submit_button);

		Login again = follow(Login.class);
		// After the reset, Login is prefilled with the number without its code.
		assertEquals(phone.substring(4), text(again, R.id.editView_login_account));
		type(again, R.id.editText_passwd, "old");
		click(again, R.id.button_login);
		follow(Logining.class);
		awaitDialog(R.string.password_error_reminder);
		type(again, R.id.editText_passwd, "new");
		click(again, R.id.button_login);
		follow(Logining.class);
		follow(MainActivityFriendShared.class);
		// no icon on the server: no empty avatar file that Login could not read
		assertFalse(new File(FileOperator.GetInstance(phone).getAccountPath(), "avatar").exists());
	}

	/** J6's checks: an empty phone, empty or different passwords, a wrong captcha, an unknown phone. */
	@Test
	public void resetRejectsBadInput() throws Exception {
		GetCaptcha get = Robolectric.buildActivity(GetCaptcha.class).setup().get();
		click(get, R.id.get_captcha_button);
		awaitToast(R.string.input_phone_number_reminder);

		String phone = newPhone();
		account(phone, "old");
		Intent intent = new Intent(app, ResetPassword.class).putExtra("countryCode", "+86").putExtra("phoneNum", phone.substring(4));
		ResetPassword reset = Robolectric.buildActivity(ResetPassword.class, intent).setup().get();
		click(reset, R.id.submit_button);
		awaitToast(R.string.captcha_is_empty);
		// Any non-empty captcha gets past the empty check to the password checks; the server
		// refuses this one later.
		type(reset, R.id.input_verification_code_edit_text, "000000");
		click(reset, R.id.submit_button);
		awaitToast(R.string.password_is_empty);
		type(reset, R.id.input_new_passwd_edit_text, "new");
		type(reset, R.id.input_new_passwd_again_edit_text, "neW");
		click(reset, R.id.submit_button);
		awaitToast(R.string.input_password_not_consistency_reminder);
		type(reset, R.id.input_new_passwd_again_edit_text, "new");
		click(reset, R.id.submit_button);
		awaitDialog(R.string.captcha_error_reminder);

		// A never-registered number gives the not-registered dialog instead of a captcha error.
		intent.putExtra("phoneNum", newPhone().substring(4));
		reset = Robolectric.buildActivity(ResetPassword.class, intent).setup().get();
		type(reset, R.id.input_verification_code_edit_text, "000000");
		type(reset, R.id.input_new_passwd_edit_text, "new");
		type(reset, R.id.input_new_passwd_again_edit_text, "new");
		click(reset, R.id.submit_button);
		awaitDialog(R.string.phone_has_not_registered_reminder);
		// The failed resets left the old password working.
		assertEquals(0, post("LoginRequest", "phone", phone, "password_hash", md5("old")).getInt("ret_code"));
	}

	/** J6 against a login server that answers with a page, not JSON: the captcha is asked to reset the password, the failure is shown. */
	@Test
	public void resetCaptchaWithUnreadableAnswer() throws Exception {
		// A one-element array lets the server thread hand the request body back to the test.
		String[] request = new String[1];
		HttpServer portal = HttpServer.create(new InetSocketAddress(System.getProperty("melon.host", "127.0.0.1"), 0), 0);
		portal.createContext("/", exchange -> {
			request[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html></html>".getBytes());
			exchange.close();
		});
		portal.start();
		// The HTML answer cannot be parsed as JSON, so the app must show a network error.
		LoginClient.GetInstance("http://" + portal.getAddress().getHostString() + ":" + portal.getAddress().getPort());
		GetCaptcha get = Robolectric.buildActivity(GetCaptcha.class).setup().get();
		type(get, R.id.phone_num_edit_text_of_get_captcha, newPhone().substring(4));
		click(get, R.id.get_captcha_button);
		awaitDialog(R.string.network_error_reminder);
		portal.stop(0);
		assertEquals("ResetPassword", new JSONObject(request[0]).getString("purpose"));
	}

	/** J7: log in with the captcha the server sent; an empty or wrong captcha is refused. */
	@Test
	public void logInByCaptcha() throws Exception {
		String phone = newPhone();
		account(phone, "secret");
		post("GetCaptchaRequest", "phone", phone, "purpose", "Login");
		Intent intent = new Intent(app, LoginByCaptcha.class).putExtra("countryCode", "+86").putExtra("phoneNum", phone.substring(4));
		LoginByCaptcha byCaptcha = Robolectric.buildActivity(LoginByCaptcha.class, intent).setup().get();
		assertEquals(phone, text(byCaptcha, R.id.phone_num_text_view));
		click(byCaptcha, R.id.use_captcha_login_button);
		awaitDialog(R.string.captcha_is_empty_reminder);
		// A leading "0" makes the captcha wrong; the app reports this with the password-error
		// dialog.
		type(byCaptcha, R.id.captcha_edit_text, "0" + server.captcha(phone));
		click(byCaptcha, R.id.use_captcha_login_button);
		awaitDialog(R.string.password_error_reminder);
		// The same captcha still works after a wrong try, so a failed attempt does not void it.
		type(byCaptcha, R.id.captcha_edit_text, server.captcha(phone));
		click(byCaptcha, R.id.use_captcha_login_button);
		follow(MainActivityFriendShared.class);
		assertEquals(phone, AppConfig.getAccountName(app));
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	/**
	 * `performClick` is true only when a click listener ran, so clicking a view without one fails
	 * the test.
	 */
	private static void click(View view) {
		assertTrue(view.performClick());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static View byText(Activity activity, int textId) {
		ArrayList<View> views = new ArrayList<View>();
		// Matches views whose text contains the string, ignoring case; exactly one may match.
		activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, views.size());
		return views.get(0);
	}

	private void awaitToast(int textId) throws InterruptedException {
		waitFor(() -> app.getString(textId).equals(ShadowToast.getTextOfLatestToast()));
		// The reset means a later wait for the same text cannot match this toast again.
		ShadowToast.reset();
	}

	/** Waits for a dialog showing the message, then closes it. */
	private AlertDialog awaitDialog(int messageId) throws InterruptedException {
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing()
					&& app.getString(messageId).equals(shadowOf((AlertDialog) dialog).getMessage().toString());
		});
		// After the dismiss, the dialog stays the latest one but is no longer showing, so the next
		// wait needs a new dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.dismiss();
		return dialog;
	}

	private static String md5(String text) {
		return com.evvidor.melonclient.utils.MD5.HashStr(text);
	}

	/**
	 * Writes a black square PNG of `size` × `size` pixels.
	 */
	private static byte[] png(int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
