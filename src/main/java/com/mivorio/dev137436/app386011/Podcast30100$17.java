/*
 * Shows the track-info dialog for one audio item with only its title and description, blanking the
 * artist, album, year and shoutcast fields. Unlike Podcast30100$16, it resets the dialog before
 * filling the fields.
 */
package com.mivorio.dev137436.app386011;

final class Podcast30100$17
  implements Runnable
{
  private final Podcast30100 podcast;
  private final AudioItem item;

  Podcast30100$17(Podcast30100 paramPodcast30100, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast30100;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast30100.clearTrackInfoRequest(this.podcast);
    Podcast30100.resetTrackInfoDialog(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast30100.updateTrackInfo(this.podcast);
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
