/*
 * Lets the user choose the playlist for the wakeup entry being edited. It lists
 * WakeupEditor.CTPlaylistName, and a tap writes the ID at the same position in CTPlaylistID into
 * WakeupSchedule.playlistID at WakeupEditor.scheduleItem. The Current Music button writes an empty
 * ID instead. Both paths finish, and the editor's onStart then repaints with the new choice.
 */
package com.AlraRia.AlraRia;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WakeupPlaylist extends ListActivity {
    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
        setContentView(R.layout.selectmusic);
		RelativeLayout musiclist = (RelativeLayout) findViewById(R.id.musiclist);
		musiclist.setPadding(15, 0, 15, 10);
		musiclist.setScrollbarFadingEnabled(true);
    	Button button = (Button) findViewById(R.id.now_playing);
    	button.setText("Current\nMusic");
    	button.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// An empty ID is what the editor shows as None Selected.
    			WakeupSchedule.playlistID.set(WakeupEditor.scheduleItem, "");            	
    			finish();
    		}
		});
        TextView heading = (TextView) findViewById(R.id.room);
        heading.setText(ViewByRoom.zoneName);
    	heading = (TextView) findViewById(R.id.source);
    	heading.setText("Wakeup Schedule Playlist Selection");
    	
        // The adapter wraps the editor's static list, so WakeupEditor.loadPlaylistInfo must have
        // filled it before this screen opens.
        setListAdapter(new ArrayAdapter<String>(this, R.layout.one, WakeupEditor.CTPlaylistName));
    }
    
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
       	// position indexes the names list, and the IDs list is parallel, so the same position
       	// gives the chosen ID; picking the no-playlists placeholder stores an empty ID.
       	WakeupSchedule.playlistID.set(WakeupEditor.scheduleItem, WakeupEditor.CTPlaylistID.get(position));
        finish();
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean did = false;

		// Volume keys open VolHandler with Up or Down set and are consumed; other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	        Intent intent = new Intent(this, VolHandler.class);
	        intent.putExtra("Up", true);
	        intent.putExtra("Down", false);
	        startActivity(intent);
	        did = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	        Intent intent = new Intent(this, VolHandler.class);
	        intent.putExtra("Up", false);
	        intent.putExtra("Down", true);
	        startActivity(intent);
	        did = true;
		} else {
        	did = super.onKeyDown(keyCode, event);
		}
		return did;
	}
	
	@Override
	public boolean onSearchRequested() {
		// The search request is consumed without starting a search.
		return true;
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);

    }
    
}
