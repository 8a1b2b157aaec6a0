/*
 * Checks how the splash routes as stored state grows. With nothing stored it goes to the first
 * registration step, with an account name it goes to Login, and with login status, user id and
 * endpoint also set it goes to the friends' list.
 */
package com.evvidor.melonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.host.Device;
import com.evvidor.melonclient.sdk.LoginClient;

import org.junit.Test;

public class AppstartTest extends AppTestBase {

	/** J1: the launcher's splash routes by what the phone has stored. */
	@Test
	public void launchRoutesByStoredState() throws Exception {
		Device.addContact("Alice", "13800000001");
		assertEquals(RegisterNewAccountFirstStep.class.getName(), launch());
		assertTrue(AppConfig.getAppConfig(app).getContactBook().containsKey("13800000001"));

		AppConfig.setAccountName(app, "+86-13800000002");
		assertEquals(Login.class.getName(), launch());

		AppConfig.setLoginStatus(app, true);
		AppConfig.setUserId(app, "7");
		AppConfig.setIndexServerEndPoint(app, "127.0.0.1:10000");
		assertEquals(MainActivityFriendShared.class.getName(), launch());
		// The URL passed here differs from the endpoint returned, so the id and endpoint come from
		// what the splash stored.
		assertEquals("7", LoginClient.GetInstance("http://server.example:10000").getUserId());
		assertEquals("127.0.0.1:10000", LoginClient.GetInstance("http://server.example:10000").getEndPoint());
	}
}
