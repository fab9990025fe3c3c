/*
 * Download listener for one audio item: a completed result goes to the owning Podcast28908's
 * showTrackInfo, and an error with status code -3 or -1 stores the URL in lastBadHtml.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28908$15 implements Downloader.DownloadListener {
    final Podcast28908 podcast;
    final AudioItem item;

    Podcast28908$15(Podcast28908 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int statusCode) {
        if (statusCode == -3 ||  statusCode == -1) {
            this. podcast.lastBadHtml = url;
        }
    }
}
