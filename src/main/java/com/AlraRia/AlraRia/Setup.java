/*
 * Builds a zone settings screen from the shared ViewByRoom state: a list of on/off switches and a
 * list of level sliders. Each list is backed by parallel ArrayLists, filled in onCreate only for
 * features whose bit is set in ViewByRoom.controllerFeatures. Tapping a switch or moving a slider
 * sends the new value for ViewByRoom.zoneID through CTService on an AsyncTask. The reset-volume
 * and mute/page switches also add or remove their dependent slider rows. Leaving by Back, or by
 * Enter in the name field, sends the room name, clears ViewByRoom.stopUpdates and returns
 * RESULT_OK.
 */
package com.AlraRia.AlraRia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class Setup extends Activity {
	
	/**
	 * Bit masks tested against ViewByRoom.controllerFeatures; each is also stored in functionType
	 * or levelsType to pick the web service call for a row.
	 */
	static final int LOUDNESS_COMPENSATION = 1;
	static final int MASTER_MODE = 2;
	static final int PARTY_MODE = 4;
	static final int DND = 8;
	static final int KEYPAD_LOCK = 16;
	static final int POWER_ON_VOLUME = 32;
	static final int MAXIMUM_VOLUME = 64;
	static final int RESET_VOLUME_ON_POWER = 128;
	static final int PAGE_VOLUME = 256;
	static final int EXT_MUTE_OR_PAGE = 512;
	/**
	 * Level types for the EQ sliders. They reuse the values 1, 2 and 4 but are stored only in
	 * levelsType, where the volume types are 32, 64 and 256, so they do not clash there.
	 */
	static final int BALANCE = 1;
	static final int BASS = 2;
	static final int TREBLE = 4;
	static final int SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY = 8192;
	/**
	 * Parallel lists for the switch list: label, type mask and checked state share one index, so
	 * every add or remove must touch all three.
	 */
	ArrayList<String> function;
	ArrayList<Integer> functionType;
	ArrayList<String> levels;
	/**
	 * Parallel lists for the slider list, indexed together with levels, so rows are added and
	 * removed in all six at the same position.
	 */
	ArrayList<Integer> levelsType, levelsMax, levelsMin, levelsProgress, levelsDiff;
	ArrayList<Boolean> functionValue;
	private EditText newRoomName;
	/**
	 * Kept as a field so switch clicks can refresh the slider list after adding or removing a row.
	 */
	private LevelsAdapter lAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings);
        
		function = new ArrayList<String>();
		functionType = new ArrayList<Integer>();	
		functionValue = new ArrayList<Boolean>();		
		
		// Only offer the switches the controller reports as supported
		if ((ViewByRoom.controllerFeatures & LOUDNESS_COMPENSATION) == LOUDNESS_COMPENSATION) {
			function.add("Enable Loudness");
			functionType.add(LOUDNESS_COMPENSATION);
			functionValue.add(ViewByRoom.loudness);
		}
		
		if ((ViewByRoom.controllerFeatures & MASTER_MODE) == MASTER_MODE) {
			function.add("Master Control Room");
			functionType.add(MASTER_MODE);
			functionValue.add(ViewByRoom.masterMode);
		}	
		
		if ((ViewByRoom.controllerFeatures & PARTY_MODE) == PARTY_MODE) {
			function.add("Party Control Room");
			functionType.add(PARTY_MODE);
			functionValue.add(ViewByRoom.partyMode);
		}	
		
		if ((ViewByRoom.controllerFeatures & DND) == DND) {
			function.add("Do Not Disturb(DND)");
			functionType.add(DND);
			functionValue.add(ViewByRoom.dnd);
		}	
		
		if ((ViewByRoom.controllerFeatures & KEYPAD_LOCK) == KEYPAD_LOCK) {
			function.add("Lock Keypad");
			functionType.add(KEYPAD_LOCK);
			functionValue.add(ViewByRoom.keypadLock);
		}
		
		if ((ViewByRoom.controllerFeatures & RESET_VOLUME_ON_POWER) == RESET_VOLUME_ON_POWER) {
			function.add("Reset Volume At Power On");
			functionType.add(RESET_VOLUME_ON_POWER);
			functionValue.add(ViewByRoom.resetPowerOnVolume);
		}
		
		if ((ViewByRoom.controllerFeatures & EXT_MUTE_OR_PAGE) == EXT_MUTE_OR_PAGE) {
			function.add("Allow Mute/Page In Room");
			functionType.add(EXT_MUTE_OR_PAGE);
			functionValue.add(ViewByRoom.enableMuteOrPage);
		}
		
		levels = new ArrayList<String>();
		levelsType = new ArrayList<Integer>();		
		levelsDiff = new ArrayList<Integer>();		
		levelsMax = new ArrayList<Integer>();		
		levelsMin = new ArrayList<Integer>();	
		levelsProgress = new ArrayList<Integer>();

		// Volume sliders share the controller's volume bounds; the Power on and Page rows appear
		// only when the matching switch is already on.
		if ((ViewByRoom.controllerFeatures & MAXIMUM_VOLUME) == MAXIMUM_VOLUME) {
			levels.add("Max Volume");
			levelsType.add(MAXIMUM_VOLUME);
			levelsDiff.add(ViewByRoom.volumeIncrement);
			levelsMax.add(ViewByRoom.volumeMaximum);
			levelsMin.add(ViewByRoom.volumeMinimum);
			levelsProgress.add(ViewByRoom.maxVolume);
		}
		
		if ((ViewByRoom.controllerFeatures & POWER_ON_VOLUME) == POWER_ON_VOLUME) {
			// Shown only while reset-on-power is enabled; toggling that switch later adds or
			// removes this row.
			if (ViewByRoom.resetPowerOnVolume) {
				levels.add("Power on Volume");
				levelsType.add(POWER_ON_VOLUME);
				levelsDiff.add(ViewByRoom.volumeIncrement);
				levelsMax.add(ViewByRoom.volumeMaximum);
				levelsMin.add(ViewByRoom.volumeMinimum);
				levelsProgress.add(ViewByRoom.powerOnVolume);
			}	
		}	
		
		if ((ViewByRoom.controllerFeatures & EXT_MUTE_OR_PAGE) == EXT_MUTE_OR_PAGE) {
			if (ViewByRoom.enableMuteOrPage) {
				levels.add("Page Volume");
				levelsType.add(PAGE_VOLUME);
				levelsDiff.add(ViewByRoom.volumeIncrement);
				levelsMax.add(ViewByRoom.volumeMaximum);
				levelsMin.add(ViewByRoom.volumeMinimum);
				levelsProgress.add(ViewByRoom.pageVolume);
			}	
		}	
		
		// Balance, Bass and Treble are always added, so levels.get(0) below always has an entry.
		levels.add("Balance");
		levelsType.add(BALANCE);
		levelsDiff.add(ViewByRoom.EQIncrement);
		levelsMax.add(ViewByRoom.EQMaximum);
		levelsMin.add(ViewByRoom.EQMinimum);
		levelsProgress.add(ViewByRoom.balance);		
		
		levels.add("Bass");
		levelsType.add(BASS);
		levelsDiff.add(ViewByRoom.EQIncrement);
		levelsMax.add(ViewByRoom.EQMaximum);
		levelsMin.add(ViewByRoom.EQMinimum);
		levelsProgress.add(ViewByRoom.bass);	
		
		levels.add("Treble");
		levelsType.add(TREBLE);
		levelsDiff.add(ViewByRoom.EQIncrement);
		levelsMax.add(ViewByRoom.EQMaximum);
		levelsMin.add(ViewByRoom.EQMinimum);
		levelsProgress.add(ViewByRoom.treble);	
		
		// The readout starts on the first slider row and later follows whichever slider is moved.
		EditText viewLevel = (EditText) findViewById(R.id.viewLevel);				
		TextView viewLevelTitle = (TextView) findViewById(R.id.viewLevelTitle);	
		viewLevelTitle.setText(levels.get(0) + ":");
		viewLevel.setText(Integer.toString(levelsProgress.get(0)));			
        
        ListView levelSettings = (ListView) findViewById(R.id.levelsettings);
        lAdapter = new LevelsAdapter();
        levelSettings.setAdapter(lAdapter);
        
        ListView functionSettings = (ListView) findViewById(R.id.functionsettings);
        FunctionsAdapter fAdapter = new FunctionsAdapter();
        functionSettings.setAdapter(fAdapter);	
        
		newRoomName = (EditText) findViewById(R.id.name);
		// Prefill the name field only once the app has loaded zone data.
		if (ViewByRoom.appInitialized) {
			newRoomName.setText(ViewByRoom.zoneName);
		}		
		// Enter on key-down commits the name and closes the screen, like Back; other keys fall
		// through to normal editing.
		newRoomName.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
					(keyCode == KeyEvent.KEYCODE_ENTER)) {	
					updateRoomName();
					finish();
					return true;
				} else {
					return false; }
			}
		});		            

	}
    
	/**
	 * Shows one CheckedTextView per entry of function, checked from functionValue; each call
	 * inflates a new row rather than reusing convertView.
	 */
	class FunctionsAdapter extends ArrayAdapter<String>{
		FunctionsAdapter() {
			super(Setup.this, R.layout.functionsettings, function);
		}
		public View getView(int position, View convertView,	ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.functionsettings, null);			
			CheckedTextView functionName = (CheckedTextView) row.findViewById(R.id.roomfunctions);
			functionName.setText(function.get(position));
			functionName.setChecked(functionValue.get(position));
			// Each row gets its own listener bound to its index.
			functionName.setOnClickListener(new onItemClickListener(position));	
			return row;
		}
		
		/**
		 * Handles a tap on one switch row. CheckedTextView does not toggle on click, so
		 * isChecked() still holds the old state: a checked row sends false and an unchecked row
		 * sends true, then onClick stores the flipped state and redraws.
		 */
		private class onItemClickListener implements View.OnClickListener {
			private int mPosition;	
			onItemClickListener(int position){
	            mPosition = position;
	         }
			@Override
			public void onClick(View v) {				
				switch (functionType.get(mPosition)) {
				case LOUDNESS_COMPENSATION: checkType(v, "SetZoneLoudness", "Loudness");	
					break;
				case MASTER_MODE: checkType(v, "SetZoneMasterMode", "MasterMode");		
					break;
				case PARTY_MODE: checkType(v, "SetZonePartyMode", "PartyMode");				
					break;
				case DND: checkType(v, "SetZoneDND", "DND");					
					break;
				case KEYPAD_LOCK: checkType(v, "SetZoneKeypadLock", "KeypadLock");
					break;
				// Besides sending the setting, this case keeps the Power on Volume slider in step
				// with the switch.
				case RESET_VOLUME_ON_POWER:
					if (((CheckedTextView) v).isChecked()) {
						String[] params = {
								"SetZoneResetVolumeOnPower",
								"ResetVolumeOnPower",
								"false"
						};
						new sendNewSetting().execute(params);
						// Drop the slider row from all six level lists at the same index.
						for (int i=0; i<levels.size(); ++i) {
							if (levelsType.get(i) == POWER_ON_VOLUME) {
								levels.remove(i);
								levelsType.remove(i);
								levelsDiff.remove(i);
								levelsMax.remove(i);
								levelsMin.remove(i);
								levelsProgress.remove(i);
							}
						}
					} else {
						String[] params = {
								"SetZoneResetVolumeOnPower",
								"ResetVolumeOnPower",
								"true"
						};
						new sendNewSetting().execute(params);
						// Insert after the max volume row, if present
						int i=0;
						// Example: rows [Max Volume, Balance, Bass, Treble] give i = 1, so the new
						// row lands between Max Volume and Balance.
						if(levelsType.get(i) == MAXIMUM_VOLUME) {
							i++;
						}							
						levels.add(i, "Power on Volume");
						levelsType.add(i, POWER_ON_VOLUME);
						levelsDiff.add(i, ViewByRoom.volumeIncrement);
						levelsMax.add(i, ViewByRoom.volumeMaximum);
						levelsMin.add(i, ViewByRoom.volumeMinimum);
						levelsProgress.add(i, ViewByRoom.powerOnVolume);
					}	
					lAdapter.notifyDataSetChanged();	
					break;
				// Same pattern as above for the Page Volume slider, which sits after Max Volume
				// and Power on Volume.
				case EXT_MUTE_OR_PAGE:
					if (((CheckedTextView) v).isChecked()) {
						String[] params = {
								"SetZoneEnableExtMuteOrPage",
								"Enable",
								"false"
						};
						new sendNewSetting().execute(params);
						for (int i=0; i<levels.size(); ++i) {
							if (levelsType.get(i) == PAGE_VOLUME) {
								levels.remove(i);
								levelsType.remove(i);
								levelsDiff.remove(i);
								levelsMax.remove(i);
								levelsMin.remove(i);
								levelsProgress.remove(i);
							}
						}
					} else {
						String[] params = {
								"SetZoneEnableExtMuteOrPage",
								"Enable",
								"true"
						};
						new sendNewSetting().execute(params);
						// Insert after the max volume and power on volume rows, if present
						int i=0;
						if(levelsType.get(i) == MAXIMUM_VOLUME) {
							i++;
						}							
						// Example: rows [Max Volume, Power on Volume, Balance, ...] give i = 2.
						if (levelsType.get(i) == POWER_ON_VOLUME) {
							i++;
						}
						levels.add(i, "Page Volume");
						levelsType.add(i, PAGE_VOLUME);
						levelsDiff.add(i, ViewByRoom.volumeIncrement);
						levelsMax.add(i, ViewByRoom.volumeMaximum);
						levelsMin.add(i, ViewByRoom.volumeMinimum);
						levelsProgress.add(i, ViewByRoom.pageVolume);
					}	
					lAdapter.notifyDataSetChanged();
					break;				
				default:
					break;
				}
				// Runs for every case, including default, so the stored state always flips to
				// match what was sent.
				functionValue.set(mPosition, !((CheckedTextView) v).isChecked());
				FunctionsAdapter.this.notifyDataSetChanged(); 
			}
			
			/**
			 * Sends the inverse of the current checked state as a boolean string through
			 * sendNewSetting, for switches that need no list changes.
			 */
			private void checkType(View v, String method, String type) {
				if (((CheckedTextView) v).isChecked()) {
					String[] params = {
							method,
							type,
							"false"
					};
					new sendNewSetting().execute(params);
				} else {
					String[] params = {
							method,
							type,
							"true"
					};
					new sendNewSetting().execute(params);
				}				
			}				
		}		
	}	
	
	/**
	 * Shows one labelled SeekBar per entry of levels; a SeekBar starts at zero, so its range is
	 * shifted by levelsMin.
	 */
	class LevelsAdapter extends ArrayAdapter<String>{
		LevelsAdapter() {
			super(Setup.this, R.layout.levelsettings, levels);
		}
		public View getView(int position, View convertView,	ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.levelsettings, null);			
			TextView levelControl = (TextView) row.findViewById(R.id.roomlevels);
			levelControl.setText(levels.get(position));			
			SeekBar level = (SeekBar) row.findViewById(R.id.level);
			// Example: min -10, max 10 and a stored value of 3 give setMax(20) and
			// setProgress(13); findLevel adds min back, turning 13 into 3.
			level.setMax(levelsMax.get(position) - levelsMin.get(position));
			level.setProgress(levelsProgress.get(position) - levelsMin.get(position));
			level.setOnSeekBarChangeListener(new onSeekBarChangeListener(position));				
			return row;
		}	
		/**
		 * Per-row listener; mPosition indexes all the level lists.
		 */
		private class onSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
			private int mPosition;	
			/**
			 * Each row's listener reuses one array: the method name, the parameter name and the
			 * value as a string. Each send takes its own copy.
			 */
			String[] params = new String[3];
			onSeekBarChangeListener(int position){
				mPosition = position;
			}			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {			
				// Update the shared readout on every change, showing the real value min plus
				// progress rather than the raw progress.
				TextView viewLevel = (TextView) findViewById(R.id.viewLevel);				
				TextView viewLevelTitle = (TextView) findViewById(R.id.viewLevelTitle);	
				viewLevelTitle.setText(levels.get(mPosition) + ":");
				final int currentProgress = seekBar.getProgress();
				viewLevel.setText(Integer.toString(levelsMin.get(mPosition) + currentProgress));
				// EQ levels are sent while dragging, volume levels only on release
				switch(levelsType.get(mPosition)) {
				case BALANCE:
					params[0] = "SetZoneBalance";
					params[1] = "Balance";
					findLevel(seekBar, params);
					break;
				case BASS:
					params[0] = "SetZoneBass";
					params[1] = "Bass";
					findLevel(seekBar, params);
					break;
				case TREBLE:
					params[0] = "SetZoneTreble";
					params[1] = "Treble";
					findLevel(seekBar, params);
					break;					
				}
			}	            
			public void onStartTrackingTouch(SeekBar seekBar) {}	
			/**
			 * Volume levels are sent once, when the user lets go of the slider.
			 */
			public void onStopTrackingTouch(SeekBar seekBar) {
				switch(levelsType.get(mPosition)) {
				case POWER_ON_VOLUME:
					params[0] = "SetZonePowerOnVolume";
					params[1] = "PowerOnVolume";
					findLevel(seekBar, params);
					break;
				case MAXIMUM_VOLUME:
					params[0] = "SetZoneMaxVolume";
					params[1] = "MaxVolume";
					findLevel(seekBar, params);
					break;
				case PAGE_VOLUME:
					params[0] = "SetZonePageVolume";
					params[1] = "PageVolume";
					findLevel(seekBar, params);
					break;				
				}
			}
			/**
			 * Stores min plus progress back into levelsProgress so a redrawn row keeps the new
			 * value, then sends it as a decimal string through sendNewLevel.
			 */
			private void findLevel(View v, String[] params) {
				final int currentProgress = ((SeekBar) v).getProgress();
				levelsProgress.set(mPosition, levelsMin.get(mPosition) + currentProgress);
				params[2] = Integer.toString(levelsProgress.get(mPosition));		
				new sendNewLevel().execute(params.clone());
			}
		}
	}

	/**
	 * Back commits the name the same way Enter does.
	 */
	@Override public void onBackPressed() {
		updateRoomName();
		finish();
	}	
	
	/**
	 * Sends the field's text as the zone's new name whenever a zone name is known, even if
	 * unchanged, then clears ViewByRoom.stopUpdates and sets RESULT_OK for the caller.
	 */
	private void updateRoomName() {
		if (ViewByRoom.zoneName != null && newRoomName.getText() != null) {
			CTService.sendWebServiceMethod(
					"SetZoneName", 
					"ZoneID", ViewByRoom.zoneID, 
					"Name", newRoomName.getText().toString());							
		}
		ViewByRoom.stopUpdates = false;
		setResult(RESULT_OK);
	}
	
	/**
	 * Volume keys are consumed here and passed to VolHandler with Up and Down extras; other keys
	 * get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Intent volUpIntent = new Intent(this, VolHandler.class);
			volUpIntent.putExtra("Up", true);
			volUpIntent.putExtra("Down", false);
			startActivity(volUpIntent);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Intent volDownIntent = new Intent(this, VolHandler.class);
			volDownIntent.putExtra("Up", false);
			volDownIntent.putExtra("Down", true);
			startActivity(volDownIntent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Not calling super keeps the search UI from opening.
	 */
	@Override public boolean onSearchRequested() { return true; }	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}	
	
	/**
	 * Sends one level: method name, parameter name and the value parsed back from its decimal
	 * string to an int, with the current zone ID.
	 */
	private class sendNewLevel extends AsyncTask<String, Void, Void> {
		@Override protected Void doInBackground(String... params) {
			CTService.sendWebServiceMethod(
					params[0], 
					"ZoneID", ViewByRoom.zoneID, 
					params[1], Integer.parseInt(params[2]));			
			return null;
		}
		
	}
	
	/**
	 * Sends one switch; the value is true only when params[2] is exactly "true".
	 */
	private class sendNewSetting extends AsyncTask<String, Void, Void> {
		@Override protected Void doInBackground(String... params) {
			CTService.sendWebServiceMethod(
					params[0], 
					"ZoneID", ViewByRoom.zoneID, 
					params[1], (params[2].equals("true")));			
			return null;
		}
	}
	
}
