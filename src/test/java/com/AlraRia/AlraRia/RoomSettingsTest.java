/*
 * Opens Setup for zone 0 from Now Playing with every controller feature on, and checks that
 * switches, level sliders and the room name reach the server. row scrolls a list item by item so
 * that the wanted row's view exists. rows joins the item texts, and touch sends motion events at a
 * fraction of a SeekBar's width. The steps run in order: all switches first, then the two that
 * bring back level rows, then the sliders, then the name by Enter and by Back.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

/** Room settings from the app's start, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoomSettingsTest {
	/**
	 * Set at the start of the test; openSettings reads it, so it must be assigned before that
	 * call.
	 */
	AppHost host;

	/**
	 * Clicks Settings in Now Playing's menu and waits up to 5 s for Setup to be on top.
	 */
	Setup openSettings(ViewByRoom main) {
		shadowOf(main).clickMenuItem(R.id.settings);
		host.runUntil("Setup", () -> host.top() instanceof Setup, 5000);
		return (Setup) host.top();
	}

	/** The list's rows by their text, scrolled into view as a finger would. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			// Selecting position i and idling the main looper lays the list out so i is a child.
			// Its child index is i minus the first visible position.
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (text.equals(list.getItemAtPosition(i)))
				return row;
		}
		// Reached only when no item's text equals the given text.
		throw new AssertionError("no row " + text);
	}

	static String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			text.append(list.getItemAtPosition(i)).append(i < list.getCount() - 1 ? ", " : "");
		return text.toString();
	}

	static void touch(SeekBar bar, int action, float fraction) {
		// Down time and event time are the same. x is the fraction of the bar's width and y its
		// middle, so the bar must already be laid out.
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.getWidth() * fraction, bar.getHeight() / 2f, 0));
	}

	@Test
	public void switchesLevelsAndNameReachTheServer() throws Exception {
		host = AppHost.create(true);
		AlraRiaServer server = AppHost.server;
		AlraRiaServer.Zone room = server.zone(0);
		ViewByRoom main = host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("Now Playing", () -> host.screenText().contains("Paper Boats"), 30000);
		Setup setup = openSettings(main);
		ListView switches = setup.findViewById(R.id.functionsettings), levels = setup.findViewById(R.id.levelsettings);
		assertEquals("Enable Loudness, Master Control Room, Party Control Room, Do Not Disturb(DND), Lock Keypad, "
				+ "Reset Volume At Power On, Allow Mute/Page In Room", rows(switches));
		assertEquals("Max Volume, Power on Volume, Page Volume, Balance, Bass, Treble", rows(levels));

		// each switch sends the opposite of its old state; two of them take their level row along
		for (int i = 0; i < switches.getCount(); i++)
			row(switches, (String) switches.getItemAtPosition(i)).performClick();
		// Waits for the call from the last switch in the list, then for the zone's state to show
		// every switch flipped.
		host.runUntil("the switches", () -> server.calls("SetZoneEnableExtMuteOrPage").size() == 1, 5000);
		host.runUntil("the switches", () -> !room.loudness && room.masterMode && room.partyMode && room.dnd
				&& room.keypadLock && !room.resetVolumeOnPower && !room.enableExtMuteOrPage, 5000);
		// The two switches now off took "Power on Volume" and "Page Volume" out of the level list.
		assertEquals("Max Volume, Balance, Bass, Treble", rows(levels));
		row(switches, "Reset Volume At Power On").performClick();
		row(switches, "Allow Mute/Page In Room").performClick();
		host.runUntil("back on", () -> room.resetVolumeOnPower && room.enableExtMuteOrPage, 5000);
		assertEquals("Max Volume, Power on Volume, Page Volume, Balance, Bass, Treble", rows(levels));

		// EQ levels go while dragging, volume levels on release
		SeekBar bass = row(levels, "Bass").findViewById(R.id.level);
		touch(bass, MotionEvent.ACTION_DOWN, 0.5f);
		touch(bass, MotionEvent.ACTION_MOVE, 0.9f);
		// The bass level is the slider progress minus 10, so progress 18 means bass 8. A drag to
		// 0.9 of the width must give more than 2, and the level reaches the server while the
		// finger is still down.
		host.runUntil("bass while dragging", () -> room.bass == bass.getProgress() - 10 && room.bass > 2, 5000);
		touch(bass, MotionEvent.ACTION_UP, 0.9f);
		SeekBar maxVolume = row(levels, "Max Volume").findViewById(R.id.level);
		touch(maxVolume, MotionEvent.ACTION_DOWN, 0.9f);
		touch(maxVolume, MotionEvent.ACTION_MOVE, 0.5f);
		// Runs 300 ms with the finger down; no SetZoneMaxVolume call may have gone out yet.
		host.run(300);
		assertTrue(server.calls("SetZoneMaxVolume").isEmpty());
		touch(maxVolume, MotionEvent.ACTION_UP, 0.5f);
		// Max volume takes the progress unchanged, and dragging back to half the width must leave
		// it below 80.
		host.runUntil("max volume on release", () -> room.maxVolume == maxVolume.getProgress() && room.maxVolume < 80, 5000);

		// the new name goes on Enter, and on Back
		EditText name = setup.findViewById(R.id.name);
		name.setText("Den");
		// Enter sends the name and closes Setup, returning to Now Playing.
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		host.runUntil("Now Playing", () -> host.top() == main, 5000);
		assertEquals("Den", room.name);
		// Now Playing shows the new name as a line of its own.
		host.runUntil("the new name shown", () -> host.screenText().contains("Den\n"), 10000);
		setup = openSettings(main);
		((EditText) setup.findViewById(R.id.name)).setText("Studio");
		// Back needs both down and up events. The name typed just before is sent on the way out.
		setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.runUntil("Now Playing", () -> host.top() == main, 5000);
		assertEquals("Studio", room.name);
	}
}
