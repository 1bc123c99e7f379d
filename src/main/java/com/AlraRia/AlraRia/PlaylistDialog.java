/*
 * Collects a playlist name from a text field and hands it back to the calling activity through its
 * result intent. Back leaves the RESULT_OK set in onCreate, with no extras attached. Before
 * finishing on Enter it sets the shared static flag ViewByRoom.disableReturnFromSleep. Volume keys
 * open VolHandler and the search key is consumed.
 */
package com.AlraRia.AlraRia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a playlist name and returns it as "PlaylistName" with result code ADD_PLAYLIST_NAME when Enter is
 * pressed.
 */
public class PlaylistDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set a default result, incase they press the back button
		setResult(Activity.RESULT_OK);

		// setup the screen
		setContentView(R.layout.playlist_name_entry);
		final EditText newPlaylistName = (EditText) findViewById(R.id.playlist_edit);
		newPlaylistName.setText("");

		newPlaylistName.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter counts, so one press sends one result; every other
				// key returns false and reaches the EditText as usual.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// The name is sent as typed, with no trimming or length check.
					String playlistName = newPlaylistName
							.getText().toString();

					Intent result = new Intent();
					result.putExtra("PlaylistName", playlistName);

					// Set before finishing, as Rooms also does when it closes.
					ViewByRoom.disableReturnFromSleep = true;
					setResult(ViewByRoom.ADD_PLAYLIST_NAME, result);

					finish();

					return true;
				}

				return false;
			}
		});
	}

	/**
	 * Volume keys start VolHandler with opposite Up and Down flags and are consumed; other keys
	 * get the default handling.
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

	public boolean onSearchRequested() {
		return true;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
