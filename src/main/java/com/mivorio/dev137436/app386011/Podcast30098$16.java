/*
 * Track-info callback for one audio item: removes dialog 3, sets the podcast's track fields, using
 * the item's title and description and blanks when no metadata arrived, then refreshes the text,
 * triggers the delayed ad load and shows dialog 2.
 */
package com.mivorio.dev137436.app386011;

final class Podcast30098$16
        implements TrackInfoCallback
{

    Podcast30098$16(Podcast30098 podcast, AudioItem audioItem)
    {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.populateTrackInfoText();
        podcast.trackInfoTitle = item.title;
        if (trackinfo != null) {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showTrackInfoText();
        podcast.showingTrackInfo = true;
        podcast.onDelayedAdLoad();
        podcast.showDialog(2);
    }

    final Podcast30098 podcast;
    final AudioItem item;
}
