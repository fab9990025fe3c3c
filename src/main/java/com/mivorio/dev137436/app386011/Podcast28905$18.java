/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class Podcast28905$18 implements Runnable {
    private final Podcast28905 outer;

    Podcast28905$18(Podcast28905 podcast28905) {
        this.outer = podcast28905;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
