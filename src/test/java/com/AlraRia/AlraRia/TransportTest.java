/*
 * Checks the transport, repeat, shuffle, seek and rating controls on Now Playing. Each test
 * launches ViewByRoom against AppHost.server and taps a control. It then waits until both the
 * server's source state and the screen agree. nowPlaying and drag are static so other tests can
 * reuse them.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
	/**
	 * These are the status values the server's source takes when paused and playing; a stopped
	 * player reads 0.
	 */
	static final int PAUSED = 1, PLAYING = 2;

	/**
	 * Launches ViewByRoom and waits up to 30 s for the given song title to appear on screen, so
	 * the first data from the server has arrived before any tap.
	 */
	static ViewByRoom nowPlaying(AppHost host, String song) {
		ViewByRoom activity = host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("Now Playing", () -> host.screenText().contains(song), 30000);
		return activity;
	}

	/**
	 * Drawables loaded from the same resource share one ConstantState, so comparing the states
	 * tells which picture a button's background shows.
	 */
	static boolean shows(ViewByRoom activity, int button, int drawable) {
		return activity.findViewById(button).getBackground().getConstantState() == activity.getResources()
				.getDrawable(drawable).getConstantState();
	}

	/** A finger drawn along a bar from one fraction of its width to another. */
	static void drag(View bar, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// Every event is at the bar's vertical middle. The down, move and up are spaced 50 ms
		// apart, moving from one fraction of the width to another: 0.25 → 0.75 on a 400 px bar
		// goes from 100 to 300.
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * from, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
	}

	@Test
	public void playPauseStopNextAndPrevious() throws Exception {
		AppHost host = AppHost.create(true);
		ViewByRoom activity = nowPlaying(host, "Paper Boats");
		AlraRiaServer.Source player = AppHost.server.source(0);

		activity.findViewById(R.id.pause).performClick();
		host.runUntil("paused", () -> player.status == PAUSED && host.screenText().contains("Paused"), 15000);
		activity.findViewById(R.id.play).performClick();
		// While playing, the pause button is the one shown, so its visibility confirms the screen
		// followed the server.
		host.runUntil("playing", () -> player.status == PLAYING
				&& activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE, 15000);
		activity.findViewById(R.id.nextsong).performClick();
		host.runUntil("next song", () -> player.queueIndex == 2 && host.screenText().contains("Glass Harbour"), 15000);
		activity.findViewById(R.id.previoussong).performClick();
		host.runUntil("previous song", () -> player.queueIndex == 1 && host.screenText().contains("Paper Boats"), 15000);

		// The clear runs inside server.update so the change is made as server state the app then
		// reads.
		AppHost.server.update(() -> player.controls &= ~0x4); // a player that cannot pause shows stop
		host.runUntil("stop button", () -> activity.findViewById(R.id.stop).getVisibility() == View.VISIBLE, 15000);
		activity.findViewById(R.id.stop).performClick();
		host.runUntil("stopped", () -> player.status == 0 && host.screenText().contains("Stopped")
				&& activity.findViewById(R.id.play).getVisibility() == View.VISIBLE, 15000);
	}

	@Test
	public void repeatCyclesOffOnOnceAndShuffleToggles() throws Exception {
		AppHost host = AppHost.create(true);
		ViewByRoom activity = nowPlaying(host, "Paper Boats");
		AlraRiaServer.Source player = AppHost.server.source(0);
		// The three arrays are read in step: click i + 1 should give mode cycle[i], picture
		// pictures[i] and i + 1 SetQueueRepeatMode calls. For example, the second click gives mode
		// 2, repeat_once and 2 calls.
		int[] cycle = { 1, 2, 0 };
		int[] pictures = { R.drawable.repeat_on, R.drawable.repeat_once, R.drawable.repeat_off };
		for (int i = 0; i < cycle.length; i++) {
			// The lambda needs effectively final locals, so each loop value is copied first.
			int mode = cycle[i], picture = pictures[i], calls = i + 1;
			activity.findViewById(R.id.repeat).performClick();
			host.runUntil("repeat " + mode, () -> AppHost.server.calls("SetQueueRepeatMode").size() == calls
					&& player.repeatMode == mode && shows(activity, R.id.repeat, picture), 15000);
		}

		activity.findViewById(R.id.shuffle).performClick();
		host.runUntil("shuffle on", () -> player.shuffleMode, 15000);
		// The picture is awaited apart from the server state, because the screen may update after
		// the server has already changed.
		host.runUntil("shuffle picture", () -> shows(activity, R.id.shuffle, R.drawable.shuffle_on), 15000);
		activity.findViewById(R.id.shuffle).performClick();
		host.runUntil("shuffle off", () -> !player.shuffleMode, 15000);
	}

	@Test
	public void dragOnTheProgressBarSeeks() throws Exception {
		AppHost host = AppHost.create(true);
		ViewByRoom activity = nowPlaying(host, "Paper Boats");
		drag(activity.findViewById(R.id.songProgress), 0.25f, 0.75f);
		host.runUntil("seek", () -> AppHost.server.calls("SetPositionInSong").size() == 1, 15000);
		int position = AppHost.server.source(0).progress;
		// 187 / 2 is integer division, giving 93, so the check is that the drag to three quarters
		// landed past the middle.
		assertTrue("position " + position, position > 187 / 2);
	}

	@Test
	public void thumbsAndFavouriteRateWhatPlays() throws Exception {
		AppHost host = AppHost.create(true);
		AlraRiaServer.Source service = AppHost.server.source(1);
		AlraRiaServer.Song track = AppHost.server.song("track:301"), station = AppHost.server.song("station:1");
		// Zone 0 is switched to source 1 with track:301 put first in its queue, all in one update,
		// before the app starts.
		AppHost.server.update(() -> {
			AppHost.server.zone(0).sourceID = 1;
			service.queue.add(0, track);
		});
		ViewByRoom activity = nowPlaying(host, "Midnight Run");
		// Before the tap, the queue button shows the not-favourite picture.
		assertTrue(shows(activity, R.id.queue, R.drawable.favorites_off1));
		activity.findViewById(R.id.queue).performClick();
		host.runUntil("favourite", () -> track.favorite, 15000);
		host.runUntil("favourite picture", () -> shows(activity, R.id.queue, R.drawable.favorites_on), 15000);

		activity.findViewById(R.id.nextsong).performClick();
		host.runUntil("station", () -> host.screenText().contains(station.title)
				&& activity.findViewById(R.id.thumbsup).getVisibility() == View.VISIBLE, 15000);
		activity.findViewById(R.id.thumbsup).performClick();
		host.runUntil("thumbs up", () -> station.favorite, 15000);
		activity.findViewById(R.id.thumbsdown).performClick();
		host.runUntil("thumbs down", () -> !station.favorite
				&& AppHost.server.calls("SetRating").size() == 3, 15000);
		// While a station plays, the queue button is gone; thumbs up and down are shown in its
		// place.
		assertEquals(View.GONE, activity.findViewById(R.id.queue).getVisibility());
	}
}
