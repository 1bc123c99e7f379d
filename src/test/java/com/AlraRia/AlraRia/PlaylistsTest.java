/*
 * Checks saving the play queue as a named playlist, from Now Playing and from ViewQueue, and
 * deleting a checked playlist in EditPlaylist. Results are read from the server's playlists and
 * call log. Each save first submits an empty name, and the count of one SaveQueueAsPlaylist call
 * per named save shows the empty name saved nothing. The synchronized blocks require each screen
 * action to finish within 5000 ms while the server object is held.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
	static void enterName(AppHost host, String name) {
		host.runUntil("PlaylistDialog", () -> host.top() instanceof PlaylistDialog, 5000);
		EditText edit = host.top().findViewById(R.id.playlist_edit);
		edit.setText(name);
		// The field is focused and a full Enter press, down then up, goes to the window's decor
		// view, as a keyboard would send it.
		edit.requestFocus();
		host.top().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		host.top().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		host.runUntil("PlaylistDialog closed", () -> !(host.top() instanceof PlaylistDialog), 5000);
	}

	static List<String> names(AlraRiaServer server) {
		List<String> names = new ArrayList<>();
		for (AlraRiaServer.Playlist p : server.playlists())
			names.add(p.name);
		return names;
	}

	@Test
	public void saveTheQueueFromNowPlayingAndFromTheQueue() throws Exception {
		AppHost host = BrowseSteps.start();
		AlraRiaServer server = AppHost.server;
		shadowOf(host.top()).clickMenuItem(R.id.saveplaylist);
		// An empty name must close the dialog without saving.
		enterName(host, "");
		shadowOf(host.top()).clickMenuItem(R.id.saveplaylist);
		// The clock starts before the lock is taken, so the check covers the whole dialog round.
		long start = System.currentTimeMillis();
		synchronized (server) { // the server answers once the screen is back
			enterName(host, "Evening");
			assertTrue("the screen waited for the server", System.currentTimeMillis() - start < 5000);
		}
		host.runUntil("saved", () -> names(server).contains("Evening"), 10000);
		assertEquals(1, server.calls("SaveQueueAsPlaylist").size());
		// Index 2: the new playlist follows the two that already exist, and it holds the queue's
		// four songs.
		assertEquals(4, server.playlists().get(2).songs.size());

		host.top().findViewById(R.id.queue).performClick();
		host.runUntil("ViewQueue", () -> host.top() instanceof ViewQueue, 5000);
		shadowOf(host.top()).clickMenuItem(R.id.save_as_playlist);
		enterName(host, "");
		shadowOf(host.top()).clickMenuItem(R.id.save_as_playlist);
		start = System.currentTimeMillis();
		synchronized (server) {
			enterName(host, "From Queue");
			assertTrue("the queue waited for the server", System.currentTimeMillis() - start < 5000);
		}
		host.runUntil("saved from the queue", () -> names(server).contains("From Queue"), 10000);
		// A total of 2 shows the empty name given in ViewQueue saved nothing either.
		assertEquals(2, server.calls("SaveQueueAsPlaylist").size());
	}

	@Test
	public void deleteCheckedPlaylists() throws Exception {
		AppHost host = BrowseSteps.start();
		AlraRiaServer server = AppHost.server;
		BrowseSteps.browse(host);
		// Row 0 of Music Services opens My Music, and row 3 of My Music opens AlraRia Playlists;
		// open checks each level by name.
		BrowseSteps.open(host, 0, "My Music");
		BrowseSteps.open(host, 3, "AlraRia Playlists");
		shadowOf(host.top()).clickMenuItem(R.id.edit_playlists);
		host.runUntil("EditPlaylist", () -> host.top() instanceof EditPlaylist, 5000);
		// Checks the box on the first row; the waits below show that row is Dinner Party.
		BrowseSteps.row(host, 0).findViewById(R.id.selected).performClick();
		long tapped = System.currentTimeMillis();
		synchronized (server) { // a busy server: the tap does not wait for it
			host.top().findViewById(R.id.remove).performClick();
		}
		// The tap must return within 5000 ms even though the server is held.
		assertTrue(System.currentTimeMillis() - tapped < 5000);
		host.runUntil("deleted", () -> !names(server).contains("Dinner Party"), 10000);
		// Of the two playlists, exactly one remains.
		assertEquals(1, server.playlists().size());
		// After the delete the app returns to the playlists level, which must list Late Night and
		// no longer Dinner Party.
		host.runUntil("the playlists level again", () -> host.top() instanceof SelectMusic
				&& !host.screenText().contains("Dinner Party") && host.screenText().contains("Late Night"), 20000);
	}
}
