/*
 * Fills the activity's track-info fields for one item and shows them: title and description always
 * come from the item, while artist, album and year come from the TrackInfo or are set empty when
 * it is null.
 */
package com.mivorio.dev137436.app386011;

// Referenced classes of package com.mivorio.dev137436.app386011:
//            Podcast9116, TrackInfo, TrackInfoCallback, AudioItem

final class Podcast9116$16
	implements TrackInfoCallback
{

	Podcast9116$16(Podcast9116 activity, AudioItem audioItem)
	{
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Views are updated from the fields before showingTrackInfo is set and refreshTrackInfo
		// runs, then dialog 2 is shown.
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.refreshTrackInfo();
		podcast.showDialog(2);
	}

	final Podcast9116 podcast;
	final AudioItem item;
}
