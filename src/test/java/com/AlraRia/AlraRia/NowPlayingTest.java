package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
	@Test
	public void startShowsTheLastRoomsSourceAndSong() throws Exception {
		AppHost host = AppHost.create(true);
		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("Now Playing", () -> host.screenText().contains("Paper Boats"), 30000);

		String screen = host.screenText();
		assertTrue(screen, screen.contains(AppHost.server.zone(0).name));
		assertTrue(screen, screen.contains(AppHost.server.source(0).name));
		assertTrue(screen, screen.contains("Ada Brooks"));
		assertEquals(ViewByRoom.class, host.top().getClass());
	}
}
