/*
 * Calls a given Runnable on the main thread every 500 milliseconds between start and stop, the
 * first call coming one interval after start.
 */
package com.mivorio.dev842139.app993124;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second while it is started.
 */
final class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	BlinkTimer(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				// Reposting after each tick keeps the loop going until stop removes it. start
				// calls stop first, so only one loop is ever queued.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	void start() {
		stop();
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(loop);
	}
}
