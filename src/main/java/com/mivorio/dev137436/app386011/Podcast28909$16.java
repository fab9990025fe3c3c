/*
 * Callback that fills the activity's track-info fields for one audio item, then closes dialog 3
 * and shows dialog 2. The title and description come from the item, while artist, album and year
 * come from the TrackInfo or are empty when it is null. The shoutcast field is always cleared.
 */
package com.mivorio.dev137436.app386011;

final class Podcast28909$16 implements TrackInfoCallback {
   final Podcast28909 podcast;
   final AudioItem item;

   Podcast28909$16(Podcast28909 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.podcast.removeDialog(3);
      this.podcast.resetTrackInfo();
      this.podcast.trackInfoTitle = this.item.title;
      if(info != null) {
         this.podcast.trackInfoArtist = info.artist;
         this.podcast.trackInfoAlbum = info.album;
         this.podcast.trackInfoYear = info.year;
      } else {
         this.podcast.trackInfoArtist = "";
         this.podcast.trackInfoAlbum = "";
         this.podcast.trackInfoYear = "";
      }

      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      this.podcast.updateTrackInfoViews();
      this.podcast.showingTrackInfo = true;
      this.podcast.prepareTrackInfo();
      this.podcast.showDialog(2);
   }
}
