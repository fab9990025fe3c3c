/*
 * Fills the track info dialog when an asset or remote info task for a non-live track reports, then
 * replaces the progress dialog with dialog 2.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9117$16 implements TrackInfoCallback {
		final Podcast9117 podcast;
		final AudioItem item;

		Podcast9117$16(Podcast9117 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			Podcast9117 podcast = this.podcast;
			// Dialog 3 is removed before dialog 2 is shown, so both never appear at once.
			podcast.removeDialog(3);
			podcast.clearTrackInfoDialog();
			podcast.trackInfoTitle = this.item.title;
			// A null result blanks artist, album and year, so `onPrepareDialog` hides those
			// sections.
			if (trackInfo != null) {
				podcast.trackInfoArtist = trackInfo.artist;
				podcast.trackInfoAlbum = trackInfo.album;
				podcast.trackInfoYear = trackInfo.year;
			} else {
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}
			// Stream details come only from live-stream downloads, so they stay empty here.
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = this.item.description;
			podcast.applyTrackInfo();
			podcast.trackInfoShowing = true;
			podcast.updateTrackInfoState();
			podcast.showDialog(2);
		}
	}
