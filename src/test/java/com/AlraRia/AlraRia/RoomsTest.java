/*
 * Opens Rooms from Now Playing, checks each listed room with its source, and toggles power per row
 * and with the all-on and all-off menu items, waiting each time for the server's zone state. Now
 * Playing stays beneath Rooms and must reflect its room being switched off. Picking a room ends
 * Rooms, returns to Now Playing for that room, and stores it in the shared preferences.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
	@Test
	public void roomsListTogglePowerAllOnOffAndPickRoom() throws Exception {
		AppHost host = BrowseSteps.start();
		AlraRiaServer server = AppHost.server;
		ViewByRoom nowPlaying = (ViewByRoom) host.top();

		nowPlaying.findViewById(R.id.gotorooms).performClick();
		host.runUntil("Rooms", () -> host.top() instanceof Rooms, 5000);
		// Bringing row 2 in makes sure all three rows are built before the screen text is read.
		BrowseSteps.row(host, 2);
		String screen = host.screenText();
		assertTrue(screen, screen.contains("Living Room\nMedia Player") && screen.contains("Kitchen\nTuner")
				&& screen.contains("Bedroom\nLighting Panel"));
		assertFalse(screen, screen.contains("Utility Room"));

		// Row 1 (Kitchen) starts off and row 0 (Living Room) starts on, so each click flips one
		// zone.
		BrowseSteps.row(host, 1).findViewById(R.id.power).performClick();
		host.runUntil("Kitchen on", () -> server.zone(1).power, 10000);
		BrowseSteps.row(host, 0).findViewById(R.id.power).performClick();
		host.runUntil("Living Room off", () -> !server.zone(0).power, 10000);
		// Now Playing, still under Rooms, shows its offmain view once its room is off.
		host.runUntil("Now Playing shows it off",
				() -> nowPlaying.findViewById(R.id.offmain).getVisibility() == View.VISIBLE, 20000);

		shadowOf(host.top()).clickMenuItem(R.id.alloff);
		host.runUntil("all off", () -> server.zones().stream().noneMatch(z -> z.power), 10000);
		shadowOf(host.top()).clickMenuItem(R.id.allon);
		host.runUntil("all on", () -> server.zones().stream().allMatch(z -> z.power), 10000);

		Rooms rooms = (Rooms) host.top();
		// Picking row 2 (Bedroom) finishes Rooms with result code 5 and saves 3 under "Last Zone"
		// in CTPrefsFile.
		BrowseSteps.row(host, 2).performClick();
		host.runUntil("Now Playing for the Bedroom", () -> host.top() instanceof ViewByRoom
				&& host.screenText().contains("Bedroom") && host.screenText().contains("Lighting Panel"), 20000);
		assertEquals(5, shadowOf(rooms).getResultCode());
		assertEquals(3, host.app.getSharedPreferences("CTPrefsFile", Context.MODE_PRIVATE).getInt("Last Zone", 0));
	}
}
