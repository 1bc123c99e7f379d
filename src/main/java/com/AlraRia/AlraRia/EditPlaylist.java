/*
 * Shows the playlists passed in the launching intent as a checkbox list and deletes the ticked
 * ones through the web service. itemNames, itemIDs and playlistChecked are parallel lists indexed
 * by list position: the row checkboxes write into playlistChecked, and the remove button reads it
 * to pick which IDs to send. Now playing, remove and cancel each end the activity. Volume keys
 * open VolHandler instead of reaching the list, and the search key is consumed.
 */
package com.AlraRia.AlraRia;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.AlraRia.ksoap2.SoapObject;

import java.util.ArrayList;

public class EditPlaylist extends ListActivity {
	PlaylistAdapter mAdapter;
	/**
	 * One flag per playlist, filled with false in onCreate before the adapter is built, so it
	 * always matches itemNames in size.
	 */
	ArrayList<Boolean> playlistChecked = new ArrayList<Boolean>();
	ArrayList<String> itemNames = new ArrayList<String>();
	ArrayList<String> itemIDs = new ArrayList<String>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get the playlist names and ids
		Intent intent = getIntent();
		// Both lists come from the caller and must be the same length, since index i of itemNames
		// pairs with index i of itemIDs.
		itemNames = intent.getStringArrayListExtra("Playlist Names");
		itemIDs = intent.getStringArrayListExtra("Playlist IDs");

		// setup the screen
		setContentView(R.layout.schedule);
		// The schedule layout is reused; hiding the add button and showing the edit buttons turns
		// it into the playlist editor.
		findViewById(R.id.addnewschedule).setVisibility(View.GONE);
		findViewById(R.id.edit_buttons).setVisibility(View.VISIBLE);

		// set the source and room to display
		((TextView) findViewById(R.id.source)).setText("");
		((TextView) findViewById(R.id.room)).setText("Playlist Editer");

		// setup button listeners
		Button nowPlaying = (Button) findViewById(R.id.now_playing);
		nowPlaying.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// GO_TO_NOW_PLAYING tells the caller that "now playing" was chosen. Cancel and remove
				// finish with the default result.
				setResult(ViewByRoom.GO_TO_NOW_PLAYING);
				finish();
			}
		});

		Button remove = (Button) findViewById(R.id.remove);
		remove.setText("Remove X'ed\nPlaylists");
		remove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each checked index sends its own DeleteAlraRiaPlaylist call, one after
				// another, off the UI thread. The activity finishes only after all of them have
				// been sent.
				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						// The loop only reads the lists, so walking from the last index down still
						// pairs every flag with the ID at the same position.
						int lastIndex = itemNames.size() - 1;
						for (int i = lastIndex; i >= 0; i--) {
							if (playlistChecked.get(i) == true) {
								// Each delete wraps the playlist ID in a CTPlaylistInfo object in
								// the given namespace and sends it as the "Info" argument.
								SoapObject infoBundle = new SoapObject(
										"http://AlraRia.com/WebService/2009/07",
										"CTPlaylistInfo");
								infoBundle.addProperty("PlaylistID", itemIDs.get(i));

								CTService.sendWebServiceMethod("DeleteAlraRiaPlaylist", "Info",
										infoBundle);
							}
						}
						return null;
					}

					protected void onPostExecute(Void result) {
						finish();
					}
				}.execute();
			}
		});

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// setup the list's checkboxes
		for (int i = 0; i < itemNames.size(); i++) {
			playlistChecked.add(false);
		}

		mAdapter = new PlaylistAdapter();
		setListAdapter(mAdapter);
	}

	/**
	 * Volume keys start VolHandler with opposite Up and Down flags and return true so the key goes
	 * no further; other keys get the default handling.
	 */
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

	/**
	 * Returning true consumes the search key without opening a search.
	 */
	public boolean onSearchRequested() {
		return true;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Inflates a new row on every call instead of reusing convertView, and restores each checkbox
	 * from playlistChecked, so ticks survive scrolling.
	 */
	class PlaylistAdapter extends ArrayAdapter<String> {
		PlaylistAdapter() {
			super(EditPlaylist.this, R.layout.onenn_remove, itemNames);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.onenn_remove,
					null);

			// set the text view
			TextView itemName = (TextView) view.findViewById(R.id.itemname);
			itemName.setText(itemNames.get(position));

			// set up the check box listener
			CheckBox select = (CheckBox) view.findViewById(R.id.selected);
			// The listener keeps the row position, so a click updates the flag for this playlist
			// and not for a recycled row.
			select.setOnClickListener(new OnRemoveClickListener(position));

			select.setChecked(playlistChecked.get(position));

			return (view);
		}

		private class OnRemoveClickListener implements View.OnClickListener {
			private int mPosition;

			OnRemoveClickListener(int position) {
				mPosition = position;
			}

			public void onClick(View v) {
				CheckBox ckedItem = (CheckBox) v;

				// set the boolean list
				if (ckedItem.isChecked()) {
					ckedItem.setChecked(true);
				} else {
					ckedItem.setChecked(false);
				}
				// By the time onClick runs the CheckBox has already toggled itself, so its current
				// state is the value to store.
				playlistChecked.set(mPosition, ckedItem.isChecked());
			}
		}
	}
}
