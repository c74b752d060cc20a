/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread, with the
 * work chosen by the intent's ACTION_ value. Each step records a PlaylistStatus twice: in a
 * volatile field and in private SharedPreferences. Static helpers such as isLoading can therefore
 * read progress from any ContextWrapper without reaching the service. A successful load or expand
 * publishes its result in the static currentPlaylist, which later expand and save intents read, so
 * those need an earlier load or setCurrentPlaylist call. Cancellation arrives through
 * onStartCommand on the main thread and marks the running loader or expander, and onHandleIntent
 * checks those marks after the work returns.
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

public class Audio550780_PlaylistManager extends IntentService {
    /**
     * onHandleIntent branches on these action strings, except ACTION_CANCEL, which onStartCommand
     * acts on as soon as it arrives instead of waiting behind queued intents.
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev842139.app993124.Audio550780.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD =
            "com.mivorio.dev842139.app993124.Audio550780.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev842139.app993124.Audio550780.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivorio.dev842139.app993124.Audio550780.PlaylistManager.action.SAVE";

    /**
     * Every outgoing broadcast gets this category, and Android's IntentFilter matching requires a
     * receiver's filter to list every category of the intent, so receivers must declare it.
     */
    public static final String BROADCAST_CATEGORY =
            "android.intent.category.DEFAULT";
    /**
     * Error broadcasts carry EXTRA_STATUS and, when known, EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev842139.app993124.Audio550780.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev842139.app993124.Audio550780.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev842139.app993124.Audio550780.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev842139.app993124.Audio550780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev842139.app993124.Audio550780.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME =
            "com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev842139.app993124.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev842139.app993124.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev842139.app993124.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev842139.app993124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev842139.app993124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Honoured only when the intent's filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev842139.app993124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev842139.app993124.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev842139.app993124.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key under which setStatus persists the status and getStoredStatus reads it back, in the same
     * named preferences file.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and can be read by getCurrentPlaylist from
     * other components; the worker thread writes it only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in the class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Last status passed to setStatus; broadcasts copy it into EXTRA_STATUS, and onDestroy reads
     * it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The latest loader and expander are kept in fields so that onStartCommand and onDestroy,
     * running on the main thread, can cancel them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio550780_PlaylistManager() {
        super("Audio550780_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio550780_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return "com.mivorio.dev842139.app993124.Audio550780.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences("com.mivorio.dev842139.app993124.Audio550780.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
     * return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on NOT_FOUND, ERROR_LOADING or STALE. It also returns null when the loader ends
     * cancelled, and then the status stays LOADING. Only a fresh result sets FRESH and notifies
     * AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Assigned before load starts so a cancel arriving mid-load can reach this object.
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from when loading began; for
                // example, a timestamp 2,000 ms earlier with a max age of 86,400,000 passes, while
                // a timestamp later than currentTime gives a negative age and is STALE whenever
                // the max age is positive.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = currentTime - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // AudioService hears of the playlist here, before onHandleIntent sets
                        // currentPlaylist and sends BROADCAST_PLAYLIST_LOADED.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Playlist is older than the allowed maximum age.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException, because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename, or no playlist, fails without touching storage; the error
        // broadcast then has no EXTRA_FILENAME when the filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now holds the saving object, and onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                // SAVED and the saved broadcast follow only when save returns without throwing.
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
     * The field serves this instance and its broadcasts, and the preference serves the static is*
     * helpers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String preference, final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev842139.app993124.Audio550780.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preference, status.name());
                // commit writes synchronously, so the status is on disk before the broadcast that
                // follows can prompt a receiver to call getStoredStatus.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers call setStatus before this method to
     * report the right reason.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can count on this
        // field being set.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a pending or running load unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            // Sets the loader's state to CANCELLED; the worker sees it through loader.isCancelled
            // once load returns.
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
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while onHandleIntent may still be busy, which is what lets a
            // cancel reach work already in progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // super.onStartCommand below still queues this intent, and the ACTION_CANCEL
                // branch of onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so the filename error below overwrites it
                // with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns and takes precedence
                    // over its result, whether that came from the flag or from either worker
                    // object.
                    if (cancelled ||
                            ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // EXTRA_STATUS tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                        if (playlist == null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(BROADCAST_CATEGORY);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(BROADCAST_CATEGORY);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reading the static once keeps this expand on one source playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                    Playlist playlist = null;
                    // Each resource id defaults to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four
                    // extras have to be supplied.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(Audio550780_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before this point stops the expand before the builder is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the id and name directly, and the remaining
                            // playlist settings are copied field by field below.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                expander.description = originalPlaylist.description;
                                expander.maxLoops = originalPlaylist.maxLoops;
                                expander.online = originalPlaylist.online;
                                expander.shuffleMode = originalPlaylist.shuffleMode;
                                // The arrays go to addTracks in the order files, titles,
                                // descriptions, trackTypes.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel delivered while the tracks were being built is detected here, after
                    // build has returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // currentPlaylist is not replaced until below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(BROADCAST_CATEGORY);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after the expanded broadcast, so the stored status
                            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a current playlist nothing can be expanded, and the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist persists SAVING again itself, except when its arguments are invalid
                // and it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignored here; cancellation is handled in onStartCommand.
            }
        }
    }
}
