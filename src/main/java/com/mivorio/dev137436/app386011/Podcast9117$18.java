/*
 * Posted when dialog 3 is prepared with no pending track, it removes the progress dialog and shows
 * a long toast instead.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class Podcast9117$18 implements Runnable {
		final Podcast9117 podcast;

		Podcast9117$18(Podcast9117 podcast) {
			this.podcast = podcast;
		}

		@Override
		public final void run() {
			Podcast9117 podcast = this.podcast;
			podcast.removeDialog(3);
			// Duration 1 equals Toast.LENGTH_LONG.
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
