/*
 * Shows track info for one AudioItem without a lookup result. Title and description come from the
 * item, the other fields are left empty, and then dialog 2 opens.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9113$17 implements Runnable
{
    final Podcast9113 podcast;
    final AudioItem item;

    Podcast9113$17(final Podcast9113 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfoState();
        // Here the dialog is reset before the fields are filled, while the lookup callback resets
        // it after updating the views.
        this.podcast.resetTrackInfoDialog();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
