/*
 * Saves one registered cache map to its file in the background and reports how it went. Each
 * request names a file. The map is looked up under that name in AudioCacheService's registry and
 * written through AudioCacheMap.write. A local broadcast whose action ends in SAVED, CANCELLED or
 * ERROR then carries the same file name back. The service puts itself in the foreground when it is
 * created, and AudioCacheUpdater shares that step through the static startForeground.
 */
package com.mivorio.dev842139.app993124;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that the cache maps' registry holds under a cache file's name into that file.
 * It runs in the foreground, as it is started.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.mivorio.dev842139.app993124.";

	/**
	 * Set when the service is stopped while it writes.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Puts a service that writes a cache file in the foreground, with its notification.
	 */
	static void startForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
		service.startForeground(R.id.audio_cache_notification, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	public void onDestroy() {
		// onDestroy runs on the main thread while onHandleIntent runs on the worker thread, hence
		// the volatile flag. A request that is already past the check still writes.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String fileName = request.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result;
		// A name the registry has no map for is reported as an error. Nothing is read from disk
		// here, unlike in AudioCacheUpdater.
		if (map == null) {
			result = "ERROR";
		} else if (cancelled) {
			result = "CANCELLED";
		} else {
			try {
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// Receivers tell outcomes apart by the action suffix, for example the one ending in
		// broadcast.SAVED. Their filters must include the default category added next.
		Intent intent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PREFIX + "extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
