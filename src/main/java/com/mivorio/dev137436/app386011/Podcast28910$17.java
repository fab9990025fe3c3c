/*
 * Runnable that swaps dialog 3 for dialog 2, filling the owning Podcast28910's track fields from
 * the captured item alone.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28910$17
  implements Runnable
{
  final Podcast28910 this$0;
  final AudioItem val$item;

  Podcast28910$17(Podcast28910 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    // Unlike the TrackInfoCallback path, prepareTrackInfo() runs here before the track fields are set.
    this.this$0.prepareTrackInfo();
    this.this$0.trackTitle = this.val$item.title;
    // This path takes no TrackInfo, so artist, album, year and shoutcast are always blank; only
    // title and description carry item data.
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
