/*
 * Posted when a track's asset file cannot be opened, it shows the info dialog with only the title
 * and description in place of the progress dialog.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9117$17 implements Runnable {
		final Podcast9117 podcast;
		final AudioItem item;

		Podcast9117$17(Podcast9117 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run() {
			Podcast9117 podcast = this.podcast;
			podcast.removeDialog(3);
			podcast.clearTrackInfoDialog();
			podcast.updateTrackInfoState();
			podcast.trackInfoTitle = this.item.title;
			// No tags were read, so these are blanked and their sections stay hidden.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = this.item.description;
			podcast.applyTrackInfo();
			podcast.trackInfoShowing = true;
			podcast.showDialog(2);
		}
	}
