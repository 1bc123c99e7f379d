/*
 * Checks three pieces of WakeupSchedule and WakeupDays directly, without the server. These are
 * adj's 12-hour times, convertDaysToString's day-mask text, and how day rows and group rows in
 * WakeupDays change a mask. text() and pick() work through WakeupSchedule's static daysOfTheWeek
 * and daysOfTheWeekString lists, so each call replaces them with a single entry at index 0. By the
 * asserted texts (11 is Mon Wed Sun, 116 is Tues Thur Fri Sat), each day is one bit: Sun 1, Mon 2,
 * Tue 4, Wed 8, Thu 16, Fri 32, Sat 64.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;

import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules wake to music rests on: 12-hour times, day masks as text, and the day rows. */
@RunWith(RobolectricTestRunner.class)
public class WakeupDaysAndTimesTest {
	@Test
	public void timesShowIn12HourForm() {
		// Hour 0 reads as 12AM, 12 as 12PM and 13 as 1PM; minutes are always two digits.
		assertEquals("12:05AM", WakeupSchedule.adj(0, 5));
		assertEquals("11:59AM", WakeupSchedule.adj(11, 59));
		assertEquals("12:30PM", WakeupSchedule.adj(12, 30));
		assertEquals("1:00PM", WakeupSchedule.adj(13, 0));
	}

	static String text(int mask) {
		// Replaces both static lists with a single entry so that convertDaysToString(0) writes the
		// text for this mask at index 0.
		WakeupSchedule.daysOfTheWeek = new ArrayList<Integer>(Arrays.asList(mask));
		WakeupSchedule.daysOfTheWeekString = new ArrayList<String>(Arrays.asList(""));
		WakeupSchedule.convertDaysToString(0);
		return WakeupSchedule.daysOfTheWeekString.get(0);
	}

	@Test
	public void dayMasksShowAsText() {
		assertEquals("Every Day", text(127));
		assertEquals("Week Days", text(62));
		assertEquals("Weekend", text(65));
		// Days outside a named group are listed by short name, each followed by a space.
		assertEquals("Mon Wed Sun ", text(11));
		assertEquals("Tues Thur Fri Sat ", text(116));
		assertEquals("", text(0));
	}

	/** Taps the day rows named, then Save; returns the ticked rows before Save and the mask saved. */
	static String pick(int mask, String... taps) {
		text(mask);
		// scheduleItem 0 makes WakeupDays edit entry 0 of daysOfTheWeek, the entry text() has just
		// seeded.
		WakeupEditor.scheduleItem = 0;
		// setup runs the activity through create, start and resume, so the list and its adapter
		// are ready.
		ActivityController<WakeupDays> controller = Robolectric.buildActivity(WakeupDays.class).setup();
		ListView list = controller.get().getListView();
		for (String tap : taps)
			for (int i = 0; i < list.getCount(); i++)
				if (tap.equals(list.getItemAtPosition(i)))
					list.getAdapter().getView(i, null, list).performClick();
		StringBuilder ticked = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			if (((CheckedTextView) list.getAdapter().getView(i, null, list)).isChecked())
				ticked.append(list.getItemAtPosition(i)).append(' ');
		// now_playing is the Save button here; it writes the new mask back into daysOfTheWeek
		// entry 0.
		controller.get().findViewById(R.id.now_playing).performClick();
		return ticked + "= " + WakeupSchedule.daysOfTheWeek.get(0);
	}

	@Test
	public void dayRowsAndGroupRowsMakeTheMask() {
		assertEquals("Monday Friday = 34", pick(34));
		// A group row replaces the days rather than adding to them: Mon Fri (34) plus Week End
		// gives 1 + 64 = 65, not 99.
		assertEquals("Week End Saturday Sunday = 65", pick(34, "Week End"));
		assertEquals("Monday Saturday Sunday = 67", pick(65, "Monday"));
		// Unticking Monday from week days gives 62 − 2 = 60, and the Week Days row is no longer
		// ticked.
		assertEquals("Tuesday Wednesday Thursday Friday = 60", pick(62, "Monday"));
		assertEquals("Every Day Monday Tuesday Wednesday Thursday Friday Saturday Sunday = 127",
				pick(60, "Monday", "Saturday", "Sunday"));
		assertEquals("Week Days Monday Tuesday Wednesday Thursday Friday = 62", pick(127, "Week Days"));
		// 97 is Sun, Fri and Sat; unticking Friday leaves 65, which ticks Week End.
		assertEquals("Week End Saturday Sunday = 65", pick(97, "Friday"));
		// Unticking a ticked Every Day clears every day, giving 0.
		assertEquals("= 0", pick(127, "Every Day"));
	}
}
