/*
 * Runs an Android service that keeps an AudioCacheMap of audio items for the selected cache file
 * and coordinates helper services that download files and save, load and update cache files.
 * Requests arrive as start intents in onStartCommand or as direct method calls through the binder.
 * Helpers reply through local broadcasts caught by four inner receivers, which are registered in
 * onCreate and unregistered in onDestroy. Those receivers update item status in currentCache, keep
 * pendingDownloads and activeDownloads in step, and re-broadcast results under the service's own
 * action names. A static name-to-map registry is filled before a saver starts, since the saver
 * intent carries only the file name. Changes are tracked by comparing lastChangeTime with
 * lastSaveTime, and a save starts when the last active download ends or the service is destroyed.
 */
package com.mivorio.dev842139.app993124;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches downloaded audio files.
 */
public class AudioCacheService extends Service implements CacheClient {
    /**
     * Public no-argument constructor; all setup happens in onCreate, because a Service has no
     * usable Context before then.
     */
    public AudioCacheService() {
    }

    /**
     * Value handed to each AudioCacheMap constructor in this class: in the field initializer, in
     * onCreate and in switchToFile; its meaning is defined by AudioCacheMap.
     */
    static int getDefaultCacheSize() {

        return 1024;
    }

    /**
     * Returns a ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder that holds this instance. onUnbind returns true,
        // so later binds go through onRebind while the service is still alive.
        return new ServiceBinder<>(this);
    }

    /**
     * Set up the notification channel, the cache map and the broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers only inside this process. Every receiver registration and
        // every broadcast helper uses this one instance, so none of them work before this
        // assignment.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Initialised here because startDownload and deleteCachedFile both consult
        // NetworkSettings.canDownload().
        NetworkSettings.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions the channel id passed to
        // NotificationCompat.Builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id used in getNotificationBuilder. Low
            // importance, with lights, vibration and badge off, keeps the progress notification
            // quiet, and the channel is hidden on the lock screen.
            NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // Make sure a usable cache map exists
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // The field initializer has normally built a map already; this replaces it only when
            // it is null or is the shared AudioCacheMap.EMPTY instance, which is compared by
            // identity.
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),
                    cacheDeleteListener);
        }
        // The status listener is set separately because the constructor takes only the delete
        // listener. Without it, status changes would neither stamp lastChangeTime nor be
        // broadcast.
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is created and registered only while its field is null, so it is
        // registered once per instance; onDestroy sets the fields back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter;
            // Covers the five FileDownloader outcomes; FileDownloaderReceiver tells them apart by
            // action.
            filter = new IntentFilter(
                    "com.mivorio.dev842139.app993124.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app993124.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app993124.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app993124.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app993124.FileDownloader.broadcast.ERROR");
            // Declaring CATEGORY_DEFAULT lets the filter also match broadcasts that carry that
            // category, while broadcasts with no category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Registering the saver receiver resets savingFileName to "". startSaver skips a name
        // equal to savingFileName, so "" means no save is in progress.
        if (saverReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.mivorio.dev842139.app993124.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app993124.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app993124.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        // loadingFileName starts as "" for the same reason: startLoader skips a name equal to it.
        if (loaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.mivorio.dev842139.app993124.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app993124.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app993124.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app993124.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // Updater broadcasts report a download result that was written into a cache file other
        // than the current one; the downloader receiver starts that work.
        if (updaterReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.mivorio.dev842139.app993124.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app993124.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app993124.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Cache file waiting for a loader. When a save ends in any way, the saver receiver starts a
     * loader for it, and startLoader clears it once that file's load starts.
     */
    private String queuedFileName = "";
    /**
     * Name of the save in progress, or "" when there is none. Saver broadcasts for any other name
     * are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or "" when there is none. Loader replies are matched against
     * it.
     */
    private String loadingFileName;
    /**
     * System.currentTimeMillis() stamps compared by hasUnsavedChanges. lastSaveTime moves only
     * when SAVED arrives for savingFileName. Example: a change at 5000 after a save at 4000 counts
     * as unsaved.
     */
    private long lastSaveTime;
    /**
     * Set by the cache status listener and by the loader receiver after a load or a merge.
     */
    private long lastChangeTime;

    /**
     * Makes the given file the current cache file. If another cache file is current,
     * it is saved first; otherwise the current cache is merged into the new one.
     *
     * @param fileName The name of the cache file to switch to.
     */
    public final void selectFile(String fileName) {
        // Do nothing if fileName is empty
        if (fileName.length() > 0) {
            // If we have a current cache map...
            if (currentCache != null) {
                // Do nothing if fileName is already the current file
                if (fileName.equals(currentFileName)) {
                    // Nothing is saved or reloaded when the same file is selected again.
                    return;
                }

                // No current file yet: take the current cache over into the new file
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // With no file name yet, the items in memory are not saved under an empty
                    // name. Passing true makes switchToFile reuse the current map or merge it into
                    // the new file's map.
                    switchToFile(fileName, true);
                    return;
                }
                // Save the current cache before switching
                saveCurrentCache();
            }

            // Reached when there is no current map, or after the old file's save has started.
            // Passing false means an unregistered file starts from an empty map, so the old file's
            // items stay with the old file.
            switchToFile(fileName, false);
        }
    }

    /**
     * Makes fileName current. If no map is registered under that name, the current map (when
     * invalidateOldFile keeps its items) or else an empty one is registered at once and a loader is
     * started; its LOADED broadcast calls this again with invalidateOldFile true. A merge happens
     * only when the registered map is a different object from currentCache.
     */
    private void switchToFile(String fileName, boolean invalidateOldFile) {
        // A registered map means this name was loaded, saved or selected earlier in this process.
        // The registry is static, so it outlives a destroyed service instance.
        AudioCacheMap newMap =
                AudioCacheService.getCacheMap(fileName);
        if (newMap == null) {
            // Example: selecting "b" after "a" passes false, so a fresh map is built. A first
            // selection passes true, so the current map's items are kept and registered under the
            // new name.
            if (!invalidateOldFile || currentCache == null) {
                currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),
                        cacheDeleteListener);
            }
            currentCache.statusListener = cacheStatusListener;
            // The map is registered before the load finishes. On LOADED, switchToFile runs again
            // and gets whatever map is then registered; if that is still this same object, no
            // merge happens.
            AudioCacheService.registerCacheMap(fileName, currentCache);
            startLoader(fileName);
        } else {
            // Listeners are set on each switch because a map from the static registry need not
            // carry this instance's listeners; onDestroy clears them from the current map.
            newMap.deleteListener = cacheDeleteListener;
            newMap.statusListener = cacheStatusListener;
            // Merge the current cache into the already loaded one
            if (invalidateOldFile &&
                    currentCache != null && newMap != currentCache) {
                // Current items are merged into the registered map only when the two are different
                // objects, so a map is never merged into itself.
                newMap.merge(currentCache);
            }
            currentCache = newMap;
        }
        // Set last, after the map is in place. The downloader receiver compares each broadcast's
        // AUDIO_CACHE_FILENAME with this value to decide whether a download belongs to the current
        // session.
        currentFileName = fileName;
    }

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the foreground notification and every progress update share one
     * builder under one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing stops
     * the user from swiping the notification away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Extract the last component of the given path.
     *
     * @param fileName The full path.
     * @return The part after the last separator, or "" if the path is null.
     */
    private String getFileNameOf(String fileName) {
        // A non-null name with no separator is returned unchanged.
        if (fileName != null) {
            // Find the rightmost index of '/', falling back to '\'
            int slash = fileName.lastIndexOf('/');
            // A backslash is tried only when there is no '/' at all. Example: for "a\\b/c.mp3" the
            // '/' at index 3 wins and the result is "c.mp3".
            if (slash < 0) {
                slash = fileName.lastIndexOf('\\');
            }

            // If there are any separators...
            if (slash >= 0) {
                // Example: "/data/cache/song.mp3" has its last '/' at index 11 and yields
                // "song.mp3". A trailing separator yields "".
                fileName = fileName.substring(slash + 1);
            }
        } else {
            fileName = "";
        }
        return fileName;
    }

    /**
     * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast when it
     * is non-null.
     */
    private CacheClient.StatusListener statusListener;

    /**
     * Both stamps start at 0, so a new instance reports no unsaved changes until the first status
     * change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the current map under the given name. startSaver ignores an empty name and a name
     * already being saved.
     */
    private void saveCache(String fileName) {
        AudioCacheService.this.startSaver(fileName, currentCache);
    }

    /**
     * Registers the map under its current name before saving, so the old file's map stays
     * reachable after switchToFile replaces currentCache.
     */
    private void saveCurrentCache() {
        AudioCacheService.registerCacheMap(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Called at shutdown and whenever the active download count reaches zero, so a burst of
     * downloads leads to one save at the end.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName);
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs this service tracks as in flight. The set is created on first add and set back to null
     * when it empties, so null stands for empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads holding the foreground notification. It is raised in showForegroundNotification
     * and lowered on each finish, cancel or error. It is clamped at 0, and stopForeground runs
     * when it gets there.
     */
    private int activeDownloads;

    /**
     * Clean up receivers and save unsaved changes.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the save and release below, so no helper broadcast
        // reaches this instance while the map is being handed off.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was just reset to "", so this save is not skipped even if a save of the
        // same name was in progress. It runs before the map is dropped, because startSaver
        // registers the map statically under the file name.
        saveIfChanged();
        if (currentCache != null) {
            // Detaching listeners keeps a map held in the static registry from calling back into
            // this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind instead of onBind when clients bind again
        // while the service still exists.
        return true;
    }

    /**
     * General event handler.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start request arrives.
        int result = START_NOT_STICKY;
        String action = intent.getAction();
        // Actions are compared as plain strings. An unknown action matches no branch, and only the
        // result is returned.
        if (action.equals("com.mivorio.dev842139.app993124.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough
        } else if (action.equals("com.mivorio.dev842139.app993124.AudioCache.action.SAVE_CACHE")) {
            String fileName =
                    intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FILENAME");
            // Supply current filename if the filename isn't present
            // and currentFileName is available
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Save unless only changes were asked for and there are none
            if (!intent.getBooleanExtra("com.mivorio.dev842139.app993124.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                // When ONLY_IF_CHANGED is false or absent, a save is forced. startSaver still
                // drops an empty name or one already being saved.
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev842139.app993124.AudioCache.action.LOAD_CACHE")) {
            String fileName =
                    intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FILENAME");
            // Supply current filename if the filename isn't present
            // and currentFileName is available
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoader ignores an empty name and the name already loading. The loaded data
            // becomes current only if its LOADED broadcast names currentFileName.
            startLoader(fileName);
        } else if (action.equals("com.mivorio.dev842139.app993124.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.mivorio.dev842139.app993124.AudioCache.action.DOWNLOAD")) {
            // Extras go straight to startDownload. A missing FROM_URI arrives as null, and
            // startDownload then returns false without doing anything; the result is discarded
            // here.
            startDownload(
                    intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev842139.app993124.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev842139.app993124.AudioCache.action.DELETE")) {
            // The result is discarded. When a file existed on disk, the outcome is reported later
            // by a DELETED or ERROR broadcast.
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FROM_URI"));
        }
        return result;
    }

    /**
     * The parameter shadows the currentCache field, so the map saved is whatever the caller
     * passed.
     */
    private void startSaver(final String fileName, final AudioCacheMap currentCache) {
        // A save for the name already in savingFileName is dropped, not queued. The saver receiver
        // clears savingFileName when that save ends.
        if (fileName != null && fileName.length() > 0 &&
                currentCache != null && !fileName.equals(savingFileName)) {
            Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // Only the file name travels in the intent; the map is put into the static registry
            // under that name first.
            AudioCacheService.registerCacheMap(fileName, currentCache);
            saver.putExtra("com.mivorio.dev842139.app993124.extra.FILENAME", fileName);
            savingFileName = fileName;
            // ContextCompat calls startForegroundService on API 26 and later and startService on
            // older versions.
            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saver);
        }
    }

    /**
     * Sets loadingFileName so loader replies can be matched. A non-merging LOADED, or a CANCELLED,
     * FILE_NOT_FOUND or non-merging ERROR for this name, clears it again.
     */
    final void startLoader(String fileName) {
        // Don't start a second loader for the file that is already being loaded
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.mivorio.dev842139.app993124.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loader);
            // Clearing the queue entry here stops the saver receiver from starting the same load a
            // second time.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * "" means no file is selected; selectFile then carries the in-memory map into the first file
     * chosen.
     */
    private String currentFileName = "";

    /**
     * Static registry from cache file name to map. It is created on first registration as a
     * ConcurrentHashMap and outlives service instances within the process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns null for a null or empty name, before anything is registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (fileName == null || fileName.length() <= 0 || cacheMaps == null) ? null :
                cacheMaps.get(fileName);
    }

    /**
     * ConcurrentHashMap rejects null values, so a null map removes the entry instead. Null or
     * empty names are ignored.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Each broadcast helper sends through localBroadcastManager with CATEGORY_DEFAULT under this
     * service's own action names. Listeners therefore see one DOWNLOADED action whether the result
     * came from the downloader or from AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993124.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Re-announces a downloader DOWNLOADING event for an item that belongs to the current session
     * or the current map.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993124.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations; only the FILENAME extra identifies which file
     * it was.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993124.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993124.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the file already on disk; TO_PATH holds the existing path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993124.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.TO_PATH", toUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The name goes under the FILE extra, unlike CANCELLED, LOADED and SAVED, which use FILENAME.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993124.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the map's delete listener and by deleteCachedFile once a file is removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993124.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with no message and an empty FILE, used for failed saves and loads and for download
     * errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993124.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * status.name() sends the enum constant's name, such as DOWNLOADING, so receivers can rebuild
     * it with valueOf.
     */
    private void broadcastStatusChange(String fileName, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993124.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev842139.app993124.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate; none of the broadcast helpers work before that.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Handles FileDownloader results. Most branches act only when the URI is non-empty and the
     * download either was started for the current cache file or names an item the current map
     * holds.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the download belongs to the current cache file
            String audioCacheFileName =
                    intent.getStringExtra("com.mivorio.dev842139.app993124.extra.AUDIO_CACHE_FILENAME");
            // A missing extra counts as foreign. A download started while another file was current
            // carries that file's name and is also foreign.
            boolean fromOurSession = audioCacheFileName != null &&
                    audioCacheFileName.equals(currentFileName);
            if ("com.mivorio.dev842139.app993124.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 &&
                        (fromOurSession || currentCache.containsItem(fileUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.TO_PATH");
                    currentCache.setItemStatus(fileUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fileUri);
                    broadcastDownloading(fileUri, toPath);
                }
            }
            if ("com.mivorio.dev842139.app993124.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fromOurSession || currentCache.containsItem(fileUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.TO_PATH");
                        // The flag is set to true here and back to false in deleteCachedFile after
                        // the file is removed.
                        currentCache.setItemFlag(fileUri, true);
                        currentCache.setItemStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
                        // Fires the PendingIntent passed with the original DOWNLOAD request once
                        // the item is updated; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Decided before the URI leaves pendingDownloads, because isPending would
                        // return false afterwards.
                        boolean decrement = fromOurSession || isPending(fileUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileUri, toPath);
                        if (decrement) {
                            activeDownloads--;
                            // Example: two downloads started give activeDownloads 2. The first
                            // finish leaves 1 and the notification stays. The second reaches 0,
                            // starts a save if anything changed, and removes the foreground
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Foreign results, including ones also held in the current map, are passed to
                    // AudioCacheUpdater so that the file they were started for records the path.
                    if (!fromOurSession) {
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.TO_PATH");
                        // All three values must be non-empty; otherwise the foreign result is
                        // dropped.
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                fileUri != null && !fileUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // Let AudioCacheUpdater record the downloaded path in the other cache file
                            Intent updater = new Intent("com.mivorio.dev842139.app993124.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the original extras carries AUTOPLAY and
                                // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver looks for on
                                // the updater's SAVED broadcast.
                                updater.putExtras(intent.getExtras());
                            }
                            // These extras are put after putExtras, so they override any keys of
                            // the same name.
                            updater.putExtra("com.mivorio.dev842139.app993124.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updater.putExtra("com.mivorio.dev842139.app993124.extra.KEY", fileUri);
                            updater.putExtra("com.mivorio.dev842139.app993124.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this, updater);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app993124.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fromOurSession || currentCache.containsItem(fileUri)) {
                        // Missing byte counts default to 0.
                        long progressBytes =
                                intent.getLongExtra("com.mivorio.dev842139.app993124.extra.PROGRESS_BYTES", 0L);
                        long totalBytes =
                                intent.getLongExtra("com.mivorio.dev842139.app993124.extra.TOTAL_BYTES", 0L);
                        String toPath =
                                intent.getStringExtra("com.mivorio.dev842139.app993124.extra.TO_PATH");
                        // Only the last path component is shown as the notification text.
                        toPath = getFileNameOf(toPath);
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // This is the id startForeground uses, so progress updates replace the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(
                                R.id.audio_download_notification, notification);

                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app993124.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fromOurSession || currentCache.containsItem(fileUri)) {
                        currentCache.setItemStatus(fileUri, CacheItem.CacheState.CANCELLED);
                        // Only downloads started for the current file or still pending release a
                        // count; for others only the status changes.
                        if (fromOurSession || isPending(fileUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app993124.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri =
                        intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fromOurSession || currentCache.containsItem(fileUri)) {
                        currentCache.setItemStatus(fileUri, CacheItem.CacheState.ERROR);
                        String errorMessage =
                                intent.getStringExtra("com.mivorio.dev842139.app993124.extra.ERROR_MESSAGE");
                        // A non-empty message is sent with the URI as FILE. Otherwise a generic
                        // ERROR with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev842139.app993124.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev842139.app993124.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev842139.app993124.extra.FILE", fileUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Releases the count the same way as for a cancellation, so a failed
                        // download can also end foreground mode.
                        if (fromOurSession || isPending(fileUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Counts one more active download and posts the foreground notification. Calling
     * startForeground while already in the foreground just updates it.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true when the file is already on disk, a download is pending for the URI, or a new
     * download was started. Returns false for a null or empty URI, when there is no map, or when
     * NetworkSettings.canDownload() refuses.
     */
    public final boolean startDownload(final String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = false;
        // A URI already pending returns true at once, so repeated requests neither start duplicate
        // downloads nor raise activeDownloads.
        if (!isPending(fileUri)) {
            if (currentCache != null && fileUri != null && fileUri.length() > 0) {
                // overwrite skips the on-disk check and goes straight to a download, if downloads
                // are allowed.
                boolean startDownload = overwrite;
                String toPath = "";
                if (!startDownload) {
                    // An item the map lists as cached counts only if its file still exists; a
                    // missing file leads to a fresh download.
                    if (currentCache.hasCachedFile(fileUri)) {
                        toPath = currentCache.getItemPath(fileUri);
                        if (new File(toPath).exists()) {
                            // Marks the item READY and reports ALREADY_IN_CACHE instead of
                            // downloading.
                            currentCache.setItemStatus(fileUri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(fileUri, toPath);
                            success = true;
                        } else {
                            startDownload = true;
                        }
                    } else {
                        startDownload = true;
                    }
                }
                if (startDownload) {
                    // When downloading is not allowed, nothing is queued and success stays false.
                    if (NetworkSettings.canDownload()) {
                        // The foreground notification is posted before the downloader starts, with
                        // empty text until the first PROGRESS broadcast.
                        showForegroundNotification(getNotificationBuilder()
                                .setContentText("").build());
                        currentCache.setItemStatus(fileUri, CacheItem.CacheState.QUEUED);
                        // mkdirs creates the cache directory and any missing parents; an existing
                        // directory is fine.
                        new File(currentCache.getCacheDirectory()).mkdirs();
                        // The new path is stored in the map before the downloader starts, so
                        // getItemPath below returns it.
                        toPath = currentCache.newItemPath(fileUri);
                        currentCache.setItemPath(fileUri, toPath);

                        Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
                        i.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", fileUri);
                        i.putExtra("com.mivorio.dev842139.app993124.extra.TO_PATH", currentCache.getItemPath(fileUri));
                        i.putExtra("com.mivorio.dev842139.app993124.extra.ACCEPT_HEADER", "audio/*");
                        i.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY", autoplay);
                        // Ties the download to the current cache file. If another file is selected
                        // before it finishes, the receiver treats the result as foreign and routes
                        // it to AudioCacheUpdater.
                        i.putExtra("com.mivorio.dev842139.app993124.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        i.putExtra("com.mivorio.dev842139.app993124.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            i.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader gets OVERWRITE false whatever the overwrite argument was;
                        // here that argument only decided whether to skip the cache check.
                        i.putExtra("com.mivorio.dev842139.app993124.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableTypes = new ArrayList<>();
                        unacceptableTypes.add("text/html");
                        i.putStringArrayListExtra("com.mivorio.dev842139.app993124.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                        startService(i);
                        success = true;
                        // Recorded as pending after the service is started. The downloader's
                        // DOWNLOADING broadcast adds it again, which the set ignores.
                        addPendingDownload(fileUri);
                    }
                }
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Creates the set on first use; being a set, it ignores duplicate URIs.
     */
    private void addPendingDownload(String fileUri) {
        if (pendingDownloads == null) {
            pendingDownloads =
                    new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fileUri);
    }

    /**
     * Handles saver results. Each outcome counts only when its FILENAME equals savingFileName; the
     * receiver then clears it and starts any queued loader, so a queued load waits until the save
     * has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app993124.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime forward. Cancelled or failed saves
                    // leave hasUnsavedChanges true, so a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app993124.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app993124.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993124.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993124.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater results, keyed by the KEY extra. The pending and active-download
     * bookkeeping mirrors the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app993124.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A URI still pending here was not released by the downloader receiver, which
                    // skips foreign URIs the current map does not hold, so the count is released
                    // now.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is broadcast in both cases, so listeners learn of downloads
                        // finished for another cache file too.
                        broadcastDownloaded(uri, path);
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app993124.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // No broadcast is sent for a cancelled update; only the pending entry and the
                    // count are released.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app993124.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Same release as for a cancellation; a failed update is not reported by any
                    // broadcast.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE. One is a plain load of the
     * selected file. The other merges another file's items into the current map, then deletes that
     * file and marks it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app993124.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app993124.extra.MERGE_AND_DELETE", false)) {
                        // Repeats the outer checks and also skips a merge of the current file's
                        // own name.
                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFileName)) {
                            AudioCacheMap mergeCache =
                                    AudioCacheService.getCacheMap(fileName);
                            // Proceeds only if a map is registered under the name; otherwise
                            // nothing changes and no LOADED is sent.
                            if (mergeCache != null) {
                                // Merge the current cache into the loaded one and make it current
                                mergeCache.deleteListener = cacheDeleteListener;
                                mergeCache.statusListener = cacheStatusListener;
                                if (mergeCache != currentCache && currentCache != null) {
                                    // Current items are merged into the loaded map. That map then
                                    // becomes current and is registered under currentFileName, so
                                    // the merged file's items join the current file.
                                    mergeCache.merge(currentCache);
                                }
                                currentCache = mergeCache;
                                AudioCacheService.registerCacheMap(currentFileName, currentCache);
                                // Delete the merged cache file
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(
                                            new FileDeleter.Listener() {
                                                @Override
                                                public final void onFinished(boolean success) {
                                                }
                                            }).execute(filePath);
                                }
                                // Marking the name makes loadAndMergeCache skip it from now on;
                                // nothing in this class clears the flag.
                                AudioCacheService.this.markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null &&
                                        fileName.length() > 0 && cacheMaps != null) {
                                    // The merged file's registry entry is dropped; its map object
                                    // now lives on under currentFileName.
                                    cacheMaps.remove(fileName);
                                }
                                // The merge counts as a change, so the next saveIfChanged writes
                                // the combined map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                                return;
                            }
                        }
                    } else {
                        // If the loaded file is what we're looking at now...
                        if (fileName.equals(currentFileName)) {
                            // true keeps the in-memory items and merges them into the loaded map
                            // when it is a different object from currentCache.
                            switchToFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            // ...notify others
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        // Cleared even when the loaded file is no longer current, so a later
                        // startLoader for that name runs again.
                        if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app993124.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Matched only against loadingFileName, so a cancellation for a merge load is
                    // ignored.
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.mivorio.dev842139.app993124.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FILENAME");
                // For merges, a missing file is recorded so loadAndMergeCache will not ask for it
                // again; no error is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev842139.app993124.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.this.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app993124.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.mivorio.dev842139.app993124.extra.FILENAME");
                // Errors during a merge are ignored and the name is not marked, so a later
                // loadAndMergeCache may try it again.
                if (!intent.getBooleanExtra("com.mivorio.dev842139.app993124.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Given to each map built or adopted here. It reports a removal as DELETED, or as an ERROR
     * whose message names the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String itemName, String filePath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(itemName, filePath);
            } else {

                AudioCacheService.this.broadcastErrorMessage(itemName,
                        getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Field initializers run in source order, so cacheDeleteListener is already set when this map
     * is built. The map has no status listener until onCreate sets one.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),
            cacheDeleteListener);

    /**
     * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true and drives
     * later saves, and then broadcasts STATUS_CHANGE.
     */
    private CacheClient.StatusListener cacheStatusListener = new CacheClient.StatusListener() {
        @Override
        public final void onStatusChanged(final String itemName, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(itemName, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(itemName, status);
            }
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Likely called after the task is removed from the Recents.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns false for a null name and when the set is null, which is how an empty set is stored.
     */
    final boolean isPending(String fileName) {
        return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
    }

    /**
     * Download the file identified by fileName if it does not exist on the mobile device.
     *
     * @param fileName The name of the file to download if it is not already on the device.
     */
    public final boolean downloadFile(String fileName) {
        // Same as a DOWNLOAD request without overwrite or autoplay. Returns true if the file is
        // cached on disk or already pending; otherwise it starts a download when allowed.
        return startDownload(fileName, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The result arrives later as a
     * FileDownloader CANCELLED broadcast.
     */
    public final void cancelDownload(String fileName) {
        if (currentCache != null && fileName != null && fileName.length() > 0) {
            CacheItem.CacheState status = currentCache.getItemStatus(fileName);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.mivorio.dev842139.app993124.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", fileName);
                i.putExtra("com.mivorio.dev842139.app993124.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.mivorio.dev842139.app993124.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(i);
            }
        }
    }

    /**
     * Returns true whenever downloads are allowed and the map reports a cached file, even if the
     * path is empty and nothing is deleted. The actual removal finishes later in the FileDeleter
     * listener.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (currentCache != null && fileName != null && fileName.length() > 0 &&
                NetworkSettings.canDownload() && currentCache.hasCachedFile(fileName)) {
            final String path = currentCache.getItemPath(fileName);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file already gone is treated as deleted at once, without a DELETED broadcast.
                if (file.exists()) {
                    new FileDeleter(
                            new FileDeleter.Listener() {
                                @Override
                                public final void onFinished(boolean success) {
                                    // On success the item stays in the map, with its flag cleared
                                    // and status READY.
                                    if (success) {
                                        currentCache.setItemFlag(fileName, false);
                                        currentCache.setItemStatus(fileName, CacheItem.CacheState.READY);
                                        AudioCacheService.this.broadcastDeleted(fileName, path);
                                    } else {
                                        broadcastErrorMessage(fileName,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                } else {
                    currentCache.setItemFlag(fileName, false);
                    currentCache.setItemStatus(fileName, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The accessors from here down delegate to currentCache. While no map exists, for example
     * after onDestroy, they return false, "" or CacheItem.empty(), or do nothing.
     */
    public final boolean hasCachedFile(String fileName) {
        if (currentCache != null) {
            return currentCache.hasCachedFile(fileName);
        } else {
            return false;
        }
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getCacheDirectory() : "";
    }

    public final boolean containsItem(String fileName) {
        return currentCache != null && currentCache.containsItem(fileName);
    }

    public final String getItemPath(String fileName) {
        return currentCache != null ? currentCache.getItemPath(fileName) : "";
    }

    public final String getItemName(String fileName) {
        return currentCache != null ? currentCache.getItemName(fileName) : "";
    }

    public final CacheItem getCacheItem(String fileName) {
        return currentCache != null ? currentCache.getCacheItem(fileName) : CacheItem.empty();
    }

    public final void setItemStatus(String itemName, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setItemStatus(itemName, status);
        }
    }

    public final void setItemFlag(String itemName, boolean pinned) {
        if (currentCache != null) {
            currentCache.setItemFlag(itemName, pinned);
        }
    }

    public final void setItemProgress(String itemName, int progress) {
        if (currentCache != null) {
            currentCache.setItemProgress(itemName, progress);
        }
    }

    public final void setItemProgressAndStatus(String itemName, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setItemProgressAndStatus(itemName, progress, status);
        }
    }

    /**
     * Starts a merging load of another cache file unless it is the current file or was marked not
     * found earlier. The merge itself happens in the loader receiver's LOADED branch.
     */
    public final void loadAndMergeCache(String fileName) {
        if (fileName.length() > 0 &&
                !AudioCacheService.this.isMarkedNotFound(this, fileName) &&
                !fileName.equals(currentFileName)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev842139.app993124.extra.FILENAME", fileName);
            i.putExtra("com.mivorio.dev842139.app993124.extra.MERGE_AND_DELETE", true);
            AudioCacheService.this.startService(i);
        }
    }

    /**
     * Flags live in the private SharedPreferences "AudioCacheService" under "notfound_" plus the
     * file name; for example, a.cache uses the key notfound_a.cache.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean isNotFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                isNotFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return isNotFound;
    }

    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes to disk asynchronously, but the in-memory preferences hold the
                    // flag at once, so isMarkedNotFound returns true immediately.
                    editor.apply();
                }
            }
        }
    }
}
