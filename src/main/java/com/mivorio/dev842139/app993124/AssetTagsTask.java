/*
 * Reads tags from an asset file off the UI thread. doInBackground points a MediaMetadataRetriever
 * at the asset's byte range and wraps the result in a TrackInfo, and try-with-resources closes
 * both the descriptor and the retriever. Any IO or runtime failure yields null, which
 * onPostExecute still hands to the listener.
 */
package com.mivorio.dev842139.app993124;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
final class AssetTagsTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetTagsTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		try (AssetFileDescriptor file = files[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
