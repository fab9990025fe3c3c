/*
 * Shows the preferences defined in the podcast_preferences XML and keeps a list preference's
 * summary set to its selected entry label. The play mode summary is set when the screen resumes,
 * and other changes are followed through a shared-preferences listener registered only between
 * onResume and onPause.
 */
package com.mivorio.dev137436.app386011;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		// Kept so onResume can set the summary before any change event arrives.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}


	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences shared = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (shared != null) {
			shared.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// This needs onCreatePreferences to have run and the screen to contain "DEFAULT_PLAY_MODE". Otherwise
		// playModePreference is null here.
		playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
		SharedPreferences shared = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (shared != null) {
			// Registered here and removed in onPause, so summaries are updated only while the
			// screen is in the foreground.
			shared.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// For a key that is not on this screen, findPreference returns null, the instanceof test
		// fails, and nothing changes.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			// getEntry reflects the newly stored value, so the summary shows the label of the
			// choice just made.
			pref.setSummary(listPref.getEntry());
		}
	}
}
