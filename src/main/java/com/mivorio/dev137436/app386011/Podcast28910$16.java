/*
 * Callback that fills the owning Podcast28910's track fields from a TrackInfo for the captured
 * item, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28910$16
  implements TrackInfoCallback
{
  final Podcast28910 this$0;
  final AudioItem val$item;

  Podcast28910$16(Podcast28910 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackTitle = this.val$item.title;
    // With a null trackInfo, artist, album and year become empty strings, not null; title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    // Views are refreshed and showingTrackInfo set before prepareTrackInfo() and showDialog(2)
    // run.
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfo();
    this.this$0.showDialog(2);
  }
}
