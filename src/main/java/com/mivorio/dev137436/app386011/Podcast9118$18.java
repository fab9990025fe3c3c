/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev137436.app386011;

import android.widget.Toast;

final class Podcast9118$18 implements Runnable {
	final /* synthetic */ Podcast9118 owner;

	Podcast9118$18(Podcast9118 podcast) {
		this.owner = podcast;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
