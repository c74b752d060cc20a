/*
 * Runs a playlist screen: it shows the tracks in a RecyclerView and drives a bound player service
 * (AudioService) and a bound cache service (AudioCacheService). onCreate either builds the
 * playlist from resource arrays or asks Audio550765_PlaylistManager to load or expand it, and the
 * manager replies through local broadcasts that PlaylistManagerReceiver turns into the shared
 * playlist field. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them in the reverse order. Taps, buttons and context-menu entries become
 * intents to the player or cache service, and the player's state broadcasts update the seek bar,
 * title, time labels and play/pause buttons. Shuffle and repeat modes are kept in
 * SharedPreferences, and a track-info dialog is fed by background metadata tasks that call back
 * into showTrackInfo.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity passes itself to PlaylistAdapter as the item-click and context-menu listener, and
 * is also the click listener for the transport and mode buttons. Most of its state is plain
 * fields, read and written on the UI thread, except where CacheSyncTask reads them from its worker
 * thread.
 */
public class Audio550765 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet looked up; onCreate fills it once from AppNameProvider, and the share
     * actions use it for the fallback text when no track can be described.
     */
    int appNameId = -1;

    /**
     * A static checker shared by every instance of this screen; isParentReachable asks it whether
     * the "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
        /**
         * True when Playlist.isExpandable reports that the track resources must be expanded by the
         * playlist manager. It survives recreation in the saved state and decides whether
         * onRestart reloads and whether onStop saves the playlist.
         */
        private boolean playlistExpandable;
        /**
         * When true, the next service connection or refreshPlaylistView starts track 0. onCreate
         * sets it false, and each path that acts on it clears it, so a later bind does not restart
         * playback.
         */
        private boolean refreshOnBind;
        /**
         * Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is torn
         * down for a configuration change, and reset in onPause.
         */
        private boolean configChanging;
        /**
         * The refresh action item, or null while the options menu has not been built or when the
         * refresh action was removed from it.
         */
        private MenuItem refreshMenuItem;
        /**
         * Records that the refresh animation was asked for while refreshMenuItem did not exist
         * yet; onCreateOptionsMenu starts it once the item is there. Saved across recreation as
         * "StartProgressWhenActionReady".
         */
        private boolean refreshSpinning;
        /**
         * Whether the options menu keeps the refresh action; set when the playlist is expandable
         * and restored from the saved state.
         */
        private boolean needRefreshAction;
    private static boolean enabledByDefault = true;
    private TextView titleView;
    private String currentTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * True while the track-info dialog is on screen. The dialog's OK and cancel handlers clear it;
     * onSaveInstanceState stores it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Dialog ids for the managed showDialog API; onCreateDialog builds and onPrepareDialog fills
     * the dialog for each id. They are a separate number space from the context-menu group ids
     * below.
     */
    static final int AUDIO_TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState reads it from the live
     * ScrollView, and onPrepareDialog scrolls back to it; showTrackInfo and prepareTrackInfoDialog
     * reset it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. onPrepareDialog hides the heading, separator and text
     * of a row whose value is null or empty, so an empty string here removes that row rather than
     * showing a blank line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info lookup is running. It is saved as the "GettingTrackInfo" parcelable, so
     * a recreated activity shows the progress dialog and starts the lookup again; clearTrackInfo,
     * showTrackInfo and a cancel reset it to null.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * A stream uri whose info is not fetched again: isTrackStatusChanged reports false for it, so
     * onPrepareDialog shows basic info at once. The volatile modifier makes a write from another
     * thread visible to the UI thread. Saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart tests both so it does not bind twice while a connection is pending. onStop
     * unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The file name the playlist manager loads, saves and expands into; the same name goes into
     * the pending load intent of the download-and-play entry.
     */
    private static final String PLAYLIST_FILENAME = "Audio550765_playlist.json";
    /**
     * Preferences file for the shuffle and repeat modes. The list scroll position and player state
     * go to getPreferences instead, which is a separate per-activity file.
     */
    private static final String PLAYER_PREFS_NAME = "com.mivorio.dev842139.app993124.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Id given to every playlist built on this screen, both from resources in onCreate and as the
     * empty shell in expandPlaylist, so that isSamePlaylist can relate this screen's playlist to
     * the copy held by the player service.
     */
    private static final String PLAYLIST_ID = "Audio550765/playlist_3";
    /**
     * Bound cache service, set in cacheConnection.onServiceConnected. Several context-menu actions
     * fall back to a startService intent when this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheClient cacheClient;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Reconciles cache states with the files on disk; started on each cache connection and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Flags that decide which context-menu and toolbar entries appear; the handlers check them
     * again before acting.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Request codes for setting a track as ringtone, notification or alarm sound. They are passed
     * to ActivityCompat.requestPermissions and come back in onRequestPermissionsResult, where they
     * select the RingtoneManager type.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_ALARM_SOUND_REQUEST = 3;
    /**
     * Context-menu group ids. Each entry's group id selects the action and its item id carries the
     * track position. Groups 11 to 19 are plain numbers used in onCreateItemContextMenu and
     * onContextItemSelected alike; a new group id must not clash with them.
     */
    private static final int CONTEXT_MENU_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ID_ALARM = 3;
    private static final int CONTEXT_MENU_ID_SHARE = 4;
    private static final int CONTEXT_MENU_ID_DIALOG = 6;
    /**
     * -1 means no request is pending. requestStoragePermission and requestWriteSettingsPermission
     * store the track index and request code here, because the answer arrives later in
     * onRequestPermissionsResult or onActivityResult, which do not receive the track.
     */
    private int pendingTrackIndex = -1;
    private int permissionRequestCode = -1;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult resumes the pending request when it sees this code.
     */
    private static final int RINGTONE_REQUEST_CODE = 50;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Toolbar swatch colour, stored by onToolbarSwatchReady and painted on the music controls.
     */
    private int toolbarColor;
    /**
     * Tint of the shuffle and repeat icons when their mode is off. applyColorTheme replaces this
     * start value in onCreate and again in onToolbarSwatchReady.
     */
    private int activeTint = -536870913;
    /**
     * One toast is reused by showToast, so quick repeated taps replace the text of the visible
     * toast instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Tint of the transport buttons, the time labels and the title, and of the mode icons when
     * their mode is on; applyColorTheme replaces this start value.
     */
    private int defaultTint = -536870913;
    private LocalBroadcastManager localBroadcast;
    /**
     * Track index from the "AutoPlayTrack" extra of the starting intent, -1 for none. The first of
     * onServiceConnected and refreshPlaylistView that has both a playlist and a service plays it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service. On connect it shows the current state, reconciles the
     * service's playlist with this screen's, and then acts on a pending auto-play or refresh
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to its service; the cast assumes the bound service is
            // an AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            // Show the current state; the service may have stopped in the background before we bound to it.
            refreshPlaybackUi();

            // A local copy gives the checks below one consistent view of the field.
            AudioService audioService = Audio550765.this.audioService;
            // A paused service on this playlist makes the current time blink, the same cue the
            // Paused broadcast gives, because no broadcast repeats the state for a newly bound
            // screen.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    BlinkTimer blinkTimer = Audio550765.this.blinkTimer;
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Three cases follow: the service has no tracks and takes ours; the service holds the
            // same playlist id and its copy replaces ours, so that the current index and state
            // match the service; or it plays another playlist and is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet; give it ours.
                    audioService.setPlaylist(playlist);
                    // Zero start position and no resume make the next play intent start the track
                    // from its beginning.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopt the service's copy of this playlist.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    // The adapter must show the adopted copy, or rows would reflect a playlist
                    // object the service no longer moves.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play index wins over refreshOnBind; both are cleared so that a
                // later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshOnBind = false;
                } else if (refreshOnBind) {
                    playTrackAt(0);
                    refreshOnBind = false;
                }
            }
            // The icons reflect the modes as getShuffleMode and getRepeatMode resolve them, which
            // puts the saved preferences before the playlist and service values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag; the audioService field keeps its reference.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects the cache file, merges this screen's
     * cache file into it, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;

            // The file is selected before the merge so that the merged entries go into that file's
            // map.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMergeCache("Audio550765_cache.dat");
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio550765.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheClient is dropped together with the bound flag.
            cacheBound = false;
            cacheClient = null;
        }
    };
    /**
     * Visibility that the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick sets the current time label to the stored visibility and then flips it, so two
     * ticks make one on-off cycle. resetTitleBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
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
     * Created on the thread that builds the activity, so runnables posted to it, such as the
     * dialog updates in showTrackInfo, run on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Polls the service once a second while it plays: it shows the position on the seek bar and
     * label, then posts itself again on the seek bar. When the service is no longer playing it
     * does not repost, so the loop ends until refreshPlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            AudioService audioService = Audio550765.this.audioService;
            if (audioService != null) {
                SeekBar seekBar = Audio550765.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 stands for no position; the label then shows 0:00 and the ProgressBar
                    // keeps the -1 progress inside its range.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title the text is the title, then any of artist,
     * album and year in parentheses, then the uri for a remote item. For example title "Song", no
     * artist, album "Best", year "1999" gives "Song (Best, 1999)". Without a title only the uri is
     * used. The text is passed to R.string.listening_to, with "" when item is null.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                // No title. Use the item's location.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                text = title;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum= true;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    // Append artist, album and year
                    text = text + " (";
                    // The separators depend on which parts exist: ", " goes only between parts, so
                    // artist and year alone give "(Artist, Year)".
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items carry their location, so a receiver of the shared text can open the
                // stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The SetRingtoneReceiver receives the broadcasted notifications
     * from the SetRingtoneService.
     *
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev842139.app993124.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }
    /**
     * The PlaylistManagerReceiver receives the broadcasted notifications
     * from the playlist manager service.
     *
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The saved playlist was restored.
                AudioService audioService = Audio550765.this.audioService;
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service with no playlist counts as bound to this one.
                boolean isBoundToThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, because getShuffleMode and getRepeatMode can
                // fall back to the playlist field. They are then written onto the loaded playlist
                // so that the current choice overrides what the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the playlist we just loaded.
                Playlist loadedPlaylist = Audio550765_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    // Adopt the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service's current track over to the loaded playlist before the
                    // view and the service get it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the playlist back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();
                    // setPlaylist with a zero start position hands the service the adopted object,
                    // so that both refer to the same playlist from now on.
                    if (isBoundToThisPlaylist) {
                        Audio550765.this.audioService.setPlaylist(playlist);
                        Audio550765.this.audioService.startPosition = 0;
                    }
                    // Redrawn after the service swap, so that the seek bar and buttons reflect the
                    // service's state for the adopted playlist.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            BlinkTimer blinkTimer = Audio550765.this.blinkTimer;
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We were unable to restore the playlist. Expand it and build it.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                AudioService audioService = Audio550765.this.audioService;
                boolean isBoundToThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio550765_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isBoundToThisPlaylist) {
                        Audio550765.this.audioService.setPlaylist(playlist);
                        Audio550765.this.audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for a name that is not one.
                String status = intent.getStringExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // An expansion error ends the refresh animation; other error statuses
                        // leave the UI as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * The AudioCacheServiceReceiver receives the broadcasted notifications
     * from the AudioCacheService.
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * The AudioServiceReceiver receives the broadcasted notifications
     * from the AudioService.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives the player service's local broadcasts, registered in onStart. They are ignored
         * unless the service holds this screen's playlist, so one screen does not show another
         * playlist's progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // This audio service is not attached to us.
                return;
            }

            if ("com.mivorio.dev842139.app993124.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; Enum.valueOf throws for null or an
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // A new track is starting: show its title, show the pause button, stop the
                    // blink and reset the position to 0:00.
                    case Preparing: {
                        AudioService audioService = Audio550765.this.audioService;
                        if (audioService != null) {
                            String titleStr = audioService.getNowPlayingText();
                            setTrackTitle(titleStr);
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        SeekBar seekBar = Audio550765.this.seekBar;
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                        // refreshPlaybackUi sets the seek bar range to the duration and starts the
                        // one-second polling loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blink that marks a paused
                        // position.
                        updatePlayPauseButtons(false);
                        BlinkTimer blinkTimer = Audio550765.this.blinkTimer;
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped: {
                        // onStop clears the seekBar field, so it may need to be looked up again
                        // here.
                        if (Audio550765.this.seekBar == null) {
                            Audio550765.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio550765.this.seekBar != null) {
                            Audio550765.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // The title is cleared only when it shows a track; an existing "no track"
                        // text stays.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows, so that the adapter can mark the current
                // track's new state.
                RecyclerView.Adapter adapter = Audio550765.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app993124.broadcast.POSITION_CHANGED".equals(action)) {
                // The service reports a position change, for example after a seek, so the seek bar
                // and label follow it without waiting for the next poll.
                SeekBar seekBar = Audio550765.this.seekBar;
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev842139.app993124.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev842139.app993124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.NOW_PLAYING_TEXT");
                // An empty text means no track, and the "no track" string is shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    AudioService audioService = Audio550765.this.audioService;
                    // While the service is stopped, a new text is not shown over a track title;
                    // the title goes blank instead, and stays "no track" if it already was.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Don't display the next track title yet.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev842139.app993124.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev842139.app993124.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a null message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    /**
     * Runs on a worker thread and reconciles each playlist track's cache entry with the files on
     * disk and with the player's state. It returns a Boolean that tells onPostExecute whether to
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio550765 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isModified = false;

            // Fields of the activity are read from the worker thread through owner.
            Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null) {
                boolean storageAvailable = NetworkSettings.isStorageAvailable();
                boolean canDownload = NetworkSettings.canDownload();
                // With a bound player the pass also mirrors playback state into the cache; without
                // one it checks downloaded files only.
                if (owner.audioService != null) {
                    // When the service plays another playlist, the current item is an empty
                    // AudioItem and isPlaylistMatch is false, so the playback-state updates below
                    // do not run.
                    boolean isPlaylistMatch = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlaylistMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = owner.playlist.getItem(trackIndex);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrent = item.isSameTrack(currentAudioItem);

                            // Tracks without a cache entry are skipped apart from the
                            // current-track update further down.
                            if (owner.audioCacheService.containsItem(fileName)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
                                // A pinned entry whose file is missing, or whose storage is
                                // unavailable, loses its pin flag.
                                if (cacheItem.pinned) {
                                    // The file is shared; is it actually present?
                                    if (!(storageAvailable && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(fileName, false);
                                        isModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    isModified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading when downloads are allowed, as
                                // long as the item is cacheable and not a live stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistMatch || !isCurrent)) {
                                    // Playback may have ended in the background.
                                    owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    isModified = true;
                                }
                            }
                            // Reflect the service's state on the current track.
                            if (isPlaylistMatch && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    isModified = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    isModified = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = owner.playlist.getItem(trackIndex);
                        if (item != null) {
                            String fileName = item.uri;
                            if (owner.audioCacheService.containsItem(fileName)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
                                // A pinned entry with its file present needs no change; otherwise
                                // its pin flag is cleared.
                                if (cacheItem.pinned) {
                                    if (storageAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(fileName, false);
                                } else {
                                    // Only DOWNLOADED entries are checked here; the others keep
                                    // their state.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                isModified = true;
                            }
                        }
                    }
                }
            }
            // The primitive is boxed to Boolean, which onPostExecute unboxes.
            return isModified;
        }
        /**
         * Runs on the UI thread. The list is redrawn only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean isModified = (Boolean) result;
            if (!isCancelled() && isModified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Plays the tapped row; a negative position, such as RecyclerView.NO_POSITION (-1), is
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position and its group id the
     * action, which onContextItemSelected reads back. Nothing is added for an invalid position or
     * when there is no playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // The title bar will contain the track title.
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(CONTEXT_MENU_ID_DIALOG, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneItem) {
                    // Only offer "Set as ringtone" on a device that can make calls.
                    if (isNotPhoneDevice()) {
                        menu.add(CONTEXT_MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationItem) {
                    menu.add(CONTEXT_MENU_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmItem) {
                    menu.add(CONTEXT_MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareItem) {
                    menu.add(CONTEXT_MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
                }
                // Download entries depend on the cache: a downloaded file offers delete (19); a
                // queued or downloading track offers cancel (13); otherwise download-and-play (11)
                // and download (12) are offered. Cacheable tracks also get reset progress (18).
                if (audioItem != null && audioItem.isCacheable()) {
                    CacheItem.CacheState cacheState = AudioCacheMap.getSharedCacheItem(audioItem.uri).state;
                    if (AudioCacheMap.getDownloadedFile(audioItem.uri) != null) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
                }
                // Live streams get group 14 and other tracks group 15; the handler treats both the
                // same way and plays the track.
                menu.add(audioItem != null && audioItem.source.isLiveStream() ? 14 : 15, position, 0, R.string.audio_context_menu_play);
                // Pause and stop are listed for every row, but their handlers act only on the row
                // that is the service's current track.
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550765_activity_title);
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
        // The parent screens come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted,
     * the stored request continues with the storage permission step; if not, the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service, replacing whatever it played,
                // and starts the current index, or index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev842139.app993124.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is the same value the other play and start intents pass.
                    intent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service as intents; without a bound service the tap
                // does nothing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, it steps back itself; otherwise only the
                // local cursor moves and the list is redrawn, with a toast when there is no
                // playlist.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // advance with MANUAL moves the local cursor like a user skip; the service is
                    // not involved, since it is not playing this playlist.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Handles the context-menu entries built in onCreateItemContextMenu. The item id is the track
     * position; an id of -1 means no position and goes to the superclass, as does an unknown
     * group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean didHandleMenu = false;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            didHandleMenu = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_ID_DIALOG: {
                    // The item is stored before showDialog, because onPrepareDialog for the
                    // progress dialog reads pendingItem to choose and start the lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_ID_RINGTONE:
                    // Setting a sound is a chain: write-settings permission (API 23 and up), then
                    // storage permission, then setTrackAsSound. Each step records the request code
                    // and track index for the next one.
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_RINGTONE_REQUEST, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST, itemIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_ID_NOTIFICATION:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_NOTIFICATION_SOUND_REQUEST, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, itemIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_ID_ALARM:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_ALARM_SOUND_REQUEST, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, itemIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_ID_SHARE:
                    if (showShareItem) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // describeTrack's result wrapped in the listening_to string; the
                                // app name is used when the result is empty.
                                String shareBody = describeTrack(audioItem);
                                if (shareBody.length() == 0) {
                                    shareBody = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameId));
                                }
                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                // Download and play: a PendingIntent to the player service plays this index of
                // this playlist once the cache service has the file. It also carries a pending
                // load intent, so the service can restore the playlist from its saved file.
                case 11: {
                    // Download the track, then play it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(); PendingIntents with equal intents and equal
                            // request codes are the same token, so distinct codes keep them apart.
                            int selectId = RequestCodes.next();
                            Playlist playingPlaylist = playlist;
                            String title = audioItem.title;
                            Intent selectIntent = new Intent("com.mivorio.dev842139.app993124.audio.action.PLAY", null,
                                    this, AudioService.class);
                            selectIntent.putExtra("com.mivorio.dev842139.app993124.extra.TRACK_INDEX", itemIndex);
                            selectIntent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
                            if (playingPlaylist != null) {
                                selectIntent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYLIST_ID", playingPlaylist.id);
                            }
                            selectIntent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYLIST_MANAGER_PREFIX", Audio550765_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                selectIntent.putExtra("com.mivorio.dev842139.app993124.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio550765_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            selectIntent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent selectPendingIntent = PendingIntent.getService(this, selectId, selectIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (selectPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent that carries the uri,
                                // the auto-play flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, selectPendingIntent);
                                } else {
                                    // Let the cache service download the track and start playback when done.
                                    Intent cacheIntent = new Intent("com.mivorio.dev842139.app993124.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY_INTENT", selectPendingIntent);
                                    startService(cacheIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Download without playing, either through the bound service or through a DOWNLOAD
                // intent with auto-play false.
                case 12: {
                    // Download the track without playing it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app993124.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                case 13: {
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                case 14:
                case 15:
                    playTrackAt(itemIndex);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the service holds this playlist and the row
                    // is its current index; the start position and resume flag are cleared first.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Rewind the track to its start.
                    if (audioService != null && playlist != null) {
                        boolean didUpdate = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                            }
                            didUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                            didUpdate = true;
                        }
                        if (didUpdate) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: {
                    // Delete the cached file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev842139.app993124.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        // Reached when the item id was -1.
        if (!didHandleMenu) {
            didHandleMenu = super.onContextItemSelected(item);
        }
        return didHandleMenu;
    }

    /**
     * Builds the screen. The order matters: the local broadcast manager must exist before onStart
     * registers receivers, the RecyclerView and its layout manager before refreshPlaylistView, and
     * the saved state must be restored before the playlist decision, which reads showingTrackInfo
     * and pendingItem.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio550765_activity_title);
        // The music controls come from a ViewStub; if inflating yields no view, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id it has in the music_controls layout.
            // onToolbarSwatchReady later looks the root up by that id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields, since updatePlayPauseButtons switches
        // their visibility; prev, next, shuffle and repeat only need their click listener.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; later code calls recyclerView methods without a
        // null check. setHasFixedSize tells the RecyclerView that adapter changes do not alter its
        // own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameId as unset.
        if (appNameId == -1) {
            appNameId = AppNameProvider.getAppNameId(this);
        }

        // Restore values for configuration changes.
        boolean needGetTrackInfo = false;
        // Restores the dialog texts, the lookup in progress, the title and the refresh flags that
        // onSaveInstanceState stored under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needGetTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                // setTrackTitle stores the title and shows it if the title view is in the layout.
                setTrackTitle(currentTitle);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra asks for a track to play once both the playlist and the
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshOnBind = false;

        // When the playlist manager is idle, the playlist is either requested from it or built
        // here; when it is busy, the screen waits for its broadcast.
        if (!Audio550765_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550765_track_types, R.array.Audio550765_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while a track-info dialog is being restored and 24 hours
                // otherwise: 1000 × 60 × 60 × 24 = 86,400,000 ms. The manager uses it to decide
                // whether the saved file is recent enough.
                long maxAgeMillisecs = (showingTrackInfo || needGetTrackInfo) ? 0L : (1000L * 60 * 60 * 24);
                loadPlaylistWithMaxAge(maxAgeMillisecs);
            } else {
                // Nothing to expand: build the playlist directly from the resources.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.id = PLAYLIST_ID;
                pb = pb.fromResources(this, R.array.Audio550765_track_files, R.array.Audio550765_track_titles, R.array.Audio550765_track_descriptions, R.array.Audio550765_track_types);
                pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                refreshPlaylistView();
            }
        } else {
            // A playlist that the manager holds already is shown until its broadcast comes.
            if (Audio550765_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio550765_PlaylistManager.getCurrentPlaylist();
                refreshPlaylistView();
            }
            // Without a saved state the expandable flags are computed here; otherwise they keep
            // their restored values.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio550765_track_types, R.array.Audio550765_track_files);
            }
            if (Audio550765_PlaylistManager.isLoadingOrExpanding(this)) {
                // Wait for the playlist manager to report the loaded playlist.
                startRefreshAnimation();
            }
        }

        // This activity is a music application, so handle volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout;
        contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme derive the tints from the toolbar theme.
        applyColorTheme(-1);
    }

        /**
         * Creates the managed dialogs once per id; onPrepareDialog fills them each time they are
         * shown.
         */
        @Override
        protected Dialog onCreateDialog(int id) {
            Dialog dialog;
            switch (id) {
                case AUDIO_TRACK_INFO_DIALOG: {
                    // The inflated view is kept in trackInfoView, where onPrepareDialog and
                    // onSaveInstanceState look up its rows and scroll view.
                    LayoutInflater factory = LayoutInflater.from(this);
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // OK and cancel both clear showingTrackInfo, so a recreated
                                    // activity does not open the dialog again.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;
                case GETTING_TRACK_INFO_DIALOG: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress dialog cancels the lookup and forgets the
                            // item. removeDialog discards the dialog, so the next showDialog
                            // builds a new one.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                }
                break;
                default:
                    dialog = super.onCreateDialog(id);
            }
            return dialog;
        }

    /**
     * The share action is forced into the toolbar with its icon, or removed when sharing is turned
     * off. The refresh item is kept only while needRefreshAction is set, and an animation
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The ad is loaded again into the content ad layout when a delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout;
        contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped and a running lookup cancelled, so neither reaches the
        // activity after it is gone.
        blinkTimer.stop();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar entries; an entry left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareBody;
                // With a prepared service the share text is its now-playing text plus the uri of a
                // remote item. Otherwise the playlist's current track is described, when there is
                // one.
                if (audioService != null && audioService.isPrepared()) {
                    shareBody = "";
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        // Append the item's location.
                        if (audioItem.isRemote()) {
                            if (shareBody.length() > 0) {
                                shareBody += " ";
                            }
                            shareBody += audioItem.uri;
                        }
                    }
                } else {
                    shareBody = "";
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareBody = describeTrack(audioItem);
                    }
                }
                // An empty text falls back to "listening to" with the app name.
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameId));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListPosition can return
                // to it when the expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when there is a playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * Fills a dialog before each showing. For the info dialog it sets the title text or a
     * placeholder and shows or hides each labelled row by its text. For the progress dialog it
     * starts the lookup that ends in showTrackInfo or one of the posted runnables.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG: {
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String style = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            style = trackInfoTitle;
                        } else {
                            style = getString(R.string.track_has_no_title);
                        }
                        textView.setText(style);
                    }
                    View artistHeadingLayout = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSepLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingLayout != null) {
                            artistHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (artistSepLine != null) {
                            artistSepLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingLayout != null) {
                            artistHeadingLayout.setVisibility(View.GONE);
                        }
                        if (artistSepLine != null) {
                            artistSepLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingLayout = trackInfoView.findViewById(R.id.album_heading);
                    View albumSepLine = (View) trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingLayout != null) {
                            albumHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (albumSepLine != null) {
                            albumSepLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingLayout != null) {
                            albumHeadingLayout.setVisibility(View.GONE);
                        }
                        if (albumSepLine != null) {
                            albumSepLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingLayout = trackInfoView.findViewById(R.id.year_heading);
                    View yearSepLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingLayout != null) {
                            yearHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (yearSepLine != null) {
                            yearSepLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingLayout != null) {
                            yearHeadingLayout.setVisibility(View.GONE);
                        }
                        if (yearSepLine != null) {
                            yearSepLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSepLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingLayout != null) {
                            shoutcastHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSepLine != null) {
                            shoutcastSepLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingLayout != null) {
                            shoutcastHeadingLayout.setVisibility(View.GONE);
                        }
                        if (shoutcastSepLine != null) {
                            shoutcastSepLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingLayout = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSepLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingLayout != null) {
                            descriptionHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSepLine != null) {
                            descriptionSepLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the new description has
                            // been laid out; an immediate scrollTo would use the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingLayout != null) {
                            descriptionHeadingLayout.setVisibility(View.GONE);
                        }
                        if (descriptionSepLine != null) {
                            descriptionSepLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
            }
            break;
            case GETTING_TRACK_INFO_DIALOG: {
                // The field is read into a local, because the catch block below clears the field
                // but still needs the item.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // Is this a live stream or a file?
                    if (pendingItem.source.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml skips the network lookup and shows
                        // basic info with empty stream statistics.
                        if (isTrackStatusChanged(pendingItem.uri)) {
                            // Fetch the stream's metadata.
                            this.pendingItem = pendingItem;
                            final Audio550765_StreamInfoCallback callback
                                    = new Audio550765_StreamInfoCallback(this, pendingItem);
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Read the file's metadata.
                        this.pendingItem = pendingItem;
                        // File tracks are read through a tag task whose callback feeds the same
                        // dialog: asset files from an asset descriptor, other uris from the remote
                        // tag task.
                        final Audio550765_TrackInfoCallback callback
                                = new Audio550765_TrackInfoCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetTagsTask assetTask = new AssetTagsTask(callback);
                            metadataTask = assetTask;
                            try {
                                String path = pendingItem.uri;
                                // Prepend the asset folder, if any.
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is dropped and basic
                                // track info is posted instead of tags.
                                e.printStackTrace();
                                metadataTask = null;
                                this.pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio550765_BasicTrackInfoRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            RemoteTagsTask task = new RemoteTagsTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // A progress dialog without a pending item posts the error runnable.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio550765_TrackInfoErrorRunnable(this));
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes: shuffle on for any mode other than
     * SEQUENTIAL, and the repeat entry for ONE_TRACK or ALL_TRACKS, else repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default: ;
                }
                menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Receives the storage permission answer. A grant runs setTrackAsSound for the stored index
     * with the sound type chosen by the request code; an empty result array counts as a denial.
     * The pending request is cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen comes back from stopped and its playlist is expandable, the ad is refreshed
     * and the playlist is obtained again: expanded again if the manager reports EXPANDED, or
     * loaded with a 24-hour maximum age if it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio550765_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = (1000L * 60 * 60 * 24);
                loadPlaylistWithMaxAge(maxAgeMillisecs);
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

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate restores. The dialog scroll is read from the live ScrollView
     * only while the info dialog is shown; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem pendingItem = this.pendingItem;
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View trackInfoView = this.trackInfoView;
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    int trackInfoScrollY = scrollView.getScrollY();
                    this.trackInfoScrollY = trackInfoScrollY;
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        boolean refreshInProgress = refreshSpinning;
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        boolean needRefreshAction = this.needRefreshAction;
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        boolean playlistExpandable = this.playlistExpandable;
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    /**
     * Binds both services and registers the three local receivers; the null checks keep a receiver
     * from being registered twice. refreshPlaybackUi runs last, so the screen shows its current
     * state before any connection or broadcast arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev842139.app993124.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the player service if it is not running; its START intent
            // is only used for binding here.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993124.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app993124.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app993124.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app993124.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app993124.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app993124.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in turn. An expandable playlist is saved unless the manager is already saving
     * or expanding. The cache task is cancelled, both services are unbound, the receivers are
     * unregistered, and the cached title and seek bar views are dropped so the next start looks
     * them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio550765_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The player service keeps running while it's streaming.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 means there is no swatch, and the controls keep their background. The
     * text colour becomes the default tint, and the active tint is derived from it.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // Apply the toolbar swatch.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Asks the playlist manager to expand the resource arrays into a playlist. An empty shell with
     * this screen's id and current modes is registered as the manager's current playlist first;
     * the manager expands, saves to PLAYLIST_FILENAME, and replies with PLAYLIST_EXPANDED or
     * ERROR, which stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio550765_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.id = PLAYLIST_ID;
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        Audio550765_PlaylistManager.setCurrentPlaylist(pb.build());

        expandIntent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio550765_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio550765_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio550765_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio550765_track_types);
        expandIntent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }


    /**
     * Shows the playlist field in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the saved scroll position. With a bound service it plays
     * a pending auto-play index, or track 0 when refreshOnBind is set.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio550765));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        AudioService audioService = this.audioService;
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start unless the service is already busy with this playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isMatchingPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a refresh request nothing more happens, and refreshOnBind stays false.
                if (!refreshOnBind) {
                    return;
                }
                boolean isMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isMatchingPlaylist) {
                    playTrackAt(0);
                }
            }
            refreshOnBind = false;
        }
    }

    /**
     * Checks run in order: external storage must be mounted, the playlist must exist, the index
     * must hold a track, the track must not be a live stream, and a ringtone needs
     * isNotPhoneDevice to be true. SetRingtoneService then does the work. Each failure shows its
     * own toast.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            AudioItem musicItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    musicItem = playlist.getItem(trackIndex);
                }
                if (musicItem != null) {
                    if (musicItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isNotPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.AUDIO_ITEM", musicItem);
                        ringtoneIntent.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Forgets the lookup that has ended, so that a recreated screen does not start it again.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Shows the next track info from its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the lookup callbacks and on the skip path. It clears the pending lookup at once,
     * then posts the dialog work to uiHandler, which closes the progress dialog, fills the dialog
     * fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcastText;
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        // A stream with a song title shows the track title, a blank line and the
                        // song: "Radio" and "Song" become "Radio", two line separators, then
                        // "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Stream statistics become lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, joined by the system line
                        // separator.
                        String statusText = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        sb.append(statusText).append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        shoutcastText = sb.toString();
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Album, artist and year are cleared, which hides their rows; the description
                    // comes from the playlist item.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_TRACK_INFO_DIALOG);
                    isTrackStatusChanged(audioItem.uri);
                }
            });
        }
    }
    /**
     * SEQUENTIAL draws the shuffle icon in activeTint, which applyColorTheme derives as the
     * inactive colour, and SHUFFLE in defaultTint; an unknown mode gets the icon in activeTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = activeTint;
                    break;
                case SHUFFLE:
                    tint = defaultTint;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * icon, saves the mode and shows the toast text if given. Choosing SHUFFLE reshuffles the
     * playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's copy unless it already shares our order.
                boolean clone = playlist == null || !audioServicePlaylist.hasSameOrder(playlist);
                if (clone) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        // Update the small shuffle indicator.
        updateShuffleIcon(shuffleMode);
        // Save shuffle mode setting.
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * The icon for OFF is tinted activeTint; the other known modes end with defaultTint, and
     * ONE_TRACK gets the repeat-one icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int tint = defaultTint;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = activeTint;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies a repeat mode to the service, then to this screen's playlist, then updates the icon,
     * saves the mode and shows the toast text if given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        Playlist p = this.playlist;
        if (p != null) {
            p.repeatMode = repeatMode;
        }
        // Update the small repeat indicator.
        updateRepeatIcon(repeatMode);

        // Save repeat mode setting.
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    /**
     * One listener serves both buttons and tells them apart by the button constant it receives;
     * back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while the caller reports playing and the service holds this
     * playlist; otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            isCurrent = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private static String getAudioEventName() {
        return ("Audio".toLowerCase() + "_event");
    }
    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as changed.
     */
    private boolean isTrackStatusChanged(String trackProgressUrl) {
        boolean changed = (trackProgressUrl != null && !trackProgressUrl.equals(lastBadHtml));
        return changed;
    }
    /**
     * False without a bound cache service or file name; otherwise true when the service's path for
     * the name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }
    /**
     * Hands a new playlist to the service. When the service holds another object for the same
     * playlist id, its current track is carried over; when it holds a different playlist, nothing
     * is handed over. The service's player state is copied onto the new playlist, and an empty
     * service just receives it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        AudioService audioService = this.audioService;
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                // Callers set the playlist field to newPlaylist first, so this test is true when
                // the service holds a different object.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    /**
     * Records the request, then asks for storage permission, showing the rationale dialog first
     * when the platform suggests it. If the permission is already granted, the sound is set at
     * once and the pending request cleared; otherwise onRequestPermissionsResult finishes it.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String messageString = getString(R.string.file_save_permission_request);
                showConfirmDialog(messageString,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int response) {
                                switch (response) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, because the
                                        // dialog answers after this method has returned.
                                        ActivityCompat.requestPermissions(Audio550765.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }

                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have write external storage permission.
            switch (requestCode) {
                case SET_RINGTONE_REQUEST:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_REQUEST:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    /**
     * Records the request and asks the user before opening the system write-settings screen for
     * this package. onActivityResult continues with RINGTONE_REQUEST_CODE; declining or cancelling
     * the dialog clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String messageString = getString(R.string.write_settings_permission_request);
        showConfirmDialog(messageString,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int response) {
                        switch (response) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app993124"));
                                startActivityForResult(intent, RINGTONE_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }

        );
    }
    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    private boolean isNotPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True unless the device reports that it has no phone radio.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * True only when external storage is mounted for reading and writing.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Sets the two tints and paints the controls. -1 derives defaultTint from the toolbar theme's
     * text colour and leaves it unchanged when the theme attribute is 0; activeTint is a derived
     * inactive colour, or equals defaultTint. Transport buttons and texts get defaultTint, the
     * mode icons activeTint.
     */
    private void applyColorTheme(int newDefaultTintColor) {
        if (newDefaultTintColor == -1) {
            int toolbarThemeType = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeType != 0) {
                newDefaultTintColor = ThemeUtils.getThemeTextColor(this, toolbarThemeType);
                newDefaultTintColor = ThemeUtils.getIconColor(newDefaultTintColor);
                defaultTint = newDefaultTintColor;
            }
        } else {
            defaultTint = newDefaultTintColor;
        }

        activeTint = defaultTint;
        int toolbarThemeType = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeType != 0) {
            activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeTextColor(this, toolbarThemeType), defaultTint);
        }

        int imageId = R.id.play;
        ImageView playIcon = (ImageView) this.findViewById(imageId);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageId = R.id.pause;
        ImageView pauseIcon = (ImageView) this.findViewById(imageId);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageId = R.id.track_title;
        TextView textView = (TextView)this.findViewById(imageId);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }

        imageId = R.id.time_current;
        textView = (TextView)this.findViewById(imageId);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }

        imageId = R.id.prev;
        ImageView prevIcon = (ImageView) this.findViewById(imageId);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageId = R.id.next;
        ImageView nextIcon = (ImageView) this.findViewById(imageId);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageId = R.id.indicator_shuffle;
        ImageView shuffleIcon = (ImageView) this.findViewById(imageId);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageId = R.id.indicator_repeat;
        ImageView repeatIcon = (ImageView) this.findViewById(imageId);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageId = R.id.time_total;
        textView = (TextView)this.findViewById(imageId);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
    }
    /**
     * Name of a sound type for messages; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int formatId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                formatId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                formatId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                formatId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(formatId);
    }
    /**
     * currentTitle is stored even when the title view is missing; it is saved as "StatusText" and
     * compared against "no track" in several places.
     */
    private void setTrackTitle(String title) {
        currentTitle = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * Saved preferences come first; when there is no preferences object, the playlist's mode, then
     * the service's, then SEQUENTIAL is used. The repeat lookup below follows the same order with
     * OFF as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                AudioService audioService = Audio550765.this.audioService;
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                AudioService audioService = Audio550765.this.audioService;
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }
    /**
     * A missing key reads as SEQUENTIAL; the stored string must be a ShuffleMode name for valueOf.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences settings = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            String savedShuffle = settings.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffle);
        }
        return shuffleMode;
    }
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences settings = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            String savedRepeat = settings.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeat);
        }
        return repeatMode;
    }
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PLAYER_PREFS_NAME, MODE_PRIVATE);
    }
    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
     * missing or older than maxAge milliseconds, which makes the receiver expand instead.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        // Restore the saved playlist.
        Intent loadIntent = new Intent("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.action.LOAD", null,
                this, Audio550765_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Moves the cursor, then plays the row through the service. If the adapter has no item at that
     * index or no service is bound, only the cursor moves. The title view is dropped so it is
     * looked up again. If the service is not bound yet, the play intent is also used to bind, and
     * onServiceConnected refreshes the screen.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app993124.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The label is looked up once and kept; a missing label is ignored.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * True whenever the service holds this screen's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        AudioService audioService = Audio550765.this.audioService;
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The manager saves its current playlist, so this screen's playlist is made current before the
     * SAVE intent starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app993124.Audio550765.PlaylistManager.action.SAVE", null,
                this, Audio550765_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio550765_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Syncs the controls with the service. With the service on this playlist the seek bar is
     * enabled; once prepared, it gets the duration as maximum, the position, both time labels and
     * the one-second poll while playing. Otherwise everything resets to 0:00 and "no track". The
     * seek bar is looked up again, because onStop clears it.
     */
    void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            AudioService audioService = Audio550765.this.audioService;
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's title replaces the shown one only when none is shown yet or it
                    // reads "no track".
                    if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                        String titleStr = audioService.getNowPlayingText();
                        setTrackTitle(titleStr);
                    }
                    String timeText;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only touches seek: the player seeks while it holds this playlist, and the label
                // follows the thumb. Programmatic setProgress calls report fromTouch false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && Audio550765.this.audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                Audio550765.this.audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The blink stops only after the current time label has been looked up; the label is then left
     * visible.
     */
    private void resetTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);
        if (savedValues != null) {
            int restoredIndex = savedValues.getInt(LIST_INDEX_KEY, 0);
            LinearLayoutManager layoutManager = this.layoutManager;
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoredIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, with the playlist's player
     * state and current index. commit writes synchronously before the method returns.
     */
    private void saveListPosition() {
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences values = getPreferences(Context.MODE_PRIVATE);
            if (values != null) {
                SharedPreferences.Editor editor = values.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * The refresh item expands its action view when the menu exists; otherwise refreshSpinning
     * marks the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start the animation once the menu item exists.
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Collapses the action view if the item exists and clears the pending request in any case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

}
