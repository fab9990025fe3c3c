/*
 * Fills the podcast's track-info fields from item alone, blanking artist, album, year and
 * shoutcast, then removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev137436.app386011;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast28904 podcast;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Podcast28904 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast28904.resetTrackInfo(podcast);
		Podcast28904.clearTrackInfoViews(podcast);
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast28904.prepareTrackInfoDialog(podcast);
		podcast.showingTrackInfo = true;			
		podcast.showDialog(2);
	}
}
