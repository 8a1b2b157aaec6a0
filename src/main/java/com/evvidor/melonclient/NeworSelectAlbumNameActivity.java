/*
 * Lets the user either type a new album name or pick one of their existing photo streams, and
 * hands the choice back to the calling activity as its result. Choosing the existing-album segment
 * hides the text field, shows the wheel and sends a ListMyPhotoStreamRequest. The callback
 * rebuilds nameIdHashMap from the reply's "streams" array and loads the names into the wheel.
 * Picking a wheel item records albumName, albumId and isOldAlbum. The Finish menu item reads the
 * text field if it is visible, then returns all three fields and closes the screen through
 * AppManager, so the result reflects whichever of these steps ran last.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.segmented.SegmentedRadioGroup;
import com.evvidor.melonclient.wheelview.WheelView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class NeworSelectAlbumNameActivity extends Activity implements RadioGroup.OnCheckedChangeListener {
	private static final String LOG_TAG = NeworSelectAlbumNameActivity.class.getSimpleName();
	private SegmentedRadioGroup segmentText;
	private WheelView wheelView;
	private IndexClient indexClient;
	private LoginClient loginClient;

	private EditText newAlbumName;
	private String albumName;
	private long albumId;
	private boolean isOldAlbum;

	private AppManager appManager;
	/**
	 * Maps stream name to stream id and is filled only by getMyPhotoStreamListName. Keys are
	 * unique, so two streams with the same name keep only the last id. The wheel lists names in
	 * HashMap iteration order, not server order.
	 */
	HashMap<String, Long> nameIdHashMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_or_select_album_name);

		segmentText = (SegmentedRadioGroup) findViewById(R.id.segment_text);

		segmentText.setOnCheckedChangeListener(this);

		wheelView = (WheelView) findViewById(R.id.main_wheelview);

		newAlbumName = (EditText) findViewById(R.id.editText_new_album);

		nameIdHashMap = new HashMap<String, Long>();

		loginClient = LoginClient.GetInstance("http://server.example:10000");

		// The index client's address comes from the login client's endpoint, so the login client
		// must be obtained first.
		indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());

		appManager = AppManager.getAppManager();
		// Registering here is what lets appManager.finishActivity close this screen from
		// MenuChoice.
		appManager.addActivity(NeworSelectAlbumNameActivity.this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The new-album branch sends no request. Every switch to the existing-album segment sends
		// a fresh listing request, and the wheel is refilled when it completes.
		if (checkedId == R.id.radio_button_new_album) {
			wheelView.setVisibility(View.INVISIBLE);
			newAlbumName.setVisibility(View.VISIBLE);
		} else if (checkedId == R.id.radio_button_existed_album) {
			wheelView.setVisibility(View.VISIBLE);
			newAlbumName.setVisibility(View.INVISIBLE);

			/* 发送列出所有的photo stream的请求 */
			Map<String, Object> sendMap = new HashMap<String, Object>();
			sendMap.put("Melon-Proto", "ListMyPhotoStreamRequest");
			Log.d(LOG_TAG, "user_id=" + loginClient.getUserId());
			// The user id and token come from the shared login client, so the user must already be
			// logged in for the listing to succeed.
			sendMap.put("user_id", loginClient.getUserId());
			sendMap.put("token", loginClient.getCredential());

			JSONObject request = JSONObject.fromObject(sendMap);
			Log.d(LOG_TAG, "user_id, request=ListMyPhotoStreamRequest for user_id=" + loginClient.getUserId());
			ListMyPhotoStreamCallback callback = new ListMyPhotoStreamCallback();
			// The callback receives only an error code and reads the list back from indexClient
			// afterwards.
			indexClient.ListMyPhotoStreamWithCallback(request, callback);
		}
	}

	public class ListMyPhotoStreamCallback implements IndexClient.Callback {
		@Override
		public void complete(int error_code) {
			// A code of 0 means success. Any other code shows a dialog with the text from
			// IndexClient.ErrorCodeToString and leaves the wheel as it was.
			if (error_code == 0) {
				JSONObject myPhotoStreamListJsonObj = indexClient.GetCurMyPhotoStreamListJsonObj();
				// 构建nameIdHashMap
				getMyPhotoStreamListName(myPhotoStreamListJsonObj);

				List<String> nameList = new LinkedList<String>();
				Iterator<?> iter = nameIdHashMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					Object name = entry.getKey();

					String enName = "";
					try {
						// Round-trips the name through UTF-8 bytes. If the encoding throws, an
						// empty string is added to the wheel instead.
						enName = new String(((String) name).getBytes("UTF-8"), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Log.e(LOG_TAG, "name encoding exception", e);
					}
					nameList.add(enName);
				}

				wheelView.setOffset(1);
				wheelView.setItems(nameList);
				// The listener is replaced on each successful listing, so selections always look
				// ids up in the current nameIdHashMap.
				wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					public void onSelected(int selectedIndex, String item) {
						String enItem = "";
						try {
							enItem = new String(item.getBytes("UTF-8"), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							Log.e(LOG_TAG, "item name encoding exception", e);
						}
						Log.d(LOG_TAG, "selectedIndex: " + selectedIndex + ", item: " + enItem);
						albumName = enItem;
						albumId = nameIdHashMap.get(albumName);
						// Marks the choice as an existing album. MenuChoice returns these fields
						// unchanged while the wheel is visible.
						isOldAlbum = true;
					}
				});
			} else {
				new AlertDialog.Builder(NeworSelectAlbumNameActivity.this)
						.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
						.setTitle(R.string.list_photo_stream_failed_title)
						.setMessage(getString(R.string.system_error_reminder) + IndexClient.ErrorCodeToString(error_code))
						.create().show();
			}
		}

		public void getMyPhotoStreamListName(JSONObject myPhotoStreamListJsonObj) {

			// Clearing first keeps names from an earlier listing out of the wheel after the user
			// switches segments again.
			nameIdHashMap.clear();

			JSONArray streams = myPhotoStreamListJsonObj.getJSONArray("streams");
			Log.d(LOG_TAG, "streams=" + streams.toString());
			// A null or empty "streams" array leaves the map empty, and the wheel then gets an
			// empty list.
			for (int j = 0; streams != null && j < streams.size(); j++) {
				JSONObject curPhotoStream = streams.getJSONObject(j);
				Log.d(LOG_TAG, "curPhotoStream=" + curPhotoStream.toString());
				String enName = "";
				try {
					enName = new String(curPhotoStream.getString("photo_stream_name").getBytes("UTF-8"),
							"UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.d(LOG_TAG, "stream name encoding exception", e);
				}
				// The id arrives as a string and is parsed to a long, so a non-numeric id throws
				// NumberFormatException.
				nameIdHashMap.put(enName, Long.parseLong(curPhotoStream.getString("photo_stream_id")));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		CreateMenu(menu);
		return true;
	}

	private void CreateMenu(Menu menu) {
		// Item id 0 is the value MenuChoice matches to treat a tap as Finish.
		MenuItem mFinish = menu.add(0, 0, 0, R.string.finish_text);
		{
			mFinish.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}

	private boolean MenuChoice(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case 0:
			// 返回album name
			if (newAlbumName.getVisibility() == View.VISIBLE) {
				this.albumName = newAlbumName.getText().toString();
				if (this.albumName.isEmpty()) {
					new AlertDialog.Builder(NeworSelectAlbumNameActivity.this)
							.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
							.setTitle(R.string.create_photo_stream_title)
							.setMessage(R.string.photo_stream_name_is_empty).create().show();
					// Returning false on an empty name leaves the activity open so the user can
					// type one.
					return false;
				} else {
					isOldAlbum = false;
				}
			}
			Intent intent = new Intent();
			intent.putExtra("albumName", albumName);
			intent.putExtra("albumId", albumId);
			intent.putExtra("isOldAlbum", isOldAlbum);

			// The result is set before finishing so the caller receives RESULT_OK together with
			// the extras.
			setResult(RESULT_OK, intent);
			appManager.finishActivity(NeworSelectAlbumNameActivity.this);

			break;
		default:
			ret = false;
		}
		return ret;
	}
}
