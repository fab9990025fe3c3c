/*
 * Fills the podcast screen's track-info fields from a looked-up TrackInfo together with the item's
 * title and description, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev137436.app386011;

final class TrackInfoReadyCallback implements TrackInfoCallback {

	TrackInfoReadyCallback(Podcast28907 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	final Podcast28907 podcast;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		podcast.removeDialog(3);

		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null TrackInfo does not abort. The dialog is still shown with artist, album and year
		// left empty.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoUi();
		podcast.showingTrackInfo = true;
		// Unlike ShowTrackInfoTask, this calls resetShowingTrackInfo after the refresh and after
		// setting showingTrackInfo.
		podcast.resetShowingTrackInfo();
		
		podcast.showDialog(2);
	}
}
