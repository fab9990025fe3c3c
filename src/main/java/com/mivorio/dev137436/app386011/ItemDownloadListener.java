/*
 * Passes a finished download for one audio item to the podcast screen's showTrackInfo, and keeps
 * the error text in lastBadHtml only for error codes -1 and -3.
 */
package com.mivorio.dev137436.app386011;

final class ItemDownloadListener implements Downloader.DownloadListener {
	final Podcast30101 podcast;
	final AudioItem item;

	ItemDownloadListener(Podcast30101 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String s, int i) {
		switch(i) {
			case -3:
			case -1: {
				podcast.lastBadHtml = s;
				break;
			}
		}
	}
}
