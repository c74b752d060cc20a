/*
 * Declares the listener through which changes of a cached item's state, named by item, reach the
 * audio screens.
 */
package com.mivorio.dev842139.app993124;

/**
 * The download cache, as the audio screens hold it.
 */
interface CacheClient {
	/**
	 * Hears of each change of a cached item's state.
	 */
	interface StatusListener {
		void onStatusChanged(String itemName, CacheItem.CacheState status);
	}
}
