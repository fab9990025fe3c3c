/*
 * Download listener for one audio item: a completed download is passed to the podcast to show
 * track info, and error codes -1 and -3 store the error text as lastTrackInfoHtml.
 */
package com.mivorio.dev137436.app386011;

final class Podcast30098$15
        implements Downloader.DownloadListener
{

    Podcast30098$15(Podcast30098 podcast, AudioItem audioItem)
    {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        podcast.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String text, int code)
    {
        switch (code) {
        case -2:
        // Code -2 and any code not listed are ignored, so lastTrackInfoHtml keeps its previous
        // value.
        default:
            return;

        case -3:
        case -1:
            podcast.lastTrackInfoHtml = text;
            break;
        }
    }

    final Podcast30098 podcast;
    final AudioItem item;
}
