/*
 * Activity for the message service; onCreate only passes the saved state to Activity.
 */
package com.evvidor.melonclient.messageservice;

import android.app.Activity;
import android.os.Bundle;

public class MessageActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

}
