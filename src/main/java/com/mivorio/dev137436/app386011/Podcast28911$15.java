/*
 * Download listener bound to one AudioItem: a finished download is handed, with that item, to the
 * outer activity's showTrackInfo.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28911$15 implements Downloader.DownloadListener {
    final Podcast28911 outer;
    final AudioItem item;

    Podcast28911$15(Podcast28911 podcast, AudioItem item)
    {
        outer = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        // Only these two error codes keep the message, storing it in lastBadHtml; all other codes
        // are ignored.
        case -1:
        case -3:
            outer.lastBadHtml = s;
            break;
        }
    }
}
