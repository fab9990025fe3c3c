/*
 * Track-info callback for one audio item that fills the owner's track-info fields from the result
 * and opens dialog 2.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28906$16 implements TrackInfoCallback {

    Podcast28906$16(final Podcast28906 podcast, final AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null info still shows the dialog, with empty artist, album and year instead of
        // failing.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // All fields and views are set before showDialog(2), so the dialog opens with this item's
        // values.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }

    final Podcast28906 owner;
    final AudioItem item;
}
