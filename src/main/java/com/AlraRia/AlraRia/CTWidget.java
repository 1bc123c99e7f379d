/*
 * Handles broadcasts for a home-screen widget. A power button press turns the current zone on or
 * off through the web service on a background task. Every broadcast the widget receives, whatever
 * its action, then starts the WebService service and asks it to fetch song and zone information.
 * When the last widget instance is removed, a preference records that the widget is no longer
 * running.
 */
package com.AlraRia.AlraRia;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.RemoteViews;

public class CTWidget extends AppWidgetProvider {
	int[] appWidgetIds;
	ComponentName thisWidget;
	AppWidgetManager appWidgetManager;
	RemoteViews remoteViews;
	Context mCtxt;
	Bitmap bmp;
	final static String ROOM_SELECTION = "com.AlraRia.Widget.action.ROOM";
	final static String SOURCE_SELECTION = "com.AlraRia.Widget.action.SOURCE";
	final static String PREFS_NAME = "CTPrefsFile";
	private static final String MESSAGE = "com.AlraRia.action.CT_INFO_MESSAGE";
	static final String POWER_ACTION = "com.AlraRia.action.Widget.POWER";
	static final String CHECK_CT_SERVICE = "com.AlraRia.action.START_SERVICE";
	static final String START_APP = "com.AlraRia.action.Widget.START_CT";
	private static final String NEW_INFO_FOUND_FOR_WIDGET = "com.AlraRia.action.INFO_FOUND_FOR_WIDGET";
	static int flags = 0;
	static final int VERIFY_CONNECTION_WITH_CT= 5;
	static final int CT_NOT_FOUND = 4;
	static final int APP = 20;
	static final int SYSTEM = 21;
	static final int ZONES = 22;
	static final int SOURCES = 23;
	static final int SONGS = 24;
	static final int UNKNOWN_MESSAGE = 0;
	static final int ERROR_MESSAGE = 1;
	static final int DIALOG_MESSAGE = 2;
	static final int WIFI_OFF = 3;
	static final int SHOW_DIALOG = 11;
	static final int ADD_DIALOG = 12;
	static final int CANCEL_DIALOG = 10;
	static final int MEDIA_ITEM_TRACK = 1;
	static final int MEDIA_ITEM_STREAM = 2;
	static int lastChangedEventID = -1;

	/**
	 * Sends SetZonePower for ViewByRoom.zoneID with the requested on/off value off the main
	 * thread. The zone ID is read when the task runs. The service's reply is ignored, and the task
	 * returns only the value it was given.
	 */
	private class changePower extends AsyncTask<Boolean, Void, Boolean> {
		protected Boolean doInBackground(Boolean... power) {
			CTService.sendWebServiceMethod("SetZonePower", "ZoneID", ViewByRoom.zoneID, "Power",
					power[0]);
			return power[0];
		}

		protected void onPostExecute(Boolean power) {
			super.onPostExecute(power);
		}

	}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		super.onReceive(ctxt, intent); // onUpdate, onDisabled and the other widget callbacks
		// Stored so that the service start at the end of this method uses the context of the
		// current broadcast.
		this.mCtxt = ctxt;

		String action = intent.getAction();
		if (action.equals(POWER_ACTION)) {
			// "Button Press" TURN_POWER_ON turns the zone on and TURN_POWER_OFF turns it off; any
			// other value, or a missing extra (read as UNKNOWN_MESSAGE), sends nothing.
			switch (intent.getIntExtra("Button Press", UNKNOWN_MESSAGE)) {
			case WebService.TURN_POWER_ON:
				new changePower().execute(true);
				break;
			case WebService.TURN_POWER_OFF:
				new changePower().execute(false);
				break;
			}
		}

		if (action.equals(SOURCE_SELECTION)) {

		}

		// This runs for every action, including the standard widget actions handled by super, so
		// each broadcast sends a refresh request. The explicit package and class name target the
		// WebService service, and the extras mark the request as coming from the widget and ask
		// for song and zone info.
		Intent newIntent = new Intent(CHECK_CT_SERVICE);
		newIntent.setClassName("com.AlraRia.AlraRia", "com.AlraRia.AlraRia.WebService");
		newIntent.putExtra("App Widget", true);
		newIntent.putExtra("Get Songs Info", true);
		newIntent.putExtra("Get Zones Info", true);
		mCtxt.startService(newIntent);
	}

	@Override
	public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

	}

	/**
	 * Saves "Widget Running" as false in the CTPrefsFile preferences. Because commit writes
	 * synchronously, the flag is stored before this callback returns.
	 */
	@Override
	public void onDisabled(Context ctxt) {
		SharedPreferences settings = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("Widget Running", false);
		editor.commit();

	}

}
