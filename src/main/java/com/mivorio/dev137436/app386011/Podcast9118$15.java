/*
 * Download listener tied to one Podcast9118 and one AudioItem; a completed download is passed to
 * showTrackInfo for that item.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9118$15 implements Downloader.DownloadListener {
	final /* synthetic */ Podcast9118 owner;
	final /* synthetic */ AudioItem item;

	Podcast9118$15(Podcast9118 podcast, AudioItem audioItem) {
		this.owner = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String response, int errorCode) {
		// Only error codes -3 and -1 keep the response in lastBadHtml; any other code is ignored.
		if ((errorCode != -3) && (errorCode != -1))
			return;
		this.owner.lastBadHtml = response;
	}
}
