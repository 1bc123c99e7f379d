/*
 * Checks the tuner screen for zone 1: band buttons, typed frequencies, scanning, stepping and
 * seeking. kitchen() stores zone 1 as the last zone and powers it on before launch, so the app
 * opens on the tuner. Frequencies are held as whole tenths (947 is 94.7), and each step is checked
 * on both the server's source and the freq field.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

@RunWith(RobolectricTestRunner.class)
public class TunerTest {
	static final int AM = 1, FM = 2;

	static ViewByRoom kitchen(AppHost host) {
		// The preference is written with commit before launch, so ViewByRoom finds zone 1 as the
		// last zone when it starts.
		host.app.getSharedPreferences(ViewByRoom.PREFS_NAME, 0).edit().putInt("Last Zone", 1).commit();
		AppHost.server.update(() -> AppHost.server.zone(1).power = true);
		return TransportTest.nowPlaying(host, "FM 101.1");
	}

	static String freq(ViewByRoom activity) {
		return ((EditText) activity.findViewById(R.id.freq)).getText().toString();
	}

	static boolean bold(Button button) {
		// A button with no typeface counts as not bold.
		return button.getTypeface() != null && button.getTypeface().getStyle() == Typeface.BOLD;
	}

	@Test
	public void bandButtonsAndDirectTune() throws Exception {
		AppHost host = AppHost.create(true);
		ViewByRoom activity = kitchen(host);
		AlraRiaServer.Source tuner = AppHost.server.source(2);
		assertEquals("101.1", freq(activity));
		for (int band : new int[] { R.id.amband, R.id.fmband, R.id.wxband })
			assertEquals(View.VISIBLE, activity.findViewById(band).getVisibility());
		for (int band : new int[] { R.id.dabband, R.id.dabplusband, R.id.siriusband, R.id.xmband })
			assertEquals(View.GONE, activity.findViewById(band).getVisibility());
		Button fm = (Button) activity.findViewById(R.id.fmband), am = (Button) activity.findViewById(R.id.amband);
		assertTrue(bold(fm) && !bold(am));

		am.performClick();
		// Choosing AM swaps the bold from FM to AM, and both the station text and the freq field
		// follow.
		host.runUntil("AM", () -> tuner.band == AM && host.screenText().contains("AM 1010")
				&& freq(activity).equals("1010") && bold(am) && !bold(fm), 15000);

		fm.performClick();
		host.runUntil("FM", () -> tuner.band == FM && freq(activity).equals("101.1"), 15000);
		EditText direct = (EditText) activity.findViewById(R.id.freq);
		// A direct tune is a tap on the field, new text and an Enter key down; only the Enter
		// makes the app tune.
		direct.performClick();
		direct.setText("94.7");
		direct.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		host.runUntil("direct tune", () -> tuner.tuned.get(FM) == 947 && host.screenText().contains("Hits 94.7"), 15000);
	}

	@Test
	public void scanStepAndSeek() throws Exception {
		AppHost host = AppHost.create(true);
		ViewByRoom activity = kitchen(host);
		AlraRiaServer.Source tuner = AppHost.server.source(2);
		Button scan = (Button) activity.findViewById(R.id.scanstart);

		scan.performClick();
		host.runUntil("scanning", () -> tuner.scanning && scan.getText().toString().equals("Stop"), 15000);
		scan.performClick();
		// Two TunerScan2 calls: one to start the scan and one to stop it.
		host.runUntil("scan stopped", () -> !tuner.scanning && scan.getText().toString().equals("Start")
				&& AppHost.server.calls("TunerScan2").size() == 2, 15000);

		// The steps run in order, and each expected frequency follows from the one before; tune
		// down from 1055 gives 1053.
		int[][] steps = { { R.id.tuneup, 1055 }, { R.id.tunedown, 1053 }, { R.id.seekdown, 1011 }, { R.id.seekup, 1053 } };
		for (int[] step : steps) {
			activity.findViewById(step[0]).performClick();
			// Tenths become the shown text: 1055 / 10 = 105 and 1055 % 10 = 5, so "105.5".
			String shown = step[1] / 10 + "." + step[1] % 10;
			host.runUntil("tuned " + step[1], () -> tuner.tuned.get(FM) == step[1] && freq(activity).equals(shown), 15000);
		}
	}
}
