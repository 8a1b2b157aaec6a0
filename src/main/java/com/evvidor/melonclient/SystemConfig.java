/*
 * Settings screen that keeps two user preferences, Wi-Fi-only image transfer and new-message
 * notification, in step across its switches, the MyApplication flags and the server-side self
 * profile. onCreate starts an asynchronous settings read, and ReadMySettingsCallback later fills
 * the switches and only then captures the profile JSON, so setSystemConfig sends nothing before
 * that read succeeds. Each switch change updates the application flag and sends the whole profile
 * through IndexClient; the notification switch also starts or stops MessageService. The screen
 * also shows the app's cache size, fetched through a reflective getPackageSizeInfo call whose
 * observer passes the stats to a Handler, and the version name.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.cache.DataCleanManager;
import com.evvidor.melonclient.messageservice.MessageService;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;

import java.lang.reflect.Method;

import net.sf.json.JSONObject;

public class SystemConfig extends Activity {
	static final String LOG_TAG = SystemConfig.class.getSimpleName();


	private DataCleanManager dataCleanManager;
	private AppManager appManager;

	/**
	 * Defaults used until the settings read completes; both switch listeners send both flags, so
	 * each field must always hold the latest state of its switch.
	 */
	private boolean isEnableNotifyNewMessage = true;
	private boolean isEnableDownloadOnlyWifi = false;

	private Switch uploadDownloadOnlyWifiSwitch;
	private Switch newMessageSwitch;
	private TextView currentCacheSize;
	private TextView currentVersion;

	private LoginClient loginClient;
	private IndexClient indexClient;
	private MelonMetaData melonMetaData;
	/**
	 * Stays null until ReadMySettingsCallback succeeds and acts as the gate in setSystemConfig;
	 * while null, switch changes update only local and application state.
	 */
	private JSONObject selfProfileJsonObj;

	private String account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_config);

		final MyApplication ac = (MyApplication) getApplication();

		loginClient = LoginClient.GetInstance("http://login.example:10000");
		// The index endpoint is taken from the login client, so loginClient must be obtained
		// before this line.
		indexClient = IndexClient.GetInstance("http://"
				+ loginClient.getEndPoint());


		uploadDownloadOnlyWifiSwitch = (Switch) findViewById(R.id.upload_download_only_wifi_switch);
		newMessageSwitch = (Switch) findViewById(R.id.new_message_switch);
		currentCacheSize = (TextView) findViewById(R.id.cache_size_reminder);
		currentVersion = (TextView) findViewById(R.id.version_reminder);
		//set data clean manager
		 setDataCleanManager(new DataCleanManager());
		 
		 //read self profile
		 account = AppConfig.getAccountName(this);
		ReadMySettingsCallback readSelfProfileCallback = new ReadMySettingsCallback(
					account);
		melonMetaData = MelonMetaData.GetInstance(account);
		// The read is started before the listeners are attached, but its callback runs later and
		// calls setChecked, which fires those listeners whenever the loaded value differs from the
		// switch's current state.
		melonMetaData.readSettings(readSelfProfileCallback);
		 
		

		
		 
		// 照片上传下载时仅使用Wifi
		uploadDownloadOnlyWifiSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Application flag and field are updated first, so setSystemConfig below
						// sends this switch's new value together with the current notification
						// value.
						if (isChecked) {
							// enable upload and download only by Wifi
							ac.setConfigUploadAndDownloadImage(true);
							isEnableDownloadOnlyWifi = true;
						} else {
							// disable upload and download only by Wifi
							ac.setConfigUploadAndDownloadImage(false);
							isEnableDownloadOnlyWifi = false;
						}

						setSystemConfig(isEnableDownloadOnlyWifi,
								isEnableNotifyNewMessage);
					}
				});


		// 是否接受新消息提醒                          
		Bundle bundle = new Bundle();
		bundle.putString("endpoint", LoginClient.GetInstance(account)
				.getEndPoint());
		bundle.putString("userid", LoginClient.GetInstance(account)
				.getUserId());
		bundle.putString("token", LoginClient.GetInstance(account)
				.getCredential());
		bundle.putString("account", account);
		final Intent intent = new Intent(this, MessageService.class);
		intent.putExtras(bundle);
		// Runs with whatever flag the application already holds; the loaded settings may later
		// flip it, and the listener then starts or stops the service.
		if (ac.isGetNotice()) {
			startService(intent);
		 }

		newMessageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							isEnableNotifyNewMessage = true;
							ac.setConfigGetNotice(true);
							startService(intent);
						} else {
							isEnableNotifyNewMessage = false;
							ac.setConfigGetNotice(false);
							stopService(intent);
						}

						setSystemConfig(isEnableDownloadOnlyWifi,
								isEnableNotifyNewMessage);

					}
				});

		//get pkg info
		getPkgInfo(getApplicationContext().getPackageName());
		currentVersion.setText(getAppVersionName(getApplicationContext()));

		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}

	
	/**
	 * Writes both flags into the profile object cached from IndexClient, wraps it with the
	 * protocol name, user id and token, and sends it asynchronously; the whole profile is sent,
	 * not just the changed field.
	 */
	public void setSystemConfig(final boolean enableDownloadOnlyWifi,
			final boolean enableNotifyNewMessage) {
		if (selfProfileJsonObj == null) { // the profile has not been read yet
			return;
		}
		selfProfileJsonObj.put("update_only_wifi", enableDownloadOnlyWifi);
		selfProfileJsonObj.put("allow_notify", enableNotifyNewMessage);
		SetSelfProfileCallback callback = new SetSelfProfileCallback(
				enableDownloadOnlyWifi, enableNotifyNewMessage);
		JSONObject integrityJsonObj = new JSONObject();
		integrityJsonObj.put("Melon-Proto", "SetSelfProfileRequest");
		integrityJsonObj.put("user_id", loginClient.getUserId());
		integrityJsonObj.put("token", loginClient.getCredential());
		integrityJsonObj.put("self_profile", selfProfileJsonObj);
		Log.d(LOG_TAG, "SetSelfProfileRequest user_id=" + loginClient.getUserId()
				+ ", self_profile=" + selfProfileJsonObj.toString());


		indexClient.SetSelfProfileWithCallback(integrityJsonObj, callback);
	}
	
	/**
	 * Only logs non-zero error codes; on failure the switches and application flags keep their new
	 * values and nothing is resent.
	 */
	public class SetSelfProfileCallback implements
	IndexClient.Callback {
		private boolean enableDownloadOnlyWifi;
		private boolean enableNotifyNewMessage;

		SetSelfProfileCallback(final boolean enableDownloadOnlyWifi,
				final boolean enableNotifyNewMessage) {
			this.enableDownloadOnlyWifi = enableDownloadOnlyWifi;
			this.enableNotifyNewMessage = enableNotifyNewMessage;
		}

		@Override
		public void complete(int errorCode) {
			switch (errorCode) {
			case 0:
				break;
			default:
				Log.e(LOG_TAG, "set self profile failed, error_code="
						+ IndexClient.ErrorCodeToString(errorCode));
			}// of switch
		}// of complete
	}// of SetSelfProfileCallback


	/**
	 * On success reloads the local profile meta and copies its settings into the fields and
	 * application flags; if settings are null the fields keep their previous values, which the
	 * switches then show. Any non-zero code leaves selfProfileJsonObj null, so later switch
	 * changes never reach the server.
	 */
	public class ReadMySettingsCallback implements MelonMetaData.Callback {
		private final String account;

		public ReadMySettingsCallback(final String account) {
			this.account = account;
		}

		@Override
		public void complete(int errorCode) {
			Log.d(LOG_TAG, "ReadMySettingsCallback finished");
			switch (errorCode) {
			case 0:
				melonMetaData.readSelfProfileMetaFromLocal(account);
				if (melonMetaData.getSettings() != null) {
					MyApplication ac = (MyApplication) SystemConfig.this
							.getApplication();

					isEnableNotifyNewMessage = melonMetaData.getSettings()
							.getEnableNotifyNewMessage();
					ac.setConfigGetNotice(isEnableNotifyNewMessage);

					isEnableDownloadOnlyWifi = melonMetaData.getSettings()
							.getEnableDownloadOnlyWifi();
					ac.setConfigUploadAndDownloadImage(isEnableDownloadOnlyWifi);

				} else {
					Log.e(LOG_TAG, "melonMetaData.getSettings() is null");
				}
				uploadDownloadOnlyWifiSwitch
						.setChecked(isEnableDownloadOnlyWifi);
				newMessageSwitch.setChecked(isEnableNotifyNewMessage);
				// set after the switches, so that showing the profile does not send it back
				selfProfileJsonObj = indexClient.GetCurSelfProfileJsonObj();
				break;
			default:
				break;
			}// of switch
		}// of complete
	}// of ReadMySettingsCallback

	/**
	 * Returns true only when the Wi-Fi network reports connected, regardless of which network is
	 * currently active.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo.isConnected();
	}

	/**
	 * Handles only what == 1 from PkgSizeObserver; code, data and cache sizes are logged, but only
	 * the cache size is shown. With null stats it logs an empty string and leaves the label
	 * unchanged.
	 */
	private final Handler getPackageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String infoString;
			switch (msg.what) {
			case 1:
				infoString = "";
				PackageStats newPs = msg.getData().getParcelable(
						ATTR_PACKAGE_STATS);
				if (newPs != null) {
					infoString += "代码大小:" + formatFileSize(newPs.codeSize);
					infoString += "\n数据大小: " + formatFileSize(newPs.dataSize);
					infoString += "\n缓存大小: "
							+ formatFileSize(newPs.cacheSize);
				}
				Log.d(LOG_TAG, "infoString=" + infoString);
				if (newPs != null) {
					currentCacheSize.setText(formatFileSize(newPs.cacheSize));
				}
				break;
			default:
				Log.e(LOG_TAG,
						"getPackageHandler handleMessage, msg.what not support, msg.what="
								+ msg.what);
			}
		}
	};

	// 清除缓存
	public void clearCache(View v) {
		Toast.makeText(getApplicationContext(), "清理缓存", Toast.LENGTH_SHORT)
				.show();
		// The cache label is not refreshed after cleaning; it only changes when getPkgInfo is
		// called again.
		DataCleanManager.cleanApplicationData(getApplicationContext(), "");

	};

	/**
	 * Bundle key shared by PkgSizeObserver when packing the stats and getPackageHandler when
	 * unpacking them.
	 */
	private static final String ATTR_PACKAGE_STATS = "PackageStats";

	// 获取包信息,回调到getPackageHandler
	public void getPkgInfo(String pkg) {
		PackageManager pm = getPackageManager();
		Method getPackageSizeInfo = null;
		try {
			// getPackageSizeInfo is looked up by reflection on the runtime PackageManager class;
			// if it is missing or the call throws, the error is logged and the cache label is
			// never set.
			getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo",
					String.class, IPackageStatsObserver.class);
			getPackageSizeInfo.invoke(pm, pkg, new PkgSizeObserver());
		} catch (Exception ex) {
			Log.e(LOG_TAG, "getPkgInfo error", ex);
		}
	}

	/**
	 * Called back on a binder thread, so it hands the stats to getPackageHandler instead of
	 * touching views; the succeeded flag is ignored and pStats is forwarded as given.
	 */
	class PkgSizeObserver extends IPackageStatsObserver.Stub {
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
			Message msg = getPackageHandler.obtainMessage(1);
			Bundle data = new Bundle();
			data.putParcelable(ATTR_PACKAGE_STATS, pStats);
			msg.setData(data);
			getPackageHandler.sendMessage(msg);
		}
	}

	// 把文件大小是byte转化成其他单位
	public static String formatFileSize(long size) {
		String sizeString = null;
		if (size >= 1024 && size < (1024 * 1024)) {
			// The padding "000" ensures the substring end never exceeds the text length when the
			// float prints with fewer than two decimals.
			int sub_string = String.valueOf(((float) size / 1024)).indexOf(".");
			sizeString = String.valueOf(String.valueOf(size / 1024f) + "000")
					.substring(0, sub_string + 3)
					+ "KB";

		} else if (size >= (1024 * 1024) && size < (1024 * 1024 * 1024)) {
			int sub_string = String.valueOf(((float) size / (1024 * 1024)))
					.indexOf(".");
			sizeString = String.valueOf(
					String.valueOf(size / (1024 * 1024f)) + "000").substring(0,
					sub_string + 3)
					+ "MB";
		} else if (size >= (1024 * 1024 * 1024)) {
			int sub_string = String.valueOf(
					((float) size / (1024 * 1024 * 1024))).indexOf(".");
			sizeString = String.valueOf(
					String.valueOf(size / (1024 * 1024 * 1024f)) + "000")
					.substring(0, sub_string + 3)
					+ "GB";

		} else if (size < 1024) {
			sizeString = Long.toString(size) + "B";
		}

		return sizeString;
	}

	// 检查软件更新
	public void checkVersion(View v) {
	}

	/**
	 * Returns "" when the version name is null, empty, or the package lookup throws.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				Log.e(LOG_TAG, "version name is null");
				versionName = "";
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getAppVersionName error", e);
		}
		return versionName;
	}

	// 关于我们
	public void aboutUs(View v) {
		Intent intent = new Intent();
		intent.setClass(this, AboutUs.class);
		startActivity(intent);

	}

	public DataCleanManager getDataCleanManager() {
		return dataCleanManager;
	}

	public void setDataCleanManager(DataCleanManager dataCleanManager) {
		this.dataCleanManager = dataCleanManager;
	}

	/**
	 * Up starts MainActivityFriendShared and finishes this screen through AppManager, where
	 * onCreate registered it; other items go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivityFriendShared.class);
			startActivity(intent);
			appManager.finishActivity(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
