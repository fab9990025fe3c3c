/*
 * Runnable that shows track info with only the track's title and description, and every other
 * field blank. Unlike the TrackInfo callback, it refreshes right after clearing, before the new
 * fields are set.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28905$17 implements Runnable {
    private final Podcast28905 outer;
    private final AudioItem track;

    Podcast28905$17(Podcast28905 podcast28905, AudioItem item) {
        this.outer = podcast28905;
        this.track = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshTrackInfo();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.updateTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
