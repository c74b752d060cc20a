/*
 * Drives one playlist screen whose state lives in two places: the activity's playlist field and
 * the bound AudioService's playlist. The two are reconciled whenever the service connects or the
 * playlist manager reports a loaded or expanded list. onCreate builds the list from resource
 * arrays or asks Audio550754_PlaylistManager for it. onStart binds both services and registers
 * three receivers, and onStop saves, cancels, unbinds and unregisters. Track info flows from the
 * context menu through PROGRESS_DIALOG and onPrepareDialog, which starts a tag or stream task, to
 * showTrackInfo and DIALOG_TRACK_INFO. Ringtone requests pass through write-settings and storage
 * permission steps, carried in pendingPermissionType and pendingTrackIndex.
 */
package com.mivorio.dev842139.app993124;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player screen for one playlist. It shows the tracks in a RecyclerView and drives playback
 * through a bound AudioService. Downloads go through AudioCacheService, and the track list is
 * loaded, expanded and saved by Audio550754_PlaylistManager. All three talk back to this activity
 * through local broadcasts, which are received only between onStart and onStop.
 */
public class Audio550754 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids passed to showDialog. onCreateDialog builds each dialog once by this value, and
	 * onPrepareDialog fills it every time it is shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int PROGRESS_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen. At 50 it lies outside the 1 to 19 range
	 * of the CTX_GROUP values, which double as runtime permission request codes.
	 */
	private static final int REQUEST_SETTINGS_PERMISSIONS = 50;

	/**
	 * Context menu group ids. The group picks the action in onContextItemSelected, while each menu
	 * item's id carries the track position. Groups 1 to 3 also serve as permission request codes
	 * and are mapped to RingtoneManager types in two switches, so the values must stay distinct.
	 */
	private static final int CTX_GROUP_RINGTONE = 1;
	private static final int CTX_GROUP_NOTIFICATION = 2;
	private static final int CTX_GROUP_ALARM = 3;
	private static final int CTX_GROUP_SHARE = 4;
	private static final int CTX_GROUP_INFO = 6;
	private static final int CTX_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CTX_GROUP_DOWNLOAD = 12;
	private static final int CTX_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CTX_GROUP_PLAY_STREAM = 14;
	private static final int CTX_GROUP_PLAY_LOCAL = 15;
	private static final int CTX_GROUP_PAUSE = 16;
	private static final int CTX_GROUP_STOP = 17;
	private static final int CTX_GROUP_PROGRESS_RESET = 18;
	private static final int CTX_GROUP_DELETE_DOWNLOAD = 19;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance of this screen shares one checker. isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Navigation color from the toolbar swatch. onToolbarSwatchReady applies it as the music
	 * controls' background.
	 */
	private int toolbarColor;
	private String statusText;
	/**
	 * The bound audio service, or null when not connected.
	 */
	private AudioService audioService;
	/**
	 * Receives local broadcasts from the audio service. Registered in onStart,
	 * and unregistered in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when cacheServiceConnection connects and cleared on disconnect or in onStop. onStart
	 * binds again only while it is false.
	 */
	private boolean cacheServiceBound;
	/**
	 * The cache service from the binder's reference. CacheSyncTask reads it from a worker thread,
	 * and the context menu actions call it directly when it is non-null, or fall back to intents
	 * otherwise.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The cache-sync task started on each cache service connection. onStop cancels it before
	 * unbinding, so its loops end at the next isCancelled check.
	 */
	private CacheSyncTask loadTask;
	/**
	 * The view inside the track-info dialog. It is kept so the dialog can be refilled and its
	 * scroll offset saved.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog. It is saved in onSaveInstanceState, restored in
	 * onCreate, and applied by a posted scrollTo when the description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Track-info dialog contents, filled by fillTrackInfo for streams or by the tag callbacks, and
	 * saved under keys such as TrackInfoTitle. trackDetails fills the year row and trackUrl the
	 * description row.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackDetails;
	String trackComment;
	String trackUrl;
	/**
	 * The item whose info is being fetched. Non-null means a fetch is pending. It is saved under
	 * GettingTrackInfo so a recreated screen can show the progress dialog and fetch again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running tag or stream task. The progress dialog's cancel listener and onDestroy cancel
	 * it through this field.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Saved and restored under LastBad7Html. isNewHtml treats a stream URI equal to it as already
	 * queried and skips the network fetch.
	 */
	volatile String remoteInfoMessage;
	/**
	 * True when the track arrays need the playlist manager to expand them. It decides whether
	 * onCreate loads through the manager, whether onStop saves, and whether onRestart reloads or
	 * expands again.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to start track 0 once both a playlist and the service exist. The service
	 * connection or refreshPlaylistView uses it, whichever sees both first, and then clears it.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	/**
	 * The RecyclerView, that displays the list of Audio
	 */
	protected RecyclerView recyclerView;
	/**
	 * Kept so saveListScroll can read the first fully visible row and restoreListScroll can scroll
	 * back to it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The Refresh options menu item, that needs to be set
	 * to spin around from the time we start to expand the
	 * playlist, to when the playlist is ready to be used.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True if the user started to expand the playlist, but
	 * we're not yet ready on the UI thread to actually animate
	 * the progress wheel.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for expandable playlists
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog has content to show. It is saved as ShowingTrackInfo and
	 * cleared by both of the dialog's closing paths.
	 */
	boolean trackInfoAvailable;
	/**
	 * The list this screen shows. After onServiceConnected adopts the service's list, this field
	 * and the service may hold the same instance, so changes made through it are visible to the
	 * service too.
	 */
	private Playlist playlist;
	private CacheClient cacheTask;
	/**
	 * Cached view lookups. Each setter looks its view up again whenever the field is null, and
	 * onStop drops the seek bar and title views so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Starts at -1 until onCreate reads the label id. getAppName treats any value not above 0 as
	 * absent and loads the application label instead.
	 */
	int appNameResId = -1;
	/**
	 * -1 means no request is pending. saveAudioWithPermission and requestWriteSettings set these,
	 * and every dialog, permission or settings result clears them.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colors. applyToolbarColors replaces both, and each starting value survives only
	 * when no theme or swatch color is found.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	/**
	 * audioServiceBinding covers the gap between bindService and onServiceConnected, so onStart
	 * does not bind twice. The connection callback does not clear it, so it stays set until
	 * onStop, which unbinds when either flag is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Feature switches for the context and options menus. Each one gates both its menu entry and
	 * the matching action in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation, recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track from the launching intent's AutoPlayTrack extra, or -1 for none. It takes priority
	 * over pendingAutoPlay and is cleared once used.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Perform actions when the audio service connects or disconnects.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to service, cast the IBinder and get a
			// reference to the service.
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference, not the service itself. get() can yield null, hence
			// the null checks on audioService below.
			audioService = (AudioService) binder.reference.get();
			// The bound flag is set even when the reference yields null, so onStop still unbinds
			// the connection. audioServiceBinding is left set here.
			audioServiceBound = true;

			// Try and set proper state, for what the service is doing.
			refreshPlaybackUi();
			// A paused player of this list makes the time label blink at once, as the Paused
			// broadcast would if it arrived.
			if ((audioService != null) && (isCurrentPlaylistPlaying())) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			// Reconciling needs both sides. Without a playlist yet, the PLAYLIST_LOADED handler
			// and refreshPlaylistView do the same work later.
			if ((playlist != null) && (audioService != null)) {
				// Do we already have a playlist there?
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// When both lists hold the same tracks, the service's instance is adopted. It
					// carries the live current index and playback state, and the adapter is
					// switched to it so rows reflect that state.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// If the playlist in the service is the same one as the one
						// we started with, then use the service's playlist.
						playlist = servicePlaylist;
						// The start position and resume flag are reset here and before every play
						// request in this class, so a play that follows begins from what these
						// fields say, not from a stale resume.
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// If the service has no playlist, or has an empty playlist, then just
					// set it equal to the one we started with.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// An explicit track from the launching intent takes priority over pendingAutoPlay.
				// Both are cleared once used so a later reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Redraws the shuffle and repeat icons once the playlist has settled, because the
			// fallback in getShuffleMode and getRepeatMode can read the service when preferences
			// are missing.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. audioService keeps its last reference until onDestroy
			// sets it to null.
			audioServiceBound = false;
		}
	};

	/**
	 * Perform actions when the audio cache service connects or disconnects.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder's reference supplies the cache service. The calls that follow assume it
			// is non-null.
			cacheService = (AudioCacheService) binder.reference.get();
			cacheServiceBound = true;

			// The cache file is selected before the per-playlist cache is merged into it, so the
			// merge has a target.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMergeCache("Audio550754_cache.dat");
			// The sync task receives the activity through a field, not as an execute argument. It
			// reads playlist, cacheService and audioService from it on the worker thread.
			loadTask = new CacheSyncTask();
			loadTask.activity = Audio550754.this;
			loadTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// cacheTask is dropped with the connection because it works through the service that
			// just went away.
			cacheTask = null;
		}
	};

	/**
	 * Blinks the current time while the player is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick applies the current flag and then flips it, so the time label
				// alternates between visible and invisible on every tick of the timer.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Keep updating the seek bar. This runs as a runnable, in the
	 * UI thread, once a second while the audio is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int audioProgress = audioService.getCurrentPosition();
					// -1 from getPosition means no position is known, and the time is then shown
					// as 0:00.
					if (audioProgress != -1) {
						seekBar.setProgress(audioProgress);
						setCurrentTime(TimeFormatter.format(audioProgress));
					} else {
						seekBar.setProgress(audioProgress);
						setCurrentTime("0:00");
					}
					// This runnable reschedules itself one second later only while audio is
					// playing. After a pause or stop it ends, and refreshPlaybackUi starts it
					// again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Format the currently selected track for sharing.
	 * @param item The playlist item to format.
	 * @return The string representing the audio item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Starts empty, so a null item still flows to the listening_to wrapping at the end.
		String shareText = "";
		if (item != null) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			// A worked example: with title "Song", album "Disc" and artist "Band" the text is
			// "Song (Disc, Band)". With only an artist it is "Song (Band)". Present parts are
			// joined with ", " inside one pair of parentheses.
			if ((title != null) && (title.length() > 0)) {
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					// Album comes first when present, then artist, then year. Any missing part is
					// skipped along with its ", " separator.
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				shareText = title;

				// Streams also share their URI.
				if (item.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item.uri;
				}
			} else {
				// Without a title, the URI alone becomes the text. A null or empty URI leaves it
				// empty.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					shareText = item.uri;
				}
			}
		}

		// Whatever was built, including an empty string, is always wrapped in the listening_to
		// format, so the returned text comes from that resource string.
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	private void saveAudioWithPermission(int type, int trackIndex) {
		// The type and track are kept in fields because a permission request or dialog interrupts
		// the flow. onRequestPermissionsResult and onActivityResult read them back. -1 in either
		// field means nothing is pending.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		// Write access to external storage is checked first. If it is already held, the ringtone
		// is set at once in the else branch below.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Dangerous permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before requesting the permission again.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The requestCode is pendingPermissionType, the same type stored
								// above, so onRequestPermissionsResult maps it back to a ringtone
								// kind.
								ActivityCompat.requestPermissions(
										Audio550754.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// The negative button, or any other button value, forgets the
								// pending request so a later result cannot replay it.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				// The dialog only explains the request. The permission is requested only from its
				// positive button.
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				// The requestCode is the CTX_GROUP type itself (1, 2 or 3).
				// onRequestPermissionsResult switches on these values to pick the ringtone type.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Dangerous permission is already granted
			switch (type) {
				case CTX_GROUP_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CTX_GROUP_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CTX_GROUP_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Reached only with the permission already held. The request is finished here, so
			// clear it to stop a later result from replaying it.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Populate the playlist.
	 * @param max The maximum age, in milliseconds, of the saved
	 *            playlist.
	 */
	private void loadPlaylist(long max) {
		// The manager is started as a service with the LOAD action. Its answer comes back as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which is registered
		// only between onStart and onStop, so an answer that arrives while the screen is stopped
		// is not received.
		Intent intent = new Intent("com.mivorio.dev842139.app993124.Audio550754.PlaylistManager.action.LOAD", null,
				this, Audio550754_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", "Audio550754_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.MAX_AGE_MILLISECS", max);
		startService(intent);
	}

	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		// Comment is reset first, so a stream without station info shows no status section rather
		// than the previous track's text.
		trackComment = "";
		// ShoutcastInfo.empty() is compared by reference, so it acts as a shared marker for "no
		// station info".
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String nl = System.getProperty("line.separator");
			String infoText;
			String name = info.getSongTitle();
			if (name.length() > 0) {
				// The station name goes below the track title, separated by a blank line: title,
				// two line separators, then the name.
				trackTitle = item.title + nl + nl + name;
			} else {
				trackTitle = item.title;
			}
			// Any non-zero online value counts as online. Each status line ends with a line
			// separator except the last, giving five lines: status, current and unique listeners,
			// peak, maximum, and bitrate.
			infoText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
			infoText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
			infoText += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
			infoText += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
			infoText += getString(R.string.metadata_bitrate, info.bitrate);
			trackComment = infoText;
		} else {
			trackTitle = item.title;
		}
		// Stream info never supplies artist, album or year. They are blanked so values from an
		// earlier track do not reappear in the dialog.
		trackArtist = "";
		trackAlbum = "";
		trackDetails = "";
		trackUrl = item.uri;
	}

	/**
	 * Forgets the lookup that has ended, so that a recreated screen does not start it again.
	 */
	void resetTrackInfoRequest() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Shows the next track info from its top.
	 */
	void applyTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called with a fetched ShoutcastInfo, or with ShoutcastInfo.empty() from onPrepareDialog when
	 * the stream is known to report none.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clearing the task and item first means onSaveInstanceState no longer saves a fetch in
		// progress, so a recreated activity will not fetch again.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// The dialog work is posted to the handler created with the activity, so it runs on
			// the UI thread whatever thread delivered the result.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog also drops the managed progress dialog, so it is not recreated
					// and shown again after a configuration change.
					removeDialog(PROGRESS_DIALOG);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					// The flag is set before showDialog, so onPrepareDialog fills the views with
					// the fields just written.
					trackInfoAvailable = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Update a view, if there is one, to indicate that shuffle mode
	 * has been turned on or off.
	 * @param shuffleMode The shuffle mode to show.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// The SHUFFLE case keeps whatever drawable the button already has and only recolors it.
		// The other case also swaps in the shuffle icon.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int colorId;

			// Only SHUFFLE uses the accent color. Every other mode, including any future constant,
			// falls to the sequential icon and the plain icon color.
			switch (shuffleMode) {
				case SHUFFLE:
					colorId = accentColor;
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = iconColor;
					break;
			}

			// SRC_IN tints the icon's opaque pixels with the chosen color and leaves transparent
			// pixels clear.
			button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the shuffle mode.
	 * @param shuffleMode The shuffle mode to use.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			// The in-memory list is updated and reshuffled at once, so shown order and playback
			// order agree.
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service list is updated separately because it may be a different instance from the
		// one shown, for example another playlist that is playing.
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// Shuffle the service's playlist too, unless it already holds this playlist's tracks.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null) {
					servicePlaylist.shuffle();
				} else if (!servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// This stores the enum constant's name, which getSavedShuffleMode reads back with
				// valueOf. Renaming a ShuffleMode constant would make valueOf throw on the old
				// stored value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the new mode is stored before the toast appears
				// and before any later getSavedShuffleMode call.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Update a view, if there is one, to indicate that repeat mode
	 * has been turned on, or all songs, or off.
	 * @param repeatMode The mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorId;

			// The final setColorFilter after the switch replaces any filter set inside it, so only
			// colorId decides the tint each mode shows.
			switch (repeatMode) {
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					colorId = accentColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorId = accentColor;
					break;
				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = iconColor;
					break;
			}

			imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the repeat mode.
	 * @param repeatMode The repeat mode to use.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Repeat needs no reordering, so each holder just takes the new value. The service is told
		// even when it holds another playlist.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// This stores the enum name, read back with valueOf in getSavedRepeatMode.
				// Renaming a RepeatMode constant breaks values saved earlier.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Back or an
	 * outside touch goes to onCancelListener instead, so every way out of the dialog has a
	 * handler.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Play state is shown only when the service's playlist is the one on screen. Otherwise the
		// play button stays visible even if some other list is playing.
		playing = playing && isCurrentPlaylistPlaying();
		// The button is looked up lazily, because the buttons come from the inflated controls
		// layout and may be missing.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// Exactly one of play and pause is visible at a time.
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called from CacheSyncTask on a worker thread with a cache item's file name. It resolves the
	 * path through the cache service and checks the file system.
	 */
	private boolean isCachedFileAvailable(String item) {
		// This is false with no cache service or an empty name. The name is resolved to a path
		// only when both are present.
		boolean downloaded = ((cacheService != null) && (item != null) && (item.length() > 0));
		if (downloaded) {
			downloaded = new File(cacheService.getItemPath(item)).exists();
		}
		return downloaded;
	}

	/**
	 * For example, if remoteInfoMessage equals stream URI U, isNewHtml(U) returns false and the
	 * empty info is shown at once. Any other non-null URI returns true and is queried.
	 */
	private boolean isNewHtml(String html) {
		// A null URI is never new. A URI is "new" unless it is the last stream that reported no
		// info, which is then not queried again.
		return (html != null) && (!html.equals(remoteInfoMessage));
	}

	/**
	 * Stores the request the same way saveAudioWithPermission does, then asks the user to open the
	 * system write-settings screen. onActivityResult picks the request back up from the two
	 * pending fields.
	 */
	private void requestWriteSettings(int requestType, int trackIndex) {
		pendingPermissionType = requestType;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's own
						// write-settings switch. It must match the application id.
						writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev842139.app993124"));
						// The result comes back to onActivityResult under
						// REQUEST_SETTINGS_PERMISSIONS.
						startActivityForResult(writeSettingsIntent, REQUEST_SETTINGS_PERMISSIONS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Installs a freshly loaded or expanded list in the service while keeping the service's place
	 * in it. For example, if the service's index 3 no longer points at its current item, which now
	 * sits at index 5 of the new list, indexOfItem returns 5, isValidIndex(5) holds, and the new
	 * list's current index becomes 5.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Clear the playlist's item resource cache.
				Playlist.clearCache();

				// If the service doesn't already hold the displayed playlist, carry its
				// current index over to the new playlist, when both hold the same tracks.
				if (!currentPlaylist.equals(playlist)) {
					// If the service holds a different playlist from the one shown, its position
					// is only carried over when the new list has the same tracks. Otherwise the
					// method returns and the service keeps its own playlist untouched.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if it still points at the item
					// the service reports as current. Otherwise the item is looked up in the new
					// list, first as an item and then by URI. If nothing matches, the index stays
					// -1.
					int currentIndex = currentPlaylist.getCurrentIndex();
					if ((currentIndex == -1) || (!AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
						// Try and match the track the service is actually playing.
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = newPlaylist.indexOfItem(serviceItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// hasIndex filters out -1 and any index beyond the new list's end, so the new
					// list keeps its own current index in those cases.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes over the service's playback state, so the row for a playing
				// or paused track still shows it after the swap.
				newPlaylist.playerState = audioService.getState();
			}

			// This is also reached when the service had no playlist at all, so a first load still
			// reaches the service. Only the early return above skips it.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Show a toast message, to the user.
	 * @param message The message to show. Empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is created and reused, so a quick series of messages replaces the text
			// shown instead of queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int accentColor) {
		// Always make sure that there *is* an accent color
		if (accentColor == -1) {
			int iconThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (iconThemeId != 0) {
				accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemeTextColor(this, iconThemeId));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		// iconColor falls back to the accent color and is replaced by the toolbar theme's accent
		// when that theme exists. The shuffle and repeat indicators use it, and the transport
		// controls and times use accentColor.
		iconColor = this.accentColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeTextColor(this, toolbarThemeId), this.accentColor);
		}

		// Each view is optional in the layout, so every lookup is null-checked before its tint is
		// applied.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	private void setRingtone(int position, int type) {
		// The checks run from the most general to the most specific: storage, then playlist, then
		// item. Streams are refused because there is no file to install, and a ringtone is refused
		// on a device without telephony.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				// An index outside the list gives a null item, which is reported the same way as a
				// missing item.
				AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_TYPE", type);
						// The item, its asset folder and the RingtoneManager type travel to
						// SetRingtoneService. Its outcome returns as RINGTONE_SET or ERROR to
						// SetRingtoneReceiver.
						startService(intent);
					}
				}
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Start the UI for playing a single track.
	 * @param index The 0-based index of the track to play.
	 */
	private void playTrack(int index) {
		// With no playlist the index is not recorded, but the adapter lookup below still decides
		// whether anything plays.
		if (playlist != null) {
			// The playlist's index is moved before the adapter lookup, so the list already marks
			// the chosen track when the service starts.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter's row at index decides whether anything plays. With no adapter, or no item
		// at that row, no intent is sent.
		AudioItem selectedItem = (AudioItem) (adapter != null ? adapter.getItem(index) : null);
		if ((selectedItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			// The action name comes from the service instance, and the intent targets its concrete
			// class. TRACK_INDEX is the same index the playlist was just moved to.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app993124.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached view makes the next setTrackTitle look the view up again.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind it.
			// audioServiceBinding stops onStart from binding a second time meanwhile.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Already bound, so the controls are redrawn now instead of waiting for a
				// connection callback.
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getAnalyticsEventName() {
		// This yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type) {
		int stringResId;

		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are valid. Any other type throws, so the
				// callers pass one of those three.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringResId);
	}

	private void setTrackTitle(String title) {
		// statusText keeps the last title even when no view exists. It is saved in
		// onSaveInstanceState and compared against the "no track" string elsewhere.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Start expanding the automatic playlist in the playlist manager.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app993124.Audio550754.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio550754_PlaylistManager.class);
		// The builder carries only settings and identity here. The tracks come from the four
		// resource arrays named in the extras below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// This id must match the one used in onCreate, so the expanded list is recognised as the
		// same playlist.
		builder.id = "Audio550754/playlist_1";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The playlist definition is passed to the manager through this static slot before the
		// service is started. Extras carry only the resource ids and the file name.
		Audio550754_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550754_track_files);
		intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550754_track_titles);
		intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550754_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550754_track_types);
		intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", "Audio550754_playlist.json");
		// Expansion saves the list itself, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh spinner keeps running until PLAYLIST_EXPANDED arrives or an ERROR broadcast
		// with ERROR_EXPANDING collapses it.
		expandRefreshAction();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and later only handed the new playlist, which keeps the
		// RecyclerView's adapter instance.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550754);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll is restored on every refresh, from the index stored by onPause or by the refresh
		// menu action.
		restoreListScroll();

		if ((playlist != null) && (audioService != null)) {
			// Auto-play starts only when the service is active, or is paused on a different
			// playlist. An explicit track index is used up here even when it was not played.
			if (autoPlayTrackIndex >= 0) {
				// For example, with the service paused on a different playlist, alreadyPlaying is
				// false and the track plays. When it is paused on this playlist, nothing starts,
				// so the user's pause is kept.
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!alreadyPlaying))) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (pendingAutoPlay) {
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!alreadyPlaying))) {
					playTrack(0);
				}
			} else {
				// With nothing pending, this returns early and skips the reset below.
				return;
			}

			pendingAutoPlay = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file, apart from the activity's own
		// preferences that hold the scroll position and player state.
		return getSharedPreferences("com.mivorio.dev842139.app993124.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		// The saved value falls back to OFF, so getSavedRepeatMode returns null only when no
		// preferences object is available. Only then are the playlist, then the service, then OFF
		// consulted.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

		// As with repeat mode, the saved value defaults to SEQUENTIAL, and this chain applies only
		// when preferences are unavailable.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored name that matches no RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeat);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException for a stored name that matches no
			// ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
		}

		return shuffleMode;
	}

	/**
	 * Restore the list scroll position.
	 */
	private void restoreListScroll() {
		// Scroll position lives in the activity's own preferences, not in the shared file from
		// getPrefs().
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}

	/**
	 * Save the list scroll position.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example while the list is empty or mid-layout.
			// It is stored as 0 so the restore scrolls to the top.
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						// The playback state and current track are saved in the same commit as the
						// scroll index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgress() {
		// Used by the Stopped broadcast. The seek bar is looked up if onStop dropped it, and the
		// time is reset even when no seek bar exists.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean isCurrentPlaylistPlaying() {
		// It checks only that the service holds this playlist, not whether anything is playing. A
		// paused or stopped service holding the same list still returns true.
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 there is no user-grantable write-settings switch, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE
		// hides or refuses the ringtone option.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		// A read-only mount reports a different state string, so it counts as not mounted and
		// setRingtone refuses.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void expandRefreshAction() {
		boolean doit = true;
		if (refreshMenuItem != null) {
			// Expand the refresh action
			MenuItemCompat.expandActionView(refreshMenuItem);
			doit = false;
		}
		// If the menu doesn't exist yet, expand it once the menu is created.
		progressWhenReady = doit;
	}

	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			// Collapse the refresh action
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, so a menu created later does not start a
		// spinner.
		progressWhenReady = false;
	}

	/**
	 * Redraws every playback control from the service's current state. It runs on connect, on
	 * start, on the Playing broadcast and after a load, so it must tolerate a null service and a
	 * missing seek bar.
	 */
	void refreshPlaybackUi() {
		// The seek bar is looked up every time because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			// When the service holds another playlist, or none, the controls reset to an idle "no
			// track" state. The list is redrawn so no row still shows as playing.
			if ((audioService == null) || (!isCurrentPlaylistPlaying())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// setMax comes before setProgress, so the position set below falls within the
					// new range.
					seekBar.setMax(audioService.getDuration());
					// The service title is taken only when no title is shown yet or the
					// placeholder is showing. Error messages and stream text set from broadcasts
					// are kept.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					position = audioService.getDuration();
					if (position != -1) {
						setTotalTime(TimeFormatter.format(position));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// This restarts the once-a-second progressUpdater, which stops itself when
						// playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A fresh listener is attached on each call and replaces the previous one, so
				// listeners do not pile up.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int position, boolean isFromUser) {
						// Only user drags seek. Progress set by code, from progressUpdater or
						// broadcasts, also fires this listener and must not seek.
						if (isFromUser) {
							if (audioService != null) {
								// Seeking applies only to this activity's own playlist, but the
								// shown time follows the drag either way.
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(position);
								}
								setCurrentTime(TimeFormatter.format(position));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Save the current playlist.
	 */
	private void savePlaylist() {
		// The manager writes the playlist held in its static slot to the named file. The intent
		// carries no playlist data.
		Intent intent = new Intent("com.mivorio.dev842139.app993124.Audio550754.PlaylistManager.action.SAVE", null,
				this, Audio550754_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", "Audio550754_playlist.json");
		// The playlist to save is passed through the manager's static slot. The intent carries
		// only the file name.
		Audio550754_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			// Visibility is restored after stopping, so the time is not left hidden mid-blink.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void previousTrack() {
		// While this playlist is in the service, the service moves tracks. Otherwise only the
		// local cursor moves and the rows are redrawn.
		if (isCurrentPlaylistPlaying()) {
			// The service's previous action chooses the track itself. The local branch only moves
			// the playlist's cursor so the highlighted row changes.
			Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			startService(serviceIntent);
		} else if (playlist != null) {
			playlist.previous();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void nextTrack() {
		if (isCurrentPlaylistPlaying()) {
			Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			startService(serviceIntent);
		} else if (playlist != null) {
			// Without this list in the service, only the cursor moves and nothing plays. The rows
			// are redrawn to show the new current track.
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handle a click on a playlist item.
	 * @param position The selected item's position.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid position or a missing playlist adds nothing to the menu.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Each menu item's id is the track position. onContextItemSelected reads it back
				// with getItemId, and the group id selects the action.
				menu.add(CTX_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with telephony. setRingtone refuses
			// the same case.
			if (ringtoneMenuEnabled && hasCellularPhone()) {
				menu.add(CTX_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CTX_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CTX_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CTX_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Download entries depend on the shared cache map. A downloaded file offers delete, a
			// queued or running download offers cancel, and anything else offers both download
			// choices. Reset progress is added for every cacheable item.
			if ((item != null) && item.isCacheable()) {
				CacheItem.CacheState cacheState = AudioCacheMap.getSharedCacheItem(item.uri).state;
				if (AudioCacheMap.getDownloadedFile(item.uri) != null) {
					menu.add(CTX_GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
				} else if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
					menu.add(CTX_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(CTX_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(CTX_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				}
				menu.add(CTX_GROUP_PROGRESS_RESET, position, 0, R.string.audio_context_menu_reset_progress);
			}
			// Both play groups call playTrack. The group only records whether the item is a live
			// stream.
			menu.add(((item != null) && item.source.isLiveStream()) ? CTX_GROUP_PLAY_STREAM : CTX_GROUP_PLAY_LOCAL, position, 0, R.string.audio_context_menu_play);
			menu.add(CTX_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
			menu.add(CTX_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio550754_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens are named in a resource array rather than in code.
		String parentClasses[] = getResources().getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable = parentChecker.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETTINGS_PERMISSIONS) {
			if (canWriteSettings()) {
				// The settings screen reports nothing useful in resultCode, so the permission is
				// checked again with canWriteSettings(). The save only resumes if a type and track
				// are still pending from requestWriteSettings.
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					// This re-enters the storage permission step. The stored type becomes the
					// requestCode if that permission is still missing.
					saveAudioWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int resId = view.getId();
			if (resId == R.id.play) {
				if (audioService != null) {
					// Play hands this screen's list to the service before starting, so the button
					// plays this list even when the service held another.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, track 0 is requested.
					intent.putExtra("com.mivorio.dev842139.app993124.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (resId == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (resId == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (resId == R.id.prev) {
				previousTrack();
			} else if (resId == R.id.next) {
				nextTrack();
			} else if (resId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (resId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back
				// to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		// -1 is the id of items not created by populateContextMenu. Those go straight to super.
		if (id != -1) {
			int groupId = menuItem.getGroupId();
			// Track info is handled first and is always consumed, even when the position has no
			// item.
			if (groupId == CTX_GROUP_INFO) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						trackInfoItem = item;
						// The fetch itself starts in onPrepareDialog for PROGRESS_DIALOG, which
						// reads trackInfoItem.
						showDialog(PROGRESS_DIALOG);
					}
				}
				return true;
			}

			switch (groupId) {
				case CTX_GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						// Write settings comes before storage permission. With it already granted,
						// the storage step runs now. Otherwise requestWriteSettings starts the
						// flow and onActivityResult continues it.
						if (canWriteSettings()) {
							saveAudioWithPermission(CTX_GROUP_RINGTONE, id);
						} else {
							requestWriteSettings(CTX_GROUP_RINGTONE, id);
						}
					}
					break;
				case CTX_GROUP_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							saveAudioWithPermission(CTX_GROUP_NOTIFICATION, id);
						} else {
							requestWriteSettings(CTX_GROUP_NOTIFICATION, id);
						}
					}
					break;
				case CTX_GROUP_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							saveAudioWithPermission(CTX_GROUP_ALARM, id);
						} else {
							requestWriteSettings(CTX_GROUP_ALARM, id);
						}
					}
					break;
				case CTX_GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(id);
							if (item != null) {
								String shareText = buildNowPlayingText(item);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case CTX_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if ((item != null) && (item.isCacheable()) && (!item.source.isLiveStream())) {
							// Set it up to be autoplayed when the download is done.
							int nextRequestCode = RequestCodes.next();
							// itemPlaylist is playlist, which the enclosing check already found
							// non-null, so its id is always added to the play intent.
							Playlist itemPlaylist = playlist;
							String title = item.title;

							Intent playIntent = new Intent("com.mivorio.dev842139.app993124.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev842139.app993124.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
							if (itemPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYLIST_ID", itemPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYLIST_MANAGER_PREFIX", Audio550754_PlaylistManager.getPrefix());
							// An empty or null title is left out of the play intent.
							if ((title != null) && (!title.isEmpty())) {
								playIntent.putExtra("com.mivorio.dev842139.app993124.extra.TITLE", title);
							}
							Intent loadIntent = Audio550754_PlaylistManager.createLoadIntent(this, "Audio550754_playlist.json");
							// This is a separate nextCode() call, so the load intent never shares
							// a request code with the play intent above.
							playIntent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							// The cache service fires this once the download finishes. Its extras
							// carry enough (track index, playlist id, manager prefix, load intent)
							// for the player to start even if this activity has gone.
							PendingIntent resultPendingIntent = PendingIntent.getService(this, nextRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (resultPendingIntent != null) {
								// When the cache service is bound, it is called directly.
								// Otherwise the same download is sent as an intent that starts the
								// service.
								if (cacheService != null) {
									// The intent path below sends the same request as the DOWNLOAD
									// action, with AUTOPLAY true and the same PendingIntent as
									// AUTOPLAY_INTENT.
									cacheService.startDownload(item.uri, false, true, resultPendingIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev842139.app993124.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY_INTENT", resultPendingIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CTX_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if ((item != null) && (item.isCacheable()) && (!item.source.isLiveStream())) {
							// Without a bound cache service, the DOWNLOAD action starts the
							// service with AUTOPLAY false. With one, downloadFile is called
							// directly.
							if (cacheService == null) {
								Intent intent = new Intent("com.mivorio.dev842139.app993124.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.downloadFile(item.uri);
							}
						}
					}
					break;
				case CTX_GROUP_CANCEL_DOWNLOAD:
					// Cancel needs the bound service. Without it the selection is still consumed,
					// but nothing happens.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				case CTX_GROUP_PLAY_STREAM:
				case CTX_GROUP_PLAY_LOCAL:
					playTrack(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case CTX_GROUP_PAUSE:
					// Pause and stop act only on the row the service has loaded from this list. On
					// any other row they do nothing, but still consume the selection.
					if ((audioService != null) && (playlist != null)
							&& (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case CTX_GROUP_STOP:
					if ((audioService != null) && (playlist != null)
							&& (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case CTX_GROUP_PROGRESS_RESET:
					// Reset needs the service even for tracks it has not loaded, because the check
					// for the loaded track reads its playlist.
					if ((audioService != null) && (playlist != null)) {
						boolean handled = false;
						// The track is loaded in the service, so the service seeks to 0 along with
						// the cached progress. For other tracks only the cached progress is reset.
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
							// The track is the one loaded in the service, so reset it there too.
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(id), 0);
							}
							handled = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(id), 0);
							handled = true;
						}

						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CTX_GROUP_DELETE_DOWNLOAD:
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							// Delete mirrors download. Without a bound service the DELETE action
							// starts the service, and with one deleteCachedFile is called
							// directly.
							if (cacheService == null) {
								Intent intent = new Intent("com.mivorio.dev842139.app993124.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", item.uri);
								startService(intent);
							} else {
								cacheService.deleteCachedFile(item.uri);
							}
						}
					}
					break;
				default:
					// Groups this screen did not create go to super.
					return super.onContextItemSelected(menuItem);
			}

			// Every handled group returns true, whether or not its action did anything.
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for onStart and onStop, which register and unregister the three receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio550754_activity_title);

		// The stub is inflated first, so views from the music_controls layout exist for the
		// lookups below.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id from its own root instead of taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Changes to the list's contents then do not resize the RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The label id is read only while the field still holds its starting -1.
		if (appNameResId == -1) {
			appNameResId = AppNameProvider.getAppNameId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// A track-info dialog is also restored when only a fetch was in progress, shown by a
			// saved trackInfoItem. In that case the playlist loads with no age limit below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoAvailable = restoringTrackInfo;
			remoteInfoMessage = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackDetails = savedInstanceState.getString("TrackInfoYear");
			trackComment = savedInstanceState.getString("TrackInfoShoutcast");
			trackUrl = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The saved title is shown at once, before the service connects and can supply its
				// own text.
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the intent asked for no particular track.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// pendingAutoPlay is reset here, so on this path automatic playback rests on
		// autoPlayTrackIndex.
		pendingAutoPlay = false;

		// If the manager is already loading, a second load is not started. The result arrives
		// through PlaylistManagerReceiver.
		if (!Audio550754_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio550754_track_types, R.array.Audio550754_track_files);
			if (playlistExpandable) {
				// If the list is expandable, then we'll have the refresh action,
				// and we'll get the list from the playlist manager.
				needRefreshAction = true;
				// 60 × 60 × 24 × 1000 = 86,400,000 ms, so a saved playlist up to one day old is
				// accepted. 0 is passed when a track-info dialog is being restored.
				loadPlaylist((!trackInfoAvailable && !restoringTrackInfo) ? 60L * 60 * 24 * 1000 : 0L);
			} else {
				// A non-expandable list is built straight from the four resource arrays and shown
				// at once, with no round trip through the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio550754/playlist_1";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio550754_track_files,
						R.array.Audio550754_track_titles,
						R.array.Audio550754_track_descriptions,
						R.array.Audio550754_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// A playlist that the manager holds already is shown until its broadcast comes.
			if (Audio550754_PlaylistManager.getCurrentPlaylist() != null) {
				// getCurrentPlaylist is read twice. A later broadcast from the manager replaces
				// whatever is shown here.
				playlist = Audio550754_PlaylistManager.getCurrentPlaylist();
				refreshPlaylistView();
			}
			// If we were recreated while loading, read whether the list is
			// expandable from the playlist definition.
			if (savedInstanceState == null) {
				// Saved state already holds these flags, so they are computed from the track
				// arrays only on a fresh start.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio550754_track_types, R.array.Audio550754_track_files);
			}
			// A screen recreated mid-expansion restarts the spinner, or defers it until the menu
			// exists.
			if (Audio550754_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}

		// Make the volume buttons adjust the music stream, even when the player's stopped.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The display can be null, in which case displayRotation keeps -1.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Always make sure that there *is* an accent color
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both closing paths clear the flag, so the dialog is not reshown
								// after recreation.
								trackInfoAvailable = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								trackInfoAvailable = false;
							}
						})
						.create();
				break;
			case PROGRESS_DIALOG:
				// The dialog stays indeterminate, because the fetch reports no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and forgets its item, so no dialog
						// opens when a late result arrives.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				// The share item is forced into the toolbar with its own icon.
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// refreshMenuItem is set only when the refresh action is kept. A null value tells
			// expandRefreshAction to defer.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// The blinker is stopped directly here, without the view check stopBlinking applies.
		blinker.stop();
		// A running fetch is cancelled so its result cannot open a dialog on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		// Nulling the service makes late callbacks and receivers see no service.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				// Scroll is saved before expanding, so the rebuilt list reopens at the same row.
				saveListScroll();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat changes from the menu apply only with a playlist. Otherwise consumed
				// stays false and super receives the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.share:
				String shareText = "";
				// A prepared service supplies the text. Otherwise the list's current item is
				// formatted. For example, service text "Song" for a remote item gives the
				// listening_to text for "Song", a space, then its URI.
				if ((audioService != null) && (audioService.isPrepared())) {
					String title = audioService.getNowPlayingText();
					if (title != null) {
						// The "no track" placeholder is never shared as a title.
						if ((title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
							shareText = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(currentItem);
				}
				// With nothing to share, the app's name is used, so the share text is never empty.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// consumed stays false, so super also sees the shuffle item after the mode has
				// been applied.
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				consumed = true;
				break;
		}

		// Handled items skip super through the short circuit. Unhandled ones, including the
		// shuffle items, reach it.
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll position, player state and current track even if
		// the process is later killed.
		saveListScroll();
		// This flag is set in onRetainCustomNonConfigurationInstance and cleared on every pause.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// This runs on every showDialog for the id, so fields written since the last showing are
		// applied each time the dialog opens.
		if (id == DIALOG_TRACK_INFO) {
			if ((trackInfoAvailable) && (trackInfoView != null)) {
				boolean hasValue;

				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String titleText;
					if ((trackTitle != null) && (trackTitle.length() > 0)) {
						titleText = trackTitle;
					} else {
						titleText = getString(R.string.track_has_no_title);
					}
					titleView.setText(titleText);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section has a heading, a rule and a text view. It is shown only
				// when its value is non-empty, and is otherwise collapsed with GONE so no blank
				// gap remains.
				hasValue = (trackArtist != null) && (trackArtist.length() > 0);
				if (hasValue) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				// Album section, shown from trackAlbum.
				hasValue = (trackAlbum != null) && (trackAlbum.length() > 0);
				if (hasValue) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				// Year section, filled from trackDetails.
				hasValue = (trackDetails != null) && (trackDetails.length() > 0);
				if (hasValue) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackDetails);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				// The shoutcast section shows trackComment, the multi-line stream status built in
				// fillTrackInfo.
				hasValue = (trackComment != null) && (trackComment.length() > 0);
				if (hasValue) {
					if (scHeading != null) {
						scHeading.setVisibility(View.VISIBLE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.VISIBLE);
					}
					if (scView != null) {
						scView.setText(trackComment);
						scView.setVisibility(View.VISIBLE);
					}
				} else {
					if (scHeading != null) {
						scHeading.setVisibility(View.GONE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.GONE);
					}
					if (scView != null) {
						scView.setVisibility(View.GONE);
					}
				}

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
				// The description section shows trackUrl. Only this branch applies the saved
				// scroll, so a dialog without a URI opens at the top.
				hasValue = (trackUrl != null) && (trackUrl.length() > 0);
				if (hasValue) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descView != null) {
						descView.setText(trackUrl);
						descView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll restore is posted so that it runs after the new
							// description text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descView != null) {
						descView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			// The item is copied to a final local for the callbacks. trackInfoItem is written back
			// in each branch, so it stays non-null while a task runs and is saved on recreation.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// Streams that previously reported no info skip the network and show the empty
					// dialog at once.
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						// The task is stored so that cancelling the progress dialog, or onDestroy,
						// can stop it.
						RemoteInfoTask shoutcastTask = new RemoteInfoTask(new Audio550754_StreamInfoCallback(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						// This stream had no info before, so show that it's still blank.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					Audio550754_TrackInfoCallback listener = new Audio550754_TrackInfoCallback(this, item);
					// Assets are read locally through a file descriptor. Other non-stream items go
					// through RemoteTagsTask with their URI.
					if (item.isAsset()) {
						AssetTagsTask assetTask = new AssetTagsTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// For example, folder "audio" and uri "track.mp3" open the asset
							// "audio/track.mp3". A null or empty folder leaves the uri as it is.
							if ((folder != null) && (!"".equals(folder))) {
								uri = folder + "/" + uri;
							}

							// openFd throws IOException when the asset cannot be opened by
							// descriptor, for example when it is compressed. The catch below
							// handles that.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch (IOException e) {
							// A failed asset open ends the fetch, and the track is shown with
							// its own title only.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio550754_BasicTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteTagsTask remoteTask = new RemoteTagsTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// Without an item to fetch, an error runnable is posted in place of the dialog.
				handler.post(new Audio550754_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				// The checked submenu entries follow the saved modes each time the menu is shown.
				int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subItem = submenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the default, so any mode other than the two named ones checks the off
				// entry.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = submenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Request codes arriving here are the CTX_GROUP values, because
			// saveAudioWithPermission passes its type as the requestCode.
			case CTX_GROUP_RINGTONE:
				// An empty grantResults, as when the request is interrupted, counts as a denial
				// and sets nothing.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CTX_GROUP_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CTX_GROUP_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not, including codes
		// passed on to super.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			// The playlist manager's saved status decides the action. EXPANDED expands again,
			// SAVED reloads with a one-day maximum age, and any other status leaves the list as it
			// is.
			AdHelper.refresh();

			PlaylistStatus status = Audio550754_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(60L * 60 * 24 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			// A fetch in progress is saved, so onCreate can restore the dialog and the progress
			// dialog can fetch again.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", remoteInfoMessage);
		outState.putBoolean("ShowingTrackInfo", trackInfoAvailable);
		// Scroll is read from the live view only while the dialog is up. trackInfoScrollY is
		// updated along with the bundle.
		if ((trackInfoAvailable) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// The text fields are saved every time, null or not, so a restore mirrors this instance
		// exactly.
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackDetails);
		outState.putString("TrackInfoShoutcast", trackComment);
		outState.putString("TrackInfoDescription", trackUrl);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding to the audio service creates it if it isn't running yet.
		if ((!audioServiceBound) && (!audioServiceBinding)) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev842139.app993124.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			// The cache service is bound with a plain intent. Its connection selects the cache
			// file, merges, and starts CacheSyncTask.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only while their field is null. onStop unregisters them and
		// sets each field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993124.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app993124.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app993124.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app993124.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app993124.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app993124.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993124.Audio550754.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app993124.Audio550754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app993124.Audio550754.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app993124.Audio550754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app993124.Audio550754.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Views may reflect a service state that changed while the activity was stopped, so they
		// are refreshed at once.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// The expandable list is saved unless the manager is already saving it.
			if (!Audio550754_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (loadTask != null) {
			// The sync task is cancelled before the cache service is unbound, so its loops stop
			// instead of working through a released service.
			loadTask.cancel(true);
			loadTask = null;
		}
		// Unbinding clears both flags, so the next onStart binds again.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These view references are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		collapseRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int navColor, int accentColor) {
		// -1 means no navigation color was found, and the controls background stays as it is.
		if (navColor != -1) {
			toolbarColor = navColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// accentColor may be -1, in which case applyToolbarColors derives it from the toolbar
		// theme.
		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev842139.app993124.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * This class allows communication between the {@link Audio550754_PlaylistManager} and
	 * this activity, when both are running in the same process.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * @param context ignored.
		 * @param intent  contains information about the broadcasting {@link Audio550754_PlaylistManager}.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app993124.Audio550754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean autoplay = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// This is evaluated against the playlist that was shown before the loaded one
					// replaces it below, so keep it above that assignment. It is true only when
					// audioService is non-null, which is why the later audioService.setPlaylist
					// call needs no null check.
					autoplay = (servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist));
				}

				// Modes are read before the loaded list replaces playlist, so when preferences are
				// unavailable, the fallback reads the old list's modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio550754_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list takes the saved repeat and shuffle modes rather than
					// whatever it was saved with.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergePlaylist runs before the adapter refresh, so the service and the rows
					// agree on the current track.
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// The loaded list, now carrying the saved modes, is written back at once.
					savePlaylist();

					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && (isCurrentPlaylistPlaying())) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev842139.app993124.Audio550754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist, a fresh expansion from the track arrays is started.
				expandPlaylist();
			} else if ("com.mivorio.dev842139.app993124.Audio550754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoplay = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// The same test as in PLAYLIST_LOADED, made before the list is replaced.
					autoplay = (servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio550754_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager supplied no list.
				collapseRefreshAction();
			} else if ("com.mivorio.dev842139.app993124.Audio550754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev842139.app993124.Audio550754.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name. Only ERROR_EXPANDING needs action here,
				// which is stopping the refresh spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not in
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the {@link AudioCacheService}.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * This class allows communication between the {@link AudioService} and this activity,
	 * when both are running in the same process.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * @param context ignored.
		 * @param intent contains information about the broadcasting {@link AudioService}.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about some other playlist are ignored, so they cannot change this
			// screen's controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev842139.app993124.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
				// A null stateName makes valueOf throw NullPointerException, and an unknown name
				// throws IllegalArgumentException, so the service must always send a valid state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing shows the pause button and resets the time to 0:00 before any
						// audio plays.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Don't clear the "no track" text, only a track title.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// refreshPlaybackUi restarts the once-a-second progress updater and
						// re-reads the duration and title.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}

				// Rows are redrawn after every state change, so the playing or paused marker
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev842139.app993124.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0 when absent, so the bar jumps to the start.
					int position = intent.getIntExtra("com.mivorio.dev842139.app993124.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev842139.app993124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.NOW_PLAYING_TEXT");
				if ((title != null) && (title.length() != 0)) {
					// While stopped, new text only replaces the placeholder. A real title is
					// blanked instead. Empty or missing text shows the "no track" placeholder.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							title = "";
						}
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev842139.app993124.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev842139.app993124.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.ERROR_MESSAGE");
				if (message != null) {
					// Error text replaces the title, and refreshPlaybackUi keeps it there until a
					// placeholder or a new title overwrites it.
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings the cache service's item states in line with the playlist and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The connection sets this before execute. It must be non-null when doInBackground runs.
		 */
		Audio550754 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistChanged = false;
			// This runs on a worker thread and reads the activity's fields directly. The loops
			// stop early once the task is cancelled.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean wifiConnected = NetworkSettings.isStorageAvailable();
				// Both network checks are read once per run, not once per item.
				boolean useCellularNetwork = NetworkSettings.canDownload();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist, AudioItem.empty() stands in for the current item, so
					// the current-track marking below is skipped.
					AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String itemUrl = playlistItem.uri;
							boolean sameItem = playlistItem.isSameTrack(currentItem);
							if (activity.cacheService.containsItem(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
								if (cacheItem.pinned) {
									// A cached file counts as present only while wifi is
									// connected. Without wifi, pinned items are unpinned and
									// finished downloads are reset.
									boolean fileExists = ((wifiConnected) && (activity.isCachedFileAvailable(cacheItem.fileName)));
									if (!fileExists) {
										// Unpin items whose files don't exist.
										activity.cacheService.setItemFlag(itemUrl, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = ((wifiConnected) && (activity.isCachedFileAvailable(cacheItem.fileName)));
									if (fileExists) {
										// Pin existing downloads.
										activity.cacheService.setItemFlag(itemUrl, true);
									} else {
										// Downloads whose files are missing are reset.
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}

									// Either outcome changes the item, so the list is marked for
									// redraw.
									playlistChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// When cellular data is allowed, queued remote non-stream items
								// are sent for download.
								if ((useCellularNetwork) && (state == CacheItem.CacheState.QUEUED)) {
									if ((playlistItem.isCacheable()) && (!playlistItem.source.isLiveStream())) {
										activity.cacheService.downloadFile(playlistItem.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!sameItem))) {
									// An item marked as playing that isn't the current track is stopped.
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The current track's state is written after the cache checks, so it
							// wins over a STOPPED set above.
							if ((samePlaylist) && (sameItem)) {
								// Mark the current track with the player's state.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
									}
									playlistChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player, only pin state is reconciled. No item is marked as playing
					// or stopped.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String itemUrl = playlistItem.uri;
							if (activity.cacheService.containsItem(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
								if (cacheItem.pinned) {
									boolean fileExists = ((wifiConnected) && (activity.isCachedFileAvailable(cacheItem.fileName)));
									if (fileExists) {
										// A pinned item whose file is found is left alone and does
										// not mark the list as changed.
										continue;
									}
									// Unpin items whose files don't exist.
									activity.cacheService.setItemFlag(itemUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean fileExists = ((wifiConnected) && (activity.isCachedFileAvailable(cacheItem.fileName)));
									if (fileExists) {
										// Pin existing downloads.
										activity.cacheService.setItemFlag(itemUrl, true);
									} else {
										// Downloads whose files are missing are reset.
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}
								// Reached after unpinning an item with a missing file, or after
								// handling a DOWNLOADED item, so either case asks for a redraw.
								playlistChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			// A true result makes onPostExecute redraw the list. Nothing is redrawn after
			// cancellation.
			return playlistChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean) result;

			// doInBackground always returns a boxed boolean, so the unboxing here never meets
			// null.
			if ((!isCancelled()) && (changedResult) && (activity.recyclerView != null)) {
				// Make sure that the list is redrawn.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
