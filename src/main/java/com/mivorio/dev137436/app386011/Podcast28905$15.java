/*
 * Download listener bound to one track: a finished download is passed to the owning screen to show
 * track info, and an error records the failing URL, but only for status codes -3 and -1.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28905$15 implements Downloader.DownloadListener {
    private final Podcast28905 outer;
    private final AudioItem track;

    Podcast28905$15(Podcast28905 podcast28905, AudioItem item) {
        this.outer = podcast28905;
        this.track = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        outer.showTrackInfo(track, result);
    }

    @Override
    public final void onError(String previousUrl, int statusCode) {
        // only these two failure codes are remembered
        if (statusCode == -3 || statusCode == -1) {
            outer.lastBadHtml = previousUrl;
        }
    }
}
