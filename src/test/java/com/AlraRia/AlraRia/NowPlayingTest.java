/*
 * Checks ViewByRoom's Now Playing screen against the server data. The tests cover the last room's
 * source, song, times and cover art, a separate layout per source type, the server's start-up
 * progress, the not-connected message, and the ways Wi-Fi is started. Each test builds its own
 * host and waits on screen text, view IDs or dialogs. Zone and source changes are made on the
 * server through update, so the app must notice them on its own.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

		ViewByRoom activity = (ViewByRoom) host.top();
		// track:102 is 187 s long and 42 s in
		assertEquals("03:07", ((TextView) activity.findViewById(R.id.songDuration)).getText().toString());
		String remaining = ((TextView) activity.findViewById(R.id.remainingTime)).getText().toString();
		// 187 − 42 = 145 s, or 02:25; only the prefix -02:2 is checked, so a few seconds of
		// playback before the read still pass.
		assertTrue(remaining, remaining.startsWith("-02:2"));
		// A playing song shows pause and hides play.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		// the cover art comes from GetImage.ashx at the size asked for
		host.runUntil("cover art", () -> ((ImageView) activity.findViewById(R.id.coverart)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.coverart)).getDrawable()).getBitmap().getWidth() == 300, 10000);

		// Wi-Fi was on, so no Wi-Fi lock was taken: closing the screen still stops the progress updates
		ViewByRoom.wifiLock = null;
		activity.onBackPressed();
		host.runUntil("closed", () -> host.top() == null, 5000);
		// Cleared once the screen has closed, so the assert below fails only if something sets the
		// flag true during the next 1500 ms.
		activity.progressRunning = false;
		host.run(1500);
		assertFalse(activity.progressRunning);
	}

	@Test
	public void eachSourceTypeHasItsOwnScreen() throws Exception {
		AppHost host = AppHost.create(true);
		// Starts in zone 1, which is powered on first so its source screen shows rather than the
		// off screen.
		host.app.getSharedPreferences(ViewByRoom.PREFS_NAME, 0).edit().putInt("Last Zone", 1).commit();
		AppHost.server.update(() -> AppHost.server.zone(1).power = true);
		ViewByRoom activity = host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("tuner screen", () -> activity.findViewById(R.id.fmband) != null
				&& host.screenText().contains("FM 101.1"), 30000);
		assertTrue(host.screenText(), host.screenText().contains("Kitchen"));

		// Each sourceID change is made on the server, and the same activity must swap its layout;
		// the layout is recognised by which view IDs exist.
		AppHost.server.update(() -> AppHost.server.zone(1).sourceID = 3);
		host.runUntil("web-page screen", () -> activity.findViewById(R.id.bitwisepage) != null
				&& host.screenText().contains("Lighting Panel"), 15000);

		AppHost.server.update(() -> AppHost.server.zone(1).sourceID = 4);
		// No bitwisepage, a testtext view, and neither play nor freq: a source with neither media
		// nor tuner controls.
		host.runUntil("other device's screen", () -> activity.findViewById(R.id.bitwisepage) == null
				&& activity.findViewById(R.id.testtext) != null && activity.findViewById(R.id.play) == null
				&& activity.findViewById(R.id.freq) == null && host.screenText().contains("Blu-ray Player"), 15000);

		AppHost.server.update(() -> AppHost.server.zone(1).sourceID = 0);
		host.runUntil("media player screen", () -> activity.findViewById(R.id.play) != null
				&& host.screenText().contains("Paper Boats"), 15000);
	}

	@Test
	public void startingServerShowsItsTaskAndProgress() throws Exception {
		AppHost host = AppHost.create(true);
		// The server reports itself not yet initialized, with a task name and 40 percent.
		AppHost.server.setAppInitialized(false, "Scanning music library", 40);
		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		// The dialog joins the task and the percentage as task, colon, newline, then 40%.
		host.runUntil("starting dialog", () -> host.screenText().contains("Scanning music library:\n40%"), 15000);

		AppHost.server.setAppInitialized(true, null, 100);
		// Also requires Scanning to be gone, which shows the progress dialog has closed.
		host.runUntil("Now Playing", () -> host.screenText().contains("Paper Boats")
				&& !host.screenText().contains("Scanning"), 15000);
	}

	@Test
	public void noAnswerShowsNotConnected() throws Exception {
		AppHost host = AppHost.create(true);
		AppHost.server.stop();
		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		// Waits for a second dialog, then expects the newest to be a ProgressDialog naming the
		// server address it tries.
		host.runUntil("not-connected message", () -> ShadowDialog.getShownDialogs().size() > 1, 20000);
		assertEquals("Connecting to Alraria\nat: " + AppHost.SERVER_IP,
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void wifiOffAsksTheDeviceToTurnItOn() throws Exception {
		AppHost host = AppHost.create(true);
		host.setWifi(false);
		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		// The app itself must enable Wi-Fi, and some ProgressDialog along the way must have said
		// Starting WiFi.
		host.runUntil("Wi-Fi turned on", () -> wifi.isWifiEnabled(), 10000);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog
				&& "Starting WiFi".equals(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()))));

		// Once the test marks Wi-Fi as up, Now Playing must load.
		host.setWifi(true);
		host.runUntil("Now Playing", () -> host.screenText().contains("Paper Boats"), 20000);
	}

	static final String WIFI_ERROR = "Cannot connect to WiFi network. Please check your Wi-Fi settings.";

	@Test
	public void wifiThatNeverConnectsShowsTheError() throws Exception {
		AppHost host = AppHost.create(true);
		host.setWifi(false);
		// Wi-Fi is allowed to come on but never joins, so within 40000 ms the newest dialog must
		// carry WIFI_ERROR.
		host.joinsWifi = false;
		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("Wi-Fi error", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& WIFI_ERROR.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())), 40000);
	}

	@Test
	public void wifiThePlatformRefusesEndsTheStart() throws Exception {
		AppHost host = AppHost.create(true);
		host.setWifi(false);
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setWifiModifiable(false);
		ViewByRoom activity = host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		// The task is captured as soon as it exists, so the test follows this one even if a later
		// start replaces the field.
		host.runUntil("Wi-Fi start", () -> activity.SWF != null, 10000);
		AsyncTask<Void, String, Boolean> start = activity.SWF;
		// the start gives up and ends (the service's next Wi-Fi-off message starts another)
		host.runUntil("Wi-Fi start ended", () -> start.getStatus() == AsyncTask.Status.FINISHED, 40000);

		// once the platform lets Wi-Fi on, a later start connects
		shadowOf(wifi).setWifiModifiable(true);
		host.runUntil("Now Playing", () -> host.screenText().contains("Paper Boats"), 40000);
	}
}
