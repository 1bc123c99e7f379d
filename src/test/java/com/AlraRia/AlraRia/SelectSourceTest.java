/*
 * Opens SelectSource from Now Playing and checks each source with its playing text, the current
 * source in bold, and the two ways out. Tapping a row switches the zone to that source and returns
 * to Now Playing. A row's change button switches to it and opens SelectMusic for its music
 * instead.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

@RunWith(RobolectricTestRunner.class)
public class SelectSourceTest {
	@Test
	public void sourcesListSwitchReturnsAndChangeOpensMusic() throws Exception {
		AppHost host = BrowseSteps.start();
		AlraRiaServer server = AppHost.server;
		host.top().findViewById(R.id.selectmusic).performClick();
		host.runUntil("SelectSource", () -> host.top() instanceof SelectSource, 5000);
		// Bringing row 2 in makes all three rows exist before the screen text is read.
		BrowseSteps.row(host, 2);
		String screen = host.screenText();
		assertTrue(screen, screen.contains("Media Player\nPaper Boats\nAda Brooks")
				&& screen.contains("Music Service\nJazz Lounge Radio") && screen.contains("Tuner\nFM 101.1\nJazz 101"));
		Typeface marked = ((TextView) BrowseSteps.row(host, 0).findViewById(R.id.name)).getTypeface();
		Typeface other = ((TextView) BrowseSteps.row(host, 1).findViewById(R.id.name)).getTypeface();
		// A TextView may have no typeface set, so null counts as not bold.
		assertTrue(marked.getStyle() == Typeface.BOLD && (other == null || other.getStyle() != Typeface.BOLD));

		// Row 2 is the tuner; Now Playing then shows its fmband view and station text, and the
		// zone's sourceID becomes 2.
		BrowseSteps.row(host, 2).performClick();
		host.runUntil("Now Playing with the tuner", () -> host.top() instanceof ViewByRoom
				&& host.top().findViewById(R.id.fmband) != null && host.screenText().contains("Jazz 101"), 20000);
		assertEquals(2, server.zone(0).sourceID);

		host.top().findViewById(R.id.selectmusic).performClick();
		host.runUntil("SelectSource", () -> host.top() instanceof SelectSource, 5000);
		// The change button on row 0 switches back to the media player and goes straight to its
		// music.
		BrowseSteps.row(host, 0).findViewById(R.id.change).performClick();
		host.runUntil("SelectMusic for the media player", () -> host.top() instanceof SelectMusic
				&& host.screenText().contains("My Music") && host.screenText().contains("Internet Radio"), 20000);
		assertEquals(0, server.zone(0).sourceID);
	}
}
