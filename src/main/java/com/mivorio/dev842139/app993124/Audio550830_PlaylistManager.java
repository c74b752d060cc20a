/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome to the app through local broadcasts. A loaded or expanded
 * playlist is kept in a static field that other components read through getCurrentPlaylist, while
 * the broadcasts carry only the filename, playlist id and status. Each step of progress is written
 * to private shared preferences, so the static helpers can tell from any context whether a load,
 * expand or save is under way. Cancel requests are caught in onStartCommand on the main thread and
 * reach the worker through volatile flags and the current file or builder object.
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

public class Audio550830_PlaylistManager extends IntentService
{
	/**
	 * NAME is both the base of the action and broadcast names and the shared preferences file
	 * name.
	 */
	private static final String NAME = "com.mivorio.dev842139.app993124.Audio550830.PlaylistManager";
	private static final String PREFIX = NAME + '.';
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app993124.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String PREFERENCES_NAME = NAME;
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio550830_PlaylistManager()
	{
		super("Audio550830_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is used
	 * however old it is; without this extra, onHandleIntent falls back to one day.
	 */
	static Intent buildLoadIntent(final Context activity, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, activity, Audio550830_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and leaves the reason in
	 * status for the caller to broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading the file doesn't count
				// toward its age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A load that was cancelled without failing sets no status here; onHandleIntent
				// detects it through isCancelled.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long age = now - playlistFile.timestamp;
					// Example: timestamp 1000, now 5000 and max age 3000 give an age of 4000,
					// which is above 3000, so the file is STALE and no playlist is read; a
					// timestamp after now gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Works without a running service because it reads only the persisted value, giving UNKNOWN
	 * when nothing is stored; Enum.valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, status.name()));
		}

		return status;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, a null filename or an empty filename skips saving and goes straight to
		// the error path below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// The return keeps the error status and broadcast below for bad input or an
					// IOException only.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the status extra of later broadcasts, and the preference feeds the static
	 * query methods.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		putStatusPref(PREFS_STATUS, status);
	}

	private void broadcastSaved(final String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}


	private void putStatusPref(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the method
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers set the status before calling this.
	 */
	private void broadcastError(final String filename, final String currentId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, currentId);
		}
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, because every broadcast below goes through this
		// app-local manager.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled, so a file being written is left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age extra means one day; buildLoadIntent always supplies 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// the playlist itself is shared through the static
						// field; the intent only carries its id
						currentPlaylist = playlist;

						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
				}
				else
				{
					// The status extra gives the reason for the failure, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on a snapshot of the shared playlist, so a later change to the
				// static field doesn't affect this run.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null)
				{
					String currentId = originalPlaylist.id;
					Playlist playlist = null;
					// Each extra must name a string-array resource; the four arrays are handed
					// together to addTracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is set and the filename is not empty;
					// savePlaylist turns away a null filename.
					boolean saving = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The new builder keeps the original id and name, so receivers that
							// match on the id still recognise the playlist.
							playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if (playlistBuilder != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copying the index, repeat and shuffle modes and the position
								// keeps playback where it was after the tracks are added.
								playlistBuilder.currentIndex = originalPlaylist.currentIndex;
								playlistBuilder.repeatMode = originalPlaylist.repeatMode;
								playlistBuilder.shuffleMode = originalPlaylist.shuffleMode;
								playlistBuilder.position = originalPlaylist.position;
								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The builder's cancel flag takes priority over any playlist it built.
					if ((playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before currentPlaylist is
							// replaced by it.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null)
							{
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);

								// the playlist itself is shared through the static
								// field; the intent only carries its id
								currentPlaylist = playlist;

								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(i);
							}
							// Saving comes after the expanded broadcast and sends its own saved or
							// error broadcast.
							if (saving)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is currently shared; if none is loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistBuilder != null)
			{
				playlistBuilder.cancel();
			}
			// The cancel intent is still passed to super below, and onHandleIntent ignores it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
