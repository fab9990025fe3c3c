/*
 * Listens for a download tied to one AudioItem: when it completes it shows that item's track info
 * on the owning Podcast30099, and for error ids -3 or -1 it stores the error text in lastBadHtml.
 */
package com.mivorio.dev137436.app386011;

final class Podcast30099$15 implements com.mivorio.dev137436.app386011.Downloader.DownloadListener {

	final Podcast30099 this$0;
	final AudioItem val$item;

	@Override
	public final void onDownloadComplete(com.mivorio.dev137436.app386011.DownloadResult result)
	{
		this$0.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError(String exception, int id)
	{
		if (id == -3 || id == -1)
		{
			this$0.lastBadHtml = exception;
		}
	}

	Podcast30099$15(Podcast30099 podcast, AudioItem item)
	{
		this$0 = podcast;
		val$item = item;
	}
}
