/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9118$16 implements TrackInfoCallback {
	final /* synthetic */ Podcast9118 owner;
	final /* synthetic */ AudioItem item;

	Podcast9118$16(Podcast9118 podcast, AudioItem audioItem) {
		this.owner = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Podcast9118.resetTrackInfo(this.owner);
		this.owner.infoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left blank; title and
		// description always come from the item.
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoYear = trackInfo.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		this.owner.infoNotes = "";
		this.owner.infoDescription = this.item.description;
		Podcast9118.prepareTrackInfoDialog(this.owner);
		this.owner.infoDialogShowing = true;
		Podcast9118.clearTrackInfoViews(this.owner);
		this.owner.showDialog(2);
	}
}
