/*
 * Shows dialog 2 for one audio item without fetched metadata: it removes dialog 3 and clears the
 * fields, prepares the dialog, then takes title and description from the item and blanks the other
 * fields before updating the UI.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28908$17 implements Runnable {
    final Podcast28908 podcast;
    final AudioItem item;

    Podcast28908$17(Podcast28908 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
         podcast.removeDialog(3);
         podcast.clearTrackInfo();
         podcast.prepareTrackInfoDialog();
         podcast.trackInfoTitle = this.item.title;
         podcast.trackInfoArtist = "";
         podcast.trackInfoAlbum = "";
         podcast.trackInfoYear = "";
         podcast.trackInfoShoutcast = "";
         podcast.trackInfoDescription = this.item.description;
         podcast.updateTrackInfoUi();
         podcast.showingTrackInfo = true;
         podcast.showDialog(2);
    }
}
