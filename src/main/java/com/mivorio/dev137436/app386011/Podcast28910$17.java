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
    Podcast28910.access$4700(this.this$0);
    // Unlike the TrackInfoCallback path, access$4900 runs here before the track fields are set.
    Podcast28910.access$4900(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    // All metadata is blanked, leaving only the item's title and description.
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    Podcast28910.access$4500(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
