/*
 * Callback that receives looked-up track info for one AudioItem and displays it: it removes dialog
 * 3, clears the pending request, fills the outer activity's track-info fields from the item and
 * the result, refreshes them, resets the dialog and shows dialog 2.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28911$16 implements TrackInfoCallback {
    final Podcast28911 outer;
    final AudioItem item;

    Podcast28911$16(Podcast28911 podcast, AudioItem item)
    {
        outer = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Podcast28911.clearTrackInfoRequest(outer);
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown; the shoutcast field is always cleared.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast28911.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        Podcast28911.resetTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
