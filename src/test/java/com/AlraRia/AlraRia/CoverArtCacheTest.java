/*
 * Checks that the cover-art cache, one file per artwork ID in the app's files directory, matches
 * SEEDED after start, follows artwork changes on the server, and is refilled by the refresh menu
 * item. coverOf renders every row of the albums grid and reads which drawable resource the
 * matching album's picture was made from. A result of -1 means a picture not built from a
 * resource, such as a loaded file, while the logo resource means a fallback.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

/** WebService keeps the cover-art cache in the app's files; the albums grid shows it. */
@RunWith(RobolectricTestRunner.class)
public class CoverArtCacheTest {
	/**
	 * The exact set of files the cache must hold once start-up is done.
	 */
	static final Set<String> SEEDED = Set.of("aw-101", "aw-102", "aw-103", "aw-104");

	static Set<String> cached(AppHost host) {
		String[] files = host.app.getFilesDir().list();
		// A TreeSet compares by contents regardless of order; a null listing becomes an empty set.
		return new TreeSet<String>(Arrays.asList(files == null ? new String[0] : files));
	}

	static AppHost startWithCache() throws Exception {
		AppHost host = AppHost.create(true);
		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("cover art cached", () -> cached(host).equals(SEEDED), 30000);
		return host;
	}

	/** The resource shown for an album in the albums grid; -1 for a picture that is no resource. */
	static int coverOf(ListView grid, String album) {
		// A grid row holds up to eight album slots; titles[i] and covers[i] must stay paired by
		// index.
		int[] titles = { R.id.album_title0, R.id.album_title1, R.id.album_title2, R.id.album_title3,
				R.id.album_title4, R.id.album_title5, R.id.album_title6, R.id.album_title7 };
		int[] covers = { R.id.cover_art0, R.id.cover_art1, R.id.cover_art2, R.id.cover_art3, R.id.cover_art4,
				R.id.cover_art5, R.id.cover_art6, R.id.cover_art7 };
		for (int row = 0; row < grid.getCount(); row++) {
			// Each row is built fresh with a null convertView, so every row is searched, not only
			// the ones on screen.
			View view = grid.getAdapter().getView(row, null, grid);
			for (int i = 0; i < titles.length; i++) {
				TextView title = (TextView) view.findViewById(titles[i]);
				// Slots whose parent is not VISIBLE are skipped, so a hidden slot that still
				// carries a title cannot match.
				if (title != null && ((View) title.getParent()).getVisibility() == View.VISIBLE
						&& title.getText().toString().equals(album))
					return shadowOf(((ImageView) view.findViewById(covers[i])).getDrawable()).getCreatedFromResId();
			}
		}
		throw new AssertionError("no album " + album + " in the grid");
	}

	static ListView loaded(AppHost host) {
		ListView list = ((SelectMusic) host.top()).getListView();
		host.runUntil("music items", () -> list.getAdapter() != null && list.getCount() > 0, 10000);
		return list;
	}

	/**
	 * Renders each row and clicks the first whose itemname text matches; rows without itemname are
	 * passed over.
	 */
	static void tap(ListView list, String item) {
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.itemname);
			if (name != null && name.getText().toString().equals(item)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	@Test
	public void cacheFollowsTheServersImagesAndTheGridShowsThem() throws Exception {
		AppHost host = startWithCache();
		// Moves the Lanterns album and every one of its tracks to a new artwork ID within one
		// update.
		AppHost.server.update(() -> {
			for (AlraRiaServer.Album album : AppHost.server.albums())
				if (album.title.equals("Lanterns")) {
					album.artworkID = "aw-204";
					for (AlraRiaServer.Song track : album.tracks)
						track.artworkID = "aw-204";
				}
		});
		// The whole set must match: the new ID added, one old file deleted, and the other three
		// left in place.
		host.runUntil("new image saved, stale one deleted",
				() -> cached(host).equals(Set.of("aw-101", "aw-102", "aw-103", "aw-204")), 30000);

		host.launch(SelectMusic.class, new Intent().putExtra("Albums", true).putExtra("itemId", "lib/albums"));
		ListView grid = loaded(host);
		// -1 for both albums means both pictures come from cached files rather than from the logo
		// resource.
		assertEquals(-1, coverOf(grid, "Lanterns"));
		assertEquals(-1, coverOf(grid, "Blue Hours"));
	}

	@Test
	public void gridFallsBackToTheLogoForAMissingFileAndRefreshCoverArtFetchesItAgain() throws Exception {
		AppHost host = startWithCache();
		// Removing the file behind one album should make the grid show the logo for it.
		new File(host.app.getFilesDir(), "aw-101").delete();

		SelectMusic myMusic = host.launch(SelectMusic.class, new Intent().putExtra("itemId", "lib"));
		tap(loaded(host), "Albums");
		// A different top activity is the sign that the Albums tap opened the grid.
		host.runUntil("albums grid", () -> host.top() != myMusic, 5000);
		ListView grid = loaded(host);
		assertEquals(R.drawable.mce_logo_small, coverOf(grid, "Blue Hours"));
		assertEquals(-1, coverOf(grid, "Lanterns"));
		host.top().onBackPressed();
		host.runUntil("My Music", () -> host.top() == myMusic, 5000);

		// The refresh is started from My Music, and the wait requires the cache to be exactly
		// SEEDED again.
		shadowOf(myMusic).clickMenuItem(R.id.refreshcoverart);
		host.runUntil("image fetched again", () -> cached(host).equals(SEEDED), 30000);
	}
}
