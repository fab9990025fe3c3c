/*
 * Handles a track-info result for item: removes dialog 3, resets the podcast's fields, takes title
 * and description from item and artist, album and year from trackInfo, blank when it is null, then
 * shows dialog 2.
 */
package com.mivorio.dev137436.app386011;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Podcast28904 podcast;
	final AudioItem item;
	TrackInfoLoadedCallback(Podcast28904 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast28904.resetTrackInfo(podcast);
		podcast.trackTitle = item.title;
		if (trackInfo != null) {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
		}
		else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast28904.prepareTrackInfoDialog(podcast);
		podcast.showingTrackInfo = true;			
		Podcast28904.clearTrackInfoViews(podcast);
		podcast.showDialog(2);
	}
}
