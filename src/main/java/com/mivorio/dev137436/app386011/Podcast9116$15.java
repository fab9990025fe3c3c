/*
 * Download listener bound to one activity and audio item: a finished download is passed with the
 * item to showTrackInfo, and for error codes -3 and -1 only, the returned HTML is kept in
 * lastBadHtml.
 */
package com.mivorio.dev137436.app386011;

// Referenced classes of package com.mivorio.dev137436.app386011:
//            Podcast9116, DownloadResult, Downloader, AudioItem

final class Podcast9116$15
	implements Downloader.DownloadListener
{

	Podcast9116$15(Podcast9116 activity, AudioItem audioItem)
	{
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode != -3 && errorCode != -1)
		{
			return;
		} else
		{
			podcast.lastBadHtml = html;
			return;
		}
	}

	final Podcast9116 podcast;
	final AudioItem item;
}
