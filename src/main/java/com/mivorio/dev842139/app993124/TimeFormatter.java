/*
 * Formats milliseconds as a playback clock, cut down to whole seconds.
 */
package com.mivorio.dev842139.app993124;

import java.util.Locale;

/**
 * Shows a playback time.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * @return the time as m:ss, or h:mm:ss from an hour on; 0:00 for none.
	 */
	static String format(int millis) {
		// Negative input counts as zero. 3,725,000 ms gives 3725 s and 1:02:05, and 59,999 ms
		// gives 0:59.
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
