/*
 * Checks the volume popup, VolHandler, in its absolute and relative forms. open runs a tap or key
 * that should raise the popup, and closed waits for the popup to leave on its own. Each test then
 * reads the zone's volume and the SetZoneVolume and AdjustZoneVolume calls on AppHost.server to
 * tell set-to-level from step-by-step changes.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

@RunWith(RobolectricTestRunner.class)
public class VolumeTest {
	/**
	 * The action runs first, then up to 5 s are allowed for VolHandler to become the top screen;
	 * the popup is returned so its views can be read.
	 */
	static VolHandler open(AppHost host, Runnable how) {
		how.run();
		host.runUntil("volume popup", () -> host.top() instanceof VolHandler, 5000);
		return (VolHandler) host.top();
	}

	/**
	 * No input is sent, so reaching ViewByRoom within 15 s means the popup closed by itself.
	 */
	static void closed(AppHost host) {
		host.runUntil("popup closed", () -> host.top() instanceof ViewByRoom, 15000);
	}

	static void key(ViewByRoom activity, int code) {
		// Only a key down is sent, and that is enough for ViewByRoom to act on the volume key.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void absoluteSliderAndKeysSetTheVolume() throws Exception {
		AppHost host = AppHost.create(true);
		ViewByRoom activity = TransportTest.nowPlaying(host, "Paper Boats");
		AlraRiaServer.Zone room = AppHost.server.zone(0);

		VolHandler popup = open(host, () -> activity.findViewById(R.id.softvol).performClick());
		SeekBar slider = (SeekBar) popup.findViewById(R.id.volumelevel);
		assertEquals(View.GONE, popup.findViewById(R.id.volButtons).getVisibility());
		// The slider's range is 0 to 80, and it opens at the zone's current level, 30.
		assertEquals(80, slider.getMax());
		assertEquals(30, slider.getProgress());
		TransportTest.drag(slider, 0.4f, 0.75f);
		int level = slider.getProgress();
		assertTrue("level " + level, level > 50);
		// The level the slider settled on after the drag is the exact value the zone must reach.
		host.runUntil("volume " + level, () -> room.volume == level, 5000);
		closed(host);

		key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		host.runUntil("one louder", () -> room.volume == level + 1, 5000);
		closed(host);
		// Both the slider and the volume key set the level directly, so no relative adjustment was
		// ever sent.
		assertEquals(0, AppHost.server.calls("AdjustZoneVolume").size());
	}

	/** Controller feature 0x2000: +/- buttons send steps; opening and closing changes nothing. */
	@Test
	public void relativeButtonsAdjustTheVolume() throws Exception {
		AppHost host = AppHost.create(true);
		// As with the tuner tests, zone 1 is stored as the last zone, and it is powered on with
		// volume control type 1 before launch.
		host.app.getSharedPreferences(ViewByRoom.PREFS_NAME, 0).edit().putInt("Last Zone", 1).commit();
		AlraRiaServer.Zone room = AppHost.server.zone(1);
		AppHost.server.update(() -> {
			room.power = true;
			room.volumeControlType = 1;
		});
		ViewByRoom activity = TransportTest.nowPlaying(host, "FM 101.1");

		VolHandler popup = open(host, () -> activity.findViewById(R.id.softvol).performClick());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.volButtons).getVisibility());
		assertEquals(View.GONE, popup.findViewById(R.id.volumelevel).getVisibility());
		closed(host);
		// Only opening and closing the popup leaves the zone at its starting volume of 20.
		assertEquals(20, room.volume);

		popup = open(host, () -> activity.findViewById(R.id.softvol).performClick());
		popup.findViewById(R.id.volUp).performClick();
		closed(host);
		assertTrue("volume " + room.volume, room.volume > 20);
		// The + button changes the volume with steps only, never by setting a level.
		assertEquals(0, AppHost.server.calls("SetZoneVolume").size());
	}

	/** Volume control type 2: the volume keys send steps too. */
	@Test
	public void relativeKeysAdjustTheVolume() throws Exception {
		AppHost host = AppHost.create(true);
		AlraRiaServer.Zone room = AppHost.server.zone(0);
		AppHost.server.update(() -> room.volumeControlType = 2);
		ViewByRoom activity = TransportTest.nowPlaying(host, "Paper Boats");

		open(host, () -> key(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
		closed(host);
		// With type 2, volume down opens the popup and lowers the zone from 30. Every adjustment
		// sent has a negative VolumeAdjust, and no level is set.
		assertTrue("volume " + room.volume, room.volume < 30);
		assertEquals(0, AppHost.server.calls("SetZoneVolume").size());
		for (AlraRiaServer.Call call : AppHost.server.calls("AdjustZoneVolume"))
			assertTrue(call.toString(), Integer.parseInt(call.arg("VolumeAdjust")) < 0);
	}
}
