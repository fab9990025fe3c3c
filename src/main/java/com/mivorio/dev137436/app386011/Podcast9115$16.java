/*
 * Fills the host's track-info fields from a lookup result for one AudioItem, then removes dialog 3
 * and shows dialog 2; the title and description always come from the item, and a null result
 * leaves artist, album and year empty.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9115$16 implements TrackInfoCallback {

  final Podcast9115 this$0;
  final AudioItem val$item;
  
  Podcast9115$16(Podcast9115 podcast, AudioItem audioitem) {
    this$0 = podcast;
    val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    this$0.removeDialog(3);
    this$0.clearTrackInfoDialog();
    this$0.trackInfoTitle = val$item.title;
    if (trackinfo != null) {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.applyTrackInfo();
    this$0.trackInfoShowing = true;
    // Runs after trackInfoShowing is set, so the update sees the info as showing.
    this$0.updateTrackInfoState();
    this$0.showDialog(2);
  }
}
