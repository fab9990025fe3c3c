/*
 * Shows track info for an item that has no fetched details: it closes dialog 3, resets and
 * prepares the fields, then sets only the item's title and description with artist, album, year
 * and shoutcast empty, and shows dialog 2.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28909$17 implements Runnable {
   final Podcast28909 podcast;
   final AudioItem item;

   Podcast28909$17(Podcast28909 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      Podcast28909 activity = this.podcast;
      activity.removeDialog(3);
      activity.resetTrackInfo();
      activity.prepareTrackInfo();
      activity.trackInfoTitle = this.item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = this.item.description;
      activity.updateTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
