/*
 * Checks how a three-track playlist moves between tracks under each repeat mode, keeps its tracks
 * and current track when shuffled, and sorts its tracks by type and address. It also checks that
 * loading a saved file that cannot be parsed leaves an error status in the manager. Each test
 * builds its own playlist, so only files in the app's private storage can carry over between
 * tests.
 */
package com.mivorio.dev842139.app993124;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the playlists, their tracks and their files follow.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a local asset titled A, a remote file titled B and a live stream titled C.
	 * isSamePlaylist tells a playlist built with id "p" from one built with "q".
	 */
	private Playlist playlist(String id) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Tracks");
		return builder.addTracks(new String[] {"a.wav", "http://media.example.com/b.wav", "http://radio.example.com/live"},
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "stream"}).build();
	}

	@Test
	public void advancingFollowsTheRepeatMode() {
		Playlist playlist = playlist("p");
		// The first track end on a fresh playlist lands on index 0.
		assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// At the end a track that ends stops the playlist, and a manual move starts it again.
		assertFalse(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		// With ONE_TRACK, a finished track plays again at index 0, while a manual move still steps
		// on to index 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways: a track end at the last index 2 goes to 0, and previous() at
		// 0 goes back to 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		// With OFF, previous() at index 0 stays at 0 instead of wrapping.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shufflingKeepsTheCurrentTrackAndTheTracks() {
		Playlist playlist = playlist("p");
		Playlist same = playlist("p");
		playlist.setCurrentIndex(1);
		// One shuffle may leave the order as it was, so this shuffles up to 20 times and stops at
		// the first new order.
		for (int i = 0; i < 20 && playlist.hasSameOrder(same); i++) {
			playlist.shuffle();
		}
		assertFalse(playlist.hasSameOrder(same));
		assertEquals("B", playlist.getCurrentItem().title);
		assertEquals(3, playlist.size());
		assertTrue(playlist.isSamePlaylist(same));
		assertFalse(playlist.isSamePlaylist(playlist("q")));
		// Looking a track up by its address and by an equal item from another playlist gives the
		// same index.
		assertEquals(playlist.indexOfUri("a.wav"), playlist.indexOfItem(same.getItem(0)));
	}

	@Test
	public void tracksAreKnownByTheirTypeAndAddress() {
		Playlist playlist = playlist("p");
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(1).isCacheable());
		assertTrue(playlist.getItem(1).isRemote());
		assertTrue(playlist.getItem(2).source.isLiveStream());
		assertFalse(playlist.getItem(2).isCacheable());
		// An index past the last track gives null.
		assertNull(playlist.getItem(3));
		assertFalse(AudioItem.areSame(playlist.getItem(0), AudioItem.empty()));
		// Two empty items are never the same track.
		assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
		assertTrue(Playlist.isExpandable(context, R.array.Audio550750_track_types, R.array.Audio550750_track_files));
	}

	@Test
	public void aSavedPlaylistThatCannotBeReadIsAnErrorWhenLoaded() throws Exception {
		try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			// Writes JSON that is cut off after its first key, so the saved file cannot be parsed.
			out.write("{\"timestamp\":".getBytes("UTF-8"));
		}
		Intent load = Audio550750_PlaylistManager.createLoadIntent(context, "broken.json");
		// Runs the manager's work on this thread, so the status is set by the time it is read.
		Robolectric.buildIntentService(Audio550750_PlaylistManager.class, load).create().handleIntent();
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio550750_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
	}
}
