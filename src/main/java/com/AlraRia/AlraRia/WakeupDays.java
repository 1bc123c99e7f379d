/*
 * Lets the user pick the days for schedule entry WakeupEditor.scheduleItem and writes the choice
 * back to WakeupSchedule.daysOfTheWeek. onCreate decodes the stored value into daySet, which holds
 * a checked flag for each list row. The adapter draws each row from daySet, and each click edits
 * daySet and redraws the list. Only the Save button calls saveDays, which encodes daySet back into
 * one int before finishing; leaving any other way keeps the stored value unchanged. Volume keys
 * open VolHandler.
 */
package com.AlraRia.AlraRia;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WakeupDays extends ListActivity {
	/**
	 * Row indices: three presets at 0..2, then Monday..Sunday at 3..9, in the same order as
	 * whichDay and daySet.
	 */
	private final int EVERY_DAY = 0;
	private final int WEEK_END = 1;
	private final int WEEK_DAYS = 2;
	private final int MON = 3;
	private final int TUE = 4;
	private final int WED = 5;
	private final int THU = 6;
	private final int FRI = 7;
	private final int SAT = 8;
	private final int SUN = 9;
	
	private String[] whichDay = {"Every Day",
								"Week End",
								"Week Days",
								"Monday",
								"Tuesday",
								"Wednesday",
								"Thursday",
								"Friday",
								"Saturday",
								"Sunday"};
	
	/**
	 * One checked flag per row of whichDay; after loading or any click, at most one of the three
	 * preset flags is true.
	 */
	private boolean[] daySet = new boolean[10];
	
	CheckedTextView selection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the music-list layout: the now_playing button becomes Save, and the room and
		// source labels show the zone and a title.
		setContentView(R.layout.selectmusic);

		RelativeLayout list = (RelativeLayout) findViewById(R.id.musiclist);
		list.setPadding(15, 0, 15, 10);
		list.setScrollbarFadingEnabled(true);

		Button save = (Button) findViewById(R.id.now_playing);
		save.setText("Save");
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				saveDays();
				finish();
			}
		});

		TextView room = (TextView) findViewById(R.id.room);
		room.setText(ViewByRoom.zoneName);
				
		TextView title = (TextView) findViewById(R.id.source);
		title.setText("Wakeup Schedule Day Selection");
		
		setListAdapter(new WakeupDaysAdapter());
		
		// Day bit mask: Sun=1, Mon=2, Tue=4, Wed=8, Thu=16, Fri=32, Sat=64
		if (WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem).intValue() == WakeupSchedule.WEEKEND) {
			daySet[WEEK_END] = daySet[SAT] = daySet[SUN] = true;
		} else if (WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem).intValue() == WakeupSchedule.WEEKDAYS) {
			daySet[WEEK_DAYS] = daySet[MON] = daySet[TUE] = daySet[WED] = daySet[THU] = daySet[FRI] = true;
		} else if (WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem).intValue() == WakeupSchedule.EVERYDAY) {
			daySet[EVERY_DAY] = daySet[MON] = daySet[TUE] = daySet[WED] = daySet[THU] = daySet[FRI] = daySet[SAT] = daySet[SUN] = true;
		} else {
			if ((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem).intValue() & WakeupSchedule.MONDAY) != 0) {
				daySet[MON] = true;
			}
			
			if ((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem).intValue() & WakeupSchedule.TUESDAY) != 0) {
				daySet[TUE] = true;
			}
			
			if ((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem).intValue() & WakeupSchedule.WEDNESDAY) != 0) {
				daySet[WED] = true;
			}
			
			if ((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem).intValue() & WakeupSchedule.THURSDAY) != 0) {
				daySet[THU] = true;
			}
			
			if ((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem).intValue() & WakeupSchedule.FRIDAY) != 0) {
				daySet[FRI] = true;
			}
			
			if ((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem).intValue() & WakeupSchedule.SATURDAY) != 0) {
				daySet[SAT] = true;
			}
			
			if ((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem).intValue() & WakeupSchedule.SUNDAY) != 0) {
				daySet[SUN] = true;
			}
		}
	}

	private void saveDays() {
		// Since at most one preset flag is true, only one branch applies; a preset is saved as its
		// own constant, not as the sum of its days.
		if (daySet[WEEK_END] == true) {
			WakeupSchedule.daysOfTheWeek.set(WakeupEditor.scheduleItem, WakeupSchedule.WEEKEND);
		} else if (daySet[EVERY_DAY] == true) {
			WakeupSchedule.daysOfTheWeek.set(WakeupEditor.scheduleItem, WakeupSchedule.EVERYDAY);
		} else if (daySet[WEEK_DAYS] == true) {
			WakeupSchedule.daysOfTheWeek.set(WakeupEditor.scheduleItem, WakeupSchedule.WEEKDAYS);
		} else {
			// Adds the constant of each checked day; with no day checked the saved value is 0.
			int result = daySet[MON] ? WakeupSchedule.MONDAY : 0;
			result += daySet[TUE] ? WakeupSchedule.TUESDAY : 0;
			result += daySet[WED] ? WakeupSchedule.WEDNESDAY : 0;
			result += daySet[THU] ? WakeupSchedule.THURSDAY : 0;
			result += daySet[FRI] ? WakeupSchedule.FRIDAY : 0;
			result += daySet[SAT] ? WakeupSchedule.SATURDAY : 0;
			result += daySet[SUN] ? WakeupSchedule.SUNDAY : 0;
			
			WakeupSchedule.daysOfTheWeek.set(WakeupEditor.scheduleItem, result);
		}
	}

	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Both extras are set so that VolHandler reads the direction from the flag values and
			// hides its step buttons.
			Intent intent = new Intent(this, VolHandler.class);
			intent.putExtra("Up", true);
			intent.putExtra("Down", false);
			startActivity(intent);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Intent intent = new Intent(this, VolHandler.class);
			intent.putExtra("Up", false);
			intent.putExtra("Down", true);
			startActivity(intent);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	class WakeupDaysAdapter extends ArrayAdapter {
		WakeupDaysAdapter() {
			super(WakeupDays.this, R.layout.onem, whichDay);
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a fresh row on each call, so the checked state always comes from daySet and
			// never from a recycled view.
			View row = getLayoutInflater().inflate(R.layout.onem, null);

			selection = (CheckedTextView) row.findViewById(R.id.selection);
			selection.setChecked(daySet[position]);
			selection.setText(whichDay[position]);
			
			// The listener keeps the row's position, which indexes daySet and matches the day
			// constants.
			row.setOnClickListener(new onItemClickListener(position));
			return (row);
		}

		private class onItemClickListener implements View.OnClickListener {
			private int mPosition;

			onItemClickListener(int position) {
				mPosition = position;
			}

			public void onClick(View v) {
				// The clicked row itself is cast, so the root of R.layout.onem must be the
				// CheckedTextView; isChecked gives its state before this click.
				CheckedTextView item = (CheckedTextView)v;
				
				// Unchecking a preset clears its days; unchecking a single day clears every
				// preset, since the set no longer matches one.
				if (item.isChecked()) {
					if (mPosition == EVERY_DAY) {
						daySet[MON] = daySet[TUE] = daySet[WED] = daySet[THU] = daySet[FRI] = daySet[SAT] = daySet[SUN] = false;
					}
					
					if (mPosition == WEEK_END) {
						daySet[SAT] = daySet[SUN] = false;
					}
					
					if (mPosition == WEEK_DAYS) {
						daySet[MON] = daySet[TUE] = daySet[WED] = daySet[THU] = daySet[FRI] = false;
					}

					if (mPosition >= MON) {
						daySet[EVERY_DAY] = daySet[WEEK_END] = daySet[WEEK_DAYS] = false;
					}
					
					daySet[mPosition] = false;
					
				} else {
					// Checking a preset replaces the selection with its days and clears the other
					// presets; checking a day only adds it.
					if (mPosition == EVERY_DAY) {
						daySet[MON] = daySet[TUE] = daySet[WED] = daySet[THU] = daySet[FRI] = daySet[SAT] = daySet[SUN] = true;
						daySet[WEEK_END] = daySet[WEEK_DAYS] = false;
					}
					
					if (mPosition == WEEK_END) {
						daySet[SAT] = daySet[SUN] = true;
						daySet[MON] = daySet[TUE] = daySet[WED] = daySet[THU] = daySet[FRI] = false;
						daySet[WEEK_DAYS] = daySet[EVERY_DAY] = false;
					}
					
					if (mPosition == WEEK_DAYS) {
						daySet[MON] = daySet[TUE] = daySet[WED] = daySet[THU] = daySet[FRI] = true;
						daySet[SAT] = daySet[SUN] = false;
						daySet[WEEK_END] = daySet[EVERY_DAY] = false;
					}
					
					daySet[mPosition] = true;
				}
				
				// The presets are then recomputed from the seven days alone, and each is set only
				// on an exact match. With Saturday and Sunday checked, checking Monday leaves all
				// three false; with Monday through Saturday checked, checking Sunday sets Every
				// Day.
				if (daySet[MON] && daySet[TUE] && daySet[WED] && daySet[THU] && daySet[FRI] && daySet[SAT] && daySet[SUN]) {
					daySet[EVERY_DAY] = true;
					daySet[WEEK_END] = daySet[WEEK_DAYS] = false;
				} else {
					daySet[EVERY_DAY] = false;
				}
				
				if (!daySet[MON] && !daySet[TUE] && !daySet[WED] && !daySet[THU] && !daySet[FRI] && daySet[SAT] && daySet[SUN]) {
					daySet[WEEK_END] = true;
					daySet[EVERY_DAY] = daySet[WEEK_DAYS] = false;	
				} else {
					daySet[WEEK_END] = false;
				}
				
				if (daySet[MON] && daySet[TUE] && daySet[WED] && daySet[THU] && daySet[FRI] && !daySet[SAT] && !daySet[SUN]) {
					daySet[WEEK_DAYS] = true;
					daySet[EVERY_DAY] = daySet[WEEK_END] = false;	
				} else {
					daySet[WEEK_DAYS] = false;
				}
				
				// Redraws every row from daySet, since one click can change several flags.
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns true without starting a search, so the search key does nothing on this screen.
	 */
	public boolean onSearchRequested() {
		return true;
	}  

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
