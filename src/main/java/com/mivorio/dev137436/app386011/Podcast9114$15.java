/*
 * Download callback for one audio item: on success it passes the result and the item to
 * Podcast9114.showTrackInfo, an error with code -3 or -1 stores the message in lastBadHtml, and
 * other codes are ignored.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9114$15
  implements Downloader.DownloadListener
{
  final Podcast9114 podcast;
  final AudioItem item;

  Podcast9114$15(Podcast9114 paramPodcast9114, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast9114;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    this.podcast.showTrackInfo(this.item, paramDownloadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this.podcast.lastBadHtml = paramString;
  }
}
