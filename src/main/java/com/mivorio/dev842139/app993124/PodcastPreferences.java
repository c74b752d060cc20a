/*
 * Reads the player choice from private shared preferences.
 */
package com.mivorio.dev842139.app993124;

import android.content.Context;

/**
 * The listener's choices for playing podcasts.
 */
final class PodcastPreferences {
	private static final String PREFERENCES = "com.mivorio.dev842139.app993124.PodcastPreferences";

	private PodcastPreferences() {
	}

	/**
	 * @return the chosen player; the app's own player until another is chosen.
	 */
	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// A stored name that is not a PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
