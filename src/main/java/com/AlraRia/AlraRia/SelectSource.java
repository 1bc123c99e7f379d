package com.AlraRia.AlraRia;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AlraRia.ksoap2.SoapObject;

import java.util.ArrayList;

public class SelectSource extends ListActivity {

	Button nowPlaying;
	Button edit;
	ArrayList<String> sourceNames = new ArrayList<String>();
	ArrayList<Integer> sourceTypes = new ArrayList<Integer>();
	ArrayList<Integer> sourceIDs = new ArrayList<Integer>();
	ArrayList<String> line1Texts;
	ArrayList<String> line2Texts;
	ArrayList<ArrayList<String>> metaDs = new ArrayList<ArrayList<String>>();

	@Override
	// Sets up the source list and the metadata lines shown for each source
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setResult(RESULT_OK); // Needed in case the back button is pressed, take the user to the Now Playing screen

		ViewByRoom.wentToSelectSource = false;
	    	
		// Set up activity buttons and listeners
		setContentView(R.layout.selectsource);
		nowPlaying = (Button) findViewById(R.id.now_playing);
		nowPlaying.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	    
		sourceNames = CurrentInfo.getSourceNames();
		sourceTypes = CurrentInfo.getSourceTypes();
		sourceIDs = CurrentInfo.getSourceIDs();
		metaDs = CurrentInfo.getMetaDs();
			
		line1Texts = new ArrayList<String>();
		line2Texts = new ArrayList<String>();
		
		// line1Texts and line2Texts always grow together, one entry per source, so they stay indexed like
		// sourceNames. A null entry means that source has no metadata line to show.
		for (int i = 0; i < sourceNames.size(); i++) {
			if (sourceNames.get(i) != null) {
				if (metaDs.size() > i && metaDs.get(i) != null && metaDs.get(i).size() != 0) {
					line1Texts.add(metaDs.get(i).get(0));
					if (metaDs.get(i).size() > 1) {
						line2Texts.add(metaDs.get(i).get(1));
					}
					else {
						line2Texts.add(null);
					}
				}
				else {
					line1Texts.add(null);
					line2Texts.add(null);
				}
			}
			else {
				line1Texts.add(null);
				line2Texts.add(null);
			}
		}
	}
    
	protected void onResume() {
		super.onResume();
		TextView room = (TextView) this.findViewById(R.id.room);
		room.setText(ViewByRoom.zoneName);
		TextView source = (TextView) this.findViewById(R.id.source);
		source.setText(ViewByRoom.sourceName);

		setListAdapter(new ButtonAdapter());

		// Scrolls the list so the current source sits a few rows below the top. For example,
		// zoneSource 6 gives row 2, and zoneSource 3 gives -1, which is clamped to 0.
		int selectionIndex = ViewByRoom.zoneSource - 4;
		if (selectionIndex < 0) {
			selectionIndex = 0;
		}
		setSelection(selectionIndex);
	}
    
    /**
     * Only GO_TO_NOW_PLAYING is acted on. Any result from SelectMusic with another code leaves this
     * screen open.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    	if (resultCode == ViewByRoom.GO_TO_NOW_PLAYING) {	// Go back to now playing from somewhere in the source tree	
    		ViewByRoom.stopUpdates = false;
    		setResult(RESULT_OK); // Go back to now playing from somewhere in the room view tree
            finish();
    	}
    }
	
    
	
	// Handle volume key presses
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Intent intent;
		// Returning true consumes the event, so the system volume panel does not handle it as well.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // vol up
			intent = new Intent(this, VolHandler.class);
			intent.putExtra("Up", true);
			intent.putExtra("Down", false);
			startActivity(intent);
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // vol down
			intent = new Intent(this, VolHandler.class);
			intent.putExtra("Up", false);
			intent.putExtra("Down", true);
			startActivity(intent);
		}
		else {
			return (super.onKeyDown(keyCode, event));
		}
		return (true);
	}
	

	/**
	 * Returns true without calling super, so the search key opens no search UI here.
	 */
	public boolean onSearchRequested() {
		return true;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	class ButtonAdapter extends ArrayAdapter<String> {

		ButtonAdapter() {
			super(SelectSource.this, R.layout.source_row, sourceNames);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				LayoutInflater inflater=getLayoutInflater();
				row = inflater.inflate(R.layout.source_row, null);
			}

			Button change = (Button) row.findViewById(R.id.change);
			
			// Button listeners
			change.setOnClickListener(new OnChangeButtonClickListener(position));
			
			row.setOnClickListener(new OnItemClickListener(position));

			// Hide change button for external devices
			if (sourceTypes.get(position) == ViewByRoom.EXTERNAL_DEVICE_TYPE) {
				// INVISIBLE keeps the button's space so rows of every source type line up.
				change.setVisibility(View.INVISIBLE);
			}
			else {
				change.setVisibility(View.VISIBLE);
			}

			TextView name = (TextView) row.findViewById(R.id.name);
	    	RelativeLayout thisRow = (RelativeLayout) row.findViewById(R.id.thisrow);
			
			if (ViewByRoom.zoneSource == sourceIDs.get(position)) {
				name.setTypeface(null, Typeface.BOLD);
				thisRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_bar_preselected));
			}
			else {
				name.setTypeface(null, Typeface.NORMAL);
				thisRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.selection));
			}
			if (sourceNames.get(position) != null) {
				name.setText(sourceNames.get(position));
			}
			
			// Titles and artists
			TextView line1 = (TextView) row.findViewById(R.id.line1);
			TextView line2 = (TextView) row.findViewById(R.id.line2);
						
			if (line1Texts.get(position) != null) {	// It's probably a music source


				line1.setVisibility(View.VISIBLE);
				line1.setText(line1Texts.get(position));
				if (ViewByRoom.zoneSource == sourceIDs.get(position)) { // Bold if selected source
					line1.setTypeface(null, Typeface.BOLD);
				}
				else {
					line1.setTypeface(null, Typeface.NORMAL);
				}
				
			if (line2Texts.get(position) != null) {	// If there are two lines
				// The name's top padding grows as metadata lines are removed: 2 with two lines, 9
				// with one, 15 with none. This keeps the name roughly centred in the row.
				name.setPadding(2, 2, 0, 0);
				line2.setVisibility(View.VISIBLE);
				line2.setText(line2Texts.get(position));
				if (ViewByRoom.zoneSource == sourceIDs.get(position)) { // Bold if selected source
					line2.setTypeface(null, Typeface.BOLD);
				}
				else {
					line2.setTypeface(null, Typeface.NORMAL);
				}
			}
			else {	// if there is only one line
				name.setPadding(2, 9, 0, 0);
				// The hidden line is GONE, so it takes no space.
				line2.setVisibility(View.GONE);
			}
			
			}
			else {	// It's not a music source (eg TV)
				name.setPadding(2, 15, 0, 0);
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
			}

			return (row);
		}
		
		/*
		 * OnChangeButtonClickListener
		 * 
		 * Changes the source and moves onto SelectMusic
		 */
		private class OnChangeButtonClickListener implements View.OnClickListener {
			private int mPosition;
			
			OnChangeButtonClickListener(int position) {
				mPosition = position;
	        }
			
			public void onClick(View v) {
				new changeSource1().execute(mPosition);
			}
		}
		
		/*
		 * OnItemClickListener
		 * 
		 * Changes the source and goes back to the Now Playing screen
		 */
		private class OnItemClickListener implements View.OnClickListener {
			private int mPosition;
			
			OnItemClickListener(int position) {
				mPosition = position;
	        }
			
			public void onClick(View v) {
				
				new changeSource().execute(mPosition);

				// Set here on the UI thread as well as in the task, so zoneSource already holds
				// the new ID before the request finishes.
				ViewByRoom.zoneSource = sourceIDs.get(mPosition);
				if (ViewByRoom.currentSource != mPosition) {
					ViewByRoom.sourceChanged = true;
				}
			}
		}
	}
	
	/*
	 * changeSource
	 * 
	 * Changes the source and goes back to the Now Playing screen
	 */
	private class changeSource extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... position) {
			// Runs off the UI thread because it is a network call to the service.
			CTService.sendWebServiceMethod("SetZoneSource", "ZoneID",
					ViewByRoom.zoneID, "SourceID",
					sourceIDs.get(position[0]));

			ViewByRoom.zoneSource = sourceIDs.get(position[0]);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			super.onPostExecute(args);
			ViewByRoom.stopUpdates = false;
			// RESULT_SOURCE_CHANGE tells the calling screen to return to Now Playing.
			setResult(ViewByRoom.RESULT_SOURCE_CHANGE); // Go back to now playing from here
		  	finish();
		}

	}
	
	/*
	 * changeSource1
	 * 
	 * Changes the source and moves onto SelectMusic
	 */
	private class changeSource1 extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... position) {
			// Skips the request when the chosen source is already the zone's source and goes
			// straight on to SelectMusic.
			if (ViewByRoom.zoneSource != sourceIDs.get(position[0])) {
				CTService.sendWebServiceMethod("SetZoneSource", "ZoneID",
						ViewByRoom.zoneID, "SourceID",
						sourceIDs.get(position[0]));

				ViewByRoom.zoneSource = sourceIDs.get(position[0]);
				ViewByRoom.sourceChanged = true;					// Stop trying to update SelectMusic screen
			
				// Looks up the new source's info and current song by the new zoneSource before
				// SelectMusic opens. That screen then shows data for the chosen source.
				ViewByRoom.sourceInfo = (SoapObject) ViewByRoom.sourcesInfo.getProperty(ViewByRoom.zoneSource);
				CurrentInfo.getSourceInfo(ViewByRoom.sourceInfo);
				ViewByRoom.currentSong = (SoapObject) ViewByRoom.currentSongs.getProperty(ViewByRoom.zoneSource);
				CurrentInfo.getCurrentSong(ViewByRoom.currentSong);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			super.onPostExecute(args);
			Intent intent = new Intent(SelectSource.this, SelectMusic.class);
			intent.putExtra("itemId", "");
	    	SelectSource.this.startActivityForResult (intent, ViewByRoom.SELECTMUSIC_ACTIVITY);
		}

	}

}
