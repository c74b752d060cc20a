/*
 * Loads a cache file on the IntentService worker thread, registers its map with AudioCacheService,
 * and broadcasts the outcome locally. onDestroy can run while a file is read, so the volatile flag
 * it sets stops a late map from being registered.
 */
package com.mivorio.dev842139.app993124;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file and hands its map to the download cache through the cache maps' registry.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.mivorio.dev842139.app993124.";

	/**
	 * Set when the service is stopped while it reads.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		// onHandleIntent checks this after the read, so a map read after the stop is dropped.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String fileName = request.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		try {
			// The cache size comes from AudioCacheService, so entries beyond it are trimmed while
			// the map is read.
			AudioCacheMap map = AudioCacheMap.read(this, fileName, AudioCacheService.getDefaultCacheSize());
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCacheMap(fileName, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			// This catch has to come before IOException, its superclass, so a missing file gets
			// its own result.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		// The action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The file name and the
		// merge flag, which defaults to false, are sent back so that a receiver can match the
		// broadcast to its request.
		Intent intent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PREFIX + "extra.FILENAME", fileName);
		intent.putExtra(PREFIX + "extra.MERGE_AND_DELETE", request.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
