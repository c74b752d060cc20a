package com.mivorio.dev842139.app993124;

/**
 * Hears the tags that a lookup found.
 */
interface TrackInfoListener {
	/**
	 * @param info the tags, or null when the file could not be read.
	 */
	void onTrackInfo(TrackInfo info);
}
