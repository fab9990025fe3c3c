/*
 * Runnable that shows the track-info dialog for one AudioItem using only its title and
 * description. It blanks the other fields and, unlike the TrackInfoCallback version, resets the
 * dialog before filling them.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28911$17 implements Runnable {
    final Podcast28911 outer;
    final AudioItem item;

    Podcast28911$17(Podcast28911 podcast, AudioItem item)
    {
        outer = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Podcast28911.clearTrackInfoRequest(outer);
        Podcast28911.resetTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast28911.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
