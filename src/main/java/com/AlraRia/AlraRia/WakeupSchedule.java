/*
 * Lists the wakeup schedule of the zone in ViewByRoom, builds its display strings and lets the
 * user add, edit, enable, disable or delete items. loadScheduleItems asks the web service for the
 * schedule and fills a set of static lists that all share one index per item, and both adapters,
 * WakeupEditor and WakeupSources read or write those lists by that index. onStart reloads the
 * lists and puts the screen back into normal mode. The options menu switches to delete mode, and
 * Remove or Cancel call onStart to leave it again.
 */
package com.AlraRia.AlraRia;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.AlraRia.ksoap2.SoapObject;

import java.util.ArrayList;

public class WakeupSchedule extends ListActivity {
	/**
	 * IDs of the known sources, taken from CurrentInfo in onCreate; a source's position here is
	 * what sourceIndex stores.
	 */
	static ArrayList<Integer> sourceIDs;
	/**
	 * One flag per schedule item, set by the delete-mode checkboxes, so a tick survives row view
	 * reuse and is read by Remove.
	 */
	private static ArrayList<Boolean> schedRemoveChecked;
	/**
	 * Day bits, Sunday as bit 0 up to Saturday as bit 6. The combined masks are sums: 127 sets all
	 * seven bits, 62 = 2+4+8+16+32 (Monday to Friday), 65 = 1+64 (Saturday and Sunday).
	 */
	static final int SUNDAY = 1;
	static final int MONDAY = 2;
	static final int TUESDAY = 4;
	static final int WEDNESDAY = 8;
	static final int THURSDAY = 16;
	static final int FRIDAY = 32;
	static final int SATURDAY = 64;
	static final int EVERYDAY = 127;
	static final int WEEKDAYS = 62;
	static final int WEEKEND = 65;
	/**
	 * Parallel per-item lists: entry n of each describes schedule item n, and loadScheduleItems
	 * adds exactly one entry to every list per item.
	 */
	static ArrayList<String> name;
	static ArrayList<Integer> daysOfTheWeek;
	static ArrayList<String> daysOfTheWeekString;
	static ArrayList<Integer> sourceID;
	static ArrayList<Integer> sourceIndex;
	static ArrayList<String> playlistID;
	static ArrayList<Integer> startVolume;
	static ArrayList<Integer> startHour;
	static ArrayList<Integer> startMinute;
	static ArrayList<String> startTimeString;
	static ArrayList<Integer> endVolume;
	static ArrayList<Integer> endHour;
	static ArrayList<Integer> endMinute;
	static ArrayList<Boolean> enabledEndTime;
	static ArrayList<Boolean> enabled;
	static ArrayList<String> endTimeString;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule);
		
		sourceIDs = CurrentInfo.getSourceIDs();
		
		Button addNewSchedule = (Button)findViewById(R.id.addnewschedule);
		addNewSchedule.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(WakeupSchedule.this, WakeupEditor.class);
				// -1 as the item index opens the editor for a new item instead of an existing
				// position.
				intent.putExtra("ScheduleItem", -1);
				WakeupSchedule.this.startActivity(intent);
			}
		});
		
		Button nowPlaying = (Button)findViewById(R.id.now_playing);
		nowPlaying.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		Button remove = (Button)findViewById(R.id.remove);
		remove.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Walks from the last index down, so if the server renumbers items after a
				// deletion, the indices still to be sent are all lower and unaffected.
				for (int loop = name.size() - 1; loop >= 0; loop--) {
					if (schedRemoveChecked.get(loop)) {
						CTService.sendWebServiceMethod(
								"DeleteZoneWakeupScheduleItem",
								"ZoneID", ViewByRoom.zoneID,
										"ItemIndex", loop);
					}
				}
					// Reloading through onStart picks up the server's new list and restores the
					// normal, non-delete layout.
					onStart();
			}
		});

		Button cancel = (Button)findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Leaves delete mode without sending anything; the reload also clears every
				// removal tick.
				onStart();
			}
		});
	}

	public void onStart() {
		super.onStart();
		// Runs on every start, so returning from WakeupEditor or WakeupSources shows the server's
		// current schedule.
		loadScheduleItems();
		TextView room = (TextView)findViewById(R.id.room);
		room.setText(ViewByRoom.zoneName);
		LinearLayout addButton = (LinearLayout)findViewById(R.id.add_button);
		addButton.setVisibility(View.VISIBLE);
		LinearLayout editButtons = (LinearLayout)findViewById(R.id.edit_buttons);
		editButtons.setVisibility(View.GONE);
		setListAdapter(new ScheduleAdapter());
	}

	/**
	 * Turns a 24-hour time into 12-hour text: 13:05 gives "1:05PM", 12:30 gives "12:30PM", 0:07
	 * gives "12:07AM".
	 */
	static String adj(int hours, int mins) {
		String specs = "";
		if (hours >= 12) {
			specs = (hours != 12 ? hours - 12 : hours) + ":" + pad(mins) + "PM";
		} else {
			specs = (hours == 0 ? 12 : hours) + ":" + pad(mins) + "AM";
		}
		return specs;
	}

	private static String pad(int mins) {
		// Adds a leading zero below ten: 5 becomes "05", 42 stays "42".
		return mins >= 10 ? String.valueOf(mins) : "0" + String.valueOf(mins);
	}

	/**
	 * Rebuilds every list from scratch before calling the service, so an old schedule never mixes
	 * with the new one; a null reply leaves all lists empty.
	 */
	private void loadScheduleItems() {
		daysOfTheWeekString = new ArrayList<String>();
		daysOfTheWeek = new ArrayList<Integer>();
		enabled = new ArrayList<Boolean>();
		enabledEndTime = new ArrayList<Boolean>();
		endHour = new ArrayList<Integer>();
		endMinute = new ArrayList<Integer>();
		endTimeString = new ArrayList<String>();
		endVolume = new ArrayList<Integer>();
		name = new ArrayList<String>();
		playlistID = new ArrayList<String>();
		sourceID = new ArrayList<Integer>();
		sourceIndex = new ArrayList<Integer>();
		startHour = new ArrayList<Integer>();
		startMinute = new ArrayList<Integer>();
		startTimeString = new ArrayList<String>();
		startVolume = new ArrayList<Integer>();
		schedRemoveChecked = new ArrayList<Boolean>();
		SoapObject _items = (SoapObject)CTService.sendWebServiceMethod("GetZoneWakeupSchedule", "ZoneID",
				ViewByRoom.zoneID);
		
		if (_items != null) {
			int itemCount = _items.getPropertyCount();
			for (int loop = 0; loop < itemCount; loop++) {
				SoapObject _item = (SoapObject)_items.getProperty(loop);
				daysOfTheWeek.add(Integer.parseInt(_item.getProperty("DaysOfTheWeek").toString()));
				// Placeholder entry at this index, which convertDaysToString then overwrites with
				// set.
				daysOfTheWeekString.add("");
				convertDaysToString(loop);
				
				enabled.add(Boolean.parseBoolean(_item.getProperty("Enabled").toString()));
				enabledEndTime.add(Boolean.parseBoolean(_item.getProperty("EnabledEndTime").toString()));
				
				SoapObject _endTime = (SoapObject)_item.getProperty("EndTime");
				
				// A disabled end time still adds entries, with a new item's 9:00 as hour and minute
				// (the end time picker opens on them) and the text "None", so later indices stay
				// aligned.
				if (enabledEndTime.get(loop)) {
					endMinute.add(Integer.parseInt(_endTime.getProperty("Minute").toString()));
					endHour.add(Integer.parseInt(_endTime.getProperty("Hour").toString()));
					endTimeString.add(WakeupSchedule.adj(endHour.get(loop).intValue(), endMinute.get(loop).intValue()));
				} else {
					endTimeString.add("None");
					endMinute.add(0);
					endHour.add(9);
				}
					
				endVolume.add(Integer.parseInt(_item.getProperty("EndVolume").toString()));
				name.add(_item.getProperty("Name").toString());
				playlistID.add(_item.getProperty("PlaylistID").toString());
				// A non-numeric reply value makes parseInt throw here and in the other numeric
				// fields.
				Integer sourceIDThisItem = Integer.parseInt(_item.getProperty("SourceID").toString());
				sourceID.add(sourceIDThisItem);
				
				// position of this item's source in the list of known sources
				int IDIndex;
				// If the ID is not among the known sources, IDIndex ends at sourceIDs.size(). The ID -1
				// (the current source) keeps the index -1.
				for (IDIndex = 0; IDIndex < sourceIDs.size(); IDIndex++) {
					if (sourceIDThisItem.equals(sourceIDs.get(IDIndex))) {
						break;
					}
				}
				sourceIndex.add(sourceIDThisItem == -1 ? -1 : IDIndex);
				
				SoapObject _startTime = (SoapObject)_item.getProperty("StartTime");
				startMinute.add(Integer.parseInt(_startTime.getProperty("Minute").toString()));
				startHour.add(Integer.parseInt(_startTime.getProperty("Hour").toString()));
				startTimeString.add(WakeupSchedule.adj(startHour.get(loop).intValue(),
						startMinute.get(loop).intValue()));
				startVolume.add(Integer.parseInt(_item.getProperty("StartVolume").toString()));

				schedRemoveChecked.add(false);
			}
		}
	}

	/**
	 * Writes the day text for one item from its bit mask. The three exact masks get names; any
	 * other value lists its days Monday first and Sunday last, each followed by a space, so 10
	 * (2+8) gives "Mon Wed " and 0 gives an empty string.
	 */
	static void convertDaysToString(int position) {
		String dayName;
		if (daysOfTheWeek.get(position) == WEEKEND) {
			daysOfTheWeekString.set(position, "Weekend");
		} else {
			if (daysOfTheWeek.get(position) == WEEKDAYS) {
				daysOfTheWeekString.set(position, "Week Days");
			} else {
				if (daysOfTheWeek.get(position) == EVERYDAY) {
					daysOfTheWeekString.set(position, "Every Day");
				} else {
					dayName = "";
					if ((daysOfTheWeek.get(position) & MONDAY) != 0) {
						dayName = dayName.concat("Mon ");
					}
					if ((daysOfTheWeek.get(position) & TUESDAY) != 0) {
						dayName = dayName.concat("Tues ");
					}
					if ((daysOfTheWeek.get(position) & WEDNESDAY) != 0) {
						dayName = dayName.concat("Wed ");
					}
					if ((daysOfTheWeek.get(position) & THURSDAY) != 0) {
						dayName = dayName.concat("Thur ");
					}
					if ((daysOfTheWeek.get(position) & FRIDAY) != 0) {
						dayName = dayName.concat("Fri ");
					}
					if ((daysOfTheWeek.get(position) & SATURDAY) != 0) {
						dayName = dayName.concat("Sat ");
					}
					if ((daysOfTheWeek.get(position) & SUNDAY) != 0) {
						dayName = dayName.concat("Sun ");
					}
					daysOfTheWeekString.set(position, dayName);
				}
			}
		}
	}
	
	/**
	 * Normal-mode adapter backed by name, so the row count is the item count and each row reads
	 * the other lists at its position.
	 */
	class ScheduleAdapter extends ArrayAdapter<String> {

		ScheduleAdapter() {
			super(WakeupSchedule.this, R.layout.scheduleitems, name);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			TextView time;
			TextView days;
			CheckBox scheduleEnabled;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.scheduleitems, null);
			}

			scheduleEnabled = (CheckBox)convertView.findViewById(R.id.scheduleenabled);
			if (enabled.get(position)) {
				scheduleEnabled.setChecked(true);		
			} else {
				scheduleEnabled.setChecked(false);				
			}
			// A new listener is attached on each bind, so a reused row view always reports its
			// current position.
			scheduleEnabled.setOnClickListener(new OnCheckClickedListener(position));
			
			time = (TextView)convertView.findViewById(R.id.time);
			time.setText(startTimeString.get(position));
			if (enabledEndTime.get(position)) {
				// End time is shown only when enabled, giving for example "7:00AM - 9:30AM".
				time.setText(time.getText() + " - " + endTimeString.get(position));
			}
			
			days = (TextView)convertView.findViewById(R.id.days);
			days.setText(daysOfTheWeekString.get(position));
			
			convertView.setOnClickListener(new OnItemClickListener(position));
			
			return (convertView);
		}
		
		private class OnCheckClickedListener implements OnClickListener {
			private int mPosition;
			
			OnCheckClickedListener(int position) {
				mPosition = position;
			}
			
	        /**
	         * Stores the new checkbox state in enabled, then has WakeupEditor save the existing
	         * item at this position.
	         */
	        public void onClick(View v) {
	    		if (((CheckBox) v).isChecked()) {
	    			((CheckBox) v).setChecked(true);
	    		} else {
	    			((CheckBox) v).setChecked(false);
	    		}
	    		enabled.set(mPosition, ((CheckBox) v).isChecked());
				// Cleared before the save so the editor treats the position as an existing item.
				WakeupEditor.newItem = false;
				WakeupEditor.saveNewSchedule(mPosition);
	        }
	    }
		
		private class OnItemClickListener implements OnClickListener {
			private int mPosition;
			
			OnItemClickListener(int position) {
				mPosition = position;
			}
			
	        public void onClick(View v) {
				Intent intent = new Intent(WakeupSchedule.this, WakeupEditor.class);
				// Passes the row position, the index shared by all the lists, so the editor opens
				// that item.
				intent.putExtra("ScheduleItem", mPosition);
				startActivity(intent);
	        }
	    }

	}

	/**
	 * Delete-mode adapter showing the same times and days with a selection checkbox per row.
	 */
	class ScheduleDeleteAdapter extends ArrayAdapter<String> {
		ScheduleDeleteAdapter() {
			super(WakeupSchedule.this, R.layout.twoqnn_remove, name);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView time;
			TextView days;
			CheckBox select;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.twoqnn_remove, null);
			}

			time = (TextView)convertView.findViewById(R.id.itemname);
			time.setText(startTimeString.get(position));
			if (enabledEndTime.get(position)) {
				time.setText(time.getText() + " - " + endTimeString.get(position));
			}
			
			days = (TextView)convertView.findViewById(R.id.itemline2);
			days.setText(daysOfTheWeekString.get(position));
			
			select = (CheckBox)convertView.findViewById(R.id.selected);
			select.setOnClickListener(new OnRemoveClickListener(position));
			// The tick comes from schedRemoveChecked, not the reused view, so rows scrolled back
			// into view keep their selection.
			select.setChecked(schedRemoveChecked.get(position));

			return (convertView);
		}

		private class OnRemoveClickListener implements OnClickListener {
			private int mPosition;
			
			OnRemoveClickListener(int position) {
				mPosition = position;
			}
			
	        public void onClick(View v) {
	    		CheckBox ckedItem = (CheckBox) v;
	    		if (ckedItem.isChecked()) {
	    			ckedItem.setChecked(true);
	    		} else {
	    			ckedItem.setChecked(false);
	    		}
	    		// Records the tick that Remove later reads.
	    		schedRemoveChecked.set(mPosition, ckedItem.isChecked());
	        }
	    }
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.schedule_select_options, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;		
		switch (item.getItemId()) {
			// Delete mode: hides the add button, shows Remove and Cancel, and swaps in the
			// selection adapter.
			case R.id.deleteschedules:
				LinearLayout addButton = (LinearLayout)findViewById(R.id.add_button);
				addButton.setVisibility(View.GONE);
				LinearLayout editButtons = (LinearLayout)findViewById(R.id.edit_buttons);
				editButtons.setVisibility(View.VISIBLE);
				setListAdapter(new ScheduleDeleteAdapter());
				retVal = true;
				break;
	
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		// Volume keys open VolHandler with one of Up and Down set, and the key is consumed by
		// returning true.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Intent intent = new Intent(this, VolHandler.class);
			intent.putExtra("Up", true);
			intent.putExtra("Down", false);
			startActivity(intent);
		} else {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				Intent intent = new Intent(this, VolHandler.class);
				intent.putExtra("Up", false);
				intent.putExtra("Down", true);
				startActivity(intent);
			} else {
				retVal = super.onKeyDown(keyCode, event);
			}
		}
		return retVal;
	}

	public boolean onSearchRequested() {
		// Returns true without starting any search.
		return true;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
