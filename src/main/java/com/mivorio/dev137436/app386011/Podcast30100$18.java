/*
 * Removes dialog 3 of the Podcast30100 instance and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class Podcast30100$18
  implements Runnable
{
  private final Podcast30100 podcast;

  Podcast30100$18(Podcast30100 paramPodcast30100)
  {
    this.podcast = paramPodcast30100;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
