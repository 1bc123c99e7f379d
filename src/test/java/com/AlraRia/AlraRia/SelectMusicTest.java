/*
 * Browses the music tree in SelectMusic and checks what each action sends to source 0's queue.
 * Playing an item, playing or adding the whole level, and playing or adding only checked items are
 * covered. Later tests cover album grid rows built from cover art cached on disk, paging of levels
 * past 10000 items, and a row view for every combination of line count, check box and item kind.
 * queue reads the server's queue as track IDs, and click presses a button on the top screen.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

@RunWith(RobolectricTestRunner.class)
public class SelectMusicTest {
	/**
	 * Track IDs of source 0's queue in order, so whole orders can be compared.
	 */
	static List<String> queue(AlraRiaServer server) {
		List<String> ids = new ArrayList<>();
		for (AlraRiaServer.Song s : server.queue(0))
			ids.add(s.id);
		return ids;
	}

	static void click(AppHost host, int id) {
		host.top().findViewById(id).performClick();
	}

	@Test
	public void browsePlayAnItemTheLevelAndCheckedItems() throws Exception {
		AppHost host = BrowseSteps.start();
		AlraRiaServer server = AppHost.server;
		BrowseSteps.browse(host);
		assertTrue(host.screenText().contains("My Music\n>\nInternet Radio"));
		BrowseSteps.open(host, 0, "My Music");
		BrowseSteps.open(host, 0, "Artists");
		assertTrue(host.screenText().contains("A\nAda Brooks\n>\nM\nMarco Vela"));
		BrowseSteps.row(host, 0).performClick(); // a group header plays nothing
		BrowseSteps.open(host, 1, "Ada Brooks");
		assertTrue(host.screenText().contains("Blue Hours\nAda Brooks\nSalt"));
		BrowseSteps.open(host, 0, "Blue Hours");
		BrowseSteps.row(host, 1).performClick();
		// Tapping a song replaces the queue with that song alone, in a single
		// PlayMediaCollectionOrItem2 call.
		host.runUntil("Paper Boats alone", () -> queue(server).equals(Arrays.asList("track:102")), 10000);
		assertEquals(1, server.calls("PlayMediaCollectionOrItem2").size());

		List<String> album = Arrays.asList("track:101", "track:102", "track:103");
		// Nothing is checked, so Play Now plays the whole album level.
		click(host, R.id.playnow);
		host.runUntil("the album", () -> queue(server).equals(album), 10000);
		click(host, R.id.addtoqueue);
		// Adding the three songs again gives 6 while the playing index stays 0.
		host.runUntil("the album added", () -> queue(server).size() == 6, 10000);
		assertEquals(0, server.source(0).queueIndex);
		click(host, R.id.addandplay);
		// Add and play appends three more at 6 to 8 and plays from 6, for 9 in all.
		host.runUntil("the album added and playing", () -> server.source(0).queueIndex == 6, 10000);
		assertEquals(9, queue(server).size());

		shadowOf(host.top()).clickMenuItem(R.id.deselect_all);
		for (int i = 0; i < 3; i++)
			assertFalse(((CheckBox) BrowseSteps.row(host, i).findViewById(R.id.selected)).isChecked());
		// Only row 2 is checked, so Play Now replaces the queue with its song alone.
		BrowseSteps.row(host, 2).findViewById(R.id.selected).performClick();
		click(host, R.id.playnow);
		host.runUntil("the checked item", () -> queue(server).equals(Arrays.asList("track:103")), 10000);
		// Row 0 is now checked too. Add to queue appends both in list order, 101 then 103, after
		// the 103 already there.
		BrowseSteps.row(host, 0).findViewById(R.id.selected).performClick();
		click(host, R.id.addtoqueue);
		host.runUntil("the checked items added",
				() -> queue(server).equals(Arrays.asList("track:103", "track:101", "track:103")), 10000);

		shadowOf(host.top()).clickMenuItem(R.id.select_all);
		assertTrue(((CheckBox) BrowseSteps.row(host, 1).findViewById(R.id.selected)).isChecked());
		click(host, R.id.playnow);
		host.runUntil("the album again", () -> queue(server).equals(album), 10000);
	}

	/** After select all, the checked items of a level with group headers are sent without the headers. */
	@Test
	public void checkedItemsLeaveOutGroupHeaders() throws Exception {
		AppHost host = BrowseSteps.start();
		AlraRiaServer server = AppHost.server;
		BrowseSteps.browse(host);
		BrowseSteps.open(host, 0, "My Music");
		BrowseSteps.open(host, 2, "Songs");
		shadowOf(host.top()).clickMenuItem(R.id.select_all);
		// Row 0 is the "C" group header, a plain TextView.
		assertEquals("C", ((TextView) BrowseSteps.row(host, 0)).getText().toString());
		// Unchecking this song leaves 10 checked songs, each sent in its own call and none for the
		// headers.
		BrowseSteps.row(host, 1).findViewById(R.id.selected).performClick(); // Copper Pan
		int before = queue(server).size();
		click(host, R.id.addtoqueue);
		// Sending is done once the adding dialog closes.
		host.runUntil("the checked songs sent", () -> !SelectMusic.addingSongsDialog.isShowing(), 10000);
		assertEquals(10, server.calls("PlayMediaCollectionOrItem2").size());
		assertEquals(before + 10, queue(server).size());
		assertFalse(queue(server).contains("track:202"));
	}

	@Test
	public void albumsGridFromCachedCoverArtAndRefreshLibrary() throws Exception {
		AppHost host = AppHost.create(true);
		AlraRiaServer server = AppHost.server;
		// Four more albums whose titles start with B fill one grid row of four under the B header.
		for (String title : new String[] { "Bay", "Bells", "Birds", "Bloom" })
			server.addTrack(title, "Marco Vela", title + " Song", 200);
		BrowseSteps.launch(host);
		File files = host.app.getFilesDir();
		// Each album's cover art must exist as a file named by its artworkID in the app's files
		// directory before browsing.
		host.runUntil("cover art cached", () -> server.albums().stream()
				.allMatch(a -> new File(files, a.artworkID).exists()), 30000);
		BrowseSteps.browse(host);
		BrowseSteps.open(host, 0, "My Music");

		shadowOf(host.top()).clickMenuItem(R.id.refresh_library);
		host.runUntil("library refreshed", () -> server.calls("RefreshMediaCollection").size() == 1, 10000);
		assertEquals("lib", server.calls("RefreshMediaCollection").get(0).arg("CollectionID"));

		BrowseSteps.open(host, 1, "Albums");
		// Count 9 covers the headers and rows listed; row 3 holds the four new albums, and row 4
		// holds Blue Hours alone.
		assertEquals(9, BrowseSteps.list(host).getCount()); // #, 1999 Sessions, B, Bay-Bloom, Blue Hours, L, Lanterns, S, Salt
		assertEquals("B", ((TextView) BrowseSteps.row(host, 2)).getText().toString());
		View full = BrowseSteps.row(host, 3);
		int[] slots = { R.id.album0, R.id.album1, R.id.album2, R.id.album3 };
		int[] titles = { R.id.album_title0, R.id.album_title1, R.id.album_title2, R.id.album_title3 };
		for (int i = 0; i < 4; i++) {
			assertEquals(View.VISIBLE, full.findViewById(slots[i]).getVisibility());
			assertEquals(new String[] { "Bay", "Bells", "Birds", "Bloom" }[i],
					((TextView) full.findViewById(titles[i])).getText().toString());
		}
		View partial = BrowseSteps.row(host, 4);
		assertEquals("Blue Hours", ((TextView) partial.findViewById(R.id.album_title0)).getText().toString());
		for (int i = 1; i < 4; i++)
			assertEquals(View.GONE, partial.findViewById(slots[i]).getVisibility());
		ImageView cover = partial.findViewById(R.id.cover_art0);
		// The 130-pixel width shows the cover came from the cached file.
		assertEquals(130, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth()); // the cached image
		ListView list = BrowseSteps.list(host);
		// Counts the process's open file descriptors through /proc/self/fd, which exists only on
		// Linux. Binding row 3 100 times must not raise the count by 20 or more.
		File fds = new File("/proc/self/fd");
		int open = fds.list().length, most = open;
		for (int i = 0; i < 100; i++) { // each bind closes the cover files it reads
			list.getAdapter().getView(3, null, list);
			most = Math.max(most, fds.list().length);
		}
		assertTrue(most + " files open, " + open + " before", most < open + 20);

		shadowOf(host.top()).clickMenuItem(R.id.deselect_all);
		// selected0 checks the first album of row 4, so its three songs are appended, ending with
		// track:103.
		BrowseSteps.row(host, 4).findViewById(R.id.selected0).performClick();
		int before = queue(server).size();
		click(host, R.id.addtoqueue);
		host.runUntil("the checked album added", () -> queue(server).size() == before + 3, 10000);
		assertEquals("track:103", queue(server).get(before + 2));

		// Tapping a cover opens that album's level, which has 3 songs.
		BrowseSteps.row(host, 4).findViewById(R.id.cover_art0).performClick();
		host.runUntil("the album's songs", () -> host.top() instanceof SelectMusic
				&& ((SelectMusic) host.top()).navLevelName.equals("Blue Hours") && BrowseSteps.list(host).getCount() == 3, 20000);
	}

	@Test
	public void levelsPastTheFirst10000ItemsArePaged() throws Exception {
		AppHost host = AppHost.create(true);
		AlraRiaServer server = AppHost.server;
		for (int i = 0; i < 10030; i++)
			server.addTrack("Bulk", "Bulk Band", String.format("Take %05d", i), 60);
		BrowseSteps.launch(host);
		BrowseSteps.browse(host);
		BrowseSteps.open(host, 0, "My Music");
		BrowseSteps.open(host, 0, "Artists");
		// Row 3 follows the A header, Ada Brooks and the B header.
		BrowseSteps.open(host, 3, "Bulk Band");
		BrowseSteps.open(host, 0, "Bulk");
		host.runUntil("every item", () -> BrowseSteps.list(host).getCount() == 10030, 60000);
		assertTrue(((TextView) BrowseSteps.row(host, 10029).findViewById(R.id.itemname)).getText().toString()
				.equals("Take 10029"));
		// The last request starts at 10000 and asks 50 items, of which only 30 remain.
		AlraRiaServer.Call second = server.calls("GetMediaCollection2").get(server.calls("GetMediaCollection2").size() - 1);
		assertEquals("10000", second.arg("StartIndex"));
		assertEquals("50", second.arg("MaxItems"));
	}

	/** Every row type (1 to 3 lines, with or without a check box, item or container) has a row view. */
	@Test
	public void everyRowTypeShowsItsLinesAndCheckBox() throws Exception {
		AppHost host = BrowseSteps.start();
		SelectMusic music = BrowseSteps.browse(host);
		// The rows added below come after the level's own items.
		int first = music.itemName.size();
		String[][] lines = { { "One", null, null }, { "Two", "Line 2", null }, { "Three", "Line 2", "Line 3" } };
		// 12 rows are added: 2 level flags, times 3 line sets, times 2 item flags. navLevelFlags
		// is set before each addItem, so each row takes the value current when it is added.
		for (int levelFlags : new int[] { 0, 8192 })
			for (String[] l : lines)
				for (int flags : new int[] { 1, 8 | 8192 }) {
					music.navLevelFlags = levelFlags;
					music.addItem(l[0], l[1], l[2], flags, "id", "");
				}
		// itemCount must be raised for the adapter to count the added rows.
		music.itemCount = music.itemName.size();
		ListView list = BrowseSteps.list(host);
		ListAdapter adapter = list.getAdapter();
		for (int p = first; p < music.itemCount; p++) {
			View row = adapter.getView(p, null, list);
			// Each line set spans two rows: offsets 0 and 1 are One, 2 and 3 are Two, 4 and 5 are
			// Three, and 6 to 11 repeat.
			String[] l = lines[(p - first) / 2 % 3];
			assertEquals(l[0], ((TextView) row.findViewById(R.id.itemname)).getText().toString());
			if (l[1] != null)
				assertEquals(l[1], ((TextView) row.findViewById(R.id.itemline2)).getText().toString());
			if (l[2] != null)
				assertEquals(l[2], ((TextView) row.findViewById(R.id.itemline3)).getText().toString());
			CheckBox box = row.findViewById(R.id.selected);
			// The first six rows, added with levelFlags 0, have no check box. The rest start
			// checked, and a click clears itemSelected.
			if (p - first < 6)
				assertNull(box);
			else {
				assertTrue(box.isChecked());
				box.performClick();
				assertFalse(music.itemSelected.get(p));
			}
		}
	}
}
