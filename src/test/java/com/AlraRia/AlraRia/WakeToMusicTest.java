/*
 * Takes a wake-up item through its whole life from Now Playing's menu: add, edit, switch the end
 * time off, disable and delete. The host field is shared by the helpers. await polls for a screen,
 * tap clicks and lets 100 ms run, and row scrolls a list row into view. Each step is checked on
 * the items AppHost.server holds for zone 0 and on the list's text.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AlraRiaServer;
import stubs.AlraRiaServer.Wakeup;

/** Wake to music, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WakeToMusicTest {
	AppHost host;

	<T extends Activity> T await(Class<T> screen) {
		// Waits up to 10 s for the given screen to be on top, then returns it cast to its class.
		host.runUntil(screen.getSimpleName(), () -> screen.isInstance(host.top()), 10000);
		return screen.cast(host.top());
	}

	/** The row at position, scrolled into view as a finger would. */
	static View row(ListView list, int position) {
		// setSelection and an idle main looper lay the row out; child views exist only for visible
		// rows, hence the offset by the first visible position.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	void tap(int id) {
		host.top().findViewById(id).performClick();
		// 100 ms lets the click's effects, such as a new screen or a dialog, take place.
		host.run(100);
	}

	void pickTime(int row, int hour, int minute) {
		tap(row);
		// This relies on the row tap having just opened a TimePickerDialog, which is the latest
		// dialog shown.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
	}

	/** Drags a slider from its left end to a point along it. */
	static void drag(SeekBar bar, float fraction) {
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f, x = bar.getWidth() * fraction;
		// The drag starts 1 px from the left end and passes through the halfway point before
		// reaching the target, so the slider sees a real movement rather than a jump. On a 200 px
		// bar with fraction 0.25, it moves 1 → 25 → 50.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x / 2, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void listAddEditEnableAndDeleteWakeUpItems() throws Exception {
		host = AppHost.create(true);
		AlraRiaServer server = AppHost.server;
		ViewByRoom main = host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("Now Playing", () -> host.screenText().contains("Paper Boats"), 30000);
		shadowOf(main).clickMenuItem(R.id.waketomusic);
		await(WakeupSchedule.class);
		// The server's first item, 6:45 to 8:00 on week days, is listed before any change.
		assertTrue(host.screenText(), host.screenText().contains("6:45AM - 8:00AM\nWeek Days\n"));

		// a new item opens with its defaults and saves as they are, with the current source (-1)
		tap(R.id.addnewschedule);
		await(WakeupEditor.class);
		assertTrue(host.screenText(), host.screenText().contains("8:00 AM\n"));
		assertTrue(host.screenText(), host.screenText().contains("Every Day\nSource\nNone Selected\n"));
		// no source yet: a finger on Playlist opens nothing, and no end time: End Volume is off
		View playlistRow = host.top().findViewById(R.id.playlists);
		// A down and an up are dispatched like a finger instead of performClick, so the tap goes
		// through the row's normal touch handling.
		long t = SystemClock.uptimeMillis();
		playlistRow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		playlistRow.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		host.run(300);
		assertTrue(host.top() instanceof WakeupEditor);
		assertFalse(host.top().findViewById(R.id.endvollevel).isEnabled());
		tap(R.id.save);
		WakeupSchedule list = await(WakeupSchedule.class);
		// The saved item becomes the second entry. 127 is the Every Day mask, and −1 stands for
		// the current source.
		host.runUntil("the new item", () -> server.wakeupItems(0).size() == 2, 5000);
		assertEquals(-1, server.wakeupItems(0).get(1).sourceID);
		assertEquals(127, server.wakeupItems(0).get(1).days);
		host.runUntil("the new item listed", () -> host.screenText().contains("8:00AM\nEvery Day\n"), 5000);

		// it opens again (current source); edit times, days, source, playlist and both volumes
		row(list.getListView(), 1).performClick();
		await(WakeupEditor.class);
		assertTrue(host.screenText(), host.screenText().contains("Source\nNone Selected\n"));
		// 0:07 and 21:05 are chosen so the list must show a 12 AM hour and a PM hour.
		pickTime(R.id.schedstart, 0, 7);
		pickTime(R.id.schedend, 21, 5);
		tap(R.id.scheddays);
		ListView days = await(WakeupDays.class).getListView();
		row(days, 0).performClick(); // Every Day off
		row(days, 3).performClick(); // Monday
		row(days, 7).performClick(); // Friday
		tap(R.id.now_playing); // Save
		await(WakeupEditor.class);
		tap(R.id.sources);
		ListView sources = await(WakeupSources.class).getListView();
		sources.performItemClick(row(sources, 0), 0, 0); // Media Player, the first
		await(WakeupEditor.class);
		tap(R.id.playlists);
		ListView playlists = await(WakeupPlaylist.class).getListView();
		playlists.performItemClick(row(playlists, 1), 1, 1); // Late Night
		WakeupEditor editor = await(WakeupEditor.class);
		// The drags run before the screen text check, and their progress values are what the saved
		// item must hold.
		SeekBar startVolume = editor.findViewById(R.id.startvollevel), endVolume = editor.findViewById(R.id.endvollevel);
		drag(startVolume, 0.25f);
		drag(endVolume, 0.75f);
		assertTrue(host.screenText(), host.screenText().contains("Mon Fri \nSource\nMedia Player\nPlaylist\nLate Night\n"));
		tap(R.id.save);
		list = await(WakeupSchedule.class);
		host.runUntil("the edit", () -> server.wakeupItems(0).get(1).sourceID == 0, 5000);
		Wakeup edited = server.wakeupItems(0).get(1);
		// 34 is the day mask for Monday and Friday, and Late Night, the second playlist row, is
		// saved as playlist:2.
		assertEquals("0:7 21:5 34 playlist:2", edited.startHour + ":" + edited.startMinute + " " + edited.endHour + ":"
				+ edited.endMinute + " " + edited.days + " " + edited.playlistID);
		assertTrue(edited.enabledEndTime);
		assertEquals(startVolume.getProgress(), edited.startVolume);
		assertEquals(endVolume.getProgress(), edited.endVolume);
		// The drags must have moved the volumes off 40, so the equalities above show the dragged
		// values were saved.
		assertTrue(startVolume.getProgress() != 40 && endVolume.getProgress() != 40);
		// adj turns 0:07 into 12:07AM and 21:05 into 9:05PM.
		host.runUntil("the edit listed", () -> host.screenText().contains("12:07AM - 9:05PM\nMon Fri \n"), 5000);

		// the first item: end-time switch off, and "Current Source"
		row(list.getListView(), 0).performClick();
		await(WakeupEditor.class);
		// The allow switch turns the end time off. On the sources screen, now_playing picks the
		// current source, saved as −1.
		tap(R.id.allow);
		tap(R.id.sources);
		await(WakeupSources.class);
		tap(R.id.now_playing);
		await(WakeupEditor.class);
		tap(R.id.save);
		list = await(WakeupSchedule.class);
		host.runUntil("no end time", () -> !server.wakeupItems(0).get(0).enabledEndTime, 5000);
		assertEquals(-1, server.wakeupItems(0).get(0).sourceID);
		host.runUntil("listed without end time", () -> host.screenText().contains("6:45AM\nWeek Days\n"), 5000);

		// the checkbox disables an item
		row(list.getListView(), 1).findViewById(R.id.scheduleenabled).performClick();
		host.runUntil("disabled", () -> !server.wakeupItems(0).get(1).enabled, 5000);
		assertTrue(server.wakeupItems(0).get(0).enabled);

		// delete the checked (first) item
		shadowOf(list).clickMenuItem(R.id.deleteschedules);
		host.run(100);
		// In delete mode each row has a selected box; the first item is ticked, then remove sends
		// the deletion.
		row(list.getListView(), 0).findViewById(R.id.selected).performClick();
		tap(R.id.remove);
		host.runUntil("deleted", () -> server.wakeupItems(0).size() == 1, 5000);
		// Only the edited item, the one with playlist:2, remains.
		assertEquals("playlist:2", server.wakeupItems(0).get(0).playlistID);
		host.runUntil("the list reloaded", () -> !host.screenText().contains("6:45AM"), 5000);
		assertTrue(host.screenText(), host.screenText().contains("12:07AM - 9:05PM"));
		// The remaining item keeps the disabled state set earlier.
		assertFalse(((CheckBox) row(list.getListView(), 0).findViewById(R.id.scheduleenabled)).isChecked());
	}
}
