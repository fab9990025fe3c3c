/*
 * Shows the podcast screen's track-info dialog 2 for one audio item, using only the item's title
 * and description and leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev137436.app386011;

final class ShowItemInfoRunnable implements Runnable {
	final AudioItem item;
	final Podcast30101 podcast;

	ShowItemInfoRunnable(Podcast30101 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		// The delayed ad load runs here, before the fields are set.
		podcast.onDelayedAdLoad();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
