/*
 * Shows a volume popup for the ViewByRoom zone and forwards changes to CTService. Touches,
 * on-screen step buttons and hardware volume keys move the SeekBar. A background AdjustVolume task
 * polls the bar every 500 ms and sends a web-service call whenever it differs from previousVolume.
 * Each interaction begins with startVolumeControl, which cancels any pending close timer, and ends
 * with stopVolumeControl, which starts endVolumeControl to finish the activity after timeOut ms.
 * The shared endTimer flag both stops the poller and marks a pending close, and adjustingVolume
 * keeps a second poller from starting while one is looping.
 */
package com.AlraRia.AlraRia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Volume popup with two modes. In absolute mode the bar holds the zone volume and SetZoneVolume
 * sends it. In relative mode (feature bit SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY or volumeControlType
 * 2) the bar sits at the midpoint and only the sign of a move is sent, via AdjustZoneVolume.
 */
public class VolHandler extends Activity {
	boolean hardwareVolume = true;
	boolean adjustingVolume = false;
	/**
	 * Counts volume-key events while a key is held; only an event seen at 0 changes the volume, so
	 * auto-repeat steps once per four events.
	 */
	int repeatCount = 0;
	/**
	 * Milliseconds endVolumeControl waits after the last interaction before closing the popup.
	 */
	int timeOut = 3000;
	/**
	 * Set when a close timer is running or the popup is closing; AdjustVolume stops polling as
	 * soon as it sees it true.
	 */
	boolean endTimer = false;
	AsyncTask<Void, Void, Void> endVC = null;
	SeekBar volumeLevel;
	Button volUp;
	Button volDn;
	/**
	 * Bar position the poller last sent or started from; a differing progress triggers the next
	 * send.
	 */
	int previousVolume;
	TextView volIndicator;
	RelativeLayout volumeButtons;
	private static final int SMALL_VOL_CHANGE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.volumepopup);

		Intent intent = getIntent();

		volumeLevel = (SeekBar) findViewById(R.id.volumelevel);
		// The bar range is 0..ViewByRoom.maxVolume; in relative mode its midpoint is the resting
		// position.
		volumeLevel.setMax(ViewByRoom.maxVolume);

		volIndicator = (TextView) findViewById(R.id.volume);

		volUp = (Button) findViewById(R.id.volUp);
		volUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				volumeLevel.incrementProgressBy(SMALL_VOL_CHANGE);
				showIndicator(true);
			}
		});

		volDn = (Button) findViewById(R.id.volDn);
		volDn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				volumeLevel.incrementProgressBy(-SMALL_VOL_CHANGE);
				showIndicator(false);
			}
		});

		if ((ViewByRoom.controllerFeatures & Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY
		|| ViewByRoom.volumeControlType == 2) {
			// Parking the stored volume at the midpoint lets one step either way register as a
			// change; with maxVolume 100 the bar rests at 50 and a press up makes 51.
			ViewByRoom.volume = ViewByRoom.maxVolume/2;

			findViewById(R.id.volButtons).setVisibility(View.VISIBLE);
			volumeLevel.setVisibility(View.GONE);
		
		} else {
			findViewById(R.id.volButtons).setVisibility(View.GONE);
			volumeLevel.setVisibility(View.VISIBLE);
		}
		
		// When a hardware key on another screen launched the popup (extras "Up"/"Down"), the
		// on-screen step buttons stay hidden even in relative mode.
		if (intent.hasExtra("Up") || intent.hasExtra("Down")) {
			findViewById(R.id.volButtons).setVisibility(View.GONE);
		}

		volumeLevel.setProgress(ViewByRoom.volume);

		volumeLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStartTrackingTouch(SeekBar sb) {
				startVolumeControl();
				if (!adjustingVolume) {
					adjustingVolume = true;
					new AdjustVolume().execute();
				}
			}

			public void onStopTrackingTouch(SeekBar sb) {
				stopVolumeControl();
			}

			public void onProgressChanged(SeekBar sb, int progress,
					boolean fromUser) {
				// Only absolute mode mirrors the progress into the indicator and
				// ViewByRoom.volume; in relative mode the indicator keeps the run of +/- signs set
				// by showIndicator.
				if (	(ViewByRoom.controllerFeatures & Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) != Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY
					&& ViewByRoom.volumeControlType != 2) {
				
					volIndicator.setText(Integer.toString(progress));
					ViewByRoom.volume = progress;
				}
			}

		});

		// Captured before the launch step below, so the poller sees that step as a change and
		// sends it.
		previousVolume = volumeLevel.getProgress();

		// adjustingVolume is still false on creation, so a poller always starts here and, if
		// nothing changes, closes the popup after six idle polls.
		if (!adjustingVolume) {
			adjustingVolume = true;
			new AdjustVolume().execute();
		}

		// Both extras may be present, as WakeupDays sends them, so the flag values choose the
		// direction: Up=false, Down=true takes the Down branch.
		if (intent.hasExtra("Up") && intent.getBooleanExtra("Up", true)) {
			volumeLevel.incrementProgressBy(SMALL_VOL_CHANGE);
			showIndicator(true);
		} else if (intent.hasExtra("Down") && intent.getBooleanExtra("Down", true)){
			volumeLevel.incrementProgressBy(-SMALL_VOL_CHANGE);
			showIndicator(false);
		} else {
			if (	(ViewByRoom.controllerFeatures & Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) != Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY
				&& ViewByRoom.volumeControlType != 2) {

				showIndicator(true);
			} else {
				volIndicator.setText("Volume\n");
			}

			hardwareVolume = false;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Throttles auto-repeat: with repeatCount at 1..3 the event is swallowed and counted,
			// and at 4 the count resets to 0 so the fifth event steps again.
			if (repeatCount != 0) {
				repeatCount++;
				if (repeatCount > 3) {
					repeatCount = 0;
				}
			} else {
				repeatCount++;
				// Cancels a pending close and resyncs the bar to ViewByRoom.volume before
				// stepping.
				startVolumeControl();
				volumeLevel.incrementProgressBy(SMALL_VOL_CHANGE);
				if (!adjustingVolume) {
					adjustingVolume = true;
					new AdjustVolume().execute();
				}
				showIndicator(true);
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (repeatCount != 0) {
				repeatCount++;
				if (repeatCount > 3) {
					repeatCount = 0;
				}
			} else {
				repeatCount++;
				startVolumeControl();
				volumeLevel.incrementProgressBy(-SMALL_VOL_CHANGE);
				if (!adjustingVolume) {
					adjustingVolume = true;
					new AdjustVolume().execute();
				}
				showIndicator(false);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * In relative mode the indicator is "Volume\n" plus a run of one to five signs. "Volume\n++"
	 * with showPlus becomes "Volume\n+++", five signs wrap back to one, and an opposite sign
	 * restarts the run, so "Volume\n++" pressed down shows "Volume\n-". The poller reads the '+'
	 * from this text to pick the direction it sends. In absolute mode it shows the bar level and
	 * stores it in ViewByRoom.volume.
	 */
	private void showIndicator(boolean showPlus) {
		if (	(ViewByRoom.controllerFeatures & Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY
			|| ViewByRoom.volumeControlType == 2) {
			
				if (volIndicator.getText().equals("")) {
					volIndicator.setText("Volume\n");
				}
				if ((showPlus && (volIndicator.getText().equals("Volume\n+++++") || volIndicator.getText().toString().contains("-")))) {
					volIndicator.setText("Volume\n+");
				} else if ((!showPlus && (volIndicator.getText().equals("Volume\n-----") || volIndicator.getText().toString().contains("+")))) {
					volIndicator.setText("Volume\n-");
				} else {
					volIndicator.setText(volIndicator.getText() + (showPlus ? "+" : "-"));
				}
			
		} else {
			volIndicator.setText(Integer.toString(volumeLevel.getProgress()));
			ViewByRoom.volume = volumeLevel.getProgress();
		}
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			stopVolumeControl();
			// Releasing the key resets the throttle so the next press acts at once.
			repeatCount = 0;
		} else
			handled = super.onKeyUp(keyCode, event);

		return handled;
	}

	private void startVolumeControl() {
		// endTimer is also set when the popup closes, so both checks are needed; cancelling the
		// AsyncTask keeps its onPostExecute from running, so the popup stays open.
		if (endVC != null && endTimer) {
			endVC.cancel(true);
			endTimer = false;
		}
		volumeLevel.setProgress(ViewByRoom.volume);
	}

	private void stopVolumeControl() {
		if (!endTimer) {
			// Setting endTimer here also ends the AdjustVolume loop, which then makes its final
			// send.
			endVC = new endVolumeControl().execute();
			endTimer = true;
		}
	}

	private class endVolumeControl extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			// The wait runs on a background thread so it doesn't block the UI; onPostExecute then
			// runs on the UI thread.
			SystemClock.sleep(timeOut);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ViewByRoom.disableReturnFromSleep = true;
			endTimer = true;
			finish();
		}
	}

	private class AdjustVolume extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... arg0) {
			int count = 0;
			// Each pass with no change adds one to count and a send resets it, so the loop ends
			// after six idle 500 ms polls, about 3 s, or as soon as endTimer is set.
			while (!endTimer && count < 6) {
				if ((previousVolume != volumeLevel.getProgress())) {
					if (	(ViewByRoom.controllerFeatures & Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY
						|| ViewByRoom.volumeControlType == 2) {

						// The bar position only triggers the send: the direction comes from the
						// indicator text, and each detected move sends a step of 2 however far the
						// bar moved.
						CTService.sendWebServiceMethod("AdjustZoneVolume", "ZoneID", ViewByRoom.zoneID, "VolumeAdjust", 
														volIndicator.getText().toString().contains("+") ? 2 : -2);

						count = 0;
						// Returning the bar and previousVolume to the midpoint re-arms detection
						// for the next step.
						volumeLevel.setProgress(ViewByRoom.maxVolume/2);
						previousVolume = ViewByRoom.maxVolume/2;
						
					} else {
						CTService.sendWebServiceMethod("SetZoneVolume", "ZoneID", ViewByRoom.zoneID, "Volume", volumeLevel.getProgress());

						count = 0;
						previousVolume = volumeLevel.getProgress();
					}
				}

				SystemClock.sleep(500);
				count++;
			}
			
			// Cleared before the final send so a new touch or key press can start a fresh poller.
			adjustingVolume = false;
			
			// The final send is ±1 in relative mode, none while the indicator is still the bare label.
			// Absolute mode sends the level.
			if (	((ViewByRoom.controllerFeatures & Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY
				|| ViewByRoom.volumeControlType == 2) && !volIndicator.getText().equals("Volume\n")) {
			
				CTService.sendWebServiceMethod("AdjustZoneVolume", "ZoneID", ViewByRoom.zoneID, "VolumeAdjust", 
												volIndicator.getText().toString().contains("+") ? 1 : -1);
				
			} else if (	(ViewByRoom.controllerFeatures & Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) != Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY
					&& ViewByRoom.volumeControlType != 2) {
				CTService.sendWebServiceMethod("SetZoneVolume", "ZoneID", ViewByRoom.zoneID, "Volume", volumeLevel.getProgress());
			}

			// True only when the loop ended on idle polls rather than on endTimer.
			return count >= 6 ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean timeout) {
			super.onPostExecute(timeout);

			// An idle timeout closes the popup here; when endTimer ended the loop, closing is left
			// to endVolumeControl or to whatever set the flag.
			if (timeout) {
				ViewByRoom.disableReturnFromSleep = true;
				endTimer = true;
				finish();				
			}
		}
	}

	/**
	 * Returns true without starting a search, so the search key does nothing in the popup.
	 */
	public boolean onSearchRequested() {
		return true;
	}

	public void onBackPressed() {
		// Takes the same closing steps as the timers: sets disableReturnFromSleep, stops the
		// poller and finishes.
		ViewByRoom.disableReturnFromSleep = true;
		endTimer = true;
		finish();
	}
	
	@Override
	public void onPause() {
		// Stops the polling loop when the popup leaves the foreground.
		endTimer = true;
		
		super.onPause();
	}
}
