/*
 * Shows a sleep-timer menu for the current zone, reusing the music-selection layout with its
 * titles set to the zone name and Sleep Timer. A tap on an option starts one background web
 * service call chosen by its position, then closes the screen with RESULT_OK. The Cancel entry
 * sends nothing.
 */
package com.AlraRia.AlraRia;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SleepSchedule extends ListActivity {
	
	/**
	 * Set to true before any delayed-off call; it is the value sent as EnableSleep.
	 */
	private boolean enableSleep;
	private int mPosition;
	/**
	 * Position picks the action in onListItemClick, so this order must match sleepDelay and the
	 * index checks there.
	 */
	private String[] timeoutOptions = {
			"Cancel",
			"Room Off Now",
			"5 Min Delayed Off",
			"10 Min Delayed Off",
			"15 Min Delayed Off",
			"30 Min Delayed Off",
			"1 Hr Delayed Off",
			"All Rooms Off"
	 };
	
	// Delay in seconds for each entry of timeoutOptions
	private int[] sleepDelay = {
			0, 
			0,
			300,
			600,
			900,
			1800,
			3600,
			0
	};
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectmusic);	
		RelativeLayout musiclist = (RelativeLayout) findViewById(R.id.musiclist);
		// Padding and scrollbar fading adjust the shared layout for this list.
		musiclist.setPadding(15, 0, 15, 10);
		musiclist.setScrollbarFadingEnabled(true);
		
		// The Now Playing button just returns to the caller.
		Button mNowPlaying = (Button) findViewById(R.id.now_playing);
		mNowPlaying.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {	
				setResult(RESULT_OK);
				finish();
			}
		});		
		
		TextView room = (TextView) findViewById(R.id.room);		
		room.setText(ViewByRoom.zoneName);
		TextView source = (TextView) findViewById(R.id.source);		
		source.setText("Sleep Timer");
			
		setListAdapter(new ArrayAdapter<String>(this, R.layout.one, timeoutOptions));
		
	}
	
	/**
	 * The last entry turns all zones off, entry 1 turns this zone off, and entry 0 (Cancel) sends
	 * nothing. The rest send a delay; for example, position 3 sends SleepDelay 600. Every branch
	 * then finishes.
	 */
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		enableSleep = true;
		if (position == sleepDelay.length - 1) {
			new setAllOff().execute();
		} else if (position == 1) {
			new setPowerOff().execute();
		} else if (position != 0) {
			new setDelayedOff().execute(position);
		}
		setResult(RESULT_OK);
		finish();
	}
	
	private class setPowerOff extends AsyncTask<Void, Void, Void> {
		@Override protected Void doInBackground(Void ... args) {
			CTService.sendWebServiceMethod("SetZonePower",
					"ZoneID", ViewByRoom.zoneID,
					"Power", false);	
			return null;
		}
	}		
	
	/**
	 * Turns every zone off at once with no delay; no zone ID is sent.
	 */
	private class setAllOff extends AsyncTask<Void, Void, Void> {
		@Override protected Void doInBackground(Void ... args) {
			CTService.sendWebServiceMethod("SetAllZonesPower",
					"Power", false,
					"SleepDelay", 0);	
			return null;
		}
	}
	
	/**
	 * Looks up the delay by the clicked position, so the position passed must index sleepDelay.
	 */
	private class setDelayedOff extends AsyncTask<Integer, Void, Void> {
		@Override protected Void doInBackground(Integer ... position) {
			CTService.sendWebServiceMethod("SetZoneSleep",
					"ZoneID", ViewByRoom.zoneID,
					"EnableSleep", enableSleep,
					"SleepDelay", sleepDelay[position[0]]);	
			return null;
		}
	}
	
	/**
	 * Volume keys are consumed and handed to VolHandler, as on the settings screen.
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
			
	@Override public boolean onSearchRequested() { return true; }	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	
}
