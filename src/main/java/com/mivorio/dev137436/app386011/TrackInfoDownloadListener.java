/*
 * Passes a finished download and its item to podcast.showTrackInfo. On error, only response codes
 * -3 and -1 record the error text in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev137436.app386011;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

	TrackInfoDownloadListener(final Podcast28907 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	final Podcast28907 podcast;
	final AudioItem item;
	
	@Override
	public final void onDownloadComplete(final DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String error, final int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			podcast.lastBadHtml = error;
		}
	}
}
