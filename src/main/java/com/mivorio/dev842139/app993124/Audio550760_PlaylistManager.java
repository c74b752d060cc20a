/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * both as a status stored in private shared preferences and as a local broadcast. A load reads a
 * saved playlist file, checks its age, hands the result to AudioService and keeps it in the static
 * currentPlaylist. An expand rebuilds that current playlist with tracks from string-array
 * resources and can then save it. A save writes the current playlist to a file, and a cancel is
 * intercepted in onStartCommand so it reaches the volatile playlistFile and playlistBuilder while
 * earlier work is still running.
 */
package com.mivorio.dev842139.app993124;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550760_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, while extras use EXTRA_PREFIX, which lacks the
     * Audio550760 segment, so receivers must match each constant exactly rather than build names
     * themselves.
     */
    static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev842139.app993124.Audio550760.PlaylistManager.";
    static final String EXTRA_PREFIX = "com.mivorio.dev842139.app993124.PlaylistManager.";

    //actions
    private static final String ACTION_LOAD = BROADCAST_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = BROADCAST_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = BROADCAST_ACTION_PREFIX + "action.SAVE";

    //broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and was not cancelled; EXTRA_STATUS names the
     * reason, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS naming the failed phase, plus the filename or playlist id when the
     * caller knows it.
     */
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR"; //general status error

    //parameters
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Each of these holds a string-array resource id read during expansion; a missing extra reads
     * as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the EXTRA_FILENAME string is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    //for clients to access current status
    public static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev842139.app993124.Audio550760.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name, read back by getStatus.
     */
    public static final String STATUS_PREF = "STATUS";

    public static String getPrefix() {
       return BROADCAST_ACTION_PREFIX;
    }

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives each service instance: the IntentService stops once its queue drains,
     * and a later expand or save in a new instance still finds the playlist that an earlier load
     * kept.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager localBroadcastManager;

    //used for cancellation of running work
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Only ever set to true, so once a cancel arrives, every load or expand still handled by this
     * instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    public Audio550760_PlaylistManager() {
        super("Audio550760_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the zero max age here differs from the one-day
     * default onHandleIntent uses when the extra is absent.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null,
                        context, Audio550760_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //a max age of zero accepts a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and was fresh enough;
     * every other path returns null after setting a status that the caller puts in its broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                
                // A file that is cancelled without failing leaves the status at LOADING and
                // returns null; the caller's cancellation check then reports it.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;

                    // With a max age of 86,400,000 and a file stamped 90,000,000 ms ago, the age
                    // exceeds the limit and the result is STALE; a timestamp in the future gives a
                    // negative age and is also stale, while a max age of 0 accepts any age.
                    if (maxAgeMillisecs > 0 &&(age < 0 || age > maxAgeMillisecs)) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    } else {
                        playlist = playlistFile.read(this);

                        status = PlaylistStatus.FRESH;
                        setStatus(status);

                        // AudioService receives the playlist before onHandleIntent stores it or
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status and gives UNKNOWN when none was stored; valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if (preferences != null && preferences.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //partial loads are cancelled unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()) ) {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        //cancel any running expansion
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty filename fails at once with ERROR_SAVING, and the error
        // broadcast carries the filename as given, possibly null.
        if (playlist == null || filename == null || "".equals(filename)) {
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
            return;
        }

        status = PlaylistStatus.SAVING;
        setStatus(status);

        // Replacing playlistFile points onStartCommand and onDestroy at the file being saved
        // instead of at any earlier load.
        playlistFile = new Playlist.PlaylistFile(playlist);

        if (playlistFile == null) {
            return;
        }

        try {
            // Only IOException is turned into ERROR_SAVING below; other exceptions leave the
            // status at SAVING.
            playlistFile.save(this, filename);

            status = PlaylistStatus.SAVED;
            setStatus(status);

            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        status = PlaylistStatus.ERROR_SAVING;
        setStatus(status);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //cancel here, before queued onHandleIntent() calls run
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the in-memory field and the stored preference in step; commit() writes synchronously,
     * so a client reading the status right after a broadcast sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        //persist status so clients can read it
        saveStatusPref(STATUS_PREF, newStatus);
    }

    private void saveStatusPref(String prefName, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(prefName, value.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field for EXTRA_STATUS, so callers must set the status before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so an empty name still moves the
            // status from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            //defaults to one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L * 24L * 60L * 60L * 1000L);

            if (filename == null || "".equals(filename)) {
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            //stop if cancelled while loading
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                status = PlaylistStatus.CANCELLED_LOADING;
                setStatus(status);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so a receiver that calls getCurrentPlaylist sees the
                    // loaded playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                Intent failedRestoreIntent = new Intent();
                failedRestoreIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                failedRestoreIntent.addCategory(Intent.CATEGORY_DEFAULT);
                failedRestoreIntent.putExtra(EXTRA_STATUS, status.name());
                failedRestoreIntent.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(failedRestoreIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(status = PlaylistStatus.EXPANDING);

            // Expansion starts from currentPlaylist, so a load or setCurrentPlaylist must have run
            // first, or this ends in ERROR_EXPANDING.
            Playlist modifiedPlaylist = currentPlaylist;

            if (modifiedPlaylist == null) {
                status = PlaylistStatus.ERROR_EXPANDING;
                setStatus(status);
                broadcastError(null, null);
                return;
            }

            String modifiedPlaylistId = modifiedPlaylist.id;

            Playlist expandedPlaylist = null;

            // getStringArray throws Resources.NotFoundException for an id that does not exist,
            // such as the default 0, so callers must supply all four ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

            boolean saveAfterExpanding = false;

            // A null filename passes this check; with the save flag set, savePlaylist then rejects
            // it with ERROR_SAVING after the expansion has already been broadcast.
            if (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }

            if (cancelled) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(status);
                broadcastError(null, modifiedPlaylist.id);
                return;
            } else if (modifiedPlaylist != null) {
                Resources configResources = getResources();

                if (configResources != null) {
                    // Built with the current playlist's id and name, so the expanded playlist
                    // keeps its identity.
                    playlistBuilder = new Playlist.PlaylistBuilder(modifiedPlaylist.id, modifiedPlaylist.name);

                    if (playlistBuilder != null) {
                        String[] filenames = configResources.getStringArray(filesResId);
                        String[] titles = configResources.getStringArray(titlesResId);
                        String[] descriptions = configResources.getStringArray(descriptionsResId);
                        String[] audioTypes = configResources.getStringArray(trackTypesResId);

                        //carry the playlist's own properties over to the expanded copy
                        playlistBuilder.settings = modifiedPlaylist.settings;
                        playlistBuilder.preferences = modifiedPlaylist.preferences;
                        playlistBuilder.metadata = modifiedPlaylist.metadata;
                        playlistBuilder.extras = modifiedPlaylist.extras;

                        // The four arrays are passed together, and addTracks receives them as
                        // read, with no length check here.
                        expandedPlaylist = playlistBuilder.
                            addTracks(filenames, titles, descriptions, audioTypes).
                            build();
                    }
                }
            }

            // Checked after build() so that a cancel arriving during expansion wins over a
            // finished result.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(status);
                broadcastError(null, modifiedPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                status = PlaylistStatus.EXPANDED;
                setStatus(status);

                // AudioService gets the expanded playlist before currentPlaylist is replaced and
                // the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    localBroadcastManager.sendBroadcast(expandedIntent);
                }

                //save expanded playlist
                if (saveAfterExpanding) {
                    // Runs in the same worker call, so the status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                status = PlaylistStatus.ERROR_EXPANDING;
                setStatus(status);
                broadcastError(null, modifiedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(status = PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            //cancellation is handled in onStartCommand()
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code seed the playlist used by expand and save without loading from a file.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    //client helper methods
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
