/*
 * Shows the preference screen from R.xml.preferences, and PreferenceActivity saves each change to
 * the default shared preferences.
 */
package net.beldalia.test;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Sets the preferences that the sound list reads when it resumes: the shake force, muting and
 * vibrating.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
