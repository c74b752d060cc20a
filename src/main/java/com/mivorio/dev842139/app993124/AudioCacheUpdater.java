/*
 * Marks one cached item as downloaded in a named cache map and writes that map back to its file.
 * The map comes from AudioCacheService's registry. When none is registered, it is read from the
 * file, or created empty with the default size when the file does not exist, and then registered
 * so that later requests share it. The item's path, flag and DOWNLOADED state are set by key
 * before the write. A broadcast ending in SAVED, CANCELLED or ERROR carries all the request's
 * extras back.
 */
package com.mivorio.dev842139.app993124;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, and saves that file.
 * It runs in the foreground, as it is started.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.mivorio.dev842139.app993124.";

	/**
	 * Set when the service is stopped while it works.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Any other action is ignored and sends no broadcast.
		if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(request.getAction())) {
			return;
		}
		String fileName = request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra(PREFIX + "extra.KEY");
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, fileName, AudioCacheService.getDefaultCacheSize());
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				AudioCacheService.registerCacheMap(fileName, map);
			}
			map.setItemPath(key, request.getStringExtra(PREFIX + "extra.PATH"));
			map.setItemFlag(key, true);
			map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
			// A cancel only skips the write; the item changes already made to the registered map
			// stay in memory.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				map.write(this, fileName);
				result = "SAVED";
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
