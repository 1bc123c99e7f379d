/*
 * Builds the settings screen from the preferences XML resource; PreferenceActivity stores every
 * change itself, so this activity only loads the resource.
 */
package com.AlraRia.AlraRia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app settings screen opened from ViewByRoom's menu; its preferences ("Use Cover Art", "Lock
 * Zone", "LEAVE_BACKGROUND_SERVICE_RUNNING") are kept in the default shared preferences.
 */
public class MyPreferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
