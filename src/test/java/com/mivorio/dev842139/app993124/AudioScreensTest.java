/*
 * Runs every test once for each of nine audio screen classes. Each run opens the home screen, taps
 * the row whose class-name entry matches the screen, and builds the screen from the intent the
 * home screen started. host.run() follows each user action before results are checked. Helpers lay
 * out the track list to read rows, rebuild a row's context menu by calling its listener, and pick
 * menu entries by their visible titles.
 */
package com.mivorio.dev842139.app993124;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the audio screens, each run on every screen as a user reaches it: opened from the
 * home screen, with the player and the download cache running and the app's servers stood in for
 * by a local one.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
	private static final String REMOTE = "http://media.example.com/audio/tone.wav";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {{Audio550750.class}, {Audio550754.class}, {Audio550760.class}, {Audio550765.class}, {Audio550780.class},
				{Audio550785.class}, {Audio550830.class}, {Audio550845.class}, {Audio550868.class}});
	}

	private final Class<? extends Activity> screenClass;
	private LocalWebServer server;
	private ServiceHost host;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public AudioScreensTest(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void openFromHome() throws Exception {
		// Every data source reports a 1000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		server = new LocalWebServer();
		// Read in ShoutcastInfo.parse's field order, the body gives 12 current listeners, online
		// 1, peak 40, max 100, unique 9, bitrate 128 and the song title Morning Show.
		server.pages.put("/7.html", new String[] {"text/html", "<html><body>12,1,40,100,9,128,Morning Show</body></html>"});
		host = new ServiceHost();
		activity_000 home = Robolectric.buildActivity(activity_000.class).setup().get();
		// The screen's class name must be listed in the home screen's classes array, and its index
		// is the row that opens it.
		int entry = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screenClass.getName());
		shadowOf((ListView) home.findViewById(R.id.screens)).performItemClick(entry);
		open(shadowOf(home).getNextStartedActivity());
	}

	private void open(Intent intent) throws Exception {
		// setup takes the screen through create, start and resume to a visible state before the
		// host runs.
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		screen = controller.get();
		host.run();
	}

	@After
	public void close() throws Exception {
		controller.pause().stop().destroy();
		host.stop();
		server.close();
	}

	private View row(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The RecyclerView creates row views only after a measure and a layout. 480 by 2000 pixels
		// fits all the rows, and a row that did not fit would have no view holder, so this line
		// would throw.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private List<String> rowTitles() {
		List<String> titles = new ArrayList<>();
		// Each row is reached through row, which lays the list out again every time.
		for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
		}
		return titles;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(View view) throws Exception {
		view.performClick();
		// host.run() follows every click, as it does every menu and context-menu choice, so the
		// work started is processed before results are checked.
		host.run();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	/**
	 * The track's context menu, as a long press opens it.
	 */
	private Menu contextMenu(int position) {
		View row = row(position);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The menu is filled by calling the row's own context-menu listener with no menu info.
		shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
		return menu;
	}

	private MenuItem entry(int position, int title) {
		Menu menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			// Entries are matched by their displayed title, and with no match the method returns
			// null.
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void choose(int position, int title) throws Exception {
		screen.onContextItemSelected(entry(position, title));
		host.run();
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		TrackInfoTest.waitFor(done);
	}

	@Test
	public void showsItsTracks() {
		// The screen opened from the home row must be the parameter's class. It must list the five
		// tracks in order and show no track as current.
		assertEquals(screenClass.getName(), screen.getComponentName().getClassName());
		assertEquals(List.of("Tone", "Remote tone", "Live radio", "Episode 1", "Episode 2"), rowTitles());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void startedAgainWhileItsManagerExpandsItShowsThePlaylistThatTheManagerHolds() {
		// Marks the screen's playlist manager preferences as expanding and then recreates the
		// screen. The list must still hold the same five tracks.
		screen.getSharedPreferences("com.mivorio.dev842139.app993124." + screenClass.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "EXPANDING").commit();
		controller.recreate();
		screen = controller.get();
		assertEquals(List.of("Tone", "Remote tone", "Live radio", "Episode 1", "Episode 2"), rowTitles());
	}

	@Test
	public void startsAgainDuringATrackInfoLookupBeforeItsPlaylistIsLoaded() throws Exception {
		// The lookup is chosen without running the host, so it is still pending when the state is
		// saved.
		screen.onContextItemSelected(entry(0, R.string.audio_context_menu_track_info));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// The system keeps the open lookup dialog with the screen's state; Robolectric's
		// showDialog leaves it out.
		Bundle dialogs = new Bundle();
		// The keys follow the framework's saved-dialog layout, an id list plus one bundle per id,
		// so restoring the screen recreates that dialog.
		dialogs.putIntArray("android:savedDialogIds", new int[] {3});
		dialogs.putBundle("android:dialog_3", new Bundle());
		state.putBundle("android:savedDialogs", dialogs);
		controller.pause().stop().destroy();
		// The new screen is built from the same intent and the saved state, and its list must load
		// even with the restored dialog pending.
		controller = Robolectric.buildActivity(screenClass, screen.getIntent()).setup(state);
		screen = controller.get();
		host.run();
		assertEquals(List.of("Tone", "Remote tone", "Live radio", "Episode 1", "Episode 2"), rowTitles());
	}

	@Test
	public void playsATappedTrackWithTheMusicControls() throws Exception {
		click(row(0));
		assertTrue(host.audio.isPlaying());
		assertEquals("Tone", text(R.id.track_title));
		// The 1000 ms duration from the media info provider is 1 s, so it formats as 0:01.
		assertEquals("0:01", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(screen.getString(R.string.track_state_playing), ((TextView) row(0).findViewById(R.id.track_row_state)).getText().toString());

		click(screen.findViewById(R.id.pause));
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen.findViewById(R.id.play));
		assertTrue(host.audio.isPlaying());

		click(screen.findViewById(R.id.next));
		assertEquals("Remote tone", text(R.id.track_title));
		click(screen.findViewById(R.id.prev));
		assertEquals("Tone", host.audio.getCurrentItem().title);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true. After the main looper runs,
		// the player must be at 400 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
		ShadowLooper.idleMainLooper();
		assertEquals(400, host.audio.getCurrentPosition());

		menu(R.id.stop);
		assertTrue(host.audio.isStopped());
	}

	@Test
	public void shuffleAndRepeatAreKeptAfterTheScreenStartsAgain() throws Exception {
		click(screen.findViewById(R.id.indicator_shuffle));
		click(screen.findViewById(R.id.indicator_repeat));
		// One tap on the repeat indicator selects repeating the current song, which the player
		// then reports as ONE_TRACK.
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(row(0));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

		controller.pause().stop().destroy();
		// A plain intent to the screen class reopens it. Since onPrepareOptionsMenu is called by
		// hand here, the menu's checked items show the kept modes only after that call.
		open(new Intent(screen, screenClass));
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void refreshesThePlaylistThroughItsManager() throws Exception {
		// The feed gains a third episode before its closing channel tag. After the refresh it must
		// be the sixth row, and the refresh action view must be collapsed again.
		server.pages.put("/podcast.xml", new String[] {"application/rss+xml", LocalWebServer.FEED.replace("</channel>",
				"<item><title>Episode 3</title><enclosure url=\"http://media.example.com/podcast/episode2.wav\"/></item></channel>")});
		menu(R.id.refresh);
		assertEquals("Episode 3", rowTitles().get(5));
		assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void sharesTheTrackThatPlays() throws Exception {
		click(row(2));
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// For the live stream the shared text is the listening phrase, a space and the stream
		// address. For the asset track at row 0 it is the phrase alone.
		assertEquals(screen.getString(R.string.listening_to, "Live radio") + " http://radio.example.com:8000/live", share.getStringExtra(Intent.EXTRA_TEXT));

		screen.onContextItemSelected(entry(0, R.string.audio_context_menu_share));
		assertEquals(screen.getString(R.string.listening_to, "Tone"), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showsTheTagsOfAFileAndTheStatusOfALiveStream() throws Exception {
		String episode = "http://media.example.com/podcast/episode1.wav";
		// The metadata is keyed by the address with an empty header map, the same form
		// RemoteTagsTask passes to setDataSource, so a lookup of that address finds this artist.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(episode, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
		choose(3, R.string.audio_context_menu_track_info);
		// The lookup does not finish at once, so the test waits for an AlertDialog before reading
		// its fields.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("The Hosts", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Episode 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		info.dismiss();
		// Robolectric fills a screen's dialog only when it builds it, so the closed one goes.
		screen.removeDialog(2);

		choose(2, R.string.audio_context_menu_track_info);
		// The live stream's dialog must be a new one, and it shows the bitrate 128 and the title
		// from the status page served at start.
		waitFor(() -> (ShadowDialog.getLatestDialog() != info) && (ShadowDialog.getLatestDialog() instanceof AlertDialog));
		Dialog status = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) status.findViewById(R.id.shoutcast_text)).getText().toString().contains(screen.getString(R.string.metadata_bitrate, 128)));
		assertTrue(((TextView) status.findViewById(R.id.title_text)).getText().toString().contains("Morning Show"));
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSoundAfterThePrompts() throws Exception {
		choose(0, R.string.audio_context_menu_alarm_sound);
		// The write-settings prompt appears only when the app may not yet change system settings.
		// Confirming it opens that settings screen for a result.
		if (!android.provider.Settings.System.canWrite(screen)) {
			// The settings screen lets the app change system settings.
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		}
		// The app asks for the storage permission.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is delivered with the request code of the last request, and the host is run
		// before the alarm sound is checked.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// Once the permission is granted, the notification and ringtone choices set their sounds
		// with no further prompt.
		choose(0, R.string.audio_context_menu_notification_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		choose(0, R.string.audio_context_menu_ringtone);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		// A live stream cannot be a sound.
		choose(2, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsCancelsAndDeletesADownload() throws Exception {
		MenuItem download = entry(1, R.string.audio_context_menu_download);
		screen.onContextItemSelected(download);
		// The cache path is read while the download is only queued and the host has not run, so
		// the file can still be checked after the cancel.
		String path = AudioCacheMap.getSharedCacheItem(REMOTE).fileName;
		// Cancelled while it waits in the queue.
		screen.onContextItemSelected(entry(1, R.string.audio_context_menu_cancel_download));
		host.run();
		assertEquals(CacheItem.CacheState.CANCELLED, AudioCacheMap.getSharedCacheItem(REMOTE).state);
		assertFalse(new File(path).exists());

		choose(1, R.string.audio_context_menu_download);
		// Choosing download again and running the host completes it, and the row then shows the
		// downloaded state.
		assertNotNull(AudioCacheMap.getDownloadedFile(REMOTE));
		assertEquals(screen.getString(R.string.track_state_downloaded), ((TextView) row(1).findViewById(R.id.track_row_state)).getText().toString());

		// Progress is set on the host's cache so that the reset has a non-zero value, 5000, to
		// clear to 0.
		host.cache.setItemProgress(REMOTE, 5000);
		choose(1, R.string.audio_context_menu_reset_progress);
		assertEquals(0, AudioCacheMap.getSharedCacheItem(REMOTE).progress);

		choose(1, R.string.audio_context_menu_delete_download);
		// The file disappears only after the choice returns, so the test waits for that before
		// checking the map.
		waitFor(() -> !new File(path).exists());
		assertNull(AudioCacheMap.getDownloadedFile(REMOTE));
	}

	@Test
	public void aDownloadCanStartTheTrackWhenItIsDone() throws Exception {
		// Download and play must leave the remote track playing once the host has run.
		choose(1, R.string.audio_context_menu_download_and_play);
		assertTrue(host.audio.isPlaying());
		assertEquals("Remote tone", host.audio.getCurrentItem().title);
	}

	@Test
	public void playsPausesAndStopsFromTheContextMenu() throws Exception {
		// Each context-menu action on the asset row moves the player through playing, paused and
		// stopped.
		choose(0, R.string.audio_context_menu_play);
		assertTrue(host.audio.isPlaying());
		choose(0, R.string.audio_context_menu_pause);
		assertTrue(host.audio.isPaused());
		choose(0, R.string.audio_context_menu_stop);
		assertTrue(host.audio.isStopped());
	}

	@Test
	public void aMissingTrackEndsInTheMessage() {
		// A menu item whose ids match none of the screen's tracks must still be handled: the
		// handler returns true and shows the could-not-get-item message.
		RoboMenuItem missing = new RoboMenuItem(99);
		missing.setGroupId(4);
		assertTrue(screen.onContextItemSelected(missing));
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
	}
}
