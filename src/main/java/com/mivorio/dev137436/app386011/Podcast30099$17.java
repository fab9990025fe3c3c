/*
 * Shows dialog 2 for one AudioItem with only its title and description filled in. It removes
 * dialog 3, clears artist, album, year and shoutcast, and triggers the delayed ad load before
 * setting the fields.
 */
package com.mivorio.dev137436.app386011;

final class Podcast30099$17 implements Runnable
{

	final Podcast30099 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.onDelayedAdLoad();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Podcast30099$17(Podcast30099 podcast, AudioItem item)
	{
		this$0 = podcast;
		val$item = item;
	}
}
