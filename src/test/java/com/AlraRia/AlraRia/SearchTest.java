/*
 * Runs both ways of searching. From Now Playing the search key opens with the playing artist as
 * its query and searches the whole zone. From a browse level the menu opens an empty query and
 * searches within that level's collection. results waits until SelectMusic shows the named search
 * level with its adapter bound, and the test then checks the server call's arguments and the
 * listed groups.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * An unbound adapter means the results are not in yet, so the wait also needs a non-null
	 * adapter.
	 */
	static void results(AppHost host, String levelName) {
		host.runUntil(levelName, () -> host.top() instanceof SelectMusic && ((SelectMusic) host.top()).navLevelName
				.equals(levelName) && BrowseSteps.list(host).getAdapter() != null, 20000);
	}

	@Test
	public void searchKeyOnNowPlayingSearchesTheRoomForTheArtist() throws Exception {
		AppHost host = BrowseSteps.start();
		AlraRiaServer server = AppHost.server;
		// onSearchRequested is called directly, and the query it offers is read back from
		// AppHost.search.
		host.top().onSearchRequested(); // what the search key calls
		assertEquals("Ada Brooks", AppHost.search.initialQuery);
		host.submitSearch(AppHost.search.initialQuery);
		results(host, "Search: Ada Brooks");
		AlraRiaServer.Call call = server.calls("SearchMediaCollectionByZone").get(0);
		// The search targets zone 0 by ID, not a collection.
		assertEquals("0", call.arg("ZoneID"));
		assertEquals("Ada Brooks", call.arg("SearchText"));
		String screen = host.screenText();
		assertTrue(screen, screen.contains("Artists\nAda Brooks\n") && screen.contains("Songs\nMorning Tide\n"));

		// The rows are the Artists header, Ada Brooks, the Songs header and Morning Tide, so row 3
		// plays that song alone.
		BrowseSteps.row(host, 3).performClick();
		host.runUntil("Morning Tide plays", () -> server.queue(0).size() == 1
				&& server.queue(0).get(0).id.equals("track:101"), 10000);
	}

	@Test
	public void menuSearchesWithinTheLevel() throws Exception {
		AppHost host = BrowseSteps.start();
		AlraRiaServer server = AppHost.server;
		BrowseSteps.browse(host);
		BrowseSteps.open(host, 0, "My Music");
		shadowOf(host.top()).clickMenuItem(R.id.search);
		// Opened from the menu, the query starts empty.
		assertEquals("", AppHost.search.initialQuery);
		host.submitSearch("night");
		results(host, "Search: night");
		AlraRiaServer.Call call = server.calls("SearchMediaCollection2").get(0);
		// The search runs within My Music's collection, whose ID is "lib".
		assertEquals("lib", call.arg("CollectionID"));
		assertEquals("night", call.arg("SearchText"));
		String screen = host.screenText();
		assertTrue(screen, screen.contains("Artists\nThe Night Owls\n") && screen.contains("Midnight Run"));
	}
}
