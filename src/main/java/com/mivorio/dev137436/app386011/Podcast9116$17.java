/*
 * Shows track info for one item with no fetched details: title and description come from the item
 * and every other field is blank; unlike the TrackInfo callback, refreshTrackInfo runs here before
 * the fields are filled.
 */
package com.mivorio.dev137436.app386011;

// Referenced classes of package com.mivorio.dev137436.app386011:
//            Podcast9116, AudioItem

final class Podcast9116$17
	implements Runnable
{

	Podcast9116$17(Podcast9116 activity, AudioItem audioItem)
	{
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.refreshTrackInfo();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	final Podcast9116 podcast;
	final AudioItem item;
}
