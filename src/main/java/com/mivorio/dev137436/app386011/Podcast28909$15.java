/*
 * Listener for one item's track-info download: a completed result is passed with the item to the
 * activity's showTrackInfo, and an error with code -1 or -3 stores the returned HTML as the
 * activity's lastSeenHtml.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28909$15 implements Downloader.DownloadListener {
   final Podcast28909 podcast;
   final AudioItem item;

   Podcast28909$15(Podcast28909 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onDownloadComplete(DownloadResult result) {
      this.podcast.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Any other error code leaves lastSeenHtml unchanged.
      if(errorCode == -3 || errorCode == -1) {
         this.podcast.lastSeenHtml = html;
      }

   }
}
