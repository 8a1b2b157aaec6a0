/*
 * Shows a pull-to-refresh list of photo groups shared by friends, filled a few groups at a time
 * from metadata that MelonMetaData reads from the back end and from local storage. onCreate asks
 * for the friend group ids with FirstReadFriendsPhotoGroupIdsMetaCallback, which splits them
 * against the group folders found locally and then chains UpdateLocalPhotoGroupMetaCallback reads
 * for up to three local groups, largest id first. Pulling down re-reads the ids and fetches one
 * group that has no local folder, and pulling up reads one more local group. The read chains hand
 * their result to the list by posting SEND_MESSAGE_FOR_UPDATE to the handler, whose
 * updateFriendsShared rebuilds the list from the ids added to showPhotoGroupIds.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.messageservice.MessageService;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.photogroup.FriendSharedPhotoOverviewAdapter;
import com.evvidor.melonclient.photogroup.PhotoGroupItem;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.wxapi.WXShareManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Keeps two cursors, one for each id set, and both walk their ascending TreeSet from the last
 * index toward 0, so larger ids are read first. Each read is chained through a callback that
 * advances the cursor and starts the next read on a new thread until a per-batch count is reached.
 */
public class MainActivityFriendShared extends ListActivity {

	/**
	 * At most this many groups without a local folder are fetched per pull-down; with 1,
	 * ReadFriendsPhotoGroupMetaCallback stops after its first success.
	 */
	private static final long READ_FRIENDS_PHOTO_GROUP_MAX_NUM = 1;
	
	/**
	 * Number of local groups read in the first batch after startup, compared with
	 * readLocalExistedPhotoGroupNum in UpdateLocalPhotoGroupMetaCallback.
	 */
	private static final long FRIST_READ_LOCAL_FRIENDS_PHOTO_GROUP_NUM = 3;
	
	/**
	 * Local groups added per pull-up; with 1, a successful pull-up read adds one group and ends
	 * the chain.
	 */
	private static final long LOCAL_EXISTED_FRIENDS_PHOTO_GROUP_MAX_NUM = 1;

	/**
	 * The only message code the handler acts on; it triggers updateFriendsShared on the handler's
	 * thread.
	 */
	private static final int SEND_MESSAGE_FOR_UPDATE = 0;

	private static final String LOG_TAG = MainActivityFriendShared.class.getSimpleName();
	
    // 朋友分享的照片组
	private ArrayList<PhotoGroupItem> friendSharedPhotoGroups;	
	/**
	 * Created once by updateFriendsShared over friendSharedPhotoGroups; that list is cleared and
	 * refilled in place, so notifyDataSetChanged is enough to show new contents.
	 */
	private FriendSharedPhotoOverviewAdapter friendSharedPhotoAdapter;
    /**
     * Holds the friend group ids and group metadata that all the callbacks read; obtained per
     * account in onCreate.
     */
    private MelonMetaData mMetaData;
    private PullToRefreshListView mPullRefreshListView;
    private AppManager appManager;
    
    /**
     * Index into the ascending localExistedPhotoGroupIds of the next local group to read; it only
     * moves down within a batch, and -1 means no local group is left to read.
     */
    private int localExistedPhotoGroupCursor;
    
    /**
     * Local groups read in the current batch; reset to 0 at the end of the first batch and at each
     * pull-up, so the limits apply per batch.
     */
    private int readLocalExistedPhotoGroupNum;
    
    // 微信Share view
    private ImageView wxShareView;
    
    // 应用程序的用户名
    private String account;
    // 朋友照片组id的cache
    private TreeSet<Long> friendsPhotoGroupIds;
    /**
     * Local group ids that also appear in the friend id list, in ascending order; rebuilt by
     * getLocalExistedPhotoGroupIds after each ids read.
     */
    private TreeSet<Long> localExistedPhotoGroupIds;
    /**
     * Local group ids absent from the friend id list; only the first ids read passes them to
     * deleteNotExistedFriendPhotoGroupIds.
     */
    private TreeSet<Long> localNeedDeletePhotoGroupIds;
    // 元数据已经下载数据文件的照片组ids
    private TreeSet<Long> metaDownloadedPhotoGroupIds;
    // 元数据未下载数据文件的照片组ids
    private TreeSet<Long> metaNotDownloadedPhotoGroupIds;
    // 当前元数据游标
    private int curFriendsPhotoGroupCursor;
    /**
     * Groups fetched in the current pull-down, reset to 0 when the pull starts and compared with
     * READ_FRIENDS_PHOTO_GROUP_MAX_NUM.
     */
    private int readFriendsPhotoGroupNum;
    private ImageView searchImgView;
    
    // 需要显示的series ids
    private TreeSet<Long> showPhotoGroupIds;
    
    /**
     * Orders ids in natural ascending order and clamps the result to -1, 0 or 1; every TreeSet
     * created in this class uses it, so toArray()[size - 1] is the largest id.
     */
    public class RevertSort implements Comparator<Long> {
        @Override
        public int compare(Long e1, Long e2) {
            int ret = e1.compareTo(e2);  
            return ret > 0 ? 1 : (ret < 0 ? -1 : 0);
        }
    }
    
    /**
     * Splits localIds by whether metaIds contains them: matches go to localExistedIds and the rest
     * to localNeedDeleteIds. Both outputs are cleared first, so repeated calls don't keep old ids.
     * Example: metaIds {1,2,3} and localIds {2,4} give localExistedIds {2} and localNeedDeleteIds
     * {4}.
     */
    public void getLocalExistedPhotoGroupIds(
    		TreeSet<Long> metaIds,
    		TreeSet<Long> localIds,
    		TreeSet<Long> localExistedIds,
    		TreeSet<Long> localNeedDeleteIds) {
    	
    	localExistedIds.clear();
    	localNeedDeleteIds.clear();
    	
    	Iterator<Long> localIter = localIds.iterator();
    	Long id;
    	while (localIter.hasNext()) {
    		id = localIter.next();
    		if (metaIds.contains(id))
    			localExistedIds.add(id);
    		else
    			localNeedDeleteIds.add(id);
    	}
    }
    
    /**
     * 把元数据中的照片组ids分为本地已下载和未下载两部分
     * @param metaIds
     * @param localIds
     * @param metaDownloadedIds
     * @param metaNotDownloadedIds
     */
    public void getMetaDownloadedPhotoGroupIds(TreeSet<Long> metaIds,
    							TreeSet<Long> localIds,
							    TreeSet<Long> metaDownloadedIds,
							    TreeSet<Long> metaNotDownloadedIds) {
    	// Clearing first lets the same sets be reused on each pull-down. Example: metaIds {1,2,3}
    	// and localIds {2,4} give metaDownloadedIds {2} and metaNotDownloadedIds {1,3}; an id
    	// found only locally, such as 4, lands in neither.
    	metaDownloadedIds.clear();
    	metaNotDownloadedIds.clear();
    	Iterator<Long> metaIter = metaIds.iterator();
    	Long id;
    	this.debugTreeSet("localIds", localIds);
    	while (metaIter.hasNext()) {
    		id = metaIter.next();
    		if (localIds.contains(id)) {
    			Log.d(LOG_TAG, "x=" + id + ", metaDownloadedIds");
    			metaDownloadedIds.add(id);
    		}
    		else {
    			Log.d(LOG_TAG, "x=" + id + ", metaNotDownloadedIds");
    			metaNotDownloadedIds.add(id);
    		}
    	}
    }
    
    /**
     * Logs each id with the given label, or one line when the set is empty, so an empty set still
     * shows up in the log.
     */
    public void debugTreeSet(String debugInfo, TreeSet<Long> treeSet) {
    	Iterator<Long> iter = treeSet.iterator();
    	while (iter.hasNext()) {
    		Long x = iter.next();
    		Log.d(LOG_TAG, debugInfo + ", x=" + x);
    	}
    	if (treeSet.isEmpty())
    		Log.d(LOG_TAG, debugInfo + ", x= tree set is empty");
    }
    
    // 是否已经设置了adapter
    private boolean hasSetAdapter;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_friend_shared);
		friendSharedPhotoGroups = new ArrayList<PhotoGroupItem>();
		// All id sets built here use RevertSort, so the cursor arithmetic in the callbacks can
		// rely on ascending order.
		localExistedPhotoGroupIds = new TreeSet<Long>(new RevertSort());
		localNeedDeletePhotoGroupIds = new TreeSet<Long>(new RevertSort());
		metaDownloadedPhotoGroupIds = new TreeSet<Long>(new RevertSort());
		metaNotDownloadedPhotoGroupIds = new TreeSet<Long>(new RevertSort());
		showPhotoGroupIds = new TreeSet<Long>(new RevertSort());
		hasSetAdapter = false;
		getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// friendsPhotoGroupIds stays null until an ids read succeeds; both cursors start at 0 and
		// are set by the callbacks before they are used as indexes.
		friendsPhotoGroupIds = null;
		curFriendsPhotoGroupCursor = 0;
		readFriendsPhotoGroupNum = 0;
		
		localExistedPhotoGroupCursor = 0;
		readLocalExistedPhotoGroupNum = 0;

		account = AppConfig.getAccountName(MainActivityFriendShared.this);

		// MelonMetaData is obtained for this account before the views are set up, and the local
		// friend metadata is loaded into it right away.
		mMetaData = MelonMetaData.GetInstance(account);
		Log.d(LOG_TAG, "before readFriendPhotoGroupMeta, mMetaData.GetFriendsPhotoGroupMap() size="
				+ mMetaData.GetFriendsPhotoGroupMap().size());
		// 从本地读取friend photo group meta
		mMetaData.updateMetaDataFromLocal(account, false);
		
		Log.d(LOG_TAG, "after readFriendPhotoGroupMeta, mMetaData.GetFriendsPhotoGroupMap() size="
				+ mMetaData.GetFriendsPhotoGroupMap().size());
		// click the search image view
		searchImgView = (ImageView) findViewById(R.id.search_img);
		searchImgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onSearchRequested();		
			}});
		
		wxShareView = (ImageView) findViewById(R.id.wx_share_img);
		wxShareView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						WXShareManager wxShareManager = WXShareManager.getInstance(MainActivityFriendShared.this);
						String title = "云影集";
						String content = "邀请使用云影集，追忆精彩时刻，在家人和朋友间分享影集";
						String url = "http://www.photo-share.example";
		                // Builds a web page share with the fixed title, text, link and the app
		                // icon, and hands it to WXShareManager.
		                WXShareManager.ShareContentWebpage shareWeb = wxShareManager.new ShareContentWebpage(title, content, url, R.drawable.melon_icon);
		                wxShareManager.shareByWeixin(shareWeb, 0);
					}
		});
		
		// 启动应用程序的消息服务
		Bundle bundle = new Bundle();
		// The service receives endpoint, user id, token and account from LoginClient as extras,
		// and it is started only when the application's notice setting is on.
		bundle.putString("endpoint", LoginClient.GetInstance(account).getEndPoint());
		bundle.putString("userid", LoginClient.GetInstance(account).getUserId());
		bundle.putString("token", LoginClient.GetInstance(account).getCredential());
		bundle.putString("account", account);
        Intent intent = new Intent(this, MessageService.class);
        intent.putExtras(bundle);
        if (((MyApplication) getApplication()).isGetNotice()) {
            this.startService(intent);
        }
        
       	mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.friends_shared_pull_refresh_list);  
       	// Set a listener to be invoked when the list should be refreshed.
      	mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
      	// Mode BOTH enables the header pull-down, which re-reads ids and fetches one new group,
      	// and the footer pull-up, which reads one more local group; both paths end in
      	// updateFriendsShared, which calls onRefreshComplete.
      	mPullRefreshListView.setOnRefreshListener(
      		    	new PullToRefreshBase.OnRefreshListener2<ListView>() {
      		    		@Override
      		    		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
      		    			//刷新操作  
      		                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);  
      		                // Update the LastUpdatedLabel  
      		                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);  

      		    			// Resetting the count makes READ_FRIENDS_PHOTO_GROUP_MAX_NUM a
      		    			// per-pull limit; ReadFriendsPhotoGroupIdsMetaCallback carries on once
      		    			// the ids arrive.
      		    			readFriendsPhotoGroupNum = 0;
      		    			ReadFriendsPhotoGroupIdsMetaCallback userCallback = new ReadFriendsPhotoGroupIdsMetaCallback();
      		    			mMetaData.readFriendsPhotoGroupIdsMeta(userCallback);
      		    			Log.d(LOG_TAG, "ReadFriendsPhotoGroupIdsMeta start");
    	            		Log.d(LOG_TAG, "mPullRefreshListView isHeaderShown");
    	    			}
      		    		@Override
      		    		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                            //加载操作  
	      		    		readLocalExistedPhotoGroupNum = 0;
	      		    		// readLocalExistedPhotoGroupNum was just reset, so only the cursor
	      		    		// decides here. A cursor of -1 means every local group is already
	      		    		// shown, and one past the set means no ids were read yet. A message is
	      		    		// still sent so updateFriendsShared runs onRefreshComplete and the
	      		    		// footer stops spinning.
	      		    		if (localExistedPhotoGroupCursor >= 0 && localExistedPhotoGroupCursor < localExistedPhotoGroupIds.size()
	            					&& readLocalExistedPhotoGroupNum < LOCAL_EXISTED_FRIENDS_PHOTO_GROUP_MAX_NUM) {
	            				// 继续读取本地已有的照片组
	            				ReadLocalExistedPhotoGroupMetaCallback callback = new ReadLocalExistedPhotoGroupMetaCallback(); 	
	            				// Reads the group at the cursor;
	            				// ReadLocalExistedPhotoGroupMetaCallback then adds it to
	            				// showPhotoGroupIds and posts the update.
	            				mMetaData.readFriendsPhotoGroupMeta(
	            						Long.parseLong(localExistedPhotoGroupIds.toArray()[localExistedPhotoGroupCursor].toString()), callback);
	            			}
	            			else {
	            				Message message = new Message();
	            				message.what = SEND_MESSAGE_FOR_UPDATE;
	            				handler.sendMessage(message);
	            			}
	      		    		
              				Log.d(LOG_TAG, "mPullRefreshListView isFooterShown");
      		    		}  
      		    	});
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
        // The context menu is registered on the inner ListView, not on the pull-to-refresh
        // wrapper.
        registerForContextMenu(actualListView);

		// read data from the back end
		FirstReadFriendsPhotoGroupIdsMetaCallback userCallback = new FirstReadFriendsPhotoGroupIdsMetaCallback();
		// The first ids read uses its own callback, which also deletes local groups no longer
		// listed and reads up to three local groups.
		mMetaData.readFriendsPhotoGroupIdsMeta(userCallback);		

		appManager = AppManager.getAppManager();
		appManager.addActivity(this);

		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}
	
	/**
	 * Runs on the handler's thread. It reloads local metadata, then refills
	 * friendSharedPhotoGroups in the order getFriendsPhotoGroups returns, keeping only ids in
	 * showPhotoGroupIds. Example: groups 5, 8 and 12 with showPhotoGroupIds {8, 12} leave a list
	 * of 8 and 12.
	 */
	public void updateFriendsShared() {
		mMetaData.updateMetaDataFromLocal(account, false);
		friendSharedPhotoGroups.clear();
		Iterator<PhotoGroupItem> iter = mMetaData.getFriendsPhotoGroups().iterator();
		PhotoGroupItem item;
		Long photoGroupId;
		while (iter.hasNext()) {
			item = iter.next();
			// Ids are held as strings in PhotoGroupItem and parsed to match the Long set; a
			// non-numeric id makes parseLong throw NumberFormatException.
			photoGroupId = Long.parseLong(item.getPhotoGroupId());
			if (showPhotoGroupIds.contains(photoGroupId)) {
				friendSharedPhotoGroups.add(item);
			}
		}
		
		// The adapter is made once and keeps the same list object for the life of the activity.
		if (friendSharedPhotoAdapter == null)
			friendSharedPhotoAdapter = new FriendSharedPhotoOverviewAdapter(MainActivityFriendShared.this, friendSharedPhotoGroups, 0);
		// The adapter is attached only once, and only after the list first has items; until then
		// the list view has no adapter.
		if (!friendSharedPhotoGroups.isEmpty()) {
			ListView actualListView = mPullRefreshListView.getRefreshableView();
			if (!hasSetAdapter) {
		        actualListView.setAdapter(friendSharedPhotoAdapter);
		        hasSetAdapter = true;
			}
			
			friendSharedPhotoAdapter.notifyDataSetChanged();
		}
		else {
			friendSharedPhotoAdapter.notifyDataSetChanged();
		}
		
		// Stops the header or footer spinner of whichever pull led here; it also runs at the end
		// of the first load.
		mPullRefreshListView.onRefreshComplete();
		Log.d(LOG_TAG, "updateFriendsShared finished");
	}
	
	/**
	 * Handles the pull-down ids read: it rebuilds the id splits, moves the pull-up cursor, and
	 * starts one fetch of a group without a local folder, or posts the update when none is left.
	 */
	public class ReadFriendsPhotoGroupIdsMetaCallback implements MelonMetaData.Callback {

		@Override
		public void complete(int errorCode) {
			Log.d(LOG_TAG, "ReadFriendsPhotoGroupIdsMeta finished, errorCode=" + errorCode);
			// Only codes 0 and 1 are handled. Code 1 sends the update message too, so the pull
			// ends.
			switch (errorCode) {
			case 0:
				// Unlike the first read, this path deletes no local groups;
				// localNeedDeletePhotoGroupIds is only refilled.
				friendsPhotoGroupIds = mMetaData.GetFriendsPhotoGroupIds();
				// A new set, filled by refreshFriendPhotoGroupSubDir with the group ids found
				// locally.
				TreeSet<Long> localFriendsPhotoGroupIds = new TreeSet<Long>(new RevertSort());
				mMetaData.refreshFriendPhotoGroupSubDir(localFriendsPhotoGroupIds);
				debugTreeSet("localFriendsPhotoGroupIds", localFriendsPhotoGroupIds);
				getLocalExistedPhotoGroupIds(friendsPhotoGroupIds, 
						localFriendsPhotoGroupIds, localExistedPhotoGroupIds, localNeedDeletePhotoGroupIds);
				// The local set may have changed, so the pull-up cursor moves to the largest local id
				// not shown yet.
				localExistedPhotoGroupCursor = localExistedPhotoGroupIds.size() - 1;
				// Example: local {3,5,8,12} with 8 and 12 already shown: the cursor starts at 3
				// (id 12), steps to 2 (id 8) and stops at 1 (id 5).
				while (localExistedPhotoGroupCursor >= 0 && showPhotoGroupIds.contains(localExistedPhotoGroupIds.toArray()[localExistedPhotoGroupCursor]))
					localExistedPhotoGroupCursor = localExistedPhotoGroupCursor - 1;
				getMetaDownloadedPhotoGroupIds(friendsPhotoGroupIds, localFriendsPhotoGroupIds,
						metaDownloadedPhotoGroupIds, metaNotDownloadedPhotoGroupIds);
				debugTreeSet("metaNotDownloadedPhotoGroupIds", metaNotDownloadedPhotoGroupIds);
				debugTreeSet("metaDownloadedPhotoGroupIds", metaDownloadedPhotoGroupIds);
				// Example: not-downloaded {20,25} gives cursor 1, which is id 25. If none is
				// missing and 3 groups are downloaded, the cursor becomes 2, fails the size check
				// below, and the else branch turns it back into 3.
				curFriendsPhotoGroupCursor = metaNotDownloadedPhotoGroupIds.size();
				if (metaNotDownloadedPhotoGroupIds.size() == 0)
					curFriendsPhotoGroupCursor = metaDownloadedPhotoGroupIds.size();
				curFriendsPhotoGroupCursor = curFriendsPhotoGroupCursor - 1;
				if (curFriendsPhotoGroupCursor >= 0
						&& curFriendsPhotoGroupCursor < metaNotDownloadedPhotoGroupIds.size()
						&& readFriendsPhotoGroupNum < READ_FRIENDS_PHOTO_GROUP_MAX_NUM) {
					Log.d(LOG_TAG, "cusor=" + curFriendsPhotoGroupCursor + ", id=" +
							metaNotDownloadedPhotoGroupIds.toArray()[curFriendsPhotoGroupCursor]);
					// The id is taken before the thread starts, as the cursor may change before it
					// runs. The cursor must still stay unchanged until
					// ReadFriendsPhotoGroupMetaCallback fires, or the wrong id is shown.
					final long photoGroupId = Long.parseLong(metaNotDownloadedPhotoGroupIds.toArray()[curFriendsPhotoGroupCursor].toString());
					new Thread() {
						public void run() {
							ReadFriendsPhotoGroupMetaCallback userCallback = 
									new ReadFriendsPhotoGroupMetaCallback(); 
							mMetaData.readFriendsPhotoGroupMeta(photoGroupId, userCallback);
						}
					}.start();
				}
				else {
					Log.d(LOG_TAG, "update friends shared finished");
		    		// Undoing the decrement returns the cursor to the size it was computed from.
		    		curFriendsPhotoGroupCursor = curFriendsPhotoGroupCursor + 1;
		    		Message message = new Message();
		    		message.what = SEND_MESSAGE_FOR_UPDATE;
		    		handler.sendMessage(message);
				}
				break;
			case 1:
				Log.e(LOG_TAG, "ReadFriendsPhotoGroupIdsMeta failed");
				// Code 1 still posts, so the header spinner stops; other codes post nothing.
				handler.sendEmptyMessage(SEND_MESSAGE_FOR_UPDATE);
				break;
			}
		}
	}
	
	
	
	/**
	 * Handles the ids read started in onCreate: it splits the ids, deletes local groups no longer
	 * listed, then reads local groups from the largest id down with
	 * UpdateLocalPhotoGroupMetaCallback.
	 */
	public class FirstReadFriendsPhotoGroupIdsMetaCallback implements MelonMetaData.Callback {

		@Override
		public void complete(int errorCode) {
			switch (errorCode) {
			case 0:
				friendsPhotoGroupIds = mMetaData.GetFriendsPhotoGroupIds();
				TreeSet<Long> localFriendsPhotoGroupIds = new TreeSet<Long>(new RevertSort());
				mMetaData.refreshFriendPhotoGroupSubDir(localFriendsPhotoGroupIds);
				debugTreeSet("localFriendsPhotoGroupIds", localFriendsPhotoGroupIds);
				getLocalExistedPhotoGroupIds(friendsPhotoGroupIds, 
						localFriendsPhotoGroupIds, localExistedPhotoGroupIds, localNeedDeletePhotoGroupIds);
				getMetaDownloadedPhotoGroupIds(friendsPhotoGroupIds, localFriendsPhotoGroupIds,
						metaDownloadedPhotoGroupIds, metaNotDownloadedPhotoGroupIds);
				// 删除本地存在，但是在朋友照片组列表中不存在的照片组
				mMetaData.deleteNotExistedFriendPhotoGroupIds(localNeedDeletePhotoGroupIds);
				// 首次读取本地已有的metadata，最多读取3个
				localExistedPhotoGroupCursor = localExistedPhotoGroupIds.size();
				// Starting at size - 1 picks the largest local id; with no local groups the cursor
				// becomes -1, no read starts and no update message is posted here.
				localExistedPhotoGroupCursor = localExistedPhotoGroupCursor - 1;
				if (localExistedPhotoGroupCursor >= 0) {
					UpdateLocalPhotoGroupMetaCallback callback = new UpdateLocalPhotoGroupMetaCallback();
					mMetaData.readFriendsPhotoGroupMeta(
							Long.parseLong(localExistedPhotoGroupIds.toArray()[localExistedPhotoGroupCursor].toString()), callback);
				}
				break;
			case 1:
				Log.e(LOG_TAG, "FirstReadFriendsPhotoGroupIdsMetaCallback failed");
				// On failure only a log line is written; no update message is posted.
				break;
			}
		}
	}
	
	/**
	 * Chained after each fetch of a group that has no local folder: it marks the group at
	 * curFriendsPhotoGroupCursor as shown and moves down the set until
	 * READ_FRIENDS_PHOTO_GROUP_MAX_NUM groups are fetched.
	 */
	public class ReadFriendsPhotoGroupMetaCallback implements MelonMetaData.Callback {

		@Override
		public void complete(int errorCode) {
			switch (errorCode) {
			case 0:
				readFriendsPhotoGroupNum = readFriendsPhotoGroupNum + 1;
				// The id is read again through the cursor, so the cursor must not have moved since
				// the fetch started.
				showPhotoGroupIds.add(Long.parseLong(metaNotDownloadedPhotoGroupIds.toArray()[curFriendsPhotoGroupCursor].toString()));
				curFriendsPhotoGroupCursor = curFriendsPhotoGroupCursor - 1;
				if (curFriendsPhotoGroupCursor >= 0
						&& readFriendsPhotoGroupNum < READ_FRIENDS_PHOTO_GROUP_MAX_NUM) {
					Log.d(LOG_TAG, "cusor=" + curFriendsPhotoGroupCursor + ", id=" +
							metaNotDownloadedPhotoGroupIds.toArray()[curFriendsPhotoGroupCursor]);
					// This thread reads curFriendsPhotoGroupCursor when it runs, not when it is
					// created.
					new Thread() {
						public void run() {
							ReadFriendsPhotoGroupMetaCallback userCallback = 
									new ReadFriendsPhotoGroupMetaCallback(); 
							mMetaData.readFriendsPhotoGroupMeta(
									Long.parseLong(metaNotDownloadedPhotoGroupIds.toArray()[curFriendsPhotoGroupCursor].toString()), 
									userCallback);
						}
					}.start();
				}
				else {
					// update the friends shared
		    		Log.d(LOG_TAG, "update friends shared finished");
		    		// Example: not-downloaded {20,25}: id 25 is shown, the cursor goes from 1 to
		    		// 0, the count of 1 reaches the limit, and the cursor goes back to 1.
		    		curFriendsPhotoGroupCursor = curFriendsPhotoGroupCursor + 1;
		    		Message message = new Message();
		    		message.what = SEND_MESSAGE_FOR_UPDATE;
		    		handler.sendMessage(message);
				}
				break;
			case 1:
				Log.e(LOG_TAG, "ReadFriendsPhotoGroupMeta failed, curFriendsPhotoGroupCursor=" + curFriendsPhotoGroupCursor 
							+ ", readFriendsPhotoGroupNum=" + readFriendsPhotoGroupNum);
				Log.e(LOG_TAG, "update friends shared finished, ReadFriendsPhotoGroupMeta failed");
				// Failure still posts the update, so the pull-down spinner stops.
				handler.sendEmptyMessage(SEND_MESSAGE_FOR_UPDATE);
				break;
			}
		}
	}
	
	/**
	 * Chained after each pull-up read: it marks the local group at localExistedPhotoGroupCursor as
	 * shown and moves the cursor down; with a limit of 1, one success ends the chain.
	 */
	public class ReadLocalExistedPhotoGroupMetaCallback implements MelonMetaData.Callback {

		@Override
		public void complete(int errorCode) {
			switch (errorCode) {
			case 0:
				readLocalExistedPhotoGroupNum = readLocalExistedPhotoGroupNum + 1;
				showPhotoGroupIds.add(Long.parseLong(localExistedPhotoGroupIds.toArray()[localExistedPhotoGroupCursor].toString()));
				localExistedPhotoGroupCursor = localExistedPhotoGroupCursor - 1;
				if (localExistedPhotoGroupCursor >= 0
						&& readLocalExistedPhotoGroupNum < LOCAL_EXISTED_FRIENDS_PHOTO_GROUP_MAX_NUM) {
					Log.d(LOG_TAG, "cusor=" + localExistedPhotoGroupCursor + ", id=" +
							localExistedPhotoGroupIds.toArray()[localExistedPhotoGroupCursor]);
					new Thread() {
						public void run() {
							ReadLocalExistedPhotoGroupMetaCallback callback = 
									new ReadLocalExistedPhotoGroupMetaCallback(); 
							mMetaData.readFriendsPhotoGroupMeta(
									Long.parseLong(localExistedPhotoGroupIds.toArray()[localExistedPhotoGroupCursor].toString()), 
									callback);
						}
					}.start();
				}
				else {
					Log.d(LOG_TAG, "update local existed friends shared finished");
					// read local existed meta data from the local file
					mMetaData.readExistedFriendPhotoGroupMetaFromLocal(account, localExistedPhotoGroupIds);
					Message message = new Message();
		    		message.what = SEND_MESSAGE_FOR_UPDATE;
		    		handler.sendMessage(message);
				}
				break;
			case 1:
				Log.e(LOG_TAG, "ReadFriendsPhotoGroupMeta failed, localExistedPhotoGroupCursor=" + localExistedPhotoGroupCursor 
							+ ", readLocalExistedPhotoGroupNum=" + readLocalExistedPhotoGroupNum);
				Log.e(LOG_TAG, "update friends shared finished, ReadFriendsPhotoGroupMeta failed");
				handler.sendEmptyMessage(SEND_MESSAGE_FOR_UPDATE);
				break;
			}
		}
	}
	
	// 更新本地已经存在的照片组的metadata
	public class UpdateLocalPhotoGroupMetaCallback implements MelonMetaData.Callback {

		@Override
		public void complete(int errorCode) {
			switch (errorCode) {
			case 0:
				// Same steps as ReadLocalExistedPhotoGroupMetaCallback, but with the first-load
				// limit of 3. Example: local {3,5,8,12}: ids 12, 8 and 5 are shown and the count
				// hits 3 with the cursor at 1, so the first pull-up reads id 3.
				readLocalExistedPhotoGroupNum = readLocalExistedPhotoGroupNum + 1;
				showPhotoGroupIds.add(Long.parseLong(localExistedPhotoGroupIds.toArray()[localExistedPhotoGroupCursor].toString()));
				localExistedPhotoGroupCursor = localExistedPhotoGroupCursor - 1;
				if (localExistedPhotoGroupCursor >= 0
						&& readLocalExistedPhotoGroupNum < FRIST_READ_LOCAL_FRIENDS_PHOTO_GROUP_NUM) {
					Log.d(LOG_TAG, "cusor=" + localExistedPhotoGroupCursor + ", id=" +
							localExistedPhotoGroupIds.toArray()[localExistedPhotoGroupCursor]);
					new Thread() {
						public void run() {
							UpdateLocalPhotoGroupMetaCallback callback = 
									new UpdateLocalPhotoGroupMetaCallback(); 
							mMetaData.readFriendsPhotoGroupMeta(
									Long.parseLong(localExistedPhotoGroupIds.toArray()[localExistedPhotoGroupCursor].toString()), 
									callback);
						}
					}.start();
				}
				else {
					Log.d(LOG_TAG, "update local existed friends shared finished");
					// read local existed meta data from the local file
					mMetaData.readExistedFriendPhotoGroupMetaFromLocal(account, localExistedPhotoGroupIds);
					// Sets the friends cursor to the not-downloaded count and clears the local
					// count, so the first pull-up starts a fresh batch.
					curFriendsPhotoGroupCursor = metaNotDownloadedPhotoGroupIds.size();
					readLocalExistedPhotoGroupNum = 0;
					Message message = new Message();
		    		message.what = SEND_MESSAGE_FOR_UPDATE;
		    		handler.sendMessage(message);
				}
				break;
			case 1:
				Log.e(LOG_TAG, "ReadFriendsPhotoGroupMeta failed, curFriendsPhotoGroupCursor=" + curFriendsPhotoGroupCursor 
							+ ", readFriendsPhotoGroupNum=" + readFriendsPhotoGroupNum);
				Log.e(LOG_TAG, "update friends shared finished, ReadFriendsPhotoGroupMeta failed");
				// On failure nothing is posted, so this chain does not build the list.
				break;
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	
		PhotoGroupItem updatedPhotoGroupItem;
		int photoGroupItemNo;
		
		// Before the adapter exists the list has never been built, so the intent is ignored.
		if (intent != null && friendSharedPhotoAdapter != null) {
			updatedPhotoGroupItem = (PhotoGroupItem) intent.getSerializableExtra("PhotoGroupItem");
			// A photoGroupItemNo of -1 means no position was passed. Such an item, or one out of
			// range, or a row of another list (the search results) that holds another group here,
			// is not stored, but the adapter is still notified.
			photoGroupItemNo =  intent.getIntExtra("photoGroupItemNo", -1);
			if (photoGroupItemNo != -1 && photoGroupItemNo < friendSharedPhotoGroups.size()
					&& friendSharedPhotoGroups.get(photoGroupItemNo).getPhotoGroupId().equals(updatedPhotoGroupItem.getPhotoGroupId())) {
				friendSharedPhotoGroups.set(photoGroupItemNo, updatedPhotoGroupItem);
			}
			friendSharedPhotoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PhotoGroupItem updatedPhotoGroupItem;
		int photoGroupItemNo ;
		// Only RESULT_CANCELED carries an update; other result codes do nothing.
		switch (resultCode) {
		case RESULT_CANCELED:
			if (data != null) {
				updatedPhotoGroupItem = (PhotoGroupItem) data.getSerializableExtra("PhotoGroupItem");
				photoGroupItemNo =  data.getIntExtra("photoGroupItemNo", -1);
				// A valid index means the list has items, and only updateFriendsShared adds items,
				// after creating the adapter, so the adapter is not null here.
				if (photoGroupItemNo >= 0 && photoGroupItemNo < friendSharedPhotoGroups.size()) {
					friendSharedPhotoGroups.set(photoGroupItemNo, updatedPhotoGroupItem);
					friendSharedPhotoAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}
	// 处理消息
    private final Handler handler = new Handler() {
        // The handler is created with the activity on its thread, so updateFriendsShared touches
        // views there even when the message is posted from the worker threads the callbacks start.
        @Override
        public void handleMessage(Message msg) {
        	Log.d(LOG_TAG, "handlerMessage");
            switch (msg.what) {
                case SEND_MESSAGE_FOR_UPDATE:
                	updateFriendsShared();
                	break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
	
	
	/**
	 * 点击我的分享图标
	 * @param v
	 */
	public void clickMyShared(View v) {
        // Opens MainActivityMyShared; this activity stays on the back stack below it.
        Intent intent = new Intent(this, MainActivityMyShared.class);
        this.startActivity(intent);
	}
	
	/**
	 * 点击设置图标
	 * @param v
	 */
	public void clickSettings(View v) {
        Intent intent = new Intent(this, SettingsActivity.class);
        this.startActivity(intent); 
	}
}
