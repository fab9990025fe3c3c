/*
 * Runnable that shows the track-info dialog with no fetched details: it removes dialog 3, clears
 * and resets the state, sets the title and description from the item, blanks the other fields,
 * updates the views, and shows dialog 2.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9114$17
  implements Runnable
{
  final Podcast9114 podcast;
  final AudioItem item;

  Podcast9114$17(Podcast9114 paramPodcast9114, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast9114;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfoState();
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
