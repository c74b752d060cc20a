/*
 * Holds a screen's ordered tracks with the properties inherited from PlaylistProperties, and moves
 * a current index through them with advance and previous as the repeat mode allows.
 * PlaylistBuilder gathers tracks from cached resource arrays, or from parallel arrays in which
 * each feed is downloaded and replaced by its RSS entries. Its build method yields a Playlist that
 * copies its properties and list. PlaylistFile keeps a playlist as JSON in private files; load
 * must succeed before a loaded file is read or saved. Volatile flags let other threads cancel or
 * poll background work.
 */
package com.mivorio.dev842139.app993124;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracks of one audio screen, the track that plays now and the modes they play in.
 */
final class Playlist extends PlaylistProperties {
	enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * advance reads ONE_TRACK and ALL_TRACKS, while previous reads only ALL_TRACKS; with OFF both
	 * stop at the ends.
	 */
	enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * How the playlist's feeds become tracks: AUTOMATIC expands them whenever the playlist is
	 * refreshed.
	 */
	enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * Why the playlist moves on: the listener asked for the next track, or the current one ended.
	 */
	enum AdvanceReason {
		MANUAL,
		END_OF_TRACK
	}

	/**
	 * Tracks read from the track arrays, by the arrays' resource ids.
	 */
	private static final Map<String, List<AudioItem>> itemCache = new ConcurrentHashMap<>();

	/**
	 * The asset folder of the playlist's asset tracks, named like the playlist.
	 */
	final String folder;
	/**
	 * Read by PlaylistAdapter to label the current row; Stopped shows no player state.
	 */
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items;

	/**
	 * The builder's list is copied, so tracks added to the builder afterwards never reach this
	 * playlist, though the AudioItem objects are the same ones.
	 */
	private Playlist(PlaylistBuilder builder) {
		copyPropertiesFrom(builder);
		folder = builder.id;
		items = new ArrayList<>(builder.items);
	}

	/**
	 * @return true when one of the tracks is a feed, which the playlist manager expands.
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		// types drives the loop and files is indexed alike, so files needs at least as many
		// entries as types.
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length; i++) {
			if (AudioItem.Source.of(types[i], files[i]) == AudioItem.Source.FEED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Forgets the tracks read from the track arrays, so they are read again.
	 */
	static void clearCache() {
		itemCache.clear();
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	boolean isCurrentIndex(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	/**
	 * @return the track at the index, or null for an index outside the playlist.
	 */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// There is no range check: -1 means no track, and any index outside the playlist makes
		// getCurrentItem give null.
		currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri argument matches nothing and gives -1, but every track's uri must be
			// non-null, since equals is called on it.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Playlists are the same when they have the same id, whatever their tracks.
	 */
	boolean isSamePlaylist(Playlist other) {
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/**
	 * @return true when the other playlist has the same tracks in the same order.
	 */
	boolean hasSameOrder(Playlist other) {
		if ((other == null) || (other.items.size() != items.size())) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Puts the tracks in a random order. The current track stays current.
	 */
	void shuffle() {
		AudioItem current = getCurrentItem();
		// Collections.shuffle only reorders the same objects, so the current track is found again
		// by indexOf; with no current track the index stays as it was.
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Moves to the next track. At the end of the playlist a manual move starts it again, and a
	 * track that ends stops it unless all tracks repeat. A track that ends while one track repeats
	 * stays current.
	 * @return false when there is no track to play next.
	 */
	boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// A repeating track keeps the index. Without a valid current index this case is skipped,
		// so from -1 the playlist goes to track 0.
		if ((reason == AdvanceReason.END_OF_TRACK) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		// For 3 tracks on index 2, a manual move or ALL_TRACKS gives 0, and an ended track with
		// OFF gives false and leaves the index at 2.
		if ((reason == AdvanceReason.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS)) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track. Before the first track it goes to the last one when all tracks
	 * repeat, and stays on the first one otherwise.
	 */
	void previous() {
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			// For 3 tracks on index 0 this gives 2; on an empty playlist it gives -1.
			currentIndex = items.size() - 1;
		} else {
			currentIndex = items.isEmpty() ? -1 : 0;
		}
	}

	/**
	 * Builds a playlist from the track arrays of a screen, and expands its feeds into their
	 * entries.
	 */
	static final class PlaylistBuilder extends PlaylistProperties {
		private static final int TIMEOUT_MILLIS = 15000;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because cancel and the state queries run on other threads than addTracks;
		 * started is set once and never reset.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;

		/**
		 * A builder for a screen's playlist, named like the screen.
		 */
		PlaylistBuilder(Context context) {
			// Only an Activity gives a name, and the id stays null unless it is set later.
			if (context instanceof Activity) {
				name = String.valueOf(((Activity) context).getTitle());
			}
		}

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds the tracks of the four parallel track arrays as they are.
		 */
		PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			// The key joins the four resource ids, for example 10/11/12/13, so the same four
			// arrays are read only once until clearCache.
			String key = filesResId + "/" + titlesResId + "/" + descriptionsResId + "/" + trackTypesResId;
			List<AudioItem> tracks = itemCache.get(key);
			if (tracks == null) {
				Resources resources = context.getResources();
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				tracks = new ArrayList<>();
				for (int i = 0; i < files.length; i++) {
					tracks.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Source.of(trackTypes[i], files[i])));
				}
				// If two builders miss at once, both read the arrays, and the later put replaces
				// the earlier list.
				itemCache.put(key, tracks);
			}
			// Only the list is copied: every playlist built from the same arrays shares the
			// AudioItem objects, so a change to one track's fields shows in all.
			items.addAll(tracks);
			return this;
		}

		/**
		 * Adds the tracks of the four parallel arrays: each feed is downloaded and its entries
		 * are added in its place, every other track is added as it is. A feed that cannot be read
		 * fails the build.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			try {
				// The loop ends on the first cancel or failed feed. Tracks added before that stay
				// in the builder, but build then gives null.
				for (int i = 0; (i < files.length) && !cancelled && !failed; i++) {
					AudioItem.Source source = AudioItem.Source.of(trackTypes[i], files[i]);
					if (source == AudioItem.Source.FEED) {
						try {
							// cancel is seen only between tracks, so a feed being downloaded is
							// read to its end or its timeout first.
							addFeed(files[i]);
						} catch (IOException | XmlPullParserException e) {
							failed = true;
						}
					} else {
						items.add(new AudioItem(titles[i], files[i], descriptions[i], source));
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		/**
		 * Reads an RSS 2.0 feed: the channel's title, image and link, and each item's title,
		 * description and enclosure.
		 */
		private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take the encoding from the XML declaration or
				// the stream.
				parser.setInput(in, null);
				String channelTitle = "";
				boolean inItem = false;
				boolean inImage = false;
				String title = "";
				String itemDescription = "";
				String enclosure = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						// Each item starts with an empty title and description and no enclosure,
						// so nothing carries over from the item before.
						if ("item".equals(tag)) {
							inItem = true;
							title = "";
							itemDescription = "";
							enclosure = null;
						} else if ("image".equals(tag)) {
							inImage = true;
						} else if ("enclosure".equals(tag) && inItem) {
							enclosure = parser.getAttributeValue(null, "url");
						} else if ("title".equals(tag)) {
							// nextText moves to the title's end tag. A title inside an image is
							// ignored, and each channel title outside items overwrites the last
							// one.
							String text = parser.nextText().trim();
							if (inItem) {
								title = text;
							} else if (!inImage) {
								channelTitle = text;
							}
						} else if ("description".equals(tag) && inItem) {
							itemDescription = parser.nextText().trim();
						} else if ("link".equals(tag) && !inItem && !inImage && (webPageUrl == null)) {
							webPageUrl = parser.nextText().trim();
						} else if ("url".equals(tag) && inImage && (imageUrl == null)) {
							imageUrl = parser.nextText().trim();
						}
					} else if (event == XmlPullParser.END_TAG) {
						if ("item".equals(parser.getName())) {
							inItem = false;
							if (enclosure != null) {
								// The album is the channel title seen so far, so items that come
								// before the channel's title get an empty album.
								AudioItem item = new AudioItem(title, enclosure, itemDescription, AudioItem.Source.REMOTE_FILE);
								item.album = channelTitle;
								items.add(item);
							}
						} else if ("image".equals(parser.getName())) {
							inImage = false;
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * @return the playlist, or null when it was cancelled or a feed could not be read.
		 */
		Playlist build() {
			// A builder that was neither cancelled nor failed always builds, even with no tracks.
			return (cancelled || failed) ? null : new Playlist(this);
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/**
		 * @return true until the tracks start being added.
		 */
		boolean isPending() {
			return !started && !cancelled;
		}

		boolean isRunning() {
			return running;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files, with the time it was saved.
	 */
	static final class PlaylistFile {
		enum LoadState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so that a cancel set on another thread is seen by the loading loop.
		 */
		volatile LoadState state = LoadState.PENDING;
		/**
		 * When the file was saved, in milliseconds since the epoch.
		 */
		long timestamp;
		/**
		 * Null after the no-argument constructor until load succeeds; read or save before then has
		 * no JSON to use.
		 */
		private JSONObject json;

		PlaylistFile() {
		}

		/**
		 * A file to save the playlist in.
		 */
		PlaylistFile(Playlist playlist) {
			// A snapshot: later changes to the playlist are not in the file unless a new
			// PlaylistFile is made.
			json = toJson(playlist);
		}

		/**
		 * Reads the file.
		 * @throws java.io.FileNotFoundException when there is none.
		 * @throws IOException when it cannot be read or is not a saved playlist.
		 */
		void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
					// A cancel returns with no exception, leaving state CANCELLED and json and
					// timestamp as they were.
					if (state == LoadState.CANCELLED) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp throws JSONException here, which is reported as an
				// IOException with state FAILED.
				timestamp = json.getLong("timestamp");
				state = LoadState.DONE;
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * @return the playlist that the loaded file holds.
		 */
		Playlist read(Context context) throws IOException {
			try {
				// id, title, uri, description and source are required, and a missing one is
				// reported as an IOException. The modes are not in the file, so the playlist read
				// plays SEQUENTIAL with repeat OFF.
				PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("name", null));
				builder.ownerClassName = json.optString("ownerClassName", null);
				builder.imageUrl = json.optString("imageUrl", null);
				builder.webPageUrl = json.optString("webPageUrl", null);
				builder.description = json.optString("description", null);
				builder.currentIndex = json.optInt("currentIndex", -1);
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("title"), track.getString("uri"), track.getString("description"),
							AudioItem.Source.valueOf(track.getString("source")));
					// optString with no default gives an empty string for a missing key. Android's
					// JSONObject.put drops a key whose value is null, so a null album, artist or
					// year reads back empty.
					item.album = track.optString("album");
					item.artist = track.optString("artist");
					item.year = track.optString("year");
					builder.items.add(item);
				}
				// A fresh builder is never cancelled or failed, so this never gives null.
				return builder.build();
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// The time goes into the JSON only; the timestamp field keeps its old value.
				json.put("timestamp", System.currentTimeMillis());
				out.write(json.toString().getBytes("UTF-8"));
				state = LoadState.DONE;
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * put throws only for a null key or a non-finite number, so a JSONException here is
		 * rethrown unchecked.
		 */
		private static JSONObject toJson(Playlist playlist) {
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("imageUrl", playlist.imageUrl);
				json.put("webPageUrl", playlist.webPageUrl);
				json.put("description", playlist.description);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("uri", item.uri);
					track.put("description", item.description);
					track.put("album", item.album);
					track.put("artist", item.artist);
					track.put("year", item.year);
					track.put("source", item.source.name());
					tracks.put(track);
				}
				json.put("items", tracks);
				return json;
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		boolean isPending() {
			return state == LoadState.PENDING;
		}

		boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoadState.FAILED;
		}
	}
}
