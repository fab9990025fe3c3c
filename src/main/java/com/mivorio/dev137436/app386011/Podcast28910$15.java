/*
 * Listener for one item's download: a completed result goes to the owning Podcast28910's
 * showTrackInfo with the captured item.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28910$15
  implements Downloader.DownloadListener
{
  final Podcast28910 this$0;
  final AudioItem val$item;

  Podcast28910$15(Podcast28910 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    this.this$0.showTrackInfo(this.val$item, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 fall through to store the html in lastBadHtml; any other code
    // returns at once.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.this$0.lastBadHtml = html;
  }
}
