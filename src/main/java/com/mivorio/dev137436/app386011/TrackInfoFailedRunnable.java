/*
 * Removes dialog 3 from the podcast screen and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Podcast30101 podcast;

	TrackInfoFailedRunnable(Podcast30101 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
