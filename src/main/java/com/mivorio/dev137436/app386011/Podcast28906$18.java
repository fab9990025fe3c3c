/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class Podcast28906$18 implements Runnable {

    Podcast28906$18(final Podcast28906 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast28906 owner;
}
