/*
 * When track info arrives for one audio item, removes dialog 3, clears the pending request, fills
 * the Podcast30100 track-info fields and shows dialog 2. The title and description always come
 * from the item, while a null result blanks the artist, album and year.
 */
package com.mivorio.dev137436.app386011;

final class Podcast30100$16 implements TrackInfoCallback
{
  private final Podcast30100 podcast;
  private final AudioItem item;

  Podcast30100$16(Podcast30100 paramPodcast30100, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast30100;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.podcast.removeDialog(3);
    Podcast30100.clearTrackInfoRequest(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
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
    // updateTrackInfo runs only after every field has been set, and the dialog is reset before it
    // is shown.
    Podcast30100.updateTrackInfo(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast30100.resetTrackInfoDialog(this.podcast);
    this.podcast.showDialog(2);
  }
}
