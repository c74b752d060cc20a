/*
 * Runs the media player for one playlist and reports everything it does through local broadcasts.
 * Commands arrive as start intents: play, pause, stop, previous and next. A play request that
 * names a playlist other than the current one is kept in pendingPlay while its load PendingIntent
 * runs. Playlist managers then call onPlaylistLoaded or onPlaylistExpanded, which post to the main
 * thread and reach the live instance through runningService. playTrack builds a fresh MediaPlayer
 * for each track and prepares it asynchronously; onPrepared seeks and starts it, and onCompletion
 * advances the playlist. Every state change goes through setState, which mirrors the state into
 * the playlist, broadcasts it and refreshes the notification.
 */
package com.mivorio.dev842139.app993124;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The player: it plays the tracks of the playlist that a screen hands it, and tells the screens
 * what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String PREFIX = "com.mivorio.dev842139.app993124.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREV";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CHANNEL_ID = "audio_player";

	/**
	 * The running service, which the playlist managers' hooks reach.
	 */
	private static AudioService runningService;
	/**
	 * Static, so that postPlaylist can move work to the main thread without an instance.
	 * runningService is read only inside the posted runnable.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Where, in milliseconds, the next track that starts begins.
	 */
	int startPosition;
	/**
	 * Whether a track that starts again continues where it was left.
	 */
	private boolean resumePlayback = true;
	/**
	 * Holds the position in milliseconds where each track was left, keyed by its uri.
	 * rememberPosition fills it, onPrepared consumes each entry once, and a track that reaches its
	 * end has its entry removed.
	 */
	private final Map<String, Integer> leftPositions = new HashMap<>();
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * False from releasePlayer until onPrepared; it guards every player call that needs a prepared
	 * player.
	 */
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * A play request that waits for its playlist to load, and the manager that loads it.
	 */
	private Intent pendingPlay;
	private BroadcastReceiver pendingPlayReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Called by a playlist manager when it has loaded a playlist.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		postPlaylist(playlist);
	}

	/**
	 * Called by a playlist manager when it has expanded a playlist.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		postPlaylist(playlist);
	}

	/**
	 * The runnable checks runningService when it runs, not when it is posted, so a playlist that
	 * arrives after onDestroy is dropped.
	 */
	private static void postPlaylist(final Playlist playlist) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if ((runningService != null) && (playlist != null)) {
					runningService.updatePlaylist(playlist);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// Set last, so postPlaylist only reaches an instance whose broadcastManager is ready;
		// onDestroy clears it.
		runningService = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent falls through every branch and only returns START_NOT_STICKY.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Example: with current playlist id "a", a request for "b" waits for loading, while a
			// request without an id, or for "a", plays at once.
			if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
				waitForPlaylist(intent);
			} else {
				play(intent);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			// Next plays only when advance reports a move; otherwise playback goes on unchanged.
			if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The waiting receiver is unregistered and the player released before the static reference
		// is cleared.
		clearPendingPlay();
		releasePlayer();
		runningService = null;
		super.onDestroy();
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The new playlist takes the player's current state, so it agrees with the later updates from
	 * setState.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	void setResumePlayback(boolean resumePlayback) {
		this.resumePlayback = resumePlayback;
	}

	PlaybackState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * @return true while a track is ready in the player, so that its position and duration are
	 * known.
	 */
	boolean isPrepared() {
		return prepared;
	}

	/**
	 * @return true when the current track is a live stream.
	 */
	boolean isStreaming() {
		return (currentItem != null) && currentItem.source.isLiveStream();
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * @return the current track's length in milliseconds, or -1 when it is not known.
	 */
	int getDuration() {
		// Streams always give -1, even when prepared.
		return (prepared && !isStreaming()) ? player.getDuration() : -1;
	}

	/**
	 * @return the position in the current track in milliseconds, or -1 when there is none.
	 */
	int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	void seekTo(int position) {
		if (prepared) {
			// The seek and its broadcast happen only when prepared, and an earlier seek is
			// dropped. This is why onPrepared seeks only after setting prepared.
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			send(intent);
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Brings the service's playlist up to date with a playlist of the same id that a manager has
	 * loaded or expanded, keeping the current track, and plays a track that waits for it.
	 */
	private void updatePlaylist(Playlist update) {
		// An empty update never replaces the playlist and never releases a waiting request.
		if (update.size() == 0) {
			return;
		}
		// A waiting request takes priority: its playlist becomes the current one whatever the
		// current id is, and the request is then replayed.
		if ((pendingPlay != null) && update.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
			Intent request = pendingPlay;
			clearPendingPlay();
			setPlaylist(update);
			play(request);
		} else if (update.isSamePlaylist(playlist) && (update != playlist)) {
			update.shuffleMode = playlist.shuffleMode;
			update.repeatMode = playlist.repeatMode;
			update.setCurrentIndex((currentItem != null) ? update.indexOfItem(currentItem) : -1);
			setPlaylist(update);
		}
	}

	/**
	 * Keeps a play request until its playlist is loaded: the manager is asked to load it, and its
	 * failure ends the wait.
	 */
	private void waitForPlaylist(Intent request) {
		// Without a load intent the request is dropped at once and an error is sent.
		PendingIntent loadIntent = request.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent == null) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		// A newer request replaces an older waiting one together with its receiver.
		clearPendingPlay();
		pendingPlay = request;
		String title = request.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			// The title shows as the now-playing text while the playlist loads.
			setNowPlayingText(title);
		}
		String managerPrefix = request.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerPrefix != null) {
			// The receiver only ends the wait, on the manager's not-loaded or error broadcast,
			// both built from the given prefix. Success arrives instead through onPlaylistLoaded.
			pendingPlayReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					clearPendingPlay();
					sendError(getString(R.string.error_no_playlist));
				}
			};
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(pendingPlayReceiver, filter);
		}
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			clearPendingPlay();
			sendError(getString(R.string.error_no_playlist));
		}
	}

	private void clearPendingPlay() {
		pendingPlay = null;
		if (pendingPlayReceiver != null) {
			broadcastManager.unregisterReceiver(pendingPlayReceiver);
			pendingPlayReceiver = null;
		}
	}

	/**
	 * Plays the requested track, or the current one. A paused current track continues.
	 */
	private void play(Intent request) {
		if ((playlist == null) || (playlist.size() == 0)) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		// The default index is the current one, or 0 when the current index is negative.
		int index = request.getIntExtra(EXTRA_TRACK_INDEX, Math.max(playlist.getCurrentIndex(), 0));
		String title = request.getStringExtra(EXTRA_TITLE);
		AudioItem requested = playlist.getItem(index);
		// When the title at that index differs, the first track with that title is used. If no
		// track has it, the index is kept as given.
		if ((title != null) && ((requested == null) || !title.equals(requested.title))) {
			// The playlist may have been reordered since the request was made.
			for (int i = 0; i < playlist.size(); i++) {
				if (title.equals(playlist.getItem(i).title)) {
					index = i;
					break;
				}
			}
		}
		// An index that is still out of range is reported, not clamped.
		if (!playlist.isValidIndex(index)) {
			sendError(getString(R.string.error_could_not_get_selected_item));
		} else if ((state == PlaybackState.Paused) && playlist.isCurrentIndex(index) && playlist.getItem(index).isSameTrack(currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			playTrack(index);
		}
	}

	private void playTrack(int index) {
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// The order matters: the position is taken from the old player before it is released, and
		// the index and currentItem change only afterwards.
		rememberPosition();
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; an empty
				// or null folder opens "a.mp3".
				String path = ((playlist.folder != null) && (playlist.folder.length() > 0)) ? playlist.folder + "/" + item.uri : item.uri;
				try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
			} else {
				// A remote file plays from its download when the cache holds one.
				String download = AudioCacheMap.getDownloadedFile(item.uri);
				player.setDataSource((download != null) ? download : item.uri);
			}
		} catch (IOException | RuntimeException e) {
			// Any failure to set the source leaves no player, a Stopped state and an error naming
			// the track; no track-changed broadcast goes out.
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError(getString(R.string.unable_to_play, item.title));
			return;
		}
		Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
		send(trackChanged);
		setNowPlayingText(item.title);
		setState(PlaybackState.Preparing);
		// Preparation is asynchronous, and playback starts only in onPrepared.
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// Example: startPosition 5000 and a left position of 12000 with resume on give a seek to
		// 12000, while with resume off the seek goes to 5000. The left position is removed either
		// way.
		int position = startPosition;
		Integer leftPosition = leftPositions.remove(currentItem.uri);
		if (resumePlayback && (leftPosition != null)) {
			position = leftPosition;
		}
		startPosition = 0;
		// Streams are never sought, and a position of 0 needs no seek.
		if ((position > 0) && !isStreaming()) {
			seekTo(position);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// A track that has ended starts from its beginning next time.
		prepared = false;
		leftPositions.remove(currentItem.uri);
		// When advance refuses, playback stops. stop's rememberPosition then records nothing,
		// because prepared is already false.
		if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		String title = (currentItem != null) ? currentItem.title : "";
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendError(getString(R.string.unable_to_play, title));
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	private void pause() {
		// Pause is ignored in every state but Playing, including Preparing.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		rememberPosition();
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void rememberPosition() {
		// Streams and unprepared players leave no position behind.
		if (prepared && (currentItem != null) && !isStreaming()) {
			leftPositions.put(currentItem.uri, player.getCurrentPosition());
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// prepared is cleared even when there was no player.
		prepared = false;
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
		send(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		send(intent);
		showNotification();
	}

	/**
	 * Shows the playing track in a notification that opens its screen. The service stays in the
	 * foreground while it plays.
	 */
	private void showNotification() {
		// The Stopped state removes the notification as well as the foreground status.
		if (state == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}
		Intent screen = new Intent();
		// The notification opens the playlist's owning screen by class name, or activity_000 when
		// no owner is set.
		if ((playlist != null) && (playlist.ownerClassName != null)) {
			screen.setClassName(this, playlist.ownerClassName);
		} else {
			screen.setClass(this, activity_000.class);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon((state == PlaybackState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentText((playlist != null) ? playlist.name : null)
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE))
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		// Preparing, Playing and Paused all call startForeground. For Paused, the foreground
		// status is dropped at once but the notification stays.
		startForeground(R.id.audio_player_notification, builder.build());
		if (state == PlaybackState.Paused) {
			stopForeground(false);
		}
	}

	private void sendError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		send(intent);
	}

	private void send(Intent intent) {
		// Every broadcast carries the default category, which the receivers' filters must include.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
