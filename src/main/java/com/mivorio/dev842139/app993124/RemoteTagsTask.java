/*
 * Reads the tags of the first given address with MediaMetadataRetriever and hands the resulting
 * TrackInfo to the listener from the constructor. Any IO or runtime failure while setting the
 * source or reading the tags yields null instead.
 */
package com.mivorio.dev842139.app993124;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its address.
 */
final class RemoteTagsTask extends MetadataTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	RemoteTagsTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			// The map overload takes request headers, and an empty map sends none.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
