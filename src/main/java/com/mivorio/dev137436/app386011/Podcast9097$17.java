/*
 * Shows the owner's track-info dialog for an item with no fetched info: dialog 3 is removed, only
 * title and description are filled, the other fields are blanked, then dialog 2 is shown.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9097$17
        implements Runnable
{
    final Podcast9097 owner;
    final AudioItem    item;

    Podcast9097$17(Podcast9097 podcast, AudioItem audioItem)
    {
        owner = podcast;
        item  = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        // Unlike the track-info callback, the dialog is reset before the fields are set.
        owner.resetTrackInfoDialog();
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
}
