/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the Podcast9114 as the context.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class Podcast9114$18
  implements Runnable
{
  final Podcast9114 podcast;

  Podcast9114$18(Podcast9114 paramPodcast9114)
  {
    this.podcast = paramPodcast9114;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
