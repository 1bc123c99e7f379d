/*
 * Covers how ViewByRoom finds its server: a first start with FirstTimeMessage and Wi-Fi off, a
 * choice among several servers or a typed address in SystemSetup, Wi-Fi that cannot be turned on,
 * and no server answering. connectedTo is the common end check. It requires Now Playing on screen,
 * a new GetAllZonesInfo call on the expected server, and the address stored under CT Server IP in
 * PREFS_NAME. Tests that start a second AlraRiaServer stop it in finally so it never outlives the
 * test.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

/** First start, finding the server on the Wi-Fi subnet, and changing the server from the menu. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	/**
	 * A second address on the same subnet as the main server, for the other server.
	 */
	static final String OTHER_IP = AppHost.NET + ".3";

	SharedPreferences prefs(AppHost host) {
		return host.app.getSharedPreferences(ViewByRoom.PREFS_NAME, Context.MODE_PRIVATE);
	}

	void connectedTo(AppHost host, AlraRiaServer server, String ip) {
		// Only a call made after this count satisfies the wait, so an earlier connection to some
		// other server cannot pass it.
		int before = server.calls("GetAllZonesInfo").size();
		host.runUntil("Now Playing from " + ip, () -> host.top() instanceof ViewByRoom
				&& host.screenText().contains("Paper Boats") && server.calls("GetAllZonesInfo").size() > before, 60000);
		assertEquals(ip, prefs(host).getString("CT Server IP", null));
	}

	SystemSetup openSetupFromMenu(AppHost host) {
		shadowOf(host.top()).clickMenuItem(R.id.ctconnect);
		host.runUntil("System Setup", () -> host.top() instanceof SystemSetup, 5000);
		return (SystemSetup) host.top();
	}

	@Test
	public void firstStartShowsTheMessageTurnsWifiOnAndConnectsToTheOneServerFound() throws Exception {
		// Wi-Fi starts off, so the start must turn it on by itself.
		AppHost host = AppHost.create(false);
		host.setWifi(false);
		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("first-time message", () -> host.top() instanceof FirstTimeMessage, 5000);
		host.top().findViewById(R.id.remove).performClick();
		host.top().findViewById(R.id.ok).performClick();

		connectedTo(host, AppHost.server, AppHost.SERVER_IP);
		assertTrue(((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		// The default of true makes a missing key fail; the flag must have been written as false.
		assertFalse(prefs(host).getBoolean("First Time", true));
		// shown once: the setup screen opened from the menu comes without it
		openSetupFromMenu(host);
		// Half a second for anything else to open on top; the setup screen must still be the top
		// activity.
		host.run(500);
		assertTrue(host.top() instanceof SystemSetup);
	}

	@Test
	public void menuSetupListsSeveralServersToPickAndTakesATypedAddressWithDone() throws Exception {
		AppHost host = AppHost.create(true);
		// Marks the first start as done so the message screen is not expected.
		prefs(host).edit().putBoolean("First Time", false).commit();
		AlraRiaServer other = AlraRiaServer.start("stubs/server-data.xml", OTHER_IP);
		try {
			host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
			connectedTo(host, AppHost.server, AppHost.SERVER_IP);

			SystemSetup setup = openSetupFromMenu(host);
			setup.findViewById(R.id.auto).performClick();
			// The automatic search is given up to 60000 ms because it looks across the subnet.
			host.runUntil("server list", () -> host.screenText().contains("Found multiple AlraRia servers"), 60000);
			ListView list = setup.getListView();
			assertEquals(2, list.getCount());
			// Row order is not fixed, so the other server's row is located: 0 if row 0 holds
			// OTHER_IP, otherwise 1.
			int pick = list.getItemAtPosition(0).equals(OTHER_IP) ? 0 : 1;
			assertEquals(OTHER_IP, list.getItemAtPosition(pick));
			list.performItemClick(list.getAdapter().getView(pick, null, list), pick, pick);
			// Passing other requires the new call to land on the second server, not the first.
			connectedTo(host, other, OTHER_IP);

			// An address typed into a freshly opened setup screen and sent with Done must switch
			// back to the main server.
			setup = openSetupFromMenu(host);
			((EditText) setup.findViewById(R.id.enterIP)).setText(AppHost.SERVER_IP);
			setup.findViewById(R.id.done).performClick();
			connectedTo(host, AppHost.server, AppHost.SERVER_IP);
		} finally {
			other.stop();
		}
	}

	@Test
	public void wifiThatWillNotTurnOnShowsTheConnectionError() throws Exception {
		AppHost host = AppHost.create(false);
		prefs(host).edit().putBoolean("First Time", false).commit();
		host.setWifi(false);
		// With Wi-Fi off and not modifiable, the start cannot turn it on.
		shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setWifiModifiable(false);
		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("the Wi-Fi message", () -> host.screenText().contains("Cannot connect to WiFi network"), 10000);
		assertTrue(host.top() instanceof SystemSetup);
	}

	@Test
	public void whenNoServerAnswersItSaysSoAndTakesAnAddressTypedWithEnter() throws Exception {
		AppHost host = AppHost.create(false);
		prefs(host).edit().putBoolean("First Time", false).commit();
		ViewByRoom.freshStart = true;
		// With the main server stopped, the search has no one to find.
		AppHost.server.stop();
		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("no server found",
				() -> host.screenText().contains("Could not find AlraRia automatically"), 60000);
		assertTrue(host.top() instanceof SystemSetup);

		// The second server starts only after the failure message, so the search could not have
		// found it.
		AlraRiaServer other = AlraRiaServer.start("stubs/server-data.xml", OTHER_IP);
		try {
			EditText address = (EditText) host.top().findViewById(R.id.enterIP);
			address.setText(OTHER_IP);
			// Only the ACTION_DOWN of Enter is sent, and that alone must submit the address.
			address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			connectedTo(host, other, OTHER_IP);
		} finally {
			other.stop();
		}
	}
}
