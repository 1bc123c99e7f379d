/*
 * Sets a room's controllerFeatures bit mask and its switch states through server.update before
 * launch, opens Setup from Now Playing, and reads the row texts of its switch and level lists.
 * Toggling "Reset Volume At Power On" adds or drops the "Power on Volume" level row. "Allow
 * Mute/Page In Room" does the same for "Page Volume". Each toggles independently, and Balance,
 * Bass and Treble always stay.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

/** The rows Setup offers follow the room's controller features, and the level rows its switches. */
@RunWith(RobolectricTestRunner.class)
public class RoomSettingsRowsTest {
	@Test
	public void rowsFollowFeaturesAndSwitches() throws Exception {
		AppHost host = AppHost.create(true);
		AlraRiaServer.Zone room = AppHost.server.zone(0);
		// loudness, DND, power-on volume, reset volume at power on, mute/page; no maximum volume
		AppHost.server.update(() -> {
			room.controllerFeatures = Setup.LOUDNESS_COMPENSATION | Setup.DND | Setup.POWER_ON_VOLUME
					| Setup.RESET_VOLUME_ON_POWER | Setup.EXT_MUTE_OR_PAGE;
			// Both switches start off, so their level rows start hidden.
			room.resetVolumeOnPower = room.enableExtMuteOrPage = false;
			// A negative balance checks that the shown value keeps its sign.
			room.balance = -3;
		});
		ViewByRoom main = host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("Now Playing", () -> host.screenText().contains("Paper Boats"), 30000);
		shadowOf(main).clickMenuItem(R.id.settings);
		host.runUntil("Setup", () -> host.top() instanceof Setup, 5000);
		Setup setup = (Setup) host.top();
		// RoomSettingsTest.rows joins the item texts with ", ", so each expected string lists the
		// rows in order.
		ListView switches = setup.findViewById(R.id.functionsettings), levels = setup.findViewById(R.id.levelsettings);
		assertEquals("Enable Loudness, Do Not Disturb(DND), Reset Volume At Power On, Allow Mute/Page In Room",
				RoomSettingsTest.rows(switches));
		assertEquals("Balance, Bass, Treble", RoomSettingsTest.rows(levels));
		// the first level and its value as the server has it
		assertEquals("Balance:", ((TextView) setup.findViewById(R.id.viewLevelTitle)).getText().toString());
		assertEquals("-3", ((TextView) setup.findViewById(R.id.viewLevel)).getText().toString());

		// The level list changes right after each click, with no runUntil, so the app rebuilds it
		// without waiting for the server.
		RoomSettingsTest.row(switches, "Reset Volume At Power On").performClick();
		assertEquals("Power on Volume, Balance, Bass, Treble", RoomSettingsTest.rows(levels));
		RoomSettingsTest.row(switches, "Allow Mute/Page In Room").performClick();
		assertEquals("Power on Volume, Page Volume, Balance, Bass, Treble", RoomSettingsTest.rows(levels));
		RoomSettingsTest.row(switches, "Reset Volume At Power On").performClick();
		assertEquals("Page Volume, Balance, Bass, Treble", RoomSettingsTest.rows(levels));
		RoomSettingsTest.row(switches, "Allow Mute/Page In Room").performClick();
		assertEquals("Balance, Bass, Treble", RoomSettingsTest.rows(levels));
	}
}
