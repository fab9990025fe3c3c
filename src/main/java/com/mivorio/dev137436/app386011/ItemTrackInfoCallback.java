/*
 * Fills the podcast screen's track-info fields for one audio item, taking artist, album and year
 * from the fetched info, then refreshes the fields, loads the delayed ad and shows dialog 2.
 */
package com.mivorio.dev137436.app386011;

final class ItemTrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Podcast30101 podcast;

	ItemTrackInfoCallback(Podcast30101 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blank.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.onDelayedAdLoad();
		podcast.showDialog(2);
	}
}
