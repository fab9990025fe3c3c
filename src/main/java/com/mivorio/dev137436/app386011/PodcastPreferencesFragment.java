package com.mivorio.dev137436.app386011;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void a() {
		// a_4 must be non-null, which the message ties to super.onCreate having run.
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		} else {
			PreferenceScreen newPreferenceScreen =
					this.a_4.a(
							this.d_3, getPreferenceScreen());
			android.support.v7.preference.d manager = this.a_4;
			boolean changed = false;
			// Replace the manager's preference screen if it differs
			if (newPreferenceScreen != manager.c_3) {
				if (manager.c_3 != null) {
					manager.c_3.l();
				}

				manager.c_3 = newPreferenceScreen;
				changed = true;
			}

			if (changed && newPreferenceScreen != null) {
				this.b = true;
				// Message 1 is posted only if none is pending, so repeated calls do not queue
				// duplicates.
				if (this.c && !this.e.hasMessages(1)) {
					this.e.obtainMessage(1).sendToTarget();
				}
			}

			playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences shared = android.support.v7.preference.d.a(getActivity());
		if (shared != null) {
			// This pairs with the registration in onResume, so changes are handled only while the
			// fragment is resumed.
			shared.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// This needs a() to have run and the screen to contain "DEFAULT_PLAY_MODE". Otherwise
		// playModePreference is null here.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences shared = android.support.v7.preference.d.a(getActivity());
		if (shared != null) {
			shared.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A key with no preference on this screen gives null, which fails instanceof and is
		// ignored.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
