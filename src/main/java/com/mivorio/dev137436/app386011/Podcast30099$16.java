/*
 * Fills the owning Podcast30099's track-info fields for one AudioItem and then shows dialog 2.
 * Title and description come from the item; artist, album and year come from the result, or are
 * empty strings when the result is null. The shoutcast field is always cleared, and dialog 3 is
 * removed first.
 */
package com.mivorio.dev137436.app386011;

final class Podcast30099$16 implements com.mivorio.dev137436.app386011.TrackInfoCallback {

	final Podcast30099 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			String s = "";
			this$0.trackInfoArtist = s;
			this$0.trackInfoAlbum = s;
			this$0.trackInfoYear = s;
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.onDelayedAdLoad();
		this$0.showDialog(2);
	}

	Podcast30099$16(Podcast30099 podcast, AudioItem item)
	{
		this$0 = podcast;
		val$item = item;
	}
}
