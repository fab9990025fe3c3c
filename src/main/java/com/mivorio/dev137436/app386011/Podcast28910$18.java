/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class Podcast28910$18
  implements Runnable
{
  final Podcast28910 this$0;

  Podcast28910$18(Podcast28910 podcast)
  {
    this.this$0 = podcast;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
