/*
 * Checks which device web page ViewByRoom loads for zone 3 and when the page gets the androidJI
 * interface. bedroom() stores zone 3 as the last zone, waits for its title and then for the
 * WebView's first URL. The tests read the URL and the interface from Robolectric's WebView shadow,
 * and the UDP datagrams from AppHost.server.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WebDeviceTest {
	static WebView bedroom(AppHost host) {
		// Zone 3 is stored before launch so the app opens on it.
		host.app.getSharedPreferences(ViewByRoom.PREFS_NAME, 0).edit().putInt("Last Zone", 3).commit();
		ViewByRoom activity = TransportTest.nowPlaying(host, "Lighting Panel");
		WebView page = (WebView) activity.findViewById(R.id.bitwisepage);
		// Loading the page comes after the zone's title, so the test waits separately for the
		// first URL.
		host.runUntil("page", () -> shadowOf(page).getLastLoadedUrl() != null, 15000);
		return page;
	}

	/** No page fits a phone's 320 x 349 view: the closest, 320 x 480, is loaded; its script sends UDP. */
	@Test
	public void closestPageLoadsAndItsScriptSendsCommands() throws Exception {
		AppHost host = AppHost.create(true);
		WebView page = bedroom(host);
		assertEquals("http://" + AppHost.SERVER_IP + "/AlraRia/Devices/3/page320x480.html",
				shadowOf(page).getLastLoadedUrl());

		// Calls on the interface object reach the app's code the same way a page script's calls
		// would.
		ViewByRoom.androidJI script = (ViewByRoom.androidJI) shadowOf(page).getJavascriptInterface("androidJI");
		script.udpSend(AppHost.SERVER_IP, "LIGHTS ALL ON");
		script.udpSend(AppHost.SERVER_IP, "HEAT 21°");
		host.runUntil("datagrams", () -> AppHost.server.udpReceived.size() == 2, 5000);
		// Datagrams are kept in arrival order.
		assertEquals("LIGHTS ALL ON", AppHost.server.udpReceived.get(0));
		// the whole command, as the default charset encodes it
		assertEquals(new String("HEAT 21°".getBytes(), StandardCharsets.UTF_8), AppHost.server.udpReceived.get(1));
	}

	/** A page of another host loads without the interface that sends UDP. */
	@Test
	public void anotherHostsPageGetsNoInterface() throws Exception {
		AppHost host = AppHost.create(true);
		// The page host is changed before the app starts, so the very first page URL uses it.
		AppHost.server.update(() -> AppHost.server.pageHost = AppHost.NET + ".3");
		WebView page = bedroom(host);
		assertEquals("http://" + AppHost.NET + ".3/Devices/3/page320x480.html", shadowOf(page).getLastLoadedUrl());
		// A page from another host gets no interface.
		assertNull(shadowOf(page).getJavascriptInterface("androidJI"));
	}

	/** On a large screen the best-fitting touch page wins over a closer-fitting page without touch. */
	@Test
	@Config(qualifiers = "w1200dp-h1200dp")
	public void touchPagesComeFirst() throws Exception {
		// The 1200 × 1200 dp qualifiers give a large screen, where the 480 × 800 page is chosen.
		AppHost host = AppHost.create(true);
		WebView page = bedroom(host);
		assertEquals("http://" + AppHost.SERVER_IP + "/AlraRia/Devices/3/page480x800.html",
				shadowOf(page).getLastLoadedUrl());
	}
}
