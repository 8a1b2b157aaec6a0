/*
 * Shows the account's own photo groups in a pull-to-refresh list and fills it a few groups at a
 * time from MelonMetaData. On create, the group ids are read and split against the local ids that
 * refreshMyPhotoGroupSubDir fills in, and up to three local groups are read, largest id first.
 * Pulling down reads the id list again plus at most one meta id missing from the local set;
 * pulling up reads one more local group. Each read ends in a callback that adds the id to
 * showPhotoGroupIds and moves a cursor down one of the sorted id sets, then either starts the next
 * read on a new thread or posts SEND_MESSAGE_FOR_UPDATE. The handler then runs updateMyShared,
 * which rebuilds the list from the meta data and keeps only the ids in showPhotoGroupIds.
 */
package com.evvidor.melonclient;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.photogroup.MyPhotoOverviewAdapter;
import com.evvidor.melonclient.photogroup.PhotoGroupItem;
import com.evvidor.melonclient.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * The list shown is the PullToRefreshListView's inner list view. The fields below are read both by
 * the main thread and by the reader threads that the callbacks start.
 */
public class MainActivityMyShared extends ListActivity {

	/**
	 * These are the limits the callbacks check: up to 3 local groups on first load, 1 group
	 * missing locally per pull-down, and 1 local group per pull-up.
	 */
	private static final long FRIST_READ_LOCAL_MY_PHOTO_GROUP_NUM = 3;
	private static final long READ_MY_PHOTO_GROUP_MAX_NUM = 1;
	private static final long LOCAL_EXISTED_MY_PHOTO_GROUP_MAX_NUM = 1;
	/**
	 * This value is passed to MyPhotoOverviewAdapter; onActivityResult never checks the request
	 * code.
	 */
	private final static int SHOW_MY_PHOTO_GROUP_DETAIL_REQUEST_CODE = 0;
	/**
	 * This is the only message code the handler acts on. It is posted when a read chain ends, so
	 * that the list is rebuilt on the handler's thread.
	 */
	private static final int SEND_MESSAGE_FOR_UPDATE = 0;
	private MelonMetaData mMetaData;
	private String account;
	private AppManager appManager;
	private MyPhotoOverviewAdapter myPhotoOverviewAdapter;
	private PullToRefreshListView mPullRefreshListView;
	private static final String LOG_TAG = MainActivityMyShared.class
			.getSimpleName();
	// listview data
	private ArrayList<PhotoGroupItem> myPhotoGroups = new ArrayList<PhotoGroupItem>();
	/**
	 * Stays null until the first id read succeeds; after that it holds whatever GetMyPhotoGroupIds
	 * last returned.
	 */
	private TreeSet<Long> myPhotoGroupIds; // from meta data, not local sub dir
	/**
	 * Every id set uses RevertSort, so toArray() lists ids smallest first and index size()-1 holds
	 * the largest id. The cursors walk these indexes downward.
	 */
	private TreeSet<Long> localExistedPhotoGroupIds = new TreeSet<Long>(
			new RevertSort());// local existed myPhotoGroupIds
	private TreeSet<Long> localNeedDeletePhotoGroupIds = new TreeSet<Long>(
			new RevertSort());
	private TreeSet<Long> metaDownloadedPhotoGroupIds = new TreeSet<Long>(
			new RevertSort());
	private TreeSet<Long> metaNotDownloadedPhotoGroupIds = new TreeSet<Long>(
			new RevertSort());
	/**
	 * Holds the ids that updateMyShared may show. Ids are only added, after a successful read, and
	 * this class never removes any, so the list grows across pulls.
	 */
	private TreeSet<Long> showPhotoGroupIds = new TreeSet<Long>(
			new RevertSort());
	// first read meta data,and continually read meta data to show my photo
	// group in listview
	// refresh -- readMyPhotoGroupIdsMeta -- readMyPhotoGroupMeta
	private int curMyPhotoGroupCursor;
	/**
	 * curMyPhotoGroupCursor indexes metaNotDownloadedPhotoGroupIds. This counter holds the reads
	 * done in the current pull-down chain and is reset at the start of each pull-down.
	 */
	private int readMyPhotoGroupNum;
	// pull up listview -- readMyPhotoGroupMeta for local existed ids
	private int localExistedPhotoGroupCursor;
	/**
	 * localExistedPhotoGroupCursor indexes localExistedPhotoGroupIds and only moves down from the
	 * largest id. This counter caps reads per chain: 3 on first load, 1 per pull-up.
	 */
	private int readLocalExistedPhotoGroupNum;

	// whether the list adapter has been set
	private boolean hasSetAdapter = false;

	// ascending order comparator for the id TreeSets
	public class RevertSort implements Comparator<Long> {
		@Override
		public int compare(Long object1, Long object2) {
			// The result is reduced to -1, 0 or 1. For example, compare(7, 3) gives 1, so 3 sorts
			// before 7.
			int ret = object1.compareTo(object2);
			return ret > 0 ? 1 : ret < 0 ? -1 : 0;
		}
	}

	/*
	 * Splits the local ids: those also in the meta data ids go to
	 * localExistedIds, the others go to localNeedDeleteIds.
	 */
	public void getLocalExistedPhotoGroupIds(TreeSet<Long> metaIds,
			TreeSet<Long> localIds, TreeSet<Long> localExistedIds,
			TreeSet<Long> localNeedDeleteIds) {
		// Both outputs are cleared first, so each refresh starts without leftovers, and every
		// local id lands in exactly one of them.
		localExistedIds.clear();
		localNeedDeleteIds.clear();
		// With metaIds {2,5,9} and localIds {5,7}, localExistedIds becomes {5} and
		// localNeedDeleteIds becomes {7}.
		for (Iterator<Long> it = localIds.iterator(); it.hasNext();) {
			Long v = it.next();
			if (metaIds.contains(v)) {
				localExistedIds.add(v);
			} else {
				localNeedDeleteIds.add(v);
			}
		}
	}

	/*
	 * Splits the meta data ids: those also existing locally go to
	 * metaDownloadedIds, the others go to metaNotDownloadedIds. Together they
	 * are the photo group ids in meta data.
	 */
	public void getMetaDownloadedPhotoGroupIds(TreeSet<Long> metaIds,
			TreeSet<Long> localIds, TreeSet<Long> metaDownloadedIds,
			TreeSet<Long> metaNotDownloadedIds) {
		metaDownloadedIds.clear();
		metaNotDownloadedIds.clear();
		debugTreeSet("localIds", localIds);
		// With the same metaIds {2,5,9} and localIds {5,7}, metaDownloadedIds becomes {5} and
		// metaNotDownloadedIds becomes {2,9}.
		for (Iterator<Long> it = metaIds.iterator(); it.hasNext();) {
			Long v = it.next();
			if (localIds.contains(v)) {
				Log.d(LOG_TAG, "x=" + v + ", metaDownloadedIds");
				metaDownloadedIds.add(v);
			} else {
				Log.d(LOG_TAG, "x=" + v + ", metaNotDownloadedIds");
				metaNotDownloadedIds.add(v);
			}
		}
	}

	/**
	 * Logs each id with the label, or a single line when the set is empty. It changes nothing.
	 */
	public void debugTreeSet(String debugInfo, TreeSet<Long> treeSet) {
		for (Iterator<Long> it = treeSet.iterator(); it.hasNext();) {
			Long v = it.next();
			Log.d(LOG_TAG, debugInfo + ", x=" + v);
		}

		if (treeSet.isEmpty()) {
			Log.d(LOG_TAG, debugInfo + ", x= tree set is empty");
		}
	}

	// handle asyntask back
	private final Handler handler = new Handler() {

		// The no-argument Handler is bound to the Looper of the thread that builds the activity,
		// so updateMyShared runs there even when a reader thread sends the message.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SEND_MESSAGE_FOR_UPDATE:
				updateMyShared();
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_my_shared);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// read my photo group meta
		account = AppConfig.getAccountName(this);
		mMetaData = MelonMetaData.GetInstance(account);
		// Meta data is loaded before the header and before any read. updateMyShared repeats the
		// same call before each rebuild.
		mMetaData.updateMetaDataFromLocal(account, false);
		// The header shows my avatar and name before any group is read.
		initHeaderZone();
		myPhotoGroupIds = null;// null,for show my photo group not started
								// yet
		curMyPhotoGroupCursor = 0;
		readMyPhotoGroupNum = 0;

		// The first id callback replaces this zero with the real last index of the local set.
		localExistedPhotoGroupCursor = 0;
		readLocalExistedPhotoGroupNum = 0;

		// find listview
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.my_shared_pull_refresh_list);

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setMode(Mode.BOTH);
		// BOTH turns on pull-down, which re-reads the ids and one missing group, and pull-up,
		// which reads one more local group.
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// read useful infos
				readMyPhotoGroupNum = 0;
				ReadMyPhotoGroupIdsMetaCallback userCallback = new ReadMyPhotoGroupIdsMetaCallback();
				// Resetting the counter lets this pull read one group. The chain ends in
				// updateMyShared, which hides the header.
				mMetaData.readMyPhotoGroupIdsMeta(userCallback);
				Log.d(LOG_TAG, "ReadMyPhotoGroupIdsMeta start");

				Log.d(LOG_TAG, "mPullRefreshListView isHeaderShown");

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				readLocalExistedPhotoGroupNum = 0;
				// The counter is zero here, so only the cursor decides. A cursor below 0 means
				// every local existed group is already shown, and one past the set means no ids
				// were read yet: the list is only refreshed.
				if ((localExistedPhotoGroupCursor >= 0) && (localExistedPhotoGroupCursor < localExistedPhotoGroupIds.size())
						&& (readLocalExistedPhotoGroupNum < LOCAL_EXISTED_MY_PHOTO_GROUP_MAX_NUM)) {
					ReadLocalExistedPhotoGroupMetaCallback userCallback = new ReadLocalExistedPhotoGroupMetaCallback();
					// Reads the local group at the cursor. For example, after a first load of
					// {3,5,8,12} the cursor is 0, so this reads id 3.
					mMetaData.readMyPhotoGroupMeta(
							Long.parseLong(localExistedPhotoGroupIds.toArray()[localExistedPhotoGroupCursor]
									.toString()), userCallback);
				} else {
					// reach bottom region
					Message msg = new Message();
					// Nothing is left to read, but the message still runs updateMyShared, so
					// onRefreshComplete hides the footer.
					msg.what = SEND_MESSAGE_FOR_UPDATE;
					handler.sendMessage(msg);
				}

				Log.d(LOG_TAG, "mPullRefreshListView isFooterShown");
			}

		});

		// add context menu listview
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		// The inner list view is registered for context menus, not the pull-to-refresh wrapper.
		registerForContextMenu(actualListView);

		// first read my photo group meta
		FirstReadMyPhotoGroupIdsMetaCallback userCallback = new FirstReadMyPhotoGroupIdsMetaCallback();
		// This starts the first load. No adapter is set until updateMyShared finds at least one
		// group.
		mMetaData.readMyPhotoGroupIdsMeta(userCallback);

		// add to appmanager for finish all activity when app exit
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);

		// set anim between activity
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An edited group can come back through a new intent; nothing is done before the adapter
		// exists.
		if (intent != null && myPhotoOverviewAdapter != null) {
			PhotoGroupItem updatedPhotoGroupItem = (PhotoGroupItem) intent
					.getSerializableExtra("PhotoGroupItem");
			int photoGroupItemNo = intent
					.getIntExtra("photoGroupItemNo", -1);
			// -1 is the default when the index extra is missing. An index past the current list is
			// ignored, but the adapter is notified either way.
			if (photoGroupItemNo != -1 && photoGroupItemNo < myPhotoGroups.size()) {
				myPhotoGroups.set(
						photoGroupItemNo, updatedPhotoGroupItem);
			}
			myPhotoOverviewAdapter
					.notifyDataSetChanged();
		}
	}

	// update my shared listview
	public void updateMyShared() {
		Log.d(LOG_TAG, "update my shared finished");
		// The list is rebuilt from scratch on each call, in the order getMyPhotoGroups returns,
		// after the meta data is reloaded.
		mMetaData.updateMetaDataFromLocal(account, false);
		myPhotoGroups.clear();
		for (Iterator<PhotoGroupItem> it = mMetaData.getMyPhotoGroups()
				.iterator(); it.hasNext();) {
			PhotoGroupItem item = it.next();
			// Items carry ids as strings while the sets hold Longs, so each id is parsed before
			// the lookup. An unparsable id throws NumberFormatException.
			Long photoGroupId = Long.parseLong(item.getPhotoGroupId());
			if (showPhotoGroupIds.contains(photoGroupId)) {
				myPhotoGroups.add(item);
			}
		}
		initHeaderZone();

		// One adapter wraps myPhotoGroups. It is attached to the list view only once, on the first
		// update that has at least one group.
		if (myPhotoOverviewAdapter == null)
			myPhotoOverviewAdapter = new MyPhotoOverviewAdapter(this,
				myPhotoGroups, SHOW_MY_PHOTO_GROUP_DETAIL_REQUEST_CODE);
		if (!myPhotoGroups.isEmpty()) {
			Log.d(LOG_TAG,
					"set myPhotoOverviewAdapter = new MyPhotoOverviewAdapter(this, myPhotoGroups);");
			ListView actualListView = mPullRefreshListView.getRefreshableView();
			if (!hasSetAdapter) {
				actualListView.setAdapter(myPhotoOverviewAdapter);
				hasSetAdapter = true;
			}

			myPhotoOverviewAdapter.notifyDataSetChanged();
		} else {
			// An empty rebuild still notifies the adapter, so a list that had rows now shows none.
			myPhotoOverviewAdapter.notifyDataSetChanged();
		}
		// Hides the pull header or footer. Every pull, successful or failed, ends here through
		// the handler.
		mPullRefreshListView.onRefreshComplete();
		Log.d(LOG_TAG, "updateMyShared finished");
	}

	private void initHeaderZone() {
		// init avatar image
		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		String account = AppConfig.getAccountName(this);
		// The header shows the avatar and name of the account that AppConfig currently returns.
		Utils.displayAvatar(this, account, avatar);
		// init user name
		String userName = Utils.getUserName(this, account);
		TextView userNameView = (TextView) findViewById(R.id.user_name);
		userNameView.setText(userName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, so any activity that returns RESULT_CANCELED with data
		// can replace a row.
		switch (resultCode) {
		case RESULT_CANCELED:
			if (data != null) {
				PhotoGroupItem updatedPhotoGroupItem = (PhotoGroupItem) data
						.getSerializableExtra("PhotoGroupItem");
				int photoGroupItemNo = data.getIntExtra("photoGroupItemNo", -1);
				// Uses the same index rule as onNewIntent: a missing extra (-1) or an index past
				// the list leaves the rows unchanged.
				if (photoGroupItemNo != -1 && photoGroupItemNo < myPhotoGroups.size()) {
					myPhotoGroups.set(photoGroupItemNo, updatedPhotoGroupItem);
				}
				myPhotoOverviewAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	public void clickFriendShared(View v) {
		// Starts MainActivityFriendShared with no extras and asks for no result.
		Intent intent = new Intent(this, MainActivityFriendShared.class);
		startActivity(intent);
	}

	public void clickSettings(View v) {
		// Starts SettingsActivity with no extras and asks for no result.
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	public class ReadLocalExistedPhotoGroupMetaCallback implements
			MelonMetaData.Callback {
		@Override
		public void complete(int error_code) {
			switch (error_code) {
			case 0:
				// Counts the read, shows the id at the cursor, then steps the cursor down one.
				readLocalExistedPhotoGroupNum++;
				showPhotoGroupIds.add(Long
						.parseLong(localExistedPhotoGroupIds
								.toArray()[localExistedPhotoGroupCursor]
								.toString()));
				localExistedPhotoGroupCursor--;
				// With LOCAL_EXISTED_MY_PHOTO_GROUP_MAX_NUM at 1, the counter is already 1 here,
				// so the next-read branch is not taken and each pull-up shows one more group.
				if ((localExistedPhotoGroupCursor >= 0)
						&& (readLocalExistedPhotoGroupNum < LOCAL_EXISTED_MY_PHOTO_GROUP_MAX_NUM)) {
					Log.d(LOG_TAG, "cusor="
							+ localExistedPhotoGroupCursor
							+ ", id="
							+ localExistedPhotoGroupIds
									.toArray()[localExistedPhotoGroupCursor]);
					// start new thread to read useful infos
					new Thread() {
						public void run() {
							ReadLocalExistedPhotoGroupMetaCallback userCallback = new ReadLocalExistedPhotoGroupMetaCallback();
							mMetaData
									.readMyPhotoGroupMeta(
											Long.parseLong(localExistedPhotoGroupIds
													.toArray()[localExistedPhotoGroupCursor]
													.toString()),
											userCallback);
						};
					}.start();
				} else {
					// finished
					Log.d(LOG_TAG, "update local existed my shared finished");
					// At the end of the chain, readExistedMyPhotoGroupMetaFromLocal gets the whole
					// local set, and the posted message then rebuilds the list.
					mMetaData.readExistedMyPhotoGroupMetaFromLocal(account,
							localExistedPhotoGroupIds);
					Message msg = new Message();
					msg.what = SEND_MESSAGE_FOR_UPDATE;
					handler.sendMessage(msg);
				}
				break;
			case 1:
				Log.e(LOG_TAG, "ReadMyPhotoGroupMeta failed, localExistedPhotoGroupCursor="
						+ localExistedPhotoGroupCursor + ", readLocalExistedPhotoGroupNum="
						+ readLocalExistedPhotoGroupNum);
				Log.e(LOG_TAG, "update my shared finished, ReadMyPhotoGroupMeta failed");
				// A failed read leaves the cursor and the show set unchanged, so the next pull-up
				// tries the same id. The posted update still ends the refresh.
				handler.sendEmptyMessage(SEND_MESSAGE_FOR_UPDATE);
				break;
			}
		}
	}

	public class FirstReadMyPhotoGroupIdsMetaCallback implements
			MelonMetaData.Callback {
		@Override
		public void complete(int error_code) {
			switch (error_code) {
			case 0:
				myPhotoGroupIds = mMetaData.GetMyPhotoGroupIds();
				TreeSet<Long> localMyPhotoGroupIds = new TreeSet<Long>(
						new RevertSort());
				mMetaData.refreshMyPhotoGroupSubDir(localMyPhotoGroupIds);
				debugTreeSet("localMyPhotoGroupIds", localMyPhotoGroupIds);

				getLocalExistedPhotoGroupIds(myPhotoGroupIds,
						localMyPhotoGroupIds, localExistedPhotoGroupIds,
						localNeedDeletePhotoGroupIds);
				// get meta downloaded photo group ids
				getMetaDownloadedPhotoGroupIds(myPhotoGroupIds,
						localMyPhotoGroupIds, metaDownloadedPhotoGroupIds,
						metaNotDownloadedPhotoGroupIds);
				// Local ids missing from the meta ids go to deleteNotExistedMyPhotoGroupIds before
				// any group is shown.
				mMetaData.deleteNotExistedMyPhotoGroupIds(localNeedDeletePhotoGroupIds);
				// The cursor starts at the last index, the largest local id. With no local ids it
				// ends at -1: nothing is read, no update is posted, and the list has no adapter
				// until a pull.
				localExistedPhotoGroupCursor = localExistedPhotoGroupIds.size();
				localExistedPhotoGroupCursor -= 1;

				if (localExistedPhotoGroupCursor >= 0) {
					// read useful infos
					UpdateLocalPhotoGroupMetaCallback userCallback = new UpdateLocalPhotoGroupMetaCallback();
					mMetaData
							.readMyPhotoGroupMeta(
									Long.parseLong(localExistedPhotoGroupIds
											.toArray()[localExistedPhotoGroupCursor]
											.toString()),
									userCallback);
				}
				break;
			case 1:
				Log.e(LOG_TAG, "ReadMyPhotoGroupIdsMeta failed");
				// Failure is only logged here; the list waits for a pull-down.
				break;
			}
		}
	}

	public class ReadMyPhotoGroupIdsMetaCallback implements
			MelonMetaData.Callback {
		@Override
		public void complete(int error_code) {
			switch (error_code) {
			case 0:
				myPhotoGroupIds = mMetaData.GetMyPhotoGroupIds();
				Log.d(LOG_TAG,
						"before updateMetaDataFromLocal, myPhotoGroupIds size="
								+ myPhotoGroupIds.size());
				TreeSet<Long> localMyPhotoGroupIds = new TreeSet<Long>(
						new RevertSort());
				mMetaData.refreshMyPhotoGroupSubDir(localMyPhotoGroupIds);
				debugTreeSet("localMyPhotoGroupIds", localMyPhotoGroupIds);

				getLocalExistedPhotoGroupIds(myPhotoGroupIds,
						localMyPhotoGroupIds, localExistedPhotoGroupIds,
						localNeedDeletePhotoGroupIds);
				// The local set may have changed, so the pull-up cursor moves to the largest local id
				// not shown yet.
				localExistedPhotoGroupCursor = localExistedPhotoGroupIds.size() - 1;
				// With local ids {3,5,8,12} and shown ids {8,12}, the cursor starts at 3, skips 12
				// and 8, and stops at 1, which is id 5.
				while ((localExistedPhotoGroupCursor >= 0) && showPhotoGroupIds.contains(localExistedPhotoGroupIds.toArray()[localExistedPhotoGroupCursor]))
					localExistedPhotoGroupCursor--;
				// get meta downloaded photo group ids
				getMetaDownloadedPhotoGroupIds(myPhotoGroupIds,
						localMyPhotoGroupIds, metaDownloadedPhotoGroupIds,
						metaNotDownloadedPhotoGroupIds);

				debugTreeSet("metaNotDownloadedPhotoGroupIds",
						metaNotDownloadedPhotoGroupIds);
				debugTreeSet("metaDownloadedPhotoGroupIds",
						metaDownloadedPhotoGroupIds);

				// With missing ids {20,30}, the cursor becomes 1. With none missing and downloaded
				// ids {4,6,9}, it becomes 2.
				curMyPhotoGroupCursor = metaNotDownloadedPhotoGroupIds.size();
				if (metaNotDownloadedPhotoGroupIds.size() == 0)
					curMyPhotoGroupCursor = metaDownloadedPhotoGroupIds.size();
				curMyPhotoGroupCursor -= 1;
				Log.d(LOG_TAG, "ReadMyPhotoGroupIdsMeta, curMyPhotoGroupCursor="
						+ curMyPhotoGroupCursor + ", readMyPhotoGroupNum="
						+ readMyPhotoGroupNum);
				// Because of the size check, only missing ids are ever read here. With none
				// missing, the cursor taken from the downloaded set fails it, for example 2 < 0,
				// and the else branch runs.
				if ((curMyPhotoGroupCursor >= 0)
						&& (curMyPhotoGroupCursor < metaNotDownloadedPhotoGroupIds
								.size())
						&& (readMyPhotoGroupNum < READ_MY_PHOTO_GROUP_MAX_NUM)) {
					// start new thread to read useful infos; the id is taken now, as the cursor
					// may change before the thread runs
					final long photoGroupId = Long.parseLong(metaNotDownloadedPhotoGroupIds
							.toArray()[curMyPhotoGroupCursor].toString());
					new Thread() {
						public void run() {
							ReadMyPhotoGroupMetaCallback userCallback = new ReadMyPhotoGroupMetaCallback();
							Log.d(LOG_TAG,
									"readMyPhotoGroupMeta start in ReadMyPhotoGroupIdsMetaCallback");
							mMetaData
									.readMyPhotoGroupMeta(photoGroupId,
											userCallback);
						};
					}.start();
				} else {
					Log.d(LOG_TAG, "update my shared finished");
					// Undoes the earlier -1 and leaves the cursor at the set size, the same place
					// UpdateLocalPhotoGroupMetaCallback leaves it.
					curMyPhotoGroupCursor += 1;
					Message msg = new Message();
					msg.what = SEND_MESSAGE_FOR_UPDATE;
					handler.sendMessage(msg);
				}
				break;
			case 1:
				Log.e(LOG_TAG, "ReadMyPhotoGroupIdsMeta failed");
				// A failed id read still posts the update, so the pull-down header is hidden.
				handler.sendEmptyMessage(SEND_MESSAGE_FOR_UPDATE);
				break;
			}
		}
	}

	public class UpdateLocalPhotoGroupMetaCallback implements
			MelonMetaData.Callback {
		@Override
		public void complete(int error_code) {
			switch (error_code) {
			case 0:
				// In the first-load chain, each success shows one local id and steps down. The
				// chain stops after FRIST_READ_LOCAL_MY_PHOTO_GROUP_NUM reads or below index 0.
				// With {3,5,8,12} it reads 12, 8 and 5, then stops with cursor 0 left for pull-up.
				readLocalExistedPhotoGroupNum++;
				showPhotoGroupIds.add(Long
						.parseLong(localExistedPhotoGroupIds
								.toArray()[localExistedPhotoGroupCursor]
								.toString()));
				localExistedPhotoGroupCursor--;
				if ((localExistedPhotoGroupCursor >= 0)
						&& (readLocalExistedPhotoGroupNum < FRIST_READ_LOCAL_MY_PHOTO_GROUP_NUM)) {
					// start new thread to read useful infos
					Log.d(LOG_TAG, "update meta, cusor="
							+ localExistedPhotoGroupCursor
							+ ", id="
							+ localExistedPhotoGroupIds
									.toArray()[localExistedPhotoGroupCursor]);
					new Thread() {
						public void run() {
							UpdateLocalPhotoGroupMetaCallback userCallback = new UpdateLocalPhotoGroupMetaCallback();
							mMetaData
									.readMyPhotoGroupMeta(
											Long.parseLong(localExistedPhotoGroupIds
													.toArray()[localExistedPhotoGroupCursor]
													.toString()),
											userCallback);
						};
					}.start();
				} else {
					// finished
					Log.d(LOG_TAG, "update my shared finished");
					mMetaData.readExistedMyPhotoGroupMetaFromLocal(account,
							localExistedPhotoGroupIds);
					// Leaves the pull-down cursor one past the last missing id and zeroes the
					// counter that pull-up also uses.
					curMyPhotoGroupCursor = metaNotDownloadedPhotoGroupIds
							.size();
					readLocalExistedPhotoGroupNum = 0;
					Message msg = new Message();
					msg.what = SEND_MESSAGE_FOR_UPDATE;
					handler.sendMessage(msg);
				}
				break;
			// Error code 1 is only logged on this path, and no update message is posted.
			case 1:
				Log.e(LOG_TAG, "ReadMyPhotoGroupMeta failed, curMyPhotoGroupCursor="
						+ curMyPhotoGroupCursor + ", readMyPhotoGroupNum="
						+ readMyPhotoGroupNum);
				Log.e(LOG_TAG, "update my shared finished, ReadMyPhotoGroupMeta failed");
				break;
			}
		}
	}

	public class ReadMyPhotoGroupMetaCallback implements MelonMetaData.Callback {
		@Override
		public void complete(int error_code) {
			switch (error_code) {
			case 0:
				// The counter is reset per pull-down and READ_MY_PHOTO_GROUP_MAX_NUM is 1, so the
				// counter is 1 after this increment and the next-read check fails. For missing ids
				// {20,30}, the cursor at 1 reads 30, drops to 0, then returns to 1.
				readMyPhotoGroupNum++;
				showPhotoGroupIds.add(Long
						.parseLong(metaNotDownloadedPhotoGroupIds
								.toArray()[curMyPhotoGroupCursor]
								.toString()));
				curMyPhotoGroupCursor--;
				if ((curMyPhotoGroupCursor >= 0)
						&& (readMyPhotoGroupNum < READ_MY_PHOTO_GROUP_MAX_NUM)) {
					// start new thread to read useful infos
					new Thread() {
						public void run() {
							ReadMyPhotoGroupMetaCallback userCallback = new ReadMyPhotoGroupMetaCallback();
							Log.d(LOG_TAG,
									"readMyPhotoGroupMeta start in ReadMyPhotoGroupMetaCallback");
							mMetaData
									.readMyPhotoGroupMeta(
											Long.parseLong(metaNotDownloadedPhotoGroupIds
													.toArray()[curMyPhotoGroupCursor]
													.toString()),
											userCallback);
						};
					}.start();
				} else {
					// finished
					curMyPhotoGroupCursor += 1;
					Message msg = new Message();
					msg.what = SEND_MESSAGE_FOR_UPDATE;
					handler.sendMessage(msg);
				}
				break;
			case 1:
				Log.e(LOG_TAG, "ReadMyPhotoGroupMeta failed, curMyPhotoGroupCursor="
						+ curMyPhotoGroupCursor + ", readMyPhotoGroupNum="
						+ readMyPhotoGroupNum);
				Log.e(LOG_TAG, "update my shared finished, ReadMyPhotoGroupMeta failed");
				// A failed group read still posts the update, so the pull-down header is hidden.
				handler.sendEmptyMessage(SEND_MESSAGE_FOR_UPDATE);
				break;
			}
		}
	}

	public void clickShared(View v) {
		Intent intent = new Intent();
		// Opens CreatePhotoGroup with no extras and asks for no result, so this list is not
		// rebuilt on return.
		intent.setClass(this, CreatePhotoGroup.class);
		startActivity(intent);
	}
}
