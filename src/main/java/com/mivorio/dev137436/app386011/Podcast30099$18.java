/*
 * Removes dialog 3 on the owning Podcast30099 and shows a long toast saying the track info could
 * not be retrieved.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class Podcast30099$18
	implements Runnable
{

	final Podcast30099 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Podcast30099$18(Podcast30099 podcast)
	{
		this$0 = podcast;
	}
}
