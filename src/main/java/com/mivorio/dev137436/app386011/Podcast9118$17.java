/*
 * Shows the track-info dialog for one item using only its title and description, clearing artist,
 * album, year and notes.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9118$17 implements Runnable {
	final /* synthetic */ Podcast9118 owner;
	final /* synthetic */ AudioItem item;

	Podcast9118$17(Podcast9118 podcast, AudioItem audioItem) {
		this.owner = podcast;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Podcast9118.resetTrackInfo(this.owner);
		// Follows the same steps as the TrackInfo callback, but clears the views before the fields
		// are filled instead of after the dialog is prepared.
		Podcast9118.clearTrackInfoViews(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoNotes = "";
		this.owner.infoDescription = this.item.description;
		Podcast9118.prepareTrackInfoDialog(this.owner);
		this.owner.infoDialogShowing = true;
		this.owner.showDialog(2);
	}
}
