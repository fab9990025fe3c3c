/*
 * A download listener bound to one Podcast9115 and one AudioItem: a finished download goes to
 * showTrackInfo with that item, and for error codes -3 and -1 the response text is stored in
 * lastBadHtml, while other errors are ignored.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9115$15 implements Downloader.DownloadListener {

  final Podcast9115 this$0;
  final AudioItem val$item;
  
  Podcast9115$15(Podcast9115 podcast, AudioItem audioitem) {
    this$0 = podcast;
    val$item = audioitem;
  }

  @Override
  public final void onDownloadComplete(DownloadResult downloadresult) {
    this$0.showTrackInfo(val$item, downloadresult);
  }

  @Override
  public final void onError(String response, int errorCode) {
    // only these error codes keep the response
    switch(errorCode) {
      default:
        return;

      case -3: 
      case -1: 
        this$0.lastBadHtml = response;
        break;
    }
  }
}
