/*
 * Lists the zones held by CurrentInfo, showing each zone's name, the name of its current source
 * and a power button. Zone data sits in parallel lists indexed by list position. A power tap flips
 * the local flag, mirrors the change into ViewByRoom when that zone is the current one, and sends
 * SetZonePower off the UI thread. The menu switches every zone on or off. Each of these paths ends
 * with updatePowerInfo, which reads GetAllZonesInfo, rewrites zonePowers and redraws the list.
 * Tapping a row saves that zone as "Last Zone" and finishes.
 */
package com.AlraRia.AlraRia;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.AlraRia.ksoap2.SoapObject;

import java.util.ArrayList;

/**
 * Lists zones with power toggles. RESULT_ZONE_CHANGE is returned only when a different zone is picked.
 */
public class Rooms extends ListActivity {
	// zone information
	ArrayList<String> zoneNames = new ArrayList<String>();
	/**
	 * Indexed by visible list position; updatePowerInfo relies on it holding only the zones the
	 * server does not mark hidden.
	 */
	ArrayList<Boolean> zonePowers = new ArrayList<Boolean>();
	ArrayList<Integer> zoneSources = new ArrayList<Integer>();
	ArrayList<Integer> zoneIDs = new ArrayList<Integer>();

	// source information, used for showing each zone's source name
	ArrayList<String> sourceNames = new ArrayList<String>();
	/**
	 * Parallel to sourceNames; used to turn each ID in zoneSources into a displayed name.
	 */
	ArrayList<Integer> sourceIDs = new ArrayList<Integer>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get the current zone and source info
		zoneNames = CurrentInfo.getZoneNames();
		zonePowers = CurrentInfo.getZonePowers();
		zoneSources = CurrentInfo.getZoneSources();
		sourceNames = CurrentInfo.getSourceNames();
		sourceIDs = CurrentInfo.getSourceIDs();
		zoneIDs = CurrentInfo.getZoneIDs();


		// setup the screen
		setContentView(R.layout.rooms);

		// The refresh can start before the adapter is set, because onPostExecute runs later on the
		// UI thread, after onCreate has set it, and it casts getListAdapter() to roomAdapter.
		new updatePowerInfo().execute();

		// set the adapter to the powers,so they show up
		setListAdapter(new roomAdapter());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.rooms_all_power, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both bulk actions run off the UI thread and refresh the powers when they finish.
		case R.id.allon:
			new setAllOn().execute();
			break;
		case R.id.alloff:
			new setAllOff().execute();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Intent handleVolume = new Intent(this, VolHandler.class);
			handleVolume.putExtra("Up", true);
			handleVolume.putExtra("Down", false);
			startActivity(handleVolume);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Intent handleVolume = new Intent(this, VolHandler.class);
			handleVolume.putExtra("Up", false);
			handleVolume.putExtra("Down", true);
			startActivity(handleVolume);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	public boolean onSearchRequested() {
		return true;
	}

	/**
	 * Leaves without setting a result, after setting the same shared flag the row click sets.
	 */
	public void onBackPressed() {
		ViewByRoom.disableReturnFromSleep = true;
		finish();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private class OnItemClickListener implements View.OnClickListener {
		private int mPosition;

		OnItemClickListener(int position) {
			mPosition = position;
		}

		public void onClick(View v) {
			// The result code is set only for a different zone; picking the current zone again
			// finishes with the default result.
			if (ViewByRoom.zoneID != zoneIDs.get(mPosition)) {
				ViewByRoom.zoneID = zoneIDs.get(mPosition);
				setResult(ViewByRoom.RESULT_ZONE_CHANGE);
			}
			
			// "Last Zone" is saved on every pick, even when the zone does not change.
			SharedPreferences settings = getSharedPreferences("CTPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("Last Zone", zoneIDs.get(mPosition));
			editor.commit();

			ViewByRoom.disableReturnFromSleep = true;
			ViewByRoom.stopUpdates = false;
			finish();
		}
	}

	class roomAdapter extends ArrayAdapter<String> {
		roomAdapter() {
			super(Rooms.this, R.layout.onebutton, zoneNames);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when one is given; the name, power icon and listeners are set
			// again below for the new position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.onebutton,
						null);
			}

			// set the zone name
			TextView name = (TextView) convertView.findViewById(R.id.itemname);
			name.setText(zoneNames.get(position));

			// get the source name to display
			TextView sourceName = (TextView) convertView
					.findViewById(R.id.line1);

			// Linear search for the zone's source: == matches the same Integer object or two
			// nulls, and equals matches equal values in different objects. With source IDs [3, 7]
			// and zone source 7, index 1 is found and sourceNames.get(1) is shown.
			for (int i = 0; i < sourceNames.size(); i++) {
				Integer sourceID = sourceIDs.get(i);
				if (sourceID == zoneSources.get(position)
						|| (sourceID != null && sourceID.equals(zoneSources.get(position)))) {
					sourceName.setText(sourceNames.get(i));
					break;
				}
			}

			// set the power button image
			Button powerIndicator = (Button) convertView.findViewById(R.id.power);
			// A new listener is attached on every bind, so it always carries the position this row
			// now shows.
			powerIndicator.setOnClickListener(new OnPowerClickListener(
					position));

			if (zonePowers.get(position) == true) {
				powerIndicator.setBackgroundResource(R.drawable.power_on);
			} else {
				powerIndicator.setBackgroundResource(R.drawable.power_off);
			}

			convertView.setOnClickListener(new OnItemClickListener(position));

			return convertView;
		}

		private class OnPowerClickListener implements View.OnClickListener {
			private int mPosition;

			OnPowerClickListener(int position) {
				mPosition = position;
			}

			public void onClick(View powerIndicator) {
				//update the powers and icons
				if (zonePowers.get(mPosition) == true) {
					powerIndicator.setBackgroundResource(R.drawable.power_off);
				} else {
					powerIndicator.setBackgroundResource(R.drawable.power_on);
				}

				zonePowers.set(mPosition, !zonePowers.get(mPosition));

				// Only the zone that ViewByRoom currently shows is mirrored into its static power
				// field and buttons.
				if (ViewByRoom.zoneID == zoneIDs.get(mPosition)) {
					ViewByRoom.power = zonePowers.get(mPosition);
					if (ViewByRoom.power == true) {
						ViewByRoom.powerOffButton.performClick();
					} else {
						ViewByRoom.powerOnButton.performClick();
					}
				}

				// send the data off to the server: the position and the toggled power (1 on, 0 off),
				// taken now, since a power refresh still under way may rewrite zonePowers first
				Integer[] args = { mPosition, zonePowers.get(mPosition) ? 1 : 0 };
				new setPower().execute(args);
			}
		}

		private class setPower extends AsyncTask<Integer, Void, Void> {
			protected Void doInBackground(Integer... args) {
				// args[0] is the list position, mapped here to the zone ID, and args[1] turns the
				// 1 or 0 back into a boolean.
				CTService.sendWebServiceMethod("SetZonePower",
						"ZoneID", zoneIDs.get(args[0]),
						"Power", args[1] == 1);
				return null;
			}

			protected void onPostExecute(Void result) {
				// The redraw shows the local toggled value at once; the refresh then replaces it
				// with the power the server reports.
				new updatePowerInfo().execute();
				notifyDataSetChanged();
			}
		}
	}

	private class setAllOff extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			// Sends a zero SleepDelay together with the power value.
			CTService.sendWebServiceMethod("SetAllZonesPower",
					"Power", false, "SleepDelay", 0);
			return null;
		}

		protected void onPostExecute(Void result) {
			new updatePowerInfo().execute();
		}
	}

	private class setAllOn extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			CTService.sendWebServiceMethod("SetAllZonesPower",
					"Power", true, "SleepDelay", 0);
			return null;
		}

		protected void onPostExecute(Void result) {
			new updatePowerInfo().execute();
		}
	}

	class updatePowerInfo extends AsyncTask<Void, Void, SoapObject> {
		protected SoapObject doInBackground(Void... params) {
			return (SoapObject) CTService
					.sendWebServiceMethod("GetAllZonesInfo");
		}

		protected void onPostExecute(SoapObject zonesInfo) {
			// A null reply leaves zonePowers unchanged, but the list is still redrawn below.
			if (zonesInfo != null) {
				int numberOfZones = zonesInfo.getPropertyCount();
				// visibleZone counts only non-hidden zones, so it indexes zonePowers, which holds
				// visible zones only. For example, server zones A, hidden B and C map to 0,
				// skipped and 1.
				int visibleZone = 0;

				for (int i = 0; i < numberOfZones; i++) {
					SoapObject zoneInfo = (SoapObject) zonesInfo
							.getProperty(i);
					// parseBoolean returns true only for "true" in any letter case, so any other
					// value counts the zone as visible.
					boolean hidden = Boolean
							.parseBoolean(zoneInfo.getProperty("Hidden")
									.toString());
					if (!hidden) {
						// If the server reports more visible zones than zonePowers holds, set
						// throws IndexOutOfBoundsException and the catch skips that zone.
						try {
							zonePowers.set(visibleZone, Boolean
									.parseBoolean(zoneInfo.getProperty(
											"Power").toString()));
						} catch (Exception exception) {
						}
					} else {
						// Cancels the increment below, so a hidden zone uses no slot in
						// zonePowers.
						visibleZone--;
					}
					visibleZone++;
				}
			}

			// update the powers on the screen
			((roomAdapter) Rooms.this.getListAdapter()).notifyDataSetChanged();
		}
	}
}
