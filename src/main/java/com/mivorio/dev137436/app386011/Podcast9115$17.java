/*
 * Shows the track-info dialog for one AudioItem with only its title and description, and clears
 * artist, album, year and shoutcast; unlike the lookup callback, it updates state before setting
 * trackInfoShowing.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9115$17 implements Runnable {

  final Podcast9115 this$0;
  final AudioItem val$item;
  
  Podcast9115$17(Podcast9115 podcast, AudioItem audioitem) {
    this$0 = podcast;
    val$item = audioitem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.clearTrackInfoDialog();
    this$0.updateTrackInfoState();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.applyTrackInfo();
    this$0.trackInfoShowing = true;
    this$0.showDialog(2);
  }
}
