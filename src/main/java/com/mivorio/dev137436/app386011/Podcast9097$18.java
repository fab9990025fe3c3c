/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class Podcast9097$18 implements Runnable
{
    final Podcast9097 owner;

    Podcast9097$18(Podcast9097 podcast) { owner = podcast ; }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
