/*
 * Handles a track-info download for one AudioItem. A finished download goes to the podcast's
 * showTrackInfo, and errors -3 and -1 store the message in lastBadHtml.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9113$15 implements Downloader.DownloadListener
{
    final Podcast9113 podcast;
    final AudioItem item;

    Podcast9113$15(final Podcast9113 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult) {
        this.podcast.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Other error codes are ignored.
        switch (n) {
            case -3:
            case -1: {
                this.podcast.lastBadHtml = s;
                break;
            }
        }
    }
}
