/*
 * Runs in the background to poll a server for push messages about shared photo groups and turn
 * each one into a status-bar notification. onStartCommand reads the endpoint, user id and token
 * from the start intent, loads the account's photo-group metadata, and starts two threads: one
 * sends a heartbeat carrying device and location data every five minutes, and one asks for pending
 * push messages every minute. Each message is routed by its type code to a handler. The handler
 * reloads the matching photo group through MelonMetaData, builds a notification whose tap opens
 * the friend-shared or my-shared activity, and then asks the server to erase that message. userId,
 * token, account, indexClient and mMetaData are shared by the threads and all callbacks, and must
 * be set by onStartCommand before the threads run.
 */
package com.evvidor.melonclient.messageservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evvidor.melonclient.FriendSharedPhotoGroup;
import com.evvidor.melonclient.MySharedPhotoGroup;
import com.evvidor.melonclient.R;
import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.photogroup.PhotoGroupItem;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.utils.Address;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class MessageService extends Service {

	static final String LOG_TAG = MessageService.class.getSimpleName();


	/**
	 * Both stay null until the first onStartCommand, which creates and starts them together;
	 * onStartCommand tests only messageThread to decide whether the pair already exists.
	 */
	private MessageThread messageThread = null;
	private HeartbeatThread heartbeatThread = null;
	
	private IndexClient indexClient;
	
	/**
	 * Read and written only through the public accessors at the end of the class; the message
	 * handling below uses mMetaData's maps instead.
	 */
	private HashMap<Long, PhotoGroupItem> photoGroupsMap;
		
	// my shared photo group click notification
	private Intent mySharedIntentForAddPraise = null;
	/**
	 * Each read-metadata callback overwrites these intent fields with the one it just built, so
	 * they hold only the most recent value. Because the request code of each PendingIntent is its
	 * notification id, earlier notifications keep their own intents.
	 */
	private PendingIntent mySharedPendingIntentForAddPraise = null;

	private Intent mySharedIntentForAddComment = null;
	private PendingIntent mySharedPendingIntentForAddComment = null;
	
	
	// friend shared photo group click notification
	private Intent friendSharedIntentForSharePhotoGroup = null;
	private PendingIntent friendSharedPendingIntentForSharePhotoGroup = null;
	
	private Intent friendSharedIntentForAddPhoto = null;
	private PendingIntent friendSharedPendingIntentForAddPhoto = null;
	
	/**
	 * Values of the "type" field in each pushed message; processPushMessage dispatches on them,
	 * and any other value is only logged.
	 */
	static final int kSharePhotoGroup = 1;
	static final int kAddPhoto = 2;
	static final int kAddPraise = 3;
	static final int kAddComment = 4;
	
	
	// get from intent
	private String endPoint;	// 服务端的ip:port
	/**
	 * userId and token are copied into every heartbeat, poll and erase request. They are replaced
	 * on each onStartCommand, so the threads read whatever the last start delivered.
	 */
	private String userId;
	private String token;
	private String account;
	
	private MelonMetaData mMetaData;
	
	/**
	 * Supplies one notification id per pushed message, starting at 1000 and never reset while the
	 * service lives. New notifications are therefore added beside older ones rather than replacing
	 * them.
	 */
	private AtomicInteger messageNotificationID = new AtomicInteger(1000);
	private NotificationManager messageNotificatioManager = null;

	/**
	 * Template notifications built once by initNotifications. Each callback rewrites the text and
	 * tap intent of the matching template just before posting it under a fresh id.
	 */
	private Notification sharedPhotoGroupNotification = null;
	private Notification addPhotoNotification = null;
	private Notification addCommentNotification = null;
	private Notification addPraiseNotification = null;
	
	private LoginClient loginClient;
	
	/**
	 * The IndexClient reports the heartbeat result as an integer in which zero means success;
	 * either outcome is only logged, and nothing is retried outside the normal five-minute cycle.
	 */
	private class HeartbeatCallback implements IndexClient.Callback {

		@Override
		public void complete(int error_code) {
			if (error_code == 0) {
				onHeartbeatSuccess();
			} else {
				onHeartbeatFailed(error_code);
			}
		}

	};
	
	private void onHeartbeatSuccess() {
		Log.d(LOG_TAG, "Heartbeat success");
	}

	private void onHeartbeatFailed(int error_code) {
		Log.d(LOG_TAG, "Heartbeat failed");
	}
	
	/**
	 * Sends a heartbeat with device, screen and last-known location data. The location comes from
	 * a listener registered when the thread object is constructed, not when it starts running.
	 */
	public class HeartbeatThread extends Thread {
		
		/**
		 * Cleared by onDestroy; the loop tests it only between iterations, so a sleep already in
		 * progress runs to its end first.
		 */
		public volatile boolean isRunning = true;
		
		/**
		 * Volatile because the location listener writes these values while the heartbeat thread
		 * reads them. Until the first fix arrives, all three are sent as 0.
		 */
		private volatile double mLongitude = 0;	// 经度
		private volatile double mLatitude = 0;	// 纬度
		private volatile double mAltitude = 0;	// 海拔
		private LocationListener locationListener;	// removed when the service is destroyed
		
		/**
		 * The listener is registered on the thread that calls this constructor; onStartCommand
		 * calls it on the service's main thread, whose Looper then delivers the location updates.
		 */
		public HeartbeatThread() {
			getLocation();	
		}
		
		@Override
		public void run() {

			// The first heartbeat goes out as soon as the thread starts. After that the thread
			// sleeps 1000 * 60 * 5 = 300,000 ms, that is, five minutes, between heartbeats.
			while (isRunning) {
				try {
					
					sendHeartbeat();
				
					Thread.sleep(1000 * 60 * 5);
					
				} catch (InterruptedException e) {
					// An interrupt only logs here. The loop continues unless isRunning has also
					// been cleared.
					Log.e(LOG_TAG, "HeartbeatThread exception", e);
				} 
			}
		}

		/**
		 * Fills the caller's map with the device fields common to every heartbeat. Keys that
		 * sendHeartbeat adds afterwards are placed in the same map.
		 */
		private void getHeartbeatBasicInfo(Map<String, Object> basicInfo) {
			basicInfo.put("device_type", Build.MODEL);
			basicInfo.put("os_type", "android");
			basicInfo.put("os_version", Build.VERSION.RELEASE);
			basicInfo.put("client_version", getVersion());
			basicInfo.put("longitude", this.mLongitude);
			basicInfo.put("latitude", this.mLatitude);
			basicInfo.put("altitude", this.mAltitude);
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  	
			Display display = wm.getDefaultDisplay();  

			// Display.getSize writes the usable display size in pixels into the Point, so the
			// reported width and height follow the current orientation.
			Point pt = new Point();
			display.getSize(pt);
		    		
			basicInfo.put("screen_width", pt.x);
			basicInfo.put("screen_height", pt.y);
			// The scale is always sent as 0.0, and the development flag is always sent as false.
			basicInfo.put("screen_scale", (double)(0));
			basicInfo.put("is_develop_version", false);	
		}
	
		/**
		 * Reads versionName from this app's own PackageInfo. Any failure is logged and yields an
		 * empty string, so the heartbeat still sends a client_version key.
		 */
		public String getVersion() {

	        try {
	            PackageManager manager = getPackageManager();
	            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
	            String version = info.versionName;
	            return version;
	        } catch (Exception e) {
	            Log.e(LOG_TAG, "not found version name");
	            return "";
	        }   
		}
		
		
		/**
		 * Uses only the network provider, with a minimum time of 0 and a minimum distance of 0, so
		 * every update that provider delivers overwrites the three fields. The listener is kept in
		 * locationListener so that onDestroy can unregister that same instance.
		 */
		public void getLocation() {
			LocationManager locationManager;
			String context = Context.LOCATION_SERVICE;

			locationManager = (LocationManager) getSystemService(context);
			String provider = LocationManager.NETWORK_PROVIDER;		
			locationManager.requestLocationUpdates(provider, 0, 0, locationListener = new LocationListener() {
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					
				}
				
				@Override
				public void onProviderEnabled(String provider) {
					
				}
				
				@Override
				public void onProviderDisabled(String provider) {
					
				}
				
				@Override
				public void onLocationChanged(Location location) {
	
					mLatitude = location.getLatitude();
					mLongitude = location.getLongitude();
					mAltitude = location.getAltitude();
				}
			});
		}	
		
		/**
		 * Builds the request map, converts it to a JSONObject with json-lib and hands it to
		 * IndexClient together with a fresh HeartbeatCallback. The method returns without waiting
		 * for the reply.
		 */
		public void sendHeartbeat() {
			Map<String, Object> map = new HashMap<String, Object>();
			getHeartbeatBasicInfo(map);
					
			map.put("Melon-Proto", "HeartbeatRequest");
			
			map.put("user_id", userId);
			map.put("token", token);

			JSONObject jsonObj = JSONObject.fromObject(map);
					
			Log.d(LOG_TAG, "sendHeartbeat, userId="+userId+", endPoint="+endPoint);
			indexClient.HeartbeatWithCallback(jsonObj, new HeartbeatCallback());
		}
		
	}
	

	/**
	 * Polls for push messages once a minute. Replies arrive through GetPushMessageCallback, which
	 * calls onGetPushMessageSuccess.
	 */
	public class MessageThread extends Thread {
		
		public volatile boolean isRunning = true;
	
		public MessageThread() {
		}
		
		@Override
		public void run() {

			while (isRunning) {
				try {
				
					// The thread sleeps before polling, so the first request goes out one minute
					// after start. An interrupt that also clears isRunning ends the loop without
					// another poll.
					Thread.sleep(1000 * 60);
					
					getServerMessage();
    				
				} catch (InterruptedException e) {
					Log.e(LOG_TAG, "MessageThread exception", e);
				} 
			}
		}
		
		
		/**
		 * Passes a fixed address to Address.DomainToHost and turns a null or empty result into an
		 * empty string, so callers never receive null.
		 */
		public String resolveDomainName() {
			
			String DomainName = "http://push-server.example:10000";
	    	
			String domianName = Address.DomainToHost(DomainName);
			if( domianName == null || domianName.isEmpty()){	    			
				domianName = "";
			}
	    	
			return domianName;
		} 
		
		public void updatePhotoGroupMeta() {
		}
		
		/**
		 * Sends only the proto name, user id and token. The message list itself is read back from
		 * indexClient in onGetPushMessageSuccess, not from the callback argument.
		 */
		public void getServerMessage() {
	    	  		
			Map<String, Object> map = new HashMap<String, Object>();
					
			map.put("Melon-Proto", "GetPushMessageRequest");
			
			map.put("user_id", userId);
			map.put("token", token);

			JSONObject jsonObj = JSONObject.fromObject(map);
					
			Log.d(LOG_TAG, "getServerMessage, userId="+userId+", endPoint="+endPoint);
			indexClient.GetPushMessageWithCallback(jsonObj, new GetPushMessageCallback());	
		}
				 		
	}
	
	/**
	 * Builds the four notification templates with the same icon, ticker and default sound.
	 * onStartCommand calls this before starting the threads, so every callback finds the templates
	 * already in place.
	 */
	void initNotifications() {
		sharedPhotoGroupNotification = new Notification();
		sharedPhotoGroupNotification.icon = R.drawable.icon;
		sharedPhotoGroupNotification.tickerText = "新消息";
		sharedPhotoGroupNotification.defaults = Notification.DEFAULT_SOUND;
		
		addPhotoNotification = new Notification();
		addPhotoNotification.icon = R.drawable.icon;
		addPhotoNotification.tickerText = "新消息";
		addPhotoNotification.defaults = Notification.DEFAULT_SOUND;
		
		addCommentNotification = new Notification();
		addCommentNotification.icon = R.drawable.icon;
		addCommentNotification.tickerText = "新消息";
		addCommentNotification.defaults = Notification.DEFAULT_SOUND;
		
		addPraiseNotification = new Notification();
		addPraiseNotification.icon = R.drawable.icon;
		addPraiseNotification.tickerText = "新消息";
		addPraiseNotification.defaults = Notification.DEFAULT_SOUND;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOG_TAG, "onBind, endpoint="+intent.getStringExtra("endpoint"));
		
		return null;
	}
    

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        
		Bundle bundle = intent.getExtras();	
		
		endPoint = bundle.getString("endpoint");
		userId = bundle.getString("userid");
		token = bundle.getString("token");
		account = bundle.getString("account");
		
		// endpoint holds host and port only, so the scheme is added here to form the base URL for
		// IndexClient.
		String url = "http://"+endPoint;
		
		indexClient = IndexClient.GetInstance(url);
		
		initNotifications();
		messageNotificatioManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);	
		
		// update account info
        account = AppConfig.getAccountName(this);
        
        mMetaData = MelonMetaData.GetInstance(account);
        
        Log.d(LOG_TAG, "before readFriendPhotoGroupMeta, mMetaData.GetFriendsPhotoGroupMap() size="+mMetaData.GetFriendsPhotoGroupMap().size());        
        // Both maps are loaded from local storage before the threads start, so the first lookups
        // in the callbacks can succeed. The size logs show how much each read added.
        mMetaData.readFriendPhotoGroupMetaFromLocal(account, false);        
        Log.d(LOG_TAG, "after readFriendPhotoGroupMeta, mMetaData.GetFriendsPhotoGroupMap() size="+mMetaData.GetFriendsPhotoGroupMap().size());
        
        Log.d(LOG_TAG, "before readMyPhotoGroupMeta, mMetaData.GetMyPhotoGroupMap() size="+mMetaData.GetMyPhotoGroupMap().size());        
        mMetaData.readMyPhotoGroupMeta(account, false);
        Log.d(LOG_TAG, "after readMyPhotoGroupMeta, mMetaData.GetMyPhotoGroupMap() size="+mMetaData.GetMyPhotoGroupMap().size());
        
        Log.d(LOG_TAG, "mMetaData.GetFriendsPhotoGroupMap() size="+mMetaData.GetFriendsPhotoGroupMap().size()+", mMetaData.GetMyPhotoGroupMap() size="+mMetaData.GetMyPhotoGroupMap().size());
		
		
        
	    // Both the friends' list and SystemConfig start the service: a later start keeps the running threads.
	    if (messageThread == null) {
	    messageThread = new MessageThread();
	    messageThread.isRunning = true;
	    messageThread.start();

	    heartbeatThread = new HeartbeatThread();
	    heartbeatThread.isRunning = true;
	    heartbeatThread.start();
	    }
	    
		// A restart after the process was killed gets this intent again, not a null one.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "message service onDestroy!!!");

		messageThread.isRunning = false;
		messageThread.interrupt();	// wakes it from its minute's sleep, so that it polls no more
		// The heartbeat thread is not interrupted, so its loop ends only after the current
		// five-minute sleep. The listener passed to removeUpdates is the same instance that was
		// registered in getLocation.
		if (heartbeatThread != null) {
			heartbeatThread.isRunning = false;
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(heartbeatThread.locationListener);
		}
		
		super.onDestroy();
	}
	
	
	
	/**
	 * Reads the latest list that indexClient holds and walks its "msgs" array in order. Every
	 * entry takes the next notification id before dispatch, even when its handler later posts
	 * nothing.
	 */
	private void onGetPushMessageSuccess() {

		String msgId;
		int type;
		
    	JSONObject pushMessageListJsonObj = indexClient.GetCurPushMessageListJsonObj();
    	// A missing or JSON-null list and an empty array are both logged and treated as "nothing
    	// to do".
    	if(pushMessageListJsonObj == null || pushMessageListJsonObj.isNullObject()) {
    		Log.d(LOG_TAG, "onGetPushMessageSuccess, pushMessageListJsonObj is null");
		} else {  	
			JSONArray pushMessageArray = pushMessageListJsonObj.getJSONArray("msgs");
			if(pushMessageArray.size() == 0) {
				Log.d(LOG_TAG, "onGetPushMessageSuccess, push msg is empty");
			} else {
						    		
				// For example, three messages in one poll with the counter at 1000 receive ids
				// 1000, 1001 and 1002, and the next poll starts at 1003. getAndIncrement returns
				// the old value and advances the counter in one step.
				for(int i=0; i<pushMessageArray.size(); i++) {
					JSONObject pushMessageJsonObj = (JSONObject)(pushMessageArray.get(i));
					type = pushMessageJsonObj.getInt("type");
					msgId = pushMessageJsonObj.getString("msg_id");
			    	
					Log.d(LOG_TAG, "before processPushMessage, messageNotificationID="+messageNotificationID.get()); 
					processPushMessage(type, pushMessageJsonObj, msgId, messageNotificationID.getAndIncrement());
					Log.d(LOG_TAG, "after processPushMessage, messageNotificationID="+messageNotificationID.get()); 
			    		
					Log.d(LOG_TAG, "onGetPushMessageSuccess, get push message, type="+type);
				}
			}
		}
	}

	
	/**
	 * Zero means the poll succeeded; any other code is turned into text and logged by
	 * onGetPushMessageFailed.
	 */
	private class GetPushMessageCallback implements IndexClient.Callback {
	    
		@Override
	    public void complete(int error_code) {
			if (error_code == 0) {
				onGetPushMessageSuccess();
			} else {
				onGetPushMessageFailed(error_code);
			}
		}
	}	
		
	/**
	 * Handles type 1, a friend sharing a photo group with this user. It pulls the group fields
	 * from share_photo_group_msg.photo_group and then fetches that group's metadata
	 * asynchronously; the notification itself is built in the callback.
	 */
	private void processSharePhotoGroupMesssage(JSONObject pushMessageJsonObj, String msgId, int notificationId) {
		
		JSONObject sharePhotoGroupMsgJsonObj = (JSONObject)pushMessageJsonObj.get("share_photo_group_msg");
		if(sharePhotoGroupMsgJsonObj == null) {
			Log.d(LOG_TAG, "processSharePhotoGroupMesssage, push message field share_photo_group_msg is null, pushMessage="+pushMessageJsonObj.toString());
		} else {
			
			JSONObject photoGroupJsonObj = (JSONObject)sharePhotoGroupMsgJsonObj.get("photo_group");
			// The id arrives as a string and is parsed with Long.parseLong, which throws
			// NumberFormatException if the string is not numeric.
			long photoGroupId = Long.parseLong(photoGroupJsonObj.getString("photo_group_id"));
			String photoGroupName = photoGroupJsonObj.getString("photo_group_name");
			String photoGroupDescr = photoGroupJsonObj.getString("photo_group_descr");
			String ownerPhone = photoGroupJsonObj.getString("owner_phone");
			// A share whose owner phone equals this account is the user's own action; it is erased
			// on the server and never shown.
			if(account.equals(ownerPhone)) {
				Log.d(LOG_TAG, "processSharePhotoGroupMesssage, share photo group, account == ownerPhone");
				this.clearRemotePushMessage(msgId);
			} else {
					String ownerNickName = photoGroupJsonObj.getString("owner_nick_name");
					
					// The name shown in the notification is the owner's nickname when it is
					// non-empty, otherwise the owner's phone number.
					if(!ownerNickName.isEmpty())
						ownerPhone = ownerNickName;
					
					ReadFriendsPhotoGroupMetaForSharePhotoGroupCallback userCallback = new ReadFriendsPhotoGroupMetaForSharePhotoGroupCallback(this, photoGroupId, msgId, notificationId, ownerPhone, photoGroupName, photoGroupDescr);
					
					mMetaData.readFriendsPhotoGroupMeta(photoGroupId, userCallback);	
			}
		}
	}
		
    /**
     * Carries everything the share notification needs across the asynchronous metadata read. On
     * success it posts the notification and only then erases the message.
     */
    public class ReadFriendsPhotoGroupMetaForSharePhotoGroupCallback implements MelonMetaData.Callback {
    	
    	private long photoGroupId;
    	private String msgId;
    	private Service service;
    	private int notificationId;
    	
    	private String ownerPhone;
    	private String photoGroupName;
    	private String photoGroupDescr;
    	    	
    	ReadFriendsPhotoGroupMetaForSharePhotoGroupCallback(Service service, long photoGroupId, String msgId, int notificationId, String ownerPhone, String photoGroupName, String photoGroupDescr) {
    		this.service = service;
    		this.photoGroupId = photoGroupId;
    		this.msgId = msgId;  
    		this.notificationId = notificationId;
    		
    		this.ownerPhone = ownerPhone;
    		this.photoGroupName = photoGroupName;
    		this.photoGroupDescr = photoGroupDescr;
    	}
    	
		@Override
		public void complete(int error_code) {
			switch(error_code) {
				case MelonMetaData.GetMetaDataErrorCode.kSuccess:
					// Reloads the local metadata before the lookup, so the group that
					// readFriendsPhotoGroupMeta just fetched can be found in the friends map.
					mMetaData.updateMetaDataFromLocal(account, false);
					
					PhotoGroupItem photoGroupItem = mMetaData.GetFriendsPhotoGroupMap().get(photoGroupId);
					// If the group is still missing, the known friend group ids are logged for
					// comparison. No notification is posted and no erase request is sent for this
					// message.
					if(photoGroupItem == null) {
						Log.e(LOG_TAG, "processSharePhotoGroupMesssage, push shared photo group message, photo group item is null"+
								", photGroupId="+photoGroupId+", mMetaData.GetFriendsPhotoGroupMap() size="+mMetaData.GetFriendsPhotoGroupMap().size());
						// debug info
						Iterator<Map.Entry<Long, PhotoGroupItem>> photoGroupIter = mMetaData.GetFriendsPhotoGroupMap().entrySet().iterator();
						while(photoGroupIter.hasNext()) {	
							Log.d(LOG_TAG, "friend photo group id="+photoGroupIter.next().getKey());
						}			
					} else {
						Log.d(LOG_TAG, "processSharePhotoGroupMesssage, photoGroupItem debuginfo="+photoGroupItem.debugInfo());
				
						// The group's position in the friends list travels to
						// FriendSharedPhotoGroup as photoGroupItemNo, beside the serialized item,
						// the message id and the notification id.
						int photoGroupItemNo = mMetaData.getFriendPhotoGroupItemIndex(photoGroupId);
						
						Bundle bundle = new Bundle();
						bundle.putString("token", token);
						bundle.putInt("photoGroupItemNo", photoGroupItemNo);
						bundle.putSerializable("PhotoGroupItem", photoGroupItem);
						bundle.putString("msgId", msgId);
						bundle.putInt("notificationId", notificationId);
						
						friendSharedIntentForSharePhotoGroup = new Intent(service, FriendSharedPhotoGroup.class);
						friendSharedIntentForSharePhotoGroup.putExtras(bundle);
						// Using notificationId as the request code keeps each notification's
						// PendingIntent distinct. FLAG_UPDATE_CURRENT then refreshes the extras if
						// an intent with the same code already exists.
						friendSharedPendingIntentForSharePhotoGroup = PendingIntent.getActivity(service, notificationId, friendSharedIntentForSharePhotoGroup, 
								PendingIntent.FLAG_UPDATE_CURRENT);
		    			
		                StringBuilder description = new StringBuilder();
		                // The text reads owner, the share phrase, the group name in brackets, then
		                // a comma and the description; for example an owner with nickname Ann and
		                // group Trip gives Ann…[Trip], followed by the description.
		                description.append(this.ownerPhone).append("分享相片组[").append(photoGroupName).append("]").append(", ").append(photoGroupDescr);
		                sharedPhotoGroupNotification.setLatestEventInfo(MessageService.this, "新消息", description.toString(), friendSharedPendingIntentForSharePhotoGroup);
		    			messageNotificatioManager.notify(notificationId, sharedPhotoGroupNotification);
					
						// The erase request is sent only after the notification has been posted.
						clearRemotePushMessage(msgId);
					}
					break;
				// A failed metadata read is only logged. The message is not erased, and the
				// notification id it used is not returned to the counter.
				case MelonMetaData.GetMetaDataErrorCode.kFail:
					Log.e(LOG_TAG, "update friends shared finished, ReadFriendsPhotoGroupMeta failed");
					break;
				default:
					break;
			}
		}  	
    }
    
	/**
	 * Handles type 2, a photo added to a friend's group. It follows the same path as a share, and
	 * also reads the photo name from add_photo_msg.photo.name for the notification text.
	 */
	private void processAddPhotoMessage(JSONObject pushMessageJsonObj, String msgId, int notificationId) {
		JSONObject addPhotoMsgJsonObj = (JSONObject)pushMessageJsonObj.get("add_photo_msg");
		if(addPhotoMsgJsonObj == null) {
			Log.d(LOG_TAG, "processAddPhotoMessage, push message field add_photo_msg is null, pushMessage="+pushMessageJsonObj.toString());
		} else {
			JSONObject photoGroupJsonObj = (JSONObject)addPhotoMsgJsonObj.get("photo_group");
			long photoGroupId = Long.parseLong(photoGroupJsonObj.getString("photo_group_id"));
			String photoGroupName = photoGroupJsonObj.getString("photo_group_name");
			String ownerPhone = photoGroupJsonObj.getString("owner_phone");
			// The user's own uploads are erased on the server without being shown.
			if(account.equals(ownerPhone)) {
				Log.d(LOG_TAG, "processAddPhotoMessage, add photo, account == ownerPhone"+", ownerPhone="+ownerPhone);
				this.clearRemotePushMessage(msgId);
			} else {
					String ownerNickName = photoGroupJsonObj.getString("owner_nick_name");
					if(!ownerNickName.isEmpty())
						ownerPhone = ownerNickName;
	    			
	    			String photoName = ((JSONObject)addPhotoMsgJsonObj.get("photo")).getString("name");
	    			
	    			// The callback receives the group name and photo name because the later
	    			// metadata lookup gives only the PhotoGroupItem.
	    			ReadFriendsPhotoGroupMetaForAddPhotoCallback userCallback = new ReadFriendsPhotoGroupMetaForAddPhotoCallback(this, photoGroupId, msgId, notificationId, ownerPhone, photoGroupName, photoName);
	    			
	    			mMetaData.readFriendsPhotoGroupMeta(photoGroupId, userCallback);
			}
		}
	}
	
    /**
     * Same flow as the share callback: reload the local metadata, find the group in the friends
     * map, post the notification that opens FriendSharedPhotoGroup, then erase the message.
     */
    public class ReadFriendsPhotoGroupMetaForAddPhotoCallback implements MelonMetaData.Callback {
    	
    	private long photoGroupId;
    	private String msgId;
    	
    	private Service service;
    	private int notificationId;
    	
    	private String ownerPhone;
    	private String photoGroupName;
    	private String photoName;
    	
    	ReadFriendsPhotoGroupMetaForAddPhotoCallback(Service service, long photoGroupId, String msgId, int notificationId, String ownerPhone, String photoGroupName, String photoName) {
    		this.service = service;
    		this.photoGroupId = photoGroupId;
    		this.msgId = msgId;  
    		this.notificationId = notificationId;
    		
    		this.ownerPhone = ownerPhone;
    		this.photoGroupName = photoGroupName;
    		this.photoName = photoName;
    	}
    	
		@Override
		public void complete(int error_code) {
			switch(error_code) {
				case MelonMetaData.GetMetaDataErrorCode.kSuccess:
					mMetaData.updateMetaDataFromLocal(account, false);
					
					// A null result skips both the notification and the erase.
					PhotoGroupItem photoGroupItem = mMetaData.GetFriendsPhotoGroupMap().get(photoGroupId);
					if(photoGroupItem == null) {
						Log.d(LOG_TAG, "processAddPhotoMessage, push add photo message, photo group item is null, photoGroupId="+photoGroupId+
								", mMetaData.GetFriendsPhotoGroupMap() size="+mMetaData.GetFriendsPhotoGroupMap().size());
						// debug info
						Iterator<Map.Entry<Long, PhotoGroupItem>> photoGroupIter = mMetaData.GetFriendsPhotoGroupMap().entrySet().iterator();
						while(photoGroupIter.hasNext()) {	
							Log.d(LOG_TAG, "friend photo group id="+photoGroupIter.next().getKey());
						}
					} else {
						Log.d(LOG_TAG, "processAddPhotoMessage, photoGroupItem debuginfo="+photoGroupItem.debugInfo());				
		
						int photoGroupItemNo = mMetaData.getFriendPhotoGroupItemIndex(photoGroupId);
						
						Bundle bundle = new Bundle();
						bundle.putString("token", token);
						bundle.putInt("photoGroupItemNo", photoGroupItemNo);
						bundle.putSerializable("PhotoGroupItem", photoGroupItem);
						bundle.putString("msgId", msgId);
						bundle.putInt("notificationId", notificationId);
						
						friendSharedIntentForAddPhoto = new Intent(service, FriendSharedPhotoGroup.class);
						friendSharedIntentForAddPhoto.putExtras(bundle);
						// The request code is again the notification id, so this tap intent does
						// not overwrite those of earlier add-photo notifications.
						friendSharedPendingIntentForAddPhoto = PendingIntent.getActivity(service, notificationId, friendSharedIntentForAddPhoto, 
								PendingIntent.FLAG_UPDATE_CURRENT);
	
		    			// String.valueOf turns a null ownerPhone into the text "null" instead of
		    			// throwing, before the photo and group names are appended.
		    			addPhotoNotification.setLatestEventInfo(MessageService.this, "新消息", new StringBuilder(String.valueOf(this.ownerPhone)).append("添加新相片["+photoName+"]到相片组["+this.photoGroupName+"]").toString(), friendSharedPendingIntentForAddPhoto);
						messageNotificatioManager.notify(notificationId, addPhotoNotification);
						
						clearRemotePushMessage(msgId);
					}
					break;
				case MelonMetaData.GetMetaDataErrorCode.kFail:
					Log.e(LOG_TAG, "update friends shared finished, ReadFriendsPhotoGroupMeta failed");
					break;
				default:
					break;
			}
		}  	
    }
    
    /**
     * Handles type 4, a comment on one of the user's own groups. The actor here is the commenter
     * (comment.user_phone), not the group owner, and the metadata is read from the user's own
     * groups.
     */
    private void processAddComment(JSONObject pushMessageJsonObj, String msgId, int notificationId) {
		JSONObject addCommentMsgJsonObj = (JSONObject)pushMessageJsonObj.get("add_comment_msg");
		if(addCommentMsgJsonObj == null) {
			Log.d(LOG_TAG, "processAddComment, push message field add_comment_msg is null, pushMessage="+pushMessageJsonObj.toString());
		} else {
			JSONObject photoGroupJsonObj = (JSONObject)addCommentMsgJsonObj.get("photo_group");
			long photoGroupId = Long.parseLong(photoGroupJsonObj.getString("photo_group_id"));
			String photoGroupName = photoGroupJsonObj.getString("photo_group_name");
		
			JSONObject commentJsonObj = (JSONObject)addCommentMsgJsonObj.get("comment");
			String friendPhone = commentJsonObj.getString("user_phone");
			// A comment written by the user is erased on the server and not shown.
			if(account.equals(friendPhone)) {
				Log.d(LOG_TAG, "processAddComment, add comment, account == friendPhone");
				this.clearRemotePushMessage(msgId);
			} else {
					String friendNickName = commentJsonObj.getString("user_nick_name");		
					if(!friendNickName.isEmpty())
						friendPhone = friendNickName;
	    			ReadMyPhotoGroupMetaForAddCommentCallback userCallback = new ReadMyPhotoGroupMetaForAddCommentCallback(this, photoGroupId, msgId, notificationId, photoGroupName, friendPhone);
	    			
	    			Log.d(LOG_TAG, "readMyPhotoGroupMeta start in ReadMyPhotoGroupMetaCallback");
	    			// Unlike the friend handlers, this reads the user's own group metadata, and
	    			// the callback looks the group up in GetMyPhotoGroupMap.
	    			mMetaData.readMyPhotoGroupMeta(photoGroupId, userCallback);	
			}
 		}
	}
																				
    /**
     * Posts the comment notification, which opens MySharedPhotoGroup with the item's index in the
     * user's own list, then erases the message.
     */
    public class ReadMyPhotoGroupMetaForAddCommentCallback implements MelonMetaData.Callback {
    	private long photoGroupId;
    	private String msgId;
    	private Service service;
    	private int notificationId;
    	private String photoGroupName;
    	private String friendPhone;
    	
    	ReadMyPhotoGroupMetaForAddCommentCallback(Service service, long photoGroupId, String msgId, int notificationId, String photoGroupName, String friendPhone) {
    		this.service = service;
    		this.photoGroupId = photoGroupId;
    		this.msgId = msgId;
    		this.notificationId = notificationId;
    		this.photoGroupName = photoGroupName;
    		this.friendPhone = friendPhone;
    	}
    	
		@Override
		public void complete(int error_code) {
			switch(error_code) {
				case MelonMetaData.GetMetaDataErrorCode.kSuccess:
					// The local metadata is reloaded first, so the freshly read group is visible
					// in the user's own map.
					mMetaData.updateMetaDataFromLocal(account, false);
					
					PhotoGroupItem photoGroupItem = mMetaData.GetMyPhotoGroupMap().get(photoGroupId);
					// A missing group logs the user's own group ids, and no notification or erase
					// follows.
					if(photoGroupItem == null) {
						Log.d(LOG_TAG, "processAddComment, push add comment message, photo group item is null, photoGroupId="+photoGroupId+
								", mMetaData.GetMyPhotoGroupMap() size="+mMetaData.GetMyPhotoGroupMap().size());
						// debug info
						Iterator<Map.Entry<Long, PhotoGroupItem>> photoGroupIter = mMetaData.GetMyPhotoGroupMap().entrySet().iterator();
						while(photoGroupIter.hasNext()) {	
							Log.d(LOG_TAG, "my photo group id="+photoGroupIter.next().getKey());
						}
					} else {
						Log.d(LOG_TAG, "processAddComment, photoGroupItem debuginfo="+photoGroupItem.debugInfo());				
		
						int photoGroupItemNo = mMetaData.getMyPhotoGroupItemIndex(photoGroupId);
						
						Bundle bundle = new Bundle();
						bundle.putString("token", token);
						bundle.putInt("photoGroupItemNo", photoGroupItemNo);
						bundle.putSerializable("PhotoGroupItem", photoGroupItem);
						bundle.putString("msgId", msgId);
						bundle.putInt("notificationId", notificationId);
						
						mySharedIntentForAddComment = new Intent(service, MySharedPhotoGroup.class);
						mySharedIntentForAddComment.putExtras(bundle);
						// Request code equals notificationId, giving each comment notification its
						// own tap intent.
						mySharedPendingIntentForAddComment = PendingIntent.getActivity(service, notificationId, mySharedIntentForAddComment, 
								PendingIntent.FLAG_UPDATE_CURRENT);
	
						addCommentNotification.setLatestEventInfo(MessageService.this, "新消息", "相片组["+this.photoGroupName+"]有新评论，来自["+this.friendPhone+"]", mySharedPendingIntentForAddComment);
						messageNotificatioManager.notify(notificationId, addCommentNotification);
						Log.d(LOG_TAG, "@@@addCommentNotification, notificationId="+notificationId);							
						
						clearRemotePushMessage(msgId);
					}
					break;
				case MelonMetaData.GetMetaDataErrorCode.kFail:
					Log.e(LOG_TAG, "update my shared finished, ReadMyPhotoGroupMeta failed");
					break;
				default:
					break;
			}
		}  	
    }
	
    /**
     * Handles type 3, a praise on one of the user's own groups, with the praising user taken from
     * praise.user_phone.
     */
    private void processAddPraiseMessage(JSONObject pushMessageJsonObj, String msgId, int notificationId) {
    	JSONObject addPraiseJsonObj = (JSONObject)pushMessageJsonObj.get("add_praise_msg");
		if(addPraiseJsonObj == null) {
			Log.d(LOG_TAG, "processAddPraiseMessage, push message field add_praise_mesg is null, pushMessage="+pushMessageJsonObj.toString());
		} else {
			JSONObject photoGroupJsonObj = (JSONObject)addPraiseJsonObj.get("photo_group");
			long photoGroupId = Long.parseLong(photoGroupJsonObj.getString("photo_group_id"));
			String photoGroupName = photoGroupJsonObj.getString("photo_group_name");
					
			
			JSONObject praiseJsonObj = (JSONObject)addPraiseJsonObj.get("praise");
			String friendPhone = praiseJsonObj.getString("user_phone");
			// Praise given by the user is logged here and no callback is created for it.
			if(account.equals(friendPhone)) {
				Log.d(LOG_TAG, "processAddPraiseMessage, add praise, account == friendPhone");
			} else {
					// The nickname, when non-empty, replaces the phone number in the notification
					// text.
					String friendNickName = praiseJsonObj.getString("user_nick_name");	
					if(!friendNickName.isEmpty())
						friendPhone = friendNickName;
					
	    			ReadMyPhotoGroupMetaForAddPraiseCallback userCallback = new ReadMyPhotoGroupMetaForAddPraiseCallback(this, photoGroupId, msgId, notificationId, photoGroupName, friendPhone);

	    			Log.d(LOG_TAG, "readMyPhotoGroupMeta start in ReadMyPhotoGroupMetaCallback");
	    			mMetaData.readMyPhotoGroupMeta(photoGroupId, userCallback);	
			}
		}
	}
	
    /**
     * Same flow as the comment callback, except that the add-praise template and text are used.
     */
    public class ReadMyPhotoGroupMetaForAddPraiseCallback implements MelonMetaData.Callback {
    	private long photoGroupId;
    	private String msgId;
    	private Service service;
    	private int notificationId;
    	private String photoGroupName;
    	private String friendPhone;
    	
    	ReadMyPhotoGroupMetaForAddPraiseCallback(Service service, long photoGroupId, String msgId, int notificationId, String photoGroupName, String friendPhone) {
    		this.service = service;
    		this.photoGroupId = photoGroupId;
    		this.msgId = msgId;
    		this.notificationId = notificationId;
    		this.photoGroupName = photoGroupName;
    		this.friendPhone = friendPhone;
    	}
    	
		@Override
		public void complete(int error_code) {
			switch(error_code) {
				case MelonMetaData.GetMetaDataErrorCode.kSuccess:
					// The local metadata is reloaded so the group just read is visible in the
					// user's own map.
					mMetaData.updateMetaDataFromLocal(account, false);
					
					PhotoGroupItem photoGroupItem = mMetaData.GetMyPhotoGroupMap().get(photoGroupId);
					if(photoGroupItem == null) {
						Log.d(LOG_TAG, "processAddPraiseMessage, push add praise message, photo group item is null, photoGroupId="+photoGroupId+
								", mMetaData.GetMyPhotoGroupMap() size="+mMetaData.GetMyPhotoGroupMap().size());
						// debug info
						Iterator<Map.Entry<Long, PhotoGroupItem>> photoGroupIter = mMetaData.GetMyPhotoGroupMap().entrySet().iterator();
						while(photoGroupIter.hasNext()) {	
							Log.d(LOG_TAG, "my photo group id="+photoGroupIter.next().getKey());
						}
					} else {
						Log.d(LOG_TAG, "processAddPraiseMessage, photoGroupItem debuginfo="+photoGroupItem.debugInfo());				
		
						int photoGroupItemNo = mMetaData.getMyPhotoGroupItemIndex(photoGroupId);
						
						Bundle bundle = new Bundle();
						bundle.putString("token", token);
						bundle.putInt("photoGroupItemNo", photoGroupItemNo);
						bundle.putSerializable("PhotoGroupItem", photoGroupItem);
						bundle.putString("msgId", msgId);
						bundle.putInt("notificationId", notificationId);
						
						mySharedIntentForAddPraise = new Intent(service, MySharedPhotoGroup.class);
						mySharedIntentForAddPraise.putExtras(bundle);
						// The notification id doubles as the PendingIntent request code, so
						// earlier praise notifications keep their own tap intents.
						mySharedPendingIntentForAddPraise = PendingIntent.getActivity(service, notificationId, mySharedIntentForAddPraise, 
								PendingIntent.FLAG_UPDATE_CURRENT);
	
						addPraiseNotification.setLatestEventInfo(MessageService.this, "新消息", "相片组["+this.photoGroupName+"]有点赞，来自["+this.friendPhone+"]", mySharedPendingIntentForAddPraise);
						messageNotificatioManager.notify(notificationId, addPraiseNotification);
						Log.d(LOG_TAG, "@@@addPraiseNotification, notificationId="+notificationId);	
						
						clearRemotePushMessage(msgId);
					}
					break;
				case MelonMetaData.GetMetaDataErrorCode.kFail:
					Log.e(LOG_TAG, "update my shared finished, ReadMyPhotoGroupMeta failed");
					break;
				default:
					break;
			}
		}  	
    }
    
    /**
     * Maps type codes to handlers: 1 share, 2 add photo, 3 praise, 4 comment. An unknown type is
     * only logged, and the notification id reserved for it is left unused.
     */
    private void processPushMessage(int type, JSONObject pushMessageJsonObj, String msgId, int notificationId) {
    	switch(type) {
    		case kSharePhotoGroup:
    			this.processSharePhotoGroupMesssage(pushMessageJsonObj, msgId, notificationId);
				break;
    		case kAddPhoto:
    			this.processAddPhotoMessage(pushMessageJsonObj, msgId, notificationId);
    			break;
    		case kAddPraise:
    			processAddPraiseMessage(pushMessageJsonObj, msgId, notificationId);
				break;
    		case kAddComment:
    			processAddComment(pushMessageJsonObj, msgId, notificationId);
    			break;
			default:
				Log.e(LOG_TAG, "processPushMessage, not support push message type, type="+type+", msgId="+msgId+", notificationId="+notificationId);
				break;
    	}
    }
    
	private void onGetPushMessageFailed(int error_code) {
		Log.e(LOG_TAG, "onGetPushMessageFailed, get push message failed, error_code="+IndexClient.ErrorCodeToString(error_code));
	}
	
	/**
	 * Asks the server to erase one message. The id is wrapped in a one-element set under msg_ids,
	 * together with the same user id and token used for polling. The request is asynchronous, and
	 * its outcome is only logged.
	 */
	private void clearRemotePushMessage(String msgId) {
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("Melon-Proto", "ErasePushMessageRequest");
		
		Set<String> msgIds = new HashSet<String>();
		msgIds.add(msgId);
		map.put("msg_ids", msgIds);
		map.put("user_id", userId);
		map.put("token", token);
		
		JSONObject jsonObj = JSONObject.fromObject(map);
		
		Log.d(LOG_TAG, "clearRemotePushMessage, userId="+userId+", msgId="+msgId);
		indexClient.ErasePushMessageWithCallback(jsonObj, new ErasePushMessageCallback(msgId));
	}	

	private void onErasePushMessageSuccess(String msgId) {
		Log.d(LOG_TAG, "onErasePushMessageSuccess, erase push message success, msgId="+msgId);
	}
	
	private void onErasePushMessageFailed(int error_code) {
		Log.e(LOG_TAG, "onErasePushMessageFailed, erase push message failed, error_code="+IndexClient.ErrorCodeToString(error_code));
	}
	
	/**
	 * Keeps the message id so that a successful erase can be logged against it; a failure logs
	 * only the error code.
	 */
	private class ErasePushMessageCallback implements IndexClient.Callback {
		private String msgId;
		
		ErasePushMessageCallback(String msgId) {
			this.msgId = msgId;
		}
	    
		@Override
	    public void complete(int error_code) {
			if (error_code == 0) {
				onErasePushMessageSuccess(msgId);
			} else {
				onErasePushMessageFailed(error_code);
			}
		}
	}	
    
    
	/**
	 * Plain accessors for fields that nothing else in this class reads or writes.
	 */
	public HashMap<Long, PhotoGroupItem> getPhotoGroupsMap() {
		return photoGroupsMap;
	}
	public void setPhotoGroupsMap(HashMap<Long, PhotoGroupItem> photoGroupsMap) {
		this.photoGroupsMap = photoGroupsMap;
	}
	public LoginClient getLoginClient() {
		return loginClient;
	}
	public void setLoginClient(LoginClient loginClient) {
		this.loginClient = loginClient;
	}
    
}
