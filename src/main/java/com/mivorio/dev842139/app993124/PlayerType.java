package com.mivorio.dev842139.app993124;

/**
 * How the player plays a track.
 */
enum PlayerType {
	/**
	 * Played by the app's own player service, as it arrives.
	 */
	STREAM
}
