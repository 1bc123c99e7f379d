/*
 * Shows the play queue of the zone picked in ViewByRoom as a list, and lets the user play, remove,
 * shuffle, clear or save its items through web service calls. LoadMediaItems fetches a first
 * window of items around the playing index and sizes four parallel arrays to
 * ViewByRoom.queueCount. It then publishes DONE_LOADING_CURRENT so the UI thread sets a
 * QueueAdapter and closes the dialog, and goes on to fill the tail and then the front in further
 * requests. QueueAdapter and QueueDeleteAdapter both read those shared arrays by position. Edit
 * mode swaps in the delete adapter, whose checkboxes mark items for RemoveQueueItems, which
 * deletes them and starts a fresh load. A load ends early when stopLoadingInBackground is set or
 * its task is cancelled.
 */
package com.AlraRia.AlraRia;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.AlraRia.ksoap2.SoapObject;

import java.util.ArrayList;

public class ViewQueue extends ListActivity {
	
	/**
	 * Position of the playing item in the whole queue. It is copied from ViewByRoom.queueSongIndex
	 * when a load starts, then moved by taps and by removals.
	 */
	private int currentIndex;
	int startIndex = 0;
	/**
	 * Size of the first window, centred on the playing item: with index 130 the window asks for
	 * 100 items from 80, covering 80 to 179.
	 */
	int maxItems = 100;
	/**
	 * Number of items asked for in each later request for the part of the queue after the first
	 * window.
	 */
	int maxAddItems = 50;
	protected static String playlistName;
	/**
	 * Reassigned in every getView, so it only points at the indicator of the row drawn last.
	 */
	ImageView currentIndicator;
	boolean editMode = false;
	
	/**
	 * Codes passed through publishProgress to onProgressUpdate; NO_ITEMS is handled there as a
	 * no-op.
	 */
	static final int NO_ITEMS= 0;
	static final int DONE_LOADING_CURRENT = 1;
	static final int DONE_LOADING_NEW_SECTION = 2;
	
	static final int DEBUG = 16;

	/**
	 * A new QueueAdapter is made each time a first window is done, and a new QueueDeleteAdapter
	 * each time edit mode starts.
	 */
	private QueueAdapter qAdapter;
	private QueueDeleteAdapter qDAdapter;
	
	/**
	 * Tells the background loading task to stop running. 
	 */
	boolean stopLoadingInBackground = false;

	/**
	 * The current load and removal tasks. An AsyncTask runs only once, so each reload or removal
	 * assigns a new instance.
	 */
	AsyncTask<Void,Integer,Void> LMI;
	AsyncTask<Void,Void,Integer> RQI;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setResult(RESULT_OK);
		setContentView(R.layout.selectmusic);
		
		// Fast scroll stays off while a load runs; LoadMediaItems.onPostExecute turns it on once
		// the whole queue is in.
		getListView().setFastScrollEnabled(false);
		
		TextView room = (TextView) findViewById(R.id.room);
		room.setText(ViewByRoom.zoneName);

		TextView source = (TextView) findViewById(R.id.source);
		source.setText("Queue");		
	
		Button nowPlaying = (Button) findViewById(R.id.now_playing);
		 nowPlaying.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
			 // The flag makes a running load return at its next check, and ViewByRoom may resume
			 // its own updates once this screen closes.
			 stopLoadingInBackground = true;
			 ViewByRoom.stopUpdates = false;
		     finish();
		     }
		 });
		 
		 Button remove = (Button) findViewById(R.id.remove);
		 remove.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	 
		    	// This dialog is closed by the reload that RemoveQueueItems starts, when that
		    	// reload's first window is shown.
		    	SelectMusic.loadingPleaseWaitDialog = ProgressDialog.show(
		 				ViewQueue.this, null,
		 						"Loading, Please Wait", true);
		    	 qDAdapter.notifyDataSetInvalidated();
		    	 
		    	 // The running load is cancelled before the deletions, so it stops writing the
		    	 // arrays while items are removed by index.
		    	 LMI.cancel(true);

		    	 RQI = new RemoveQueueItems();
		    	 RQI.execute(new Void[0]);
		     }
		 });
		 
		 Button cancel = (Button) findViewById(R.id.cancel);
		 cancel.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	 leaveEditMode();
		     }
		 });
		
		//Show dialog
		SelectMusic.loadingPleaseWaitDialog = ProgressDialog.show(
				this, null,
				"Loading, Please Wait", true);
		// The dialog shown above stays up until this load publishes DONE_LOADING_CURRENT.
		LMI = new LoadMediaItems();
		LMI.execute(new Void[0]);
		editMode = false;
	}	
	
	/**
	 * Four parallel arrays with one entry per queue position. Each load replaces them whole, and
	 * both adapters read them.
	 */
	boolean[] qItemRemoveChecked;
	boolean[] qItemPlaying;
	String[] qItemName; //Media item information
    String[] qItemLine2;
	
	/**
	 * Puts back the plain adapter and hides the edit buttons. It scrolls so the playing row sits
	 * three rows below the top, clamped at 0; for example, currentIndex 2 gives -1, which becomes
	 * 0. Checkbox marks stay in qItemRemoveChecked and show again on the next edit.
	 */
	private void leaveEditMode(){
		LinearLayout edit = (LinearLayout) findViewById(R.id.edit_buttons);
		edit.setVisibility(LinearLayout.GONE);
		
		setListAdapter(qAdapter);	
		int selectionIndex = currentIndex - 3;
		if(selectionIndex < 0){
			selectionIndex= 0 ;
		}
		setSelection(selectionIndex);
		editMode = false;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.queue_options, menu);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		
		switch (item.getItemId()) {
		case R.id.save_as_playlist:

			// The chosen name comes back through onActivityResult with this request code.
			Intent i = new Intent(this, PlaylistDialog.class);
			startActivityForResult(i, ViewByRoom.PLAYLIST_NAME_ACTIVITY);
			
			break;
		case R.id.shuffle_gueue:
			
			// The running load is cancelled before the server shuffles the queue, and a new task
			// then reloads the whole list in the new order.
			LMI.cancel(true);
			
			CTService.sendWebServiceMethod("SetQueueShuffleMode", "ZoneID",
					ViewByRoom.zoneID, "ShuffleMode", true);

			SelectMusic.loadingPleaseWaitDialog = ProgressDialog.show(
					this, null,
				 	"Loading, Please Wait", true);
			LMI = new LoadMediaItems();
			LMI.execute(new Void[0]);
			
			break;
		case R.id.edit_queue:

			LinearLayout edit = (LinearLayout) findViewById(R.id.edit_buttons);
			edit.setVisibility(LinearLayout.VISIBLE);

			// A new delete adapter over the current arrays, scrolled the same way as
			// leaveEditMode.
			qDAdapter = new QueueDeleteAdapter();
			setListAdapter(qDAdapter);	
			editMode = true;
			
			int selectionIndex = currentIndex - 3;
			if(selectionIndex < 0){
				selectionIndex= 0 ;
			}
			setSelection(selectionIndex);
			break;
		case R.id.clear_queue:
			
			// The load is told to stop before the zone's queue is deleted and the screen closes.
			stopLoadingInBackground = true;
			
			CTService.sendWebServiceMethod("DeleteQueue", "ZoneID",
					ViewByRoom.zoneID);
			finish();

			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}
		return returnVal;
	}

	/**
	 * Sets the stop flag before closing so a running load returns at its next check.
	 */
	public void onBackPressed(){
		stopLoadingInBackground = true;
		finish();
	}
		
	
    /* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 * 
	 * Cancel the background tasks when the Activity is destroyed. 
	 */
	public void onDestroy(){
		// RQI exists only after a removal, and LMI only after onCreate has run, hence the null
		// checks.
		super.onDestroy();

		if(LMI != null)
		LMI.cancel(true);
		
		if(RQI != null)
			RQI.cancel(true);
    }
	
	/**
	 * Either volume key starts VolHandler with Up and Down extras giving the direction, and the
	 * event counts as handled. Any other key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean returnVal = true;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			Intent v = new Intent(this, VolHandler.class);
			v.putExtra("Up", true);
			v.putExtra("Down", false);
			startActivity(v);
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			Intent v = new Intent(this, VolHandler.class);
			v.putExtra("Up", false);
			v.putExtra("Down", true);
			startActivity(v); 
		}else{
			returnVal = super.onKeyDown(keyCode, event);
		}
		return returnVal;		
	}
	
	/**
	 * Copies the checkbox state into qItemRemoveChecked at its row position; RemoveQueueItems
	 * reads that array.
	 */
	private class OnRemoveClickListener implements View.OnClickListener{
		private int mPosition;

		  OnRemoveClickListener(int position){
		    mPosition = position;
		  }

		public void onClick(View v) {
			
			CheckBox ckedItem = (CheckBox) v;
			
			if(ckedItem.isChecked()){
				ckedItem.setChecked(true);
			}else{
				ckedItem.setChecked(false);
			}
			
			qItemRemoveChecked[mPosition] = ckedItem.isChecked();
		}
		
	}

	
	/**
	 * Rows with a checkbox for removal. Because rows are recycled, getView rebinds the text,
	 * playing mark, checkbox state and listeners to the current position on every call.
	 */
	class QueueDeleteAdapter	extends ArrayAdapter<String> {
			
		QueueDeleteAdapter() {
			// The row count comes from the length of qItemName at construction, so a reload with a
			// new array needs a new adapter.
			super(ViewQueue.this, R.layout.twoqnn_remove, qItemName);
		}
		/**
		 * Writes the shared array, so the mark is seen by whichever adapter draws the row next.
		 */
		public void setPlayingQueueItem(int pos, boolean playing){
			qItemPlaying[pos] = playing;
			
		}
		
		public View getView(int position, View convertView,
				ViewGroup parent) {
			
			View row = convertView;
			
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.twoqnn_remove,
						null);
			}
						
			
			TextView itemName = (TextView) row
					.findViewById(R.id.itemname);
			TextView itemLine2 = (TextView) row
					.findViewById(R.id.itemline2);

			itemName.setText(qItemName[position]);
			itemLine2.setText(qItemLine2[position]);
			currentIndicator = (ImageView) row.findViewById(R.id.qplaying);
			
			if(qItemPlaying[position]){
				currentIndicator.setVisibility(View.VISIBLE);
			}else{
				currentIndicator.setVisibility(View.GONE);
			}
			
			CheckBox select = (CheckBox) row.findViewById(R.id.selected);
			// A new listener on each bind ties the box to this position and not to the one the
			// recycled row showed before.
			select.setOnClickListener(new OnRemoveClickListener(position));
			select.setChecked(qItemRemoveChecked[position]);
			row.setOnClickListener(new OnItemClickListener(position));
			
			
			return(row);
		}
					
	}
	
	
	/**
	 * Plain queue rows; tapping a row plays that item through OnItemClickListener.
	 */
	class QueueAdapter extends ArrayAdapter<String> {
		
		QueueAdapter() {
			super(ViewQueue.this, R.layout.twoqnn, qItemName);
		}
		
		public void setPlayingQueueItem(int pos, boolean playing){
			qItemPlaying[pos] = playing;
		}
		public View getView(int position, View convertView,
		                        ViewGroup parent) {
					 
			View row = convertView;
			
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.twoqnn,
						null);
			}

			TextView itemName = (TextView) row
					.findViewById(R.id.itemname);
			TextView itemLine2 = (TextView) row
					.findViewById(R.id.itemline2);
		
			itemName.setText(qItemName[position]);
			itemLine2.setText(qItemLine2[position]);		
			
			currentIndicator = (ImageView) row.findViewById(R.id.qplaying);
			
			if(qItemPlaying[position]){
				currentIndicator.setVisibility(View.VISIBLE);
			}else{
				currentIndicator.setVisibility(View.GONE);
			}

			row.setOnClickListener(new OnItemClickListener(position));
			
			return(row);
		}
	}
	
	/**
	 * Plays the tapped item on the server and moves the playing mark. For example, with
	 * currentIndex 4 and a tap on row 7, row 4 is cleared, row 7 is set and the list redraws.
	 */
	private class OnItemClickListener implements View.OnClickListener{
		  private int mPosition;

		  OnItemClickListener(int position){
		    mPosition = position;
		  }

		  public void onClick(View v) {
			  CTService.sendWebServiceMethod("PlayQueueItem", "ZoneID",
						ViewByRoom.zoneID, "ItemIndex", mPosition);
				// Stored so the next load centres its first window on this item.
				ViewByRoom.queueSongIndex = mPosition;
				
				if(editMode){
					qDAdapter.setPlayingQueueItem(currentIndex, false);
				}else{
					qAdapter.setPlayingQueueItem(currentIndex, false);		
				}
				currentIndex = mPosition;
				if(editMode){
					qDAdapter.setPlayingQueueItem(currentIndex, true);
					qDAdapter.notifyDataSetChanged();
				}else{
					qAdapter.setPlayingQueueItem(currentIndex, true);
					qAdapter.notifyDataSetChanged();
				}
				
				// Replaces the RESULT_OK result set in onCreate once an item has been chosen to play.
				setResult(ViewByRoom.RESULT_SOURCE_CHANGE);
		  }
		}
	
	/**
	 * 
	 * Loads the queue items in the background.
	 *
	 */
	private class LoadMediaItems extends AsyncTask<Void,Integer, Void> {
		
		@Override
		protected void onPreExecute() {
			// A reload replaces the arrays the old adapter reads, so no list shows them until the
			// first window is done.
			setListAdapter(null);
		}

		@Override
		protected Void doInBackground(Void... args) {
			
			// Taken once per load, so every section marks the same item as playing.
			currentIndex = ViewByRoom.queueSongIndex;
			
			// Centres the window on the playing item and clamps it at 0: index 30 gives -20, so
			// the window becomes 0 to 99.
			int startLoop = ViewByRoom.queueSongIndex - maxItems / 2;
			
		if(startLoop < 0){
			startLoop = 0;
		}
		
		// First index after the window, where tail loading begins.
		int endLoop = startLoop + maxItems;
		
		SoapObject queueInfo;
		queueInfo = (SoapObject) CTService.sendWebServiceMethod(
				"GetCurrentQueue2", "ZoneID",
				ViewByRoom.zoneID, "StartIndex", startLoop,
				"MaxItems", maxItems);
		
		// A null reply is handled by the else branch at the end of this method.
		if (queueInfo != null) {
			
		if(isCancelled()){
			return null;
		}

		SoapObject mediaItems;
		int propertyCount = 0;
		
		mediaItems = (SoapObject) queueInfo.getProperty("MediaItems");
		
		if (mediaItems != null) {
			propertyCount = mediaItems.getPropertyCount();
		} else {
			propertyCount = 0;
		}
		
		SoapObject currentMediaItem;
		
		// An empty queue becomes a single "No Items Found" row, so the adapters always have at
		// least one row. Its second line stays null, and no front is loaded before it.
		if (propertyCount == 0) {
			ViewByRoom.queueCount = 0;
			startLoop = 0;
	    	qItemName = new String[1];
	    	qItemLine2 = new String[1];
			qItemRemoveChecked = new boolean[1];
			qItemPlaying = new boolean[1];
			qItemName[0] = "No Items Found";
			qItemPlaying[0] = false;
		} else {
			// Sized to the known queue count and not to the reply. Rows outside the window show
			// the placeholder text, with a null second line, until their section arrives.
			qItemName = new String[ViewByRoom.queueCount];
			qItemLine2 = new String[ViewByRoom.queueCount];
			qItemRemoveChecked = new boolean[ViewByRoom.queueCount]; 
			qItemPlaying = new boolean[ViewByRoom.queueCount];
			
			for(int i = 0; i < qItemName.length; i++){ 
				qItemName[i] = "Still loading this item....";
				qItemRemoveChecked[i] = false;	
			}
		}
		
		
		// Loop over the returned media items.
		for (int i = 0; i < propertyCount; i++) {
			
			if(stopLoadingInBackground){
				return null;
			}
			if(isCancelled()){
				return null;
			}
		
			currentMediaItem = (SoapObject) mediaItems.getProperty(i);

			
			// A reply longer than queueCount ends the window here, so no write can go past the end
			// of the arrays.
			if((startLoop + i) >= ViewByRoom.queueCount) {
				break;
			}
				if (currentMediaItem == null) {
					qItemName[i + startLoop] = "No info";
				} else {
					
					// The Name property is preferred; when it is missing, the name is empty and
					// the first DisplayXML line takes its place.
					if(currentMediaItem.getProperty("Name") != null){
						qItemName[i + startLoop] = currentMediaItem.getProperty("Name").toString();
					}else{
						qItemName[i + startLoop] = "";
					}
					
					if((i + startLoop) == currentIndex){
							qItemPlaying[(i + startLoop)] = true;
					}else{
						qItemPlaying[(i + startLoop)] = false;
					}
					
					qItemLine2[i + startLoop] = null;
					
					if(currentMediaItem != null){
					if (currentMediaItem.getProperty("DisplayXML") != null) {
						String currentMediaItemXML = currentMediaItem.getProperty("DisplayXML").toString();
						ArrayList<String> DisplayLines = DisplayXML.getMetadata(currentMediaItemXML);	
						
						for (int j = 0; j < DisplayLines.size(); j++) {
							if (j == 0) {
								if("".equals(qItemName[i + startLoop]))
								qItemName[i + startLoop] = DisplayLines.get(0);
							}
							if (j == 1) {
								qItemLine2[i + startLoop] = DisplayLines.get(1);
							}
							if (j == 2) {
								qItemLine2[i + startLoop] = qItemLine2[i + startLoop] + " - " + DisplayLines.get(2);
							}
						}
					}				
					}
				}
			}
	
			
			// The first window is complete, so the UI thread can show the list even though other
			// rows are still placeholders.
			if(!isCancelled()){
			publishProgress(DONE_LOADING_CURRENT);
			}

			/*
			 * Load the rest of the array after the first section
			 */
			while ((endLoop < ViewByRoom.queueCount) && (!isCancelled())) {

				// Walks the tail in steps of maxAddItems. With queueCount 300 and a first window
				// ending at 179, requests start at 180, 230 and 280, and the loop ends once
				// endLoop reaches 330.
				int startRequest = endLoop;
				endLoop = startRequest + maxAddItems;
				
				queueInfo = (SoapObject) CTService
						.sendWebServiceMethod("GetCurrentQueue2", "ZoneID",
								ViewByRoom.zoneID, "StartIndex", startRequest,
								"MaxItems", maxAddItems);
				
				if(queueInfo == null){
					return null;
				}
				
				if(isCancelled()){
					return null;
				}
				
				mediaItems = (SoapObject) queueInfo.getProperty("MediaItems");
				
				propertyCount = mediaItems == null ? 0 : mediaItems.getPropertyCount();
				
				
				for (int i = 0; i < propertyCount; i++) {
				
					if((stopLoadingInBackground) || isCancelled()){
						return null;
					}
				
					currentMediaItem = (SoapObject) mediaItems.getProperty(i);
					
					// An index past queueCount ends the whole task here, so front loading is
					// skipped as well.
					if((startRequest + i) >= ViewByRoom.queueCount) {
						return null;
					}
									
					if (currentMediaItem == null) {
						qItemName[i + startRequest] = "No info";
					} else {
				
						if(currentMediaItem.getProperty("Name") != null){
							qItemName[i + startRequest] = currentMediaItem.getProperty("Name").toString();
						}else{
							qItemName[i + startRequest] = "";
						}
						
						if((i + startRequest) == currentIndex){
								qItemPlaying[(i + startRequest)] = true;
						}else{
							qItemPlaying[(i + startRequest)] = false;
						}
						
						qItemLine2[i + startRequest] = null;
						
						
						if (currentMediaItem.getProperty("DisplayXML") != null) {
							String currentMediaItemXML = currentMediaItem.getProperty("DisplayXML").toString();
							ArrayList<String> DisplayLines = DisplayXML.getMetadata(currentMediaItemXML);	
							
							for (int j = 0; j < DisplayLines.size(); j++) {
								if (j == 0) {
									if("".equals(qItemName[i + startRequest]))
									qItemName[i + startRequest] = DisplayLines.get(0);
								}
								if (j == 1) {
									qItemLine2[i + startRequest] = DisplayLines.get(1);
								}
								if (j == 2) {
									qItemLine2[i + startRequest] = qItemLine2[i + startRequest] + " - " + DisplayLines.get(2);
								}
							}
						}
					}
				}
					
				if(!isCancelled()){
					publishProgress(DONE_LOADING_NEW_SECTION);
				}

			}

			/*
			 * Load the front of the array
			 */
			while ((startLoop > 0) && (!isCancelled())) {

				// Walks backwards toward 0 in requests of up to 50 items. From startLoop 80, it
				// asks for 50 items from 30, then 30 items from 0.
				int frontItems = Math.min(startLoop, 50);
				if (startLoop > 50) {
					startLoop -= 50;
				} else {
					startLoop = 0;
				}
				
				queueInfo = (SoapObject) CTService
						.sendWebServiceMethod("GetCurrentQueue2", "ZoneID",
								ViewByRoom.zoneID, "StartIndex", startLoop,
								"MaxItems", frontItems);
				
				if(queueInfo == null){
					return null;
				}
				if(isCancelled()){
					return null;
				}
				
				mediaItems = (SoapObject) queueInfo.getProperty("MediaItems");
				propertyCount = mediaItems.getPropertyCount();

				for (int i = 0; i < propertyCount; i++) {

					if((stopLoadingInBackground) || isCancelled()){
						return null;
					}
				
					currentMediaItem = (SoapObject) mediaItems.getProperty(i);
					
					if (currentMediaItem == null) {
						qItemName[i + startLoop] = "No info";
					} else {
				
						if(currentMediaItem.getProperty("Name") != null){
							qItemName[i + startLoop] = currentMediaItem.getProperty("Name").toString();
						}else{
							qItemName[i + startLoop] = "";
						}
						
						if((i + startLoop) == currentIndex){
								qItemPlaying[(i + startLoop)] = true;
						}else{
							qItemPlaying[(i + startLoop)] = false;
						}
						
						qItemLine2[i + startLoop] = null;
						
						
						if (currentMediaItem.getProperty("DisplayXML") != null) {
							String currentMediaItemXML = currentMediaItem.getProperty("DisplayXML").toString();
							ArrayList<String> DisplayLines = DisplayXML.getMetadata(currentMediaItemXML);	
							
							for (int j = 0; j < DisplayLines.size(); j++) {
								if (j == 0) {
									if("".equals(qItemName[i + startLoop]))
									qItemName[i + startLoop] = DisplayLines.get(0);
								}
								if (j == 1) {
									qItemLine2[i + startLoop] = DisplayLines.get(1);
								}
								if (j == 2) {
									qItemLine2[i + startLoop] = qItemLine2[i + startLoop] + " - " + DisplayLines.get(2);
								}
							}
						}
					}
				}
					
				if(!isCancelled()){
					publishProgress(DONE_LOADING_NEW_SECTION);
				}
		}
		} else if (!isCancelled()) {
			// A failed first request shows the empty queue's row, so the list is set and the
			// dialog closes.
			qItemName = new String[] { "No Items Found" };
			qItemLine2 = new String[1];
			qItemRemoveChecked = new boolean[1];
			qItemPlaying = new boolean[1];
			publishProgress(DONE_LOADING_CURRENT);
		}
			
			return null;
		}
			
		/**
		 * Runs on the UI thread, so it is the only place where adapters are set or told to redraw.
		 */
		protected void onProgressUpdate(Integer... msg) {

			switch (msg[0]) {
			case NO_ITEMS:
				break;
			case DONE_LOADING_CURRENT:
				qAdapter = new QueueAdapter();
				setListAdapter(qAdapter);
				
				if (SelectMusic.loadingPleaseWaitDialog != null && SelectMusic.loadingPleaseWaitDialog.isShowing())
					SelectMusic.loadingPleaseWaitDialog.dismiss();
				
				// Scrolls so the playing row sits three rows below the top, clamped at 0.
				int selectionIndex = currentIndex - 3;
				if(selectionIndex < 0){
					selectionIndex= 0 ;
				}
				setSelection(selectionIndex);
				
				break;
			case DONE_LOADING_NEW_SECTION:

				// A stopped load's last section can arrive while a reload has no list set.
				if (getListAdapter() != null)
					((ArrayAdapter<String>) getListAdapter()).notifyDataSetChanged();
			
				break;
			}

			
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs only when the task was not cancelled. It redraws the final data and turns fast
			// scroll on, unless the user is leaving.
			if ((!stopLoadingInBackground) && (getListAdapter() != null)){
				((ArrayAdapter<?>)getListAdapter()).notifyDataSetChanged();
				getListView().setFastScrollEnabled(true);
			}
			
		}		
	}
	
	/**
	 * Deletes every checked item on the server, one call per item.
	 */
	private class RemoveQueueItems extends AsyncTask<Void,Void,Integer> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Void... arg0) {
			int count = 0;
			
			// Walks from the last index to the first, so deleting an item never shifts the indexes
			// still to be deleted. Each removed item before the playing one moves currentIndex
			// down by one; for example, playing 5 with items 1 and 3 removed gives 3.
			for (int i = (qItemName.length - 1); i >= 0; i--) {
				
				if(qItemRemoveChecked[i]){
					if(i < currentIndex){
						currentIndex--;
					}
					CTService.sendWebServiceMethod("DeleteQueueItem", "ZoneID", ViewByRoom.zoneID, "ItemIndex", i);
					count++;
				}
		}

			ViewByRoom.queueSongIndex = currentIndex;
			return count;
		}
		
		  /* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// The count is reduced by the number deleted, so the reload sizes its arrays to the
			// new queue.
			ViewByRoom.queueCount = ViewByRoom.queueCount-result;
			
			// The reload rebuilds the arrays, which also clears the checkbox marks, and sets the
			// plain adapter when its first window is done.
			LMI = new LoadMediaItems();
			LMI.execute(new Void[0]);
		
			LinearLayout edit = (LinearLayout) findViewById(R.id.edit_buttons);
			edit.setVisibility(LinearLayout.GONE);
			editMode = false;
		}
		

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only answers from the playlist dialog started with PLAYLIST_NAME_ACTIVITY are handled. An empty
		// name saves nothing.
		if ((data == null) || (requestCode != ViewByRoom.PLAYLIST_NAME_ACTIVITY)) 
		{
			return;
		}
		Bundle bun = data.getExtras();

		if (bun == null)
			return;
		
		String name = bun.getString("PlaylistName");
		
		if(name.equals("")){
			return;
		}

		SoapObject CTPlaylistInfo = null;

		
		// The playlist info is sent as a SOAP object in this namespace.
		CTPlaylistInfo = new SoapObject(
				"http://AlraRia.com/WebService/2009/07", "CTPlaylistInfo");

		CTPlaylistInfo.addProperty("Name", bun.getString("PlaylistName"));
		

		// The saved playlist takes the repeat and shuffle modes held in ViewByRoom at this moment.
		int repeatMode = ViewByRoom.repeatMode;

		boolean shuffleMode = ViewByRoom.shuffleMode;

		CTPlaylistInfo.addProperty("RepeatMode", repeatMode);

		CTPlaylistInfo.addProperty("ShuffleMode", shuffleMode);

		new AsyncTask<SoapObject, Void, Void>() { // off the UI thread
			@Override
			protected Void doInBackground(SoapObject... info) {
				CTService.sendWebServiceMethod("SaveQueueAsPlaylist", "ZoneID",
						ViewByRoom.zoneID, "Info", info[0]);
				return null;
			}
		}.execute(CTPlaylistInfo);
	}

	/**
	 * Returns true without opening any search UI, so the search key does nothing on this screen.
	 */
	@Override
	public boolean onSearchRequested() {
	    return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
