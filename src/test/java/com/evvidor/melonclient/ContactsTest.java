/*
 * Drives the contacts screens with contacts added to the shadowed device: the address book's
 * letter-grouped list and its alphabet bar, the friend group screens, the black list editor with
 * its contact picker, and matching numbers to the black list by country code. Screens are read by
 * rendering adapter views. rows gives each list row's letter tag and name, and tiles gives the
 * grid's names plus its plus and minus tiles. The black list tests register and log in first,
 * because the list is read from the server profile and from a file kept per phone.
 */
package com.evvidor.melonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvidor.melonclient.contacts.AddressBook;
import com.evvidor.melonclient.contacts.AlphabetScrollBar;
import com.evvidor.melonclient.contacts.BlackList;
import com.evvidor.melonclient.contacts.FriendGroupDetail;
import com.evvidor.melonclient.contacts.FriendGroupList;
import com.evvidor.melonclient.contacts.Person;
import com.evvidor.melonclient.contacts.SelectContacts;
import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.host.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The fixed screen size decides how many rows fit, which the scroll and bar checks depend on.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactsTest extends AppTestBase {

	/** J21: contacts by letter, the bar jumps to a letter (again in a new touch), group row -> groups -> a group. */
	@Test
	public void addressBookJumpsByLetterAndOpensFriendGroups() throws Exception {
		// Every other letter from A to Y gets a contact, thirteen in all. Each number ends in the
		// letter's char code, so A gives 139000065.
		for (char c = 'A'; c <= 'Z'; c += 2) {
			Device.addContact(c + "lan", "1390000" + (int) c);
		}
		Device.addContact("Amy", "13911112222");
		Device.addContact("9Lives", "13911113333");
		AddressBook book = Robolectric.buildActivity(AddressBook.class).setup().get();
		ListView list = book.findViewById(R.id.contacts_list);
		idle(50);
		// Thirteen letter contacts, Amy, 9Lives and the group row make 16 rows.
		assertEquals(16, list.getCount());
		// 9Lives is filed under # and comes first after the group row. Only the first row of a
		// letter shows its tag, so Amy has none.
		assertEquals("群组 #9Lives AAlan Amy CClan", rows(list, 5));

		AlphabetScrollBar bar = book.findViewById(R.id.alphabet_scroll_bar);
		TextView notice = book.findViewById(R.id.letter_notice);
		// Done twice, with the list scrolled back to the top in between, to show that a new touch
		// jumps again.
		for (int i = 0; i < 2; i++) {
			touch(bar, "K", MotionEvent.ACTION_DOWN);
			idle(50);
			assertEquals("Klan", ((Person) list.getItemAtPosition(list.getFirstVisiblePosition())).getName());
			assertEquals(View.VISIBLE, notice.getVisibility());
			assertEquals("K", notice.getText().toString());
			touch(bar, "K", MotionEvent.ACTION_UP);
			// Lifting the finger hides the letter notice.
			assertEquals(View.INVISIBLE, notice.getVisibility());
			list.setSelection(0);
			idle(50);
		}
		// No contact starts with B, so touching B leaves the list at the top.
		touch(bar, "B", MotionEvent.ACTION_DOWN);
		idle(50);
		assertEquals(0, list.getFirstVisiblePosition());

		// Row 0 is the group row, which opens the friend group list.
		click(list, 0);
		FriendGroupList groups = follow(FriendGroupList.class);
		ListView groupList = groups.findViewById(R.id.friend_group_list);
		idle(50);
		assertEquals("Heats Lakers Spurs Kings Bulls", rows(groupList, 5));
		click(groupList, 1);
		FriendGroupDetail detail = follow(FriendGroupDetail.class);
		// The chosen group's grid shows only the plus tile, and finish starts disabled.
		assertEquals("+", tiles(detail));
		assertFalse(detail.findViewById(R.id.finish).isEnabled());
	}

	/** J22: the list from the profile and black_list.json (a number in both shown once), "+" adds, "-" removes, finish saves; reopened it shows the saved list. */
	@Test
	public void blackListShowsAddsRemovesAndSaves() throws Exception {
		String phone = newPhone();
		JSONObject login = account(phone, "pw");
		// The profile's black list holds one number. The file written below adds a second and
		// repeats the first.
		post("SetSelfProfileRequest", "user_id", login.get("user_id"), "token", login.get("token"), "self_profile",
				new JSONObject("{black_phone_list:{phones:['+86-13900000001']}}"));
		Device.addContact("Alan", "13900000001");
		// The numbers are stored in different forms: +86 with no hyphen, with spaces, and +86-
		// with a hyphen. All are matched in their +86- form.
		Device.addContact("Bob", "+8613900000002");
		Device.addContact("Carl", "139 0000 0003");
		Device.addContact("Dan", "+86-13900000004");
		logIn(phone, "pw");
		// Written after login; the screen shows the profile's list merged with this file, with the
		// shared number once.
		FileOperator.GetInstance(phone).writeFile("", "black_list.json", "{\"phones\":[\"+86-13900000002\",\"+86-13900000001\"]}");
		BlackList black = openBlackList();
		assertEquals("Alan Bob + -", tiles(black));
		Button finish = black.findViewById(R.id.finish);
		assertFalse(finish.isEnabled());

		// The picker leaves out contacts already on the list, and its first row imports from
		// groups.
		SelectContacts select = add(black);
		ListView list = select.findViewById(R.id.contacts_list);
		idle(50);
		assertEquals("从群组导入 CCarl DDan", rows(list, 3));
		click(list, 1);
		click(list, 2);
		assertEquals("确定(2)", ((Button) select.findViewById(R.id.select_contact_confirm)).getText().toString());
		select.findViewById(R.id.select_contact_confirm).performClick();
		// The picker's result is handed to the black list by hand, since nothing delivers it
		// between these two built activities.
		shadowOf(black).receiveResult(new Intent(black, SelectContacts.class), Activity.RESULT_OK,
				shadowOf(select).getResultIntent());
		assertEquals("Alan Bob Carl Dan + -", tiles(black));
		GridView grid = black.findViewById(R.id.select_contact_gridview);
		// Position 5 is the minus tile. Tapping it enters delete mode, where the plus and minus
		// tiles are hidden and tapping a name removes it.
		click(grid, 5);
		assertEquals("Alan Bob Carl Dan", tiles(black));
		click(grid, 0);
		assertEquals("Bob Carl Dan", tiles(black));
		// finish becomes enabled only after the list has changed.
		assertTrue(finish.isEnabled());
		finish.performClick();
		waitFor(black::isFinishing);

		List<String> saved = Arrays.asList("+86-13900000002", "+86-13900000003", "+86-13900000004");
		JSONObject profile = post("GetSelfProfileRequest", "user_id", login.get("user_id"), "token", login.get("token"));
		assertEquals(new HashSet<>(saved), phones(profile.getJSONObject("self_profile").getJSONObject("black_phone_list")));
		assertEquals(new HashSet<>(saved), phones(new JSONObject(FileOperator.GetInstance(phone).readFile("", "black_list.json"))));
		// Only the reopened grid's contents are checked, not its order, so it is sorted first.
		List<String> reopened = Arrays.asList(tiles(openBlackList()).split(" "));
		reopened.sort(null);
		assertEquals(Arrays.asList("+", "-", "Bob", "Carl", "Dan"), reopened);
	}

	/** No contacts: the address book holds the group row alone; black-listed numbers without a contact are not shown. */
	@Test
	public void noContacts() throws Exception {
		AddressBook book = Robolectric.buildActivity(AddressBook.class).setup().get();
		ListView list = book.findViewById(R.id.contacts_list);
		// With no contacts added, only the group row is left.
		assertEquals(1, list.getCount());
		assertEquals("群组", rows(list, 1));

		String phone = newPhone();
		JSONObject login = account(phone, "pw");
		post("SetSelfProfileRequest", "user_id", login.get("user_id"), "token", login.get("token"), "self_profile",
				new JSONObject("{black_phone_list:{phones:['+86-13900000001']}}"));
		logIn(phone, "pw");
		BlackList black = openBlackList();
		// The profile's number has no contact on the phone, so only the plus tile shows and no
		// minus.
		assertEquals("+", tiles(black));
		SelectContacts select = add(black);
		// Only the import row is listed, and with nothing picked the confirm button stays
		// disabled.
		assertEquals(1, ((ListView) select.findViewById(R.id.contacts_list)).getCount());
		assertFalse(select.findViewById(R.id.select_contact_confirm).isEnabled());
	}

	/** A number without its country code takes the SIM's; one with it is split after the code. */
	@Test
	public void countryCodeFromSimOrFromNumber() throws Exception {
		// A us SIM makes the bare ten-digit number take +1. The +852 number with spaces is split
		// after its code.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
		String phone = newPhone();
		JSONObject login = account(phone, "pw");
		post("SetSelfProfileRequest", "user_id", login.get("user_id"), "token", login.get("token"), "self_profile",
				new JSONObject("{black_phone_list:{phones:['+1-4155550100','+852-91234567']}}"));
		Device.addContact("Ann", "4155550100");
		Device.addContact("Hok", "+852 9123 4567");
		logIn(phone, "pw");
		assertEquals("Ann Hok + -", tiles(openBlackList()));
	}

	/** The picker keeps a row's check when the row scrolls away and back, and counts it once. */
	@Test
	public void pickerKeepsChecksOfScrolledRows() throws Exception {
		// All 26 letters, so the list is longer than the screen.
		for (char c = 'A'; c <= 'Z'; c++) {
			Device.addContact(c + "lan", "1390000" + (int) c);
		}
		SelectContacts select = Robolectric.buildActivity(SelectContacts.class).setup().get();
		ListView list = select.findViewById(R.id.contacts_list);
		idle(50);
		click(list, 1);
		// Scrolls row 1 out of view and back, so its view is rebound.
		list.setSelection(26);
		idle(50);
		list.setSelection(0);
		idle(50);
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.list_checkbox)).isChecked());
		click(list, 1);
		// Unchecking the row brings the count to zero, so it had been counted once.
		assertEquals("确定(0)", ((Button) select.findViewById(R.id.select_contact_confirm)).getText().toString());
	}

	private BlackList openBlackList() throws Exception {
		Robolectric.buildActivity(SettingsActivity.class).setup().get().clickBlacklist(null);
		BlackList black = follow(BlackList.class);
		GridView grid = black.findViewById(R.id.select_contact_gridview);
		waitFor(() -> grid.getAdapter() != null);
		return black;
	}

	private SelectContacts add(Activity owner) throws Exception {
		GridView grid = owner.findViewById(R.id.select_contact_gridview);
		// The plus tile is last when it is alone, and second to last when a minus tile follows it.
		click(grid, grid.getCount() - (grid.getCount() == 1 ? 1 : 2));
		return follow(SelectContacts.class);
	}

	/** The grid's tiles: the names, "+" and "-". */
	private static String tiles(Activity activity) {
		GridView grid = activity.findViewById(R.id.select_contact_gridview);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < grid.getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			TextView name = tile.findViewById(R.id.name);
			// The icon's resource id tells the plus tile from the minus tile, since neither shows
			// a name.
			int icon = shadowOf(((android.widget.ImageView) tile.findViewById(R.id.avatar)).getDrawable()).getCreatedFromResId();
			s.append(i > 0 ? " " : "").append(name.getVisibility() == View.VISIBLE ? name.getText()
					: icon == R.drawable.plus_sign ? "+" : "-");
		}
		return s.toString();
	}

	/** The first n rows as shown: a row's letter tag, when shown, before its name. */
	private static String rows(ListView list, int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// Each row is rendered fresh from the adapter, so rows off screen can be read too.
			View row = list.getAdapter().getView(i, null, list);
			View tag = row.findViewById(R.id.letter_tag_layout);
			s.append(i > 0 ? " " : "").append(tag != null && tag.getVisibility() == View.VISIBLE
					? ((TextView) row.findViewById(R.id.letter_tag)).getText() : "");
			// Friend group rows are plain TextViews holding the group name id; contact rows keep
			// their name in a child view.
			s.append(((TextView) row.findViewById(row instanceof TextView ? R.id.friend_group_name : R.id.list_element_name)).getText());
		}
		return s.toString();
	}

	private static HashSet<String> phones(JSONObject list) throws Exception {
		JSONArray phones = list.getJSONArray("phones");
		HashSet<String> set = new HashSet<>();
		for (int i = 0; i < phones.length(); i++) {
			set.add(phones.getString(i));
		}
		return set;
	}

	private static void touch(AlphabetScrollBar bar, String letter, int action) {
		String all = AlphabetScrollBar.TOP + "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
		// The bar is split evenly into slots for TOP, A to Z and #, and the touch lands in the
		// middle of the letter's slot. Example: a 560 px bar and a 28-character string give 20 px
		// slots, so index 11 gives y = 230.
		float y = (all.indexOf(letter) + 0.5f) * bar.getHeight() / all.length();
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, y, 0));
	}

	private static void click(AdapterView<?> list, int position) {
		// getChildAt counts from the first visible row, so the position is made relative to it;
		// the row has to be on screen.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}
}
