/*
 * Settings activity that shows PodcastPreferencesFragment under a toolbar with an up button. It
 * also offers a static lookup of the default play mode stored in the app's default shared
 * preferences.
 */
package com.mivorio.dev137436.app386011;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences shared = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
		if (shared != null) {
			// Uses the same "DEFAULT_PLAY_MODE" key as the fragment; an absent value gives STREAM,
			// and a stored string that is not a PlayMode name makes valueOf throw.
			playMode = PlayMode.valueOf(
					shared.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return playMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);
		// The fragment is replaced on every onCreate, including recreation after a configuration
		// change.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up button closes this screen; the item is still passed to super.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// AdLoader is told about each stop of this activity.
		AdLoader.activityStopped(this);
	}
}
