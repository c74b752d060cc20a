/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome as an app-local broadcast. Progress is kept as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so other components can query
 * it through readStatus and the static is… helpers. LOAD reads a playlist file and rejects it as
 * stale when it is older than a maximum age. EXPAND builds a larger playlist from the static
 * current playlist plus string-array resources, and may save it afterwards; SAVE writes the
 * current playlist to a file. Successful loads and expansions replace the static current playlist,
 * which is the state these steps share with callers.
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

/**
 * onHandleIntent runs on the worker thread while onStartCommand and onDestroy run on the main
 * thread, so the fields they both touch are volatile.
 */
public class Audio550845_PlaylistManager extends IntentService {
	/**
	 * Actions handled in onHandleIntent; CANCEL takes effect in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.action.SAVE";
	/**
	 * Broadcast actions sent through broadcastManager, each carrying the filename, playlist id or
	 * status extras added by the matching broadcast method below.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app993124.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app993124.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app993124.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app993124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app993124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app993124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app993124.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Holds status.name() on NOT_LOADED and ERROR broadcasts, so receivers can rebuild the value
	 * with PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app993124.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file and key where setStatus stores the status that readStatus returns.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app993124.Audio550845.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Last status set; onDestroy and the broadcast methods read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file and builder in use are kept in fields so a CANCEL or onDestroy on the main thread
	 * can mark them cancelled while the worker uses them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL and never cleared here, so later LOAD and EXPAND requests on this instance
	 * report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS))
			playlistStatus = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	/**
	 * Returns an Intent that loads the named playlist file without checking
	 * its age.
	 */
	static Intent createLoadIntent(Context context, String listFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio550845_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, listFilename);
		// Zero turns off the age check, because loadPlaylist compares ages only when the limit is
		// above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Prefix shared by the ACTION_ and BROADCAST_ strings but not by the EXTRA_ keys, which lack
	 * the Audio550845 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.";
	}

	/**
	 * Default when a LOAD intent has no max-age extra: 1000*60*60*24 = 86,400,000 ms, which fits
	 * in int arithmetic.
	 */
	private static long maxAgeMillisecs = 1000*60*60*24; // 24 hours

	public Audio550845_PlaylistManager() {
		super("Audio550845_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast method dereferences it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancelling is handled here, before the Intent is queued, so that work already running can stop
			if (ACTION_CANCEL.equals(action)) {
				// Flags the running file and builder so their work stops, and the check in
				// onHandleIntent then reports CANCELLED_LOADING or CANCELLED_EXPANDING.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, whose CANCEL branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so a write is not abandoned, while loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file is read, so isLoading reports true for the
				// whole read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// This local shadows the static default; createLoadIntent passes 0, which skips
				// the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio550845_PlaylistManager.maxAgeMillisecs);
				if (fileName != null && !"".equals(fileName)) {
					Playlist list = loadPlaylist(fileName, maxAgeMillisecs);
					// Any cancellation signal discards the result, so CANCELLED_LOADING is
					// reported even if a list was read.
					if (!cancelled &&
							(playlistFile == null || !playlistFile.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						// A null list means loadPlaylist already set STALE, NOT_FOUND or
						// ERROR_LOADING, which broadcastPlaylistNotLoaded forwards as
						// EXTRA_STATUS.
						if (list != null)
							broadcastPlaylistLoaded(list, fileName);
						else
							broadcastPlaylistNotLoaded(fileName);
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once, so a concurrent setCurrentPlaylist cannot swap the list during the
				// expansion.
				Playlist originalList = currentPlaylist;
				if (originalList != null) {
					String id = originalList.id;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					// Each resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String listFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save. A null one passes this test, but
					// savePlaylist then reports ERROR_SAVING.
					final boolean autoSave = !"".equals(listFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedList = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalList.id);
						return;
					} else if (originalList != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before tracks are added, so a CANCEL arriving
							// during addTracks can reach it.
							playlistExpander = new Playlist.PlaylistBuilder(originalList.id, originalList.name);
							if (playlistExpander != null) {
								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources.getStringArray(descriptionsId);
								trackTypes = resources.getStringArray(trackTypesId);
								playlistExpander.description = originalList.description;
								playlistExpander.album = originalList.album;
								playlistExpander.artist = originalList.artist;
								playlistExpander.imageUrl = originalList.imageUrl;
								expandedList = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled build is reported as
					// CANCELLED_EXPANDING even when build returned a list.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. The broadcast then replaces currentPlaylist,
						// so a later SAVE writes the expanded list.
						AudioService.onPlaylistExpanded(expandedList);
						if (expandedList != null)
							broadcastPlaylistExpanded(expandedList);
						if (autoSave)
							savePlaylist(expandedList, listFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever currentPlaylist holds; a null list or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Sets the Playlist shared with the Service.
	 */
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	/** Returns the current Playlist, which may be null */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Also true while expanding, since both count as the playlist still being prepared.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loads the named playlist file; returns null if it is stale, cancelled,
	 * missing or unreadable.
	 */
	private Playlist loadPlaylist(String listFilename, long maxAgeMillisecs) {
		// A new PlaylistFile for each load, published in the field so cancellation can reach it.
		playlistFile = new Playlist.PlaylistFile();
		Playlist newList = null;
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, listFilename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long ageMillisecs = now - playlistFile.timestamp;
					// Example: a limit of 86,400,000 and a timestamp 90,000,000 ms before now give
					// an age above the limit, so the status is STALE and the list is not read; a
					// future timestamp (negative age) is stale too.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newList = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Status becomes FRESH and AudioService is notified here; onHandleIntent
						// sends the broadcast.
						AudioService.onPlaylistLoaded(newList);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newList;
	}

	/**
	 * Saves the given Playlist to the named file
	 */
	private void savePlaylist(Playlist list, String listFilename) {
		if (list != null && listFilename != null && !"".equals(listFilename)) {
			// SAVING is set here as well, so onDestroy leaves this file alone when the save comes
			// from an auto-save after expanding.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(list);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, listFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(listFilename);
				// Returning skips the error path below; an IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(listFilename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences write, so broadcasts sent afterwards read the
		// same value.
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}

	// ==========================================================
	// Broadcast Intent
	// ==========================================================

	/**
	 * Allows broadcast Intent to be delivered within the application only, as 
	 * obtained from a Local Broadcast Manager
	 */
	private LocalBroadcastManager broadcastManager;

	private void broadcastPlaylistLoaded(Playlist list, String listFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaced before sending, so receivers calling getCurrentPlaylist see the new list.
		currentPlaylist = list;
		intent.putExtra(EXTRA_FILENAME, listFilename);
		intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String listFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the STALE, NOT_FOUND or ERROR_LOADING status left by loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, listFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist list) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = list;
		intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String listFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, listFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String listFilename, String list_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and id are added only when given, so receivers must allow either to be missing.
		if (listFilename != null)
			intent.putExtra(EXTRA_FILENAME, listFilename);
		if (list_id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, list_id);
		broadcastManager.sendBroadcast(intent);
	}

	// ==========================================================
	// Persistent settings
	// ==========================================================

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes before returning, so the stored status is in place before the
				// broadcast that follows a status change.
				editor.commit();
			}
		}
	}

}
