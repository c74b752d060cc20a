/*
 * Keeps the cache records of downloaded tracks, keyed by track address, in an access-ordered map
 * capped at a set size, and saves and loads them as JSON among the app's files. All reads and
 * writes of the map hold its lock. Updates create missing items through item(), which trims the
 * least recently used entries and has their files deleted, reporting through deleteListener.
 * Status changes reach statusListener outside the lock. write stores entries oldest first, so a
 * later read restores the same order.
 */
package com.mivorio.dev842139.app993124;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, by the address of their track, with the folder of their downloaded
 * files. It holds at most its size of items: the least recently used one goes first, with its
 * file.
 */
final class AudioCacheMap {
	/**
	 * The map that stands for none.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	/**
	 * The cache file that the audio screens share.
	 */
	private static final String SHARED_CACHE_FILE = "audio_cache.dat";

	interface DeleteListener {
		/**
		 * Tells that the file of an item that left the map was deleted, or could not be.
		 */
		void onFileDeleted(String itemName, String filePath, boolean deleted);
	}

	/**
	 * Called only when a status really changes, and never while the map is locked.
	 */
	CacheClient.StatusListener statusListener;
	DeleteListener deleteListener;
	private final int size;
	/**
	 * The true flag orders entries by access, so a get or put moves an entry to the end and
	 * iteration starts at the least recently used one.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	private String cacheDirectory;

	AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	/**
	 * @return the path of a track's download when the shared cache holds it and it is on disk,
	 * else null.
	 */
	static String getDownloadedFile(String itemName) {
		String path = getSharedCacheItem(itemName).fileName;
		// A recorded path whose file has gone counts as not downloaded.
		return ((path.length() > 0) && new File(path).exists()) ? path : null;
	}

	/**
	 * @return what the shared cache knows of a track, or the empty item.
	 */
	static CacheItem getSharedCacheItem(String itemName) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
		// With no shared map registered yet, every track looks unknown.
		return (cache != null) ? cache.getCacheItem(itemName) : CacheItem.empty();
	}

	synchronized boolean containsItem(String itemName) {
		return items.containsKey(itemName);
	}

	/**
	 * @return the item, or the empty item when the map has none under that name.
	 */
	synchronized CacheItem getCacheItem(String itemName) {
		// A get counts as an access and moves the item to the newest end, while containsItem
		// leaves the order alone.
		CacheItem item = items.get(itemName);
		return (item != null) ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheState getItemStatus(String itemName) {
		return getCacheItem(itemName).state;
	}

	void setItemStatus(String itemName, CacheItem.CacheState status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(itemName);
			// The listener is called after the lock is released, so it may call back into the map.
			changed = item.state != status;
			item.state = status;
		}
		if (changed && (statusListener != null)) {
			statusListener.onStatusChanged(itemName, status);
		}
	}

	synchronized void setItemFlag(String itemName, boolean pinned) {
		item(itemName).pinned = pinned;
	}

	synchronized void setItemProgress(String itemName, int progress) {
		item(itemName).progress = progress;
	}

	void setItemProgressAndStatus(String itemName, int progress, CacheItem.CacheState status) {
		setItemProgress(itemName, progress);
		setItemStatus(itemName, status);
	}

	/**
	 * @return true when the map records a downloaded file for the item, whether or not it is
	 * still on disk.
	 */
	synchronized boolean hasCachedFile(String itemName) {
		// The method is synchronized, so the lookup and the length check see the same item.
		return getCacheItem(itemName).fileName.length() > 0;
	}

	synchronized String getItemPath(String itemName) {
		return getCacheItem(itemName).fileName;
	}

	synchronized void setItemPath(String itemName, String path) {
		item(itemName).fileName = path;
	}

	/**
	 * @return the name of the item's file, without its folder.
	 */
	synchronized String getItemName(String itemName) {
		return new File(getItemPath(itemName)).getName();
	}

	/**
	 * @return a path in the cache folder for a new download of the item: its address's hash and
	 * its file name.
	 */
	String newItemPath(String itemName) {
		// Example: an address ending in "/a b.mp3" gives the name "a_b.mp3", which is prefixed
		// with the hex of the whole address's hashCode and a dash. The hash keeps names apart when
		// different addresses end the same way.
		String name = itemName.substring(itemName.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDirectory(), Integer.toHexString(itemName.hashCode()) + "-" + name).getAbsolutePath();
	}

	synchronized String getCacheDirectory() {
		if (cacheDirectory == null) {
			// The folder is fetched once and then kept for the life of the map.
			cacheDirectory = NetworkSettings.getCacheDirectory();
		}
		return cacheDirectory;
	}

	/**
	 * Takes the other map's items; where both have an item, the other map's wins.
	 */
	synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			// Keys present in both maps take the other map's item and move to the newest end.
			items.putAll(other.items);
		}
		// The merge can push the map over its size, so the oldest entries are dropped here.
		trim();
	}

	private CacheItem item(String itemName) {
		CacheItem item = items.get(itemName);
		if (item == null) {
			item = new CacheItem();
			items.put(itemName, item);
			// With size 0, as in EMPTY, the new item is removed at once, so changes to the
			// returned item are not kept.
			trim();
		}
		return item;
	}

	private void trim() {
		// The iterator starts at the least recently used entry, so removal goes oldest first.
		// Example: with size 2 and entries A then B, adding C removes A and has its file deleted.
		Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
		while (items.size() > size) {
			final Map.Entry<String, CacheItem> entry = oldest.next();
			oldest.remove();
			final String path = entry.getValue().fileName;
			if ((path.length() > 0) && new File(path).exists()) {
				// Entries without a file, or whose file is gone, are dropped without calling the
				// listener.
				new FileDeleter(new FileDeleter.Listener() {
					@Override
					public void onFinished(boolean success) {
						if (deleteListener != null) {
							deleteListener.onFileDeleted(entry.getKey(), path, success);
						}
					}
				}).execute(path);
			}
		}
	}

	/**
	 * Reads a cache file of the app's files.
	 * @throws java.io.FileNotFoundException when there is none.
	 * @throws IOException when it cannot be read or is not a cache file.
	 */
	static AudioCacheMap read(Context context, String fileName, int size) throws IOException {
		// openFileInput throws FileNotFoundException when the file does not exist, and it passes
		// straight to the caller.
		try (InputStream in = context.openFileInput(fileName)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
				bytes.write(buffer, 0, count);
			}
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			// No delete listener is set yet, so when a file holds more entries than the size
			// allows, the earliest ones are trimmed and their files are deleted without any
			// report.
			AudioCacheMap map = new AudioCacheMap(size, null);
			JSONArray entries = json.getJSONArray("items");
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				CacheItem item = map.item(entry.getString("name"));
				item.fileName = entry.getString("file");
				item.pinned = entry.getBoolean("pinned");
				item.progress = entry.getInt("progress");
				// An unknown state name makes valueOf throw IllegalArgumentException, which is
				// turned into an IOException below.
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			// A missing key or a malformed document surfaces as an IOException, as the loader
			// expects.
			throw new IOException(e);
		}
	}

	/**
	 * Writes the map as a cache file of the app's files.
	 */
	synchronized void write(Context context, String fileName) throws IOException {
		try {
			JSONArray entries = new JSONArray();
			// Iterating goes from the least recently used entry to the newest, and read puts
			// entries back in that order.
			for (Map.Entry<String, CacheItem> item : items.entrySet()) {
				JSONObject entry = new JSONObject();
				entry.put("name", item.getKey());
				entry.put("file", item.getValue().fileName);
				entry.put("pinned", item.getValue().pinned);
				entry.put("progress", item.getValue().progress);
				entry.put("state", item.getValue().state.name());
				entries.put(entry);
			}
			byte[] bytes = new JSONObject().put("items", entries).toString().getBytes("UTF-8");
			// MODE_PRIVATE replaces any earlier file with the same name.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(bytes);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
