/*
 * Runs an audio player screen with a track list, a seek bar and transport buttons, and plays
 * tracks through a bound audio service. The playlist is either built in place from resource arrays
 * or loaded, expanded and saved as a JSON file by a separate playlist manager service, which
 * answers with local broadcasts. onStart binds the audio and cache services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so service calls and broadcasts are
 * handled only while the activity is started. Shuffle and repeat modes live in shared preferences
 * and are copied into both the activity's playlist and the service's playlist.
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

/**
 * Acts as the click listener for the transport and mode buttons and as the row-click and
 * context-menu listener that PlaylistAdapter calls for each track row.
 */
public class Audio550830 extends MivorioActivity implements
                                                 View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                           PlaylistAdapter.ContextMenuListener {

  /**
   * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds these dialogs
   * and onPrepareDialog fills them or starts the lookup behind them.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * request code for the WRITE_SETTINGS system screen
   */
  private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
  private static boolean enabledByDefault = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * with the key "material".
   */
  private static MivorioActivity.ParentChecker parentReachability =
      new MivorioActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * A new task is started each time the cache service connects, and onStop cancels it so it
   * doesn't outlive the binding.
   */
  private Audio550830.CacheSyncTask cacheSyncTask;
  /**
   * track info stuff
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
   * view and onPrepareDialog scrolls back to it after layout.
   */
  int trackInfoScrollY;
  /**
   * Text shown in the track info dialog; fillTrackInfo sets title, stream status and description
   * and empties artist, album and year, and onPrepareDialog hides any section whose text is empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; non-null means a lookup is pending, and it is saved as a
   * parcelable so a recreated activity shows the progress dialog and looks it up again.
   */
  AudioItem trackInfoItem;
  /**
   * Running metadata lookup; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  MetadataTask trackInfoTask;
  /**
   * Compared with a live stream's uri in isNewHtml; when they match, the remote lookup is skipped
   * and empty stream info is shown. Volatile so a write from another thread is seen by the UI
   * thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that the manager service must expand; it
   * chooses between loading and building in onCreate, and gates the save in onStop and the reload
   * in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first chance with a bound service plays track 0; onCreate clears it, and every
   * path that acts on it clears it again.
   */
  private boolean restorePlayback;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Remembers that the refresh spinner was requested before the options menu existed;
   * onCreateOptionsMenu starts it once the refresh item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this is
   * false.
   */
  private boolean refreshNeeded;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheClient cacheLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate looks up the app name resource; the share paths use it for the fallback
   * text.
   */
  int appNameId = -1;
  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and the track index rides
   * along. Both carry the choice across the permission dialogs, the settings screen and the system
   * permission callback, and are reset to -1 when the choice is done or declined.
   */
  private int pendingPermissionCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is kept and its text replaced, so a fast series of mode changes updates a single
   * toast.
   */
  private Toast toast = null;
  /**
   * ARGB colors for enabled and disabled controls; applyControlColors replaces these defaults with
   * colors taken from the toolbar theme or swatch.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * Set when a bind starts, and cleared in onStop.
   */
  private boolean serviceConnected = false;
  /**
   * Set when a bind is requested; together with serviceConnected it stops onStart and playTrack
   * from binding a second time, and onStop clears both.
   */
  private boolean serviceBinding = false;

  /**
   * Feature switches read when building the context menu and checked again in
   * onContextItemSelected.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Toggled by the blink runnable and drives the visibility of the current-time view, not of the
   * title view.
   */
  private boolean titleVisible = false;
  /**
   * Created on the thread that builds the activity, so runnables posted by showTrackInfo and
   * onPrepareDialog run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" intent extra, -1 for none; consumed once by
   * onServiceConnected or refreshAdapter and then reset to -1.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is expected to be a ServiceBinder whose reference yields the service; the
      // reference can hand back null, hence the null checks below.
      audioService = (AudioService) ((ServiceBinder) binder).reference.get();
      serviceConnected = true;

      // Runs before the playlist checks so the controls reflect the service's state even when the
      // activity has no playlist yet.
      refreshPlaybackUi();

      // A service paused on this activity's playlist resumes the blinking time display that marks
      // the paused state.
      if ((audioService != null) && isCurrentPlaylistPlaying() &&
          (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startTitleBlink();
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist svcPlaylist = audioService.getPlaylist();

        // If the service already holds a non-empty copy of the same playlist, the activity adopts
        // the service's instance so both share one index and state. If the service's playlist is
        // empty or null, the activity hands over its own. A different non-empty playlist on the
        // service is left alone.
        if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
          if (playlist.isSamePlaylist(svcPlaylist)) {
            playlist = svcPlaylist;
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        }

        // A pending auto-play track takes priority over restorePlayback; both are cleared so the
        // action fires once per launch.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          restorePlayback = false;
        }
        else if (restorePlayback) {
          playTrack(0);
          restorePlayback = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceConnected = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The same ServiceBinder pattern as the audio connection; cacheBound tells onStart and
      // onStop whether to bind or unbind.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
      cacheBound = true;
      // Selects the cache file first, then merges this activity's own cache file into it, and only
      // then starts the sync task so the task sees the merged entries.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMergeCache("Audio550830_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio550830.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheLoader = null;
    }
  };

  /**
   * Each tick flips the current-time view between visible and invisible; stopTitleBlink stops the
   * timer and forces the view back to visible.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility((titleVisible) ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Updates the seek bar and time text, then reposts itself after 1000 ms only while the service
   * reports playing, so updates stop on their own after a pause or stop. A position of -1 shows
   * "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getCurrentPosition();

          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          }
          else {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds "title (album, artist, year)" from the non-empty parts and appends the uri for remote
   * items, then wraps the text in the listening_to string. Example: title "Song", empty album,
   * artist "Band", year "1999" gives "Song (Band, 1999)". An item with no title uses its uri
   * alone, without the remote suffix; a null item gives empty inner text.
   */
  private String getNowPlayingText(AudioItem item) {
    String text = "";

    if (item != null) {
      String title = item.title;

      if ((title != null) && (title.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean showAlbum = ((album != null) && (album.length() > 0));
        boolean showArtist = ((artist != null) && (artist.length() > 0));
        boolean showYear = ((year != null) && (year.length() > 0));

        if (showAlbum || showArtist || showYear) {
          title += " (";

          if (showAlbum) {
            title += album;

            if (showArtist) {
              title += ", " + artist;
            }

            if (showYear) {
              title += ", " + year;
            }
          }
          else if (showArtist) {
            title += artist;

            if (showYear) {
              title += ", " + year;
            }
          }
          else if (showYear) {
            title += year;
          }

          title += ")";
        }

        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }

          title += item.uri;
        }

        text = title;
      }
      else {
        String fileName = item.uri;

        if ((fileName != null) && (fileName.length() > 0)) {
          text = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Second step of setting a sound, after write-settings access is confirmed. Without storage
   * permission it either shows a rationale dialog whose OK button requests it, or requests it
   * directly; the system answers in onRequestPermissionsResult with the same code. With permission
   * it sets the sound at once. Codes 1, 2 and 3 map to ringtone, notification and alarm.
   */
  private void handleStoragePermission(int permissionCode, int index) {
    pendingPermissionCode = permissionCode;
    pendingTrackIndex = index;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Reads the field rather than the parameter because the click arrives later, after
                // the pending code has been stored.
                ActivityCompat.requestPermissions(Audio550830.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingPermissionCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener cnListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showPermissionDialog(message, listener, cnListener);
      }
      else {
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          permissionCode);
      }

      // Leaves the pending code and index set, so onRequestPermissionsResult knows which track and
      // type to apply.
      return;
    }

    // Any code other than 1, 2 or 3 does nothing here, and the pending fields are still cleared
    // below.
    switch (permissionCode) {
      case 1:
        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setRingtone(index, RingtoneManager.TYPE_ALARM);
        break;
    }

    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist when it is no older than
   * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver, and a max age of 0 is passed when the track info dialog is being
   * restored.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev842139.app993124.Audio550830.PlaylistManager.action.LOAD", null, this,
                               Audio550830_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", "Audio550830_playlist.json");
    intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
    // The empty info is compared by reference, so only the shared empty instance counts as "no
    // stream info".
    if ((shoutcast != null) && (shoutcast != ShoutcastInfo.empty())) {
      String newline = System.getProperty("line.separator");

      if (shoutcast.getSongTitle().length() > 0) {
        // Puts the stream's current song title under the item title after a blank line.
        trackInfoTitle = item.title + newline + newline + shoutcast.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }

      // Builds five lines: online or offline status, current and unique listeners, peak listeners,
      // max listeners, and bitrate.
      trackInfoShoutcast = "" + getString(shoutcast.online != 0 ? R.string.metadata_status_online :
                                          R.string.metadata_status_offline) + newline +
                           getString(R.string.metadata_current_listeners, shoutcast.currentListeners,
                                     shoutcast.uniqueListeners) + newline +
                           getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) +
                           newline +
                           getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
                           newline +
                           getString(R.string.metadata_bitrate, shoutcast.bitrate);
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Forgets the lookup that has ended, so that a recreated screen does not start it again.
   */
  void hideLoadingState() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /**
   * Shows the next track info from its top.
   */
  void prepareTrackInfo() {
    trackInfoScrollY = 0;
  }

  /**
   * Clears the pending lookup first, so a later recreation won't restart it, then posts the dialog
   * work to the handler's thread. The progress dialog is removed before the info dialog is shown,
   * and the scroll offset is reset so the info opens at the top.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, shoutcast);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Sequential mode resets the icon and uses the inactive color; shuffle keeps the current icon
   * and uses the active color; any other value resets the icon, applies the inactive color and
   * returns early.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null) {
      int color;

      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;

        case SHUFFLE:
          color = activeColor;
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to both the activity's playlist and the service's playlist. The service's
   * copy is reshuffled only when its order differs from the activity's, or the activity has none.
   * The mode is saved under PLAYLIST_MODE with commit, which writes synchronously, and a toast
   * appears only for a non-empty message; the options menu passes null.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist playlistService = (audioService != null) ? audioService.getPlaylist() : null;

    if (playlistService != null) {
      playlistService.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if ((playlist == null) || (!playlistService.hasSameOrder(playlist))) {
          playlistService.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPlayerPreferences();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((toastMsg != null) && (toastMsg.length() > 0)) {
      showToast(toastMsg);
    }
  }

  /**
   * OFF shows the plain repeat icon inactive, ONE_TRACK shows the repeat-one icon active, and
   * ALL_TRACKS shows the plain icon active. The final color filter after the switch decides the
   * color that stays.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (indicator != null) {
      int color;

      switch (mode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;

        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;

        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service takes the mode through its setter while the activity's playlist gets the field
   * directly; the mode is saved under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPlayerPreferences();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((toastMsg != null) && (toastMsg.length() > 0)) {
      showToast(toastMsg);
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; back or an
   * outside touch goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cnListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cnListener).create()
        .show();
  }

  /**
   * Shows pause and hides play only when playing is reported and this activity's playlist is the
   * one the service holds; otherwise play is shown. The buttons are found lazily because onStop
   * does not keep them.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean tuningIn = isPlaying && isCurrentPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (tuningIn) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (tuningIn) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False without a bound cache service or with a null or empty name; otherwise checks that a file
   * exists at the path the cache service gives for that name.
   */
  private boolean isCachedFilePresent(String fileName) {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
           new File(audioCacheService.getItemPath(fileName)).exists();
  }

  /**
   * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
   * non-null uri counts as new.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * First step when the app may not change system settings: the dialog's OK opens the system
   * screen for this package, and onActivityResult with request code 50 continues to the storage
   * permission step.
   */
  private void requestSettingsPermission(int permissionCode, int index) {
    pendingPermissionCode = permissionCode;
    pendingTrackIndex = index;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev842139.app993124"));
            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cnListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(message, listener, cnListener);
  }

  /**
   * Brings the service's playlist in line with a freshly loaded playlist and hands it to the
   * service.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.clearCache();

        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          int serviceTrackIndex = servicePlaylist.getCurrentIndex();

          // The service's index is trusted only when its entry is the track actually playing;
          // otherwise the playing item is searched in the new list. Example: the service points at
          // index 2 but plays a track that now sits at index 5, so the lookup yields 5.
          if ((serviceTrackIndex == -1) ||
              (!AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
                                  audioService.getCurrentItem()))) {
            AudioItem item = audioService.getCurrentItem();

            if (item != null) {
              serviceTrackIndex = newPlaylist.indexOfItem(item);

              if (serviceTrackIndex == -1) {
                serviceTrackIndex = newPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              serviceTrackIndex = -1;
            }
          }

          // An index not found, -1, fails the check, so the new list keeps its own current index.
          if (newPlaylist.isValidIndex(serviceTrackIndex)) {
            newPlaylist.setCurrentIndex(serviceTrackIndex);
          }
        }

        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void showToast(String msg) {
    if ((msg != null) && (msg.length() > 0)) {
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
   * A textColor of -1 takes the active color from the toolbar theme's text color; any other value
   * is used as given. The inactive color is derived from the theme and the active color, or equals
   * the active color when no toolbar theme is set. Shuffle and repeat get the inactive color here,
   * and the indicator updaters recolor them by mode.
   */
  private void applyControlColors(int textColor) {
    if (textColor == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getIconColor(ThemeUtils.getThemeTextColor(this, toolbarTheme));
      }
    }
    else {
      activeColor = textColor;
    }

    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeTextColor(this, toolbarTheme), activeColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);

    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);

    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView) findViewById(R.id.track_title);

    if (title != null) {
      title.setTextColor(activeColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);

    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);

    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);

    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);

    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * Sets the specified audio item as the device's ringtone of the specified type
   *
   * @param index Index of the audio item to be saved as ringtone
   * @param ringtoneType One of {@link RingtoneManager#TYPE_RINGTONE}, {@link
   * RingtoneManager#TYPE_NOTIFICATION}, or {@link RingtoneManager#TYPE_ALARM}
   */
  private void setRingtone(int index, int ringtoneType) {
    if (!isExternalStorageMounted()) {
      String msg = getString(R.string.unable_to_set_no_external_storage,
                             getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
    else if (playlist != null) {
      AudioItem item = null;

      if (playlist.isValidIndex(index)) {
        item = playlist.getItem(index);
      }

      if (item != null) {
        if (item.source.isLiveStream()) {
          String msg = getString(R.string.unable_to_set_live_stream,
                                 getRingtoneTypeName(ringtoneType));
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

          return;
        }
        else {
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
          }
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * The index is a list position: it sets the activity playlist's cursor, and the item is taken
   * from the adapter. Nothing plays without both an item and a service reference. Clearing
   * titleView makes refreshPlaybackUi fetch the now-playing title again. The play intent is also
   * used to rebind when the connection has dropped.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev842139.app993124.extra.TRACK_INDEX", index);
      startService(intent);

      titleView = null;

      if (!serviceConnected) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  @Override
  public final void onItemClick(int viewId) {
    // Negative positions are ignored.
    if (viewId < 0) {
      return;
    }

    playTrack(viewId);
    String eventName = getAnalyticsEventName();
    String eventValue = getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs telephony as well as its flag, matching the check in setRingtone.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }

      // For a cacheable item, a downloaded file offers delete; a queued or running download offers
      // cancel; otherwise both download choices are offered. Reset progress is offered in every
      // case.
      if ((item != null) && item.isCacheable()) {
        CacheItem.CacheState cacheState = AudioCacheMap.getSharedCacheItem(item.uri).state;
        if (AudioCacheMap.getDownloadedFile(item.uri) != null) {
          menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        else if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        else {
          menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
      }

      // Live streams use group 14 and other tracks group 15; onContextItemSelected handles both
      // the same way.
      menu.add(((item != null) && item.source.isLiveStream()) ? 14 : 15, position, 0, R.string.audio_context_menu_play);
      menu.add(16, position, 0, R.string.audio_context_menu_pause);
      menu.add(17, position, 0, R.string.audio_context_menu_stop);
    }
  }

  private void setCurrentTime(String msg) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(msg);
    }
  }

  private static String getAnalyticsEventName() {
    // Yields "audio_event".
    return ("Audio".toLowerCase() + "_event");
  }

  /**
   * Maps the three RingtoneManager types to display names and throws for any other value; every
   * caller in this class passes one of the three.
   */
  private String getRingtoneTypeName(int type) {
    int resId;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resId);
  }

  private void setTrackTitle(String title) {
    // statusText is saved in instance state and compared against the no_track text by
    // refreshPlaybackUi and the service receiver.
    statusText = title;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Registers an empty playlist shell, with id, saved modes and owner class, as the manager's
   * current playlist. It then asks the manager to fill it from the resource arrays and save it to
   * the JSON file. The answer arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and
   * the refresh spinner runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev842139.app993124.Audio550830.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Audio550830_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio550830/playlist_6";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = this.getClass().getName();
    Audio550830_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio550830_track_files);
    intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio550830_track_titles);
    intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio550830_track_descriptions);
    intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio550830_track_types);
    intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", "Audio550830_playlist.json");
    intent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll row. A pending auto-play or restore starts only when the service is stopped, or
   * paused on some other playlist, so playback of this list is never interrupted. autoPlayTrack is
   * cleared either way, and with nothing pending the method returns early.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                  R.layout.audio_list_row_audio550830));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }
      else if (restorePlayback) {
        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
          playTrack(0);
        }
      }
      else {
        return;
      }

      restorePlayback = false;
    }
  }

  /**
   * Named preferences holding the shuffle and repeat modes; scroll and player state use the
   * activity-private getPreferences store instead.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.mivorio.dev842139.app993124.AudioActivity", MODE_PRIVATE);
  }

  /**
   * getSavedRepeatMode falls back to OFF whenever preferences exist, so the saved value normally
   * wins and the playlist or service mode is consulted only when no preferences object is
   * returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = getSavedRepeatMode();

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Same order as getRepeatMode: saved preference first, then the playlist, then the service, then
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = getSavedShuffleMode();

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPlayerPreferences();
    return ((prefs != null) ?
            Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                        Playlist.RepeatMode.OFF.name())) : null);
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPlayerPreferences();
    return ((prefs != null) ?
            Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                         Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null);
  }

  /**
   * Scrolls to the saved row, row 0 when none is saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's player
   * state and current index.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == android.support.v7.widget.RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTime("0:00");
  }

  /**
   * True whenever the service holds this same playlist, whether it is playing, paused or stopped.
   */
  private boolean isCurrentPlaylistPlaying() {
    return (audioService != null) && (playlist != null) &&
           (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean canWriteSettings() {
    // Below API 23 there is no runtime check for writing system settings, so it counts as allowed.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means the device has no
    // phone.
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void startTitleBlink() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Shows a spinning "refresh" animation in the action bar
   */
  private void showRefreshProgress() {
    // Before the menu exists the request is only remembered, and onCreateOptionsMenu starts the
    // spinner later.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Stops the spinning "refresh" animation in the action bar
   */
  private void hideRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * Re-finds the seek bar on each call because onStop drops it. When the service is missing or
   * holds another playlist, the controls reset to "0:00" and the no_track title. Otherwise the
   * seek bar's range comes from the service duration once prepared, and the title is refetched
   * only when unknown. Progress updates are scheduled while playing, and a listener forwards user
   * drags.
   */
  void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if ((audioService == null) || (!isCurrentPlaylistPlaying())) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        seekBar.setEnabled(true);

        // Before the service is prepared, duration and position aren't read and the bar only
        // resets to 0.
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // Refetches the title only when no title view is cached, no text is set, or the text is
          // the no_track placeholder, so a title set by a broadcast isn't overwritten.
          if ((titleView == null) || (statusText == null) ||
              (statusText.equals(getString(R.string.no_track)))) {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }

          int currentPosition = audioService.getCurrentPosition();
          String positionStr = null;

          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            positionStr = TimeFormatter.format(currentPosition);
          }
          else {
            seekBar.setProgress(0);
            positionStr = "0:00";
          }

          setCurrentTime(positionStr);

          int totalTime = audioService.getDuration();
          String totalTimeString = null;

          if (totalTime != -1) {
            totalTimeString = TimeFormatter.format(totalTime);
          }
          else {
            totalTimeString = "0:00";
          }

          setTotalTime(totalTimeString);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while this playlist is on the service; the time
                // text follows the drag either way.
                if (fromUser) {
                  if (audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                      audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                  }
                }
              }

              public void onStartTrackingTouch(SeekBar seekBarParam) {
              }

              public void onStopTrackingTouch(SeekBar seekBarParam) {
              }
            });

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * The manager saves whatever playlist is registered as current, so this one is registered before
   * the save request.
   */
  private void savePlaylist() {
    Intent saveIntent =
        new Intent("com.mivorio.dev842139.app993124.Audio550830.PlaylistManager.action.SAVE", null, this,
                   Audio550830_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.FILENAME", "Audio550830_playlist.json");
    Audio550830_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void stopTitleBlink() {
    if ((blinkController != null) && (currentTimeView != null)) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio550830_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Passes this activity and the key "material" to the shared checker.
   */
  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Handles the return from the system write-settings screen. If writing is now allowed and a
   * choice is pending, it moves on to the storage permission step; otherwise the pending choice is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
          handleStoragePermission(pendingPermissionCode, pendingTrackIndex);
        }
      }
      else {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the activity's playlist to the service and starts the current track, or track 0
   * with no playlist. Pause and stop send plain service actions. Previous and next go through the
   * service only when it holds this playlist; otherwise they only move the local cursor and redraw
   * the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev842139.app993124.extra.TRACK_INDEX",
                          (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
          startService(intent);
          String eventValue = getAnalyticsEventName();
          String activity_name = getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();

        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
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
   * The item id is the row position from onCreateItemContextMenu and the group id picks the
   * action. An id of -1 or an unknown group goes to the superclass; every handled group returns
   * true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id != -1) {
      int groupId = item.getGroupId();

      if (groupId == 6) {
        if (playlist != null) {
          AudioItem track = playlist.getItem(id);

          if (track != null) {
            // Stores the track before showing the progress dialog, because onPrepareDialog starts
            // the lookup from this field.
            trackInfoItem = track;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      }
      else {
        switch (groupId) {
          case 1: // ringtone
            if (ringtoneEnabled) {
              // Write-settings access is checked first and storage permission second; each may
              // show a dialog, and the pending code and index carry the choice through.
              if (canWriteSettings()) {
                handleStoragePermission(1, id);
              }
              else {
                requestSettingsPermission(1, id);
              }
            }
            break;

          case 2: // notification sound
            if (notificationEnabled) {
              if (canWriteSettings()) {
                handleStoragePermission(2, id);
              }
              else {
                requestSettingsPermission(2, id);
              }
            }
            break;

          case 3: // alarm sound
            if (alarmEnabled) {
              if (canWriteSettings()) {
                handleStoragePermission(3, id);
              }
              else {
                requestSettingsPermission(3, id);
              }
            }
            break;

          case 4: // share
            if (shareEnabled) {
              Intent intent = null;

              if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(id);

                if (selectedItem != null) {
                  String msg = getNowPlayingText(selectedItem);

                  if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameId));
                  }

                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, msg);
                }
                else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                 Toast.LENGTH_LONG).show();
                }
              }
              else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }

              if (intent != null) {
                startActivity(intent);
              }
            }
            break;

          // Builds a play request for this track, with index, playlist id, manager prefix, title
          // and a reload intent, and wraps it in an immutable PendingIntent. The cache service
          // fires it after downloading. Each PendingIntent gets a fresh request code so different
          // requests aren't merged by the system. A bound cache service gets the call directly;
          // otherwise a DOWNLOAD intent with AUTOPLAY starts it.
          case 11: // download and play
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(id);

              if ((selectedItem != null) && (selectedItem.isCacheable()) &&
                  (!selectedItem.source.isLiveStream())) {
                int requestCode = RequestCodes.next();
                Playlist playlistCopy = playlist;
                String title = selectedItem.title;

                Intent launchedIntent = new Intent("com.mivorio.dev842139.app993124.audio.action.PLAY", null, this,
                                                   AudioService.class);
                launchedIntent.putExtra("com.mivorio.dev842139.app993124.extra.TRACK_INDEX", id);
                launchedIntent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);

                if (playlistCopy != null) {
                  launchedIntent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYLIST_ID", playlistCopy.id);
                }

                launchedIntent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio550830_PlaylistManager.getPrefix());

                if ((title != null) && (!title.isEmpty())) {
                  launchedIntent.putExtra("com.mivorio.dev842139.app993124.extra.TITLE", title);
                }

                Intent loadPlaylistIntent = Audio550830_PlaylistManager.buildLoadIntent(this,
                                                                                   "Audio550830_playlist.json");
                launchedIntent
                    .putExtra("com.mivorio.dev842139.app993124.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                        .getService(this, RequestCodes.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

                PendingIntent retIntent = PendingIntent
                    .getService(this, requestCode, launchedIntent, PendingIntent.FLAG_IMMUTABLE);

                if (retIntent != null) {
                  if (audioCacheService != null) {
                    audioCacheService.startDownload(selectedItem.uri, false, true, retIntent);
                  }
                  else {
                    Intent intent = new Intent("com.mivorio.dev842139.app993124.AudioCache.action.DOWNLOAD", null,
                                               this.getApplicationContext(),
                                               AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", selectedItem.uri);
                    intent.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY_INTENT", retIntent);
                    startService(intent);
                  }

                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                }
                else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                 Toast.LENGTH_LONG).show();
                }
              }
            }
            break;

          // A bound cache service downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY
          // false starts the service.
          case 12: // download
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(id);

              if ((selectedItem != null) && (selectedItem.isCacheable()) &&
                  (!selectedItem.source.isLiveStream())) {
                if (audioCacheService == null) {
                  Intent intent = new Intent("com.mivorio.dev842139.app993124.AudioCache.action.DOWNLOAD", null,
                                             this.getApplicationContext(),
                                             AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", selectedItem.uri);
                  intent.putExtra("com.mivorio.dev842139.app993124.extra.AUTOPLAY", false);
                  startService(intent);
                }
                else {
                  audioCacheService.downloadFile(selectedItem.uri);
                }
              }
            }
            break;

          case 13: // cancel download
            // Cancelling needs a bound cache service; without one the choice does nothing.
            if ((playlist != null) && (audioCacheService != null)) {
              AudioItem selectedItem = playlist.getItem(id);

              if (selectedItem != null) {
                audioCacheService.cancelDownload(selectedItem.uri);
              }
            }
            break;

          case 14: // play
          case 15:
            playTrack(id);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

          // Pause and stop act only when the chosen row is the current track of the playlist the
          // service holds, so tapping another row never stops unrelated playback.
          case 16: // pause
            if ((audioService != null) && (playlist != null)) {
              boolean currentPlaylistPlaying;

              if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
                currentPlaylistPlaying = true;
              }
              else {
                currentPlaylistPlaying = false;
              }

              if (currentPlaylistPlaying) {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
            break;

          case 17: // stop
            if ((audioService != null) && (playlist != null)) {
              boolean currentPlaylistPlaying;

              if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
                currentPlaylistPlaying = true;
              }
              else {
                currentPlaylistPlaying = false;
              }

              if (currentPlaylistPlaying) {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
            break;

          // For the track the service holds, playback seeks to 0 and the saved progress is zeroed.
          // For any other track only the saved progress is zeroed, and only with a bound cache
          // service. The rows are redrawn only when something changed.
          case 18: // reset progress
            if ((audioService != null) && (playlist != null)) {
              boolean currentPlaylistPlaying;

              if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
                currentPlaylistPlaying = true;
              }
              else {
                currentPlaylistPlaying = false;
              }

              boolean removedCurrentTrack = false;

              if (currentPlaylistPlaying) {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                audioService.seekTo(0);

                if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                }

                removedCurrentTrack = true;
              }
              else {
                if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                  removedCurrentTrack = true;
                }
              }

              if (removedCurrentTrack) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;

          // Deletes the downloaded file directly through a bound cache service, or by a DELETE
          // intent otherwise.
          case 19: // delete cache
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(id);

              if (selectedItem != null) {
                if (audioCacheService == null) {
                  Intent intent = new Intent("com.mivorio.dev842139.app993124.AudioCache.action.DELETE", null,
                                             this.getApplicationContext(),
                                             AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev842139.app993124.extra.FROM_URI", selectedItem.uri);
                  startService(intent);
                }
                else {
                  audioCacheService.deleteCachedFile(selectedItem.uri);
                }
              }
            }
            break;

          default:
            return super.onContextItemSelected(item);
        }
      }

      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Inflates the control bar, wires the buttons and the list, and restores saved state. It then
   * picks the playlist source: the manager's current list when the manager is busy, a JSON load
   * when the list is expandable, or a list built in place from the resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio550830_activity_title);

    ViewStub musicBar = (ViewStub) findViewById(R.id.music_controls);

    if (musicBar != null) {
      musicBar.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated layout's own id on the control bar.
      musicBar.setInflatedId(ViewStub.NO_ID);
      View mediaLayout = musicBar.inflate();

      if (mediaLayout == null) {
        musicBar.setVisibility(View.GONE);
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppNameProvider.getAppNameId(this);
    }

    boolean wasShowingTrackInfo;

    if (savedInstanceState != null) {
      wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = wasShowingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

      // A pending lookup counts as the dialog showing, so the playlist is loaded with a max age of
      // 0.
      if (trackInfoItem != null) {
        wasShowingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      wasShowingTrackInfo = false;
    }

    Intent intent = getIntent();

    if (intent != null) {
      // -1 when no auto-play track was requested; onServiceConnected or refreshAdapter uses it
      // later.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    restorePlayback = false;

    // Only when the manager is idle is a new load or build started; otherwise the running load or
    // expansion will broadcast its result.
    if (!Audio550830_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio550830_track_types,
                                                R.array.Audio550830_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;
        // On a normal start a saved playlist up to DateUtils.DAY_IN_MILLIS old, 86,400,000 ms, is
        // accepted; while the track info dialog is being restored the max age is 0.
        loadPlaylist((!showingTrackInfo && !wasShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio550830/playlist_6";
        Playlist.PlaylistBuilder itemsBuilder = builder.fromResources(this, R.array.Audio550830_track_files,
                                                                 R.array.Audio550830_track_titles,
                                                                 R.array.Audio550830_track_descriptions,
                                                                 R.array.Audio550830_track_types);
        itemsBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        itemsBuilder.shuffleMode = getShuffleMode();
        itemsBuilder.repeatMode = getRepeatMode();
        itemsBuilder.ownerClassName = this.getClass().getName();

        playlist = itemsBuilder.build();
        refreshAdapter();
      }
    }
    else {
      // A playlist that the manager holds already is shown until its broadcast comes.
      if (Audio550830_PlaylistManager.getCurrentPlaylist() != null) {
        playlist = Audio550830_PlaylistManager.getCurrentPlaylist();
        refreshAdapter();
      }
      // After recreation the saved flags are kept; only a fresh start recomputes them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio550830_track_types,
                                                  R.array.Audio550830_track_files);
        refreshNeeded = playlistExpandable;
      }

      if (Audio550830_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Makes the volume keys control the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 applies theme colors until onToolbarSwatchReady supplies a text color.
    applyControlColors(-1);
  }

  /**
   * The info dialog's view is kept in trackInfoView because onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll. OK and cancel clear showingTrackInfo so a recreated
   * screen doesn't reopen the dialog. Cancelling the progress dialog cancels the lookup and
   * removes the dialog, so the next showDialog builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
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
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progDialog = new ProgressDialog(this);
        dialog = progDialog;
        progDialog.setMessage(getString(R.string.getting_track_info));
        progDialog.setIndeterminate(true);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * The share item is always shown as an action with its icon, or removed when share is off. The
   * refresh item is kept only when refreshNeeded, and a spinner requested earlier starts now that
   * the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Stops the blink timer and cancels any lookup so neither touches this activity after it is
    // destroyed.
    blinkController.stop();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Cases that leave handled false fall through to the superclass. The repeat items do nothing
   * without a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // Prefers the service's now-playing text, skipping the no_track placeholder, and appends the
      // uri of a remote item. Without a prepared service it describes the activity playlist's
      // current track. With neither, the app name goes into the listening_to text.
      case R.id.share:
        String msg = "";

        if ((audioService != null) && (audioService.isPrepared())) {
          String title = audioService.getNowPlayingText();

          if ((title != null) && (title.length() > 0) &&
              (!title.equals(getString(R.string.no_track)))) {
            msg = getString(R.string.listening_to, title);
          }

          AudioItem playingItem = audioService.getCurrentItem();

          if ((playingItem != null) && (playingItem.isRemote())) {
            if (msg.length() > 0) {
              msg += " ";
            }

            msg += playingItem.uri;
          }
        }
        else {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            msg = getNowPlayingText(playlist.getCurrentItem());
          }
        }

        if (msg.length() == 0) {
          msg = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(shareIntent);
        handled = true;
        break;

      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }

      // Saves the scroll row before expanding, so refreshAdapter can restore it when
      // PLAYLIST_EXPANDED arrives.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        String eventName = getAnalyticsEventName();
        String eventValue = getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll row and player state are saved on every pause, not only when leaving.
    saveScrollPosition();
    retainingInstance = false;
  }

  /**
   * For the info dialog, each of the five sections (artist, album, year, stream, description)
   * shows its heading, divider and text only when the text is non-empty, and the title falls back
   * to track_has_no_title. For the progress dialog, it starts the lookup for trackInfoItem, chosen
   * by source: live stream, asset or remote file.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    if (dialogId == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                           trackInfoTitle
                                                                                   : getString(
                                                                                       R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll is posted so it is applied after the dialog lays out, when the restored
            // offset can take effect.
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
              scroll.post(new Runnable() {
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = trackInfoItem;

      if (item != null) {
        // A live stream whose uri equals lastBadHtml skips the remote query and shows empty stream
        // info at once.
        if (item.source.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            trackInfoItem = item;
            RemoteInfoTask task = new RemoteInfoTask(new Audio550830_StreamInfoCallback(this, item));
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
          }

          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }

        trackInfoItem = item;
        Audio550830_TrackInfoCallback callback = new Audio550830_TrackInfoCallback(this, item);

        if (item.isAsset()) {
          AssetTagsTask assetTask = new AssetTagsTask(callback);
          trackInfoTask = assetTask;

          try {
            // An asset path is prefixed by the playlist folder when it has one: folder "music" and
            // uri "a.mp3" open "music/a.mp3", and an empty folder opens "a.mp3".
            String fileUrl = item.uri;
            String path = (playlist != null) ? playlist.folder : null;

            if ((path != null) && (!"".equals(path))) {
              fileUrl = path + "/" + fileUrl;
            }

            AssetFileDescriptor afd = getAssets().openFd(fileUrl);
            assetTask.execute(new AssetFileDescriptor[]{afd});
            return;
          }
          catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;

            if (handler != null) {
              handler.post(new Audio550830_BasicTrackInfoRunnable(this, item));
            }
            return;
          }
        }

        RemoteTagsTask remoteTask = new RemoteTagsTask(callback);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[]{item.uri});
        return;
      }

      // With no pending item, the error runnable is posted instead of a lookup.
      if (handler != null) {
        handler.post(new Audio550830_TrackInfoErrorRunnable(this));
      }
    }
  }

  /**
   * Ticks the submenu entry that matches the current shuffle mode and the current repeat mode; any
   * repeat value other than ONE_TRACK or ALL_TRACKS ticks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;

        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
        }

        item = submenu.findItem(id);

        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 come from handleStoragePermission; a grant sets the pending track as ringtone,
   * notification or alarm. An empty result array counts as denied. The pending fields are cleared
   * for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantRes) {
    switch (requestCode) {
      case 1:
        if ((grantRes.length > 0) && (grantRes[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if ((grantRes.length > 0) && (grantRes[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if ((grantRes.length > 0) && (grantRes[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, perms, grantRes);
        break;
    }

    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only an expandable playlist is refreshed here: an expanded status expands again, and a saved
    // status reloads the file with a one-day max age.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio550830_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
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
    // Marks that a configuration change is keeping this instance; onPause sets it back to false.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys must match the ones onCreate reads. The dialog's live scroll offset is captured only
   * while the info dialog is showing; otherwise the last stored offset is saved.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && (trackInfoView != null)) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);

      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * serviceBinding blocks a second bind until onStop clears it.
   * Receivers are registered here and removed in onStop, so broadcasts are handled only while the
   * activity is started.
   */
  @Override
  public void onStart() {
    // playerType is read from the podcast preferences on each start.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if ((!serviceConnected) && (!serviceBinding)) {
      serviceBinding = true;
      // Binds with the START action and player type 0.
      Intent intent =
          new Intent("com.mivorio.dev842139.app993124.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null, so repeated starts
    // don't register twice; onStop nulls the fields.
    if (audioServiceReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev842139.app993124.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993124.Audio550830.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev842139.app993124.Audio550830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev842139.app993124.Audio550830.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev842139.app993124.Audio550830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev842139.app993124.Audio550830.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Runs even before the service connects; with no service the controls show the idle state.
    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // The playlist is saved only when it is expandable and the manager isn't already saving or
    // expanding it.
    if ((playlistExpandable) && (!Audio550830_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A completed or pending connection is unbound, so the next onStart binds again.
    if (serviceConnected || serviceBinding) {
      unbindService(audioConnection);
      serviceConnected = false;
      serviceBinding = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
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

    // Dropping these cached views makes the next refresh look them up again.
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * A vibrant color of -1 leaves the bar's background unchanged; a text color of -1 falls back to
   * theme colors in applyControlColors.
   */
  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
    if (vibrantColor != -1) {
      toolbarColor = vibrantColor;
      LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);

      if (bar != null) {
        bar.setBackgroundColor(toolbarColor);
      }
    }

    applyControlColors(textColor);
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
      }
      else if ("com.mivorio.dev842139.app993124.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the playlist manager's answers. A loaded or expanded playlist replaces the activity's
   * playlist and keeps the saved shuffle and repeat modes. A failed load starts an expansion, and
   * an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev842139.app993124.Audio550830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is swapped: true when the service has no playlist or holds
        // the old one, so the new list may replace it.
        boolean playing = audioService != null &&
                          ((audioService.getPlaylist() == null) ||
                           (audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist p = Audio550830_PlaylistManager.getCurrentPlaylist();

        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          // The loaded playlist is saved straight back, with the modes just applied.
          savePlaylist();

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();

          if ((audioService != null) && isCurrentPlaylistPlaying() &&
              (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startTitleBlink();
          }
        }
      }
      else if ("com.mivorio.dev842139.app993124.Audio550830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When the saved playlist can't be loaded, it is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev842139.app993124.Audio550830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load, without the save, because expandPlaylist asks the manager to
        // save after expanding; the spinner stops whatever the result.
        boolean playing = audioService != null &&
                          ((audioService.getPlaylist() == null) ||
                           (audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist p = Audio550830_PlaylistManager.getCurrentPlaylist();

        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        hideRefreshProgress();
      }
      else if ("com.mivorio.dev842139.app993124.Audio550830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev842139.app993124.Audio550830.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString =
            intent.getStringExtra("com.mivorio.dev842139.app993124.PlaylistManager.extra.STATUS");

        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a name that isn't a PlaylistStatus; only
          // ERROR_EXPANDING is acted on.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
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

  /**
   * Handles the audio service's state, position, now-playing text and error broadcasts. Every
   * broadcast is ignored while the service holds a playlist other than this activity's.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isCurrentPlaylistPlaying()) {
        return; // perhaps this was left over before tuning to another station
      }

      if ("com.mivorio.dev842139.app993124.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.STATE");
        intent.getIntExtra("com.mivorio.dev842139.app993124.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          // Stopped resets the seek bar and clears the title to empty unless it already shows
          // no_track.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTitleBlink();

            if ((statusText != null) &&
                (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            // A full refresh restarts the progress runnable for the new playback.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;

          case Paused:
            // Paused starts the blink that marks the paused state.
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;

          case Preparing:
            // Preparing shows the service's title at once and resets the time display to the
            // start.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopTitleBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            break;
        }

        // Each state change redraws the rows, whatever the state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev842139.app993124.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 and is shown as progress and as formatted time.
          int currentPosition = intent.getIntExtra("com.mivorio.dev842139.app993124.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormatter.format(currentPosition));
        }
      }
      else if ("com.mivorio.dev842139.app993124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String info = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.NOW_PLAYING_TEXT");

        // Empty text shows no_track. While the service is stopped, new text is blanked unless the
        // title already shows no_track.
        if ((info == null) || (info.length() == 0)) {
          info = getString(R.string.no_track);
        }
        else if (audioService != null) {
          if (audioService.getState() == AudioService.PlaybackState.Stopped) {
            if ((statusText != null) &&
                (!statusText.equals(getString(R.string.no_track)))) {
              info = "";
            }
          }
        }

        setTrackTitle(info);
      }
      else if ("com.mivorio.dev842139.app993124.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev842139.app993124.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.mivorio.dev842139.app993124.extra.ERROR_MESSAGE");

        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Runs off the UI thread and walks every playlist item, making its cache entry agree with the
   * files on disk and with what the service is playing. Pinned entries whose file is missing, or
   * whose storage is unavailable, are unpinned. Unpinned DOWNLOADED entries are pinned when the
   * file exists and reset to NONE otherwise. A true result, meaning something changed, redraws the
   * list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Set right after construction and before execute; the task reads the activity's playlist and
     * services through it.
     */
    Audio550830 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      boolean changed = false;

      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        // Storage availability and download permission are read once per run, not per item.
        boolean cacheAvailable = NetworkSettings.isStorageAvailable();
        boolean downloadAllowed = NetworkSettings.canDownload();

        if (activity.audioService != null) {
          boolean currentPlaylistPlaying = activity.isCurrentPlaylistPlaying();
          // thisOneIsCurrent is false for every item unless the service holds this playlist,
          // because of the leading check in its expression.
          AudioItem currentItem =
              currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int numTracks = activity.playlist.size();

          // The loop also stops as soon as the task is cancelled.
          for (int i = 0; (i < numTracks) && (!isCancelled()); ++i) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String url = item.uri;
              boolean thisOneIsCurrent = ((currentPlaylistPlaying) && (item.isSameTrack(currentItem)));

              if (activity.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                if (cacheItem.pinned) {
                  if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                      activity.audioCacheService.setItemFlag(url, true);
                    }
                    else {
                      activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                    }

                    changed = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;

                // Queued entries start downloading when downloads are allowed and the item is
                // cacheable and not a live stream. Entries marked playing or streaming that aren't
                // the current track are set to STOPPED.
                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable()) {
                    if (!item.source.isLiveStream()) {
                      activity.audioCacheService.downloadFile(item.uri);
                    }
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                  if ((!currentPlaylistPlaying) || (!thisOneIsCurrent)) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current track's entry is set to STREAMING or PLAYING while playing, or to
              // PAUSED while paused; other states leave it as is.
              if ((currentPlaylistPlaying) && (thisOneIsCurrent)) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }

                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a service reference only the pin and downloaded-file rules apply, since no
          // track counts as current.
          int numTracks = activity.playlist.size();

          for (int i = 0; (i < numTracks) && (!isCancelled()); ++i) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String url = item.uri;

              if (activity.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                if (cacheItem.pinned) {
                  if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                      activity.audioCacheService.setItemFlag(url, true);
                    }
                    else {
                      activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                    }

                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      else {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }
      }

      return changed;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (!isCancelled()) {
        if (result) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

}
