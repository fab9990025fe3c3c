/*
 * Callback that fills the owner's track-info fields and shows dialog 2. Title and description
 * always come from the track; artist, album and year come from the result, or are blank when it is
 * null.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28905$16 implements TrackInfoCallback {
    private final Podcast28905 outer;
    private final AudioItem track;

    Podcast28905$16(Podcast28905 podcast28905, AudioItem item) {
        this.outer = podcast28905;
        this.track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and old values are cleared before any new field is set.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = track.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        // The fields are pushed to the screen before showingTrackInfo is set and the refresh runs.
        outer.updateTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }
}
