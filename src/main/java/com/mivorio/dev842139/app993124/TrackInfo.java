/*
 * Copies five tags from a MediaMetadataRetriever into final fields and turns each missing tag into
 * "", so readers never get null.
 */
package com.mivorio.dev842139.app993124;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;
	final String genre;

	/**
	 * Reads the tags of the file that the retriever is set to; a missing tag is "".
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		// The retriever must already have a data source, as RemoteTagsTask sets before building
		// this. Only the strings are kept, so the retriever may be closed afterwards.
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return (value != null) ? value : "";
	}
}
