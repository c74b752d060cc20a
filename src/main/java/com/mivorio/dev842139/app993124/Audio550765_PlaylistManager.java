/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread.
 * Each stage is recorded as a PlaylistStatus both in a field and in private shared preferences, so
 * other components can poll it through the static getStatus helpers. A loaded or expanded playlist
 * becomes the static current playlist that later EXPAND and SAVE requests work on, so EXPAND needs
 * an earlier LOAD or setCurrentPlaylist. Results go out as local broadcasts, while a CANCEL action
 * is handled on the main thread in onStartCommand.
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

import com.mivorio.dev842139.app993124.Playlist.PlaylistBuilder;
import com.mivorio.dev842139.app993124.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550765_PlaylistManager extends IntentService {
	/**
	 * These three fields are written by the worker thread and read or changed from onStartCommand
	 * and onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the playlist outlives a service instance that stops between requests and is
	 * shared with callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio550765_PlaylistManager() {
		super("Audio550765_PlaylistManager");
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept the saved file however old it is; the one-day
	 * default in onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.action.LOAD",
			null,
			context,
			Audio550765_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

		return intent;
	}

	/**
	 * Returns null for a stale, failed, cancelled or missing file, leaving the reason in status.
	 * Example: with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms ago, age exceeds the
	 * limit, so the status becomes STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new PlaylistFile();

		if (playlistFile != null) {
			try {
				// Taken before load so the time spent loading is not counted in the file's age.
				final long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// A cancelled load sets no status here, leaving LOADING for onHandleIntent to
				// replace with CANCELLED_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = currentTime - playlistFile.timestamp;

					// A non-positive maximum age accepts the saved playlist regardless of its age
					if (maxAgeMillis > 0l) {
						// A negative age, meaning a timestamp later than now, also counts as
						// stale.
						if (age >= 0l && age <= maxAgeMillis) {
							playlist = playlistFile.read(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is notified before onHandleIntent sends the
							// PLAYLIST_LOADED broadcast.
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
					else {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any context even when no
	 * service instance exists; UNKNOWN is returned until a status has been stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Matches the action, broadcast and preferences names, but not the extra keys, which lack the
	 * Audio550765 segment.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING below, as does an IOException.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistFile(playlist);

			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps the error status and broadcast below for the failure paths
				// only.
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// Every status change is persisted at once, so getStatus callers in other components see
		// it.
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the next step
				// runs on this worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which failure or cancellation occurred.
		broadcast.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file being saved is not marked cancelled, while a pending or running load is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = PlaylistFile.LoadState.CANCELLED;
			}
		}

		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String filename;
		Resources resources;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		boolean saveAfterExpanding;
		Intent broadcast;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME");
				// Without the extra, a saved playlist older than one day is treated as stale.
				final long maxAge = intent.getLongExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked even when a playlist came back, and takes priority
					// over it.
					if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the load ended
						// without setting one.
						broadcast.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", filename);

						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
				// mid-expansion.
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;

					// All four resource IDs must be supplied; a missing extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving, but a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							// The new builder keeps the source playlist's id and name and copies
							// its artist, image URL, album and genre, so only the tracks come from
							// the resources.
							playlistBuilder = new PlaylistBuilder(playlist.id, playlist.name);
							if (playlistBuilder != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								playlistBuilder.artist = playlist.artist;
								playlistBuilder.imageUrl = playlist.imageUrl;
								playlistBuilder.album = playlist.album;
								playlistBuilder.genre = playlist.genre;
								expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled through onStartCommand overrides any playlist it
					// produced.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, so the final stored status is
						// SAVED or ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.action.SAVE".equals(action)) {
				// Set here and again inside savePlaylist; a null current playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so it can interrupt work in
		// progress on the worker thread. cancelled is never cleared, so it stays set for the life
		// of this instance.
		if (intent != null && "com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued, but onHandleIntent has no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
