/*
 * Listens for a track download for one item: success hands the result to the owner's
 * showTrackInfo, and some errors record the returned content.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9097$15 implements Downloader.DownloadListener
{
    final Podcast9097 owner;
    final AudioItem    item;

    Podcast9097$15(Podcast9097 podcast, AudioItem audioItem)
    {
        owner = podcast;
        item  = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String content, int errorCode)
    {
        // Only codes -3 and -1 keep the content; other codes are dropped.
        if ((errorCode == -3) || (errorCode == -1))
            owner.lastBadHtml = content;
    }
}
