/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Every status change is written to
 * SharedPreferences, so other components can query progress through the static isLoading, isSaving
 * and isExpanding helpers. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which expand and save read, so a successful load (or setCurrentPlaylist) must come before them.
 * Cancel intents are caught in onStartCommand on the main thread and flip volatile flags that the
 * worker checks after loading or building.
 */
package com.mivorio.dev842139.app993124;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550868_PlaylistManager extends IntentService {
    /**
     * Every action string is the fixed prefix from getActionPrefix plus a suffix; these static
     * initialisers can call it because it only returns a literal.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Static, so it is shared by every instance of the service and by static callers, and it
     * outlives a single service run within the process; it is set only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Preferences file that holds the persisted status as an enum constant name under the key
     * STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app993124.Audio550868.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app993124.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app993124.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app993124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app993124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app993124.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app993124.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app993124.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app993124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status, used for error broadcasts; the static readers use the copy in
     * preferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio550868_PlaylistManager() {
        super("Audio550868_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillis is above zero; a load intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio550868_PlaylistManager.ACTION_LOAD, null, context,
                Audio550868_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, fails or is cancelled; it sets a matching
     * status for each of these cases except cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // If the open was cancelled, no status is set here and null is returned. The caller
                // checks for cancellation afterwards.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Example: now 100000 and timestamp 40000 give an age of 60000 ms, well under
                    // one day, so the file is used. A negative age means the timestamp is in the
                    // future, and that also counts as stale.
                    long ageMillis = now - fileLoader.timestamp;
                    // Check how old it is, see if it might be stale
                    if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        playlist = null; // It's too old to use
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is read only after load succeeded, and AudioService receives
                        // the playlist before onHandleIntent broadcasts it.
                        playlist = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Send the playlist to the player service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null; // We couldn't load it
                // A missing file gets its own NOT_FOUND status, separate from other I/O failures,
                // so a not-loaded broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null; // We couldn't load it
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app993124.Audio550868.PlaylistManager.";
    }

    /**
     * A save only runs with a non-null playlist and a non-empty filename; otherwise it falls
     * through to ERROR_SAVING and an error broadcast, whose filename may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean okay = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new file object replaces fileLoader, so a cancel arriving during the save
            // targets it; onDestroy leaves it alone while the status is SAVING.
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    okay = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    okay = false;
                }
            } else {
                return;
            }
        }
        if (!okay) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is committed synchronously to preferences, so the worker thread waits
     * until the value is stored before it goes on.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PREF_PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(Audio550868_PlaylistManager.ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(Audio550868_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Stores the enum constant name, which readStatus turns back into a constant with valueOf.
     */
    private void saveStatus(String prefName, PlaylistStatus s) {
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(prefName, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_PLAYLIST_STATUS)) {
            String statusName = settings.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Carries the current status name, so receivers can tell the cause (for example
     * CANCELLED_LOADING or ERROR_SAVING); filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio550868_PlaylistManager.ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio550868_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Audio550868_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(Audio550868_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers rereads preferences on every call rather than using an instance field,
     * so it works without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading and also, below, as saving, because an expand can be
        // followed by a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here, so every broadcast helper depends on onCreate
        // having run, which the framework does before any intent is delivered.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels loading by setting the loader state directly, but not while a save is in progress,
     * and cancels a pending or running builder.
     */
    @Override
    public void onDestroy() {
        // Cancel file operations unless a save is in progress
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
                (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Loading an existing playlist
                // LOADING is stored before the filename is checked, so a missing or empty name
                // moves the status straight on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first: even if loadPlaylist returned a playlist and
                    // notified AudioService, it is neither stored as current nor broadcast as
                    // loaded.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(Audio550868_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) { // Expanding the current playlist with tracks from resources
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding builds on the playlist stored by an earlier load or expand; without
                // one the request fails at once.
                Playlist mainPlaylist = getCurrentPlaylist();
                if (mainPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = mainPlaylist.id;
                // Each of the four ids must name a string array resource, because getStringArray
                // throws Resources.NotFoundException for the default of 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the save flag set the save
                // still runs and ends in ERROR_SAVING; an empty filename disables the save.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, mainPlaylist.id);
                    return;
                } else if (mainPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder starts from the current playlist's id and name and copies
                        // its source, hash key and description, so the result keeps that identity
                        // and gets the new tracks appended.
                        expander = new Playlist.PlaylistBuilder(mainPlaylist.id, mainPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.fileSource = mainPlaylist.fileSource;
                            expander.hashKey = mainPlaylist.hashKey;
                            expander.name = mainPlaylist.name;
                            expander.description = mainPlaylist.description;
                            // Expand the original by adding the new data
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that reached the builder while it was building wins over any result
                // that was produced.
                if (expander != null && expander.isCancelled()) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Send the playlist to the player service
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) { // Broadcast news of the updated playlist
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(Audio550868_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the current playlist means a later save or expand works on the
                        // expanded version.
                        setCurrentPlaylist(playlist); // Make sure the new expanded one is used

                        playlistExpandedIntent.putExtra(Audio550868_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // The save runs on the same worker thread, so the status moves from EXPANDED
                    // to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) { // Saving playlist (existing or new)
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING and sends an error
                // broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the operation
     * already running rather than waiting behind it in the worker queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on to be queued; a cancel then reaches
        // the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
