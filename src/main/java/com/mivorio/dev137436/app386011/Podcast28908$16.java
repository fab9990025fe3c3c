/*
 * Fills the Podcast28908 track-info fields for one audio item, then shows dialog 2 after removing
 * dialog 3. Title and description come from the item; artist, album and year come from the
 * TrackInfo, or are empty when it is null, and the Shoutcast field is always blanked before the UI
 * is updated and the dialog prepared.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28908$16 implements TrackInfoCallback {
    final Podcast28908 podcast;
    final AudioItem item;

    Podcast28908$16(Podcast28908 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
         podcast.removeDialog(3);
         podcast.clearTrackInfo();
         podcast.trackInfoTitle = this.item.title;
        if (info != null) {
             podcast.trackInfoArtist = info.artist;
             podcast.trackInfoAlbum = info.album;
             podcast.trackInfoYear = info.year;
        } else {
             podcast.trackInfoArtist = "";
             podcast.trackInfoAlbum = "";
             podcast.trackInfoYear = "";
        }
         podcast.trackInfoShoutcast = "";
         podcast.trackInfoDescription = this.item.description;
         podcast.updateTrackInfoUi();
         podcast.showingTrackInfo = true;
         podcast.prepareTrackInfoDialog();
         podcast.showDialog(2);
    }
}
