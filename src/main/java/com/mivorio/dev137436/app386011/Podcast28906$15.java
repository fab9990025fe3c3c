/*
 * Download listener bound to one audio item: completion hands the result to the owner's
 * showTrackInfo, and certain errors record the URL.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28906$15 implements Downloader.DownloadListener {

    Podcast28906$15(final Podcast28906 podcast, final AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int result) {
        // Only codes -3 and -1 overwrite lastBadUrl; other codes are ignored.
        if (result == -3 || result == -1) {
            owner.lastBadUrl = url;
        }
    }

    final Podcast28906 owner;
    final AudioItem item;
}
