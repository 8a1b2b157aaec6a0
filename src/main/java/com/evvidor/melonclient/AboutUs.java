/*
 * A static about screen that registers itself with AppManager. The action bar home item brings
 * back SystemConfig and then finishes this activity through AppManager.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.evvidor.melonclient.app.AppManager;

public class AboutUs extends Activity {
	public static final String LOG_TAG = AboutUs.class.getSimpleName();

	private AppManager appManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_us);

		// add activity to AppManager
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, SystemConfig.class);
			// Clear-top together with single-top reuses an existing SystemConfig instance and
			// drops the activities above it, rather than stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			appManager.finishActivity(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
