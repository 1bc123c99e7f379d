/*
 * Checks room power from Now Playing. The poweron and poweroff buttons each switch the current
 * room and flip between the onmain and offmain views. Long presses and the all-on and all-off menu
 * items reach every zone, and a long press on poweron opens SleepSchedule. allRooms reads the
 * server's own zone list, so the checks show what reached the server, not only what the screen
 * shows.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

@RunWith(RobolectricTestRunner.class)
public class PowerTest {
	/**
	 * True only when every zone's power equals on; an empty zone list also gives true.
	 */
	static boolean allRooms(boolean on) {
		for (AlraRiaServer.Zone z : AppHost.server.zones())
			if (z.power != on)
				return false;
		return true;
	}

	@Test
	public void onAndOffButtonsSwitchTheRoomAndFlipTheScreen() throws Exception {
		AppHost host = AppHost.create(true);
		ViewByRoom activity = TransportTest.nowPlaying(host, "Paper Boats");
		View on = activity.findViewById(R.id.onmain), off = activity.findViewById(R.id.offmain);

		// poweron is the button of a room that is on, and pressing it turns the room off; the wait
		// checks the server and both views together.
		activity.findViewById(R.id.poweron).performClick();
		host.runUntil("room off", () -> !AppHost.server.zone(0).power && off.getVisibility() == View.VISIBLE
				&& on.getVisibility() != View.VISIBLE, 15000);

		activity.findViewById(R.id.poweroff).performClick();
		host.runUntil("room on", () -> AppHost.server.zone(0).power && on.getVisibility() == View.VISIBLE
				&& off.getVisibility() != View.VISIBLE && host.screenText().contains("Paper Boats"), 15000);
		// Exactly one SetZonePower call per press.
		assertEquals(2, AppHost.server.calls("SetZonePower").size());
	}

	@Test
	public void longPressesAndMenuSwitchEveryRoom() throws Exception {
		AppHost host = AppHost.create(true);
		// Last Zone 1 starts on Kitchen, which the wait below expects to be off.
		host.app.getSharedPreferences(ViewByRoom.PREFS_NAME, 0).edit().putInt("Last Zone", 1).commit();
		ViewByRoom activity = host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("Kitchen, off", () -> host.screenText().contains("This room is off")
				&& host.screenText().contains("Kitchen"), 30000);

		// performLongClick returns true only when a long-click listener handled the press.
		assertTrue(activity.findViewById(R.id.poweroff).performLongClick());
		host.runUntil("all rooms on", () -> allRooms(true), 15000);
		host.runUntil("Kitchen on", () -> activity.findViewById(R.id.onmain).getVisibility() == View.VISIBLE, 15000);

		// All off, then all on, each waited for on the server before the next step.
		shadowOf(activity).clickMenuItem(R.id.alloff);
		host.runUntil("all rooms off", () -> allRooms(false), 15000);
		shadowOf(activity).clickMenuItem(R.id.allon);
		host.runUntil("all rooms on by menu", () -> allRooms(true), 15000);

		// onmain must show again before the long press on poweron.
		host.runUntil("Kitchen on again", () -> activity.findViewById(R.id.onmain).getVisibility() == View.VISIBLE, 15000);
		assertTrue(activity.findViewById(R.id.poweron).performLongClick());
		host.runUntil("sleep timer", () -> host.top() instanceof SleepSchedule, 5000);
	}
}
