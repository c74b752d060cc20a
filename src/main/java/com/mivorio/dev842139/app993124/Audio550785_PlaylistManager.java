/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. Every status change is kept in a volatile field and also committed to
 * shared preferences, so other components can poll it with readStatus and the isLoading,
 * isExpanding and isSaving helpers. A cancel request is caught in onStartCommand on the main
 * thread, ahead of the queue, and marks the running file store or builder as cancelled. A
 * successful load or expand replaces the static current playlist, which is what later expand and
 * save requests work on.
 */
package com.mivorio.dev842139.app993124;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550785_PlaylistManager extends IntentService {

    /**
     * Request actions handled in onHandleIntent; the public ACTION_CANCEL is acted on in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app993124.Audio550785.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app993124.Audio550785.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app993124.Audio550785.PlaylistManager.action.SAVE";

    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app993124.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev842139.app993124.Audio550785.PlaylistManager.broadcast";
    public static final String ACTION_CANCEL = "com.mivorio.dev842139.app993124.Audio550785.PlaylistManager.action.CANCEL";
    public static final String ACTION_PREFIX = "com.mivorio.dev842139.app993124.Audio550785.PlaylistManager.";

    /**
     * The filename extra is read from load, expand and save requests and is also echoed back in
     * reply broadcasts.
     */
    static final String INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String PREFERENCE_NAME = "com.mivorio.dev842139.app993124.Audio550785.PlaylistManager";
    public static final String INTENT_EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    public static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    public static final String ACTION_ERROR = BROADCAST_PREFIX + ".ERROR";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread. Once cancelled is set, nothing here clears
     * it for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance; written after a successful load or expand and
     * read by expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, while a load intent without
     * this extra defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio550785_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio550785_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not the name of a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public Audio550785_PlaylistManager() {
        super("Audio550785_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left alone so the write can finish; the builder is cancelled
        // in every case.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs before the intent is queued, so it can stop a request the worker is
            // already running. The cancel intent is still handed to super and later reaches the
            // empty branch in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (builder != null) builder.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long maxAgeMillis;

        if (intent != null) {
            final String action = intent.getAction();

            // Load the specified playlist and make it the current playlist.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent always passes 0, which disables
                // the age check.
                maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null filename produces an error broadcast that has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // If outcome of loading was the result of cancel, go home...
                if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent reply = new Intent();
                        reply.setAction(ACTION_PLAYLIST_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so a receiver that calls getCurrentPlaylist gets the
                        // new playlist.
                        currentPlaylist = playlist;
                        reply.putExtra(INTENT_EXTRA_FILENAME, filename);
                        reply.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(reply);
                    }
                } else {
                    Intent reply = new Intent();
                    reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    reply.putExtra(INTENT_EXTRA_STATUS, status.name());
                    reply.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(reply);
                }
            }
            // Expand the current playlist from resource arrays, optionally saving it afterwards.
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                // A missing id defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so all four ids are needed.
                int filesResId = intent.getIntExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String savePlaylistAs = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // An empty name turns saving off; a null name still allows it, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(savePlaylistAs)
                        ? false : intent.getBooleanExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;

                // A pending cancel is reported here, and the request ends.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    // Expand the playlist
                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the current id, name and metadata and takes its
                        // tracks from the four parallel resource arrays.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (builder != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            builder.description = playlist.description;
                            builder.extras = playlist.extras;
                            builder.preferences = playlist.preferences;
                            builder.settings = playlist.settings;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If outcome of previous step was cancellation, go home...
                if ((builder != null) && (builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and before the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent reply = new Intent();
                        reply.setAction("com.mivorio.dev842139.app993124.Audio550785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        reply.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(reply);
                    }

                    if (saveAfterExpanding) {
                        // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, savePlaylistAs);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            // Save the current playlist to the specified file.
            else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here, before savePlaylist sets it again, keeps onDestroy from
                // cancelling the store; a null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
            }
            // Cancelling is handled in onStartCommand.
            else if (ACTION_CANCEL.equals(action)) ;
        }
    }

    /**
     * Returns a playlist only when the file loaded without failing or being cancelled and is fresh
     * enough. Example: with a max age of 86,400,000 ms and a timestamp 25 hours old, age is
     * 90,000,000 > max, so status becomes STALE and null is returned. A negative age (timestamp in
     * the future) also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        store = new Playlist.PlaylistFile();
        if (store != null) {
            try {
                // Taken before load, so the time spent loading is not counted in the file's age.
                final long systime = System.currentTimeMillis();
                store.load(this, filename);
                // If the store is cancelled without throwing, null is returned and the status stays
                // LOADING; a failure without throwing is ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = systime - store.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = store.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching the
     * store.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces store so that a cancel or destroy during the write acts on this save.
        store = new Playlist.PlaylistFile(playlist);
        if (store != null) {
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Callers set the status before broadcasting, because the broadcast methods read the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from another thread sees the
                // new value as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent reply = new Intent();
        reply.setAction("com.mivorio.dev842139.app993124.Audio550785.PlaylistManager.broadcast.PLAYLIST_SAVED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(reply);
    }

    /**
     * Filename and playlist id extras are added only when non-null; the status extra is always
     * present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent reply = new Intent();
        reply.setAction(ACTION_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) reply.putExtra(INTENT_EXTRA_FILENAME, filename);
        if (playlistId != null) reply.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(reply);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
