/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	TrackInfoErrorTask(Podcast28907 podcast) {
		this.podcast = podcast;
	}
	
	final Podcast28907 podcast;
	
	@Override
	public final void run() {
		podcast.removeDialog(3);

		final Toast toast = Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
