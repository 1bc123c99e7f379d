/*
 * Edits one wakeup schedule entry for the current zone by reading and writing the parallel static
 * lists in WakeupSchedule at index scheduleItem. onCreate wires the controls, reads the index from
 * the launching intent and fetches the playlist catalogue. An absent index means a new entry.
 * onStart then calls loadCurrentScheduleItem, which appends defaults for a new entry and paints
 * every view from the lists. Time pickers, seek bars and the end-time checkbox write straight into
 * those lists and repaint. The playlist screen writes into the same lists through the static
 * index. Save sends the entry to the web service as a SOAP WakeupScheduleItem, either adding or
 * updating it.
 */
package com.AlraRia.AlraRia;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.AlraRia.ksoap2.SoapObject;

import java.util.ArrayList;

public class WakeupEditor extends Activity {
    private RelativeLayout playlists;
    private TextView startTime, endTime, sourceName, days, playlistName;
    private CheckedTextView allow;
    private SeekBar startVolLevel, endVolLevel;
    /**
     * The pending three-second task that hides the volume indicator; endTimer records whether one
     * is pending, so a new touch can cancel it and restart the countdown.
     */
    private AsyncTask<Void, Void, Void> indicatorTimeout;
    private boolean endTimer = false;

    /**
     * Index into the WakeupSchedule lists for the entry being edited; static so the screens
     * launched from here, such as WakeupPlaylist, can read it. It is -1 for a new entry until
     * loadCurrentScheduleItem appends one.
     */
    static int scheduleItem;
    /**
     * True when the editor was opened without an index; saveNewSchedule uses it to choose between
     * adding and updating.
     */
    static boolean newItem = false;

    private static final int START_TIME_DIALOG_ID = 0;
    private static final int END_TIME_DIALOG_ID = 1;
    /**
     * Initial position for both seek bars and the start and end volume given to a new entry.
     */
    private static final int SEEK_DEFAULT = 40;

    /**
     * Playlist names and IDs are parallel lists filled by loadPlaylistInfo, so position i in one
     * matches position i in the other.
     */
    static ArrayList<String> CTPlaylistName, CTPlaylistID, sourceNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Cached before any view is painted, because loadCurrentScheduleItem looks up the source name
	// by index in this list.
	sourceNames = CurrentInfo.getSourceNames();

	setContentView(R.layout.scheduleediter);
	TextView room = (TextView) findViewById(R.id.room);
	room.setText(ViewByRoom.zoneName);

	Button save = (Button) findViewById(R.id.save);
	save.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// Saving always marks the entry enabled before sending it.
		WakeupSchedule.enabled.set(scheduleItem, true);
		saveNewSchedule(scheduleItem);
		finish();
	    }
	});

	Button cancel = (Button) findViewById(R.id.cancel);
	cancel.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		finish();
	    }
	});

	RelativeLayout schedStart = (RelativeLayout) findViewById(R.id.schedstart);
	schedStart.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		showDialog(START_TIME_DIALOG_ID);
	    }
	});

	allow = (CheckedTextView) findViewById(R.id.allow);
	allow.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// Toggles both the checkbox and the stored flag, then repaints so the end time, labels and
		// end-volume bar turn black and enabled, or gray and disabled.
		if (((CheckedTextView) v).isChecked()) {
		    ((CheckedTextView) v).setChecked(false);
		    WakeupSchedule.enabledEndTime.set(scheduleItem, false);
		}
		else {
		    ((CheckedTextView) v).setChecked(true);
		    WakeupSchedule.enabledEndTime.set(scheduleItem, true);
		}
		loadCurrentScheduleItem();
	    }
	});

	RelativeLayout schedEnd = (RelativeLayout) findViewById(R.id.schedend);
	schedEnd.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// Checking the box here only changes the view; the stored flag becomes true in
		// mEndTimeSetListener once a time is set, and the next repaint sets the box from the
		// stored flag.
		showDialog(END_TIME_DIALOG_ID);
		allow.setChecked(true);
	    }
	});

	RelativeLayout selectDays = (RelativeLayout) findViewById(R.id.scheddays);
	selectDays.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		Intent intent = new Intent(WakeupEditor.this, WakeupDays.class);
		startActivity(intent);
	    }
	});

	startVolLevel = (SeekBar) findViewById(R.id.startvollevel);
	// The range runs from 0 to the zone's maximum volume; SEEK_DEFAULT shows until onStart loads
	// the stored value.
	startVolLevel.setMax(ViewByRoom.maxVolume);
	startVolLevel.setProgress(SEEK_DEFAULT);
	// Each touch shows the current progress in the indicator and stores it as the start volume.
	// Any pending hide task is cancelled and a fresh one started, so the indicator vanishes three
	// seconds after the last touch. Returning false lets the SeekBar handle the touch itself.
	startVolLevel.setOnTouchListener(new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent me) {
		if (endTimer) {
		    indicatorTimeout.cancel(true);
		    endTimer = false;
		}
		TextView volIndicator = (TextView) findViewById(R.id.schedvolindicator);
		volIndicator.setVisibility(View.VISIBLE);
		volIndicator.setText(Integer.toString(startVolLevel.getProgress()));
		WakeupSchedule.startVolume.set(scheduleItem, startVolLevel.getProgress());
		if (!endTimer) {
		    indicatorTimeout = new indicatorTimer().execute();
		    endTimer = true;
		}
		return false;
	    }
	});

	endVolLevel = (SeekBar) findViewById(R.id.endvollevel);
	endVolLevel.setMax(ViewByRoom.maxVolume);
	endVolLevel.setProgress(SEEK_DEFAULT);
	// Works like the start bar but stores the end volume; both bars share one indicator and one
	// hide task.
	endVolLevel.setOnTouchListener(new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent me) {
		if (endTimer) {
		    indicatorTimeout.cancel(true);
		    endTimer = false;
		}
		TextView volIndicator = (TextView) findViewById(R.id.schedvolindicator);
		volIndicator.setVisibility(View.VISIBLE);
		volIndicator.setText(Integer.toString(endVolLevel.getProgress()));
		WakeupSchedule.endVolume.set(scheduleItem, endVolLevel.getProgress());
		if (!endTimer) {
		    indicatorTimeout = new indicatorTimer().execute();
		    endTimer = true;
		}

		return false;
	    }
	});

	RelativeLayout sources = (RelativeLayout) findViewById(R.id.sources);
	sources.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		Intent intent = new Intent(WakeupEditor.this, WakeupSources.class);
		startActivity(intent);
	    }
	});

	playlists = (RelativeLayout) findViewById(R.id.playlists);
	playlists.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		Intent intent = new Intent(WakeupEditor.this, WakeupPlaylist.class);
		startActivity(intent);
	    }
	});
	// -1 marks a new item; it is appended in loadCurrentScheduleItem
	scheduleItem = this.getIntent().getIntExtra("ScheduleItem", -1);
	newItem = (scheduleItem == -1) ? true : false;

	// Fetched once per creation, before onStart, because the repaint matches the stored playlist
	// ID against CTPlaylistID.
	loadPlaylistInfo();

    }

    @Override
    public void onStart() {
	super.onStart();
	// Runs on every return to this screen, so a choice made in a screen launched from here, such
	// as the playlist picker, is shown.
	loadCurrentScheduleItem();

    }

    /**
     * Fills every view from the WakeupSchedule lists at scheduleItem; each list read here must
     * hold an element at that index, which the appended defaults provide for a new entry.
     */
    void loadCurrentScheduleItem() {

	// The first call for a new item appends defaults. After it, scheduleItem is a real index, so
	// this and every later call (from onStart or the listeners) fill the views from the lists.
	if (scheduleItem == -1) {
	    // The new index equals the old size of name, and each list here gets exactly one element,
	    // keeping them aligned when they start with equal sizes; for example, with three existing
	    // entries the new one is index 3 in each.
	    scheduleItem = WakeupSchedule.name.size();
	    WakeupSchedule.daysOfTheWeek.add(WakeupSchedule.EVERYDAY);
	    WakeupSchedule.daysOfTheWeekString.add("Every Day");
	    WakeupSchedule.enabled.add(true);
	    WakeupSchedule.enabledEndTime.add(false);
	    WakeupSchedule.endVolume.add(SEEK_DEFAULT);
	    WakeupSchedule.endHour.add(9);
	    WakeupSchedule.endMinute.add(0);
	    WakeupSchedule.endTimeString.add("None");
	    WakeupSchedule.name.add("");
	    WakeupSchedule.playlistID.add("");
	    WakeupSchedule.sourceIndex.add(-1);
	    WakeupSchedule.sourceID.add(-1);
	    WakeupSchedule.startHour.add(8);
	    WakeupSchedule.startMinute.add(0);
	    // The display string is written to match startHour 8 and startMinute 0; the start picker
	    // later rebuilds it with WakeupSchedule.adj.
	    WakeupSchedule.startTimeString.add("8:00 AM");
	    WakeupSchedule.startVolume.add(SEEK_DEFAULT);

	}

	{
	    startTime = (TextView) findViewById(R.id.starttime);
	    startTime.setText(WakeupSchedule.startTimeString.get(scheduleItem));
	    endTime = (TextView) findViewById(R.id.endtime);
	    endTime.setText(WakeupSchedule.endTimeString.get(scheduleItem));
	    TextView endTimeLabel = (TextView) findViewById(R.id.end);
	    TextView endVolLabel = (TextView) findViewById(R.id.endvol);

	    // The stored flag, not the checkbox, decides whether the end-time controls are active, and
	    // the checkbox is reset to match it.
	    if (WakeupSchedule.enabledEndTime.get(scheduleItem)) {
		endTime.setTextColor(getResources().getColor(R.color.black));
		endTimeLabel.setTextColor(getResources().getColor(R.color.black));
		endVolLabel.setTextColor(getResources().getColor(R.color.black));
		endVolLevel.setEnabled(true);
		allow.setChecked(true);
	    }
	    else {
		endTime.setTextColor(getResources().getColor(R.color.gray));
		endTimeLabel.setTextColor(getResources().getColor(R.color.gray));
		endVolLabel.setTextColor(getResources().getColor(R.color.gray));
		endVolLevel.setEnabled(false);
		allow.setChecked(false);
	    }

	    days = (TextView) findViewById(R.id.days);
	    // Called before reading daysOfTheWeekString, so the text shown is produced after this call
	    // for the entry.
	    WakeupSchedule.convertDaysToString(scheduleItem);
	    days.setText(WakeupSchedule.daysOfTheWeekString.get(scheduleItem));

	    startVolLevel.setProgress(WakeupSchedule.startVolume.get(scheduleItem));
	    endVolLevel.setProgress(WakeupSchedule.endVolume.get(scheduleItem));

	    playlistName = (TextView) findViewById(R.id.playlistname);

	    TextView playlist = (TextView) findViewById(R.id.playlist);
	    sourceName = (TextView) findViewById(R.id.sourcename);
	    // A source index of -1 grays out and disables the playlist row and shows None Selected for
	    // both. Otherwise the source name comes from sourceNames at that index.
	    if (WakeupSchedule.sourceIndex.get(scheduleItem) == -1) {
		playlist.setTextColor(getResources().getColor(R.color.gray));
		playlistName.setTextColor(getResources().getColor(R.color.gray));
		sourceName.setText("None Selected");
		playlistName.setText("None Selected");
		playlists.setEnabled(false);
	    }
	    else {
		playlist.setTextColor(getResources().getColor(R.color.black));
		playlistName.setTextColor(getResources().getColor(R.color.black));
		sourceName.setText(sourceNames.get(WakeupSchedule.sourceIndex.get(scheduleItem)));
		playlists.setEnabled(true);
		if ("".equals(WakeupSchedule.playlistID.get(scheduleItem))) {
		    playlistName.setText("None Selected");
		}
		else {
		    // Linear search of the catalogue for the stored ID; the last match wins, and with no
		    // match the label keeps whatever text it already had.
		    for (int i = 0; i < CTPlaylistID.size(); i++) {
			if (WakeupSchedule.playlistID.get(scheduleItem).equals(CTPlaylistID.get(i))) {
			    playlistName.setText(CTPlaylistName.get(i));
			}
		    }
		}
	    }
	}
    }

    /**
     * Stores the picked hour (0 to 23) and minute, rebuilds the display string with
     * WakeupSchedule.adj, then repaints.
     */
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	    WakeupSchedule.startHour.set(scheduleItem, hourOfDay);
	    WakeupSchedule.startMinute.set(scheduleItem, minute);
	    WakeupSchedule.startTimeString.set(scheduleItem, WakeupSchedule.adj(
		    WakeupSchedule.startHour.get(scheduleItem), WakeupSchedule.startMinute
			    .get(scheduleItem)));
	    loadCurrentScheduleItem();

	}
    };

    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	    WakeupSchedule.endHour.set(scheduleItem, hourOfDay);
	    WakeupSchedule.endMinute.set(scheduleItem, minute);
	    WakeupSchedule.endTimeString.set(scheduleItem, WakeupSchedule.adj(
		    WakeupSchedule.endHour.get(scheduleItem), WakeupSchedule.endMinute
			    .get(scheduleItem)));
	    // Setting an end time also turns the end time on, so the repaint checks the box and
	    // enables the end controls.
	    WakeupSchedule.enabledEndTime.set(scheduleItem, true);
	    loadCurrentScheduleItem();

	}
    };

    /**
     * Called through showDialog and seeded from the stored hour and minute in 12-hour mode (the
     * false argument). Android keeps the dialog after the first call for an ID, so later openings
     * reuse that dialog instead of calling this again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

	Dialog dialog;
	switch (id) {
	case START_TIME_DIALOG_ID:
	    dialog = new TimePickerDialog(this, mStartTimeSetListener, WakeupSchedule.startHour
		    .get(scheduleItem), WakeupSchedule.startMinute.get(scheduleItem), false);
	    break;
	case END_TIME_DIALOG_ID:
	    dialog = new TimePickerDialog(this, mEndTimeSetListener, WakeupSchedule.endHour
		    .get(scheduleItem), WakeupSchedule.endMinute.get(scheduleItem), false);
	    break;
	default:
	    // Unknown IDs produce no dialog.
	    dialog = null;
	}
	return dialog;
    }

    /**
     * Builds a WakeupScheduleItem from the lists at itemNumber and sends it for the current zone.
     * It is static and reads only the WakeupSchedule lists, newItem and ViewByRoom.
     */
    static void saveNewSchedule(int itemNumber) {

	SoapObject StartTimeSet = new SoapObject("http://media-server.example/WebService/2009/07", "TimeSetting");
	StartTimeSet.addProperty("Hour", WakeupSchedule.startHour.get(itemNumber));
	StartTimeSet.addProperty("Minute", WakeupSchedule.startMinute.get(itemNumber));

	SoapObject EndTimeSet = new SoapObject("http://media-server.example/WebService/2009/07", "TimeSetting");
	// With no end time, EndTime is added with a null value rather than left out.
	if (WakeupSchedule.enabledEndTime.get(itemNumber)) {
	    EndTimeSet.addProperty("Hour", WakeupSchedule.endHour.get(itemNumber));
	    EndTimeSet.addProperty("Minute", WakeupSchedule.endMinute.get(itemNumber));
	}
	else {
	    EndTimeSet = null;
	}
	SoapObject WakeupScheduleItem = new SoapObject("http://media-server.example/WebService/2009/07", "WakeupScheduleItem");
	WakeupScheduleItem.addProperty("DaysOfTheWeek", WakeupSchedule.daysOfTheWeek
		.get(itemNumber));
	WakeupScheduleItem.addProperty("Enabled", WakeupSchedule.enabled.get(itemNumber));
	WakeupScheduleItem.addProperty("EnabledEndTime", WakeupSchedule.enabledEndTime
		.get(itemNumber));
	WakeupScheduleItem.addProperty("EndTime", EndTimeSet);
	WakeupScheduleItem.addProperty("EndVolume", WakeupSchedule.endVolume.get(itemNumber));
	WakeupScheduleItem.addProperty("Name", WakeupSchedule.name.get(itemNumber));
	WakeupScheduleItem.addProperty("PlaylistID", WakeupSchedule.playlistID.get(itemNumber));
	// SourceID is looked up through the stored index into WakeupSchedule.sourceIDs; an index of -1
	// (the current source) is sent as the ID -1.
	WakeupScheduleItem.addProperty(
		"SourceID", WakeupSchedule.sourceIndex.get(itemNumber).intValue() == -1 ? -1 :
		WakeupSchedule.sourceIDs.get(WakeupSchedule.sourceIndex.get(itemNumber).intValue()));
	WakeupScheduleItem.addProperty("StartTime", StartTimeSet);
	WakeupScheduleItem.addProperty("StartVolume", WakeupSchedule.startVolume.get(itemNumber));

	// A new entry is added without an index, while an existing one is updated with itemNumber sent
	// as ItemIndex.
	if (newItem) {
	    CTService.sendWebServiceMethod("AddZoneWakeupScheduleItem", "ZoneID", ViewByRoom.zoneID,
		    "Item", WakeupScheduleItem);
	}
	else {
	    CTService.sendWebServiceMethod("UpdateWakeupScheduleItem", "ZoneID", ViewByRoom.zoneID,
		    "ItemIndex", itemNumber, "Item", WakeupScheduleItem);
	}

    }

    /**
     * Replaces both catalogue lists with the server's playlists, taking one Name and one
     * PlaylistID from each child of the reply. A null reply leaves a single placeholder whose ID
     * is empty, the same value that means no playlist.
     */
    private void loadPlaylistInfo() {
	CTPlaylistName = new ArrayList<String>();
	CTPlaylistID = new ArrayList<String>();
	int numberOfItems;
	SoapObject playlistInfo = (SoapObject) CTService
		.sendWebServiceMethod("GetAlraRiaPlaylists");
	if (playlistInfo != null) {
	    numberOfItems = playlistInfo.getPropertyCount();
	    for (int i = 0; i < numberOfItems; i++) {
		SoapObject CurrentPlayListItem = (SoapObject) playlistInfo.getProperty(i);
		CTPlaylistName.add(CurrentPlayListItem.getProperty("Name").toString());
		CTPlaylistID.add(CurrentPlayListItem.getProperty("PlaylistID").toString());

	    }
	}
	else {
	    CTPlaylistName.add("No Playlists Available");
	    CTPlaylistID.add("");
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean did = false;

	// Volume keys open VolHandler with Up or Down set and are consumed; all other keys get the
	// default handling.
	if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	    Intent intent = new Intent(this, VolHandler.class);
	    intent.putExtra("Up", true);
	    intent.putExtra("Down", false);
	    startActivity(intent);
	    did = true;
	}
	else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	    Intent intent = new Intent(this, VolHandler.class);
	    intent.putExtra("Up", false);
	    intent.putExtra("Down", true);
	    startActivity(intent);
	    did = true;
	}
	else {
	    did = super.onKeyDown(keyCode, event);
	}
	return did;
    }

    @Override
    public boolean onSearchRequested() {
	// Returning true without starting a search consumes the search request.
	return true;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);

    }

    /**
     * Sleeps three seconds off the UI thread, then hides the volume indicator. A cancelled
     * AsyncTask does not reach onPostExecute, so a new touch or onDestroy stops an older timer
     * from hiding the indicator.
     */
    private class indicatorTimer extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
	    SystemClock.sleep(3000);
	    return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	    super.onPostExecute(result);
	    TextView volIndicator = (TextView) findViewById(R.id.schedvolindicator);
	    volIndicator.setVisibility(View.GONE);

	}
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// Null when neither seek bar was touched; cancelling keeps a pending hide from running after
	// the activity is destroyed.
	if (indicatorTimeout != null) {
	    indicatorTimeout.cancel(true);
	}
    }
}
