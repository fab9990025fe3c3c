/*
 * Fills the podcast screen's track-info fields from the AudioItem alone, with no lookup result,
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev137436.app386011;

final class ShowTrackInfoTask implements Runnable {

	ShowTrackInfoTask(Podcast28907 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	final Podcast28907 podcast;
	final AudioItem item;
	
	@Override
	public final void run() {
		podcast.removeDialog(3);

		podcast.clearTrackInfo();
		podcast.resetShowingTrackInfo();
		podcast.trackInfoTitle = item.title;
		// Only the title and description come from the item; artist, album, year and shoutcast are
		// blanked.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoUi();
		podcast.showingTrackInfo = true;

		podcast.showDialog(2);
	}
}
