/*
 * Runnable that shows track info for one item without any metadata: the same sequence as the
 * track-info callback, but artist, album and year are always blank and the ad load runs before the
 * fields are set.
 */
package com.mivorio.dev137436.app386011;

final class Podcast30098$17
        implements Runnable
{

    Podcast30098$17(Podcast30098 podcast, AudioItem audioItem)
    {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.populateTrackInfoText();
        podcast.onDelayedAdLoad();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showTrackInfoText();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast30098 podcast;
    final AudioItem item;
}
