/*
 * Download callback for one audio item: a completed download goes to Podcast30100.showTrackInfo,
 * and the error text is stored in lastBadHtml only for error codes -1 and -3.
 */
package com.mivorio.dev137436.app386011;

final class Podcast30100$15 implements Downloader.DownloadListener
{
	final private Podcast30100 podcast;
	final private AudioItem item;
	
	Podcast30100$15(Podcast30100 paramPodcast, AudioItem paramAudioItem)
	{
		this.podcast = paramPodcast;
		this.item = paramAudioItem;
	}
  
	@Override
	public final void onDownloadComplete(DownloadResult paramDownloadResult)
	{
		this.podcast.showTrackInfo(this.item, paramDownloadResult);
	}
  
	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Codes -1 and -3 fall out of the switch to the assignment; any other code returns without
		// storing anything.
		switch (paramInt)
		{
		default: 
			return;
		case -1: 
		case -3: 
		}
		this.podcast.lastBadHtml = paramString; 
	}
}
