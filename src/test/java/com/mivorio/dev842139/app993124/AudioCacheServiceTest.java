/*
 * Exercises AudioCacheService under Robolectric against the local web server. A local-broadcast
 * receiver records the last dot-separated segment of each cache action, so tests compare short
 * names in arrival order. Tests drive the service in two ways: through command, which calls
 * onStartCommand directly and then StartedServices.run(), or by calling its methods and idling the
 * main looper where results arrive. Every service controller built is destroyed in tearDown.
 */
package com.mivorio.dev842139.app993124;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.mivorio.dev842139.app993124.";
	private static final String TRACK = "http://media.example.com/audio/tone.wav";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the part after the last dot is kept, so an action ending in
			// broadcast.DOWNLOADED is stored as DOWNLOADED.
			broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
	};
	/**
	 * Every controller built goes here so that tearDown can destroy it.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private LocalWebServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		server = new LocalWebServer();
		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + broadcast);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// The cache file is chosen and the started services run before the list is cleared, so
		// each test sees only its own broadcasts.
		cache = startCache();
		cache.selectFile("audio_cache.dat");
		StartedServices.run();
		broadcasts.clear();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		for (ServiceController<AudioCacheService> service : services) {
			service.destroy();
		}
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		server.close();
	}

	private AudioCacheService startCache() {
		ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
		services.add(service);
		return service.get();
	}

	private void command(String action, String uri) throws Exception {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, context, AudioCacheService.class);
		intent.putExtra(PREFIX + "extra.FROM_URI", uri);
		// Start id 1 is passed to every command. StartedServices.run() follows, so the work the
		// service hands on is done before the caller asserts.
		cache.onStartCommand(intent, 0, 1);
		StartedServices.run();
	}

	private void waitForBackgroundWork() throws InterruptedException {
		// Polls for up to about one second, in 100 steps of 10 ms, and idles the main looper each
		// time. On timeout it returns quietly, and the caller's own assertion then fails.
		for (int i = 0; i < 100 && !broadcasts.contains("DELETED"); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void downloadsARemoteFileWithProgressAndDeletesIt() throws Exception {
		// The progress notification, as it stands when the downloader tells the progress.
		int[] progressMax = {-1};
		BroadcastReceiver progress = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The value goes into a one-element array because the anonymous receiver can only
				// capture effectively final locals. It is read from the download notification when
				// the progress broadcast arrives, so it reflects the notification during the
				// download.
				progressMax[0] = shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getMax();
			}
		};
		IntentFilter progressFilter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
		progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(progress, progressFilter);
		command("DOWNLOAD", TRACK);
		// The order is exact: the download starts, then finishes, and then the cache is saved.
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts);
		CacheItem item = cache.getCacheItem(TRACK);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		File file = new File(cache.getItemPath(TRACK));
		// The cached file must match the length the server serves and must lie inside the cache
		// directory.
		assertEquals(server.files.get("/audio/tone.wav").length, file.length());
		assertTrue(file.getPath().startsWith(cache.getCacheDirectory()));
		assertEquals(8044, progressMax[0]);
		assertTrue(shadowOf(cache).isForegroundStopped());

		// A second request finds the file in the cache.
		assertTrue(cache.downloadFile(TRACK));
		// The already-in-cache broadcast arrives only after the main looper runs.
		ShadowLooper.idleMainLooper();
		assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
		assertTrue(shadowOf(cache).isForegroundStopped());

		LocalBroadcastManager.getInstance(context).unregisterReceiver(progress);
		command("DELETE", TRACK);
		waitForBackgroundWork();
		assertTrue(broadcasts.contains("DELETED"));
		assertFalse(file.exists());
		// After the delete the item is still in the map, because the check reads its pinned flag,
		// but it is unpinned and its file is gone.
		assertFalse(cache.getCacheItem(TRACK).pinned);
	}

	@Test
	public void aFinishedDownloadFiresItsAutoplayIntent() throws Exception {
		Intent play = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class);
		// The pending intent targets AudioService with request code 7 and is immutable. The first
		// service started after the download must be that play intent.
		assertTrue(cache.startDownload(TRACK, false, true, PendingIntent.getService(context, 7, play, PendingIntent.FLAG_IMMUTABLE)));
		List<Intent> started = StartedServices.run();
		assertEquals(PREFIX + "audio.action.PLAY", started.get(0).getAction());
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() throws Exception {
		cache.downloadFile(TRACK);
		cache.cancelDownload(TRACK);
		// The download and the cancel were queued as two started services, and they are read back
		// here in start order.
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		// The cancel reaches one downloader instance before a second instance handles the
		// download. The test relies on that cancel being seen across instances, and expects
		// neither the file nor its .part file to remain.
		downloader.onStartCommand(cancel, 0, 1);
		Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
		ShadowLooper.idleMainLooper();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(TRACK).state);
		assertFalse(new File(cache.getItemPath(TRACK)).exists());
		assertFalse(new File(cache.getItemPath(TRACK) + ".part").exists());
	}

	@Test
	public void aDownloadThatFailsEndsInAnError() throws Exception {
		// With no files served the request fails, so the broadcasts are downloading, then error,
		// then saved.
		server.files.clear();
		command("DOWNLOAD", TRACK);
		assertEquals(List.of("DOWNLOADING", "ERROR", "SAVED"), broadcasts);
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(TRACK).state);
		// A page is not taken for audio.
		server.pages.put("/audio/tone.wav", new String[] {"text/html", "<html></html>"});
		command("DOWNLOAD", TRACK);
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(TRACK).state);
		assertFalse(new File(cache.getItemPath(TRACK)).exists());
	}

	@Test
	public void theCacheIsSavedLoadedBackAndMergedIntoAnother() throws Exception {
		command("DOWNLOAD", TRACK);
		// The progress value is set before saving so the reload can show that it survives.
		cache.setItemProgress(TRACK, 1234);
		Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class);
		cache.onStartCommand(save, 0, 1);
		StartedServices.run();
		assertTrue(broadcasts.contains("SAVED"));

		// Another cache file, such as one screen's own, is merged into the current one and deleted.
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		other.setItemStatus("http://media.example.com/other.wav", CacheItem.CacheState.QUEUED);
		other.write(context, "Audio550750_cache.dat");
		// Removing the first controller from the list keeps tearDown from destroying it twice.
		services.remove(0).destroy();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// The fresh service notes an item before any file is selected. The checks after selectFile
		// show that loading keeps that early item alongside the saved progress 1234 and the
		// downloaded file.
		AudioCacheService fresh = startCache();
		// A track noted before any cache file is chosen is kept in the file's cache.
		fresh.setItemStatus("http://media.example.com/early.wav", CacheItem.CacheState.QUEUED);
		fresh.selectFile("audio_cache.dat");
		StartedServices.run();
		assertEquals(1234, fresh.getCacheItem(TRACK).progress);
		assertTrue(fresh.containsItem("http://media.example.com/early.wav"));
		assertTrue(fresh.hasCachedFile(TRACK));

		fresh.loadAndMergeCache("Audio550750_cache.dat");
		StartedServices.run();
		assertTrue(fresh.containsItem("http://media.example.com/other.wav"));
		assertTrue(fresh.containsItem(TRACK));
		// The merged file does not disappear at once, so this polls for up to about one second
		// before the final check.
		for (int i = 0; i < 100 && context.getFileStreamPath("Audio550750_cache.dat").exists(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(context.getFileStreamPath("Audio550750_cache.dat").exists());
	}
}
