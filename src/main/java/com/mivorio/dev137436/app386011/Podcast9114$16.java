/*
 * Fills Podcast9114's track-info fields for one item and shows dialog 2 after removing dialog 3.
 * The title and description come from the item; artist, album and year come from the TrackInfo,
 * and shoutcast is always blank. The views are updated before showingTrackInfo is set and the
 * dialog is reset and shown.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9114$16
  implements TrackInfoCallback
{
  final Podcast9114 podcast;
  final AudioItem item;

  Podcast9114$16(Podcast9114 paramPodcast9114, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast9114;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfoState();
    this.podcast.trackInfoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with only the item's title and description filled
    // in.
    if (paramTrackInfo != null)
    {
      this.podcast.trackInfoArtist = paramTrackInfo.artist;
      this.podcast.trackInfoAlbum = paramTrackInfo.album;
      this.podcast.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.updateTrackInfoViews();
    this.podcast.showingTrackInfo = true;
    this.podcast.resetTrackInfoDialog();
    this.podcast.showDialog(2);
  }
}
