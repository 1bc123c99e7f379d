/*
 * Lets the user choose the source for the schedule item whose index is in
 * WakeupEditor.scheduleItem, writing the choice straight into WakeupSchedule's static lists and
 * then closing. The list shows source names from CurrentInfo, and row n is paired with entry n of
 * WakeupSchedule.sourceIDs. The button relabeled "Current Source" stores -1 as the item's source
 * index instead.
 */
package com.AlraRia.AlraRia;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class WakeupSources extends ListActivity {

	ArrayList<String> sourceNames = new ArrayList<String>();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sourceNames = CurrentInfo.getSourceNames();
		
		setContentView(R.layout.selectmusic);
		
		RelativeLayout list = (RelativeLayout) findViewById(R.id.musiclist);
		// Padding is in pixels as passed to setPadding.
		list.setPadding(15, 0, 15, 10);
		list.setScrollbarFadingEnabled(true);

		Button save = (Button)findViewById(R.id.now_playing);
		save.setText("Current\nSource");
		save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Writes only the index; the item's sourceID entry keeps its previous value.
				WakeupSchedule.sourceIndex.set(WakeupEditor.scheduleItem, -1);
				finish();
			}
		});

		TextView room = (TextView)findViewById(R.id.room);
		room.setText(ViewByRoom.zoneName);

		TextView source = (TextView)findViewById(R.id.source);
		source.setText("Wakeup Schedule Source Selection");

		setListAdapter(new ArrayAdapter<String>(WakeupSources.this, R.layout.one, sourceNames));
	}

	public void onListItemClick(ListView parent, View v, int position, long id) {
		// Row position n is stored as the index, and the ID is taken from sourceIDs entry n.
		WakeupSchedule.sourceIndex.set(WakeupEditor.scheduleItem, position);
		WakeupSchedule.sourceID.set(WakeupEditor.scheduleItem, WakeupSchedule.sourceIDs.get(position));
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		// Same volume-key handling as the schedule screen: each key opens VolHandler with a
		// direction and is consumed.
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
