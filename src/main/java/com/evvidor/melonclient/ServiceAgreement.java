/*
 * Shows the bundled service agreement page in a WebView and registers the screen with AppManager,
 * so that an app-wide exit also closes it.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.evvidor.melonclient.app.AppManager;

/**
 * The service agreement, an HTML page that ships in the app's assets.
 */
public class ServiceAgreement extends Activity {
	private static final String AGREEMENT_URL = "file:///android_asset/service_agreement.html";

	private AppManager appManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.service_agreement);

		WebView webView = (WebView) findViewById(R.id.service_agreement_webview);
		webView.loadUrl(AGREEMENT_URL);

		// add activity to AppManager
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}
}
