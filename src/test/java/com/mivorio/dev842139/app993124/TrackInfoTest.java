/*
 * Exercises the lookups behind the context menu: RemoteInfoTask for a stream's status page,
 * AssetTagsTask and RemoteTagsTask for tags read through Robolectric's metadata shadow, and
 * SetRingtoneService for setting sounds. The async tasks report through callbacks into the shared
 * answers list. waitFor polls that list and idles the main looper, so callbacks posted to the main
 * thread can run. Each test gets a new LocalWebServer in setUp, which tearDown closes.
 */
package com.mivorio.dev842139.app993124;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The context menu's lookups: a live stream's status, a file's tags, and setting a track as a
 * sound.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String STREAM = "http://radio.example.com:8000/live";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Each answer is a result object, or for an error the code and the text joined by a space.
	 */
	private final List<Object> answers = new ArrayList<>();
	private LocalWebServer server;

	@Before
	public void setUp() throws Exception {
		server = new LocalWebServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Polls up to 500 times, 10 ms apart, for about five seconds in all, and fails the test if the
	 * condition is still false.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private void askStatus() throws InterruptedException {
		new RemoteInfoTask(new RemoteInfoTask.AudioCallback() {
			@Override
			public void onInfo(ShoutcastInfo info) {
				answers.add(info);
			}

			@Override
			public void onError(String text, int code) {
				answers.add(code + " " + text);
			}
		}).execute(STREAM);
		// An error is added before the empty info, as the second test shows, so waiting for the
		// info waits for the whole reply.
		waitFor(() -> answers.stream().anyMatch(answer -> answer instanceof ShoutcastInfo));
	}

	@Test
	public void aLiveStreamsInfoComesFromItsServersStatusPage() throws Exception {
		// The body holds comma-separated values. The asserts below show how they map, in order: 12
		// current listeners, 1 online, 40 peak, 100 max, 9 unique, 128 bitrate, and then the song
		// title.
		server.pages.put("/7.html", new String[] {"text/html", "<html><body>12,1,40,100,9,128,Morning Show</body></html>"});
		askStatus();
		ShoutcastInfo info = (ShoutcastInfo) answers.get(0);
		// A readable status page gives exactly one answer, with no error before it.
		assertEquals(1, answers.size());
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Morning Show", info.getSongTitle());
	}

	@Test
	public void aServerWithoutStatusIsRememberedAndAnUnreachableOneIsNot() throws Exception {
		// With no page served, the task reports code -3 with the stream's address as the text, and
		// then the empty info.
		askStatus();
		assertEquals(List.of("-3 " + STREAM, ShoutcastInfo.empty()), answers);

		answers.clear();
		// A page without the comma-separated values gives code -1.
		server.pages.put("/7.html", new String[] {"text/html", "<html><body>Not a radio</body></html>"});
		askStatus();
		assertEquals(List.of("-1 " + STREAM, ShoutcastInfo.empty()), answers);

		answers.clear();
		server.close();
		// Sends HTTP through a proxy at port 9 on this machine, where nothing answers, so the
		// request fails to connect and gives code -2.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		askStatus();
		assertTrue(((String) answers.get(0)).startsWith("-2 "));
		// The fallback is the very ShoutcastInfo.empty() instance, not just an equal one.
		assertSame(ShoutcastInfo.empty(), answers.get(1));
	}

	@Test
	public void anAssetsAndARemoteTracksTagsAreRead() throws Exception {
		AssetFileDescriptor asset = context.getAssets().openFd("Audio550750/playlist_0/tone.wav");
		// The shadow matches metadata by data source, so it is keyed by the asset's descriptor,
		// offset and length, the same range that the task reads.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		new AssetTagsTask(info -> answers.add(info)).execute(asset);
		waitFor(() -> !answers.isEmpty());
		assertEquals("Tone Maker", ((TrackInfo) answers.get(0)).artist);
		// A tag that the file lacks comes back as an empty string.
		assertEquals("", ((TrackInfo) answers.get(0)).album);

		String remote = "http://media.example.com/podcast/episode1.wav";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
		answers.clear();
		new RemoteTagsTask(info -> answers.add(info)).execute(remote);
		waitFor(() -> !answers.isEmpty());
		assertEquals("2024", ((TrackInfo) answers.get(0)).year);
		assertEquals("Talk", ((TrackInfo) answers.get(0)).genre);

		// A file that cannot be read has no tags.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://media.example.com/broken.wav", new HashMap<>()), new IllegalArgumentException());
		answers.clear();
		// A null result is stored as "none", so that the wait sees a non-empty list.
		new RemoteTagsTask(info -> answers.add(info == null ? "none" : info)).execute("http://media.example.com/broken.wav");
		waitFor(() -> !answers.isEmpty());
		assertEquals("none", answers.get(0));
	}

	@Test
	public void aTrackIsSetAsRingtoneNotificationAndAlarmSound() throws Exception {
		List<Intent> results = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		};
		// The filter takes both outcomes, so each setSound call leaves its result last in results.
		IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev842139.app993124.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

		AudioItem tone = new AudioItem("Tone", "tone.wav", "", AudioItem.Source.ASSET_FILE);
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			setSound(tone, type);
			Intent result = results.get(results.size() - 1);
			assertEquals("com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_SET", result.getAction());
			Object sound = result.getParcelableExtra("com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_URI");
			assertNotNull(sound);
			// The address that is sent back matches the system's default sound for that type.
			assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(context, type));
		}

		// A remote file is set only once it is downloaded.
		setSound(new AudioItem("Remote", "http://media.example.com/audio/tone.wav", "", AudioItem.Source.REMOTE_FILE), RingtoneManager.TYPE_ALARM);
		assertEquals("com.mivorio.dev842139.app993124.SetRingtoneService.ERROR", results.get(results.size() - 1).getAction());
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/**
	 * Runs the service on this thread, then idles the main looper so the local broadcast reaches
	 * the receiver.
	 */
	private void setSound(AudioItem item, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.AUDIO_FOLDER", "Audio550750/playlist_0");
		intent.putExtra("com.mivorio.dev842139.app993124.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		ShadowLooper.idleMainLooper();
	}
}
