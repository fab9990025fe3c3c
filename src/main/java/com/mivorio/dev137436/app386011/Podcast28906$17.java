/*
 * Runnable that shows the track-info dialog for one item with only its title and description,
 * every other field empty.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28906$17 implements Runnable {

    Podcast28906$17(final Podcast28906 podcast, final AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike the callback path, prepareTrackInfo runs here before the fields are filled, not
        // after updateTrackInfoViews.
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Podcast28906 owner;
    final AudioItem item;
}
