/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, driven by action
 * intents, and reports each outcome through local broadcasts that carry the filename, playlist id
 * or status. Every step writes a PlaylistStatus both to a field and to SharedPreferences, so
 * static helpers such as readStatus and isLoadingOrExpanding can query progress without a service
 * instance. A static current playlist links the steps: a successful load or expand replaces it,
 * and expand and save read it, so one of those (or setCurrentPlaylist) must come first. Cancel
 * intents are intercepted in onStartCommand, which flags and stops the running loader or builder.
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

public class Audio550754_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.mivorio.dev842139.app993124.Audio550754.PlaylistManager";
	/**
	 * Extra keys use this shorter prefix, unlike the action and broadcast names built from PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app993124.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MSECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_RESID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Holds the same string as EXTRA_FILENAME, so the save-after-expand name is read from the same
	 * extra key that load intents use.
	 */
	private static final String EXTRA_FILENAME_TO_SAVE = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	private static final String PREF_NAME = PREFIX;
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * The trailing dot lets callers append a suffix such as "action.LOAD" or "broadcast.ERROR" and
	 * match the constants above.
	 */
	public static String getPrefix() {
		return PREFIX + ".";
	}

	public Audio550754_PlaylistManager() {
		super("Audio550754_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio550754_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MSECS, 0l);
		return intent;
	}

	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is fresh enough;
	 * otherwise it returns null and leaves the reason in the status. A cancelled load sets no
	 * status here, so onHandleIntent reports the cancellation itself.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;

		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: start 10,000 ms and file timestamp 4,000 ms give an age of 6,000;
					// with a limit of 5,000 the playlist is STALE and not read. A negative age,
					// from a timestamp later than the start, is also treated as stale.
					final long fileAge = loadStartTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Starts as true so that a null playlist, a null or empty filename and an IOException all
		// end in ERROR_SAVING plus an error broadcast.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the status extra of the broadcasts; the preference makes the same value
	 * visible to readStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf needs the stored string to be an
	 * exact enum name, which persistStatus guarantees by writing name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				final String statusStr = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	private void persistStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any component
	 * holding a Context.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save that has started is left to finish
		// while a pending or running load is stopped.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is stored before any work so isLoadingOrExpanding reports true for the whole
			// load.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// cancelled and the loader's state are set by onStartCommand on the main
					// thread while this runs, so any of the three flags means a cancel arrived
					// during the load.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						}
						else {
							// Reached for stale, missing or unreadable files; the status extra
							// tells receivers which of STALE, NOT_FOUND or ERROR_LOADING applied.
							final Intent brIntent = new Intent();
							brIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);
							brIntent.putExtra(EXTRA_STATUS, status.name());
							brIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(brIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// A local snapshot, so a setCurrentPlaylist call made during the build cannot swap
				// the source playlist.
				final Playlist workingCopy = currentPlaylist;
				if (workingCopy != null) {
					playlistId = workingCopy.id;
					// All four array ids must be supplied; the default 0 is not a valid resource
					// id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);
					final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME_TO_SAVE);
					// A missing filename still passes this test because it is null, not empty;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean doSave = !"".equals(filenameToSave);
					doSave &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingCopy.id);
						return;
					}
					else if (workingCopy != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(workingCopy.id, workingCopy.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(typesResId);
								expander.artist = workingCopy.artist;
								expander.imageUrl = workingCopy.imageUrl;
								expander.description = workingCopy.description;
								expander.copyright = workingCopy.copyright;
								// The new playlist keeps the source's id, name and metadata; only
								// the tracks come from the resource arrays.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingCopy.id);
					}
					else {
						if (playlist != null) {
							// Listeners and AudioService receive the expanded playlist before any
							// save, and broadcastExpanded makes it the current playlist that a
							// later save reads.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							broadcastExpanded(playlist);
							if (doSave) {
								savePlaylist(playlist, filenameToSave);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after checking its inputs; setting it here
				// already covers the brief gap before that check.
				setStatus(PlaylistStatus.SAVING);
				final Playlist workingCopy = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(workingCopy, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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

	private void broadcastLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {

			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so a receiver that calls getCurrentPlaylist gets the playlist
			// just loaded.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Static so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
}
