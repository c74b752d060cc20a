/*
 * Robolectric tests that drive AudioService by calling onStartCommand directly and check both its
 * getters and the local broadcasts it sends. setUp makes every fake media player report a 1000 ms
 * track, registers one receiver for five service broadcasts, creates the service and builds a
 * playlist from resource arrays. command() sends an action and then runs the main looper, so
 * queued work and broadcasts have landed before any assertion. The tests cover play, pause, resume
 * and stop, next and previous, track endings under each repeat mode, seeking, cached downloads,
 * and play intents that first have to load their playlist through Audio550750_PlaylistManager.
 */
package com.mivorio.dev842139.app993124;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PREFIX = "com.mivorio.dev842139.app993124.";
	/**
	 * Length of every fake track. End-of-track tests idle the looper for TRACK_MILLIS + 100 = 1100
	 * ms, which carries playback past the 1000 ms end so completion fires.
	 */
	private static final int TRACK_MILLIS = 1000;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast the receiver gets, in arrival order and never cleared within a test. Tests
	 * read its last element or filter it by action suffix.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Each data source, local or remote, gets the same 1000 ms duration and no preparation
		// delay, so preparing finishes on the next looper run.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + broadcast);
		}
		// An intent matches only if each of its categories is in the filter, so this lets
		// broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// create() runs only onCreate. No start command is delivered, which is why command() calls
		// onStartCommand itself.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		// The same id appears in downloadPlayIntent, and the load test checks for it after
		// reloading.
		builder.id = "Audio550750/playlist_0";
		playlist = builder.fromResources(context, R.array.Audio550750_track_files, R.array.Audio550750_track_titles,
				R.array.Audio550750_track_descriptions, R.array.Audio550750_track_types).build();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		controller.destroy();
	}

	/**
	 * A negative trackIndex leaves out the TRACK_INDEX extra, as pause, stop, next and previous
	 * do. Flags are 0 and the start id is 1.
	 */
	private void command(String action, int trackIndex) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		// LocalBroadcastManager hands out broadcasts through the main looper, so without this run
		// the broadcasts list would still be empty.
		ShadowLooper.idleMainLooper();
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			// Actions are matched by suffix, which avoids rebuilding the full prefixed action
			// name.
			if (broadcast.getAction().endsWith("STATE_CHANGED")) {
				states.add(broadcast.getStringExtra(PREFIX + "extra.STATE"));
			}
		}
		return states;
	}

	@Test
	public void playsPausesResumesAndStopsATrack() {
		service.setPlaylist(playlist);
		command(service.getPlayAction(), 0);
		// A fresh play goes through Preparing before it reaches Playing.
		assertEquals(List.of("Preparing", "Playing"), states());
		assertEquals("Tone", service.getNowPlayingText());
		assertTrue(service.isPrepared());
		assertEquals(TRACK_MILLIS, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

		command(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		command(service.getPlayAction(), 0);
		// Resuming adds only Paused then Playing and no second Preparing, so playing the paused
		// track again resumes it rather than preparing it anew.
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());

		command(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		service.setPlaylist(playlist);
		command(service.getPlayAction(), 0);
		command(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Remote tone", service.getCurrentItem().title);
		// reduce keeps the last TRACK_CHANGED, so the check reads the broadcast that next
		// produced.
		Intent trackChanged = broadcasts.stream().filter(b -> b.getAction().endsWith("TRACK_CHANGED")).reduce((a, b) -> b).get();
		assertEquals(1, trackChanged.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		command(service.getPreviousAction(), -1);
		assertEquals("Tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatEndsRepeatsOrMovesOnByTheRepeatMode() {
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command(service.getPlayAction(), 0);
		// Idling 1100 ms ends the 1000 ms track. Under ONE_TRACK the index stays 0 and playback
		// goes on.
		ShadowLooper.idleMainLooper(TRACK_MILLIS + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// The mode changes while a track is playing. The assertions show it is read when that
		// track ends, which this time moves on to index 1.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		ShadowLooper.idleMainLooper(TRACK_MILLIS + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// The last track ends the playlist unless all tracks repeat.
		command(service.getPlayAction(), playlist.size() - 1);
		// The repeat mode is again set after the last track has started. When it ends, ALL_TRACKS
		// wraps back to index 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		ShadowLooper.idleMainLooper(TRACK_MILLIS + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(0, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, the end of the last track stops the service instead of wrapping.
		command(service.getPlayAction(), playlist.size() - 1);
		ShadowLooper.idleMainLooper(TRACK_MILLIS + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(service.isStopped());
	}

	@Test
	public void seeksAndReportsThePosition() {
		service.setPlaylist(playlist);
		command(service.getPlayAction(), 0);
		service.seekTo(400);
		ShadowLooper.idleMainLooper();
		// The seek must be the last thing broadcast, and its extra carries the 400 ms target.
		Intent position = broadcasts.get(broadcasts.size() - 1);
		assertEquals(PREFIX + "broadcast.POSITION_CHANGED", position.getAction());
		assertEquals(400, position.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
		assertEquals(400, service.getCurrentPosition());
	}

	@Test
	public void aDownloadedRemoteFilePlaysFromTheCache() throws Exception {
		List<android.media.MediaPlayer> players = new ArrayList<>();
		// Records players in creation order, so players.get(1) is the player created by the second
		// play command.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		String remote = playlist.getItemUri(1);
		service.setPlaylist(playlist);
		command(service.getPlayAction(), 1);
		// Before any cache entry exists, the player reads the remote uri directly.
		assertEquals(DataSource.toDataSource(remote), shadowOf(players.get(0)).getDataSource());

		File download = File.createTempFile("tone", ".wav");
		AudioCacheMap cache = new AudioCacheMap(10, null);
		cache.setItemPath(remote, download.getPath());
		// Registering the map under this name lets the next play of the same uri resolve to the
		// downloaded path.
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		command(service.getPlayAction(), 1);
		assertEquals(DataSource.toDataSource(download.getPath()), shadowOf(players.get(1)).getDataSource());
		// The map is registered statically, so clearing it keeps later tests from reading this
		// cache.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	@Test
	public void playsTheDownloadCachesPlayIntentWithNoScreenOpen() throws Exception {
		// Saves the playlist through the manager's SAVE intent, under the same file name the
		// pending load intent reads.
		Audio550750_PlaylistManager.setCurrentPlaylist(playlist);
		Intent save = new Intent(Audio550750_PlaylistManager.getActionPrefix() + "action.SAVE", null, context, Audio550750_PlaylistManager.class);
		save.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio550750_playlist.json");
		Robolectric.buildIntentService(Audio550750_PlaylistManager.class, save).create().handleIntent();

		// The service has no playlist yet. It shows the intent's TITLE extra as now-playing text
		// and starts the manager's LOAD through the pending intent.
		service.onStartCommand(downloadPlayIntent(), 0, 1);
		assertNull(service.getCurrentItem());
		assertEquals("Remote tone", service.getNowPlayingText());
		Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Audio550750_PlaylistManager.getActionPrefix() + "action.LOAD", load.getAction());
		// Running the load and then the looper delivers the playlist to the service, which then
		// plays track 1 from it.
		Robolectric.buildIntentService(Audio550750_PlaylistManager.class, load).create().handleIntent();
		ShadowLooper.idleMainLooper();

		assertEquals("Audio550750/playlist_0", service.getPlaylist().id);
		assertEquals("Remote tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aPlayIntentWhosePlaylistCannotLoadEndsInAnError() throws Exception {
		// Nothing was saved, so the load fails. The service broadcasts ERROR last, keeps no
		// playlist and ends stopped.
		service.onStartCommand(downloadPlayIntent(), 0, 1);
		Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(Audio550750_PlaylistManager.class, load).create().handleIntent();
		ShadowLooper.idleMainLooper();
		assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
		assertNull(service.getPlaylist());
		assertTrue(service.isStopped());
	}

	/**
	 * Built with the full action string rather than getPlayAction(). It carries the track index,
	 * playlist id, manager prefix, title and an immutable pending intent that loads the saved
	 * playlist file.
	 */
	private Intent downloadPlayIntent() {
		Intent play = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class);
		play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
		play.putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio550750/playlist_0");
		play.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio550750_PlaylistManager.getActionPrefix());
		play.putExtra(PREFIX + "extra.TITLE", "Remote tone");
		play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
				Audio550750_PlaylistManager.createLoadIntent(context, "Audio550750_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		return play;
	}
}
