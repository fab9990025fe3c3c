package com.mivorio.dev137436.app386011;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
final class Podcast30098$18
        implements Runnable
{

    Podcast30098$18(Podcast30098 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast30098 podcast;
}
