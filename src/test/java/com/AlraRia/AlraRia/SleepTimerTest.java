/*
 * Exercises the sleep timer through the app's own screens. choose() opens SleepSchedule from
 * ViewByRoom's menu, taps a row by its text and waits to be back on ViewByRoom. The test then
 * checks each choice against the calls and zone state recorded in AppHost.server. The test must
 * set host and main before choose() is called.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

/** The sleep timer from the app's start, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
	AppHost host;
	ViewByRoom main;

	/** Opens the sleep timer from Now Playing's menu, taps a row and waits for Now Playing again. */
	void choose(String row) {
		// Both fields must already be set here: main receives the menu click and host drives the
		// waits.
		shadowOf(main).clickMenuItem(R.id.sleep);
		host.runUntil("SleepSchedule", () -> host.top() instanceof SleepSchedule, 5000);
		ListView list = ((SleepSchedule) host.top()).getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (row.equals(list.getItemAtPosition(i))) {
				// setSelection followed by idling the main looper lays the wanted row out.
				// getChildAt counts only the visible rows, so the position is offset by the first
				// visible one.
				list.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
			}
		host.runUntil("Now Playing", () -> host.top() == main, 5000);
	}

	@Test
	public void offNowDelayedOffAllOffAndCancel() throws Exception {
		host = AppHost.create(true);
		AlraRiaServer server = AppHost.server;
		main = host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("Now Playing", () -> host.screenText().contains("Paper Boats"), 30000);

		choose("30 Min Delayed Off");
		host.runUntil("delayed off", () -> server.calls("SetZoneSleep").size() == 1, 5000);
		// sleepAt is an absolute time in milliseconds. 30 minutes is 1800 s, and the 1770 s lower
		// bound allows for the time the app and the test have taken since the call.
		long left = server.zone(0).sleepAt - System.currentTimeMillis();
		assertTrue("30 min: " + left, left > 1770 * 1000L && left <= 1800 * 1000L);
		choose("Cancel");
		// Cancel is checked by what does not happen: after 300 ms there is still one SetZoneSleep
		// call, and zone 0 keeps both its power and its sleep time.
		host.run(300);
		assertEquals(1, server.calls("SetZoneSleep").size());
		assertTrue(server.zone(0).power && server.zone(0).sleepAt > 0);

		choose("Room Off Now");
		host.runUntil("room off", () -> !server.zone(0).power, 5000);
		// Room Off Now turns off only zone 0, and zone 3 still being on tells it apart from All
		// Rooms Off.
		assertTrue(server.zone(3).power);
		choose("All Rooms Off");
		host.runUntil("all off", () -> !server.zone(3).power, 5000);
		for (AlraRiaServer.Zone z : server.zones())
			assertFalse(z.name, z.power);
	}
}
