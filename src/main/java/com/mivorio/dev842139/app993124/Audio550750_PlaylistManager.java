/*
 * Runs playlist work on a background worker thread: it loads a saved playlist from a file, expands
 * the current playlist with tracks from string-array resources, and saves a playlist back to a
 * file. Each step writes its progress to SharedPreferences, so other components can query it
 * through the static helpers. Results go out as local broadcasts. The static currentPlaylist links
 * the steps: LOAD or setCurrentPlaylist must fill it before EXPAND or SAVE can succeed. CANCEL is
 * handled in onStartCommand on the main thread, which sets volatile flags that the worker checks.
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

public class Audio550750_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file that holds the status under KEY_STATUS; readStatus opens the
     * same file, so any ContextWrapper in the app can read it.
     */
    private static final String PREFS_FILE_NAME = "com.mivorio.dev842139.app993124.Audio550750.PlaylistManager";

    /**
     * Suffixes appended to getActionPrefix(), so the full LOAD action is the prefix followed by
     * "action.LOAD".
     */
    private static class Action {
        static final String LOAD = "action.LOAD";
        static final String EXPAND = "action.EXPAND";
        static final String SAVE = "action.SAVE";
        static final String CANCEL = "action.CANCEL";
    }

    /**
     * Suffixes appended to getExtraPrefix(), which has no trailing dot; the leading dot here
     * supplies the separator.
     */
    private class Extra {
        static final String PLAYLIST_ID = ".extra.PLAYLIST_ID";
        static final String STATUS = ".extra.STATUS";
        static final String FILENAME = ".extra.FILENAME";
        static final String SAVE_AFTER_EXPANDING = ".extra.SAVE_AFTER_EXPANDING";
        static final String FILES_RES_ID = ".extra.FILES_RES_ID";
        static final String TITLES_RES_ID = ".extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = ".extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = ".extra.TRACK_TYPES_RES_ID";
        static final String MAX_AGE_MILLISECS = ".extra.MAX_AGE_MILLISECS";
    }

    /**
     * Suffixes for broadcast actions, built with getActionPrefix() and sent through
     * LocalBroadcastManager, so only receivers in this process get them.
     */
    private class Broadcast {
        static final String ERROR = "broadcast.ERROR";
        static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
        static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    }

    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;
    /**
     * Static, so it lives for the whole process rather than one service instance; this lets EXPAND
     * and SAVE use a playlist loaded by an earlier intent.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;


    /**
     * The max age is set to 0 here, which turns off the staleness check in loadPlaylist; the
     * one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + Action.LOAD, null, context, Audio550750_PlaylistManager.class);
        intent.putExtra(getExtraPrefix() + Extra.FILENAME, filename);
        intent.putExtra(getExtraPrefix() + Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when loading was cancelled. A
     * cancelled load sets no status here, so the caller must detect it through the loader.
     */
    private Playlist loadPlaylist( String filename, long maxAgeOfSavedPlaylistMilliSecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long beforeLoading = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Age is measured from the time just before loading. Example: with a limit of
                    // 86,400,000 ms and a timestamp 90,000,000 ms earlier, the age exceeds the
                    // limit, so the status becomes STALE and null is returned.
                    long playlistAge = beforeLoading - loader.timestamp;
                    // A saved playlist older than the allowed age (or dated in the future) is not used
                    if (maxAgeOfSavedPlaylistMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeOfSavedPlaylistMilliSecs) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends its PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app993124.Audio550750.PlaylistManager.";
    }

    private static String getExtraPrefix() {
        return "com.mivorio.dev842139.app993124.PlaylistManager";
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored string must be a PlaylistStatus
     * constant name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets other code supply the shared playlist so that EXPAND or SAVE can run without a prior
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist produces ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a new loader, which onDestroy will not cancel while the
     * status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory field, which broadcastError reads, and persists the status with a
     * synchronous commit, so readStatus sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and also counts as saving in isSaving, because an expand can
     * end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + Broadcast.PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(getExtraPrefix() + Extra.FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is whatever setStatus last stored, so callers set the status before calling
     * this. Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + Broadcast.ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(getExtraPrefix() + Extra.STATUS, status.name());
        if (filename != null) {
            i.putExtra(getExtraPrefix() + Extra.FILENAME, filename);
        }
        if (playlist_id != null) {
            i.putExtra(getExtraPrefix() + Extra.PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio550750_PlaylistManager() {
        // The name labels the worker thread. The UNKNOWN status is kept only in memory and is not
        // persisted.
        super("Audio550750_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread for one queued intent at a time, so the steps never overlap
        // within this instance.
        if (intent == null) return;
        String action = intent.getAction();
        String filename = null;
        int filesId, titlesId, descriptionsId, trackTypesId;
        long maxAgePlaylist;
        if ((getActionPrefix() + Action.LOAD).equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(getExtraPrefix() + Extra.FILENAME);
            maxAgePlaylist = intent.getLongExtra(getExtraPrefix() + Extra.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgePlaylist);
                // Checked before the null test, because a cancelled load also returns null and
                // must report CANCELLED_LOADING rather than "not loaded".
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The status extra tells receivers why no playlist came back: STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + Broadcast.PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(getExtraPrefix() + Extra.STATUS, status.name());
                    i.putExtra(getExtraPrefix() + Extra.FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                } else {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + Broadcast.PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers can fetch it through
                        // getCurrentPlaylist().
                        currentPlaylist = playlist;
                        i.putExtra(getExtraPrefix() + Extra.FILENAME, filename);
                        i.putExtra(getExtraPrefix() + Extra.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
        } else if ((getActionPrefix() + Action.EXPAND).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist basic = currentPlaylist;
            boolean saveWhenExpanded = false;
            Playlist expanded = null;
            if (basic != null) {
                String id = basic.id;
                // Each id must name a string-array resource. A missing extra gives 0.
                filesId = intent.getIntExtra(getExtraPrefix() + Extra.FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(getExtraPrefix() + Extra.TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(getExtraPrefix() + Extra.DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(getExtraPrefix() + Extra.TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(getExtraPrefix() + Extra.FILENAME);
                // A null filename passes this test, so a requested save can still happen;
                // savePlaylist then rejects the null with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveWhenExpanded = intent.getBooleanExtra(getExtraPrefix() + Extra.SAVE_AFTER_EXPANDING, false);
                }
                // A CANCEL that arrived before this point stops the work before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basic.id);
                    return;
                } else {
                    if (basic != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(basic.id, basic.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // Metadata is copied from the basic playlist so that the expanded
                                // one keeps it; only the tracks come from the resource arrays.
                                expander.imageUrl = basic.imageUrl;
                                expander.webPageUrl = basic.webPageUrl;
                                expander.description = basic.description;
                                expander.sourcesProfiles = basic.sourcesProfiles;
                                expanded = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // A cancel that arrives while build() runs is seen here, and the result, if any,
                // is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order: AudioService is notified, then the shared playlist is replaced
                        // and PLAYLIST_EXPANDED is sent, and then the optional save moves the
                        // status on to SAVING and SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + Broadcast.PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra(getExtraPrefix() + Extra.PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveWhenExpanded) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((getActionPrefix() + Action.SAVE).equals(action)) {
            // Saves whatever the shared playlist holds at this moment, whether it came from a load
            // or from an expand.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(getExtraPrefix() + Extra.FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if ((getActionPrefix() + Action.CANCEL).equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so CANCEL can stop the current load or
     * expand at once instead of waiting behind queued intents. The intent is still passed to
     * super, so it is queued too and reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + Action.CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
