/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class Podcast28911$18 implements Runnable {
    final Podcast28911 outer;

    Podcast28911$18(Podcast28911 podcast)
    {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
