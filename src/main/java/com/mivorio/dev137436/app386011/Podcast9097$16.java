/*
 * Fills the owner's track-info fields once track info arrives and swaps dialog 3 for dialog 2 to
 * show them. Title and description always come from the item; artist, album and year come from
 * trackInfo, or are blanked when it is null.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9097$16
        implements TrackInfoCallback
{
    final Podcast9097 owner;
    final AudioItem    item;

    Podcast9097$16(Podcast9097 podcast, AudioItem audioItem)
    {
        owner = podcast;
        item  = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
