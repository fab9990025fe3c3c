/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev137436.app386011:
//            Podcast9116

final class Podcast9116$18
	implements Runnable
{

	Podcast9116$18(Podcast9116 activity)
	{
		podcast = activity;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast9116 podcast;
}
