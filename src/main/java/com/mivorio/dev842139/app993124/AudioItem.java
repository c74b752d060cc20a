/*
 * Describes one playlist track and passes it between components as a Parcelable: title, address,
 * description, album, artist, year and a source kind. Source.of picks the kind from a type string
 * and the address. The playback code uses isAsset, isRemote and isCacheable to decide where the
 * audio data comes from. Identity is by address only: isSameTrack and areSame compare uri values,
 * and an empty or null address matches nothing. That is how the shared empty item stands for no
 * track.
 */
package com.mivorio.dev842139.app993124;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and in saved state.
 */
final class AudioItem implements Parcelable {
	/**
	 * Where a track comes from, as its track type and file name tell.
	 */
	enum Source {
		ASSET_FILE,
		REMOTE_FILE,
		LIVE_STREAM,
		FEED;

		/**
		 * @param type a track type: "stream" for a live stream, "feed" for a podcast feed, any
		 *             other for an audio file, which is remote when its name is a web address.
		 */
		static Source of(String type, String uri) {
			if ("stream".equals(type)) {
				return LIVE_STREAM;
			}
			if ("feed".equals(type)) {
				return FEED;
			}
			return isWebAddress(uri) ? REMOTE_FILE : ASSET_FILE;
		}

		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET_FILE);

	String title;
	String uri;
	String description;
	String album = "";
	String artist = "";
	String year = "";
	Source source;

	AudioItem(String title, String uri, String description, Source source) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.source = source;
	}

	/**
	 * @return the one item that stands for no track; it is the same track as none.
	 */
	static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Returns false when first is null, even if second is null too; otherwise the answer is
	 * first's isSameTrack.
	 */
	static boolean areSame(AudioItem first, AudioItem second) {
		return (first != null) && first.isSameTrack(second);
	}

	private static boolean isWebAddress(String uri) {
		return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	boolean isAsset() {
		return source == Source.ASSET_FILE;
	}

	/**
	 * @return true when the track is at a web address: a remote file, a stream or a feed.
	 */
	boolean isRemote() {
		return isWebAddress(uri);
	}

	/**
	 * @return true for a remote file, which can be downloaded into the cache.
	 */
	boolean isCacheable() {
		return source == Source.REMOTE_FILE;
	}

	/**
	 * Tracks are the same when they have the same address; the empty item is the same as none.
	 */
	boolean isSameTrack(AudioItem other) {
		// The comparison is exact and case-sensitive; titles and the other fields are ignored.
		return (other != null) && (uri != null) && (uri.length() > 0) && uri.equals(other.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// The source is written as its ordinal. CREATOR must therefore read the fields in this
		// same order, and reordering Source's constants changes what a stored parcel decodes to.
		out.writeInt(source.ordinal());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String uri = in.readString();
			String description = in.readString();
			String album = in.readString();
			String artist = in.readString();
			String year = in.readString();
			// The constructor does not take album, artist or year, so they are set after it.
			AudioItem item = new AudioItem(title, uri, description, Source.values()[in.readInt()]);
			item.album = album;
			item.artist = artist;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
