/*
 * Runs a callback on a Handler, first after intervalMillis and then again after each run, until
 * stop removes the pending post.
 */
package com.mivorio.dev137436.app386011;

import android.os.Handler;

public final class RepeatingTask {

	Handler handler;
	Runnable repeater;
	int intervalMillis = 500;

	Runnable callback;

	public RepeatingTask(Runnable callback) {
		this.callback = callback;
		repeater = new Runnable() {
			@Override
			public void run() {
				// A null callback ends the cycle but leaves running set, so start does nothing
				// until stop is called.
				if (RepeatingTask.this.callback == null) return;

				RepeatingTask.this.callback.run();

				handler.postDelayed(repeater, intervalMillis);
			}
		};

		// The no-argument Handler binds to the constructing thread's Looper, so callbacks run on
		// that thread.
		handler = new Handler();
	}

	public final void start() {
		if (running) return;
		handler.postDelayed(repeater, intervalMillis);
		running = true;
	}

	public final void stop() {
		handler.removeCallbacks(repeater);
		running = false;
	}

	private boolean running;
}
