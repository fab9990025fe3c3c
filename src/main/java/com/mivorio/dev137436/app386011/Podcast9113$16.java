/*
 * Fills the podcast's track-info fields for one AudioItem from a lookup result, removing dialog 3
 * first and showing dialog 2 last. Title and description always come from the item. Artist, album
 * and year come from the result, or become empty strings when it is null.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9113$16 implements TrackInfoCallback
{
    final Podcast9113 podcast;
    final AudioItem item;

    Podcast9113$16(final Podcast9113 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfoState();
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoViews();
        // The flag is set after the views are updated and before the dialog opens.
        this.podcast.showingTrackInfo = true;
        this.podcast.resetTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
