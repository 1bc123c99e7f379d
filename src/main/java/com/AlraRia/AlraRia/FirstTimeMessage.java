/*
 * Shows a first-run notice and, when it is closed with OK or Back, saves in "CTPrefsFile" whether
 * it should appear again.
 */
package com.AlraRia.AlraRia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class FirstTimeMessage extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.firsttime);

		Button okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkForRemovingFirstTime();
				finish();
			}
		});
	}

	// checks if checkbox is checked, then sets preferance
	private void checkForRemovingFirstTime() {
		CheckBox killMessage = (CheckBox) findViewById(R.id.remove);

		SharedPreferences settings = getSharedPreferences("CTPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stored as the inverse of the checkbox: ticked saves false for "First Time", unticked
		// saves true.
		editor.putBoolean("First Time", !killMessage.isChecked());
		// commit writes the change before finish() runs in both callers.
		editor.commit();
	}

	// sets the prefs when they press the back button
	public void onBackPressed() {
		checkForRemovingFirstTime();
		finish();
	}
}
