/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string resource, for
 * when track info cannot be obtained.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class Podcast28909$18 implements Runnable {
   final Podcast28909 podcast;

   Podcast28909$18(Podcast28909 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      Podcast28909 activity = this.podcast;
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
