/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class Podcast9115$18 implements Runnable {

  final Podcast9115 this$0;
  
  Podcast9115$18(Podcast9115 podcast) {
    this$0 = podcast;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
