package com.mivorio.dev137436.app386011;

final class TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast28904 podcast;
	final AudioItem item;
	
	TrackDownloadListener(Podcast28904 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onError(String text, int errorCode) {
		// keep the message only for these codes
		switch (errorCode) {
		// Only these two codes store the message. Any other code leaves lastBadHtml unchanged.
		case -3:
		case -1:
			podcast.lastBadHtml = text;
			break;
		}
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}
}
