/*
 * Holds one remote track's cache record: the downloaded file's path, a pin flag, the played
 * progress and a CacheState that covers both download and playback stages. empty() returns one
 * shared default record.
 */
package com.mivorio.dev842139.app993124;

/**
 * What the download cache knows of one remote track.
 */
final class CacheItem {
	enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/**
	 * Every caller of empty() gets this same object, so its fields must not be changed.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * The path of the downloaded file, or "" before a download.
	 */
	String fileName = "";
	/**
	 * Whether the downloaded file is kept.
	 */
	boolean pinned;
	/**
	 * How far the track was played, in milliseconds.
	 */
	int progress;
	CacheState state = CacheState.NONE;

	/**
	 * @return the item that stands for none.
	 */
	static CacheItem empty() {
		return EMPTY;
	}
}
