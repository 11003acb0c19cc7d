package com.Lorvavik;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the six settings that Stab reads in onResume, in the default SharedPreferences.
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
