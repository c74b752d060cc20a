/*
 * Runs a screen that shows one bundled audio playlist, plays it through a bound AudioService and
 * manages downloads through a bound AudioCacheService. The playlist is built from resource arrays
 * at once or, when expandable, loaded and expanded by the playlist manager service, which hands it
 * back through a static field and local broadcasts. The activity's playlist is reconciled with the
 * service's on every bind, load and expand. Context menu groups carry row actions, with permission
 * detours held in pendingType and pendingIndex. Track info is looked up when dialog 3 is prepared
 * and shown in dialog 2.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio550845 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sDefault = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent named
     * "material" can be reached, so its state outlives any single activity instance.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last toolbar background other than -1 from onToolbarSwatchReady; it is painted
     * onto the music controls bar so the bar matches the toolbar.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing.
     * updateControls, the Stopped state and NOW_PLAYING_TEXT_CHANGED compare it with the no_track
     * string, and it is saved as StatusText across recreation.
     */
    private String statusText;
    /**
     * Filled when the bind completes and set to null only in onDestroy. Binding is asynchronous,
     * so every user of this field checks it for null first, and the play and pause buttons do
     * nothing until it is set.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects;
     * onStart binds the cache service again only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Direct handle on the bound cache service. When it is null, download and delete fall back to
     * intents that start the service, cancel does nothing, and cacheFileExists returns false.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created on every cache connect and cancelled in onStop, so at most one is
     * referenced here at a time.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of dialog 2. onSaveInstanceState reads it from the live scroll view,
     * onCreate restores it, each new track info resets it to 0, and onPrepareDialog applies it
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * The six strings shown by dialog 2. infoGenre fills the year row, infoComment the shoutcast
     * row and infoUrl the description row. A null or empty value hides its row, except the title,
     * which falls back to track_has_no_title.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * The item dialog 3 is looking up. Non-null means a lookup is pending; it is saved as
     * GettingTrackInfo so a recreated screen shows dialog 3 again and onPrepareDialog restarts the
     * lookup. It is cleared when a lookup ends or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task, kept so the cancel of dialog 3 and onDestroy can call cancel(true)
     * on it. It is null while no lookup runs.
     */
    MetadataTask metadataTask;
    /**
     * Saved and restored under LastBad7Html. isNewHtml compares URIs with it, and a live stream
     * whose URI equals it is shown at once with empty stream data instead of being queried.
     */
    volatile String statusMessage;
    /**
     * True when the resource arrays describe a playlist the manager service must expand. It
     * selects loading over building in onCreate, and makes onStop save and onRestart reload or
     * expand the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a bound service exist. onServiceConnected
     * and refreshPlaylistAdapter consume it, and a pending auto-play track takes its place when
     * both are set.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * Lets saveListPosition read the first fully visible row and restoreListPosition scroll back
     * to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item, present only when needRefreshAction was true as the menu was created.
     * Expanding its action view serves as the spinner; it is null before the menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested while refreshMenuItem is still null; onCreateOptionsMenu
     * then starts the spinner and clears it. It is saved as StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays. It follows playlistExpandable
     * on a fresh start and is restored from NeedRefreshAction after recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. onPrepareDialog fills dialog 2 only when it is
     * true, the dialog's button and cancel clear it, and the saved value tells a recreated screen
     * that the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It starts from the resources or the manager and may later be
     * replaced by the service's instance on bind, or by the manager's after a load or expand, so
     * references taken earlier can go stale.
     */
    private Playlist playlist;
    private CacheClient cacheClient;
    /**
     * Views looked up on first use and cached; onStop drops seekBar and trackTitleView so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks AppNameProvider for the id; it is used for the fallback share text
     * when no now-playing text is available.
     */
    int appNameId = -1;
    /**
     * Sound type (menu group 1 to 3) and row of a ringtone, notification or alarm request that
     * waits on a permission or the write-settings screen. -1 in either means nothing is pending;
     * both are set and cleared together.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart, so a change made elsewhere takes effect when
     * the screen returns.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. Both start equal; applyToolbarColors sets them from
     * the swatch or the toolbar theme before the mode indicators use them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
     * called and stays true until onStop, so onStart does not bind again while a bind is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries and the toolbar share action. Each is checked again
     * when its entry is selected, so turning one off also blocks a menu already built.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * The visibility applied on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Lookup results and error runnables are posted here from onPrepareDialog and
     * handleShoutcastInfo.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Binding to the audio service is also where the activity's playlist and the service's
     * playlist are reconciled. This runs on every bind, from onStart or from playTrack when not
     * yet bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service; the result is cast to AudioService and
            // still checked for null before each use below.
            Audio550845.this.audioService = (AudioService) ((ServiceBinder) service).reference.get();
            Audio550845.this.serviceBound = true;
            // Controls are redrawn before the playlists are reconciled, so this first pass
            // compares against the activity's own playlist instance.
            Audio550845.this.updateControls();
            // A paused service on this playlist is shown by blinking the elapsed time label, as
            // the Paused broadcast would do.
            if (Audio550845.this.audioService != null && Audio550845.this.isPlayingCurrentPlaylist()
                    && Audio550845.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio550845.this.startBlinking();
            }
            // Reconciling needs both sides. Without a playlist yet, refreshPlaylistAdapter
            // consumes auto-play and refresh later, once the playlist arrives.
            if (Audio550845.this.playlist != null && Audio550845.this.audioService != null) {
                Playlist audioPlaylist = Audio550845.this.audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service already holds the same playlist with tracks, the activity
                    // adopts the service's instance. That way the current index and player state
                    // shown match the actual playback.
                    boolean isSamePlaylist = Audio550845.this.playlist.isSamePlaylist(audioPlaylist);
                    if (isSamePlaylist) {
                        Audio550845.this.playlist = audioPlaylist;
                        // Playback is never resumed from a stored position on bind. The start
                        // position is zeroed and resume is turned off in both branches.
                        Audio550845.this.audioService.startPosition = 0;
                        Audio550845.this.audioService.setResumePlayback(false);
                        // The adapter is pointed at the adopted instance so row markers come from
                        // the playlist that is actually playing.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio550845.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // The activity's playlist is handed over only when the service has no playlist
                    // or an empty one. A different non-empty playlist in the service is left
                    // alone.
                    Audio550845.this.audioService.setPlaylist(Audio550845.this.playlist);
                    Audio550845.this.audioService.startPosition = 0;
                    Audio550845.this.audioService.setResumePlayback(false);
                }
                // A pending auto-play track from the launch intent wins over a pending refresh.
                // Either one is consumed once and then reset, so a later rebind does not replay
                // it.
                if (Audio550845.this.autoPlayTrack >= 0) {
                    Audio550845.this.playTrack(Audio550845.this.autoPlayTrack);
                    Audio550845.this.autoPlayTrack = -1;
                    Audio550845.this.refreshPending = false;
                } else if (Audio550845.this.refreshPending) {
                    Audio550845.this.playTrack(0);
                    Audio550845.this.refreshPending = false;
                }
            }
            // Runs even without a playlist; resolveShuffleMode and resolveRepeatMode then read
            // stored preferences.
            Audio550845.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; audioService keeps its reference until onDestroy
            // and serviceBinding stays set until onStop.
            Audio550845.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Both the older and the current cache file names are given to the cache service on
            // every connect.
            Audio550845.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            Audio550845.this.cacheServiceBound = true;
            String oldCacheDb = "Audio550845_cache.dat";
            String cacheDb = "audio_cache.dat";
            // The current file is selected first, and only then is the older file name passed to
            // loadAndMergeCache.
            Audio550845.this.audioCacheService.selectFile(cacheDb);
            Audio550845.this.audioCacheService.loadAndMergeCache(oldCacheDb);
            // Each connect starts a fresh CacheSyncTask over the current playlist; onStop cancels
            // it.
            Audio550845.this.cacheSyncTask = new CacheSyncTask();
            Audio550845.this.cacheSyncTask.activity = Audio550845.this;
            Audio550845.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind the cache service again.
            Audio550845.this.cacheServiceBound = false;
            Audio550845.this.cacheClient = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view has been looked up do nothing, and blinkVisible does not
            // flip then.
            if (Audio550845.this.currentTimeView != null) {
                int blinkVisibility;
                if (Audio550845.this.blinkVisible) {
                    blinkVisibility = View.VISIBLE;
                } else {
                    blinkVisibility = View.INVISIBLE;
                }
                Audio550845.this.currentTimeView.setVisibility(blinkVisibility);
                // Visibility flips on every tick. stopBlinking forces it back to VISIBLE so the
                // label is never left hidden.
                Audio550845.this.blinkVisible = !Audio550845.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and the elapsed time. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio550845.this.audioService != null) {
                if (Audio550845.this.seekBar != null) {
                    // updateControls set the bar's maximum to the duration, so positions are
                    // passed straight to setProgress.
                    int position = Audio550845.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio550845.this.seekBar.setProgress(position);
                        Audio550845.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // -1 is passed to setProgress unchanged; ProgressBar clamps it to 0, which
                        // matches the 0:00 label.
                        Audio550845.this.seekBar.setProgress(position);
                        Audio550845.this.setCurrentTime("0:00");
                    }
                    // It schedules itself again only while playing, so pausing or stopping ends
                    // the loop without an explicit cancel.
                    if (Audio550845.this.audioService.isPlaying()) {
                        Audio550845.this.seekBar.postDelayed(Audio550845.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)". A web URL item adds " " and the URI.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String descriptionText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                // Null and empty count the same for artist, album and year. Example: artist "A",
                // album "", year "1999" gives "Song (A, 1999)".
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Only the parts that are present are listed, separated by ", ". With no
                    // artist, album or year the parentheses are left out.
                    String details = trackTitle + " (";
                    if (hasArtist) {
                        details = details + trackArtist;
                        if (hasAlbum) {
                            details = details + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            details = details + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        // Without an artist the album leads. Example: album "B" and year "2001"
                        // give "Song (B, 2001)".
                        details = details + trackAlbum;
                        if (hasYear) {
                            details = details + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        details = details + trackYear;
                    }
                    trackTitle = details + ")";
                }
                if (audioItem.isRemote()) {
                    // trackTitle is never empty here, so a space always separates it from the URI.
                    // Example: "Song (A)" and URI "u" give "Song (A) u".
                    String displayText = trackTitle.length() > 0 ? trackTitle + " " : trackTitle;
                    descriptionText = displayText + audioItem.uri;
                } else {
                    descriptionText = trackTitle;
                }
            } else {
                // With no title the URI alone is used. With neither title nor URI the listening_to
                // text gets an empty argument.
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    descriptionText = audioItem.uri;
                }
            }
        }
        // Both callers that share this text fall back to the app name only when this whole result
        // is empty.
        return getString(R.string.listening_to, descriptionText);
    }

    /**
     * The type is the context menu group: 1 ringtone, 2 notification, 3 alarm. The type and row
     * are kept as pending so a permission or settings result can finish the request later.
     */
    private void setItemAsSound(int type, int position) {
        this.pendingType = type;
        this.pendingIndex = position;
        // Storage permission comes first; the menu type is mapped to a RingtoneManager type only
        // once the permission is held. Without it the method returns and the permission result
        // continues the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // When the system asks for a rationale, a confirm dialog explains the need before the
            // request; otherwise the request goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Declining or any other button clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio550845.this.pendingType = -1;
                                Audio550845.this.pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The pending type doubles as the permission request code, so
                                // onRequestPermissionsResult can tell which sound was wanted.
                                ActivityCompat.requestPermissions(Audio550845.this, permissions, Audio550845.this.pendingType);
                                return;
                            default:
                                Audio550845.this.pendingType = -1;
                                Audio550845.this.pendingIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio550845.this.pendingType = -1;
                        Audio550845.this.pendingIndex = -1;
                    }
                };
                // The method returns while the dialog is open; its listeners either request the
                // permission or clear the pending request.
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            String[] permissions = new String[]{permission};
            // type is again the request code, so onRequestPermissionsResult maps 1, 2 and 3 back
            // to a sound type.
            ActivityCompat.requestPermissions(this, permissions, type);
            return;
        }
        switch (type) {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // Menu type 3 maps to TYPE_ALARM. getSoundTypeName accepts only the ringtone,
                // notification and alarm types.
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only after a direct start. The permission paths above return early and keep the
        // pending values for the callback.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * The max age is passed to the manager service, which decides whether the saved file is recent
     * enough to load.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // An explicit component intent, so only the manager class receives the LOAD action.
        Intent intent = new Intent("com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.action.LOAD", null,
                this, Audio550845_PlaylistManager.class);
        String defaultFile = "Audio550845_playlist.json";
        intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", defaultFile);
        intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // PlaylistManagerReceiver listens for the load results and installs or expands the
        // playlist from there.
        startService(intent);
    }

    /**
     * Fills the fields shown by dialog 2. Artist, album and year are always cleared, so those rows
     * stay hidden in onPrepareDialog.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by identity, as a sentinel for "no stream metadata".
        if (info != null && info != ShoutcastInfo.empty()) {
            // The platform line separator joins every line, both in the title and in the stream
            // block.
            String lineSeparator = System.getProperty("line.separator");
            // With a current song the title becomes the item title, two line separators, then the
            // song title. Example: "Station" then a blank line then "Song".
            this.infoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() : audioItem.title;
            // The stream block has five lines: online or offline, current and unique listeners,
            // peak, maximum, and bitrate, with no separator after the last.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            // Without stream data the comment is empty, which hides the shoutcast row in dialog 2.
            this.infoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.infoComment = shoutcastText;
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoGenre = "";
        // The URI fills infoUrl, which dialog 2 shows in its description row.
        this.infoUrl = audioItem.uri;
    }

    /**
     * Forgets the lookup that has ended, so that a recreated screen does not start it again.
     */
    void clearTrackInfoRequest() {
        this.metadataTask = null;
        this.gettingTrackInfo = null;
    }

    /**
     * Shows the next track info from its top.
     */
    void applyTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Hands a finished lookup to dialog 2. The in-flight markers are cleared first, so
     * onSaveInstanceState no longer saves a lookup that is done.
     */
    void handleShoutcastInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            // The dialog work is posted to the handler created with the activity. removeDialog and
            // showDialog then run on the UI thread whichever thread calls this.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed before the info dialog is shown, so it does
                    // not come back when the activity is recreated.
                    Audio550845.this.removeDialog(3);
                    Audio550845.this.fillTrackInfo(audioItem, info);
                    Audio550845.this.trackInfoScrollY = 0;
                    Audio550845.this.showingTrackInfo = true;
                    Audio550845.this.showDialog(2);
                    Audio550845.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is showing and only tints it active. The other modes reset
     * the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // The view is looked up on each call; a missing view makes the method do nothing.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                // The default branch tints and returns by itself, skipping the shared
                // setColorFilter below.
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // SRC_IN paints the tint only where the icon has pixels, keeping the icon's shape and
            // alpha.
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's playlist is shuffled first. The service's copy is shuffled only if its order
     * now differs, so the same instance is not shuffled twice and the service matches the
     * displayed order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The playlist keeps the mode as a field, and shuffle() reorders it only when shuffle is
        // turned on.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist other;
        if (this.audioService != null) {
            other = this.audioService.getPlaylist();
        } else {
            other = null;
        }
        if (other != null) {
            other.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !other.hasSameOrder(this.playlist) : true)) {
                other.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Preferences are written after both playlists and the icon, so a null preferences object
        // still leaves the screen updated.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored as its enum name, which getStoredShuffleMode reads back with
                // valueOf. commit() writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only a tap on the indicator shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirrors updateShuffleIndicator for the repeat icon; a missing view makes it do nothing, and
     * any mode beyond the three falls to the inactive default.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    // Only ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain
                    // icon and differ by tint.
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat mode is set on the service and the playlist separately, because they may hold
     * different playlist instances.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE as the enum name, which getStoredRepeatMode reads back
                // with valueOf; commit() writes synchronously.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message means no toast; the options menu passes null and the indicator
        // tap passes a string.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a cancel,
     * such as the back key, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing this screen's own playlist. Exactly one of play and pause is
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        // Each button is looked up on first use and cached; a missing one is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is empty. Otherwise the result depends
     * on the file existing on disk.
     */
    private boolean cacheFileExists(String fileName) {
        // The short-circuit means getItemPath is called only when the service is bound and the
        // name is non-empty.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than the one held in statusMessage. That field is volatile, so
     * a value written on another thread is seen here.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.statusMessage);
    }

    /**
     * On Android 6.0 and later, writing system sound settings needs a grant from a settings
     * screen, not a runtime permission dialog.
     */
    private void requestWriteSettings(int type, int position) {
        // The request is stored before the dialog opens so onActivityResult can resume it after
        // the settings screen returns.
        this.pendingType = type;
        this.pendingIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio550845.this.pendingType = -1;
                        Audio550845.this.pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The positive button opens the system write-settings screen for this
                        // package. Its result arrives in onActivityResult with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI asks the settings screen to show this app's own grant.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app993124"));
                        Audio550845.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio550845.this.pendingType = -1;
                        Audio550845.this.pendingIndex = -1;
                        return;
                }
            }
        };
        // Cancelling the dialog drops the pending request, as the negative button does.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio550845.this.pendingType = -1;
                Audio550845.this.pendingIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void expandInto(Playlist loadedPlaylist) {
        // Nothing is handed over unless the service is bound and a playlist was actually loaded.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.clearCache runs before any comparison, whenever the service holds a
                // playlist.
                Playlist.clearCache();
                // If the service holds the same object state as the displayed playlist, its index
                // is already right and the remapping below is skipped.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A service playing some other playlist is left untouched, and the loaded
                    // playlist is not handed to it.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current. Otherwise the item is looked up in the loaded
                    // playlist, first as an item and then by URI.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: if the service's current item was at index 2 of its old
                            // list but sits at index 5 of the loaded one, currentIndex becomes 5.
                            currentIndex = loadedPlaylist.indexOfItem(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded playlist, leaves the loaded
                    // playlist's current index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the player state keeps the list's play and pause markers in step with
                // the running service.
                loadedPlaylist.playerState = this.audioService.getState();
            }
            // The service also gets the loaded playlist when it held none, and always with start
            // position 0.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * A single Toast is reused, so quick messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                // Created once with empty text; later calls only swap the text and show it again.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A swatch of -1 takes the colors from the toolbar theme. Opaque white is also -1 as an int
     * (0xFFFFFFFF), so it takes that path too.
     */
    private void applyToolbarColors(int primarySwatchColor) {
        if (primarySwatchColor == -1) {
            // With no swatch, the active color is derived from the toolbar theme's text color. If
            // no toolbar theme resolves, activeColor keeps its previous value.
            int themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeStyleId != 0) {
                primarySwatchColor = ThemeUtils.getIconColor(ThemeUtils.getThemeTextColor(this, themeStyleId));
                this.activeColor = primarySwatchColor;
            }
        } else {
            this.activeColor = primarySwatchColor;
        }
        // The inactive color starts equal to the active one and is dimmed only when a toolbar
        // theme resolves.
        this.inactiveColor = this.activeColor;
        // The theme is looked up again because the inactive color needs it whichever branch ran
        // above.
        int themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeStyleId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeTextColor(this, themeStyleId), this.activeColor);
        }
        // Transport buttons, the title and both times take the active tint. Shuffle and repeat
        // start inactive until updateModeIndicators tints them by mode.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * The sound type is 1, 2 or 4. The checks run in this order: storage mounted, playlist
     * present, valid row, not a live stream, and for ringtones a phone radio. Each failure shows
     * its own toast.
     */
    private void startSetRingtone(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                // An invalid row yields null, which leads to the could-not-get-item toast.
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds go
                    // ahead without one.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type travel as extras;
                    // SetRingtoneReceiver is registered for the RINGTONE_SET and ERROR broadcasts.
                    Intent setRingtone = new Intent(this, SetRingtoneService.class);
                    setRingtone.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtone.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setRingtone.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtone);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // The toast names the sound type, so getSoundTypeName must accept the value passed in.
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looked up on first use and cached like the other time label; a missing view leaves the text
     * unset.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The activity playlist's current index is moved even when nothing is played, for example when
     * the adapter has no item at that index or the service is not bound.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            // The service is always given this screen's playlist, with start position 0 and resume
            // off, so the chosen track starts from the beginning.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            // The intent targets the bound service's runtime class with its own play action and
            // carries the track index.
            Intent playTrack = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playTrack.putExtra("com.mivorio.dev842139.app993124.extra.TRACK_INDEX", trackIndex);
            startService(playTrack);
            // Clearing the cached title view makes updateControls look it up again and take the
            // new track's text from the service.
            this.trackTitleView = null;
            // When not bound, the play intent is also used to bind. updateControls then runs from
            // onServiceConnected instead of here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playTrack, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Shared by the progress loop, seek drags and broadcasts; the view is cached after its first
     * lookup.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only 1 (ringtone), 2 (notification) and 4 (alarm) are accepted. Any other value, such as the
     * raw menu group 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        // TYPE_ALARM is tested first and the switch handles the other two types.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * statusText is set even when the view is missing, so later comparisons still see the latest
     * text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The template playlist carrying the id and modes is stored in the manager before the service
     * is started. The intent carries only the resource array ids and the file name.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio550845_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The id matches the one onCreate gives the playlist built from resources, so both paths
        // describe the same playlist.
        builder.id = "Audio550845/playlist_7";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Modes come from preferences first, so an expansion keeps the user's shuffle and repeat
        // choices.
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio550845_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio550845_track_files);
        intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio550845_track_titles);
        intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio550845_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio550845_track_types);
        intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", "Audio550845_playlist.json");
        // The expanded playlist is saved to Audio550845_playlist.json, the same file that
        // loadPlaylist and savePlaylist use.
        intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on the PLAYLIST_EXPANDED broadcast, on an ERROR_EXPANDING status or in
        // onStop.
        startRefreshSpinner();
    }

    /**
     * The adapter is created once. Later calls only swap in the current playlist, and the saved
     * scroll position is restored each time.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter gets the activity as context and as both click and context-menu
            // listener, with this screen's own row layout.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio550845));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The saved row is restored after the playlist swap, so it applies to the new list.
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on another playlist.
            // isPaused() && !isCurrentPlaylist binds tighter than ||. The request is dropped even
            // if nothing started.
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending refresh the pending flag is left as it is, and nothing plays.
                if (!this.refreshPending) {
                    return;
                }
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            // Reached after auto-play or a pending refresh, so the refresh request is cleared in
            // both cases.
            this.refreshPending = false;
        }
    }

    /**
     * Player modes live in a named preferences file in private mode. List position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev842139.app993124.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        // The stored value is read with a default, so it wins whenever preferences exist. The
        // playlist, service and OFF fallbacks apply only if no preferences object is returned.
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // Same precedence as resolveRepeatMode: stored preference first, then playlist, then
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        // Values are written only with mode.name().
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when none was saved; nothing happens
     * before the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedPosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedPosition);
            }
        }
    }

    /**
     * The index is the first fully visible row. -1, when no row is fully visible, is stored as 0.
     * The player state and current track are saved with it.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Example: if row 4 is cut off at the top and row 5 is whole, 5 is saved, so the
            // restore lands on a full row.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // getPreferences uses a file private to this activity, so the row does not mix with
            // the player preferences file.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the elapsed time, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when both exist and isSamePlaylist matches them, even if the service holds a different
     * instance.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so it always counts as granted
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE means no telephony radio, so
     * ringtone options are hidden and refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Each blinker tick toggles the elapsed time label until stopBlinking.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED passes, so read-only or missing storage blocks setting a sound.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A request made before the options menu exists is remembered and carried out in
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        this.startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            this.startProgressWhenReady = false;
            // Expanding the refresh item's action view is what shows the spinner.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    /**
     * Also clears any pending start, so a menu created later does not spin.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop drops the cached reference.
     */
    void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The controls are live only when the service is playing this screen's playlist.
            // Otherwise everything resets to 0:00 and the no-track title.
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Before the player is prepared its duration is unknown, so only the progress is
                // zeroed and the title and times stay as they are.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status is known, or the no-track text is showing. This avoids overwriting
                    // newer text from broadcasts.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = this.audioService.getDuration();
                    // -1 from getDuration shows 0:00 instead of a formatted time.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Progress polling starts only while playing. progressUpdater stops scheduling
                    // itself once playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every call and replaces the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the player, and only on this screen's playlist.
                        // Programmatic setProgress calls must not feed back into seekTo.
                        if (fromUser && Audio550845.this.audioService != null) {
                            if (Audio550845.this.isPlayingCurrentPlaylist()) {
                                Audio550845.this.audioService.seekTo(progress);
                            }
                            Audio550845.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // This fallback runs when no service is bound or it plays another playlist, and ends
            // by redrawing the list.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent savePlaylist = new Intent("com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.action.SAVE", null,
                this, Audio550845_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", "Audio550845_playlist.json");
        // The playlist passes through the manager's static setter, not the intent, so it is set
        // before startService.
        Audio550845_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(savePlaylist);
    }

    /**
     * Both icons follow the resolved modes, so stored preferences win over the playlist's own
     * fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action, as
     * onContextItemSelected expects: 6 info, 1 to 3 sounds, 4 share, 11 to 13 and 19 cache, 18
     * reset progress, 14 to 17 playback.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A missing playlist or an invalid row leaves the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem currentItem = this.playlist.getItem(position);
            // Track info is offered only for an existing item; otherwise a generic header is used.
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs a phone radio as well as its option flag.
            if (this.showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for cacheable items, chosen by state: delete when a
            // downloaded file exists, cancel while queued or downloading, and both download
            // choices otherwise.
            if (currentItem != null && currentItem.isCacheable()) {
                CacheItem.CacheState cacheState = AudioCacheMap.getSharedCacheItem(currentItem.uri).state;
                if (AudioCacheMap.getDownloadedFile(currentItem.uri) != null) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
            }
            // Live streams get group 14 and other items 15; both play the row.
            menu.add(currentItem != null && currentItem.source.isLiveStream() ? 14 : 15, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550845_activity_title);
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
        // The parent activities are listed in a string-array resource.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 matches the request code used in requestWriteSettings. The grant is read again with
        // canWriteSettings, and resultCode is not trusted.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // After the grant, the request resumes through setItemAsSound, which may still ask
                // for the storage permission.
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    setItemAsSound(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        // The superclass always sees the result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            int buttonId = button.getId();
            // Buttons are told apart by view id; a null view or an unknown id does nothing.
            if (buttonId == R.id.play) {
                if (this.audioService != null) {
                    // Play always gives the service this screen's playlist and starts from the
                    // current index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app993124.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 goes with every play request from this screen.
                    intent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                // Pause and stop go to the service whatever playlist it is playing.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (buttonId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (buttonId == R.id.prev) {
                // When the service is playing this playlist, next and previous go to it. Otherwise
                // only the displayed selection moves.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (buttonId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (buttonId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes based on the resolved mode, not on the
                // icon.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeat = resolveRepeatMode();
                // Each tap moves one step through the cycle: OFF, then ONE_TRACK, then ALL_TRACKS,
                // then back to OFF.
                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The context menu item id is the row position and the group id selects the action. -1 means
     * the menu item was not created with a row, so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only records the item and shows dialog 3; onPrepareDialog starts the lookup. A
        // missing item still counts as handled.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Sound groups need the write-settings grant first. Without it the settings screen
                // is offered, and onActivityResult resumes the request.
                if (this.showRingtoneOption) {
                    if (canWriteSettings()) {
                        setItemAsSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        setItemAsSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        setItemAsSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (this.showShareOption) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            // If the now-playing text is empty, the app name is shared instead.
                            String sharedText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppNameProvider.getAppName(this, this.appNameId))
                                    : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
            // Group 11 downloads a track and then plays it. The play command is wrapped in a
            // PendingIntent that the cache service fires after the download.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntents that differ
                        // only in extras count as the same, and with flags 0 an earlier one would
                        // be reused with its old TRACK_INDEX.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String audioTitle = audioItem.title;
                        Intent playTrack = new Intent("com.mivorio.dev842139.app993124.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The row position becomes the track index the service is asked to play
                        // once the download is done.
                        playTrack.putExtra("com.mivorio.dev842139.app993124.extra.TRACK_INDEX", position);
                        playTrack.putExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playTrack.putExtra("com.mivorio.dev842139.app993124.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playTrack.putExtra("com.mivorio.dev842139.app993124.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio550845_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playTrack.putExtra("com.mivorio.dev842139.app993124.extra.TITLE", audioTitle);
                        }
                        // A second PendingIntent reloads the saved playlist, so the play command
                        // can rebuild it if the activity is gone by then.
                        Intent loadPlaylist = Audio550845_PlaylistManager.createLoadIntent(this, "Audio550845_playlist.json");
                        playTrack.putExtra("com.mivorio.dev842139.app993124.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playTrackPending = PendingIntent.getService(this, requestCode, playTrack, PendingIntent.FLAG_IMMUTABLE);
                        // A null PendingIntent leads to the unable-to-start toast and nothing is
                        // downloaded.
                        if (playTrackPending != null) {
                            // A bound cache service is called directly. Otherwise the service is
                            // started with the same URI and auto-play intent in extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, playTrackPending);
                            } else {
                                // Fallback when the cache service is not bound: the DOWNLOAD
                                // intent carries the URI, autoplay true and the play
                                // PendingIntent.
                                Intent downloadTrack = new Intent("com.mivorio.dev842139.app993124.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadTrack.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", audioItem.uri);
                                downloadTrack.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY", true);
                                downloadTrack.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY_INTENT", playTrackPending);
                                startService(downloadTrack);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Group 12 downloads without playing. Live streams and items that are not cacheable
            // are ignored.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            // The same DOWNLOAD intent, with autoplay false and no play intent.
                            Intent downloadTrack = new Intent("com.mivorio.dev842139.app993124.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadTrack.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", audioItem.uri);
                            downloadTrack.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY", false);
                            startService(downloadTrack);
                            break;
                        }
                        // A bound service downloads directly, without autoplay.
                        this.audioCacheService.downloadFile(audioItem.uri);
                    }
                }
                break;
            // Group 13 cancels a download only while the cache service is bound. There is no
            // fallback intent here.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both play groups use playTrack, which also moves the playlist's current index.
                playTrack(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 act only on the row that is the current track of the playlist the
            // service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    // Start position and resume are reset before the command, as playTrack does.
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePlayback(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePlayback(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 rewinds a track to 0. For the playing current track it also seeks the
            // player. For other rows only the cached position is reset, and only if the cache
            // service is bound.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            // The row's stored progress is zeroed too when the cache service is
                            // bound.
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, through the bound service if there is one,
            // otherwise through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteTrack = new Intent("com.mivorio.dev842139.app993124.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteTrack.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", audioItem.uri);
                            startService(deleteTrack);
                            break;
                        }
                        this.audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled in the switch ends here and reports true.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio550845_activity_title);
        // The controls live in a ViewStub; if inflation yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout and it is not overwritten.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // This activity handles every control click through onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // All later code calls recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager; saveListPosition and restoreListPosition use it.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppNameProvider.getAppNameId(this);
        }
        boolean needGetHtml;
        // The saved bundle restores the dialog state. needGetHtml becomes true when a track info
        // fetch was in progress, because onPrepareDialog(3) will start it again.
        if (savedInstanceState != null) {
            needGetHtml = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = needGetHtml;
            this.statusMessage = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                needGetHtml = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            // infoGenre is saved and restored under TrackInfoYear, infoComment under
            // TrackInfoShoutcast and infoUrl under TrackInfoDescription; these keys must match
            // onSaveInstanceState.
            this.infoGenre = savedInstanceState.getString("TrackInfoYear");
            this.infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoUrl = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before the service has connected.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needGetHtml = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is -1 when the extra is absent. It is consumed later, by
            // refreshPlaylistAdapter or onServiceConnected, whichever first finds both a playlist
            // and a service.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Any refresh request is cleared on each create.
        this.refreshPending = false;
        // Three start paths. If the manager already holds a playlist, it is reused. An expandable
        // playlist is loaded asynchronously through the manager service. A plain playlist is built
        // right away from the resource arrays.
        if (!Audio550845_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio550845_track_types,
                    R.array.Audio550845_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 24 h (86,400,000 ms = 24 × 60 × 60 × 1000). It drops to 0 when a
                // track info dialog or info fetch is being restored.
                loadPlaylist(!this.showingTrackInfo && !needGetHtml ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio550845/playlist_7";
                // fromResources reads the four parallel arrays of files, titles, descriptions and
                // types.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio550845_track_files,
                        R.array.Audio550845_track_titles,
                        R.array.Audio550845_track_descriptions,
                        R.array.Audio550845_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                // Built synchronously, so the list is filled at once.
                refreshPlaylistAdapter();
            }
        } else {
            // A playlist that the manager holds already is shown until its broadcast comes.
            if (Audio550845_PlaylistManager.getCurrentPlaylist() != null) {
                this.playlist = Audio550845_PlaylistManager.getCurrentPlaylist();
                refreshPlaylistAdapter();
            }
            // On a fresh start the expandable and refresh flags are worked out again. After
            // recreation they come from the saved bundle instead.
            if (savedInstanceState == null) {
                boolean canExpand = Playlist.isExpandable(this, R.array.Audio550845_track_types,
                        R.array.Audio550845_track_files);
                this.playlistExpandable = canExpand;
                this.needRefreshAction = canExpand;
            }
            // If the manager service is still expanding from before, the refresh spinner is shown
            // again.
            if (Audio550845_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded into contentAdLayout; onDelayedAdLoad loads it again later.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means no swatch color yet. The controls take their colors from the toolbar theme
        // until onToolbarSwatchReady delivers real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // showDialog calls this only the first time for each id and onPrepareDialog every time;
        // removeDialog drops the cached dialog so the next showDialog builds a new one.
        switch (id) {
            case 2:
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Cancelable, so the back key also ends it, through the cancel listener.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog clears showingTrackInfo, so a later recreation does
                        // not show it again.
                        Audio550845.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio550845.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Indeterminate, because the lookup reports no progress.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes dialog 3, so the next request
                        // builds a new one. This happens only while a task is in flight.
                        if (Audio550845.this.metadataTask != null) {
                            Audio550845.this.metadataTask.cancel(true);
                            Audio550845.this.metadataTask = null;
                            Audio550845.this.gettingTrackInfo = null;
                            Audio550845.this.removeDialog(3);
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
        // With showShareAction the share item is pinned to the toolbar with its icon; otherwise it
        // is removed.
        if (this.showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists. A spinner requested earlier is
        // started now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            // Without the refresh action the item is removed and refreshMenuItem stays null, so
            // spinner calls only touch the pending flag.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again after the superclass's delayed load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        blinker.stop();
        // A running lookup is cancelled so it does not keep running after the activity.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.gettingTrackInfo = null;
        // audioService is dropped here rather than in onStop, so it stays usable through stop and
        // restart.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the reload brings the list back
                // to the same row.
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one the superclass gets the item.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share prefers the service's live text: the now-playing text unless it is the
                // no-track string, plus the URI for a remote item. Without a prepared service the
                // playlist's current item is described.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(this.playlist.getCurrentItem());
                }
                // Example: with no prepared service and no current index, the shared text is
                // listening_to with the app name.
                String sharedText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppNameProvider.getAppName(this, this.appNameId)) : nowPlaying;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items apply the mode and still pass on to the superclass, because
                // handled stays false.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is reported as handled even without a bound service.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so it survives leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 rows are shown only for non-empty fields. Each heading, divider and text is
        // hidden together with the others in its row.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows track_has_no_title instead of a blank.
                    title.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                // The year row shows infoGenre.
                if (this.infoGenre != null && this.infoGenre.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoGenre);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.infoComment != null && this.infoComment.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoComment);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // The description row shows infoUrl.
                if (this.infoUrl != null && this.infoUrl.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoUrl);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description. Scrolling earlier would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio550845.this.trackInfoScrollY);
                                }
                            });
                        }
                        // Returns after posting the scroll, which is the last step of filling the
                        // dialog.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the lookup. It runs each time the dialog is shown,
            // including when it is restored after recreation from the saved GettingTrackInfo.
            AudioItem trackInfo = this.gettingTrackInfo;
            if (trackInfo != null) {
                if (trackInfo.source.isLiveStream()) {
                    // Live streams are queried remotely unless this URI is the one recorded in
                    // statusMessage. In that case the info is shown at once with no stream data.
                    if (isNewHtml(trackInfo.uri)) {
                        this.gettingTrackInfo = trackInfo;
                        Audio550845_StreamInfoCallback callback = new Audio550845_StreamInfoCallback(this, trackInfo);
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.metadataTask = task;
                        // The task gets the stream URI, and its callback hands the result back for
                        // this item.
                        task.execute(new String[]{trackInfo.uri});
                        return;
                    }
                    handleShoutcastInfo(trackInfo, ShoutcastInfo.empty());
                    return;
                }
                // Non-stream items record the item and read its tags with a callback bound to it.
                this.gettingTrackInfo = trackInfo;
                Audio550845_TrackInfoCallback metadataCallback = new Audio550845_TrackInfoCallback(this, trackInfo);
                // Asset tracks are read from the APK, under the playlist folder when it is
                // non-empty. Example: folder "a" and file "t.mp3" give "a/t.mp3".
                if (trackInfo.isAsset()) {
                    AssetTagsTask localTask = new AssetTagsTask(metadataCallback);
                    this.metadataTask = localTask;
                    try {
                        String file = trackInfo.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        // openFd throws for an asset it cannot open as a descriptor, such as a
                        // compressed one; the catch below handles it.
                        localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the markers are cleared and
                        // Audio550845_BasicTrackInfoRunnable is posted to show the item without
                        // tags.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio550845_BasicTrackInfoRunnable(this, trackInfo));
                        }
                        return;
                    }
                }
                // Other items are read by RemoteTagsTask from their URI.
                RemoteTagsTask remoteTask = new RemoteTagsTask(metadataCallback);
                this.metadataTask = remoteTask;
                remoteTask.execute(new String[]{trackInfo.uri});
                return;
            }
            // If there is no item to look up, for example after the markers were cleared, the error
            // runnable is posted to the handler.
            if (this.handler != null) {
                this.handler.post(new Audio550845_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                // The submenu entry matching the resolved shuffle mode is checked each time the
                // menu opens.
                MenuItem item = shuffleSubmenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // OFF and any unlisted mode select repeat_mode_off.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the menu groups 1 to 3, mapped to the ringtone, notification and
        // alarm types. An empty grantResults, as after an interrupted request, or a denial starts nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every permission result, including request codes
        // passed on to the superclass.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, by the manager's last status:
        // EXPANDED expands again and SAVED reloads with a 24 h max age; other statuses do nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio550845_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks the instance as retained for a configuration change; onPause sets it back to
        // false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Absent unless a lookup runs, so it restores as null.
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.statusMessage);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and restores as 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // These keys must match the ones onCreate reads.
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoGenre);
        outState.putString("TrackInfoShoutcast", this.infoComment);
        outState.putString("TrackInfoDescription", this.infoUrl);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START intent binds the service and carries PLAYER_TYPE 0.
            Intent intent = new Intent("com.mivorio.dev842139.app993124.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The cache service is bound separately; its connection starts the sync task.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A null receiver field means it is not registered. onStop unregisters it and sets it back
        // to null, so each onStart registers it once.
        if (this.audioServiceReceiver == null) {
            // The audio receiver hears state, text, position, track and error broadcasts from the
            // service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993124.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app993124.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app993124.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app993124.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app993124.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app993124.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // The manager receiver hears the load, not-loaded, save, expand and error results of
            // this screen's playlist manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // The controls are redrawn right away. They are updated again when the service connects.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written out on stop unless the manager reports it is already
        // saved.
        if (this.playlistExpandable && !Audio550845_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            // Any cache sync in flight is cancelled; the next cache connect starts a new one.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The service is unbound only if the bind completed. Both flags are reset so onStart binds
        // again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart. The title reference
        // also signals updateControls to refresh the text.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner is collapsed and any pending start is forgotten.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls bar as it is, but text colors still update below.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // A textColor of -1 takes the toolbar theme path in applyToolbarColors.
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app993124.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives results from the playlist manager service. Both LOADED and EXPANDED install the
     * manager's playlist as the activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = true;
            if ("com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is playing this screen's playlist must be checked before
                // this.playlist is replaced below. A null service counts as not current, so the
                // later audioService calls only run when it is bound.
                if (Audio550845.this.audioService == null
                        || Audio550845.this.audioService.getPlaylist() != null
                        && !Audio550845.this.audioService.getPlaylist().isSamePlaylist(Audio550845.this.playlist)) {
                    isCurrentPlaylist = false;
                }
                // Modes are resolved before the swap, so a missing preferences object falls back
                // to the old playlist's modes.
                Playlist.RepeatMode finalRepeatMode = Audio550845.this.resolveRepeatMode();
                Playlist.ShuffleMode finalShuffleMode = Audio550845.this.resolveShuffleMode();
                // The freshly loaded playlist takes the resolved repeat and shuffle modes. Stored
                // preferences therefore override whatever modes were saved with it.
                Playlist loadedPlaylist = Audio550845_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio550845.this.playlist = loadedPlaylist;
                    Audio550845.this.playlist.repeatMode = finalRepeatMode;
                    Audio550845.this.playlist.shuffleMode = finalShuffleMode;
                    // expandInto must run before the adapter refresh, so the service's current
                    // track is already mapped into the new playlist when rows are drawn.
                    Audio550845.this.expandInto(Audio550845.this.playlist);
                    Audio550845.this.refreshPlaylistAdapter();
                    Audio550845.this.updateModeIndicators();
                    // The loaded playlist, now carrying the resolved modes, is written back
                    // through the manager.
                    Audio550845.this.savePlaylist();
                    if (isCurrentPlaylist) {
                        // Only a bound service that held no playlist or the previous screen
                        // playlist gets the new instance here.
                        Audio550845.this.audioService.setPlaylist(Audio550845.this.playlist);
                        Audio550845.this.audioService.startPosition = 0;
                    }
                    Audio550845.this.updateControls();
                    if (Audio550845.this.audioService != null && Audio550845.this.isPlayingCurrentPlaylist()
                            && Audio550845.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio550845.this.startBlinking();
                    }
                }
                return;
            }
            // When no saved playlist could be loaded, it is built again by expanding from
            // resources.
            if ("com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio550845.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio550845.this.audioService == null
                        || Audio550845.this.audioService.getPlaylist() != null
                        && !Audio550845.this.audioService.getPlaylist().isSamePlaylist(Audio550845.this.playlist)) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode finalRepeatMode = Audio550845.this.resolveRepeatMode();
                Playlist.ShuffleMode finalShuffleMode = Audio550845.this.resolveShuffleMode();
                Playlist expandedPlaylist = Audio550845_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio550845.this.playlist = expandedPlaylist;
                    Audio550845.this.playlist.repeatMode = finalRepeatMode;
                    Audio550845.this.playlist.shuffleMode = finalShuffleMode;
                    Audio550845.this.expandInto(Audio550845.this.playlist);
                    Audio550845.this.refreshPlaylistAdapter();
                    Audio550845.this.updateModeIndicators();
                    if (isCurrentPlaylist) {
                        Audio550845.this.audioService.setPlaylist(Audio550845.this.playlist);
                        Audio550845.this.audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops after an expansion even when the manager returned no
                // playlist.
                Audio550845.this.stopRefreshSpinner();
                return;
            }
            // SAVED needs no action here; only ERROR is examined.
            if (!"com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app993124.Audio550845.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusKey = intent.getStringExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    // valueOf throws IllegalArgumentException on a status string that is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio550845.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist.
            if (!Audio550845.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app993124.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the STATE extra is missing or not a
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing:
                        if (Audio550845.this.audioService != null) {
                            Audio550845.this.setTrackTitle(Audio550845.this.audioService.getNowPlayingText());
                        }
                        Audio550845.this.updatePlayPauseButtons(true);
                        Audio550845.this.stopBlinking();
                        if (Audio550845.this.seekBar != null) {
                            Audio550845.this.seekBar.setProgress(0);
                        }
                        Audio550845.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio550845.this.resetSeekBar();
                        Audio550845.this.updatePlayPauseButtons(false);
                        Audio550845.this.stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track text.
                        if (Audio550845.this.statusText != null
                                && !Audio550845.this.statusText.equals(Audio550845.this.getString(R.string.no_track))) {
                            Audio550845.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs updateControls, which also sets the duration and restarts the
                    // progress polling.
                    case Playing:
                        Audio550845.this.updateControls();
                        Audio550845.this.updatePlayPauseButtons(true);
                        Audio550845.this.stopBlinking();
                        break;
                    case Paused:
                        // Paused keeps the position and blinks the elapsed time.
                        Audio550845.this.updatePlayPauseButtons(false);
                        Audio550845.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, because rows reflect the playing and paused
                // state.
                RecyclerView.Adapter adapter = Audio550845.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev842139.app993124.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek reported by the service moves the bar and the label without seeking the
                // player again.
                if (Audio550845.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app993124.extra.SEEK_POSITION", 0);
                    Audio550845.this.seekBar.setProgress(seekPosition);
                    Audio550845.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev842139.app993124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Text arriving while stopped is replaced by an empty title, as in the Stopped
                    // case. Empty or missing text shows the no-track string.
                    if (Audio550845.this.audioService != null
                            && Audio550845.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio550845.this.statusText != null
                            && !Audio550845.this.statusText.equals(Audio550845.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio550845.this.getString(R.string.no_track);
                }
                // Example: "X" while playing shows "X"; null or "" shows no_track.
                Audio550845.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.mivorio.dev842139.app993124.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app993124.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast shows its message, as the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio550845.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's per-track state with the playlist and the current playback.
    final class CacheSyncTask extends AsyncTask {
        Audio550845 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's fields directly. The activity
            // field must be assigned before execute(). The result is a Boolean that says whether
            // any cache state changed and the list needs redrawing.
            Playlist localPlaylist = this.activity.playlist;
            boolean needUpdateUi = false;
            // Without a playlist or cache service the result is false and nothing changes.
            if (localPlaylist != null && this.activity.audioCacheService != null) {
                // Storage and download availability are read once for the whole pass.
                boolean cacheAvailable = NetworkSettings.isStorageAvailable();
                boolean canDownload = NetworkSettings.canDownload();
                if (this.activity.audioService != null) {
                    boolean isInPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // If the service is playing some other playlist, the current item is
                    // AudioItem.empty(). It serves only as a comparison target for isSameAs.
                    AudioItem currentItem = isInPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    needUpdateUi = false;
                    // The loop checks isCancelled() on every item, so onStop's cancel(true) ends
                    // the pass early instead of finishing the whole playlist.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            boolean equalsCurrent = item.isSameTrack(currentItem);
                            // Items the cache service does not know skip the cache checks but can
                            // still get a playback state below.
                            if (this.activity.audioCacheService.containsItem(track)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(track);
                                // A track flagged as cached loses the flag when the cache is
                                // unavailable or its file no longer exists on disk.
                                if (cacheItem.pinned) {
                                    if (!(cacheAvailable && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(track, false);
                                        needUpdateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(track, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(track, CacheItem.CacheState.NONE);
                                    }
                                    needUpdateUi = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are started again only when downloading is
                                // allowed and the item is cacheable and not a live stream.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isInPlaylist || !equalsCurrent)) {
                                    // A PLAYING or STREAMING state left on an item that is not the
                                    // service's current track, or is not in the service's
                                    // playlist, is reset to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(track, CacheItem.CacheState.STOPPED);
                                    needUpdateUi = true;
                                }
                            }
                            // The current track gets its cache state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. Any other state
                            // leaves it untouched through the continue below.
                            if (isInPlaylist && equalsCurrent) {
                                CacheItem.CacheState playbackState;
                                // isStreaming selects STREAMING over PLAYING for the current
                                // track.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(track, playbackState);
                                needUpdateUi = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached and downloaded flags are
                    // reconciled. Playback states are left as they are.
                    int playlistSize = this.activity.playlist.size();
                    needUpdateUi = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            if (this.activity.audioCacheService.containsItem(track)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(track);
                                // A flagged item loses the flag when storage is unavailable or its
                                // file is gone; otherwise it is skipped and needUpdateUi keeps its
                                // value.
                                if (cacheItem.pinned) {
                                    if (cacheAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(track, false);
                                } else {
                                    // Only DOWNLOADED items are reconciled here; other states are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(track, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(track, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any item that reaches this line was changed, so the list will be
                                // redrawn.
                                needUpdateUi = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return needUpdateUi;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateUi = (Boolean) result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && updateUi && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
