/*
 * Drives the settings screen through ViewByRoom's own menu and checks what each of its three check
 * boxes changes. Lock Zone hides room selection and the all-rooms menu items, Use Cover Art off
 * empties the files directory and turns the albums level into a plain list, and the
 * background-service setting decides whether WebService outlives the last screen. Every test
 * starts with connected. Because toggle always returns to the calling activity, later asserts read
 * that same ViewByRoom instance. polled waits on counts of GetApplicationInfo calls rather than on
 * a fixed time.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The app settings screen (MyPreferences) opened from ViewByRoom's menu. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
	/**
	 * Launches ViewByRoom and returns once the screen text contains Paper Boats, allowing up to
	 * 30000 ms; the tests treat that text as the sign that Now Playing is up.
	 */
	static AppHost connected() throws Exception {
		AppHost host = AppHost.create(true);
		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("Now Playing", () -> host.screenText().contains("Paper Boats"), 30000);
		return host;
	}

	/** Opens the settings from the menu, taps the setting with this key and goes back; returns the keys shown. */
	static List<String> toggle(AppHost host, String key) {
		// Kept so the final wait can tell when the settings screen has given way to this same
		// activity again.
		Activity app = host.top();
		shadowOf(app).clickMenuItem(R.id.syssettings);
		host.runUntil("settings", () -> host.top() instanceof MyPreferences, 5000);
		MyPreferences settings = (MyPreferences) host.top();
		ListView list = settings.getListView();
		ListAdapter items = list.getAdapter();
		List<String> keys = new ArrayList<String>();
		// Every adapter item is cast to CheckBoxPreference, so a preference of any other type
		// would throw ClassCastException; the returned keys follow the list's display order.
		for (int i = 0; i < items.getCount(); i++) {
			keys.add(((CheckBoxPreference) items.getItem(i)).getKey());
			// The key is compared row by row, so a key that matches no row changes nothing but
			// still returns the full list.
			if (keys.get(i).equals(key))
				list.performItemClick(items.getView(i, null, list), i, i);
		}
		// Backing out closes MyPreferences the way a user would, before the caller inspects the
		// activity underneath.
		settings.onBackPressed();
		host.runUntil("back", () -> host.top() == app, 5000);
		return keys;
	}

	/**
	 * Runs both create and prepare on a new RoboMenu so visibility set in onPrepareOptionsMenu
	 * counts; the tests call it anew after each toggle so each assert sees the current state.
	 */
	static Menu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * A null listing, as when there is no files directory, counts as an empty cache.
	 */
	static Set<String> cached(AppHost host) {
		String[] files = host.app.getFilesDir().list();
		return files == null ? Set.of() : Set.of(files);
	}

	static boolean serviceRunning(AppHost host) {
		return host.services.containsKey(WebService.class.getName());
	}

	/** Waits for two more polls of the server, so that WebService has read the settings. */
	static void polled(AppHost host) {
		// The count is taken before waiting, so two new polls are needed no matter how many came
		// earlier: with 5 calls logged, the wait ends at 7.
		int before = AppHost.server.calls("GetApplicationInfo").size();
		host.runUntil("two polls", () -> AppHost.server.calls("GetApplicationInfo").size() >= before + 2, 15000);
	}

	static void close(AppHost host) {
		host.top().onBackPressed();
		// A null top activity means the back press finished the last screen.
		host.runUntil("app closed", () -> host.top() == null, 5000);
	}

	@Test
	public void settingsShowTheThreeSettingsAndLockZoneHidesRoomSelection() throws Exception {
		AppHost host = connected();
		Activity app = host.top();
		assertEquals(View.VISIBLE, app.findViewById(R.id.gotorooms).getVisibility());
		assertTrue(menu(app).findItem(R.id.allon).isVisible());

		// One call both checks the three keys in display order and turns Lock Zone from off to on.
		assertEquals(List.of("Use Cover Art", "Lock Zone", "LEAVE_BACKGROUND_SERVICE_RUNNING"), toggle(host, "Lock Zone"));
		// The value is read from the default shared preferences, not from ViewByRoom.PREFS_NAME.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("Lock Zone", false));
		assertEquals(View.GONE, app.findViewById(R.id.gotorooms).getVisibility());
		assertFalse(menu(app).findItem(R.id.allon).isVisible());
		assertFalse(menu(app).findItem(R.id.alloff).isVisible());

		// A second toggle turns it off again; visibility must return on the same activity without
		// a relaunch.
		toggle(host, "Lock Zone");
		assertEquals(View.VISIBLE, app.findViewById(R.id.gotorooms).getVisibility());
		assertTrue(menu(app).findItem(R.id.alloff).isVisible());
	}

	@Test
	public void useCoverArtOffEmptiesTheCacheAndTurnsTheAlbumsGridIntoAList() throws Exception {
		AppHost host = connected();
		// Waiting for four cached files first makes the later empty cache a real change.
		host.runUntil("cover art cached", () -> cached(host).size() == 4, 30000);
		toggle(host, "Use Cover Art");
		// The app is closed and started again, and the emptied cache is only waited for after the
		// new launch.
		close(host);
		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("cache emptied", () -> cached(host).isEmpty(), 20000);

		SelectMusic albums = host.launch(SelectMusic.class, new Intent().putExtra("Albums", true).putExtra("itemId", "lib/albums"));
		host.runUntil("albums", () -> host.screenText().contains("Blue Hours"), 10000);
		// A list row has itemname and no cover_art0 view, which is how the list is told apart from
		// the grid.
		assertNotNull(albums.findViewById(R.id.itemname));
		assertEquals(null, albums.findViewById(R.id.cover_art0));
	}

	@Test
	public void serviceKeepsRunningAfterTheAppClosesOnlyWhileTheSettingIsOn() throws Exception {
		AppHost host = connected();
		// Two polls before closing show the service running under the default setting.
		polled(host);
		close(host);
		// With the setting left at its default, the service is still registered after the last
		// screen closes, and the next polled shows it still talks to the server.
		assertTrue(serviceRunning(host));
		polled(host);

		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("Now Playing", () -> host.screenText().contains("Paper Boats"), 30000);
		// Turns the setting off; the polls that follow let the service run with the new value
		// before the app closes.
		toggle(host, "LEAVE_BACKGROUND_SERVICE_RUNNING");
		polled(host);
		close(host);
		assertFalse(serviceRunning(host));
	}
}
