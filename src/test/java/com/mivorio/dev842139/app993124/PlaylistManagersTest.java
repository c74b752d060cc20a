/*
 * Parameterized Robolectric tests that run the same expand, save, load and cancel cases on each
 * playlist manager. Each case supplies the screen name, the manager class and the getter and
 * setter for its static current playlist. Every test starts a LocalWebServer for the feed and
 * listens for five manager broadcasts under that screen's prefix. run() handles one request
 * synchronously and returns the manager's last broadcast, while status() reads the status the
 * manager stores in shared preferences. tearDown stops the server and clears the static playlist
 * so later cases start empty.
 */
package com.mivorio.dev842139.app993124;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the nine playlist managers, each run on every manager through its intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Extras share one name prefix across all managers, while actions and broadcasts use the
	 * per-screen prefix().
	 */
	private static final String EXTRA = "com.mivorio.dev842139.app993124.PlaylistManager.extra.";
	private static final String FILE = "test_playlist.json";

	/**
	 * The name pattern labels each run by its screen string.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{"Audio550750", Audio550750_PlaylistManager.class, (Supplier<Playlist>) Audio550750_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio550750_PlaylistManager::setCurrentPlaylist},
				{"Audio550754", Audio550754_PlaylistManager.class, (Supplier<Playlist>) Audio550754_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio550754_PlaylistManager::setCurrentPlaylist},
				{"Audio550760", Audio550760_PlaylistManager.class, (Supplier<Playlist>) Audio550760_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio550760_PlaylistManager::setCurrentPlaylist},
				{"Audio550765", Audio550765_PlaylistManager.class, (Supplier<Playlist>) Audio550765_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio550765_PlaylistManager::setCurrentPlaylist},
				{"Audio550780", Audio550780_PlaylistManager.class, (Supplier<Playlist>) Audio550780_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio550780_PlaylistManager::setCurrentPlaylist},
				{"Audio550785", Audio550785_PlaylistManager.class, (Supplier<Playlist>) Audio550785_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio550785_PlaylistManager::setCurrentPlaylist},
				{"Audio550830", Audio550830_PlaylistManager.class, (Supplier<Playlist>) Audio550830_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio550830_PlaylistManager::setCurrentPlaylist},
				{"Audio550845", Audio550845_PlaylistManager.class, (Supplier<Playlist>) Audio550845_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio550845_PlaylistManager::setCurrentPlaylist},
				{"Audio550868", Audio550868_PlaylistManager.class, (Supplier<Playlist>) Audio550868_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio550868_PlaylistManager::setCurrentPlaylist},
		});
	}

	private final String screen;
	private final Class<? extends IntentService> manager;
	private final Supplier<Playlist> currentPlaylist;
	private final Consumer<Playlist> setCurrentPlaylist;
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private LocalWebServer server;

	public PlaylistManagersTest(String screen, Class<? extends IntentService> manager, Supplier<Playlist> currentPlaylist, Consumer<Playlist> setCurrentPlaylist) {
		this.screen = screen;
		this.manager = manager;
		this.currentPlaylist = currentPlaylist;
		this.setCurrentPlaylist = setCurrentPlaylist;
	}

	@Before
	public void setUp() throws Exception {
		server = new LocalWebServer();
		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(prefix() + "broadcast." + broadcast);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		server.close();
		setCurrentPlaylist.accept(null);
	}

	private String prefix() {
		return "com.mivorio.dev842139.app993124." + screen + ".PlaylistManager.";
	}

	/**
	 * For screen "Audio550750" and name "files" this resolves "Audio550750_track_files".
	 * getIdentifier gives 0 when no such array exists.
	 */
	private int array(String name) {
		return context.getResources().getIdentifier(screen + "_track_" + name, "array", context.getPackageName());
	}

	private Intent request(String action) {
		Intent intent = new Intent(prefix() + "action." + action, null, context, manager);
		// Every request names the same file, so a save and a later load in one test meet on it.
		intent.putExtra(EXTRA + "FILENAME", FILE);
		return intent;
	}

	/**
	 * Runs the request in the manager and returns the broadcast that it answers with.
	 */
	private Intent run(Intent intent) {
		return run(Robolectric.buildIntentService(manager, intent).create());
	}

	private Intent run(IntentServiceController<? extends IntentService> controller) {
		// Clearing first keeps earlier broadcasts from being returned. Idling delivers the local
		// broadcasts queued during handleIntent, and get then fails if the request sent none.
		broadcasts.clear();
		controller.handleIntent();
		ShadowLooper.idleMainLooper();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private String status() {
		// The preference file is named after the manager's prefix, without its trailing dot.
		return context.getSharedPreferences("com.mivorio.dev842139.app993124." + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
	}

	private Playlist basicPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.id = screen + "/playlist";
		// The builder is given no tracks. Expansion fills them in from the arrays named in the
		// request.
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		return builder.build();
	}

	private Intent expandRequest(boolean save) {
		// EXPAND works on the manager's static current playlist, so it is set here as a side
		// effect of building the request.
		setCurrentPlaylist.accept(basicPlaylist());
		Intent expand = request("EXPAND");
		expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
		expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
		return expand;
	}

	@Test
	public void expandsTheTracksAndTheFeedItServes() {
		// The player holds the playlist as it was before the expansion.
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		Intent request = expandRequest(false);
		player.get().setPlaylist(currentPlaylist.get());
		Intent expanded = run(request);
		assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
		assertEquals("EXPANDED", status());
		Playlist playlist = currentPlaylist.get();
		assertEquals(screen + "/playlist", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The asset, the remote file and the stream, then the feed's two episodes in its place.
		assertEquals(5, playlist.size());
		assertEquals("tone.wav", playlist.getItem(0).uri);
		assertTrue(playlist.getItem(2).source.isLiveStream());
		assertEquals("Episode 1", playlist.getItem(3).title);
		assertEquals("http://media.example.com/podcast/episode2.wav", playlist.getItem(4).uri);
		assertEquals("Example Podcast", playlist.getItem(4).album);
		assertEquals("http://podcast.example.com/cover.png", playlist.imageUrl);
		assertEquals(5, player.get().getPlaylist().size());
		player.destroy();
	}

	@Test
	public void aFeedThatCannotBeReadFailsTheExpansion() {
		// With the page removed, the feed request answers 404.
		server.pages.remove("/podcast.xml");
		Intent error = run(expandRequest(false));
		assertEquals(prefix() + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void savesAnExpandedPlaylistAndLoadsItBackWhileFresh() {
		Intent saved = run(expandRequest(true));
		assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", saved.getAction());
		assertEquals("SAVED", status());
		setCurrentPlaylist.accept(null);

		Intent load = request("LOAD");
		// A 60000 ms limit keeps the just-saved file fresh.
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
		Intent loaded = run(load);
		assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("FRESH", status());
		assertEquals(5, currentPlaylist.get().size());
		assertEquals("Episode 2", currentPlaylist.get().getItem(4).title);
	}

	@Test
	public void aStaleOrMissingPlaylistIsNotLoaded() throws Exception {
		// Before any save the file is absent, which gives NOT_FOUND.
		Intent missing = run(request("LOAD"));
		assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		run(expandRequest(true));
		// Sleeping 20 ms makes the saved file older than the 10 ms limit below, which gives STALE.
		Thread.sleep(20);
		Intent load = request("LOAD");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		Intent stale = run(load);
		assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aCancelWhileExpandingStopsTheExpansion() {
		Intent expand = expandRequest(false);
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expand).create();
		Intent cancel = request("CANCEL");
		// The CANCEL reaches the same service instance from the server thread while the expansion
		// is waiting for the feed's answer.
		server.beforeAnswer = () -> controller.get().onStartCommand(cancel, 0, 1);
		Intent cancelled = run(controller);
		assertEquals(prefix() + "broadcast.ERROR", cancelled.getAction());
		assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", status());
	}
}
